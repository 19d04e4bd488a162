package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThroughTheSplashToPlayerSelectionAndTheMainMenu() {
        MahjongGame game = Phone.start();
        Phone.waitFor(() -> game.phase == 1, 20000);
        assertEquals(90, game.loadProgress);
        assertEquals(21, game.menu.menuId);
        Phone.paint(game);

        Phone.waitFor(() -> game.menu.menuId == 3, 5000);
        Phone.paint(game);
        Phone.press(game, Phone.SELECT);
        assertEquals(0, game.menu.menuId);
        assertEquals("New game", game.menu.items[0]);
        Phone.paint(game);
    }
}
