import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the game canvas on the first startApp and makes it current; the canvas
 * runs its own thread.
 */
public class CarMidlet extends MIDlet {

	private GameCanvas canvas = null;

	public CarMidlet() {
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Leaves the game (exit dialogs). */
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
