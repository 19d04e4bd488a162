/*
 * Holds the game's nine MIDI sounds in static fields and plays one at a time, letting a new sound
 * cut in only when the playing one does not outrank it. Sounds are loaded by index name at
 * construction, each given the priority at its index; current tracks the last sound started so
 * stop and the priority check can reach it.
 */
package unnamed;

public final class SoundManager {

    public static MidiSound[] sounds = null;
    public static MidiSound current = null;
    public static int count = 0;
    
    // playback priority of each sound, by index
    public int []priorities ={5, 6, 5, 8, 8, 8, 7, 10, 9};

    public SoundManager()
    {
    	loadSounds();
    }

    public final boolean loadSounds()
    {
		System.out.print("Loading sounds... ");
		
		count = 9;
		
		sounds = new MidiSound[count];
		
		for (int i = 0; i < count; i++) 
		{
		    sounds[i] = new MidiSound(""+i);
		    sounds[i].priority = priorities[i];
		}
		
		System.gc();
		
		// loadSounds reports false if any sound's active flag is false.
		for (int i = count; --i >= 0;)
		    if (!sounds[i].active) 
		    {
				System.out.println("errors.");
				return false;
		    }
		
		System.out.println("success.");
		return true;
    }
    
    public final void play(int soundId)
    {
    	playRepeat(soundId,1);
    }
    
    public final void playRepeat(int soundId, int repeats)
    {
    	if (!MahjongGame.soundOn[0])
    	    return;
            
		// Example: with sound 3 (priority 8) playing, sound 0 (5) is dropped, sound 4 (8) replaces
		// it since equal is not higher, and sound 7 (10) cuts in.
		boolean playThis = true;
		
		// a playing sound of higher priority, or one of the two top-priority sounds, is not interrupted
		if (current != null)
		    if (current.isPlaying())
		    	if (current.priority > sounds[soundId].priority || current.priority==priorities[7] || current.priority==priorities[8])
		    	    playThis = false;
		
		if (playThis)
		{	    
		    sounds[soundId].playLoop(repeats);
		    current = sounds[soundId];
		}
    }
    
    public final void stop()
    {
    	if (current != null)
    	{
    	    current.stop();
    	    current = null;
    	    System.gc();
    	}
    }

    public final void release()
    {
    	stop();
    	sounds = null;
    	System.gc();
    }
    
}
