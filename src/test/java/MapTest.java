/*
 * Map checks on a fresh seeded game: drawing, scrolling, walls, doors, the number-key stat
 * changes, and the stats and sound rows of the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MapTest extends UnlockedTest {

	// each case starts on day 1, with the hero at row 14, column 17
	@Before
	public void newGame() {
		Phone.newGame();
	}

	/**
	 * Keeps the key down until the condition holds, since the hero moves only while the key is
	 * held, then releases it and waits for frames.
	 */
	static void hold(int key, BooleanSupplier until) {
		Phone.display().keyPressed(key);
		Phone.await(until);
		Phone.display().keyReleased(key);
		Phone.settle();
	}

	@Test
	public void theTownIsDrawnWithTheHeroAndBars() {
		// Pixels are read from the emulator's display image with alpha masked off; the two
		// left-edge points at top and bottom share one colour.
		assertEquals(0x283cc8, Phone.pixel(85, 70));
		assertEquals(0x78aa5a, Phone.pixel(5, 30));
		assertEquals(0xe6d2a0, Phone.pixel(1, 1));
		assertEquals(0xe6d2a0, Phone.pixel(1, 127));
	}

	@Test
	public void theViewScrollsWhileTheHeroIsAtTheCentre() {
		// the hero moves only once the view is at the map's edge
		hold(Phone.DOWN, () -> canvas.heroY != 64);
		// Holding down scrolls the view until viewY stops at -240; only then does heroY leave 64,
		// here by one step of 8 to 72, facing dir 2.
		assertEquals(-240, canvas.viewY);
		assertEquals(72, canvas.heroY);
		assertEquals(2, canvas.heroDir);
	}

	@Test
	public void aBlockedCellStopsTheHero() {
		// column 19 is wall: the hero keeps trying for a few frames
		Phone.display().keyPressed(Phone.RIGHT);
		Phone.await(() -> canvas.heroX == 104);
		// The two extra settles give the blocked steps frames to run, and heroX and viewX must not
		// change during them.
		Phone.settle();
		Phone.settle();
		Phone.display().keyReleased(Phone.RIGHT);
		assertEquals(104, canvas.heroX);
		assertEquals(-192, canvas.viewX);
	}

	@Test
	public void steppingOntoADoorOpensThatPlace() {
		hold(Phone.UP, () -> GameCanvas.screen == Phone.PLACE);
		assertEquals(-8, GameCanvas.MapEvent);
		// Answer 1 and paging on leave place -8 again.
		Phone.answer(1);
		Phone.talk();
	}

	@Test
	public void keysZeroSevenAndNineChangeTheStats() {
		GameCanvas.tiLi = 40;
		// With tiLi at 40, keys 48, 55 and 57 together take money from 1000 to 2000, 文才 and 武功
		// from 10 to 20, tiLi to 100 and 好感 from 50 to 55.
		Phone.press(48);
		Phone.press(55);
		Phone.press(57);
		assertEquals(2000, GameCanvas.jinQian);
		assertEquals(20, GameCanvas.wenCai);
		assertEquals(20, GameCanvas.wuGong);
		assertEquals(100, GameCanvas.tiLi);
		assertEquals(55, GameCanvas.haoGanDu);
	}

	@Test
	public void statsShowFromThePauseMenuAndGoBackToIt() {
		Phone.press(Phone.LEFT_SOFT);
		Phone.menu(4);
		assertEquals(Phone.STATS, GameCanvas.screen);
		// Right soft steps back from stats to the pause menu, then to the map.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.PAUSE_MENU, GameCanvas.screen);
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void soundRowOfThePauseMenuTogglesTheMusic() {
		Phone.press(Phone.LEFT_SOFT);
		Phone.menu(2);
		// Picking row 2 the first time relabels it off and leaves no player; the second pick
		// starts a new one.
		assertEquals("音效：关", canvas.PauseMenu[2]);
		assertNull(canvas.player);
		Phone.menu(2);
		assertEquals("音效：开", canvas.PauseMenu[2]);
		assertEquals(Player.STARTED, canvas.player.getState());
		Phone.press(Phone.RIGHT_SOFT);
	}
}
