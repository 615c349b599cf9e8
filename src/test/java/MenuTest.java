/*
 * Main menu rows after unlocking: the help lines fit in 125 pixels and scroll only between 0 and a
 * negative limit, and the sound row closes and restarts the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends UnlockedTest {

	@Test
	public void helpIsWrappedScrollsWithinItsLinesAndGoesBack() {
		Phone.menu(3);
		assertEquals(Phone.HELP, GameCanvas.screen);
		for (Object line : canvas.helpLines)
			assertTrue(GameCanvas.FONT.stringWidth((String) line) <= 125);
		// At the top, up leaves the scroll at 0; ten downs reach the last position, where one more
		// down changes nothing.
		Phone.press(Phone.UP);
		assertEquals(0, canvas.helpScroll);
		for (int i = 0; i < 10; i++)
			Phone.press(Phone.DOWN);
		int last = canvas.helpScroll;
		assertTrue(last < 0);
		Phone.press(Phone.DOWN);
		assertEquals(last, canvas.helpScroll);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MAIN_MENU, GameCanvas.screen);
	}

	@Test
	public void soundRowClosesAndRestartsTheMusic() {
		Phone.menu(2);
		assertEquals("音效：关", canvas.MenuMain[2]);
		assertNull(canvas.player);
		Phone.menu(2);
		assertEquals("音效：开", canvas.MenuMain[2]);
		assertEquals(Player.STARTED, canvas.player.getState());
	}
}
