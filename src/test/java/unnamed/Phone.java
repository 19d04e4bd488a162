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
        waitFor(() -> MahjongGame.midlet != null && MahjongGame.midlet.canvas != null, 20000);
        return MahjongGame.midlet.canvas;
    }

    /** Starts the game and waits for the first menu after loading and the splash. */
    public static MahjongGame startToMenu() {
        MahjongGame game = start();
        waitFor(() -> game.phase == 1 && game.gameScreen.menuId != 21, 20000);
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
            waitFor(() -> !game.keyPending || MahjongGame.menuOpen, 3000);
            game.canvas.keyReleased(key);
            waitFor(() -> !game.keyPending, 3000);
            sleep(120);
        }
    }

    /** Paints the current menu into an image on the test's thread, so that a throw fails the test. */
    public static Image paint(MahjongGame game) {
        Image image = Image.createImage(ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        game.gameScreen.paint(image.getGraphics());
        return image;
    }
}
