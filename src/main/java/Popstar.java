/*
 * MIDlet that runs the whole program on one thread. The constructor loads sprite set 0 and builds
 * the game, menu and splash screens, and startApp shows the splash and starts run. run shows each
 * screen in turn and calls its run, moving on only when that returns. If the menu was not quit,
 * its face and gender choices are handed to the game before the game screen runs, and the
 * application ends in destroyApp after either path.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Popstar extends MIDlet implements Runnable {

    static Popstar instance;

    private Game game;
    private Menu menu;
    private Splash splash;

    public static int KEY_RIGHT=-7;
    // Up
    public static int KEY_UP=-1;
    // Down
    public static int KEY_DOWN=-2;
    public static int KEY_ENTER=-6;
    // Right Soft Key
    public static int KEY_CANCEL=-7;

    private RMSHandler rms=new RMSHandler();
    private Random random=new Random(System.currentTimeMillis());
    private Thread thread;

    public Popstar() {
        instance=this;
        // Must come before the Splash is built, since its constructor takes its sprites by name
        // from set 0.
        Setup.load(0);
        game=new Game(this,rms,random);
        menu=new Menu(this,game,rms,random);
        splash=new Splash();
        System.gc();
    }

    public int getFontVerticalOffset() {
        return getFont().getBaselinePosition()-8-4;
    }

    public Font getFont() {
        return Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM);
    }

    public Font getFontSmall() {
        return Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    }

    public void startApp() {
        // Resumed after a pause: the game's thread runs on
        if (thread!=null) return;
        Display.getDisplay(this).setCurrent(splash);
        thread=new Thread(this);
        thread.start();
    }

    public void run() {
        splash.run();
        Display.getDisplay(this).setCurrent(menu);
        menu.run();
        if (!menu.quit) {
            game.setFace(menu.getFace(),menu.getFaceList(),
                menu.getGender());
            menu=null;
            System.gc();
            Display.getDisplay(this).setCurrent(game);
            game.run();
        }
        destroyApp(false);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
        instance=null;
    }

}
