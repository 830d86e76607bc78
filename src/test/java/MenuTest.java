/*
 * Drives the main menu in the headless emulator through Phone: the splash states and the skipped
 * logo, the three-line scrolling window with its blinking selection, Exit ending the MIDlet, and
 * the paged instructions. Every test starts with no saved game, so the menu holds no Continue
 * item. Each expected screen depends on that and on Phone's fixed pause after every key.
 */
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {

    @Before
    public void noSavedGame() {
        Phone.clearSaves();
    }

    @Test
    public void startShowsSplashSupportAndSlidingLogoThenTheMenu() throws Exception {
        Phone.start();
        Object splash = Phone.current();
        assertEquals(0, Phone.get(splash, "state"));
        // The sleeps pace the splash's timed states: 0 at start, 1 after 2.5 s and 2 after 4.5 s
        // in total.
        Phone.sleep(2500);
        assertEquals(1, Phone.get(splash, "state"));
        Phone.sleep(2000);
        assertEquals(2, Phone.get(splash, "state"));
        // Checked before pressing, so the UP arrives while the logo is still sliding and skips the
        // rest of it.
        assertTrue((Integer) Phone.get(splash, "curFrame") < 270);
        Phone.press(Phone.UP);
        Phone.waitForClass("Menu");
        assertEquals("New game\nHigh scores\nInstructions\nSelect\n", Phone.waitFor("New game"));
        // Paused and resumed, as when the phone's window is minimised and restored: the menu stays
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.sleep(500);
        assertEquals("Menu", Phone.current().getClass().getName());
    }

    @Test
    public void mainMenuScrollsThreeAtATimeAndExitEndsTheMidlet() {
        Phone.startToMenu();
        // The selection starts on New game, which the blink-off paint leaves out.
        assertEquals("High scores\nInstructions\nSelect\n", Phone.screenBlinkedOff());
        Phone.press(Phone.DOWN, Phone.DOWN);
        // Two DOWNs select Instructions, and the window moves to start at High scores.
        assertEquals("High scores\nInstructions\nExit\nSelect\n", Phone.screen());
        assertEquals("High scores\nExit\nSelect\n", Phone.screenBlinkedOff());
        Phone.press(Phone.DOWN, Phone.UP, Phone.UP);
        assertEquals("New game\nHigh scores\nInstructions\nSelect\n", Phone.screen());
        assertEquals("New game\nInstructions\nSelect\n", Phone.screenBlinkedOff());
        // From High scores, two DOWNs reach Exit and LEFT selects it.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT);
        Phone.sleep(1000);
        assertFalse(Phone.running());
    }

    @Test
    public void instructionsTurnPagesOfFourLinesAndGoBack() {
        Phone.startToMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT);
        assertEquals("You are on your\nway to become a\nworld famous\npopstar. Be sure\nBack\n", Phone.screen());
        // UP on the first page leaves it in place; DOWN turns to the second.
        Phone.press(Phone.UP, Phone.DOWN);
        assertEquals("that every basic\nhuman need is\nfulfilled before\ngoing on tour.\nBack\n", Phone.screen());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("support email:\nsupport\n@studio.example\n \nBack\n", Phone.screen());
        Phone.press(Phone.UP);
        assertTrue(Phone.screen().startsWith("will take you\n"));
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Instructions");
        // Back returns to the main menu with Instructions still selected.
        assertEquals("High scores\nExit\nSelect\n", Phone.screenBlinkedOff());
    }
}
