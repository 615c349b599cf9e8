import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest extends UnlockedTest {

	@Test
	public void aNewGameGoesThroughTheIntroScrollAndPrologueToDayOne() {
		Phone.newGame();
		assertEquals(1, GameCanvas.gamePhase);
		assertEquals(1, GameCanvas.day);
		assertEquals(1000, GameCanvas.jinQian);
	}

	@Test
	public void threeCountedVisitsEndTheDayAndTheNextStartsAtHome() {
		Phone.newGame();
		// leaving the dock without work is not counted
		Phone.enter(-10);
		Phone.answer(1);
		Phone.talk();
		for (int visit = 0; visit < 3; visit++) {
			assertEquals(Phone.MAP, GameCanvas.screen);
			Phone.enter(-8);
			Phone.answer(1);
			Phone.talk();
		}
		assertEquals(Phone.DAY, GameCanvas.screen);
		Phone.onMap();
		assertEquals(2, GameCanvas.day);
		assertEquals(0, GameCanvas.visitCount);
		assertEquals(80, canvas.heroX);
		assertEquals(-176, canvas.viewY);
	}

	@Test
	public void theAutosaveOfEachNewDayLoadsFromThePauseMenuAndTheMainMenu() {
		Phone.newGame();
		GameCanvas.jinQian = 3000;
		Phone.enter(-1);
		Phone.answer(0);
		Phone.talk();
		Phone.onMap();
		GameCanvas.jinQian = 5000;
		Phone.press(Phone.LEFT_SOFT);
		Phone.menu(1);
		assertEquals(Phone.DAY, GameCanvas.screen);
		Phone.onMap();
		assertEquals(3000, GameCanvas.jinQian);
		assertEquals(2, GameCanvas.day);
		Phone.oneCellEachForTheItems();
		// 体力 run out: the game ends, and left soft goes to the main menu
		GameCanvas.tiLi = 5;
		Phone.enter(-5);
		Phone.answer(0);
		Phone.talk();
		assertEquals(Phone.ENDING, GameCanvas.screen);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(Phone.MAIN_MENU, GameCanvas.screen);
		Phone.menu(1);
		Phone.onMap();
		assertEquals(3000, GameCanvas.jinQian);
		assertEquals(2, GameCanvas.day);
		Phone.oneCellEachForTheItems();
	}

	@Test
	public void herRansomAndTheMonthsEndEachEndTheGameAndANewOneStarts() {
		Phone.newGame();
		GameCanvas.jinQian = 10000;
		GameCanvas.haoGanDu = 100;
		Phone.enter(-4);
		Phone.answer(0);
		Phone.talk();
		assertEquals(Phone.ENDING, GameCanvas.screen);
		assertEquals(2, GameCanvas.gamePhase);
		Phone.press(Phone.LEFT_SOFT);
		Phone.newGame();
		assertEquals(1000, GameCanvas.jinQian);
		// a rest on day 30 ends the month: home, then the ending
		GameCanvas.day = 30;
		Phone.enter(-1);
		Phone.answer(0);
		Phone.talk();
		Phone.await(() -> GameCanvas.gamePhase == 3 && GameCanvas.screen == Phone.PLACE
				&& canvas.screenTick >= 5);
		Phone.talk();
		assertEquals(Phone.ENDING, GameCanvas.screen);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(Phone.MAIN_MENU, GameCanvas.screen);
	}
}
