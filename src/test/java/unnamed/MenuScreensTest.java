package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuScreensTest {
    private MahjongGame game;

    /** Presses the keys, then checks the menu that opened and paints it. */
    private void reach(int menuId, int... keys) {
        Phone.press(game, keys);
        assertEquals(menuId, game.gameScreen.menuId);
        Phone.paint(game);
    }

    @Test
    public void everyMenuScreenOpensAndPaints() {
        game = Phone.startToMenu();
        reach(3);
        reach(0, Phone.SELECT);
        // options and the screens they reach
        reach(2, Phone.DOWN, Phone.SELECT);
        reach(45, Phone.DOWN, Phone.SELECT);
        reach(2, Phone.SOFT2);
        reach(46, Phone.DOWN, Phone.SELECT);
        reach(2, Phone.SOFT2);
        reach(44, Phone.DOWN, Phone.SELECT);
        reach(2, Phone.SELECT);
        reach(19, Phone.DOWN, Phone.SELECT);
        reach(2, Phone.SOFT2);
        reach(0, Phone.SOFT2);
        // online level list
        reach(32, Phone.DOWN, Phone.SELECT);
        reach(32, Phone.DOWN);
        assertEquals(1, game.gameScreen.selected);
        reach(0, Phone.SOFT2);
        // tutorial: seven pages that animate, then back to the main menu
        reach(6, Phone.DOWN, Phone.SELECT);
        for (int page = 0; page < 7; page++) {
            assertEquals(page, game.gameScreen.animMode);
            int tick = game.gameScreen.animTick, time = game.gameScreen.timeLeft;
            Phone.waitFor(() -> game.gameScreen.animTick != tick || game.gameScreen.timeLeft != time, 3000);
            Phone.paint(game);
            Phone.press(game, Phone.SELECT);
        }
        reach(0);
        // about: the version from the manifest, and scrolling
        reach(7, Phone.DOWN, Phone.SELECT);
        assertTrue(String.join(" ", game.gameScreen.items).contains("Version 1.0.0"));
        reach(7, Phone.RIGHT);
        assertTrue(game.gameScreen.selected > 0);
        // a text of just as many lines as the view shows needs no scrolling
        int rows = (ScreenLayout.screenHeight - 40) / (MahjongGame.smallFont.height + 4);
        game.gameScreen.items = java.util.Arrays.copyOf(game.gameScreen.items, rows + 1);
        Phone.paint(game);
        reach(0, Phone.SOFT2);
        // level list: browse the 16 pyramids
        reach(0, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        reach(22, Phone.SELECT);
        for (int level = 1; level < 16; level++) {
            reach(22, Phone.RIGHT);
            assertEquals(level, game.gameScreen.slot);
        }
        reach(22, Phone.RIGHT);
        assertEquals(15, game.gameScreen.selected);
        for (int level = 0; level < 15; level++) {
            Phone.press(game, Phone.LEFT);
        }
        assertEquals(0, game.gameScreen.selected);
        // before a first game the tutorial comes first; its skip key clears the showTutorial flag
        reach(8, Phone.SELECT);
        reach(5, Phone.SOFT2);
        assertFalse(game.gameScreen.players[0].showTutorial);
        reach(22, Phone.SOFT2);
    }
}
