/*
 * Walks the five-row main menu with wrapping arrows, and picks rows by select, by the left soft
 * key and by the 5 key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void upAndDownWrapAndSelectLeftSoftOrFivePick() throws Exception {
		GameCanvas canvas = Phone.start();
		Phone.unlock();
		Phone.press(Phone.UP);
		assertEquals(4, canvas.menuIndex);
		// From row 4, the two downs wrap past 0 to row 1.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// 读取进度 with no save keeps the menu
		Phone.press(Phone.SELECT);
		assertEquals(Phone.MAIN_MENU, GameCanvas.screen);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(Phone.HELP, GameCanvas.screen);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Thread loop = canvas.thread;
		// 53 is MIDP's KEY_NUM5; on row 4 it ends the run loop.
		Phone.display().keyPressed(53);
		Phone.await(() -> !loop.isAlive());
	}
}
