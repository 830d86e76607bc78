import java.awt.Graphics2D;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Runs Popstar in MicroEmulator's Headless device, as the phone runs it: the
 * game's classes come through MicroEmulator's MIDlet class loader, so they are
 * reached by reflection. Keys go in through the display; what the game draws
 * is read back as the strings it paints.
 */
class Phone {

    /**
     * LEFT and RIGHT are the soft keys: LEFT selects or accepts, RIGHT goes back or clears. UP and
     * DOWN move.
     */
    static final int LEFT = -6, RIGHT = -7, UP = -1, DOWN = -2, KEY_NUM2 = 50;

    /** Where the emulator keeps the saved game (user.home is set by the build). */
    static final File SAVES = new File(System.getProperty("user.home"), ".microemulator/suite-null");
    static final File RECORD = new File(SAVES, "PopstarRecord.rs");

    static void clearSaves() {
        // listFiles gives null when the directory is absent, and the loop then does nothing.
        File[] files = SAVES.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        // A directory is only deleted once it is empty, so its files go first.
        SAVES.delete();
    }

    /** Starts the MIDlet with the record store on disk and waits for its splash. */
    static void start() {
        // A MIDlet left by an earlier test shares the static bridge, so it is ended first.
        stop();
        Headless.main(new String[] {"--rms", "file", "--quiet", "Popstar"});
        waitForClass("Splash");
    }

    /** Starts the MIDlet and skips the splash screens to the main menu. */
    static void startToMenu() {
        start();
        // UP is pressed as often as needed, however many splash stages are left.
        while (current().getClass().getName().equals("Splash")) {
            press(UP);
        }
        waitForClass("Menu");
        waitFor("New game");
    }

    /** Starts the MIDlet and plays New game (overwriting): a boy named A, the face as offered; to the game's menu. */
    static Object startGame() {
        startToMenu();
        // With a saved game the cursor starts on Continue, and UP moves it to New game.
        if (screen().indexOf("Continue") >= 0) {
            press(UP);
        }
        press(LEFT);
        // The confirmation appears only when a save exists; LEFT answers Yes.
        if (screen().indexOf("Overwrite old?") >= 0) {
            press(LEFT);
        }
        waitFor("Boy");
        // LEFT picks Boy, 2 enters A, and LEFT accepts the name.
        press(LEFT, KEY_NUM2, LEFT);
        waitFor("HAIR");
        // Hair, eyes and mouth are accepted as offered.
        press(LEFT, LEFT, LEFT);
        waitForClass("Game");
        // This dismisses the greeting.
        press(LEFT);
        waitFor("Rehearse");
        return current();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object current() {
        return display().getCurrent();
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Popstar");
    }

    /** Ends a running MIDlet the way its own loops end, as Exit and Sleep/Exit do. */
    static void stop() {
        if (running()) {
            // Game ends when gameRunning drops; other screens end on quit and menuRunning.
            if (current().getClass().getName().equals("Game")) {
                set(current(), "gameRunning", false);
            } else {
                set(current(), "quit", true);
                set(current(), "menuRunning", false);
            }
            // Waits at most about two seconds, 100 × 20 ms.
            for (int i = 0; i < 100 && running(); i++) {
                sleep(20);
            }
        }
    }

    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            display().keyPressed(keys[i]);
            display().keyReleased(keys[i]);
            // Each key gets time to be handled before the next one; this stays well under the 1.3
            // s that commits a name letter.
            sleep(120);
        }
    }

    /** The strings that the current screen draws, one a line, blinking ones shown. */
    static String screen() {
        // Paints only in ms 0–200 of each 512 ms period, when blinking items are drawn.
        while ((System.currentTimeMillis() & 511) > 200) {
            sleep(5);
        }
        return paint();
    }

    /** The strings drawn while the selected menu item blinks off. */
    static String screenBlinkedOff() {
        // Paints only in ms 300–511 of each 512 ms period, when the selected item is off.
        while ((System.currentTimeMillis() & 511) < 300) {
            sleep(5);
        }
        return paint();
    }

    private static String paint() {
        final StringBuffer text = new StringBuffer();
        // Only the strings are kept; the pixels are thrown away.
        J2SEMutableImage image = new J2SEMutableImage(176, 220);
        Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, 176, 220);
        display().paint(new J2SEDisplayGraphics(g, image) {
            // Strings are recorded in the order they are drawn, one a line.
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        });
        return text.toString();
    }

    /** A text of the game's, its lines split at '|', as its screen shows it with the Accept key. */
    static String speech(String text) {
        return text.replace('|', '\n') + "\nAccept\n";
    }

    /** Waits up to ten seconds for the screen to show the text, and returns the screen. */
    static String waitFor(String expected) {
        String shown = "";
        // Polls every 50 ms; the last screen read goes into the failure message.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(50)) {
            shown = screen();
            if (shown.indexOf(expected) >= 0) {
                return shown;
            }
        }
        fail("expected \"" + expected + "\" on the screen, it shows:\n" + shown);
        // Not reached: fail throws AssertionError.
        return null;
    }

    static void waitForClass(String name) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
            // The access and the current screen are null until the MIDlet has started.
            if (MIDletBridge.getMIDletAccess() != null && current() != null
                    && current().getClass().getName().equals(name)) {
                return;
            }
        }
        fail("expected the screen " + name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Climbs the superclasses so inherited fields are found; it fails only when no class up to the
     * top declares the name.
     */
    private static Field field(Class type, String name) throws NoSuchFieldException {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            if (type.getSuperclass() == null) {
                throw e;
            }
            return field(type.getSuperclass(), name);
        }
    }

    static Object call(Object target, String name, Object... args) {
        try {
            Method[] methods = target.getClass().getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // The first method with the name wins, whatever its parameters, so args must fit
                // that one.
                if (methods[i].getName().equals(name)) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
