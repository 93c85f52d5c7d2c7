/*
 * MIDlet entry point: the constructor builds the shared game state and canvas. The first startApp
 * starts one thread that shows the canvas, runs the game loop until it returns, then exits the
 * app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IonHawk extends MIDlet implements Runnable {

	/**
	 * Static, so a later startApp never starts a second game thread.
	 */
	private static boolean m_bStarted = false;
	public static Platform canvas;
	public static GameState game;

	public IonHawk() {
		game = new GameState();
		canvas = new Platform(this, game);
		Platform.resetTextSet();
	}

	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		if (m_bStarted == false) {
			new Thread(this).start();
			m_bStarted = true;
		}
	}

	public void run() {
		canvas.bindDisplay();
		game.runGameLoop();
		destroyApp(true);
	}

}
