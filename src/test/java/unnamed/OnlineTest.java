/*
 * Drives the game's online menus against a local score server. startServer launches
 * stubs/ScoreServer.java as its own process and polls port 8642 until a connection succeeds, and
 * stopServer kills that process. start resets the shared game to the menus with one local player,
 * and each test then adds accounts either through storeAccount or by typing into the account form.
 * ask sends raw queries to the same server, which lets tests prepare server data and check what
 * the game uploaded. Answers arrive on another thread, so tests wait with waitForMenu instead of
 * asserting right after a key.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Accounts, rankings and uploads against the score server's stand-in in stubs/. */
public class OnlineTest {
    private static Process server;
    private MahjongGame game;
    private GameMenu menu;

    @BeforeClass
    public static void startServer() throws Exception {
        // The single-file launch runs the server source directly, and inheritIO puts its output
        // beside the test's output.
        server = new ProcessBuilder("java", "stubs/ScoreServer.java").inheritIO().start();
        // Each failed connect returns false, so the loop keeps polling for up to 30 seconds until
        // the server listens.
        Phone.waitFor(() -> {
            try (Socket socket = new Socket("localhost", 8642)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Sends one request to the stand-in as ScoreClient does. */
    private static String ask(String query) throws Exception {
        // The path and query match what the client sends, so a test can register, log in or read
        // ranks exactly as the game would.
        try (InputStream in = new URL("http://localhost:8642/gamarama?" + query).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Before
    public void start() {
        // Phone starts the MIDlet only once per JVM, so every test gets the same game and must
        // reset the fields it relies on.
        game = Phone.startToMenu();
        menu = game.gameScreen;
        game.phase = 1;
        menu.playerCount = 1;
        menu.profileMode = 0;
        menu.players[0].levelUnlocked = new boolean[8];
        // Marking all sixteen results of the local player as sent keeps earlier tests' results out
        // of any upload.
        menu.players[0].resultSent = new boolean[]{true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true};
    }

    /** Opens the account form from the options, types a name and a password, and sends them. */
    private void createAccount(String nameKeys, String passwordKeys) {
        menu.openMenu(2, 4);
        Phone.press(game, Phone.SELECT);
        // This check fails before any keys are typed if the options entry no longer leads to the
        // account form.
        assertEquals(19, menu.menuId);
        typeAndSend(nameKeys, passwordKeys);
    }

    private void typeAndSend(String nameKeys, String passwordKeys) {
        for (char key : nameKeys.toCharArray()) {
            Phone.press(game, key);
        }
        // DOWN moves from the name field to the password field. The later DOWN and SELECT send the
        // form.
        Phone.press(game, Phone.DOWN);
        for (char key : passwordKeys.toCharArray()) {
            Phone.press(game, key);
        }
        Phone.press(game, Phone.DOWN, Phone.SELECT);
    }

    private void waitForMenu(int id) {
        // Ten seconds leaves room for a network round trip.
        Phone.waitFor(() -> menu.menuId == id, 10000);
        // openMenu sets menuId before it builds the screen's texts
        Phone.sleep(100);
        Phone.paint(game);
    }

    @Test
    public void anAccountIsCreatedWithTheLocalProgressOrSignedInWhenTheServerKnowsIt() throws Exception {
        menu.players[0].levelUnlocked[2] = true;
        menu.openMenu(2, 4);
        Phone.press(game, Phone.SELECT);
        // multi-tap: 2 2 gives b, the left soft key switches case, 3 3 gives E, left deletes it
        Phone.press(game, '2', '2', '3', Phone.SOFT1, '3');
        assertEquals("bE", menu.userName);
        Phone.press(game, Phone.LEFT);
        assertEquals("b", menu.userName);
        Phone.press(game, Phone.SOFT1);
        // After "b", key 5 gives j and key 8 gives t, so the name becomes "bjt". Key 7 gives the
        // password "p" used in the login query below.
        typeAndSend("58", "7");
        assertEquals("bjt", menu.userName);
        waitForMenu(41);
        // The new account is added at index 1 and becomes the active profile.
        assertEquals(2, menu.playerCount);
        assertEquals(1, menu.profileMode);
        assertEquals("bjt", menu.players[1].username);
        // Logging in on the server returns the same id the phone stored, which proves the id came
        // from the server's answer.
        assertEquals(ask("Action=LoginUser&Nickname=bjt&Password=p"), "STATUS=OK&UserID=" + menu.players[1].userId);
        assertTrue(menu.players[1].levelUnlocked[2]);
        assertFalse(menu.players[0].levelUnlocked[2]);
        Phone.press(game, Phone.SELECT);
        assertEquals(0, menu.menuId);

        // a name the server knows goes on to login: wrong password, then the right one
        ask("Action=RegisterUser&Nickname=dgj&Password=t");
        menu.profileMode = 0;
        createAccount("345", "7");
        waitForMenu(56);
        Phone.press(game, Phone.SELECT);
        assertEquals(19, menu.menuId);
        // DOWN moves to the password field, LEFT deletes p, and 8 types t before the form is sent
        // again.
        Phone.press(game, Phone.DOWN, Phone.LEFT, '8', Phone.DOWN, Phone.SELECT);
        waitForMenu(42);
        assertEquals(3, menu.playerCount);
        assertEquals("dgj", menu.players[1].username);

        // a name already on this phone, then a full phone
        menu.profileMode = 0;
        // Key 2 once gives "a", which the server accepts as the fourth account on the phone.
        createAccount("2", "7");
        waitForMenu(41);
        menu.clearInput();
        menu.openMenu(19, 0);
        typeAndSend("345", "8");
        // This is asserted without waiting, so a name already stored on the phone is refused
        // before any request goes out.
        assertEquals(57, menu.menuId);
        // With five accounts the same options entry leads to menu 40 instead of the form, and
        // SELECT there goes on to 18, the screen the delete entry opens.
        menu.playerCount = 5;
        menu.profileMode = 0;
        menu.openMenu(2, 4);
        Phone.press(game, Phone.SELECT);
        assertEquals(40, menu.menuId);
        Phone.press(game, Phone.SELECT);
        assertEquals(18, menu.menuId);
    }

    /** Stores an account on the phone as onRegisterResult does, with the server's id. */
    private void storeAccount(int index, String name, String password) throws Exception {
        // If the name already exists, for example from an earlier test run against the same
        // server, it falls back to login to get the id.
        String answer = ask("Action=RegisterUser&Nickname=" + name + "&Password=" + password);
        if (!answer.startsWith("STATUS=OK")) {
            answer = ask("Action=LoginUser&Nickname=" + name + "&Password=" + password);
        }
        // The id is the text after "UserID=", which is seven characters. For "STATUS=OK&UserID=12"
        // this parses 12.
        menu.players[index].init(name, password, Integer.parseInt(answer.substring(answer.indexOf("UserID=") + 7)));
        // playerCount only grows, so calling this again for the same index replaces that account
        // without shrinking the list.
        menu.playerCount = Math.max(menu.playerCount, index + 1);
    }

    @Test
    public void accountsAreChosenChangedAndDeletedAndUnsentResultsAreSent() throws Exception {
        storeAccount(1, "ann", "a");
        storeAccount(2, "cid", "c");
        // Results for levels 4 and 9 are marked unsent, so choosing this account must upload both.
        menu.players[2].bestResults[4] = 55;
        menu.players[2].resultSent[4] = false;
        menu.players[2].bestResults[9] = 66;
        menu.players[2].resultSent[9] = false;
        menu.openMenu(3, 0);
        Phone.press(game, Phone.DOWN);
        assertEquals("Player: cid", menu.items[menu.selected]);
        Phone.press(game, Phone.SELECT);
        // Choosing cid moves it into index 1 as the active profile, and ann drops to index 2.
        assertEquals(1, menu.profileMode);
        assertEquals("cid", menu.players[1].username);
        assertEquals("ann", menu.players[2].username);
        assertEquals(37, menu.menuId);
        Phone.press(game, Phone.SELECT);
        waitForMenu(0);
        assertTrue(menu.players[1].resultSent[4] && menu.players[1].resultSent[9]);
        // The assertions pair level 4 with GameId 1054 and level 9 with GameId 1059.
        assertTrue(ask("Action=GetRankRange&GameId=1054&RangeStart=0&Club=").contains("cid=55"));
        assertTrue(ask("Action=GetRankRange&GameId=1059&RangeStart=0&Club=").contains("cid=66"));

        // change player (options, 46), then delete one (options, 18, 35)
        menu.openMenu(2, 2);
        Phone.press(game, Phone.SELECT);
        assertEquals(46, menu.menuId);
        Phone.press(game, Phone.SELECT);
        assertEquals(3, menu.menuId);
        // UP and SELECT pick the local player again, which profileMode 0 confirms.
        Phone.press(game, Phone.UP, Phone.SELECT);
        assertEquals(0, menu.profileMode);
        menu.openMenu(2, 3);
        Phone.press(game, Phone.SELECT);
        assertEquals(18, menu.menuId);
        // DOWN and SELECT choose ann, and the confirmation at 35 removes her. cid stays at index 1
        // and the count falls to 2.
        Phone.press(game, Phone.DOWN, Phone.SELECT);
        assertEquals(35, menu.menuId);
        Phone.paint(game);
        Phone.press(game, Phone.SELECT);
        assertEquals(2, menu.playerCount);
        assertEquals("cid", menu.players[1].username);
        assertEquals(2, menu.menuId);
    }

    @Test
    public void rankingsShowTheTopListMyPlaceOrNoRank() throws Exception {
        storeAccount(1, "eve", "e");
        // All eight p accounts go into index 2 one after another, with scores 20, 22, ... 34 on
        // GameId 1052.
        for (int i = 0; i < 8; i++) {
            storeAccount(2, "p" + i, "x");
            ask("Action=SaveUserRank&GameId=1052&UserID=" + menu.players[2].userId + "&Rank=" + (20 + 2 * i) + "&CustomData=");
        }
        // Score 27 ranks eve just below p4 (28) and above p3 (26).
        ask("Action=SaveUserRank&GameId=1052&UserID=" + menu.players[1].userId + "&Rank=27&CustomData=");
        menu.profileMode = 1;
        menu.openMenu(0, 2);
        Phone.press(game, Phone.SELECT);
        assertEquals(32, menu.menuId);
        // Two DOWNs select the third entry of the online level list, level 2, whose ranks are
        // under GameId 1052.
        Phone.press(game, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(4, menu.menuId);
        Phone.press(game, Phone.SELECT);
        waitForMenu(33);
        // The top list holds five rows, highest score first.
        assertArrayEquals(new String[]{"p7", "p6", "p5", "p4", "eve"}, menu.rankNames);
        assertArrayEquals(new int[]{34, 32, 30, 28, 27}, menu.rankScores);
        Phone.press(game, Phone.SOFT2, Phone.DOWN, Phone.SELECT);
        waitForMenu(34);
        // my row is centred: two rows above me
        assertEquals("eve", menu.rankNames[2]);
        assertEquals(2, menu.rankOffset);
        Phone.press(game, Phone.SOFT2);
        assertEquals(4, menu.menuId);
        // Nobody has a rank saved on slot 3, so the request ends at 43, the same menu the
        // RankNotExists answer reaches in the last test.
        menu.slot = 3;
        Phone.press(game, Phone.SELECT);
        waitForMenu(43);
        Phone.press(game, Phone.SELECT);
        assertEquals(4, menu.menuId);
    }

    @Test
    public void aNewBestIsUploadedAndALocalResultIsOfferedAnAccount() throws Exception {
        storeAccount(1, "fay", "f");
        menu.profileMode = 1;
        menu.players[1].levelUnlocked[6] = true;
        // Timed mode on level 6, which was unlocked just above for fay.
        Phone.deal(game, 6, 1);
        Phone.clearBoard(game);
        // In a timed game the result is the time still left when the board clears.
        int best = game.timeLeft;
        Phone.press(game, Phone.SELECT);
        assertEquals(37, menu.menuId);
        assertEquals(best, menu.players[1].bestResults[6]);
        // The new best is stored first and only uploaded on the next SELECT.
        assertFalse(menu.players[1].resultSent[6]);
        Phone.press(game, Phone.SELECT);
        waitForMenu(34);
        assertTrue(menu.players[1].resultSent[6]);
        assertEquals("fay", menu.rankNames[0]);
        assertEquals(best, menu.rankScores[0]);
        Phone.press(game, Phone.SOFT1);
        assertEquals(22, menu.menuId);

        // statistics: games, won, best and the date played
        menu.openMenu(2, 4);
        Phone.press(game, Phone.SELECT);
        assertEquals(31, menu.menuId);
        assertEquals(menu.players[1].bestTimeLeft, best);
        assertTrue(menu.items[0].endsWith("" + best));
        assertTrue(menu.items[1].endsWith("" + menu.players[1].gamesPlayed) && menu.players[1].gamesPlayed >= 1);
        assertEquals(menu.players[1].gamesPlayed, menu.players[1].gamesWon);
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Calendar months count from 0, so the date is expected as day/month+1/year.
        assertTrue(menu.items[3].endsWith(now.get(java.util.Calendar.DATE) + "/" + (now.get(java.util.Calendar.MONTH) + 1) + "/" + now.get(java.util.Calendar.YEAR)));
        Phone.paint(game);
        int games = menu.players[1].gamesPlayed;
        Phone.deal(game, 6, 1);
        // 20 ms left makes the game run out, so it counts as played but not won.
        game.timeLeft = 20;
        Phone.waitFor(() -> game.phase == 1 && menu.menuId == 25, 3000);
        assertEquals(games + 1, menu.players[1].gamesPlayed);
        assertEquals(games, menu.players[1].gamesWon);

        // the local player with a result is offered an account, which gets the result to send
        menu.profileMode = 0;
        menu.players[0].levelUnlocked[6] = true;
        Phone.deal(game, 6, 1);
        Phone.clearBoard(game);
        int result = game.timeLeft;
        Phone.press(game, Phone.SELECT);
        assertEquals(36, menu.menuId);
        Phone.press(game, Phone.SELECT);
        assertEquals(19, menu.menuId);
        typeAndSend("447", "7");
        waitForMenu(41);
        // The account created from the result offer takes the local player's result for level 6,
        // so the next screen (37) offers to send it.
        assertEquals(result, menu.players[1].bestResults[6]);
        Phone.press(game, Phone.SELECT);
        assertEquals(37, menu.menuId);
    }

    @Test
    public void failuresEndInTheConnectionErrorWithRetryAndCancel() throws Exception {
        storeAccount(1, "gus", "g");
        menu.profileMode = 1;
        menu.slot = 0;
        // Waiting for the process to exit frees the port, so the request fails with the connection
        // error.
        server.destroy();
        server.waitFor();
        menu.openMenu(4, 0);
        Phone.press(game, Phone.SELECT);
        waitForMenu(55);
        // The failed request is remembered as pending, so SELECT on the error screen retries it
        // once the server is back.
        assertEquals(53, menu.pendingAction);
        startServer();
        Phone.press(game, Phone.SELECT);
        waitForMenu(33);

        // the right soft key cancels a waiting request
        server.destroy();
        server.waitFor();
        // The socket accepts connections but never answers, so requests hang on the waiting screen
        // 54. It closes at the end of the block, before the real server restarts.
        try (ServerSocket silent = new ServerSocket(8642)) {
            menu.openMenu(4, 1);
            Phone.press(game, Phone.SELECT);
            assertEquals(54, menu.menuId);
            Phone.press(game, Phone.SOFT2);
            assertEquals(4, menu.menuId);
            assertTrue(ScoreClient.cancelled);
            // a request that runs past the client's timeout ends in the connection error
            ScoreClient.busy = false;
            Phone.press(game, Phone.SELECT);
            assertEquals(54, menu.menuId);
            // Moving the private start time 181 seconds into the past triggers the client's
            // timeout check without waiting it out.
            Field start = ScoreClient.class.getDeclaredField("startTime");
            start.setAccessible(true);
            start.setLong(menu.scoreClient, System.currentTimeMillis() - 181000);
            waitForMenu(55);
            // DOWN and SELECT pick cancel on the error screen, which returns to menu 4.
            Phone.press(game, Phone.DOWN, Phone.SELECT);
            assertEquals(4, menu.menuId);
        }
        ScoreClient.busy = false;
        // The server is restarted so later tests find it running.
        startServer();
    }

    @Test
    public void theServersAnswersMapToTheClientsErrorCodes() throws Exception {
        storeAccount(1, "hal", "h");
        menu.profileMode = 1;
        // InvalidLogin
        menu.openMenu(51, 0);
        menu.scoreClient.loginUser("nobody", "x");
        waitForMenu(55);
        // UnknownUserId
        menu.openMenu(52, 0);
        menu.scoreClient.saveRank(999, 5, 0);
        waitForMenu(55);
        // RankNotExists
        menu.openMenu(54, 0);
        // hal has no rank, so the answer leads to 43 rather than the connection error 55.
        menu.scoreClient.getRankVicinity(1, menu.players[1].userId);
        waitForMenu(43);
    }
}
