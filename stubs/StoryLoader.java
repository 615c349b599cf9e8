import javax.microedition.midlet.MIDlet;

// Stand-in for the SMS billing component, which is not rebuilt here. It sends no message and
// reads nothing from its data file: every send answers unpaid. Only a test sets paid.

public class StoryLoader {

	static boolean paid = false;

	public StoryLoader(MIDlet midlet, String dataFile) {
	}

	/**
	 * Sends message n of the purchase, one at a time, and tells whether it went out.
	 */
	public synchronized boolean send(int n, boolean confirm) {
		return paid;
	}
}
