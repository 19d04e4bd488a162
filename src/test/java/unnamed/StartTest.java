/*
 * Starts the MIDlet and follows loading through the splash at 90% progress to player selection and
 * the main menu, painting each screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThroughTheSplashToPlayerSelectionAndTheMainMenu() {
        MahjongGame game = Phone.start();
        Phone.waitFor(() -> game.phase == 1, 20000);
        assertEquals(90, game.loadProgress);
        assertEquals(21, game.gameScreen.menuId);
        Phone.paint(game);

        // After the splash, selection screen 3 appears by itself, and SELECT leads to menu 0.
        Phone.waitFor(() -> game.gameScreen.menuId == 3, 5000);
        Phone.paint(game);
        Phone.press(game, Phone.SELECT);
        assertEquals(0, game.gameScreen.menuId);
        assertEquals("New game", game.gameScreen.items[0]);
        Phone.paint(game);
    }
}
