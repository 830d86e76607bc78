/*
 * Runs a menu-driven pop-star life simulation on a full-screen canvas. The player's condition is
 * kept as signed factor values that decay with game time and are restored by buying items and
 * rehearsing. Those factors then set the outcome of tours and random tour events. The run thread
 * builds the menus and repaints every 50 ms. It also does the sleep/exit work: register, save,
 * submit the score, then show the rank. keyPressed and the SubMenu callbacks move the shared state
 * field through changeState, and paint draws whichever screen that state selects. subMenuStartTime
 * and eventInterval together decide when a full-screen still image is shown and input is ignored.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends FullCanvas implements Runnable, SubMenuControl {
	private boolean initialized = false;

	/**
	 * STATE_MENU is the main menu; the values 0 to 4 line up with the main menu's item indices, so
	 * subMenuAction can pass a selected index straight to changeState (0 Tour, 1 Shop, 2 Rehearse,
	 * 3 Stats, 4 Sleep/Exit goes to STATE_SLEEP_SPEAK).
	 */
	private final static int STATE_MENU = -1;
	private final static int STATE_ONTOUR = 0;
	private final static int STATE_ONTOUR_STATUS = 10;
	private final static int STATE_ONTOUR_EVENT = 11;
	private final static int STATE_SHOP = 1;
	private final static int STATE_BOUGHT_SHOP = 400;
	private final static int STATE_BOUGHT_REHEARSE = 401;
	private final static int STATE_REHEARSE = 2;
	private final static int STATE_STATS = 3;
	private final static int STATE_SLEEP_DOWNLOAD = 5;
	private final static int STATE_SLEEP = 6;
	private final static int STATE_SLEEP_SPEAK = 4;
	private final static int STATE_SHOP_NEC = 20;
	private final static int STATE_REHEARSE_NEC = 21;
	private final static int STATE_POPSTAR_SPEAK = 100;

	/**
	 * Game time advances this many milliseconds per real millisecond passed to addTime, while the
	 * factor decay in addTime uses the unscaled value.
	 */
	public final static int TIME_FACTOR = 5;
	
	private final static long SECOND = 1000;
	private final static long MINUTE = 60 * SECOND;
	private final static long HOUR = 60 * MINUTE;
	private final static long DAY = 24 * HOUR;
	private final static long WEEK = 7 * DAY;
	private final static long MONTH = 30 * DAY;
	/**
	 * With a 360-day year, age is shown as 18 plus whole years of time, so 360 game days add one
	 * year.
	 */
	private final static long YEAR = 360 * DAY; // 360 day year

	private DirectGraphics dg;
	
	/**
	 * Owned-instrument flags, indexed in the same order as instrumentNameList,
	 * instrumentNameListCapital and instrumentPriceList.
	 */
	public boolean[] gearList = new boolean[6];

	/**
	 * Result of the last save made during sleep/exit; any non-zero value makes the sleep screen
	 * show "Memory full." instead of the rank.
	 */
	private int storeError;

	private int state = STATE_MENU;

	private Sprite soft1;
	private Sprite soft2;
	private boolean soft1Ok = false;
	private boolean soft2Ok = false;
	private String soft1Text = "Select";
	private String soft2Text = "Back";

	private Sprite border;
	private Sprite top;
	private Sprite shopTop;
	private Sprite statsTop;
	private Sprite rehearseTop;
	private Sprite tourTop;
	private Sprite sleepTop;

	private String eventText;
	private String boughtText, boughtHeadline;

	protected int gender;

	private boolean connectError;

	private String[] menu = { "Tour", "Shop", "Rehearse", "Stats", "Sleep/Exit" };

	private String[] instrumentNameList = { "mic", "guitar", "bass", "drums", "keyboard", "turntable" };
	private String[] instrumentNameListCapital = { "Mic", "Guitar", "Bass", "Drums", "Keyboard", "Turntable" };

	/**
	 * Price per instrument, parallel to instrumentNameList; an instrument is offered in the shop
	 * only while its gearList flag is false.
	 */
	private int[] instrumentPriceList = { 290, 675, 1180, 4045, 7190, 9740 };

	private String[] menuShopPre = { "Mini meal", "Large meal", "Mega meal" };
	private String[] menuShopPost = { "Makeup", "Stylekit", "Suit" };
	private int[] menuShopPricesPre = { 50, 75, 100 };
	private int[] menuShopPricesPost = { 300, 520, 680 };
	/**
	 * menuShop and menuShopPrices are parallel arrays rebuilt by buildMenuShopList, so a shop
	 * index picks both the label and its price.
	 */
	private String[] menuShop;
	private int[] menuShopPrices;

	private String[] menuRehearse = { "Dance", "Sing", "Timing", "Stagedive", "Moonwalk" };
	private int[] menuRehearsePrices = { 360, 720, 1080, 1140, 1560 };

	/**
	 * Text lines in these tables are separated by '|', which paint splits into centred screen
	 * lines.
	 */
	private String[] onTourEventDamage = { "You got|a sore|throat", "You|sprained your|ankle", "You|sprained your|wrist", "You|sprained your|finger" };

	/**
	 * Indexed as [concertLevel][concertText]: concertLevel 0 to 3 runs from really bad to great,
	 * and concertText is a random index within that row.
	 */
	private String[][] concertResult = {
			// Really bad
			{ "What a|stinker!", "Thank God|it's over!", "What an|awful|performance", "That was|beyond bad", "The tour|was awful!", "People left|in rage" },
			// Bad
			{ "Was that a|live|performance?", "Your fans|are getting|bored", "Nice tour,|wrong planet", "The tour was|uninspired|and boring",
					"Did people|have to pay|for that?", "The tour|was boring", "Who needs|fans|anyway?" },
			// Okay
			{ "The tour|could be|better", "The tour|lacked|spark", "A bit more|practice|perhaps?", "Live it up|a little!", "Just a|little more|bite" },
			// Great
			{ "Did you|feel the|Earth move?", "Your fans|adore you!|Great tour", "You got the|moves and|the grooves", "The crowd|loves you!",
					"Your fans|just can't|get enough" } };

	protected String[] feelSuper = { "I|feel SO|good", "I|feel|SUPER", "I|feel|GREAT" };
	protected String[] feelGood = { "I'm|quite|happy", "I|feel|well", "I|feel|okay", "I|feel|pleased" };
	protected String[] feelTired = { "Aw,|I'm|tired!", "I'm|SO|wasted.", "ZZzzzz...|Huh?|What?", "I just|want to|sleep!" };
	protected String[] feelHungry = { "I got|the MEAN|munchies!", "I'm|sorta|hungry", "Lets|get a|bite", "I could|eat|a cow!" };
	protected String[] feelLazy = { "Do I|have|to?", "I'm|not in|the mood" };
	protected String[] feelUgly = { "My|hair's|a mess!", "I need|a|makeover", "I look|like a|racoon!" };
	protected String[] feelStart = { "Let's|rock'n'|roll!", "Hello,|lets get|started", "Welcome|to my|world", "Ready|to|rock?", "Get me|on that|stage!" };
	protected String[] feelEnd = { "Bye bye,|see you|soon", "See|you|later", "Time|for|bed", "Time|for a|nap", "I'm|going to|bed" };

	/**
	 * These four tables are read by addFactor: entries 0 to 2 are the low states (mild, worse,
	 * worst) and entries 3 to 5 are the high states.
	 */
	private String[] hungerText = { "Hungry", "Very hungry", "Starving", "Satisfied", "Satisfied", "Satisfied" };
	private String[] sleepText = { "Tired", "Very sleepy", "Fatigued", "Well rested", "Well rested", "Well rested" };
	private String[] stageText = { "Lazy", "Bone-lazy", "Too heavy", "Confident", "Artist", "Dancer" };
	private String[] charismaText = { "Untidy", "Sloppy", "Disgusting", "Clean", "Nice", "Dazzling" };

	protected String curFeeling;

	private Image still;

	/**
	 * Stats-page lines gathered by addFactor and addGear; the most that can be added is 4 factor
	 * lines plus "Gear:" and 6 instruments, 11 in all.
	 */
	private String[] factorText = new String[20];
	private int curFactorText;

	private int selectedMenu;

	private boolean gameRunning = true;

	private SubMenu subMenu;

	private SubMenu subMenuShop;

	private SubMenu subMenuRehearse;

	private Sprite statArrow;

	private long subMenuStartTime;

	/**
	 * Milliseconds, counted from subMenuStartTime, during which a still image replaces the screen
	 * and keys are ignored; run sets it to -1 once the sleep download begins, which turns both off
	 * for good.
	 */
	private int eventInterval = 2000;

	private Sprite[] face;
	public int[] faceList;

	private RMSHandler rms;

	protected String name = "";

	private int statsPage;

	private int maxStatsPages;

	/**
	 * Null until the sleep download first runs; afterwards it holds the server's rank text,
	 * possibly empty. A non-null value lets Enter on the sleep screen end the game loop.
	 */
	private String quitMessage;

	/**
	 * run compares id with this starting value and registers the player only while it is
	 * unchanged; a successful registration replaces it with the server's reply.
	 */
	protected String id = "AABBCCDDAABBCCDDAABBCCDDAABBCCDD";

	protected long time, sleepTime; // Elapsed game time in ms
	protected int fame, credits;
	protected int hungerFactor, sleepFactor, charismaFactor, gearFactor, stageFactor; // -65535 -> +65535

	private int ticketsSold, creditsCollected; // Tickets sold and credits won during tour

	/**
	 * concertLevel selects the row of concertResult and concertText selects the entry within it;
	 * both are set when a tour starts.
	 */
	private int concertLevel, concertText;

	private Random random;

	private Popstar parent;

	public Game(Popstar parent, RMSHandler rms, Random random) {
		this.parent = parent;
		this.random = random;
		this.rms = rms;
		statArrow = Setup.getSprite("arrow2.kspr");
		border = Setup.getSprite("border.kspr");
		border.setPosition(0, 0);
		top = Setup.getSprite("gametop.kspr");
		top.setPosition(5, 0);
		shopTop = Setup.getSprite("shoptop.kspr");
		shopTop.setPosition(5, 0);
		statsTop = Setup.getSprite("statstop.kspr");
		statsTop.setPosition(5, 0);
		rehearseTop = Setup.getSprite("rehearsetop.kspr");
		rehearseTop.setPosition(5, 0);
		tourTop = Setup.getSprite("tourtop.kspr");
		tourTop.setPosition(5, 0);
		sleepTop = Setup.getSprite("sleeptop.kspr");
		sleepTop.setPosition(5, 0);
		soft1 = Setup.getSprite("soft1.kspr");
		soft2 = Setup.getSprite("soft2.kspr");
	}

	public void setFace(Sprite[] face, int[] faceList, int gender) {
		this.gender = gender;
		this.face = face;
		this.faceList = faceList;
	}

	/**
	 * Worked example for one day (DAY ms), off tour and awake: stage drops 65535/14 = 4681, hunger
	 * drops 32767, sleep drops 65535*24/36 = 43690, and charisma drops 390. Each result is clamped
	 * to -65535.
	 */
	public void addTime(long ms, boolean sleeping, boolean onTour) {
		time += ms * TIME_FACTOR;

		if (!onTour) {
			stageFactor -= (int) (ms * 65535 / (14 * DAY));
			if (stageFactor < -65535)
				stageFactor = -65535;
			hungerFactor -= (int) (ms * 65535 / (2 * DAY));
			if (hungerFactor < -65535)
				hungerFactor = -65535;
		} else {
			hungerFactor -= (int) (ms * 65535 / (7 * DAY));
			if (hungerFactor < -65535)
				hungerFactor = -65535;
		}

		if (!sleeping) {
			if (onTour) {
				sleepFactor -= (int) (ms * 65535 / (12 * DAY));
				if (sleepFactor < -65535)
					sleepFactor = -65535;

				charismaFactor -= (int) (ms * 65535 / (42 * DAY));
				if (charismaFactor < -65535)
					charismaFactor = -65535;
			} else {
				sleepFactor -= (int) (ms * 65535 / (36 * HOUR));
				if (sleepFactor < -65535)
					sleepFactor = -65535;

				charismaFactor -= (int) (ms * 65535 / (168 * DAY));
				if (charismaFactor < -65535)
					charismaFactor = -65535;
			}
		} else {
			// Sleeping restores sleepFactor twice as fast (full in 10 hours rather than 20) while
			// hunger is above about -0.5 in this scale.
			if (hungerFactor > -32768) {
				sleepFactor += (int) (ms * 65535 / (10 * HOUR));
				if (sleepFactor > 65535)
					sleepFactor = 65535;
			} else {
				sleepFactor += (int) (ms * 65535 / (20 * HOUR));
				if (sleepFactor > 65535)
					sleepFactor = 65535;
			}

			charismaFactor -= (int) (ms * 65535 / (84 * DAY));
			if (charismaFactor < -65535)
				charismaFactor = -65535;
		}
	}

	/**
	 * The menus must exist before initialized becomes true, because paint returns early until then
	 * and afterwards dereferences subMenu, subMenuShop and subMenuRehearse.
	 */
	public void run() {
		changeState(STATE_POPSTAR_SPEAK);
		subMenu = new SubMenu(parent, statArrow, this, menu, null, 0);
		subMenuRehearse = new SubMenu(parent, statArrow, this, menuRehearse, menuRehearsePrices, 0);
		buildMenuShopList();
		initialized = true;

		while (gameRunning) {
			// Reached after Enter on the farewell screen. The 2-second sleep lets the still image
			// show first, and eventInterval = -1 then stops any further still or key blocking.
			if (state == STATE_SLEEP_DOWNLOAD) {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}

				eventInterval = -1;
				repaint();

				// Registration runs only on the first pass, when quitMessage is still null.
				// Setting it to "" marks that pass as done before any network call.
				if (quitMessage == null) {
					connectError = false;
					quitMessage = "";

					// Register if the player has no id yet

					if (id.equals("AABBCCDDAABBCCDDAABBCCDDAABBCCDD")) {
						try {
							// The character code is gender followed by the first three faceList
							// values written as decimal digits, followed by the trimmed name as a
							// separate parameter.
							String character = gender + "" + faceList[0] + "" + faceList[1] + "" + faceList[2] + "&name=" + name.trim();
							String url = "http://register.example/Popstar/Popstar.nsf/register?OpenAgent" + "&character=" + character;

							StreamConnection connection = null;
							InputStream stream = null;

							try {
								connection = (StreamConnection) Connector.open(url);
								stream = connection.openInputStream();
								int read;
								id = "";
								// Every byte of the reply above 31 is appended to id, so control
								// characters such as line breaks are dropped. On an IOException
								// connectError is set and id keeps whatever was read so far.
								while ((read = stream.read()) != -1) {
									if (read > 31)
										id += (char) read;
								}
							} finally {
								if (stream != null)
									stream.close();
								if (connection != null)
									connection.close();
							}
						} catch (IOException e) {
							connectError = true;
						}
					}
				}

				// Saving after registration means a newly received id is stored together with the
				// rest of the game.
				storeError = rms.storeData(this);

				try {
					// Age is sent as whole game years, so 720 game days give "20".
					String age = String.valueOf(18 + time / YEAR);

					// Submit the score; the response is the player's rank

					String url = "http://scores.example/Popstar/Popstar.nsf/submit?createdocument&id=" + id + "&score=" + fame + "&age=" + age;

					StreamConnection connection = null;
					InputStream stream = null;

					try {
						connection = (StreamConnection) Connector.open(url);
						stream = connection.openInputStream();
						int read;
						quitMessage = "";
						// The reply becomes quitMessage, with control characters dropped, and the
						// sleep screen shows it as the player's rank.
						while ((read = stream.read()) != -1) {
							if (read > 31)
								quitMessage += (char) read;
						}
					} finally {
						if (stream != null)
							stream.close();
						if (connection != null)
							connection.close();
					}
				} catch (IOException e) {
					connectError = true;
				}

				changeState(STATE_SLEEP);
			}

			// Draws once from the shared generator on every 50 ms tick, so later outcomes depend
			// on how many ticks have passed.
			random.nextInt();
			repaint();
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Maps a signed byte to 0..255; for example -1 gives 256 + -1 = 255.
	 */
	private int convertByte(byte b) {
		if (b < 0)
			return 256 + b;
		return b;
	}

	/**
	 * Adds up to two lines for one factor: a low line below -10000 (worst at -55535 or less), and,
	 * for six-entry tables, a high line. For example 0 adds text[3], -20000 adds only text[0], and
	 * -8000 adds nothing.
	 */
	private void addFactor(int number, String[] text) {
		if (number <= -55535)
			factorText[curFactorText++] = text[2];
		else if (number <= -32767)
			factorText[curFactorText++] = text[1];
		else if (number < -10000)
			factorText[curFactorText++] = text[0];

		if (text.length == 6) {
			if (number >= 57000)
				factorText[curFactorText++] = text[5];
			else if (number >= 38000)
				factorText[curFactorText++] = text[4];
			else if (number >= -5000)
				factorText[curFactorText++] = text[3];
		}

	}

	private void addGear(String text) {
		factorText[curFactorText++] = text;
	}

	/**
	 * Every frame clears to white and then draws only the screen for the current state. The
	 * soft-key labels are added last with the small font.
	 */
	protected void paint(Graphics g) {
		if (!initialized || !gameRunning)
			return;

		if (dg == null) {
			dg = DirectUtils.getDirectGraphics(g);
		}
		
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		g.setColor(0x000000);

		g.setFont(parent.getFont());

		if (state != STATE_MENU) {
			// Within eventInterval of subMenuStartTime the still for the entered screen is loaded
			// once and drawn full screen, and nothing else is drawn that frame. Clearing still
			// afterwards lets the next timed entry load a fresh image.
			if (System.currentTimeMillis() - subMenuStartTime < eventInterval) {
				if (still == null) {
					try {
						if (state == STATE_ONTOUR)
							still = Image.createImage("/data/game1.png");
						if (state == STATE_SHOP)
							still = Image.createImage("/data/game2.png");
						if (state == STATE_REHEARSE)
							still = Image.createImage("/data/game3.png");
						if (state == STATE_SLEEP_DOWNLOAD)
							still = Image.createImage("/data/game5.png");
					} catch (Exception e) {
					}
				}

				g.drawImage(still, 0, 0, Graphics.TOP | Graphics.LEFT);
				return;
			}
			still = null;
		}

		if (state == STATE_POPSTAR_SPEAK || state == STATE_SLEEP_SPEAK) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (state == STATE_POPSTAR_SPEAK)
				top.paint(dg);
			else
				sleepTop.paint(dg);

			border.setPosition(48, 0);
			border.paint(dg);
			for (int i = 0; i < 3; i++) {
				face[i].paint(dg);
			}

			String text = curFeeling;
			int numLines = 1;
			// The text is first counted for lines so the block can be centred vertically: 3 lines
			// start at (75 - 36) / 2 = 19 plus the font offset, 12 pixels apart.
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '|')
					numLines++;
			}

			int ln = 0;
			String curLine = "";
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) != '|') {
					curLine += text.charAt(i);
				} else {
					// The subtraction binds before >>, so x is (60 - width) / 2, which centres the
					// line in a 60-pixel-wide area.
					g.drawString(curLine, 60 - g.getFont().stringWidth(curLine) >> 1, parent.getFontVerticalOffset() + (75 - numLines * 12) / 2 + (ln * 12),
							Graphics.TOP | Graphics.LEFT);
					curLine = "";
					ln++;
				}
			}
			// The text after the last '|' has no separator after it, so it is drawn after the loop
			// ends.
			g.drawString(curLine, 60 - g.getFont().stringWidth(curLine) >> 1, parent.getFontVerticalOffset() + (75 - numLines * 12) / 2 + (ln * 12),
					Graphics.TOP | Graphics.LEFT);

		} else if (state == STATE_MENU) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);
			top.paint(dg);

			subMenu.paint(g);
		} else if (state == STATE_ONTOUR) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			tourTop.paint(dg);

			String message = ticketsSold + " guests.";
			g.drawString(message, 96 - g.getFont().stringWidth(message) >> 1, 17 - parent.getFontVerticalOffset(), Graphics.TOP | Graphics.LEFT);

			// Amounts of 100000 or more are shown in thousands, so 250000 appears as "(250kc)".
			if (creditsCollected < 100000)
				message = "(+" + creditsCollected + "c)";
			else
				message = "(" + creditsCollected / 1000 + "kc)";
			g.drawString(message, 96 - g.getFont().stringWidth(message) >> 1, 27 - parent.getFontVerticalOffset(), Graphics.TOP | Graphics.LEFT);
		} else if (state == STATE_ONTOUR_STATUS) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			tourTop.paint(dg);

			String text = concertResult[concertLevel][concertText];
			int numLines = 1;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '|')
					numLines++;
			}

			int ln = 0;
			String curLine = "";
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) != '|') {
					curLine += text.charAt(i);
				} else {
					g.drawString(curLine, 96 - g.getFont().stringWidth(curLine) >> 1, parent.getFontVerticalOffset() + (75 - numLines * 12) / 2 + (ln * 12),
							Graphics.TOP | Graphics.LEFT);
					curLine = "";
					ln++;
				}
			}
			g.drawString(curLine, 96 - g.getFont().stringWidth(curLine) >> 1, parent.getFontVerticalOffset() + (75 - numLines * 12) / 2 + (ln * 12),
					Graphics.TOP | Graphics.LEFT);
		} else if (state == STATE_ONTOUR_EVENT) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			tourTop.paint(dg);

			String text = eventText;
			int numLines = 1;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '|')
					numLines++;
			}

			int ln = 0;
			String curLine = "";
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) != '|') {
					curLine += text.charAt(i);
				} else {
					g.drawString(curLine, 96 - g.getFont().stringWidth(curLine) >> 1, parent.getFontVerticalOffset() + (75 - numLines * 12) / 2 + (ln * 12),
							Graphics.TOP | Graphics.LEFT);
					curLine = "";
					ln++;
				}
			}
			g.drawString(curLine, 96 - g.getFont().stringWidth(curLine) >> 1, parent.getFontVerticalOffset() + (75 - numLines * 12) / 2 + (ln * 12),
					Graphics.TOP | Graphics.LEFT);
		} else if (state == STATE_SHOP) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			shopTop.paint(dg);

			subMenuShop.paint(g);
		} else if (state == STATE_BOUGHT_SHOP || state == STATE_BOUGHT_REHEARSE) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (state == STATE_BOUGHT_SHOP)
				shopTop.paint(dg);
			if (state == STATE_BOUGHT_REHEARSE)
				rehearseTop.paint(dg);

			String text = boughtHeadline;
			g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, parent.getFontVerticalOffset() + 17 + 10, Graphics.TOP | Graphics.LEFT);

			text = boughtText;
			g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, parent.getFontVerticalOffset() + 17 + 12 + 10, Graphics.TOP | Graphics.LEFT);
		} else if (state == STATE_SHOP_NEC || state == STATE_REHEARSE_NEC) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (state == STATE_SHOP_NEC)
				shopTop.paint(dg);
			else
				rehearseTop.paint(dg);

			String text = "Not enough";
			g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, parent.getFontVerticalOffset() + 17 + 10, Graphics.TOP | Graphics.LEFT);

			text = "credits";
			g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, parent.getFontVerticalOffset() + 17 + 12 + 10, Graphics.TOP | Graphics.LEFT);
		} else if (state == STATE_REHEARSE) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			rehearseTop.paint(dg);

			subMenuRehearse.paint(g);
		} else if (state == STATE_SLEEP_DOWNLOAD) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			sleepTop.paint(dg);

			String message = "Retrieving";
			g.drawString(message, 96 - g.getFont().stringWidth(message) >> 1, parent.getFontVerticalOffset() + 17 + 10, Graphics.TOP | Graphics.LEFT);
			message = "data...";
			g.drawString(message, 96 - g.getFont().stringWidth(message) >> 1, parent.getFontVerticalOffset() + 17 + 12 + 10, Graphics.TOP | Graphics.LEFT);
		} else if (state == STATE_SLEEP) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			sleepTop.paint(dg);
			g.setColor(0x000000);

			if (storeError != 0) {
				String text = "Memory";
				g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, parent.getFontVerticalOffset() + 17 + 10, Graphics.TOP | Graphics.LEFT);
				text = "full.";
				g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, parent.getFontVerticalOffset() + 17 + 12 + 10, Graphics.TOP | Graphics.LEFT);
			} else {
				// The rank is shown only when no network step failed and the server returned some
				// text; otherwise the screen reports that it could not connect but the game was
				// saved.
				if (!connectError && quitMessage != null && quitMessage.length() > 0) {
					String text = "Your rank:";
					g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, 17 - parent.getFontVerticalOffset(), Graphics.TOP | Graphics.LEFT);

					text = quitMessage;
					g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, 28 - parent.getFontVerticalOffset(), Graphics.TOP | Graphics.LEFT);
				} else {
					String text = "Unable to";
					g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, parent.getFontVerticalOffset() + 17 - 6 + 10, Graphics.TOP | Graphics.LEFT);
					text = "connect";
					g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, parent.getFontVerticalOffset() + 17 + 4 + 10, Graphics.TOP | Graphics.LEFT);
					text = "(game saved)";
					g.drawString(text, 96 - g.getFont().stringWidth(text) >> 1, parent.getFontVerticalOffset() + 17 + 18 + 10, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else if (state == STATE_STATS) {
			g.drawImage(Menu.bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			statsTop.paint(dg);

			if (statsPage == 0) {
				border.setPosition(48, 0);
				border.paint(dg);
				for (int i = 0; i < 3; i++) {
					face[i].paint(dg);
				}

				g.setColor(0x000000);
				g.drawString(name, 7, 17 - parent.getFontVerticalOffset(), Graphics.TOP | Graphics.LEFT);
				// Same age rule as the score submission: 18 plus whole 360-day years of game time.
				g.drawString("Age: " + (18 + time / YEAR), 7, 27 - parent.getFontVerticalOffset(), Graphics.TOP | Graphics.LEFT);
			} else {
				if (statsPage == 1) {
					g.drawString("Fame: " + fame, 7, 17 - parent.getFontVerticalOffset(), Graphics.TOP | Graphics.LEFT);

					if (credits < 100000)
						g.drawString("Credits: " + credits, 7, 27 - parent.getFontVerticalOffset(), Graphics.TOP | Graphics.LEFT);
					else
						g.drawString("Credits: a lot", 7, 27 - parent.getFontVerticalOffset(), Graphics.TOP | Graphics.LEFT);
				} else {
					// Draw factors
					int endI = curFactorText - (statsPage - 2) * 3;
					// Pages from 2 onward show three factor lines each. With 5 lines, page 3 gets
					// endI = 5 - 3 = 2 and shows entries 3 and 4, centred from (55 - 22) / 2 = 16.
					if (endI > 3)
						endI = 3;
					for (int i = 0; i < endI; i++) {
						g.drawString(factorText[i + (statsPage - 2) * 3], 10, 11 * i + (55 - 11 * endI) / 2 - parent.getFontVerticalOffset(), Graphics.TOP
								| Graphics.LEFT);
					}
				}
			}

			// A down arrow appears on every page except the last and an up arrow on every page
			// except the first.
			if (statsPage == 0) {
				statArrow.setPosition(4, 50);
				statArrow.setFrame(1);
				statArrow.paint(dg);
			} else if (statsPage == maxStatsPages - 1) {
				statArrow.setFrame(0);
				statArrow.setPosition(4, 6);
				statArrow.paint(dg);
			} else {
				statArrow.setPosition(4, 50);
				statArrow.setFrame(1);
				statArrow.paint(dg);
				statArrow.setFrame(0);
				statArrow.setPosition(4, 6);
				statArrow.paint(dg);

			}
		}

		g.setFont(parent.getFontSmall());
		g.setColor(0x000000);

		if (soft1Ok) {
			soft1.setPosition(6, 59);
			soft1.paint(dg);
			g.drawString(soft1Text, -1 + soft1.positionX + (soft1.width - g.getFont().stringWidth(soft1Text)) / 2, 56, Graphics.TOP | Graphics.LEFT);
		}

		if (soft2Ok) {
			soft2.setPosition(57, 59);
			int textX = 1 + soft2.positionX + (soft2.width - g.getFont().stringWidth(soft2Text)) / 2;

			// On the first stats page the right soft-key sprite is not drawn, though its label
			// still is.
			if (!(statsPage == 0 && state == STATE_STATS))
				soft2.paint(dg);

			g.setColor(0x000000);
			g.drawString(soft2Text, textX, 56, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Every transition first resets both soft keys to hidden with their default labels, then
	 * enables only the keys the new state accepts, and repaints.
	 */
	private void changeState(int state) {
		this.state = state;

		soft1Ok = false;
		soft2Ok = false;
		soft1Text = "Select";
		soft2Text = "Back";

		// Message screens accept only Enter, so they show the left key relabelled "Accept".
		if (state == STATE_POPSTAR_SPEAK || state == STATE_BOUGHT_SHOP || state == STATE_BOUGHT_REHEARSE || state == STATE_SHOP_NEC || state == STATE_REHEARSE_NEC
				|| state == STATE_SLEEP_SPEAK || state == STATE_ONTOUR_STATUS || state == STATE_ONTOUR_EVENT || state == STATE_ONTOUR || state == STATE_SLEEP) {
			soft1Ok = true;
			soft1Text = "Accept";
		} else if (state == STATE_SHOP || state == STATE_REHEARSE) {
			soft1Ok = true;
			soft2Ok = true;
		} else if (state == STATE_MENU) {
			soft1Ok = true;
		} else if (state == STATE_STATS) {
			soft2Ok = true;
		}

		repaint();
	}

	/**
	 * Returns true as soon as any gearList flag is set.
	 */
	private boolean hasInstruments() {
		for (int i = 0; i < gearList.length; i++) {
			if (gearList[i])
				return true;
		}

		return false;
	}

	/**
	 * num is 0 to 99. 0–8 breaks a random owned instrument, 9–12 is a bus crash (0–12 when no gear
	 * is owned), 13–14 a fanclub award, 15 a prize, 16 a parents' gift, 17–20 an injury, and the
	 * rest nothing. Returns whether eventText was set.
	 */
	public boolean tourEventHappened() {
		int num = Math.abs(random.nextInt()) % 100;

		if (num <= 8 && hasInstruments()) {
			int i;

			// This retry loop ends because hasInstruments has confirmed that at least one flag is
			// true.
			do {
				i = Math.abs(random.nextInt()) % gearList.length;
			} while (!gearList[i]);

			if (Math.abs(random.nextInt()) % 100 < 50)
				eventText = "The|" + instrumentNameList[i] + "|broke";
			else
				eventText = "The|" + instrumentNameList[i] + "|died";

			// Clearing the flag and rebuilding the shop list puts the lost instrument back on
			// sale.
			gearList[i] = false;
			buildMenuShopList();

			return true;
		} else if (num <= 12) {
			int moneyLost = Math.abs(random.nextInt()) % 4000 + 1000;

			// The crash is skipped, and false returned, when credits do not exceed the fee of 1000
			// to 4999.
			if (credits > moneyLost) {
				eventText = "The tour bus|crashed.|Fix fee: " + moneyLost + "c";
				credits -= moneyLost;
				return true;
			}
		} else if (num <= 14) {
			int moneyGain = Math.abs(random.nextInt()) % 4000 + 1000;
			eventText = "Your fanclub|awards you|" + moneyGain + "c";
			credits += moneyGain;
			// Fame rises by a tenth in integer steps, so 200 becomes 220, while fame 9 gains
			// nothing.
			fame += (fame / 10);
			return true;
		} else if (num <= 15) {
			int moneyGain = Math.abs(random.nextInt()) % 2000 + 500;
			eventText = "You won a|talent price of|" + moneyGain + "c";
			credits += moneyGain;
			fame += (fame / 20);
			return true;
		} else if (num <= 16) {
			int moneyGain = Math.abs(random.nextInt()) % 500 + 100;
			eventText = "Mom and Dad|came by with|" + moneyGain + "c";
			credits += moneyGain;
			fame -= (fame / 20);
			return true;
		} else if (num <= 20) {
			eventText = onTourEventDamage[Math.abs(random.nextInt()) % onTourEventDamage.length];
			// An injury costs 5000 to 9999 stage points and has no lower clamp here.
			stageFactor -= (5000 + Math.abs(random.nextInt()) % 5000);
			return true;
		}

		return false;
	}

	protected void keyPressed(int key) {
		// Keys are ignored while a still image is on screen. Once the sleep download sets
		// eventInterval to -1, this check never blocks again.
		if (System.currentTimeMillis() - subMenuStartTime < eventInterval) {
			return;
		}

		// Enter on the farewell screen starts the download state and restarts the timer, so the
		// sleep still is shown before run begins the network work.
		if (state == STATE_SLEEP_SPEAK) {
			if (key == Popstar.KEY_ENTER) {
				changeState(STATE_SLEEP_DOWNLOAD);
				subMenuStartTime = System.currentTimeMillis();
			}
			return;
		}

		if (state == STATE_POPSTAR_SPEAK || state == STATE_BOUGHT_SHOP || state == STATE_BOUGHT_REHEARSE) {
			if (key == Popstar.KEY_ENTER)
				changeState(STATE_MENU);
			return;
		}

		if (state == STATE_MENU) {
			subMenu.keyPressed(key);
			return;
		}

		if (state == STATE_SHOP) {
			if (System.currentTimeMillis() - subMenuStartTime < eventInterval) {
				return;
			}

			subMenuShop.keyPressed(key);
			return;
		}

		if (state == STATE_REHEARSE) {
			if (System.currentTimeMillis() - subMenuStartTime < eventInterval) {
				return;
			}

			subMenuRehearse.keyPressed(key);
			return;
		}

		if (state == STATE_STATS) {
			if (key == Popstar.KEY_CANCEL)
				changeState(STATE_MENU);
			if (key == Popstar.KEY_UP) {
				if (statsPage > 0)
					statsPage--;
			}
			if (key == Popstar.KEY_DOWN) {
				if (statsPage < maxStatsPages - 1)
					statsPage++;
			}
			return;
		}

		if (state == STATE_ONTOUR) {
			if (key == Popstar.KEY_ENTER)
				changeState(STATE_ONTOUR_STATUS);
			return;
		}

		if (state == STATE_ONTOUR_STATUS) {
			if (key == Popstar.KEY_ENTER) {
				// After the concert verdict, a random event may follow before the player returns
				// to the menu.
				if (tourEventHappened())
					changeState(STATE_ONTOUR_EVENT);
				else
					changeState(STATE_MENU);
			}
			return;
		}

		if (state == STATE_ONTOUR_EVENT) {
			if (key == Popstar.KEY_ENTER) {
				changeState(STATE_MENU);
			}
			return;
		}

		if (state == STATE_SHOP_NEC || state == STATE_REHEARSE_NEC) {
			if (key == Popstar.KEY_ENTER) {
				if (state == STATE_SHOP_NEC)
					changeState(STATE_SHOP);
				else
					changeState(STATE_REHEARSE);
			}
			return;
		}

		if (state == STATE_SLEEP) {
			if (key == Popstar.KEY_ENTER) {
				// The game loop stops only once the download has produced quitMessage.
				if (quitMessage != null)
					gameRunning = false;
			}
			return;
		}

		// States not handled above return to the main menu on any key.
		changeState(STATE_MENU);
	}

	/**
	 * Treats 65536 as 1.0; for example imul1616(32768, 32768) = 16384, that is 0.5 times 0.5
	 * giving 0.25.
	 */
	private int imul1616(int a, int b) {
		return (int) (((long) a * b) / 65536L); // 16.16 fixed point multiply
	}

	/**
	 * Scales a by 65536 before dividing, so the result is a/b in 16.16 form. b must not be zero.
	 */
	private int idiv1616(long a, long b) {
		return (int) ((a * 65536) / b); // 16.16 fixed point divide
	}

	/**
	 * Lists items in a fixed order: the meals, then each unowned instrument in gearList order,
	 * then the style items. Owning a guitar and drums gives 3 + 4 + 3 = 10 entries, with the Mic
	 * at index 3.
	 */
	private void buildMenuShopList() {
		int i;

		int numUnownedInstruments = 0;
		for (i = 0; i < gearList.length; i++) {
			if (!gearList[i])
				numUnownedInstruments++;
		}

		menuShop = new String[menuShopPre.length + menuShopPost.length + numUnownedInstruments];
		menuShopPrices = new int[menuShopPricesPre.length + menuShopPricesPost.length + numUnownedInstruments];

		for (i = 0; i < menuShopPre.length; i++) {
			menuShop[i] = menuShopPre[i];
			menuShopPrices[i] = menuShopPricesPre[i];
		}

		int m = 0;
		for (i = 0; i < gearList.length; i++) {
			if (!gearList[i]) {
				menuShop[m + menuShopPre.length] = instrumentNameListCapital[i];
				menuShopPrices[m + menuShopPre.length] = instrumentPriceList[i];
				m++;
			}
		}

		for (i = 0; i < menuShopPost.length; i++) {
			menuShop[menuShopPre.length + numUnownedInstruments + i] = menuShopPost[i];
			menuShopPrices[menuShopPre.length + numUnownedInstruments + i] = menuShopPricesPost[i];
		}

		// A new SubMenu replaces the old one, so a purchase or loss of gear changes the shop's
		// indices.
		subMenuShop = new SubMenu(parent, statArrow, this, menuShop, menuShopPrices, 0);
	}

	public void subMenuAction(SubMenu sub, int index, String item) {
		if (sub == subMenu) {
			statsPage = 0;

			// The menu index is used directly as the new state; see the state constants.
			changeState(index);

			if (state == STATE_SLEEP_SPEAK)
				curFeeling = feelEnd[Math.abs(random.nextInt()) % feelEnd.length];

			if (state == STATE_STATS) {
				// Stats lines are rebuilt on each visit from the current factors and gear, and the
				// page count is then derived from them.
				curFactorText = 0;

				addFactor(sleepFactor, sleepText);
				addFactor(hungerFactor, hungerText);
				addFactor(stageFactor, stageText);
				addFactor(charismaFactor, charismaText);

				// Count owned gears
				int gearCount = 0;
				int i;
				for (i = 0; i < gearList.length; i++) {
					if (gearList[i])
						gearCount++;
				}

				if (gearCount > 0) {
					addGear("Gear:");

					for (i = 0; i < gearList.length; i++) {
						if (gearList[i])
							addGear(instrumentNameListCapital[i]);
					}
				}

				// Two fixed pages plus one page per three lines, rounded up: 5 lines give 2 + 1 +
				// 1 = 4 pages.
				if (curFactorText == 0)
					maxStatsPages = 2;
				else {
					maxStatsPages = 2 + curFactorText / 3;
					if (curFactorText % 3 > 0)
						maxStatsPages++;
				}
			} else {
				if (state == STATE_ONTOUR) {
					// Fame 0 sells 50 to 89 tickets, at most 50000. Each ticket earns 6 credits
					// plus 1 per 130 fame, so 50 tickets at fame 0 bring 300c.
					ticketsSold = fame * 3 + (Math.abs(random.nextInt()) % ((fame + 1) * 40)) + 50;
					if (ticketsSold > 50000)
						ticketsSold = 50000;

					creditsCollected = ticketsSold * (6 + fame / 130);

					// Overall performance in 16.16 fixed point
					int performance = imul1616(imul1616(imul1616(imul1616(65535 - Math.abs(hungerFactor), 65535 + sleepFactor), 65535 + charismaFactor),
							gearFactor + 65536), stageFactor + 65536);

					concertLevel = 1;

					// The product multiplies the factors, with 65536 as 1.0: hunger counts best at
					// 0 and falls off either way, sleep and charisma range from 0 to 2.0, and gear
					// and stage add to 1.0. With all factors 0 the product is about 65533, which
					// reaches the good branch.
					if (performance < 32768) {
						// Below 0.5 the concert loses: creditsKept scales fame, which never drops
						// below half its old value, and also scales the takings, which never drop
						// below 50. concertLevel is 1 when creditsKept is above 0.25, else 0.
						int creditsKept = imul1616(performance, idiv1616(40000 - ticketsSold << 16, -1673527296L));

						int oldFame = fame;
						fame = imul1616(creditsKept, fame << 16);
						fame >>= 16;

						if ((fame << 1) < oldFame)
							fame = oldFame >> 1;

						creditsCollected = imul1616(creditsCollected << 16, creditsKept);
						creditsCollected >>= 16;

						if (creditsCollected < 50)
							creditsCollected = 50;

						if (creditsKept > 16384)
							concertLevel = 1;
						else
							concertLevel = 0;
					} else {
						// Example with performance 65533: (16383 + 98304) / 4369 = 26, which is 32
						// or less, so the level is 2. The gain is then capped at fame / 4, and a
						// gain of 0 or less becomes 1.
						int fameGain = (performance / 4 + 32768 * 3) / (65535 / 15);
						if (fameGain > 250)
							fameGain = 250;

						if (fameGain > 32)
							concertLevel = 3;
						else
							concertLevel = 2;

						if (fameGain > fame >> 2)
							fameGain = fame >> 2;

						if (concertLevel > concertResult[concertLevel].length - 1)
							concertLevel = concertResult[concertLevel].length - 1;

						if (fameGain <= 0)
							fameGain = 1;

						fame += fameGain;
					}

					if (creditsCollected < 50)
						creditsCollected = 50;

					concertText = Math.abs(random.nextInt()) % concertResult[concertLevel].length;
					credits += creditsCollected;
					// A tour uses up a game week. hunger drops the full 65535, sleep drops 65535 *
					// 7 / 12 = 38228, and charisma drops 10922.
					addTime(WEEK, false, true);

					if (fame < 0)
						fame = 0;

					// Saves straight after the tour so the changed fame, credits and factors are
					// stored.
					rms.storeData(this);
				}

				// The farewell screen gets -1, so it appears at once with no still. The other
				// entered screens start their still-image window now.
				if (state == STATE_SLEEP_SPEAK)
					subMenuStartTime = -1;
				else
					subMenuStartTime = System.currentTimeMillis();
			}
		}

		if (sub == subMenuShop) {
			// The index is valid for menuShopPrices because both arrays come from the same
			// buildMenuShopList call that built subMenuShop.
			if (credits >= menuShopPrices[index]) {
				credits -= menuShopPrices[index];
				boughtHeadline = "You bought";
				if (item.equals("Mini meal")) {
					hungerFactor += 20000;
					boughtText = "a mini meal";
				}
				if (item.equals("Large meal")) {
					hungerFactor += 40000;
					boughtText = "a large meal";
				}
				if (item.equals("Mega meal")) {
					hungerFactor += 60000;
					boughtText = "a mega meal";
				}

				if (item.equals("Mic")) {
					// The six gear bonuses sum to 65521, so owning every instrument nearly doubles
					// the performance product through gearFactor + 65536.
					gearFactor += 3120;
					gearList[0] = true;
					buildMenuShopList();
					boughtText = "a mic";
				}
				if (item.equals("Guitar")) {
					gearFactor += 6241;
					gearList[1] = true;
					buildMenuShopList();
					boughtText = "a guitar";
				}
				if (item.equals("Bass")) {
					gearFactor += 9360;
					gearList[2] = true;
					buildMenuShopList();
					boughtText = "a bass";
				}
				if (item.equals("Drums")) {
					gearFactor += 12480;
					gearList[3] = true;
					buildMenuShopList();
					boughtText = "a drum set";
				}
				if (item.equals("Keyboard")) {
					gearFactor += 15600;
					gearList[4] = true;
					buildMenuShopList();
					boughtText = "a keyboard";
				}
				if (item.equals("Turntable")) {
					gearFactor += 18720;
					gearList[5] = true;
					buildMenuShopList();
					boughtText = "a turntable";
				}

				if (item.equals("Makeup")) {
					charismaFactor += 11000;
					boughtText = "a makeup box";
				}
				if (item.equals("Stylekit")) {
					charismaFactor += 22000;
					boughtText = "a stylekit";
				}
				if (item.equals("Suit")) {
					charismaFactor += 32000;
					boughtText = "a suit";
				}

				// Only charisma is clamped to the top of the range after a purchase.
				if (charismaFactor > 65535)
					charismaFactor = 65535;

				changeState(STATE_BOUGHT_SHOP);

				rms.storeData(this);
			} else
				changeState(STATE_SHOP_NEC);
		}

		if (sub == subMenuRehearse) {
			if (credits >= menuRehearsePrices[index]) {
				credits -= menuRehearsePrices[index];
				boughtHeadline = "You rehearsed";
				// Each step down the list adds another 4369 stage points, so a Moonwalk adds
				// 21845, and it adds 500 more charisma than the previous item.
				if (item.equals("Dance")) {
					stageFactor += 4369;
					charismaFactor += 1000;

					boughtText = "dancing";
				}
				if (item.equals("Sing")) {
					stageFactor += 4369 * 2;
					charismaFactor += 1500;
					boughtText = "singing";
				}
				if (item.equals("Timing")) {
					stageFactor += 4369 * 3;
					charismaFactor += 2000;
					boughtText = "timing";
				}
				if (item.equals("Stagedive")) {
					stageFactor += 4369 * 4;
					charismaFactor += 2500;

					boughtText = "stagediving";
				}
				if (item.equals("Moonwalk")) {
					stageFactor += 4369 * 5;
					charismaFactor += 3000;

					boughtText = "the moonwalk";
				}

				if (charismaFactor > 65535)
					charismaFactor = 65535;
				// The purchase is saved right away, after the confirmation state is set.
				changeState(STATE_BOUGHT_REHEARSE);

				rms.storeData(this);
			} else
				changeState(STATE_REHEARSE_NEC);
		}

	}

	/**
	 * Cancelling in any submenu returns to the main menu, whatever item was selected.
	 */
	public void subMenuCancel(SubMenu sub, int index, String item) {
		changeState(STATE_MENU);
	}
}
