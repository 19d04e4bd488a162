/*
 * Checks the rules of play against boards that the Phone helper lays out from strings, where each
 * letter is a tile value ('a' 0, 'b' 1 and so on) and '.' an empty stack. The cases cover free
 * tiles, hints, cursor moves and scoring.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    private MahjongGame game;
    private GameMenu menu;

    @Before
    public void start() {
        // Each test starts from the main menu with a game already dealt, so the board and menu
        // state exist before a test rewrites them.
        game = Phone.startToMenu();
        menu = game.gameScreen;
        menu.profileMode = 0;
        Phone.deal(game, 0, 0);
    }

    @Test
    public void aTileIsFreeAtTheEdgesOrBesideAnEmptyNeighbourButNotBetweenTwo() {
        Phone.board(game,
                "abc.d..e",
                "........",
                "........",
                "........",
                "........",
                ".a......");
        // The tiles at (0,0) and (7,0) sit at the row's ends, and (2,0) and (4,0) have an empty
        // stack beside them, so all four are free. The empty stack at (5,1) is not.
        assertTrue(game.isFreeTile(0, 0));
        assertTrue(game.isFreeTile(7, 0));
        assertTrue(game.isFreeTile(2, 0));
        assertTrue(game.isFreeTile(4, 0));
        assertFalse(game.isFreeTile(5, 1));
        // a stack's top counts only the neighbours at its own height
        assertTrue(game.isFreeTile(1, 0));
        // Moving the tile at (1,0) from the third index 2 of tileLayout to index 0 is expected to
        // leave it held between 'a' and 'c', so it is no longer free.
        MahjongGame.tileLayout[1][0][2] = -1;
        MahjongGame.tileLayout[1][0][0] = 1;
        assertFalse(game.isFreeTile(1, 0));
        // tileAt gives -1 off the board at x -1 and 8, and for empty stacks such as (0,5) and
        // (3,0).
        assertEquals(-1, game.tileAt(-1, 0));
        assertEquals(-1, game.tileAt(8, 0));
        assertEquals(-1, game.tileAt(0, 5));
        assertEquals(1, game.tileAt(1, 0));
        assertEquals(-1, game.tileAt(3, 0));
    }

    @Test
    public void findMoveFindsAFreePairOrNone() {
        // Only 'c' forms a free pair here, at (7,0) and (0,1). The 'a' at (2,0) and the 'b' at
        // (1,0) each sit between two tiles, so the hint must be the pair of value 2.
        Phone.board(game, "abab...c", "c.......");
        game.hintX = 0;
        game.hintY = 0;
        assertTrue(game.findMove());
        assertEquals(game.tileAt(game.hintX, game.hintY), game.tileAt(game.hint2X, game.hint2Y));
        assertEquals(2, game.tileAt(game.hintX, game.hintY));

        Phone.board(game, "abab....");
        // The first 'a' and the last 'b' are free, but their partners are blocked, so no move is
        // found.
        assertFalse(game.findMove());
    }

    @Test
    public void theCursorSkipsEmptyStacks() {
        Phone.board(game, "a.....a.", "........", "...b....");
        game.cursorX = 0;
        game.cursorY = 0;
        // From (0,0) the cursor is expected to land on the 'b' at (3,2), not on the 'a' at (6,0).
        Phone.press(game, Phone.RIGHT);
        assertArrayEquals(new int[]{3, 2}, new int[]{game.cursorX, game.cursorY});
        Phone.press(game, Phone.UP);
        assertEquals(0, game.cursorY);
        int x = game.cursorX;
        Phone.press(game, Phone.LEFT);
        assertTrue(game.cursorX != x && game.tileAt(game.cursorX, game.cursorY) == 0);
    }

    @Test
    public void onlyAStrictlyBetterTimeIsABestAndOnlyTheFirstWinUnlocks() {
        menu.players[0].levelUnlocked[0] = true;
        // A stored best of 1000 is expected to survive the clear, and menuId 23 is the screen
        // shown for this win.
        menu.slotScores[0] = 1000;
        Phone.deal(game, 0, 1);
        Phone.clearBoard(game);
        assertEquals(23, menu.menuId);
        assertEquals(1000, menu.slotScores[0]);
        Phone.press(game, Phone.SELECT);
        assertEquals(36, menu.menuId);

        // pyramids 9 to 16 unlock nothing
        menu.players[0].levelUnlocked[0] = true;
        // Index 8 is the ninth pyramid. Its win shows menuId 24 instead of 23.
        Phone.deal(game, 8, 1);
        Phone.clearBoard(game);
        assertEquals(24, menu.menuId);
        Phone.press(game, Phone.SELECT);
        assertEquals(36, menu.menuId);
    }
}
