package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas {
    private MahjongGame game;

    public GameScreen(MahjongGame game) {
        this.game = game;
        this.setFullScreenMode(true);
    }

    /**
     * Digit keys, '*', '#', the soft keys and the delete key pass through as raw codes. Anything else becomes a game action, or 0 when the device rejects the
     * code.
     */
    private int mapKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == ScreenLayout.softkey1Code || keyCode == ScreenLayout.softkey2Code || keyCode == ScreenLayout.softkey11Code || keyCode == ScreenLayout.softkey22Code || keyCode == ScreenLayout.deleteCode || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        } else {
            int action = 0;

            try {
                action = this.getGameAction(keyCode);
            } catch (Exception e) {
            }

            // FIRE acts as the first soft key
            if (action == Canvas.FIRE) {
                action = ScreenLayout.softkey1Code;
            }

            return action;
        }
    }

    public final void keyPressed(int keyCode) {
        game.onKey(this.mapKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        if (MahjongGame.keyHandled) {
            game.clearKey(0);
        } else {
            MahjongGame.keyReleased = true;
        }

    }

    public final void paint(Graphics g) {
        game.paint(g);
    }

    /**
     * The paused checks keep repeated hide or show notifications from pausing or resuming twice.
     */
    public final void hideNotify() {
        if (!MahjongGame.paused) {
            game.pauseGame();
        }

    }

    public final void showNotify() {
        if (MahjongGame.paused) {
            game.resumeGame();
        }

    }
}
