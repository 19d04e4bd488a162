package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The online menus on a phone that loads each menu's images only when it opens (use_preload=0). */
public class OnlineWithoutPreloadTest {
    @Test
    public void aFailedRegistrationIsSentAgainOnRetry() throws Exception {
        MahjongGame game = Phone.startToMenu();
        GameMenu menu = game.gameScreen;
        ScreenLayout.usePreload = 0;
        // a new account from player selection; with no server its registration fails
        Phone.press(game, Phone.UP, Phone.SELECT);
        assertEquals(19, menu.menuId);
        Phone.press(game, '2', Phone.DOWN, '7', Phone.DOWN, Phone.SELECT);
        Phone.waitFor(() -> menu.menuId == 55, 10000);
        OnlineTest.startServer();
        try {
            Phone.press(game, Phone.SELECT);
            Phone.waitFor(() -> menu.menuId == 41, 10000);
        } finally {
            OnlineTest.stopServer();
        }
        assertEquals("a", menu.players[1].username);
    }
}
