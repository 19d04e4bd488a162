package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitWhileLoadingTest {
    @Test
    public void theRightSoftKeyWhileLoadingQuits() {
        MahjongGame game = Phone.start();
        // the MIDlet starts the game's thread just after it has the canvas
        Phone.waitFor(() -> game.running, 10000);
        game.canvas.keyPressed(Phone.SOFT2);
        assertFalse(game.running);
        Phone.waitFor(() -> MahjongGame.midlet.instance == null, 10000);
        assertNull(MahjongGame.midlet.game);
    }
}
