/*
 * MIDlet entry point that creates one GameView and forwards start, pause and destroy calls to it,
 * keeping itself and the view in static fields.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	public static GameView game;
	public static final long _id = - 0x01L;
	public static cMIDlet midlet;

	public cMIDlet()
	{
		midlet = this;
		game = new GameView();
	}

	/**
	 * shutdown runs before notifyDestroyed whatever unconditional says.
	 */
	public void destroyApp( boolean unconditional )
	{
		game.shutdown();
		notifyDestroyed();
	}

	public void pauseApp()
	{
		game.suspend();
	}

	public void startApp()
	{
		game.resume();
	}
}
