/*
 * Plays the New game path: gender, a name typed with multi-tap number keys, hair, eyes and mouth
 * frames, then the Game screen and its greeting. The menu's and game's fields are read through
 * Phone's reflection to check the typed name, the face selections, the gender and the starting
 * credits. The last test checks the overwrite prompt that appears when a save exists.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewGameTest {

    /**
     * MIDP key codes for the number keys equal the ASCII codes of their digits.
     */
    static final int KEY_NUM1 = 49, KEY_NUM2 = 50, KEY_NUM3 = 51;

    /**
     * Building a String from the whole array keeps the padding spaces, so the six-character slot
     * can be compared whole.
     */
    static String name(Object menu) {
        return new String((char[]) Phone.get(menu, "characters"));
    }

    @Before
    public void noSavedGame() {
        Phone.clearSaves();
    }

    @Test
    public void newGameNamesTheBoyBuildsTheFaceAndTheStarGreets() {
        Phone.startToMenu();
        Phone.press(Phone.LEFT);
        assertEquals("Select gender:\nBoy\nGirl\nSelect\nBack\n", Phone.screen());
        Phone.press(Phone.LEFT);
        Phone.waitFor("Enter name:");
        // Two taps of 2 give B, then 3 starts D. The pause commits D, so the next three taps of 3
        // start a new letter and cycle it through D, E and F.
        Phone.press(KEY_NUM2, KEY_NUM2, KEY_NUM3);
        Phone.sleep(1300);
        Phone.press(KEY_NUM3, KEY_NUM3, KEY_NUM3);
        assertEquals("Enter name:\nB\nD\nF\nAccept\nClear\n", Phone.screen());
        Phone.press(Phone.LEFT);
        assertEquals("SELECT\nHAIR\nNext\nBack\n", Phone.screen());
        Phone.press(Phone.UP, Phone.LEFT);
        assertEquals("SELECT\nEYES\nNext\nBack\n", Phone.screen());
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals("SELECT\nMOUTH\nAccept\nBack\n", Phone.screen());
        Phone.press(Phone.LEFT);
        Phone.waitForClass("Game");
        Object game = Phone.current();
        String greeting = Phone.waitFor("Accept");
        String[] start = (String[]) Phone.get(game, "feelStart");
        boolean greeted = false;
        for (int i = 0; i < start.length; i++) {
            greeted |= greeting.equals(Phone.speech(start[i]));
        }
        assertTrue(greeting, greeted);
        assertEquals("BDF   ", Phone.get(game, "name"));
        assertEquals(1, Phone.get(game, "gender"));
        assertEquals(500, Phone.get(game, "credits"));
        // This fits each selection starting at 1: hair after one UP is 2, eyes after one DOWN is
        // 0, and the untouched mouth stays 1.
        assertArrayEquals(new int[] {2, 0, 1}, (int[]) Phone.get(game, "faceList"));
        Object[] face = (Object[]) Phone.get(game, "face");
        for (int i = 0; i < 3; i++) {
            assertEquals(((int[]) Phone.get(game, "faceList"))[i], Phone.get(face[i], "curFrame"));
        }
        Phone.press(Phone.LEFT);
        assertEquals("Tour\nShop\nRehearse\nSelect\n", Phone.screen());
    }

    @Test
    public void nameKeysCycleTheirLettersAndClearStepsBackToTheGender() {
        Phone.startToMenu();
        Phone.press(Phone.LEFT, Phone.LEFT);
        Phone.waitFor("Enter name:");
        Object menu = Phone.current();
        // Key 2 cycles through A, B and C and then its digit.
        Phone.press(KEY_NUM2, KEY_NUM2, KEY_NUM2, KEY_NUM2);
        assertEquals("2     ", name(menu));
        // A fifth tap of 2 wraps back to A, and each new key starts a letter. Once all six slots
        // are filled, the last key, 3, replaces the final ! with D.
        Phone.press(KEY_NUM2, KEY_NUM1, KEY_NUM3, KEY_NUM1, KEY_NUM3, KEY_NUM1, KEY_NUM3);
        assertEquals("A!D!DD", name(menu));
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("A!D   ", name(menu));
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("A     ", name(menu));
        assertTrue(Phone.screen().endsWith("\nClear\n"));
        // The right softkey reads Clear while letters remain and Back once the name is empty.
        Phone.press(Phone.RIGHT);
        assertEquals("      ", name(menu));
        assertTrue(Phone.screen().endsWith("\nBack\n"));
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Select gender:");
    }

    @Test
    public void faceChoicesWrapAtTheGirlsFrameCountsAndBackReturnsToTheName() {
        Phone.startToMenu();
        Phone.press(Phone.LEFT, Phone.DOWN, Phone.LEFT);
        Phone.waitFor("Enter name:");
        Object menu = Phone.current();
        Phone.press(KEY_NUM2, Phone.LEFT, Phone.UP, Phone.UP, Phone.LEFT, Phone.UP, Phone.UP, Phone.UP);
        // Starting from 1, two UPs wrap hair to 0 and three UPs take eyes to 4. One more UP wraps
        // eyes to 0, and two DOWNs give 4 and then 3, which fits three hair frames and five eye
        // frames for the girl.
        assertArrayEquals(new int[] {0, 4, 1}, (int[]) Phone.get(menu, "buildSelections"));
        Phone.press(Phone.UP, Phone.DOWN, Phone.DOWN);
        assertArrayEquals(new int[] {0, 3, 1}, (int[]) Phone.get(menu, "buildSelections"));
        assertEquals(0, Phone.get(menu, "gender"));
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        Phone.waitFor("Enter name:");
    }

    @Test
    public void newGameAsksBeforeOverwritingTheSavedGame() {
        Phone.startGame();
        Phone.press(Phone.DOWN, Phone.LEFT);
        Phone.waitFor("Mini meal");
        Phone.press(Phone.LEFT);
        Phone.waitFor("You bought");
        // The purchase saved the game, so Continue appears. It starts selected, since the
        // blink-off screen hides it.
        Phone.startToMenu();
        assertEquals("New game\nContinue\nHigh scores\nSelect\n", Phone.screen());
        assertEquals("New game\nHigh scores\nSelect\n", Phone.screenBlinkedOff());
        Phone.press(Phone.UP, Phone.LEFT);
        assertEquals("Overwrite old?\nYes\nNo\nSelect\nBack\n", Phone.screen());
        Phone.press(Phone.DOWN, Phone.LEFT);
        Phone.waitFor("Continue");
        Phone.press(Phone.LEFT, Phone.UP, Phone.LEFT);
        Phone.waitFor("Select gender:");
    }
}
