import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

// Test helper: starts the game in MicroEmulator's headless emulator and presses its keys

final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;
	// GameCanvas's screen numbers
	static final int TITLE = 0, MAIN_MENU = 1, HELP = 4, INTRO_SCROLL = 11, PAUSE_MENU = 12,
			STATS = 13, MAP = 14, PLACE = 15, DAY = 16, ENDING = 17, INTRO = 18, OFFER = 19,
			SENDING = 20;
	static GameCanvas canvas;
	static volatile int paints;

	// starts the MIDlet as the emulator does, with an in-memory record store, up to the title
	static GameCanvas start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "ZWFRZMIDlet" });
		Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
		context.setAccessible(true);
		((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
				.getDisplayComponent().addDisplayRepaintListener(image -> paints++);
		await(() -> GameCanvas.screen == TITLE);
		settle();
		return canvas = ZWFRZMIDlet.midlet.canvas;
	}

	// from the title through the offer, with the billing stand-in set to paid
	static void unlock() {
		StoryLoader.paid = true;
		while (GameCanvas.screen != MAIN_MENU) {
			if (GameCanvas.screen == SENDING)
				settle();
			else
				press(SELECT);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(ZWFRZMIDlet.midlet).getDisplayAccess();
	}

	// down and up, then waits until the run loop has had a frame and painted after it
	static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
		settle();
	}

	static void settle() {
		int p = paints;
		await(() -> paints >= p + 4);
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static int pixel(int x, int y) {
		J2SEMutableImage shown = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage();
		return ((BufferedImage) shown.getImage()).getRGB(x, y) & 0xffffff;
	}

	// picks row index of the main or pause menu
	static void menu(int index) {
		while (canvas.menuIndex != index)
			press(DOWN);
		press(SELECT);
	}

	// a new game with a seeded random, from the main menu or the map: the intro scroll, the
	// prologue at -4, and day 1 on the map
	static void newGame() {
		canvas.random = new Random(2);
		if (GameCanvas.screen != MAIN_MENU) {
			onMap();
			press(LEFT_SOFT);
		}
		menu(0);
		assertEquals(INTRO_SCROLL, GameCanvas.screen);
		await(() -> GameCanvas.screen == PLACE);
		assertEquals(-4, GameCanvas.MapEvent);
		assertEquals(0, GameCanvas.gamePhase);
		talk();
		assertEquals(DAY, GameCanvas.screen);
		onMap();
	}

	// the merchant's cell -11 and the event's cell -12 each stand once on the map
	static void oneCellEachForTheItems() {
		for (int item = -12; item <= -11; item++) {
			int count = 0;
			for (int[] row : canvas.walkLayer)
				for (int cell : row)
					if (cell == item)
						count++;
			assertEquals(1, count);
		}
	}

	static void onMap() {
		await(() -> GameCanvas.screen == MAP && canvas.screenTick >= 5);
		settle();
	}

	// steps into a place as moveHero does
	static void enter(int event) {
		onMap();
		Display.getDisplay(ZWFRZMIDlet.midlet).callSerially(() -> {
			GameCanvas.MapEvent = event;
			canvas.changeScreen(PLACE);
		});
		await(() -> GameCanvas.screen == PLACE && canvas.screenTick >= 5);
	}

	// pages on until a question or a list shows, or the place is left
	static void talk() {
		await(() -> GameCanvas.screen != PLACE || canvas.screenTick >= 5);
		while (GameCanvas.screen == PLACE && GameCanvas.dialogState != 1
				&& GameCanvas.dialogState != 2)
			press(SELECT);
	}

	static void answer(int choice) {
		talk();
		while (GameCanvas.choice != choice)
			press(DOWN);
		press(SELECT);
	}

	// confirms row of an open list
	static void pick(int row) {
		while (GameCanvas.itemIndex != row)
			press(GameCanvas.itemIndex < row ? DOWN : UP);
		press(SELECT);
	}
}
