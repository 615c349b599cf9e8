import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class PurchaseTest {

	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Phone.start();
	}

	// any key on the title, then the three intro pages, the last of which moves on by itself
	static void toOffer() {
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(Phone.INTRO, GameCanvas.screen);
		Phone.press(Phone.SELECT);
		Phone.press(53);
		Phone.await(() -> GameCanvas.screen == Phone.OFFER);
	}

	@Test
	public void theOfferGoesBackOnRightSoftAndAnUnpaidSendBackToTheTitle() {
		toOffer();
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.TITLE, GameCanvas.screen);
		toOffer();
		// holding the stand-in holds the sending thread at its first send
		synchronized (canvas.storyLoader) {
			Phone.press(Phone.SELECT);
			assertEquals(Phone.SENDING, GameCanvas.screen);
		}
		Phone.await(() -> GameCanvas.screen == Phone.TITLE);
		assertEquals(0, canvas.unlockedChapters);
	}

	@Test
	public void rightSoftOnTheSendingScreenGoesBackToTheTitle() throws Exception {
		toOffer();
		synchronized (canvas.storyLoader) {
			Phone.press(Phone.SELECT);
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(Phone.TITLE, GameCanvas.screen);
		}
		// the unpaid send then turns to the title once more
		for (Thread sender : Thread.getAllStackTraces().keySet())
			if (sender.getClass().getEnclosingClass() == GameCanvas.class)
				sender.join();
		assertEquals(Phone.TITLE, GameCanvas.screen);
	}
}
