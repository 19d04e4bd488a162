package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/**
 * Runs phone.MahJong in MicroEmulator (headless, system class loader) inside the test JVM, and
 * presses keys on its canvas as the phone sends them.
 */
public final class Phone {
    public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started = false;

    /** Starts the MIDlet once per JVM and returns the game once its canvas exists. */
    public static synchronized MahjongGame start() {
        if (!started) {
            started = true;
            Thread phone = new Thread(() -> org.microemu.app.Headless.main(
                    new String[]{"--rms", "memory", "--appclassloader", "system",
                            "--propertiesjad", Phone.class.getResource("/mahjong.jad").getPath(), "phone.MahJong"}));
            phone.setDaemon(true);
            phone.start();
        }
        // MahjongGame's static fonts need the emulator's device, so nothing of package unnamed is
        // touched before the MIDlet has its display.
        waitFor(() -> phone.MahJong.display != null, 20000);
        waitFor(() -> MahjongGame.midlet != null && MahjongGame.midlet.game != null, 20000);
        return MahjongGame.midlet.game;
    }

    /** Starts the game and waits for the first menu after loading and the splash. */
    public static MahjongGame startToMenu() {
        MahjongGame game = start();
        waitFor(() -> game.phase != 0 && game.gameScreen.menuId != 21, 20000);
        return game;
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases each key, waiting until the game has taken it. */
    public static void press(MahjongGame game, int... keys) {
        for (int key : keys) {
            game.canvas.keyPressed(key);
            waitFor(() -> !game.keyPending || MahjongGame.keyHandled, 3000);
            game.canvas.keyReleased(key);
            waitFor(() -> !game.keyPending, 3000);
            sleep(120);
        }
    }

    /**
     * Opens the level list on the given pyramid and deals it in the given mode (0 normal, 1 timed)
     * through the level list and the mode menu, then waits for play.
     */
    public static void deal(MahjongGame game, int level, int mode) {
        game.phase = 1;
        game.gameScreen.players[game.gameScreen.profileMode].showTutorial = false;
        game.gameScreen.openMenu(22, level);
        press(game, SELECT);
        if (mode == 1) {
            press(game, DOWN);
        }
        press(game, SELECT);
        waitFor(() -> game.phase == -2, 20000);
        // the first frame of play drops a key pressed during the deal
        sleep(200);
    }

    /**
     * Lays out a board: five rows of layer 1, then optionally five rows of layer 2; '.' is no tile
     * and 'a'.. are the kinds 0...
     */
    public static void board(MahjongGame game, String... rows) {
        byte[][][] layout = MahjongGame.tileLayout;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                for (int level = 0; level < 5; level++) {
                    layout[x][y][level] = -1;
                }
            }
        }
        int count = 0;
        for (int i = 0; i < rows.length; i++) {
            for (int x = 0; x < 8; x++) {
                char c = rows[i].charAt(x);
                if (c != '.') {
                    layout[x][i % 5][1 + i / 5] = (byte) (c - 'a');
                    layout[x][i % 5][0] = (byte) (1 + i / 5);
                    count++;
                }
            }
        }
        game.tileCount = count;
        game.selectionCount = 0;
        game.showingHint = false;
        MahjongGame.needsRedraw = true;
    }

    /** Puts the cursor on a stack and presses 5 there. */
    public static void pick(MahjongGame game, int x, int y) {
        game.cursorX = x;
        game.cursorY = y;
        press(game, '5');
    }

    /** Leaves one free pair on the board and removes it, which clears the board. */
    public static void clearBoard(MahjongGame game) {
        board(game, "a......a");
        pick(game, 0, 0);
        pick(game, 7, 0);
    }

    /** Paints the current menu into an image on the test's thread, so that a throw fails the test. */
    public static Image paint(MahjongGame game) {
        Image image = Image.createImage(ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        game.gameScreen.paint(image.getGraphics());
        return image;
    }
}
