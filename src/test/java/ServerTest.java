/*
 * Runs the high-score list and Sleep/Exit against PopstarServer on this machine, or against a port
 * with nothing listening. The game's HTTP requests name the fixed SERVER host, and the JVM proxy
 * properties set in proxy() route them to the local port. ask() reaches the same server the same
 * way to seed players and read the list. Each test clears the saves first, and any server is
 * stopped after it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServerTest {

    /**
     * The id a game keeps while it is unregistered; the offline test expects it unchanged.
     */
    static final String DEFAULT_ID = "AABBCCDDAABBCCDDAABBCCDDAABBCCDD";
    static final String SERVER = "http://scores.example/Popstar/Popstar.nsf/";

    private HttpServer server;

    /** Points Java's HTTP client, and so the game's connections, at this port on this machine. */
    static void proxy(int port) {
        // Set before the game connects, these properties send its requests to the local port.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static String ask(String request) throws IOException {
        // The port comes from proxy(), so a server or closed port must be set up first.
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        InputStream in = new URL(SERVER + request).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port))).getInputStream();
        StringBuilder answer = new StringBuilder();
        for (int read; (read = in.read()) != -1;) {
            answer.append((char) read);
        }
        in.close();
        return answer.toString();
    }

    static void player(String name, int score) throws IOException {
        // Registers first and passes the returned id to submit.
        ask("submit?createdocument&id=" + ask("register?OpenAgent&character=1111&name=" + name) + "&score=" + score + "&age=18");
    }

    static Object sleepExit() {
        Object game = Phone.startGame();
        // Sleep/Exit is the fifth item of the game's menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT);
        String goodbye = Phone.screen();
        boolean said = false;
        for (String line : (String[]) Phone.get(game, "feelEnd")) {
            said |= goodbye.equals(Phone.speech(line));
        }
        assertTrue(goodbye, said);
        // Accepting the goodbye leads on to the rank or error screen that the tests wait for.
        Phone.press(Phone.LEFT);
        return game;
    }

    @Before
    public void noSavedGame() {
        Phone.clearSaves();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void startServer() throws IOException {
        server = PopstarServer.start(0);
        proxy(server.getAddress().getPort());
    }

    private void noServer() throws IOException {
        // Binding port 0 and then closing leaves a free port where connections are refused.
        ServerSocket closed = new ServerSocket(0);
        proxy(closed.getLocalPort());
        closed.close();
    }

    @Test
    public void highScoresListTheServersPlayersBestFirstThreeAtATime() throws IOException {
        startServer();
        player("ANN", 5);
        player("BOB", 40);
        player("CAT", 12);
        player("DAN", 7);
        // A player with an empty name is listed with only its number and score.
        player("", 9);
        Phone.startToMenu();
        Phone.press(Phone.DOWN, Phone.LEFT);
        // Players are ranked by score, highest first, three to a page.
        assertEquals("1.BOB\n40\n2.CAT\n12\n3.\n9\nBack\n", Phone.waitFor("1.BOB"));
        Phone.press(Phone.DOWN);
        // The second page draws a sixth numbered row, blank, after the five players.
        assertEquals("4.DAN\n7\n5.ANN\n5\n6.\n\nBack\n", Phone.screen());
        Phone.press(Phone.UP, Phone.UP);
        assertTrue(Phone.screen().startsWith("1.BOB\n"));
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Instructions");
    }

    @Test
    public void sleepExitRegistersOnceSavesSubmitsTheFameAndShowsTheRank() throws IOException {
        startServer();
        player("BOB", 40);
        Object game = sleepExit();
        // Fame 0 ranks behind BOB's 40. getlist answers with name and score lines, each ended by
        // CRLF.
        assertEquals("Your rank:\n2\nAccept\n", Phone.waitFor("Your rank:"));
        String id = (String) Phone.get(game, "id");
        assertEquals(32, id.length());
        // Registration replaced the default with a new 32-character id.
        assertFalse(id.equals(DEFAULT_ID));
        assertEquals("BOB\r\n40\r\nA\r\n0\r\n", ask("getlist"));
        Phone.press(Phone.LEFT);
        Phone.sleep(500);
        assertFalse(Phone.running());

        Phone.startToMenu();
        Phone.press(Phone.LEFT);
        Phone.waitForClass("Game");
        Object again = Phone.current();
        // The id comes back from the save. The second submit, with fame 90, keeps that id and
        // replaces A's entry rather than adding a second one.
        assertEquals(id, Phone.get(again, "id"));
        Phone.set(again, "fame", 90);
        Phone.press(Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT);
        assertEquals("Your rank:\n1\nAccept\n", Phone.waitFor("Your rank:"));
        assertEquals(id, Phone.get(again, "id"));
        assertEquals("A\r\n90\r\nBOB\r\n40\r\n", ask("getlist"));
    }

    @Test
    public void withoutTheServerHighScoresAndSleepExitCannotConnectButTheGameIsSaved() throws IOException {
        noServer();
        Phone.startToMenu();
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals("Unable to\nconnect\nBack\n", Phone.waitFor("Unable to"));
        Object game = sleepExit();
        // The save still happened, and the id stays the default because registration failed.
        assertEquals("Unable to\nconnect\n(game saved)\nAccept\n", Phone.waitFor("Unable to"));
        assertEquals(DEFAULT_ID, Phone.get(game, "id"));
        assertTrue(Phone.RECORD.exists());
        Phone.press(Phone.LEFT);
        Phone.sleep(500);
        assertFalse(Phone.running());
        Phone.startToMenu();
        assertTrue(Phone.screen().indexOf("Continue") >= 0);
    }

    @Test
    public void sleepExitSaysMemoryFullWhenTheGameCannotBeSaved() throws IOException {
        noServer();
        // A plain file where the save directory belongs keeps the record store from being written.
        assertTrue(Phone.SAVES.createNewFile());
        sleepExit();
        assertEquals("Memory\nfull.\nAccept\n", Phone.waitFor("Memory"));
    }
}
