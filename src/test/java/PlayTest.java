/*
 * Plays the Game screen that startGame reaches: touring, tour events, shopping, rehearsing, the
 * stats pages, time passing and continuing a save. Tests set the star's fields through Phone to
 * force outcomes, swap the game's random source for Draws to pick events, and call
 * tourEventHappened, addTime and the record store's storeData directly. Each test starts from
 * cleared saves, so RECORD existing shows that an action saved.
 */
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest {

    /**
     * Spans in milliseconds, matching the game's long time field.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR, WEEK = 7 * DAY;

    static int number(Object game, String field) {
        return (Integer) Phone.get(game, field);
    }

    @Before
    public void noSavedGame() {
        Phone.clearSaves();
    }

    @Test
    public void tourSellsTicketsPaysCreditsShowsTheResultAndSaves() {
        Object game = Phone.startGame();
        // A new game has not yet written its record.
        assertFalse(Phone.RECORD.exists());
        Phone.press(Phone.LEFT);
        String shown = Phone.waitFor("guests.");
        int collected = number(game, "creditsCollected");
        assertEquals(number(game, "ticketsSold") + " guests.\n(+" + collected + "c)\nAccept\n", shown);
        // A tour pays at least 50, the whole pay of the level 0 concert in the next test.
        assertTrue(collected >= 50);
        assertEquals(500 + collected, number(game, "credits"));
        assertEquals(WEEK * 5, Phone.get(game, "time"));
        assertTrue(Phone.RECORD.exists());
        Phone.press(Phone.LEFT);
        String[][] results = (String[][]) Phone.get(game, "concertResult");
        // The result text is picked from concertResult by the concert level and by the index the
        // game chose.
        assertEquals(Phone.speech(results[number(game, "concertLevel")][number(game, "concertText")]), Phone.screen());
        Phone.press(Phone.LEFT);
        String next = Phone.screen();
        // A tour may be followed by an event, which is shown before the menu returns.
        assertTrue(next, next.equals("Tour\nShop\nRehearse\nSelect\n")
                || next.equals(Phone.speech((String) Phone.get(game, "eventText"))));
    }

    @Test
    public void tourResultFollowsTheStarsCondition() {
        // Maxed factors with hunger at 0 force level 3, and fame grows from 400 by at most 100.
        Object game = Phone.startGame();
        for (String factor : new String[] {"sleepFactor", "charismaFactor", "gearFactor", "stageFactor"}) {
            Phone.set(game, factor, 65535);
        }
        Phone.set(game, "hungerFactor", 0);
        Phone.set(game, "fame", 400);
        Phone.press(Phone.LEFT);
        Phone.waitFor("guests.");
        assertEquals(3, number(game, "concertLevel"));
        assertTrue(number(game, "fame") > 400 && number(game, "fame") <= 500);
        Phone.press(Phone.LEFT, Phone.LEFT);
        // One more Accept clears the event screen when one followed.
        if (!Phone.screen().startsWith("Tour")) {
            Phone.press(Phone.LEFT);
        }
        Phone.waitFor("Rehearse");
        for (String factor : new String[] {"hungerFactor", "sleepFactor", "charismaFactor", "stageFactor"}) {
            // Gear is left alone. With the other factors at their floor the concert is level 0,
            // which halves fame by integer division and pays exactly 50 credits.
            Phone.set(game, factor, -65535);
        }
        int fame = number(game, "fame");
        int credits = number(game, "credits");
        Phone.press(Phone.LEFT);
        Phone.waitFor("guests.");
        assertEquals(0, number(game, "concertLevel"));
        assertEquals(fame / 2, number(game, "fame"));
        assertEquals(credits + 50, number(game, "credits"));
    }

    /** A Random that answers the test's own draws from a list, and the game's loop with 0. */
    static class Draws extends Random {
        /**
         * Only draws made on the thread that built this object come from the list, so it must be
         * built on the test thread.
         */
        final Thread test = Thread.currentThread();
        int[] values;
        int next;

        public int nextInt() {
            // Reading past the end of the list throws ArrayIndexOutOfBoundsException. The game's
            // other thread gets 0, so it never shifts the test's sequence.
            return Thread.currentThread() == test ? values[next++] : 0;
        }
    }

    /**
     * Restarts the list for each call and returns whether tourEventHappened produced an event.
     */
    static boolean event(Object game, Draws draws, int... values) {
        draws.values = values;
        draws.next = 0;
        return (Boolean) Phone.call(game, "tourEventHappened");
    }

    @Test
    public void tourEventsFollowTheDraw() {
        Object game = Phone.startGame();
        Draws draws = new Draws();
        Phone.set(game, "random", draws);
        Phone.set(game, "credits", 3000);
        Phone.set(game, "fame", 1000);
        // With a first draw of 5, a second draw of 2000 brings nothing, while 1000 brings the bus
        // crash and takes 2000c, from 3000 to 1000.
        assertFalse(event(game, draws, 5, 2000));
        assertEquals(3000, number(game, "credits"));
        assertTrue(event(game, draws, 5, 1000));
        assertEquals("The tour bus|crashed.|Fix fee: 2000c", Phone.get(game, "eventText"));
        assertEquals(1000, number(game, "credits"));
        boolean[] gear = (boolean[]) Phone.get(game, "gearList");
        // This changes the game's own array, so the guitar counts as owned before the event breaks
        // it.
        gear[1] = true;
        assertTrue(event(game, draws, 8, 3, 1, 10));
        assertEquals("The|guitar|broke", Phone.get(game, "eventText"));
        assertFalse(gear[1]);
        // The fanclub adds 1500c, from 1000 to 2500, and raises fame from 1000 to 1100.
        assertTrue(event(game, draws, 14, 500));
        assertEquals("Your fanclub|awards you|1500c", Phone.get(game, "eventText"));
        assertEquals(2500, number(game, "credits"));
        assertEquals(1100, number(game, "fame"));
        assertTrue(event(game, draws, 15, 0));
        assertEquals("You won a|talent price of|500c", Phone.get(game, "eventText"));
        assertEquals(1155, number(game, "fame"));
        // The talent prize brought credits to 3000, so the 100c gift makes 3100, while fame falls
        // from 1155 to 1098.
        assertTrue(event(game, draws, 16, 0));
        assertEquals("Mom and Dad|came by with|100c", Phone.get(game, "eventText"));
        assertEquals(1098, number(game, "fame"));
        assertEquals(3100, number(game, "credits"));
        int stage = number(game, "stageFactor");
        // The sprain costs 5100 stage points.
        assertTrue(event(game, draws, 20, 1, 100));
        assertEquals("You|sprained your|ankle", Phone.get(game, "eventText"));
        assertEquals(stage - 5100, number(game, "stageFactor"));
        // A first draw of 21 matches no event.
        assertFalse(event(game, draws, 21));
    }

    @Test
    public void shopSellsMealsAndInstrumentsAndRefusesWhenCreditsAreShort() {
        Object game = Phone.startGame();
        int hunger = number(game, "hungerFactor");
        Phone.press(Phone.DOWN, Phone.LEFT);
        // waitFor returns the whole screen, so this also fixes each price under its item.
        assertEquals("Mini meal\n50\nLarge meal\n75\nMega meal\n100\nSelect\nBack\n", Phone.waitFor("Mini meal"));
        Phone.press(Phone.LEFT);
        assertEquals("You bought\na mini meal\nAccept\n", Phone.screen());
        assertEquals(450, number(game, "credits"));
        // A mini meal costs 50 and adds 20000 to hunger.
        assertEquals(hunger + 20000, number(game, "hungerFactor"));
        assertTrue(Phone.RECORD.exists());
        Phone.press(Phone.LEFT, Phone.LEFT);
        Phone.waitFor("Mini meal");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Three DOWNs scroll the three-item window to the instruments.
        assertEquals("Mega meal\n100\nMic\n290\nGuitar\n675\nSelect\nBack\n", Phone.screen());
        Phone.press(Phone.LEFT);
        assertEquals("You bought\na mic\nAccept\n", Phone.screen());
        assertEquals(160, number(game, "credits"));
        assertTrue(((boolean[]) Phone.get(game, "gearList"))[0]);
        // Bought gear leaves the shop's list, so Mic is gone.
        assertEquals("[Mini meal, Large meal, Mega meal, Guitar, Bass, Drums, Keyboard, Turntable, Makeup, Stylekit, Suit]",
                Arrays.toString((String[]) Phone.get(game, "menuShop")));
        Phone.press(Phone.LEFT, Phone.LEFT);
        Phone.waitFor("Mini meal");
        // Guitar is now the fourth item. Its price of 675 exceeds the 160 left, so the sale is
        // refused and credits stay.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT);
        assertEquals("Not enough\ncredits\nAccept\n", Phone.screen());
        assertEquals(160, number(game, "credits"));
        Phone.press(Phone.LEFT);
        assertTrue(Phone.screen().startsWith("Mega meal\n100\nGuitar\n675\n"));
    }

    @Test
    public void rehearsalsTrainTheStarAndCostCredits() {
        Object game = Phone.startGame();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT);
        // Dancing costs 360, taking credits from 500 to 140, and leaves stageFactor at 4369 and
        // charismaFactor at 1000.
        assertEquals("Dance\n360\nSing\n720\nTiming\n1080\nSelect\nBack\n", Phone.waitFor("Dance"));
        Phone.press(Phone.LEFT);
        assertEquals("You rehearsed\ndancing\nAccept\n", Phone.screen());
        assertEquals(140, number(game, "credits"));
        assertEquals(4369, number(game, "stageFactor"));
        assertEquals(1000, number(game, "charismaFactor"));
        assertTrue(Phone.RECORD.exists());
        Phone.press(Phone.LEFT, Phone.LEFT);
        Phone.waitFor("Dance");
        Phone.press(Phone.LEFT);
        // A second dance needs 360, but only 140 remain.
        assertEquals("Not enough\ncredits\nAccept\n", Phone.screen());
        assertEquals(140, number(game, "credits"));
    }

    @Test
    public void statsShowNameAgeFameCreditsThenStateAndGearInPages() {
        Object game = Phone.startGame();
        Phone.set(game, "sleepFactor", -60000);
        Phone.set(game, "hungerFactor", -40000);
        Phone.set(game, "stageFactor", 60000);
        Phone.set(game, "charismaFactor", -7000);
        boolean[] gear = (boolean[]) Phone.get(game, "gearList");
        gear[0] = true;
        gear[3] = true;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT);
        // The name keeps its padding to six characters.
        assertEquals("A     \nAge: 18\nBack\n", Phone.waitFor("Age: 18"));
        Phone.press(Phone.UP, Phone.DOWN);
        assertEquals("Fame: 0\nCredits: 500\nBack\n", Phone.screen());
        Phone.press(Phone.DOWN);
        // Sleep at -60000, hunger at -40000 and stage at 60000 each name a state. Charisma at
        // -7000 adds no line.
        assertEquals("Fatigued\nVery hungry\nDancer\nBack\n", Phone.screen());
        Phone.press(Phone.DOWN);
        // gearList indexes 0 and 3 are Mic and Drums, in the shop's order.
        assertEquals("Gear:\nMic\nDrums\nBack\n", Phone.screen());
        Phone.press(Phone.DOWN);
        // DOWN on the last page stays there, as UP did on the first.
        assertEquals("Gear:\nMic\nDrums\nBack\n", Phone.screen());
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Rehearse");
    }

    @Test
    public void timePassingWearsTheStarDownAndSleepRestsIt() {
        Object game = Phone.startGame();
        for (String factor : new String[] {"hungerFactor", "sleepFactor", "charismaFactor", "stageFactor"}) {
            Phone.set(game, factor, 0);
        }
        Phone.set(game, "time", 0L);
        Phone.call(game, "addTime", DAY, false, false);
        // One call with a day moves time by five days.
        assertEquals(5 * DAY, Phone.get(game, "time"));
        // From 0, five days awake cost these exact amounts, so a change to any rate shows here.
        assertEquals(-4681, number(game, "stageFactor"));
        assertEquals(-32767, number(game, "hungerFactor"));
        assertEquals(-43690, number(game, "sleepFactor"));
        assertEquals(-390, number(game, "charismaFactor"));
        // An hour of sleep with hunger at -32767 restores 3276. After hunger is reset to 0, the
        // next hour restores 6553, twice as much.
        Phone.call(game, "addTime", HOUR, true, false);
        assertEquals(-43690 + 3276, number(game, "sleepFactor"));
        Phone.set(game, "hungerFactor", 0);
        Phone.call(game, "addTime", HOUR, true, false);
        assertEquals(-43690 + 3276 + 6553, number(game, "sleepFactor"));
        Phone.call(game, "addTime", DAY, false, true);
        assertEquals(-4681 - 195 - 195, number(game, "stageFactor"));
        assertEquals(-1365 - 9362, number(game, "hungerFactor"));
        assertEquals(-43690 + 3276 + 6553 - 5461, number(game, "sleepFactor"));
        Phone.call(game, "addTime", 40 * DAY, false, false);
        // Forty more days pin both at the floor of -65535, and forty days asleep pin sleep at the
        // ceiling of 65535.
        assertEquals(-65535, number(game, "hungerFactor"));
        assertEquals(-65535, number(game, "sleepFactor"));
        Phone.call(game, "addTime", 40 * DAY, true, false);
        assertEquals(65535, number(game, "sleepFactor"));
    }

    @Test
    public void continueReadsBackTheSavedGameAppliesTheTimeAwayAndPicksTheMood() {
        Object game = Phone.startGame();
        Phone.press(Phone.DOWN, Phone.LEFT);
        Phone.waitFor("Mini meal");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT);
        Phone.waitFor("a mic");
        Phone.set(game, "hungerFactor", -40000);
        Phone.set(game, "sleepFactor", 60000);
        Phone.set(game, "fame", 123);
        Phone.set(game, "time", WEEK);
        // Stores the altered state directly, so the save holds one week of time and the chosen
        // condition values.
        Phone.call(Phone.get(game, "rms"), "storeData", game);
        Phone.startToMenu();
        // Continue starts selected, so LEFT loads the save.
        Phone.press(Phone.LEFT);
        Phone.waitForClass("Game");
        Object again = Phone.current();
        for (String field : new String[] {"name", "id", "fame", "credits", "gender", "gearFactor"}) {
            assertEquals(field, Phone.get(game, field), Phone.get(again, field));
        }
        assertArrayEquals((boolean[]) Phone.get(game, "gearList"), (boolean[]) Phone.get(again, "gearList"));
        assertArrayEquals((int[]) Phone.get(game, "faceList"), (int[]) Phone.get(again, "faceList"));
        Object[] face = (Object[]) Phone.get(again, "face");
        for (int i = 0; i < 3; i++) {
            assertEquals(((int[]) Phone.get(game, "faceList"))[i], Phone.get(face[i], "curFrame"));
        }
        // After loading, the clock has passed the saved week, sleep has risen above the stored
        // value and hunger has fallen below it.
        assertTrue((Long) Phone.get(again, "time") > WEEK);
        assertTrue(number(again, "sleepFactor") > 60000);
        assertTrue(number(again, "hungerFactor") < -40000);
        String mood = (String) Phone.get(again, "curFeeling");
        // A hungry star's greeting is drawn from feelHungry.
        assertTrue(mood, Arrays.asList((String[]) Phone.get(again, "feelHungry")).contains(mood));
        assertEquals(Phone.speech(mood), Phone.waitFor("Accept"));
    }
}
