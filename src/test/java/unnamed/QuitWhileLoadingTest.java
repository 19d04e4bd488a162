package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitWhileLoadingTest {
    @Test
    public void theRightSoftKeyWhileLoadingQuits() {
        MahjongGame game = Phone.start();
        game.canvas.keyPressed(Phone.SOFT2);
        assertFalse(game.running);
        Phone.waitFor(() -> MahjongGame.midlet.instance == null, 10000);
        assertNull(MahjongGame.midlet.canvas);
    }
}
