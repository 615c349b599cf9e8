import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTheTitleImageBlinkingTextAndMusic() throws Exception {
		GameCanvas canvas = Phone.start();
		assertEquals(0x961e28, Phone.pixel(1, 1));
		assertEquals(Player.STARTED, canvas.player.getState());
		// the text is hidden on every fifth frame
		Phone.await(() -> canvas.frameCount % 5 == 0);
		Phone.await(() -> canvas.frameCount % 5 != 0);
	}
}
