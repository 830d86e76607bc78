/*
 * Runs the game's title menu on a 96 by 65 full-screen canvas. The state field decides what paint
 * draws and how keyPressed reacts, and changeState resets the softkey labels for each state. run
 * is the menu thread: it repaints every 50 ms, moves the name-entry cursor on after a pause in
 * typing, and does the high-score HTTP download once subMenuAction has set the request flag. The
 * SubMenu objects call back into subMenuAction and subMenuCancel, which step through the main
 * menu, instructions, high scores, overwrite confirmation, gender, name entry and face building. A
 * new game fills the shared Game fields, and Continue loads them through RMSHandler. Clearing
 * menuRunning ends run's loop, and quit records that Exit was chosen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu 
		extends FullCanvas
		implements Runnable, SubMenuControl {

	/**
	 * Stays false until run starts, so paint draws nothing before the menu thread is running.
	 */
	private boolean initialized = false;

	private static final int
	STATE_MENU = 1,
	STATE_NEWGAME = 2,
	STATE_HOFDOWNLOAD = 3,
	STATE_HOF = 4,
	STATE_OVERWRITE = 5,
	STATE_GENDER = 6,
	STATE_NAME = 7,
	STATE_BUILD = 8,
	STATE_CONTINUE = 9,
	STATE_INSTRUCTIONS = 10;

	/**
	 * Holds one of the STATE_ constants and is written only by changeState, so the softkey labels
	 * and flags always match the current state.
	 */
	private int state;

	/**
	 * Static, so other classes can draw the same menu background; if loading fails in the
	 * constructor it stays null.
	 */
	public static Image bg;

	private Sprite border;

	/** Title sprite */
	private Sprite
	top,
	instructionsTop,
	highscoreTop;

	private Sprite soft1;
	private Sprite soft2;

	/** Main submenu */
	private SubMenu subMenu, subMenuOverwrite, subMenuGender;
	/**
	 * The main list gets its entries in the constructor. menuOverwrite and menuGender are fixed
	 * two-item lists, and subMenuAction tells their items apart by index.
	 */
	private String[] 
	                 menu,
	                 menuOverwrite = {"Yes","No"},
	                 menuGender = {"Boy","Girl"};

	/**
	 * run loops while this is true; Exit, Continue, the last build step and any key in
	 * STATE_CONTINUE set it false.
	 */
	private boolean menuRunning = true;

	/** Resource manager */
	private RMSHandler rms;

	/**
	 * The face part sprites are static and indexed hair, eyes, mouth; subMenuAction nulls them
	 * before a gender is loaded.
	 */
	private static Sprite[] gface = new Sprite[3];
	private static Sprite[] bface = new Sprite[3];

	/**
	 * Points at either bface or gface after a load, and paint and getFace read the chosen parts
	 * from it.
	 */
	private Sprite[] face;

	/** Connection flags */
	private boolean connectError;

	/** True if user has engaged the quit menu option */
	public boolean quit = false;

	/** Softkey images, show or not */
	private boolean soft1Ok, soft2Ok;

	/** Softkey texts */
	private String soft1Text, soft2Text;

	/**
	 * Frame counts per face part, indexed [gender][part]; GIRL is 0 and BOY is 1, so the girl's
	 * eyes have 5 choices and every other part has 3.
	 */
	private int[][] faceFrameCount = {{3,5,3},{3,3,3}};

	/**
	 * Parallel to nameCharList: the digit key at index i cycles through the letters of
	 * nameCharList[i].
	 */
	private int[] nameCharKeyCode = {KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9}; 

	private String[] nameCharList = {" ", "!@#1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

	private String[] instructions = {"You are on your", "way to become a", "world famous", "popstar. Be sure",
			"that every basic", "human need is", "fulfilled before", "going on tour.",
			"If you perform", "well you will", "end up in the", "world based high",
			"score list", "available at:", "www.","rankings",".example",
			"Use left softkey", "for selections", "Right softkey", "will take you",
			"back. Finally use", "the arrows to ", "navigate. For", "support email:",
			"support","@studio.example"," "};

	/**
	 * Index of the first of the four instruction lines shown; it moves in steps of 4.
	 */
	private int instructionsPage;

	/**
	 * Chosen frame for each face part (hair, eyes, mouth); the constructor and each gender choice
	 * reset every entry to 1.
	 */
	protected int[] buildSelections = new int[3];

	private int buildCurSelection;

	private Sprite buildArrow;

	/** Scorelist selection arrow */
	private Sprite scoreArrow;

	private Popstar parent;

	/** High score list */
	private String[] highscoreList = new String[60];

	/** First displayed item in Hall Of Fame */
	private int highscoreListOffset;

	private Game game;

	/**
	 * Six name slots filled by multi-tap entry; a space marks an empty slot.
	 */
	private char[] characters = new char[6];

	/**
	 * Position inside the current key's letter group that the next press of that key will write.
	 */
	private int lastKeyIndex;
	private int lastKeyPress;
	/**
	 * Time of the last letter key press, or -1 when no letter is waiting to be committed.
	 */
	private long lastKeyTime = -1;
	private int activeCharacter;

	/** SHared random class */
	private Random random;

	/** Font override */
	private Font font;

	/** Available gender */
	private final int BOY = 1;
	private final int GIRL = 0;
	protected int gender;

	/**
	 * Set by subMenuAction and read by run, so the download happens on the menu thread while the
	 * loading screen shows.
	 */
	private boolean getScoreList = false;
	
	private Setup setup;

	public Menu(Popstar parent, Game game, RMSHandler rms, Random random) {

		this.parent = parent;
		this.game = game;
		this.rms = rms;
		this.random = random;

		font = parent.getFont();

		try {
			bg = Image.createImage("/data/menubg.png");
		} catch (Exception e) {
		}

		// The sprite-loading steps below run in the order the title sprites are declared; the
		// three title sprites share the position 5,0.
		border = Setup.getSprite("border.kspr");
		
		// Clear all character
		for (int i=0;i<characters.length;i++) {
			characters[i] = ' ';
		}

		buildArrow = Setup.getSprite("arrow1.kspr");

		soft1 = Setup.getSprite("soft1.kspr");
		soft2 = Setup.getSprite("soft2.kspr");

		top = Setup.getSprite("menutop.kspr");
		top.setPosition(5,0);

		instructionsTop = Setup.getSprite("instructionstop.kspr");
		instructionsTop.setPosition(5,0);

		highscoreTop = Setup.getSprite("highscoretop.kspr");
		highscoreTop.setPosition(5,0);

		scoreArrow = Setup.getSprite("arrow2.kspr");

		String[] menuWithContinue = {"New game", "Continue", "High scores", "Instructions", "Exit"};
		String[] menuWithoutContinue = {"New game", "High scores", "Instructions", "Exit"};

		// With a saved record the list has five entries and index 1 is Continue, which the
		// selection set below points at.
		if (rms.recordExist()) {
			menu = menuWithContinue;
		} else {
			menu = menuWithoutContinue;
		}

		subMenu = new SubMenu(parent, scoreArrow, this, menu, null, 0);

		subMenuOverwrite = new SubMenu(parent, scoreArrow, this, menuOverwrite, null, 9);

		subMenuGender = new SubMenu(parent, scoreArrow, this, menuGender, null, 9);

		// Pre-selects Continue when a saved game exists.
		if (rms.recordExist()) {
			subMenu.selectedMenu = 1;
		}

		for (int i=0;i<buildSelections.length;i++) {
			buildSelections[i] = 1;
		}

		changeState(STATE_MENU);
	}

	/**
	 * Static because the face arrays are static. Boy parts are stacked 18 pixels apart (y 3, 21,
	 * 39 at x 52), while girl parts use their own offsets. Null entries are skipped, so this can
	 * be called when only one gender is loaded.
	 */
	public static void setFacePosition () {
		
		// Position for boy 
		for (int i=0;i<3;i++) {
			if (bface[i] != null) {
				bface[i].setPosition(52,3+(i*18));
			}
			// Position for girl
			if (gface[i] != null) {
				if (i == 0) {
					gface[i].setPosition(52,5);
				}
				if (i == 1) {
					gface[i].setPosition(62,26);
				}
				if (i == 2) {
					gface[i].setPosition(62,35);
				}
			}
		}		
	}
	
	/**
	 * Resets both softkeys to hidden with the labels Select and Back, then turns on what each
	 * state needs. Key handlers also call it with the current state to refresh labels, for example
	 * Back becoming Clear once the name cursor leaves slot 0. Entering STATE_BUILD restarts at the
	 * hair part.
	 */
	private void changeState (int newState) {

		state = newState;

		// Disable both buttons until something else is selected
		soft1Ok = false;
		soft2Ok = false;

		// default texts
		soft1Text = "Select";
		soft2Text = "Back";

		// States with left softkey
		if (state == STATE_MENU) {
			soft1Ok = true;
		}
		if (state == STATE_OVERWRITE || state == STATE_GENDER) {
			soft1Ok = true;
			soft2Ok = true;
		}
		if (state == STATE_INSTRUCTIONS || state == STATE_HOF) {
			soft2Ok = true;
		}
		// Name
		if (state == STATE_NAME) {
			soft1Text = "Accept";
			if (activeCharacter == 0) {
				soft2Text = "Back";
			} else {
				soft2Text = "Clear";
			}
			soft1Ok = true;
			soft2Ok = true;
		}

		// Avatar
		if (state == STATE_BUILD) {
			buildCurSelection = 0;
			soft1Text = "Next";
			soft2Text = "Back";
			soft1Ok = true;
			soft2Ok = true;
		}
	}

	/**
	 * Runs until menuRunning is false. Each pass advances the shared Random so later draws depend
	 * on how long the menu was open, repaints synchronously, sleeps 50 ms and then handles timed
	 * work.
	 */
	public void run () {

		soft1Ok = true;
		lastKeyPress = -1;

		initialized = true;

		while (menuRunning) {

			// Advance the shared random generator
			random.nextInt();

			repaint();
			serviceRepaints();

			try {
				Thread.sleep(50);
			} catch (Exception e) {}
			
			// Change character, not while a key press sets one
			synchronized (this) {
				if (state == STATE_NAME) {
					if (System.currentTimeMillis() - lastKeyTime > 1000 && lastKeyTime != -1) {
						activeCharacter++;
						lastKeyTime = -1;
						lastKeyIndex = 0;
						if (activeCharacter >= characters.length) {
							activeCharacter = characters.length -1;
						}
					}
				}
			}

			// The whole download runs inside this thread, so the screen stays on the Retrieving
			// page until it ends.
			if (getScoreList) {
				StreamConnection connection = null;
				InputStream inputStream = null;

				connectError = false;

				try {

					try {

						// Log on and retrieve list
						connection = (StreamConnection)Connector.open("http://www.rankings.example/Popstar/Popstar.nsf/getlist");
						inputStream = connection.openInputStream();

						int read;

						// Each entry is read as bytes above 31 up to the next control byte or the
						// end of the stream (-1). For i = 4 the buffer starts with "3." and for i
						// = 5 it starts empty. If the stream ends early, the remaining entries
						// hold only their prefix.
						for (int i=0;i<highscoreList.length;i ++) {

							StringBuffer buf;

							// Even read number
							if (i % 2 == 0) {
								buf = new StringBuffer((i/2)+1+".");
							} else {
								buf = new StringBuffer("");
							}

							// Get first char
							read = inputStream.read();
							if (read > 31) {
								buf.append((char)read);
							}
							// Read until a control character or end of stream
							while ((read=inputStream.read()) > 31 ) {
								if (read > 31) {
									buf.append((char)read);
								}
							}
							highscoreList[i] = buf.toString();

							// Force garbage collection
							System.gc();
						}
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						if (connection != null) {
							connection.close();
						}
					}

				} catch (Exception e) {
					// Inidicate error
					connectError = true;
				}

				// STATE_HOF is set whether or not the download worked; paint then picks the list
				// or the error text from connectError.
				changeState(STATE_HOF);
				repaint();

				getScoreList = false;
			} // End connection
		}
	}	

	/**
	 * Synchronized with keyPressed so a frame never mixes old and new state. Clears the fixed 96
	 * by 65 screen, draws the page for the current state, and then draws the softkeys that
	 * changeState enabled.
	 */
	protected synchronized void paint (Graphics g) {

		if (!initialized) {
			return;
		}
		// Get direct graphics for sprite painting
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		g.setColor(0xffffff);
		g.fillRect(0,0,96,65);
		g.setColor(0x000000);

		g.setFont(font);

		if (state == STATE_MENU) {
			g.drawImage(bg,0,0,Graphics.TOP|Graphics.LEFT);

			top.paint(dg);

			subMenu.paint(g);

		} else if (state == STATE_INSTRUCTIONS) {

			g.setFont(parent.getFontSmall());

			// Background
			g.drawImage(bg,0,0,Graphics.TOP|Graphics.LEFT);

			// Title
			instructionsTop.paint(dg);

			// Items
			for (int i=0;i<4;i++) {
				g.drawString(	instructions[i+instructionsPage], 
						5, 
						-2+(i*9)+(12-parent.getFontVerticalOffset()),
						Graphics.TOP|Graphics.LEFT);
			}

			// Arrows
			if (instructionsPage > 0) {
				scoreArrow.setFrame(0);
				scoreArrow.setPosition(4,6);
				scoreArrow.paint(dg);
			}
			// Shows the down arrow while the page start is below length minus 5 (23 here), which
			// keeps the same limit as KEY_DOWN in keyPressed.
			if (instructionsPage < (instructions.length-5)) {
				scoreArrow.setPosition(4,50);
				scoreArrow.setFrame(1);
				scoreArrow.paint(dg);
			}

		} else if (state == STATE_OVERWRITE) {
			// Background
			g.drawImage(bg,0,0,Graphics.TOP|Graphics.LEFT);

			// Title
			top.paint(dg);

			String temp = "Overwrite old?";
			// Centres the text on the 96 pixel width: half of the width that is left over.
			g.drawString(temp,(96-font.stringWidth(temp))>>1,12-parent.getFontVerticalOffset(),Graphics.TOP|Graphics.LEFT);

			subMenuOverwrite.paint(g);
		} else if (state == STATE_GENDER) {
			// Background
			g.drawImage(bg,0,0,Graphics.TOP|Graphics.LEFT);

			// Title
			top.paint(dg);

			String temp = "Select gender:";
			g.drawString(temp,(96-font.stringWidth(temp))>>1,12-parent.getFontVerticalOffset(),Graphics.TOP|Graphics.LEFT);

			subMenuGender.paint(g);

		} else if (state == STATE_NAME) {
			// Background
			g.drawImage(bg,0,0,Graphics.TOP|Graphics.LEFT);

			// Title
			top.paint(dg);

			// Title for name
			String temp = "Enter name:";
			g.drawString(temp,(96-font.stringWidth(temp))>>1,16-parent.getFontVerticalOffset(),Graphics.TOP|Graphics.LEFT);

			// Letters
			int xx = 22;
			int yy = 30;

			for (int i=0; i<characters.length;i++) {
				g.setColor(0x000000);
				String chara = String.valueOf(characters[i]);
				if (!chara.equals(" " )) {
					g.drawString(chara, (xx-(font.stringWidth(chara)/2)), yy-parent.getFontVerticalOffset(),  Graphics.TOP |Graphics.LEFT);
				} else {
					g.fillRect(xx,yy-parent.getFontVerticalOffset()+4,2,2);
				}
				if (activeCharacter == i) {
					g.drawLine(xx - 4,yy+2,xx + 3,yy+2);
					g.drawLine(xx - 4,yy+14,xx + 3,yy+14);
				}
				xx+=10;
			}

		} else if (state == STATE_BUILD) {
			// Background
			g.drawImage(bg,0,0,Graphics.TOP|Graphics.LEFT);

			// Border
			border.setPosition(48,0);
			border.paint(dg);

			// Title
			top.paint(dg);

			// Title for build
			g.drawString("SELECT",8,
					18-parent.getFontVerticalOffset(),
					Graphics.TOP|Graphics.LEFT);

			if (buildCurSelection == 0) {
				g.drawString("HAIR",16,
						28-parent.getFontVerticalOffset(),
						Graphics.TOP|Graphics.LEFT);
			}
			if (buildCurSelection == 1) {
				g.drawString("EYES",13,
						28-parent.getFontVerticalOffset(),
						Graphics.TOP|Graphics.LEFT);
			}
			if (buildCurSelection == 2) {
				g.drawString("MOUTH",9,
						28-parent.getFontVerticalOffset(),
						Graphics.TOP|Graphics.LEFT);
			}

			// Draw image
			for (int i=0;i<3;i++) {
				face[i].setFrame(buildSelections[i]);
				face[i].paint(dg);
			}

			// The arrow moves down 18 pixels per part, in line with the boy parts' row spacing.
			buildArrow.setPosition(87,2+(buildCurSelection*18));
			buildArrow.paint(dg);

		} else if (state == STATE_HOFDOWNLOAD) {

			// Background
			g.drawImage(bg,0,0,Graphics.TOP|Graphics.LEFT);

			// Title for build
			highscoreTop.paint(dg);

			String temp = "Retrieving";
			g.drawString(temp, (96 - g.getFont().stringWidth(temp))>>1, 17+parent.getFontVerticalOffset()+10, Graphics.TOP|Graphics.LEFT);
			temp = "data...";
			g.drawString(temp, (96 - g.getFont().stringWidth(temp))>>1, 17+parent.getFontVerticalOffset()+12+10, Graphics.TOP|Graphics.LEFT);

		} else if (state == STATE_HOF) {

			g.setFont(parent.getFontSmall());

			// Background
			g.drawImage(bg,0,0,Graphics.TOP|Graphics.LEFT);

			// Title for build
			highscoreTop.paint(dg);

			if (!connectError) {

				for (int i=0;i<3;i++) {
					// Each of the three visible rows takes the even entry (rank and first field)
					// on the left and the odd entry right-aligned to x 92. With offset 3 the rows
					// use entries 6 to 11.
					g.drawString(	highscoreList[(i*2)+(highscoreListOffset*2)], 
							5, 
							(i*11)+11-parent.getFontVerticalOffset()+3,
							Graphics.TOP|Graphics.LEFT);
					g.drawString(	highscoreList[(i*2)+(highscoreListOffset*2)+1],
							92 - g.getFont().stringWidth(highscoreList[(i*2)+(highscoreListOffset*2)+1]), // Right justified
							(i*11)+11-parent.getFontVerticalOffset(),
							Graphics.TOP|Graphics.LEFT);
				}

				// Arrows
				if (highscoreListOffset > 0) {
					scoreArrow.setFrame(0);
					scoreArrow.setPosition(4,6);
					scoreArrow.paint(dg);
				}
				// 30 rows less 3 visible gives a highest offset of 27, the same limit keyPressed
				// uses for KEY_DOWN.
				if (highscoreListOffset < ((highscoreList.length/2)-3)) {
					scoreArrow.setPosition(4,50);
					scoreArrow.setFrame(1);
					scoreArrow.paint(dg);
				}

			} else {

				// Show error text
				String temp = "Unable to";
				g.drawString(temp, (96 - g.getFont().stringWidth(temp))>>1, 17+parent.getFontVerticalOffset()+10, Graphics.TOP|Graphics.LEFT);
				temp = "connect";
				g.drawString(temp, (96 - g.getFont().stringWidth(temp))>>1, 17+parent.getFontVerticalOffset()+12+10, Graphics.TOP|Graphics.LEFT);
			}
		}

		// Softkeys use the small font
		g.setFont(parent.getFontSmall());
		g.setColor(0x000000);

		// Draw left softkey
		if (soft1Ok) {
			soft1.setPosition(6,59);
			soft1.paint(dg);
			// The label is centred over the softkey sprite's width and moved 1 pixel left; the
			// right label below is moved 1 pixel right.
			g.drawString(soft1Text,
					(-1)+
					soft1.positionX+
					((soft1.width-(g.getFont().stringWidth(soft1Text)))/2),
					56,
					Graphics.TOP|Graphics.LEFT
			);
		}

		// Draw right softkey
		if (soft2Ok) {
			soft2.setPosition(57,59);
			int startPos = 1+soft2.positionX+((soft2.width-(g.getFont().stringWidth(soft2Text)))/2);
			// On the build screen only the right label text is drawn, without its sprite image.
			if (state != STATE_BUILD) {
				soft2.paint(dg);
			}
			g.setColor(0x000000);
			g.drawString(soft2Text,
					startPos,
					56,
					Graphics.TOP|Graphics.LEFT
			);
		}
	}

	/**
	 * Sets gender, has Setup load set 1 and then fetches the three boy part sprites with their
	 * current frames. face then points at them and they are positioned. loadGirlFace does the same
	 * with set 2 and the girl sprites.
	 */
	public void loadBoyFace () {
		gender = BOY;
		Setup.load(1);
		for (int i=0;i<3;i++) {	
			bface[i] = Setup.getSprite("bface"+(i+1)+".kspr");
			bface[i].setFrame(buildSelections[i]);
		}
		face = bface;
		setFacePosition();	
	}
	public void loadGirlFace () {
		gender = GIRL;
		Setup.load(2);
		for (int i=0;i<3;i++) {	
			gface[i] = Setup.getSprite("gface"+(i+1)+".kspr");
			gface[i].setFrame(buildSelections[i]);
		}
		face = gface;
		setFacePosition();
	}


	/**
	 * Handles keys for the current state only; each branch returns so a key is never handled
	 * twice. In the list states the key goes to that state's SubMenu, which calls back into
	 * subMenuAction or subMenuCancel.
	 */
	protected synchronized void keyPressed (int keyCode) {

		if (state == STATE_INSTRUCTIONS) {

			if (keyCode == Popstar.KEY_CANCEL) {
				changeState(STATE_MENU);
			}
			if (keyCode == Popstar.KEY_DOWN) {
				if (instructionsPage < (instructions.length-5)) {
					instructionsPage += 4;
				}
			}
			if (keyCode == Popstar.KEY_UP) {
				if (instructionsPage > 0) {
					instructionsPage -= 4;
				}
			}
			return;

		} else if (state == STATE_MENU) {

			subMenu.keyPressed(keyCode);

			return;

		} else 	if (state == STATE_OVERWRITE) {

			subMenuOverwrite.keyPressed(keyCode);

			return;
		} else if (state == STATE_GENDER) {
			
			subMenuGender.keyPressed(keyCode);
			
			return;

		} else if (state == STATE_NAME) {
			// Multi-tap entry. A different digit while a letter is still pending commits it and
			// moves right. The key then writes the letter at lastKeyIndex and moves that index on,
			// wrapping. Example: key 2 pressed twice within a second writes A and then B in the
			// same slot, and the index goes 0, 1, 2 (mod 4).
			for (int i=0; i< nameCharKeyCode.length; i++) {
				if (keyCode == nameCharKeyCode[i]) {

					// Change letter? 
					if (lastKeyPress != keyCode && lastKeyPress != -1 && lastKeyTime != -1) {
						activeCharacter++;
						lastKeyTime = -1;
						if (activeCharacter >= characters.length) {
							activeCharacter = characters.length -1;
						}
						lastKeyIndex = 0;
					}

					// Set character
					characters[activeCharacter] = nameCharList[i].charAt(lastKeyIndex); 

					lastKeyPress = keyCode;
					lastKeyIndex++;
					lastKeyTime = System.currentTimeMillis();
					lastKeyIndex %= nameCharList[i].length(); 
					changeState(state);
				}
			}
			// Cancel on slot 0 goes back to gender selection, though the erase steps below still
			// run. A letter typed under a second ago is first committed by moving right, and then
			// the slot to the left is cleared.
			if (keyCode == Popstar.KEY_CANCEL) {
				// Exit?
				if (activeCharacter == 0) {
					changeState(STATE_GENDER);
				}
				if (System.currentTimeMillis() - lastKeyTime < 1000 && lastKeyTime != -1 ) {
					activeCharacter++;
					lastKeyTime = -1;
					lastKeyIndex = 0;
					if (activeCharacter >= characters.length) {
						activeCharacter = characters.length -1;
					}
				}

				// Erase to the left
				if (activeCharacter < (characters.length-1)) {
					lastKeyIndex = 0;
					activeCharacter--;
					lastKeyPress = -1;
					if (activeCharacter < 0) {
						activeCharacter = 0;
					}
					characters[activeCharacter] = ' '; 
				} else {
					lastKeyPress = -1;
					lastKeyIndex = 0;
					if (characters[activeCharacter] == ' ') {
						activeCharacter--;
					}
					characters[activeCharacter] = ' ';
				}				

				changeState(state);
			}
			// Starts a new game in the shared Game: both factors are drawn from the shared
			// generator reduced modulo 10000, the other factors and fame are zeroed, credits are
			// 500, all gear is cleared, and the name is built from all six slots, spaces included.
			if (keyCode == Popstar.KEY_ENTER) {

				// Default values
				game.hungerFactor = 10000-((Math.abs(random.nextInt())%10000));
				game.sleepFactor = Math.abs(random.nextInt())%10000;
				game.stageFactor = 0;
				game.charismaFactor = 0;
				game.gearFactor = 0;
				game.fame = 0;
				game.credits = 500;
				game.name = "";
				// Clear gear list
				for (int i=0;i<game.gearList.length;i++) {
					game.gearList[i] = false;
				}
				game.sleepTime = System.currentTimeMillis();

				for (int i=0;i<characters.length;i++) {
					game.name += characters[i];
				}

				changeState(STATE_BUILD);
			}
			return;

		} else 	if (state == STATE_BUILD) {

			// Back steps to the previous face part; going back before hair returns to name entry,
			// where changeState resets the labels.
			if (keyCode == Popstar.KEY_CANCEL) {
				soft1Text = "Next";
				buildCurSelection--;
				if (buildCurSelection < 0) {
					changeState(STATE_NAME);
				}
			}

			if (keyCode == Popstar.KEY_ENTER) {
				buildCurSelection++;

				if (buildCurSelection == 2) {
					soft1Text = "Accept";
				}

				// Confirming the mouth part ends the menu loop, zeroes game time and picks a
				// starting feeling at random.
				if (buildCurSelection > 2) {
					menuRunning = false;
					// Avatar done, start the game
					game.time = 0;
					game.curFeeling = game.feelStart[Math.abs(random.nextInt())%game.feelStart.length];
					return;
				}				
			}

			// UP cycles forward and DOWN cycles back through the part's frames, wrapping at
			// faceFrameCount. For a girl's eyes (5 frames) UP from 4 gives 0, and DOWN from 0
			// gives 4.
			if (keyCode == Popstar.KEY_UP) {
				buildSelections[buildCurSelection]++;
				buildSelections[buildCurSelection] = (buildSelections[buildCurSelection]) % faceFrameCount[gender][buildCurSelection];
			}
			if (keyCode == Popstar.KEY_DOWN) {
				buildSelections[buildCurSelection]--;
				if (buildSelections[buildCurSelection] < 0) {
					buildSelections[buildCurSelection] = faceFrameCount[gender][buildCurSelection]-1;
				}
			}

			return;

		} else if (state == STATE_CONTINUE) {

			menuRunning = false;
			return;

		} else 	if (state == STATE_HOF) {

			if (keyCode == Popstar.KEY_CANCEL) {
				changeState(STATE_MENU);
			}

			// Pages the high-score list three rows at a time between 0 and 27, the limits paint
			// uses for its arrows.
			if (keyCode == Popstar.KEY_UP) {
				if (highscoreListOffset > 0) {
					highscoreListOffset -= 3;
				}
			}
			if (keyCode == Popstar.KEY_DOWN) {
				if (highscoreListOffset < ((highscoreList.length/2)-3)) {
					highscoreListOffset += 3;
				}
			}

			return;

		}
	}

	/**
	 * Called by the SubMenu instances with the chosen index and text. The main menu matches on
	 * item text, because its indexes move depending on whether Continue is in the list. The
	 * overwrite and gender lists match on index.
	 */
	public synchronized void subMenuAction (SubMenu subMenu, int i, String text) {
		
		if (subMenu == this.subMenu) {
			if (text.equals("Instructions")) {
				changeState(STATE_INSTRUCTIONS);
			} else if (text.equals("New game")) {
				// A saved record asks for confirmation first; choosing Yes (index 0) then leads to
				// gender selection.
				if (!rms.recordExist()) {
					changeState(STATE_GENDER);
				} else {
					changeState(STATE_OVERWRITE);
				}
			}
			// Loads the saved game and adds the real time since game.sleepTime, scaled by
			// Game.TIME_FACTOR, as game time. The feeling is then picked by priority: tired,
			// hungry, lazy and ugly when their factor is below -10000, then good when credits are
			// under 500, otherwise super.
			if (text.equals("Continue")) {
				rms.getData(this,game);

				long shutdownTime = Math.abs(System.currentTimeMillis()-game.sleepTime)*Game.TIME_FACTOR;
				game.addTime(shutdownTime,true,false);

				// Select feeling
				if (game.sleepFactor < -10000) {
					game.curFeeling = game.feelTired[Math.abs(random.nextInt())%game.feelTired.length];
				} else if (game.hungerFactor < -10000) {
					game.curFeeling = game.feelHungry[Math.abs(random.nextInt())%game.feelHungry.length];
				} else if (game.stageFactor < -10000) {
					game.curFeeling = game.feelLazy[Math.abs(random.nextInt())%game.feelLazy.length];
				} else if (game.charismaFactor < -10000) {
					game.curFeeling = game.feelUgly[Math.abs(random.nextInt())%game.feelUgly.length];
				} else if (game.credits < 500) {
					game.curFeeling = game.feelGood[Math.abs(random.nextInt())%game.feelGood.length];
				} else {	
					game.curFeeling = game.feelSuper[Math.abs(random.nextInt())%game.feelSuper.length];
				}
				// Quit menu
				menuRunning = false;
			}
			// Shows the loading page now; run does the download on its next pass and then switches
			// to STATE_HOF.
			if (text.equals("High scores")) {
				changeState(STATE_HOFDOWNLOAD);
				repaint();
				getScoreList = true;

				// Load score in thread to show loading screen
			}
			if (text.equals("Exit")) {
				menuRunning = false;
				quit = true;
			}
		} else if (subMenu == this.subMenuOverwrite) {
			if (i == 0) {
				changeState(STATE_GENDER);
			} else {
				changeState(STATE_MENU);
			}
		}
		// Both gender face sets are dropped before one is loaded, so only the chosen gender's
		// sprites stay in memory. Index 0 (Boy) loads the boy set, and every part selection is
		// reset to frame 1.
		if (subMenu == this.subMenuGender) {
			
			// Clear faces
			for (int gg=0;gg<3;gg++) {
				gface[gg] = null;
				bface[gg] = null;
			}
			// Clear memory
			System.gc();
			
			if (i == 0) {
				for (int j=0; j<buildSelections.length;j++) {
					buildSelections[j] = 1;
				}
				loadBoyFace();
			} else {
				for (int j=0; j<buildSelections.length;j++) {
					buildSelections[j] = 1;
				}
				loadGirlFace();
			}
			changeState(STATE_NAME);
			return;
		}
	}

	/**
	 * Any cancel from a SubMenu returns to the main menu, whatever the list or selection.
	 */
	public void subMenuCancel (SubMenu subMenu, int i, String text) {
		changeState(STATE_MENU);
	}
	
	public int getGender () {
		return gender;
	}

	/**
	 * Gives back the chosen face parts with their positions and frames set from buildSelections.
	 * If none are loaded, for example after a Continue, it loads the set for the stored gender
	 * first.
	 */
	public Sprite[] getFace () {
		if (face != null) {
			setFacePosition();
			for (int i=0; i < face.length; i++) {
				face[i].setFrame(buildSelections[i]);
			}
		} else {
			if (gender == BOY) {
				loadBoyFace();
			} else {
				loadGirlFace();
			}
			setFacePosition();
			for (int i=0; i < face.length; i++) {
				face[i].setFrame(buildSelections[i]);
			}
		}
		
		return face;
	}
	
	/**
	 * Returns the live selection array, so changes made by the caller also change what the menu
	 * draws.
	 */
	public int[] getFaceList () {
		return buildSelections;
	}
	
}
