import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it shows the one game canvas and ends the game

public final class ZWFRZMIDlet extends MIDlet {

	static ZWFRZMIDlet midlet;
	GameCanvas canvas;

	/**
	 * The canvas is made once; a start after pauseApp shows the same one again.
	 */
	protected void startApp() {
		midlet = this;
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	/**
	 * Clearing thread ends the run loop, and quitRequested stops the sending thread.
	 */
	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.thread = null;
			canvas.quitRequested = true;
		}
	}

	// called by the run loop on SCREEN_EXIT
	public static void quitApp() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
