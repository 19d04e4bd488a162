/*
 * Drives the sound manager through the menu and a dealt game on a real speaker device, checking
 * what SoundManager.current holds and what isPlaying reports. It covers loading, event sounds by
 * priority, the sound switch and its saved value, and MIDlet pause and resume.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Runs with ALSA's null device (stubs/asound.conf) as the phone's speaker. */
public class SoundTest {
    private MahjongGame game;
    private GameMenu menu;

    @Before
    public void start() {
        game = Phone.startToMenu();
        menu = game.gameScreen;
        // Sound is switched on and phase 1 set before opening menu 0, so the menu music is
        // expected to start.
        MahjongGame.soundOn[0] = true;
        game.phase = 1;
        menu.openMenu(0, 0);
    }

    @Test
    public void soundsLoadTheMenuMusicPlaysAndGameEventsPlayByPriority() {
        // Every sound is expected to be loaded and active once the menu is reached.
        for (MidiSound sound : SoundManager.sounds) {
            assertTrue(sound.active);
        }
        Phone.waitFor(() -> SoundManager.current == SoundManager.sounds[7] && SoundManager.current.isPlaying(), 5000);

        // dealing loops until play starts, then the events play their sounds
        Phone.deal(game, 0, 0);
        assertFalse(SoundManager.sounds[8].isPlaying());
        // Each pick in turn is expected to make a different sound current: 2, then 0, then 1 for
        // the second 'a'.
        Phone.board(game, "abc.....", "........", "a......b");
        Phone.pick(game, 1, 0);
        assertSame(SoundManager.sounds[2], SoundManager.current);
        Phone.pick(game, 0, 0);
        assertSame(SoundManager.sounds[0], SoundManager.current);
        Phone.pick(game, 0, 2);
        assertSame(SoundManager.sounds[1], SoundManager.current);
        Phone.press(game, '0');
        assertSame(SoundManager.sounds[6], SoundManager.current);

        // a playing sound of higher priority is not cut off by a lower one
        game.soundManager.play(3);
        assertTrue(SoundManager.sounds[3].isPlaying());
        game.soundManager.play(0);
        assertSame(SoundManager.sounds[3], SoundManager.current);
        assertTrue(SoundManager.sounds[3].isPlaying());
    }

    @Test
    public void theSoundSwitchSilencesEverySoundAndIsKept() {
        Phone.waitFor(() -> SoundManager.sounds[7].isPlaying(), 5000);
        menu.openMenu(2, 0);
        Phone.press(game, Phone.SELECT);
        assertFalse(MahjongGame.soundOn[0]);
        assertFalse(SoundManager.sounds[7].isPlaying());
        // A repaint and 300 ms later the music must still be silent, so nothing restarts it.
        Phone.paint(game);
        Phone.sleep(300);
        assertFalse(SoundManager.sounds[7].isPlaying());
        game.soundManager.play(3);
        assertFalse(SoundManager.sounds[3].isPlaying());
        // Setting the flag in memory and then calling transferRecords(true) brings back false, so
        // the switched-off value was kept in the records.
        MahjongGame.soundOn[0] = true;
        game.transferRecords(true);
        assertFalse(MahjongGame.soundOn[0]);
        Phone.press(game, Phone.RIGHT);
        assertTrue(MahjongGame.soundOn[0]);
        Phone.waitFor(() -> SoundManager.sounds[7].isPlaying(), 5000);

        // the pause menu's switch
        Phone.deal(game, 0, 0);
        // SOFT2 opens the pause menu, and its second item toggles sound.
        Phone.press(game, Phone.SOFT2, Phone.DOWN, Phone.SELECT);
        assertEquals(1, menu.menuId);
        assertFalse(MahjongGame.soundOn[0]);
        MahjongGame.soundOn[0] = true;
        game.transferRecords(true);
        assertFalse(MahjongGame.soundOn[0]);
        Phone.press(game, Phone.SELECT);
        assertTrue(MahjongGame.soundOn[0]);
    }

    @Test
    public void pausingTheMidletStopsPlaybackAndResumingRestoresTheSwitch() {
        Phone.waitFor(() -> SoundManager.sounds[7].isPlaying(), 5000);
        MahjongGame.midlet.pauseApp();
        assertFalse(SoundManager.sounds[7].isPlaying());
        // startApp is expected to restore the switch to on even though it was cleared while
        // paused.
        MahjongGame.soundOn[0] = false;
        MahjongGame.midlet.startApp();
        assertTrue(MahjongGame.soundOn[0]);
        Phone.waitFor(() -> SoundManager.sounds[7].isPlaying(), 5000);
    }
}
