/*
 * Covers the six-row pause menu: help returns to it, rows wrap both ways, right soft goes back to
 * the map, row 0 restarts from the intro scroll with money reset to 1000, and row 5 ends the run
 * loop.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {

	@Test
	public void pauseMenuRowsWrapPickAndRightSoftReturnsToTheMap() throws Exception {
		GameCanvas canvas = Phone.start();
		Phone.unlock();
		Phone.newGame();
		Phone.press(Phone.LEFT_SOFT);
		Phone.menu(3);
		assertEquals(Phone.HELP, GameCanvas.screen);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.PAUSE_MENU, GameCanvas.screen);
		// From row 3, three downs wrap past row 5 to row 0, and up wraps back to 5.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(0, canvas.menuIndex);
		Phone.press(Phone.UP);
		assertEquals(5, canvas.menuIndex);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.onMap();
		// 重新游戏 starts over from the intro scroll
		GameCanvas.jinQian = 5000;
		Phone.press(Phone.LEFT_SOFT);
		Phone.menu(0);
		assertEquals(Phone.INTRO_SCROLL, GameCanvas.screen);
		assertEquals(1000, GameCanvas.jinQian);
		Phone.await(() -> GameCanvas.screen == Phone.PLACE);
		Phone.talk();
		Phone.onMap();
		// The restarted game must again place each of cells -11 and -12 exactly once.
		Phone.oneCellEachForTheItems();
		Phone.press(Phone.LEFT_SOFT);
		Thread loop = canvas.thread;
		while (canvas.menuIndex != 5)
			Phone.press(Phone.UP);
		Phone.display().keyPressed(Phone.SELECT);
		Phone.await(() -> !loop.isAlive());
	}
}
