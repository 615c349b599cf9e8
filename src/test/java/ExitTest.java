/*
 * Checks that the right soft key on the title stops the run loop, sets quitRequested and ends the
 * MIDlet, so the emulator no longer reports it as current.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void rightSoftOnTheTitleEndsTheMidletAndItsRunLoop() throws Exception {
		GameCanvas canvas = Phone.start();
		Thread loop = canvas.thread;
		Phone.display().keyPressed(Phone.RIGHT_SOFT);
		Phone.await(() -> !loop.isAlive());
		assertTrue(canvas.quitRequested);
		assertNotSame(ZWFRZMIDlet.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
