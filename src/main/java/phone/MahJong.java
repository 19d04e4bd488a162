/*
 * Connects the MIDlet lifecycle to the game: the first startApp builds a MahjongGame, shows its
 * canvas and starts it; later starts resume it, pauseApp pauses it, and quit tears it down before
 * telling the platform.
 */
package phone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MahjongGame;

public class MahJong extends MIDlet {
    	public MahJong instance = null;
    	public static Display display;
    	public MahjongGame game;
    	
    	public MahJong()
    	{
        		display = Display.getDisplay(this);
    	}
    	
    	public final void startApp()
    	{
		// instance stays null until the first start, so this separates a fresh launch from a
		// return after pauseApp.
		if (instance == null) 
		{
			instance = this;
			game = new MahjongGame(this);
			display.setCurrent(game.canvas); 
			game.start();
		}
		else
		{
			game.resumeGame();
		}
    	}
    		
    	public final void pauseApp()
    	{
        		game.pauseGame();
        		notifyPaused();
    	}

	public final void destroyApp(boolean unconditional)
	{
		game.running = false;	
		
		game = null;
		System.gc();
	}

	public final void quit()
	{
		instance.destroyApp(false);
		instance.notifyDestroyed();
		instance = null;
	}
}
