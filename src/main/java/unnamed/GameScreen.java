/*
 * Full-screen canvas that passes input, painting and visibility changes on to a MahjongGame. Key
 * presses are normalized by mapKey before reaching onKey, key releases update static MahjongGame
 * flags, and the game is paused when the canvas is hidden and resumed when it is shown again.
 */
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
     * Digit keys 48 to 57, '*' (42), '#' (35), the soft key codes and the delete code pass through
     * unchanged; any other key becomes its game action, or 0 when getGameAction throws.
     */
    private int mapKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == ScreenLayout.softkey1Code || keyCode == ScreenLayout.softkey2Code || keyCode == ScreenLayout.softkey11Code || keyCode == ScreenLayout.softkey22Code || keyCode == ScreenLayout.deleteCode || keyCode == 42 || keyCode == 35) {
            return keyCode;
        } else {
            int action = 0;

            try {
                action = this.getGameAction(keyCode);
            } catch (Exception e) {
            }

            // FIRE acts as the first soft key
            if (action == 8) {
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
