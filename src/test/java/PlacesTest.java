/*
 * Plays each place on a fresh seeded game through Phone's enter, answer, pick and talk, checking
 * prices, stat changes, the messages shown when money or items fall short, and how each story
 * chain moves on its state field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlacesTest extends UnlockedTest {

	// each case starts on day 1 with 1000, 体力 100, 好感 50, 文才 and 武功 10
	@Before
	public void newGame() {
		Phone.newGame();
	}

	@Test
	public void theShopSellsWhileMoneyLastsAndTheMerchantsListClosesOnAPurchase() {
		Phone.enter(-3);
		Phone.answer(0);
		GameCanvas.jinQian = 150;
		// Row 0 costs 100: at 150 one sale leaves 50; the next try at 50 shows the short-of-money
		// message and item 4 stays at 1.
		Phone.pick(0);
		assertEquals(1, GameCanvas.iAttr[4][1]);
		assertEquals(50, GameCanvas.jinQian);
		Phone.pick(0);
		assertEquals("钱不够", canvas.message);
		assertEquals(1, GameCanvas.iAttr[4][1]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.talk();
		GameCanvas.jinQian = 1000;
		Phone.enter(-11);
		Phone.answer(0);
		// Merchant row 5 costs 500 and adds item 10; the purchase closes the list, so dialogState
		// is back to 0.
		Phone.pick(5);
		assertEquals(1, GameCanvas.iAttr[10][1]);
		assertEquals(500, GameCanvas.jinQian);
		assertEquals(0, GameCanvas.dialogState);
		Phone.talk();
		Phone.onMap();
	}

	@Test
	public void diceCostTwoHundredAndOnlyARightGuessPaysFourHundred() {
		GameCanvas.jinQian = 100;
		Phone.enter(-2);
		Phone.answer(0);
		// With 100, the 200 stake is refused before any roll.
		assertEquals("钱不够", canvas.message);
		GameCanvas.jinQian = 1000;
		for (int right = 1; right >= 0; right--) {
			Phone.answer(0);
			assertEquals(800, GameCanvas.jinQian);
			boolean over = GameCanvas.die1 + GameCanvas.die2 + GameCanvas.die3 > 9;
			// The guess is made from the rolled dice, answer 0 meaning over 9, so the first pass
			// wins (800 back up to 1200) and the second loses (stays 800).
			Phone.answer(over == (right == 1) ? 0 : 1);
			assertEquals(800 + 400 * right, GameCanvas.jinQian);
			Phone.talk();
			GameCanvas.jinQian = 1000;
			Phone.enter(-2);
		}
		// leaving before a roll ends the visit
		Phone.answer(1);
		Phone.onMap();
		assertEquals(1000, GameCanvas.jinQian);
	}

	@Test
	public void homeUsesOnlyUsableItemsAndARestEndsTheDay() {
		GameCanvas.iAttr[0][1] = 1;
		GameCanvas.iAttr[4][1] = 1;
		GameCanvas.tiLi = 50;
		Phone.enter(-1);
		Phone.answer(1);
		// Row 0 lifts tiLi from 50 to 70; the second pick of row 0 shows the cannot-use message,
		// and row 4 leaves item 4 at 1.
		Phone.pick(0);
		assertEquals(70, GameCanvas.tiLi);
		Phone.pick(0);
		assertEquals("无法使用", canvas.message);
		Phone.pick(4);
		assertEquals(1, GameCanvas.iAttr[4][1]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.talk();
		Phone.enter(-1);
		// A rest sets tiLi to 100, and paging past its line shows the day screen, with day moving
		// to 2.
		Phone.answer(0);
		assertEquals(100, GameCanvas.tiLi);
		Phone.talk();
		assertEquals(Phone.DAY, GameCanvas.screen);
		Phone.onMap();
		assertEquals(2, GameCanvas.day);
	}

	@Test
	public void longfengVisitsCostFiveHundredAndTheWeeklyGiftChangesFavour() {
		GameCanvas.jinQian = 400;
		Phone.enter(-4);
		Phone.answer(0);
		// A visit costs 500, so 400 is refused; with 1000 a visit leaves 500, tiLi 70 and favour
		// 55.
		assertEquals("钱没带够", canvas.message);
		GameCanvas.jinQian = 1000;
		Phone.answer(0);
		assertEquals(500, GameCanvas.jinQian);
		assertEquals(70, GameCanvas.tiLi);
		assertEquals(55, GameCanvas.haoGanDu);
		Phone.talk();
		// every confirm of the weekly visit costs 体力: 70 gives 20 and +2, 50 and 40 give 10
		GameCanvas.day = 7;
		GameCanvas.iAttr[9][1] = 1;
		Phone.enter(-4);
		Phone.answer(0);
		// tiLi goes 70 to 50 to 40 to 30 over the three confirms; favour gains 2 on the first (57)
		// and loses 10 to the gift of item 9 at row 5 (47).
		Phone.pick(0);
		assertEquals("无此物品", canvas.message);
		Phone.pick(5);
		assertEquals("好感减少了", canvas.message);
		assertEquals(47, GameCanvas.haoGanDu);
		assertEquals(30, GameCanvas.tiLi);
		Phone.talk();
		Phone.onMap();
	}

	@Test
	public void trainingAndStudyCostAHundredAndTheHallPaysOnceAfterDay28() {
		GameCanvas.jinQian = 50;
		Phone.enter(-5);
		Phone.answer(0);
		// Training costs 100, so 50 is refused; chores then pay 100 (150), and study costs 100
		// (50) and lifts 文才 from 10 to 12.
		assertEquals("钱没带够", canvas.message);
		Phone.answer(1);
		assertEquals(150, GameCanvas.jinQian);
		Phone.talk();
		Phone.enter(-8);
		Phone.answer(0);
		assertEquals(50, GameCanvas.jinQian);
		assertEquals(12, GameCanvas.wenCai);
		Phone.talk();
		GameCanvas.day = 29;
		GameCanvas.wuGong = 95;
		// On day 29 with 武功 95, the hall pays 2000 once on leaving; the next visit is ordinary
		// chores, adding only 100.
		Phone.enter(-5);
		Phone.talk();
		Phone.onMap();
		assertEquals(2050, GameCanvas.jinQian);
		Phone.enter(-5);
		Phone.answer(1);
		Phone.talk();
		Phone.onMap();
		assertEquals(2150, GameCanvas.jinQian);
	}

	@Test
	public void theInnFeedsForAHundredAndOnceAFightIsWonWithKungFuOver60() {
		GameCanvas.jinQian = 50;
		Phone.enter(-6);
		Phone.answer(0);
		assertEquals("钱没带够", canvas.message);
		GameCanvas.jinQian = 1000;
		GameCanvas.tiLi = 50;
		Phone.answer(0);
		assertEquals(900, GameCanvas.jinQian);
		assertEquals(65, GameCanvas.tiLi);
		Phone.talk();
		// From day 14 with 武功 61, the first visit is the fight, won for 500; the second is a meal,
		// so money is 900 + 500 - 100 = 1300 and tiLi 65 + 15 = 80.
		GameCanvas.day = 14;
		GameCanvas.wuGong = 61;
		for (int visit = 0; visit < 2; visit++) {
			Phone.enter(-6);
			Phone.answer(0);
			Phone.talk();
		}
		// the second visit is a meal again
		assertEquals(1300, GameCanvas.jinQian);
		assertEquals(80, GameCanvas.tiLi);
	}

	@Test
	public void treasureNeedsASheepskinMapAndUsesItUp() {
		Phone.enter(-9);
		Phone.answer(1);
		assertTrue(canvas.message.contains("羊皮卷"));
		assertEquals(1, GameCanvas.lineIndex);
		GameCanvas.iAttr[10][1] = 1;
		Phone.answer(1);
		assertEquals(0, GameCanvas.iAttr[10][1]);
		assertEquals(1000 + new int[] { 500, 1000, 3000, 0 }[GameCanvas.randomOutcome],
				GameCanvas.jinQian);
		Phone.talk();
		Phone.onMap();
	}

	@Test
	public void theDockPaysForWorkAndOnceABonusAfterDay4() {
		GameCanvas.day = 5;
		Phone.enter(-10);
		Phone.answer(0);
		// Work pays 100 × (randomOutcome + 1) plus the once-only 100 bonus after day 4, e.g.
		// outcome 0 gives 1000 + 100 + 100 = 1200, and it costs 10 tiLi; a second visit left at
		// once pays nothing more.
		int paid = 1100 + 100 * (GameCanvas.randomOutcome + 1);
		assertEquals(paid, GameCanvas.jinQian);
		assertEquals(90, GameCanvas.tiLi);
		Phone.talk();
		Phone.enter(-10);
		Phone.answer(1);
		Phone.talk();
		Phone.onMap();
		assertEquals(paid, GameCanvas.jinQian);
	}

	@Test
	public void theErrandChainMovesOnAndPaysAtEachStep() {
		GameCanvas.day = 14;
		// These places take loveState from 0 to 5; day 22 opens the scholar's reply. Visits that
		// end by themselves skip the answer, and the rest are left by answer 1.
		int[] places = { -7, -8, -8, -7, -8 };
		// Pay: 100 from the scholar, none for the reply, 100 from the shop, then 1000 for the
		// match.
		int[] money = { 1000, 1100, 1100, 1200, 2200 };
		for (int step = 0; step < 5; step++) {
			if (step == 2)
				GameCanvas.day = 22;
			Phone.enter(places[step]);
			Phone.talk();
			if (GameCanvas.screen == Phone.PLACE) {
				Phone.answer(1);
				Phone.talk();
			}
			assertEquals(step + 1, GameCanvas.loveState);
			assertEquals(money[step], GameCanvas.jinQian);
		}
		Phone.onMap();
	}

	@Test
	public void theThugsChainFollowsLetterState() {
		Phone.enter(-12);
		Phone.answer(0);
		Phone.talk();
		assertEquals(1, GameCanvas.letterState);
		GameCanvas.wuGong = 75;
		Phone.enter(-12);
		// At letterState 1 with 武功 75, over 70, the beating pays 1000 (1000 to 2000) and sets
		// state 2, where taking the offer pays 500.
		Phone.answer(1);
		assertEquals(2000, GameCanvas.jinQian);
		Phone.talk();
		assertEquals(2, GameCanvas.letterState);
		Phone.enter(-12);
		Phone.answer(0);
		assertEquals(2500, GameCanvas.jinQian);
		Phone.talk();
		Phone.onMap();
	}

	@Test
	public void theScholarBuysTheNightPearlOnceHeIsHeardOf() {
		GameCanvas.day = 21;
		// Leaving the shop on day 21 is the first hearing and sets scholarState 2; with item 8 the
		// next visit sells it for 3000 on leaving, 1000 to 4000.
		Phone.enter(-3);
		Phone.answer(1);
		Phone.talk();
		assertEquals(2, GameCanvas.scholarState);
		GameCanvas.iAttr[8][1] = 1;
		Phone.enter(-3);
		Phone.answer(0);
		Phone.talk();
		assertEquals(0, GameCanvas.iAttr[8][1]);
		assertEquals(4000, GameCanvas.jinQian);
		Phone.onMap();
	}
}
