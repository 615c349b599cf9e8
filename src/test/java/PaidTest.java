/*
 * Checks that a paid unlock opens four chapters and writes a count of 4 to record 1 of the sms
 * store, and that after a restart the title's select goes straight to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class PaidTest {

	@Test
	public void fourPaidSendsOpenTheMainMenuNowAndFromTheNextStartsTitle() throws Exception {
		GameCanvas canvas = Phone.start();
		Phone.unlock();
		assertEquals(4, canvas.unlockedChapters);
		RecordStore sms = RecordStore.openRecordStore("sms", false);
		assertArrayEquals(new byte[] { 4 }, sms.getRecord(1));
		sms.closeRecordStore();

		StoryLoader.paid = false;
		Thread loop = canvas.thread;
		// destroyApp clears the canvas thread, so the old run loop ends before the emulator starts
		// the MIDlet afresh.
		ZWFRZMIDlet.midlet.destroyApp(true);
		Phone.await(() -> !loop.isAlive());
		// a new start is a new VM, where screen begins at SCREEN_START again
		GameCanvas.screen = -100;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.await(() -> ZWFRZMIDlet.midlet.canvas != canvas && GameCanvas.screen == Phone.TITLE);
		Phone.press(Phone.SELECT);
		assertEquals(Phone.MAIN_MENU, GameCanvas.screen);
	}
}
