/*
 * Plays the board on the shared emulated game. Each test deals a pyramid with Phone.deal and often
 * swaps the dealt tiles for a small hand-made board with Phone.board. Cursor moves and picks are
 * then made through key presses. Assertions read the game's fields directly, such as cursor,
 * selection, tile count, timers and menu id. End screens are painted so that a drawing error fails
 * the test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    private MahjongGame game;
    private GameMenu menu;

    @Before
    public void start() {
        game = Phone.startToMenu();
        menu = game.gameScreen;
        // Results and unlocks in these tests go to the local player at index 0.
        menu.profileMode = 0;
    }

    @Test
    public void everyPyramidDealsWithEachKindAnEvenNumberOfTimes() {
        for (int level = 0; level < 16; level++) {
            // Everything is unlocked before each deal, since Phone.deal opens the level list on
            // that pyramid and selects it.
            java.util.Arrays.fill(menu.players[0].levelUnlocked, true);
            Phone.deal(game, level, 0);
            int[] kinds = new int[MahjongGame.MAHJONG_TILETYPES];
            int tiles = 0;
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 5; y++) {
                    // Entry 0 of a cell is its stack height and entries 1 to height hold the
                    // kinds. Math.max skips empty cells, whose height is -1.
                    for (int l = 1; l <= Math.max(0, MahjongGame.tileLayout[x][y][0]); l++) {
                        kinds[MahjongGame.tileLayout[x][y][l]]++;
                        tiles++;
                    }
                }
            }
            assertEquals(menu.targetScores[level], tiles);
            assertEquals(tiles, game.tileCount);
            for (int count : kinds) {
                // An even count of each kind lets every tile be paired.
                assertEquals(0, count % 2);
            }
        }
    }

    @Test
    public void theCursorMovesAndFreeTilesOfOneKindArePaired() {
        Phone.deal(game, 0, 0);
        // Row 0 holds a at 0 and 3, b at 1 and c at 2. Row 2 holds c at 0 and b at 7.
        Phone.board(game,
                "abca....",
                "........",
                "c......b");
        game.cursorX = 0;
        game.cursorY = 0;
        Phone.press(game, '6');
        assertEquals(1, game.cursorX);
        Phone.press(game, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, game.cursorX);
        Phone.press(game, '8');
        // '8' skips the empty row 1 and lands on the tile at (0,2).
        assertArrayEquals(new int[]{0, 2}, new int[]{game.cursorX, game.cursorY});
        // diagonally down and right, wrapping past the bottom edge
        Phone.press(game, '9');
        assertArrayEquals(new int[]{2, 0}, new int[]{game.cursorX, game.cursorY});

        // a blocked tile plays the "not free" sound and stays unselected
        Phone.pick(game, 1, 0);
        assertEquals(0, game.selectionCount);
        assertTrue(SoundManager.current == SoundManager.sounds[2]);
        Phone.pick(game, 0, 0);
        assertEquals(1, game.selectionCount);
        // another kind becomes the new selection
        Phone.pick(game, 0, 2);
        assertEquals(1, game.selectionCount);
        assertArrayEquals(new int[]{0, 2}, game.selectedCell);
        // The two a tiles at (0,0) and (3,0) are both free and form a pair, so six tiles drop to
        // four.
        Phone.pick(game, 0, 0);
        Phone.pick(game, 3, 0);
        assertEquals(0, game.selectionCount);
        assertEquals(-1, game.tileAt(0, 0));
        assertEquals(-1, game.tileAt(3, 0));
        assertEquals(4, game.tileCount);
    }

    @Test
    public void keyZeroHighlightsAFreePairAndCostsTenSecondsInATimedGame() {
        Phone.deal(game, 1, 1);
        int before = game.timeLeft;
        Phone.press(game, '0');
        assertTrue(game.showingHint);
        assertEquals(game.tileAt(game.hintX, game.hintY), game.tileAt(game.hint2X, game.hint2Y));
        assertTrue(game.isFreeTile(game.hintX, game.hintY) && game.isFreeTile(game.hint2X, game.hint2Y));
        // timeLeft is in milliseconds. A hint costs 10 s, and the extra second allows for the
        // clock running during the key press.
        assertTrue(before - game.timeLeft >= 10000 && before - game.timeLeft < 11000);
    }

    @Test
    public void aNormalGameCountsTimeUpAndEndsWonOrLost() {
        Phone.deal(game, 2, 0);
        int start = game.timeLeft;
        Phone.sleep(300);
        // A normal game counts up, so 300 ms of sleep adds at least 200.
        assertTrue(game.timeLeft >= start + 200);
        Phone.clearBoard(game);
        assertEquals(23, menu.menuId);
        Phone.paint(game);

        Phone.deal(game, 2, 0);
        // After the a pair goes, row 1 reads b c b c. The free ends are b at 0 and c at 3, which
        // differ, so no move is left and the game is lost (25).
        Phone.board(game,
                "a.a.....",
                "bcbc....");
        Phone.pick(game, 0, 0);
        Phone.pick(game, 2, 0);
        assertEquals(25, menu.menuId);
        Phone.paint(game);
    }

    @Test
    public void aTimedGameCountsDownAndEndsWhenTimeRunsOut() {
        Phone.deal(game, 0, 1);
        // The timed limit is twice the 38 s start.
        assertEquals(38000 * 2, game.timeLimit);
        assertTrue(game.timeLeft <= 38000 && game.timeLeft > 36000);
        Phone.board(game, "aa.....b", "b.......");
        int before = game.timeLeft;
        Phone.pick(game, 0, 0);
        Phone.pick(game, 1, 0);
        // Removing a pair adds more than 3.5 s to the clock.
        assertTrue(game.timeLeft > before + 3500);
        game.timeLeft = 50;
        Phone.waitFor(() -> game.phase == 1 && menu.menuId == 25, 3000);
        Phone.paint(game);
        // left soft key deals again, right returns to the level list
        Phone.press(game, Phone.SOFT1);
        Phone.waitFor(() -> game.phase == -2, 20000);
        game.timeLeft = 50;
        Phone.waitFor(() -> game.phase == 1 && menu.menuId == 25, 3000);
        // a key pressed in the tick that ran out of time still goes to the board
        Phone.sleep(100);
        Phone.press(game, Phone.SOFT2);
        assertEquals(22, menu.menuId);
    }

    @Test
    public void aTimedWinKeepsTheBestAndUnlocksThePyramidEightHigher() {
        // With everything locked, selecting pyramid 11 must stay on the level list.
        java.util.Arrays.fill(menu.players[0].levelUnlocked, false);
        menu.slotScores[3] = 0;
        menu.openMenu(22, 11);
        Phone.press(game, Phone.SELECT);
        assertEquals(22, menu.menuId);

        Phone.deal(game, 3, 1);
        Phone.clearBoard(game);
        assertEquals(24, menu.menuId);
        assertEquals(game.timeLeft, menu.slotScores[3]);
        assertTrue(menu.slotScores[3] > 0);
        Phone.paint(game);
        Phone.press(game, Phone.SELECT);
        assertEquals(26, menu.menuId);
        // Winning level 3 sets its flag, and this opens pyramid 11, eight higher, as the later
        // selection shows.
        assertTrue(menu.players[0].levelUnlocked[3]);
        Phone.paint(game);
        Phone.press(game, Phone.SELECT);
        assertEquals(36, menu.menuId);
        Phone.press(game, Phone.SOFT2);
        assertEquals(22, menu.menuId);
        // Eight RIGHT presses from level 3 reach 11, which now opens.
        Phone.press(game, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(11, menu.selected);
        Phone.press(game, Phone.SELECT);
        assertEquals(5, menu.menuId);
    }

    @Test
    public void pausingSavesTheBoardAndTheMainMenuResumesIt() {
        Phone.deal(game, 4, 1);
        game.cursorX = 3;
        game.cursorY = 2;
        Phone.press(game, Phone.SOFT2);
        assertEquals(1, menu.menuId);
        assertTrue(menu.players[0].hasMapData);
        // The paused board is copied before the main menu is used, so the resumed tiles can be
        // compared with it.
        PlayerState saved = new PlayerState();
        saved.setTiles(MahjongGame.tileLayout);
        int timeLeft = game.timeLeft;
        Phone.press(game, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(0, menu.menuId);
        assertEquals("Continue saved game", menu.items[0]);
        Phone.paint(game);
        // The board and mode are wiped, so resuming has to restore them from the saved game.
        Phone.board(game, "........");
        game.gameMode = 0;
        Phone.press(game, Phone.SELECT);
        assertEquals(-2, game.phase);
        assertEquals(1, game.gameMode);
        assertEquals(4, game.levelIndex);
        assertArrayEquals(new int[]{3, 2}, new int[]{game.cursorX, game.cursorY});
        // Less than a second may pass between pausing and resuming.
        assertTrue(game.timeLeft <= timeLeft && game.timeLeft > timeLeft - 1000);
        assertTrue(java.util.Arrays.deepEquals(saved.tiles, MahjongGame.tileLayout));

        // the phone pausing the MIDlet mid-level saves it and shows the pause menu
        MahjongGame.midlet.pauseApp();
        MahjongGame.midlet.startApp();
        Phone.waitFor(() -> menu.menuId == 1, 3000);
        assertTrue(menu.players[0].hasMapData);
        Phone.press(game, Phone.SELECT);
        assertEquals(-2, game.phase);
        // The canvas being hidden also pauses a running level and shows the pause menu.
        game.canvas.hideNotify();
        game.canvas.showNotify();
        Phone.waitFor(() -> menu.menuId == 1 && game.phase == 1, 3000);
    }

    @Test
    public void recordsAreWrittenAndReadBack() {
        menu.slotScores[5] = 77;
        menu.players[0].levelUnlocked[2] = true;
        menu.players[0].hasMapData = false;
        MahjongGame.soundOn[0] = false;
        // false writes the records and true reads them back, so the values changed in between must
        // be overwritten.
        game.transferRecords(false);
        menu.slotScores[5] = 0;
        menu.players[0].levelUnlocked[2] = false;
        MahjongGame.soundOn[0] = true;
        game.transferRecords(true);
        assertEquals(77, menu.slotScores[5]);
        assertTrue(menu.players[0].levelUnlocked[2]);
        assertFalse(MahjongGame.soundOn[0]);
        // Sound is switched back on so later tests are not affected.
        MahjongGame.soundOn[0] = true;
    }

    @Test
    public void clearingLocalResultsEmptiesTheSixteenBests() {
        menu.slotScores[0] = 12;
        menu.slotScores[15] = 34;
        game.phase = 1;
        menu.openMenu(2, 1);
        Phone.press(game, Phone.SELECT);
        assertEquals(45, menu.menuId);
        Phone.press(game, Phone.SELECT);
        assertEquals(2, menu.menuId);
        // All sixteen best results are reset to zero.
        assertArrayEquals(new int[16], menu.slotScores);
    }
}
