/*
 * Runs a 128×128 MIDP game on one Canvas. A Runnable loop advances the logic of the current
 * screen, asks for repaints and sleeps out each 30 ms frame, while paint draws whatever the static
 * screen value selects and keyPressed, on the event thread, changes the same static fields. Most
 * screen switches go through changeScreen, which clears the state of the screen being left and
 * loads the images of the new one; the map and location screens also swap image sets during their
 * first five ticks. Stats, the day, quest flags and item counts are static fields that the
 * location dialog handlers change, and saveGame and loadGame write and read them as ints in one
 * fixed order. A separate one-byte record keeps how many messages the offer screen has sent, and
 * that count decides whether the title leads to the main menu or to the intro.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: draws every screen, handles keys and keeps the save data

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Values of screen. SCREEN_START is only the starting value; on its first frame the run loop
	 * replaces it with the title.
	 */
	private static final int SCREEN_START = -100;
	private static final int SCREEN_TITLE = 0;
	private static final int SCREEN_MAIN_MENU = 1;
	private static final int SCREEN_INSTRUCTIONS = 4;
	private static final int SCREEN_EXIT = 6;
	private static final int SCREEN_INTRO_SCROLL = 11;
	private static final int SCREEN_PAUSE_MENU = 12;
	private static final int SCREEN_STATS = 13;
	private static final int SCREEN_GAMEPLAY = 14;
	private static final int SCREEN_LOCATION = 15;
	private static final int SCREEN_DAY_TRANSITION = 16;
	private static final int SCREEN_ENDING = 17;
	private static final int SCREEN_INTRO = 18;
	private static final int SCREEN_OFFER = 19;
	private static final int SCREEN_SENDING = 20;

	GameData gameData;
	Thread thread;
	Random random;
	/**
	 * Cells where walkLayer is 0, encoded as row * 100 + column. placeItems picks one of them each
	 * day to hold location -11.
	 */
	private Vector inItem;
	/**
	 * Cells where walkLayer is 2, in the same encoding. placeItems picks one of them each day to
	 * hold location -12.
	 */
	private Vector outItem;
	Vector helpLines = new Vector();
	static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private RecordStore saveStore = null;
	/**
	 * Target frame length in milliseconds; the run loop sleeps whatever part of it the frame's
	 * work did not use.
	 */
	long frameMillis = 30L;
	/**
	 * Frames since the last changeScreen. The gameplay and location screens use ticks 0 to 4 to
	 * unload and reload their images, and the intro scroll uses it as a timer.
	 */
	int screenTick = 0;
	long frameStart;
	final int lineHeight = FONT.getHeight();
	static int screen = SCREEN_START;
	/**
	 * Screen that was left by the last changeScreen; help and stats return to it on key 7.
	 */
	int prevScreen = SCREEN_START;
	/**
	 * Current location id, a negative value read from walkLayer. It is 0 while no location is open
	 * and starts at -4, so the first location after the intro scroll is -4 with gamePhase 0.
	 */
	static int MapEvent = -4;
	/**
	 * The five stats shown on the stats screen, holding their new-game values; resetGame sets the
	 * same numbers again.
	 */
	static int wenCai = 10;
	static int wuGong = 10;
	static int jinQian = 1000;
	static int haoGanDu = 50;
	static int tiLi = 100;
	/**
	 * 0 before the first day, 1 while days run, 2 for the ending reached through location -4, 3
	 * for the ending after day 30.
	 */
	static int gamePhase = 0;
	/**
	 * Raised at frame 3 of the day transition, and only in gamePhase 1.
	 */
	static int day = 0;
	/**
	 * Counted location visits on the current day; the day transition sets it back to 0.
	 */
	static int visitCount = 0;
	/**
	 * Screen position near which moveHero scrolls the view instead of moving the hero.
	 */
	final int heroCenterX;
	final int heroCenterY;
	int heroDir = 0;
	int heroStep = 0;
	/**
	 * heroFrameTable[heroDir][heroStep] is an index into heroFrames. moveHero uses heroDir 0 for
	 * up, 1 for right, 2 for down and 3 for left.
	 */
	int[][] heroFrameTable;
	/**
	 * heroX and heroY are screen coordinates. viewX and viewY are the map offsets, zero or
	 * negative, so a map x is heroX - viewX.
	 */
	int heroX;
	int heroY;
	int viewX;
	int viewY;
	/**
	 * View saved before each move; leaving a location puts viewX and viewY back to these values.
	 */
	int lastViewX;
	int lastViewY;
	boolean moving = false;
	/**
	 * groundLayer, objectLayer and coverLayer hold tile image index + 1, with 0 meaning nothing
	 * for objects and covers. In walkLayer 1 blocks movement, negative values are locations, and 0
	 * and 2 mark the cells where items may be placed.
	 */
	int[][] groundLayer;
	int[][] objectLayer;
	int[][] coverLayer;
	int[][] walkLayer;
	/**
	 * Raw code of the last key press. The run loop and handleAction read it and set it back to 0
	 * once it has been used.
	 */
	static int lastKey;
	static int gameAction;
	/**
	 * Index 2 is the sound label, rewritten when sound is toggled. PauseMenu is a separate array,
	 * so its own index 2 has to be set on its own.
	 */
	String[] MenuMain = { "开始游戏", "读取进度", "音效：开", "游戏帮助", "退出游戏" };
	String[] PauseMenu = { "重新游戏", MenuMain[1], MenuMain[2], MenuMain[3], "查看状态",
			MenuMain[4] };
	String helpText = "        少年你和青楼女子金莲相好，财主王员外也看上了金莲并想纳她为妾。你能够凑至足够的赎身钱，顺利地娶到金莲么？_      （自动保存前一天记录）__按键说明：_方向键或数字2、4、6、8键:四方向移动_中间确认键：对话_左软键:菜单/确定_右软键：取消";
	/**
	 * Item names, parallel to the rows of iAttr.
	 */
	static final String[] iName = { "精气丹", "十全粉", "断续膏", "六味散", "水粉", "锦囊",
			"红玉镯", "金凤钗", "夜明珠", "袜子", "羊皮卷", "诗集", "宋词集", "秘笈", "洗髓经",
			"金手指" };
	// price, count owned, effect
	static int[][] iAttr = { { 400, 0, 20 }, { 700, 0, 35 }, { 550, 0, 30 }, { 100, 0, -90 },
			{ 100, 0, 1 }, { 300, 0, 2 }, { 1000, 0, 5 }, { 1000, 0, 10 }, { 2000, 0, 20 },
			{ 100, 0, -10 }, { 500, 0 }, { 1000, 0, 10 }, { 3000, 0, 20 }, { 1000, 0, 10 },
			{ 3000, 0, 20 }, { 9999, 0 } };
	/**
	 * Full-screen picture of the current menu, title or ending. changeScreen loads it on entry to
	 * a screen and drops it on exit from one.
	 */
	Image background;
	Image[] groundTiles;
	Image[] objectTiles;
	Image[] coverTiles;
	Image[] heroFrames;
	Image[] portraits;
	Image[] heart;
	Image heroPortrait;
	Image topBar;
	Image sceneImage;
	Image sceneFigure;
	Image inviteFigure;
	Image driftingImage;
	Image DialogBox;
	Image selI;
	/**
	 * Current line of the location dialog, or of introLines while the intro screen is shown.
	 */
	static int lineIndex = 0;
	/**
	 * Chosen by drawTopPanel for each line to pick a label or a portrait.
	 */
	int speaker;
	/**
	 * Toggled on every location frame; it picks which half of selI is drawn as the continue
	 * marker.
	 */
	int blinkFrame = 0;
	/**
	 * Cursor row in ListItems, kept between 0 and the last row by keyPressed.
	 */
	static int itemIndex = 0;
	/**
	 * First of the four visible rows in the item list.
	 */
	int focusIndex = 0;
	/**
	 * Answer to the current two-way question, 0 or 1. The run loop reads it again once the dialog
	 * has ended.
	 */
	static int choice = 0;
	/**
	 * Cursor row in whichever menu is open; both menus share it.
	 */
	int menuIndex;
	/**
	 * Pixel offset of the help text, zero or negative.
	 */
	int helpScroll = 0;
	/**
	 * pageCount is the number of 7-character rows in the current plain line; pageIndex is the
	 * first row shown.
	 */
	int pageCount;
	int pageIndex = 0;
	/**
	 * 0 for a plain line, 1 while a question is shown, 2 while the item list is open, 5 after
	 * resting at location -1, which makes the run loop end the day.
	 */
	static int dialogState = 0;
	/**
	 * 0 before a bet at location -2, 1 after the dice have been rolled.
	 */
	static int diceState = 0;
	/**
	 * Popup flag and its frame counter; drawLocation hides the popup on the seventh paint.
	 */
	boolean showMessage = false;
	int messageTimer = 0;
	/**
	 * walkLayer value under the hero after the previous step, so that standing on a location tile
	 * does not enter it again until the hero steps off it.
	 */
	static int lastTile = 0;
	/**
	 * Frame counter for the day transition and the ending. It is saved, so a load resumes the
	 * transition at the frame it was saved at.
	 */
	int transitionFrame = 0;
	/**
	 * Encoded cells currently holding -11 and -12.
	 */
	static int inItemPos = 0;
	static int outItemPos = 0;
	/**
	 * List and rows that setChoiceData sets for the open item list; the Prices rows are the iAttr
	 * rows themselves.
	 */
	String[] ListItems;
	int[][] Prices;
	String message;
	String line1;
	String line2;
	/**
	 * Last random draw of locations -9 and -10.
	 */
	static int randomOutcome;
	/**
	 * Counts map frames and drives the moving drifting image and heart.
	 */
	int mapTick = 0;
	/**
	 * Quest flags that changeScreen advances when a location is left; all of them are saved.
	 */
	static int letterState = 0;
	static int die1 = 0;
	static int die2 = 0;
	static int die3 = 0;
	static int scholarState = 0;
	static int sealState = 0;
	static int loveState = 0;
	static int bonusState = 0;
	static int wuGongRewardPaid = 0;
	static int wenCaiRewardPaid = 0;
	/**
	 * The run loop waits until this is true before it starts.
	 */
	boolean visible = true;
	Player player;
	boolean soundOn = true;
	StoryLoader storyLoader;
	/**
	 * Number of messages sent successfully. It is stored in the "sms" record store; a count of 4
	 * or more sends the title straight to the main menu.
	 */
	byte unlockedChapters;
	boolean quitRequested;
	int frameCount = 0;
	final String[] introLines = { "    奴家自幼流落青楼,", "幸遇官人您来访...",
			"    奴家期盼着您来解救", "我小女子,只需要6元", "您就可永久拥有我哦!" };
	/**
	 * Created on first use by getMapData and shared by every canvas.
	 */
	static MapData mapData;

	public GameCanvas(ZWFRZMIDlet midlet) {
		// construct canvas
		setFullScreenMode(true);
		storyLoader = new StoryLoader(midlet, "/game.png");
		// Reads the sent-message count first, since it decides where the title leads.
		loadSettings();
		gameData = new GameData();
		random = new Random();
		inItem = new Vector();
		outItem = new Vector();
		selI = GameData.loadCursor();
		topBar = GameData.loadTopBar();
		heroCenterX = 64;
		heroCenterY = 64;
		groundLayer = getMapData().groundLayer;
		objectLayer = getMapData().objectLayer;
		coverLayer = getMapData().coverLayer;
		walkLayer = getMapData().walkLayer;
		heroFrameTable = getMapData().heroFrameTable;
		// Wraps the help text to 125 pixels, the width drawScrollText uses.
		helpLines = wrapText(FONT, helpText, 125);

		// map positions are stored as row * 100 + column
		for (int i = 0; i < walkLayer.length; i++) {
			// Rows are taken to have the length of row 1, so the map needs at least two rows of
			// equal length. The encoding needs fewer than 100 columns: row 3, column 12 becomes
			// 312, and placeItems splits that back with / and %.
			for (int j = 0; j < walkLayer[1].length; j++) {
				if (walkLayer[i][j] == 0)
					inItem.addElement(new Integer(i * 100 + j));
			}
		}
		for (int i = 0; i < walkLayer.length; i++) {
			for (int j = 0; j < walkLayer[1].length; j++) {
				if (walkLayer[i][j] == 2)
					outItem.addElement(new Integer(i * 100 + j));
			}
		}
	}

	/**
	 * Starts the run thread on the first show only; later shows just resume drawing. moving is
	 * cleared so that a key held while hidden does not keep the hero walking.
	 */
	protected final void showNotify() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		visible = true;
		moving = false;
	}

	protected final void hideNotify() {
		visible = false;
		moving = false;
	}

	/**
	 * Closes any player and, if sound is on, makes a new one from the MIDI resource and starts it
	 * from the beginning; MMAPI treats a loop count of -1 as endless. With sound off, closing the
	 * player is how the music stops.
	 */
	private void playMusic(int loop) {
		try {
			if (soundOn) {
				if (player != null)
					player.close();
				player = null;
				InputStream is = getClass().getResourceAsStream("/res/menu.mid");
				while (player == null) {
					player = Manager.createPlayer(is, "audio/midi");
				}
				player.realize();
				player.setLoopCount(loop);
				player.start();
			} else {
				if (player != null)
					player.close();
				player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawIntroText(Graphics g) {
		g.drawImage(background, 64, 64, 3);
		g.drawImage(DialogBox, 0, 128, 4 | 32);
		if (lineIndex == 0) {
			line1 = introLines[lineIndex];
			line2 = introLines[lineIndex + 1];
		} else if (lineIndex == 1) {
			line1 = introLines[lineIndex + 1];
			line2 = introLines[lineIndex + 2];
		} else {
			line1 = introLines[lineIndex + 2];
			line2 = "";
		}
		if (frameCount < 10) {
			g.setClip(5, 128 - DialogBox.getHeight() + 4, FONT.getHeight() * frameCount,
					FONT.getHeight());
			g.drawString(line1, 5, 128 - DialogBox.getHeight() + 4,
					Graphics.TOP | Graphics.LEFT);
			frameCount++;
		} else if (frameCount < 20) {
			g.drawString(line1, 5, 128 - DialogBox.getHeight() + 4,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(5, 128 - DialogBox.getHeight() + 4 + FONT.getHeight()
					+ 2, FONT.getHeight() * (frameCount - 10), FONT.getHeight());
			g.drawString(line2, 5, 128 - DialogBox.getHeight() + 4
					+ FONT.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
			frameCount++;
		} else {
			if (lineIndex == 2)
				lineIndex++;
			g.drawString(line1, 5, 128 - DialogBox.getHeight() + 4,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(line2, 5, 128 - DialogBox.getHeight() + 4
					+ FONT.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
		}
		// drawIntroText changes the clip, so it puts the full-screen clip back.
		g.setClip(0, 0, 128, 128);
	}

	// Draws the current screen
	protected final void paint(Graphics g) {
		// Several draw methods leave a smaller clip behind, so each frame starts with the full
		// screen cleared to black. Any exception is caught below, so a missing image during a
		// switch only blanks that frame.
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setFont(FONT);
		try {
			switch (screen) {

				case SCREEN_TITLE:
					drawTitle(g);
					break;
				case SCREEN_MAIN_MENU:
					drawMenu(g, MenuMain);
					break;
				case SCREEN_INSTRUCTIONS:
					drawScrollText(g, 5, 125);
					break;
				case SCREEN_INTRO_SCROLL:
					drawCenteredLines(g, new String[] {
							"你和龙凤楼的",
							"青楼女子金莲",
							"产生了感情。",
							"你决定为她赎",
							"身并娶她过门。" });
					// The same bar is drawn at the top and bottom, anchored TOP|LEFT and
					// BOTTOM|LEFT.
					g.drawImage(topBar, 0, 0, 4 | 16);
					g.drawImage(topBar, 0, 128, 32 | 4);
					break;
				case SCREEN_PAUSE_MENU:
					drawMenu(g, PauseMenu);
					g.setColor(0);
					g.setFont(FONT);
					// Label for key 7, which the run loop uses to go back to the map.
					g.drawString("回游戏", 127, 127, 8 | 32);
					break;
				case SCREEN_STATS:
					drawTextMenu(g, new String[] { "文才：      "
							+ wenCai, "武功：      " + wuGong, "金钱：      "
							+ jinQian, "好感度：    " + haoGanDu, "体力：      "
							+ tiLi });
					break;
				case SCREEN_GAMEPLAY:
					// While screenTick is below 5 the run loop is still swapping images, so only
					// the loading text is drawn.
					if (screenTick < 5)
						drawLoading(g);
					else
						drawMap(g);
					break;
				case SCREEN_LOCATION:
					if (screenTick < 5)
						drawLoading(g);
					else {
						drawLocation(g, MapEvent);
					}
					break;
				case SCREEN_DAY_TRANSITION:
					drawDayTransition(g);
					break;
				case SCREEN_ENDING:
					drawEnding(g);
					break;
				case SCREEN_INTRO:
					drawIntroText(g);
					break;
				// The offer screen loads nothing: background and DialogBox remain from the intro
				// screen, and only leaving the offer screen drops them.
				case SCREEN_OFFER:
					g.drawImage(background, 64, 64, 3);
					g.drawImage(DialogBox, 0, 128, 4 | 32);
					g.setColor(0);
					g.drawString("您就可永久拥有我哦!", 5,
							128 - DialogBox.getHeight() + 4, Graphics.TOP
									| Graphics.LEFT);
					g.drawString("立刻拥有", 5, 123, Graphics.BOTTOM | Graphics.LEFT);
					break;
				case SCREEN_SENDING:
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					g.setColor(0xffffff);
					g.drawString("系统将四次发送文字短", 64, 30,
							Graphics.HCENTER | Graphics.TOP);
					g.drawString("信,请连续按'确定'键，", 64, 50,
							Graphics.HCENTER | Graphics.TOP);
					g.drawString("即可开始精彩游戏，要", 64, 70,
							Graphics.HCENTER | Graphics.TOP);
					g.drawString("有耐心哦！", 64, 90,
							Graphics.HCENTER | Graphics.TOP);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Four white copies shifted by one pixel, then black on top, give black text with a white
	 * outline.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y,
			int anchor) {
		g.setColor(0xffffff);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(0);
		g.drawString(text, x, y, anchor);
	}

	private void drawTitle(Graphics g) {
		g.drawImage(background, 64, 64, Graphics.HCENTER | Graphics.VCENTER);

		g.setColor(0);
		// frameCount runs from 0 to 100 in the run loop, so the prompt disappears on one frame in
		// five.
		if (frameCount % 5 != 0) {
			drawOutlinedText(g, "按任意键开始", 64, 88,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Rows sit at (lineHeight + 2) * (i + 1). The cursor is the right half of selI drawn with
	 * transform 6 (Sprite.TRANS_ROT270) at the y of row menuIndex, centred on the font height.
	 */
	private void drawMenu(Graphics g, String[] menu) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(background, 64, 64, 3);
		g.setFont(FONT);
		for (int i = 0; i < menu.length; i++) {
			g.setColor(0);
			g.drawString(menu[i], 64, (lineHeight + 2)
					* (i + 1), Graphics.HCENTER | Graphics.TOP);
		}
		g.drawRegion(selI, selI.getWidth() >> 1, 0, selI.getWidth() >> 1,
				selI.getHeight(), 6, (128 - 6 * lineHeight) / 2,
				(lineHeight + 2) * (menuIndex + 1) + (FONT.getHeight() - selI.getHeight())
						/ 2 - 3, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.setFont(FONT);
		g.drawString("确定", 1, 127, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void drawTextMenu(Graphics g, String[] content) {
		g.drawImage(background, 64, 64, 3);
		g.setFont(FONT);
		for (int i = 0; i < content.length; i++) {
			g.setColor(0);
			// Rows are spaced lineHeight + 6 apart and start at a fixed x, so the values line up
			// in a column.
			g.drawString(content[i], (128 - 4 * lineHeight) / 2,
					(lineHeight + 6) * (i + 1), Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0);
		g.drawString("返回", 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draws helpLines with baselines rowHeight apart, shifted by helpScroll and clipped above the
	 * bottom label. keyPressed changes helpScroll in steps of 20 pixels but only bounds it at the
	 * top, so the lower bound is applied here at paint time.
	 */
	private void drawScrollText(Graphics g, int startY, int totalWidth) {
		int spacing = 3;
		int fontHeight = g.getFont().getHeight();
		int rowHeight = fontHeight + spacing;
		int visibleRows = (128 - startY - lineHeight - 2) / rowHeight;

		// Ensure the scroll offset stays within bounds
		if (helpScroll > 0)
			helpScroll = 0;
		// With 10 lines, rowHeight 15 and 7 visible rows, the lowest offset is -45, which puts the
		// last line on the last visible row.
		if (helpScroll < -(helpLines.size() - visibleRows) * rowHeight)
			helpScroll = -(helpLines.size() - visibleRows) * rowHeight;

		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(background, 64, 64, 3);
		g.setClip((128 - totalWidth) / 2, startY, totalWidth, 128 - startY
				- lineHeight - 2);
		g.setFont(FONT);

		for (int i = 0; i < helpLines.size(); i++) {
			g.drawString((String) helpLines.elementAt(i), (128 - totalWidth) / 2,
					startY + 2 + helpScroll + rowHeight * (i + 1), Graphics.BASELINE
							| Graphics.LEFT);
		}

		g.setColor(0);
		g.setClip(0, 0, 128, 128);
		g.drawString("返回", 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// splits the text at "_" and wherever a line would get wider than len
	private static Vector wrapText(Font font, String newtext, int len) {
		Vector v = new Vector();
		String Newline = "_";
		v.removeAllElements();
		int start = 0;
		int valid = 0;
		for (int index = 0; index < newtext.length(); index++) {
			valid++;
			if ((index >= newtext.length() - 1)
					|| (newtext.substring(index, index + 1).equals(Newline))
					|| (font.substringWidth(newtext, start, valid) > len)) {
				int end;
				if (index >= newtext.length() - 1) {
					end = index + 1;
				} else
					end = index;
				String line = newtext.substring(start, end);
				v.addElement(line);
				if (newtext.substring(index, index + 1).equals(Newline))
					start = index + 1;
				else
					start = index;
				valid = 1;
			}
		}
		return v;
	}

	/**
	 * Centres the lines in the 80-pixel band below the top bar: five lines with a 12-pixel font
	 * start at (80 - 60) / 2 = 10 below the bar.
	 */
	private void drawCenteredLines(Graphics g, String[] creditLines) {
		g.setColor(216, 216, 216);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0);
		g.setFont(FONT);
		for (int i = 0; i < creditLines.length; i++) {
			g.drawString(
					creditLines[i],
					64,
					(80 - creditLines.length * FONT.getHeight()) / 2
							+ topBar.getHeight() + lineHeight * i,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Draws 5 rows by 8 columns of 16-pixel tiles below the top bar. The view offset gives the
	 * first tile: viewX -64 gives column 4. With viewX between -192 and 0 and viewY between -240
	 * and 0, this reaches at most column 19 and row 19 of the 20×20 map. Tiles are drawn in the
	 * order ground, objects, hero, covers, so cover tiles hide the hero.
	 */
	private void drawMap(Graphics g) {
		g.translate(0, topBar.getHeight());
		int j = -viewX / 16, i = -viewY / 16;
		for (int k = 0; k < 5; k++) {
			for (int l = 0; l < 8; l++) {
				g.drawImage(groundTiles[groundLayer[k + i][l + j] - 1], 16 * l, 16 * k,
						4 | 16);
				if (objectLayer[k + i][l + j] > 0) {
					g.drawImage(objectTiles[objectLayer[k + i][l + j] - 1], 16 * l, 16 * k, 20);
				}
			}
		}
		// Anchor 36 is BOTTOM|LEFT, so the frame's bottom edge sits 8 pixels above heroY.
		g.drawImage(heroFrames[heroFrameTable[heroDir][heroStep]], heroX, heroY - 8, 36);
		for (int k = 0; k < 5; k++) {
			for (int l = 0; l < 8; l++) {
				if (coverLayer[k + i][l + j] > 0) {
					g.drawImage(coverTiles[coverLayer[k + i][l + j] - 1], 16 * l, 16 * k, 20);
				}
			}
		}
		// -j * 16 turns a map x into a screen x. The image moves left 2 pixels per tick and starts
		// over every 227 ticks: at tick 100 it is at map x 352 - 200 = 152.
		g.drawImage(driftingImage, -j * 16 + 176 * 2 - mapTick * 2 % 454, -i
				* 16 + 160, 20);
		// The frame changes every 6 ticks. The heart moves 3 pixels right and 3 up per tick and
		// starts over every 108 ticks, since 324 / 3 = 108.
		g.drawImage(heart[mapTick / 6 % 2], -j * 16 + 64
				+ mapTick * 3 % 324, -i * 16 + 320
				- mapTick * 3 % 324, 20);
		// The translation is undone so that the bars and status text use screen coordinates.
		g.translate(0, -topBar.getHeight());
		g.drawImage(topBar, 0, 0, 20);
		g.drawImage(topBar, 0, 128, 36);
		g.setColor(0);
		g.setFont(FONT);
		g.drawString("金:" + jinQian, 64, 2, 20);
		g.drawString("体力:" + tiLi, 4, 2, 20);
		g.drawString("第" + day + "天", 124, 126, 40);
		g.drawString("菜单", 4, 127, 36);
	}

	private void drawLocation(Graphics g, int destination) {
		// Shifts the panel, list and popup below the top bar.
		g.translate(0, topBar.getHeight());
		drawTopPanel(g);

		if (dialogState == 2) {
			// Rebuilt on every paint while the list is open, so ListItems always matches MapEvent.
			setChoiceData();
			drawItemList(g);
		}
		drawDialog(g);

		if (showMessage) {
			messageTimer++;
			if (messageTimer > 6) {
				messageTimer = 0;
				showMessage = false;
			}
			drawMessage(g);
		}
		g.translate(0, -topBar.getHeight());
		g.drawImage(topBar, 0, 0, 4 | 16);
		g.drawImage(topBar, 0, 128, 36);
		g.setColor(0);
		g.setFont(FONT);
		g.drawString("地点:" + GameData.getLocationName(destination), 4, 2, 20);
		// The day is shown only while days run, which leaves it off the opening visit and the
		// final visit.
		if (gamePhase == 1)
			g.drawString("第" + day + "天", 4, 126, 36);
	}

	private void drawTopPanel(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 80);
		g.drawImage(sceneImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
		// No figure at -1, -9 and -11. At -4 one specific line swaps in inviteFigure.
		if (MapEvent != -1 && MapEvent != -9 && MapEvent != -11) {
			if (MapEvent == -4
					&& GameData.getDialogLines(-4)[lineIndex].equals("随我到屋里去吧～～～"))
				g.drawImage(inviteFigure, 128, 0, Graphics.TOP | Graphics.RIGHT);
			else
				g.drawImage(sceneFigure, 128, 0, Graphics.TOP | Graphics.RIGHT);
		}
		// DialogBox is anchored at its bottom edge at y 80, so 80 minus its height is the top of
		// the text area used by drawDialog.
		g.drawImage(DialogBox, 0, 80, 4 | 32);
		// After day 30 every line uses speaker 10. 100 and 50 draw text labels, 10 draws
		// heroPortrait, and any other value indexes portraits.
		if (day <= 30)
			speaker = GameData.getSpeakers(MapEvent)[lineIndex];
		else
			speaker = 10;
		if (speaker == 100) {
			g.setColor(0);
			g.setFont(FONT);
			g.drawString("旁白:", 3, 80 - DialogBox.getHeight() + 4,
					Graphics.TOP | Graphics.LEFT);
		} else if (speaker == 50) {
			g.setColor(0);
			g.setFont(FONT);
			g.drawString("混混:", 3, 80 - DialogBox.getHeight() + 4,
					Graphics.TOP | Graphics.LEFT);
		} else if (speaker == 10) {
			g.drawImage(heroPortrait, 0, 79, 4 | 32);
		} else {
			g.drawImage(portraits[speaker], 0, 79, 4 | 32);
		}

	}

	// Items offered at the current location
	private void setChoiceData() {
		switch (MapEvent) {
			case -11:
				ListItems = new String[] { iName[2], iName[3], iName[7],
						iName[8], iName[9], iName[10], iName[11],
						iName[12], iName[13], iName[14], iName[15] };
				Prices = new int[][] { iAttr[2], iAttr[3], iAttr[7],
						iAttr[8], iAttr[9], iAttr[10], iAttr[11],
						iAttr[12], iAttr[13], iAttr[14], iAttr[15] };
				break;
			case -7:
				ListItems = new String[] { iName[0], iName[1] };
				Prices = new int[][] { iAttr[0], iAttr[1] };
				break;
			case -4:
				ListItems = new String[] { iName[4], iName[5], iName[6],
						iName[7], iName[8], iName[9] };
				Prices = new int[][] { iAttr[4], iAttr[5], iAttr[6],
						iAttr[7], iAttr[8], iAttr[9] };
				break;
			case -3:
				ListItems = new String[] { iName[4], iName[5], iName[6] };
				Prices = new int[][] { iAttr[4], iAttr[5], iAttr[6] };
				break;
			case -1:
				ListItems = iName;
				Prices = iAttr;
				break;
			default:
				break;
		}
	}

	private void drawItemList(Graphics g) {
		g.setColor(216, 216, 216);
		// The panel holds a header row plus four item rows.
		g.fillRect(10, 3, 108, 3 + FONT.getHeight() + 4 + lineHeight * 4);
		g.setColor(143, 143, 143);
		g.drawRect(10, 3, 108, 3 + FONT.getHeight() + 4 + lineHeight * 4);
		g.drawLine(10, 3 + FONT.getHeight() + 2, 118, 3 + FONT.getHeight() + 2);
		// focusIndex is the first of four visible rows and follows itemIndex so the cursor stays in
		// view. Example: itemIndex 5 with focusIndex 0 gives focusIndex 2, showing rows 2-5.
		if (itemIndex < focusIndex) {
			focusIndex = itemIndex;
		} else if (focusIndex < itemIndex - 3)
			focusIndex = itemIndex - 3;
		g.setColor(0);
		g.setFont(FONT);
		g.drawString("名称", 20, 5, Graphics.TOP | Graphics.LEFT);
		// Shops show the price, column 0. At -4, where items are given, and at -1, where they are
		// used, the owned count, column 1, is shown.
		g.drawString(
				MapEvent != -4 && MapEvent != -1 ? "价格" : "数量",
				118 - FONT.getHeight() * 2 - 10, 5, Graphics.TOP
						| Graphics.LEFT);
		// Shows at most four rows, starting at focusIndex.
		for (int j = 0; j < (ListItems.length < 4 ? ListItems.length : 4); j++) {
			g.drawString(ListItems[j + focusIndex], 20, 3 + FONT.getHeight() + 4
					+ j * lineHeight, Graphics.TOP | Graphics.LEFT);
			g.drawString(String.valueOf(Prices[j + focusIndex]
					[(MapEvent != -4 && MapEvent != -1) ? 0 : 1]),
					108, 3 + FONT.getHeight() + 4 + j * lineHeight,
					Graphics.TOP | Graphics.RIGHT);
		}
		g.drawRegion(selI, selI.getWidth() >> 1, 0, selI.getWidth() >> 1,
				selI.getHeight(), 6, 12, 3 + FONT.getHeight() + 4
						+ (FONT.getHeight() - selI.getHeight()) / 2
						+ (itemIndex - focusIndex) * lineHeight,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Lays the message out six characters per row, one character per lineHeight-wide cell: 14
	 * characters make 14 / 6 + 1 = 3 rows. The box is sized at 20 pixels per row and raised 20
	 * pixels above the centre of the 80-pixel panel.
	 */
	private void drawMessage(Graphics g) {
		int lines = message.length() / 6 + 1;
		g.setColor(216, 216, 216);
		g.fillRect(4, (80 - lines * 20 - 4) / 2 - 20, 120, lines * 20 + 4);
		g.setColor(143, 143, 143);
		g.drawRect(4, (80 - lines * 20 - 4) / 2 - 20, 120, lines * 20 + 4);
		g.setColor(0);
		g.setFont(FONT);
		for (int j = 0; j < message.length(); j++) {
			g.drawString(
					message.substring(j, j + 1),
					6 + lineHeight * (j % 6),
					(80 - lines * lineHeight - 4) / 2 + 2 + (j / 6)
							* lineHeight - 20, Graphics.TOP
							| Graphics.LEFT);
		}
	}

	private void drawDialog(Graphics g) {
		g.setFont(FONT);
		// a line starting with "_" is a question with two answers
		if (GameData.getDialogLines(MapEvent)[lineIndex].substring(0, 1).equals("_")) {
			dialogState = 1;
			// secondMark ends as the index of the second "_", or the line length if there is none.
			// In that case the whole line, leading "_" included, is drawn as one row.
			int secondMark = 0;
			for (int i = 1; i < GameData.getDialogLines(MapEvent)[lineIndex].length(); i++) {
				if (GameData.getDialogLines(MapEvent)[lineIndex].substring(i, i + 1).equals("_")) {
					secondMark = i;
					break;
				} else
					secondMark = GameData.getDialogLines(MapEvent)[lineIndex].length();
			}
			g.setColor(0);
			if (secondMark < GameData.getDialogLines(MapEvent)[lineIndex].length()) {
				// For "_去_不去", secondMark is 2, so line1 is "去" and line2 is "不去". The cursor
				// below moves down by one font height plus 2 for choice 1.
				line1 = GameData.getDialogLines(MapEvent)[lineIndex].substring(1, secondMark);
				line2 = GameData.getDialogLines(MapEvent)[lineIndex].substring(secondMark + 1,
						GameData.getDialogLines(MapEvent)[lineIndex].length());
				g.drawString(line1, heroPortrait.getWidth() + 5, 80
						- DialogBox.getHeight() + 4, 20);
				g.drawString(line2, heroPortrait.getWidth() + 5, 80
						- DialogBox.getHeight() + 4 + FONT.getHeight() + 2,
						20);
				if (dialogState < 2) {
					g.drawRegion(selI, selI.getWidth() >> 1, 0,
							selI.getWidth() >> 1, selI.getHeight(), 6,
							heroPortrait.getWidth() + 1, 80 - DialogBox.getHeight()
									+ 2
									+ (FONT.getHeight() - selI.getHeight()) / 2
									+ choice * (FONT.getHeight() + 2), 20);
				}
			} else {
				g.drawString(GameData.getDialogLines(MapEvent)[lineIndex], heroPortrait.getWidth() + 5,
						80 - DialogBox.getHeight() + 4, 20);
				if (dialogState < 2) {
					g.drawRegion(selI, selI.getWidth() >> 1, 0,
							selI.getWidth() >> 1, selI.getHeight(), 6,
							heroPortrait.getWidth() + 1, 80 - DialogBox.getHeight()
									+ 2 + (FONT.getHeight() - selI.getHeight())
									/ 2, 20);
				}
			}
		} else {
			// Blinking continue marker, anchored HCENTER|BOTTOM (33) at the bottom of the panel.
			if (dialogState < 2)
				g.drawRegion(selI, blinkFrame * (selI.getWidth() >> 1), 0,
						selI.getWidth() >> 1, selI.getHeight(), 0, 64, 79, 33);
			// seven characters per row, two rows per page
			if ((GameData.getDialogLines(MapEvent)[lineIndex].length() % 7) > 0) {
				// A 20-character line gives pageCount 3. At pageIndex 0, 3 - 0 > 2, so two full
				// rows (characters 0–13) are drawn. Key 5 then moves pageIndex to 2, and the
				// branch below draws characters 14–19.
				pageCount = GameData.getDialogLines(MapEvent)[lineIndex].length() / 7 + 1;
			} else
				pageCount = GameData.getDialogLines(MapEvent)[lineIndex].length() / 7;
			if (pageCount - pageIndex > 2) {
				line1 = GameData.getDialogLines(MapEvent)[lineIndex].substring(pageIndex * 7, (pageIndex + 1) * 7);
				line2 = GameData.getDialogLines(MapEvent)[lineIndex].substring((pageIndex + 1) * 7,
						(pageIndex + 2) * 7);
				g.drawString(line1, heroPortrait.getWidth() + 3, 80
						- DialogBox.getHeight() + 4, 20);
				g.drawString(line2, heroPortrait.getWidth() + 3, 80
						- DialogBox.getHeight() + 4 + FONT.getHeight() + 2,
						20);
			} else {
				// At most 14 characters are left here, since pageCount - pageIndex is at most 2.
				// They are drawn one by one, 7 to a row and 12 pixels apart.
				line1 = GameData.getDialogLines(MapEvent)[lineIndex].substring(pageIndex * 7,
						GameData.getDialogLines(MapEvent)[lineIndex].length());
				for (int i = 0; i < line1.length(); i++) {
					g.drawString(line1.substring(i, i + 1), heroPortrait.getWidth() + 3
							+ 12 * (i % 7), 80 - DialogBox.getHeight() + 4
							+ (i / 7) * (FONT.getHeight() + 2), 20);
				}
			}
		}
	}

	/**
	 * Frames 0–8 grow a black square in each 16-pixel cell by 2 pixels per frame until 17 pixels
	 * cover the screen. Frames 9–25 show the day text. After that the new day starts. Each call
	 * moves transitionFrame by one, so the steps follow the paint rate.
	 */
	private void drawDayTransition(Graphics g) {
		if (transitionFrame < 9) {
			if (transitionFrame == 3) {
				if (gamePhase == 1)
					day++;
			}
			// Yesterday's item cells are cleared so that only the cells placed at frame 10 hold
			// items.
			walkLayer[inItemPos / 100][inItemPos % 100] = 0;
			walkLayer[outItemPos / 100][outItemPos % 100] = 0;
			g.setColor(0);
			for (int i1 = 0; i1 < 8; i1++) {
				for (int j1 = 0; j1 < 8; j1++) {
					g.fillRect(j1 * 16, i1 * 16, transitionFrame * 2 + 1, transitionFrame * 2 + 1);
				}
			}
			transitionFrame++;
		}

		else if (transitionFrame <= 25) {
			// The day was already raised at frame 3, so the save records the new day at frame 10.
			// Loading resumes here and does not raise the day again. No items are placed for day
			// 30 or later.
			if (transitionFrame == 10) {
				if (day <= 29) {
					try {
						saveGame();
					} catch (Exception e) {
						e.printStackTrace();
					}
					placeItems();
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(255, 255, 255);
			g.setFont(FONT);
			if (gamePhase == 1) {
				if (day % 7 == 0) {
					g.drawString("一周过去了，", 64, 64 - FONT.getHeight() - 2,
							Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("得去龙凤楼见", 64, 64,
							Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("见金莲了！", 64, 64 + FONT.getHeight() + 2,
							Graphics.BOTTOM | Graphics.HCENTER);

				} else if (day == 30) {
					g.drawString("得去龙凤楼见，", 64, 64 - FONT.getHeight() - 2,
							Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("见金莲了！", 64, 64,
							Graphics.BOTTOM | Graphics.HCENTER);
				} else if (day <= 30) {
					// Counts down including today: on day 5 it shows 26.
					g.drawString("还有" + (30 - day + 1) + "天", 64, 64,
							Graphics.BOTTOM | Graphics.HCENTER);
				} else if (day > 30) {
					g.drawString("一个月过去了", 64, 64,
							Graphics.BOTTOM | Graphics.HCENTER);
				}

			}
			transitionFrame++;
		} else {
			// Every new day starts with the hero and the view at fixed values. After day 30 the
			// game goes straight to location -1 with gamePhase 3, and the end of that dialog leads
			// to the ending screen.
			if (day <= 30) {
				// The hero and the view start at fixed positions, the same as a just-left location
				// restores via lastViewX and lastViewY.
				visitCount = 0;
				heroX = 80;
				heroY = 64;
				viewX = -192;
				viewY = -176;
				lastViewX = -192;
				lastViewY = -176;
				heroDir = 2;
				heroStep = 0;
				changeScreen(SCREEN_GAMEPLAY);
			} else if (day > 30) {
				gamePhase = 3;
				MapEvent = -1;
				changeScreen(SCREEN_LOCATION);
			}

		}
	}

	/**
	 * Turns a random candidate such as 312 into row 3, column 12 and writes the location id there.
	 * Both lists must be non-empty, since their sizes are the divisors.
	 */
	private void placeItems() {
		int randomIndex = Math.abs(random.nextInt()) % inItem.size();
		inItemPos = Integer.parseInt(inItem.elementAt(randomIndex).toString());
		walkLayer[inItemPos / 100][inItemPos % 100] = -11;
		int randomB = Math.abs(random.nextInt()) % outItem.size();
		outItemPos = Integer.parseInt(outItem.elementAt(randomB).toString());
		walkLayer[outItemPos / 100][outItemPos % 100] = -12;
	}

	private void drawEnding(Graphics g) {
		// Frames 0–7 grow a black square in each cell by one pixel per frame. Map and location
		// images are dropped at frame 0 and the ending image loaded at frame 6, before the text is
		// drawn from frame 8 on.
		if (transitionFrame < 8) {
			g.setColor(0);
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					g.fillRect(j * 16, i * 16, transitionFrame + 1, transitionFrame + 1);
				}
			}
			if (transitionFrame == 0) {
				releaseImages();
			}
			if (transitionFrame == 6) {
				background = GameData.loadEndingImage();
			}
			transitionFrame++;
			return;
		}
		g.drawImage(background, 0, 0, 20);
		String[] lines = GameData.getEndingText();
		g.setColor(0);
		g.setFont(FONT);
		for (int i = 0; i < lines.length; i++) {
			// Anchor 17 is TOP|HCENTER, so the lines are centred from y 38 down.
			g.drawString(lines[i], 64, 38 + lineHeight * i, 17);
		}
		g.drawString("菜单", 4, 127, 36);
	}

	private static void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setColor(255, 255, 255);
		g.setFont(FONT);
		g.drawString("读取中......", 64, 64,
				Graphics.BOTTOM | Graphics.HCENTER);
	}

	public final void run() {
		try {
			// Waits for the first showNotify, so no frame runs before the canvas is visible.
			while (!visible) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Logic for each screen runs once per frame here; drawing happens in paint.
			while (Thread.currentThread() == thread) {
				frameStart = System.currentTimeMillis();
				switch (screen) {
					case SCREEN_START:
						changeScreen(SCREEN_TITLE);
						break;
					case SCREEN_TITLE:
						// Keeps frameCount between 0 and 100 for the blink in drawTitle.
						frameCount++;
						if (frameCount > 100) {
							frameCount = 0;
						}
						break;
					case SCREEN_INSTRUCTIONS:
						// Key 7 is also handled in keyPressed; lastKey is cleared here so the
						// switch happens once.
						if (Math.abs(lastKey) == 7) {
							helpScroll = 0;
							lastKey = 0;
							changeScreen(prevScreen);
						}
						break;
					case SCREEN_EXIT:
						ZWFRZMIDlet.quitApp();
						break;
					case SCREEN_INTRO_SCROLL:
						// The intro text stays up for about 31 frames, then location -4 opens with
						// gamePhase 0.
						if (screenTick > 30) {
							changeScreen(SCREEN_LOCATION);
						}
						screenTick++;
						break;
					case SCREEN_PAUSE_MENU:
						if (Math.abs(lastKey) == 7) {
							lastKey = 0;
							// Music restarts from the beginning on the way back to the map.
							playMusic(-1);
							changeScreen(SCREEN_GAMEPLAY);
						}
						break;
					case SCREEN_STATS:
						if (Math.abs(lastKey) == 7) {
							// prevScreen is the pause menu, since stats is only opened from there.
							changeScreen(prevScreen);
						}
						break;
					case SCREEN_GAMEPLAY:
						// Images are dropped at screenTick 0 and reloaded at screenTick 4. paint
						// shows the loading text while screenTick is below 5, so old and new sets
						// are never held together.
						if (screenTick < 5) {
							if (screenTick == 0) {
								releaseImages();
							}
							if (screenTick == 4) {
								objectTiles = GameData.loadObjectTiles();
								groundTiles = GameData.loadGroundTiles();
								heroFrames = GameData.loadHeroFrames();
								coverTiles = GameData.loadCoverTiles();
								driftingImage = GameData.loadDriftingImage();
								heart = GameData.loadFlyingFrames();
							}
							screenTick++;
						}
						// Keeps counting during the loading ticks too, so the drifting image and
						// heart start partway along their paths.
						mapTick++;
						// 菜单
						if (Math.abs(lastKey) == 6) {
							lastKey = 0;
							changeScreen(SCREEN_PAUSE_MENU);
						}
						// Called every frame, but it only moves while a direction key is held.
						moveHero();
						break;
					case SCREEN_LOCATION:
						if (screenTick < 5) {
							if (screenTick == 0) {
								releaseImages();
							}
							if (screenTick == 4) {
								// inviteFigure is loaded only for -4, the one location that draws
								// it.
								portraits = GameData.loadPortraits();
								heroPortrait = GameData.loadDefaultPortrait();
								sceneImage = GameData.loadSceneImage(MapEvent);
								sceneFigure = GameData.loadSceneFigure(MapEvent);
								DialogBox = GameData.loadDialogBox();
								if (MapEvent == -4)
									inviteFigure = GameData.loadInviteFigure();
							}
							screenTick++;
						}
						blinkFrame = (blinkFrame == 0 ? 1 : 0);
						// When a location's lines run out: gamePhase 0 starts day 1. gamePhase 1
						// counts the visit, except for choice 1 at the listed places. It then ends
						// the game on no stamina, starts the gamePhase 2 ending, or returns to the
						// map. The day ends after the third counted visit or a rest. gamePhase 3
						// shows the ending.
						if (lineIndex >= GameData.getDialogLines(MapEvent).length) {
							if (gamePhase == 0) {
								gamePhase = 1;
								changeScreen(SCREEN_DAY_TRANSITION);
							} else if (gamePhase == 1) {
								// A visit to these places with choice 1 on the last question is
								// not counted toward the three a day.
								if (!(choice == 1 && (MapEvent == -6
										|| MapEvent == -7 || MapEvent == -3
										|| MapEvent == -2 || MapEvent == -4 || MapEvent == -10))) {
									visitCount++;
								}
								if (tiLi <= 0)
									changeScreen(SCREEN_ENDING);
								else if (MapEvent == -4 && haoGanDu >= 100
										&& jinQian >= 10000 && choice == 0) {
									gamePhase = 2;
									changeScreen(SCREEN_ENDING);
								}

								else if (dialogState != 5
										&& visitCount <= 2)
									changeScreen(SCREEN_GAMEPLAY);
								else {
									changeScreen(SCREEN_DAY_TRANSITION);
								}
							} else if (gamePhase == 3) {
								changeScreen(SCREEN_ENDING);
							}
						}
						break;
					case SCREEN_ENDING:
						if (Math.abs(lastKey) == 6) {
							// Sound is toggled in the pause menu only through PauseMenu, so the
							// main menu label is brought up to date here before the menu is shown.
							if (soundOn)
								MenuMain[2] = "音效：开";
							else {
								MenuMain[2] = "音效：关";
							}
							resetGame();
							changeScreen(SCREEN_MAIN_MENU);
						}
						break;
					case SCREEN_INTRO:
						if (lineIndex >= 3) {
							changeScreen(SCREEN_OFFER);
						}

						break;
					default:
						break;
				}
				repaint();
				// the thread sleeps out the rest of each 30 ms frame
				if (System.currentTimeMillis() - frameStart < frameMillis) {
					try {
						Thread.sleep(frameMillis - (System.currentTimeMillis() - frameStart));
					} catch (Exception e) {
						System.out.println("sleep error");
						e.printStackTrace();
					}
				}
				repaint();
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Applies the result of a confirm key (±6, ±5 or the 5 key) at the current location, but only
	 * while a question or list is open. Most branches set dialogState to 0 and move to the next
	 * line. A branch that only shows a message and breaks leaves the question or list open for
	 * another try. Key 7 closes an open list. lastKey is always cleared at the end.
	 */
	private void handleAction() {
		if ((Math.abs(lastKey) == 6 || Math.abs(lastKey) == 5 || lastKey == Canvas.KEY_NUM5)
				&& dialogState > 0) {
			// Handle Event
			switch (MapEvent) {
				case -12:
					// Effects depend on letterState, which changeScreen raises when the hero
					// leaves. In other phases nothing here changes, so the question stays open.
					if (gamePhase == 1) {
						if (letterState == 0) {
							dialogState = 0;
							lineIndex += 1;
						}
						if (letterState == 1) {
							dialogState = 0;
							lineIndex += 1;
							if (choice == 0) {
								jinQian += 100;
								wuGong += 1;
							}
							// Choice 1 at stage 1 gives 1000 when wuGong is above 70 and otherwise
							// drops tiLi to 1.
							if (choice == 1) {
								if (wuGong > 70)
									jinQian += 1000;
								if (wuGong <= 70) {
									tiLi = 1;
								}
							}
						}
						if (letterState == 2) {
							dialogState = 0;
							lineIndex += 1;
							if (choice == 0)
								jinQian += 500;
						}
					}
					break;
				case -11:
					if (dialogState == 2) {
						// Buying adds one to the owned count and takes the price: with 1000 money,
						// a 550 item leaves 450. At -11 the list closes after one purchase. At -7
						// and -3 the same test never holds, so the list stays open.
						if (jinQian < Prices[itemIndex][0]) {
							message = "钱不够";
						} else {
							Prices[itemIndex][1] = Prices[itemIndex][1] + 1;
							jinQian -= Prices[itemIndex][0];
							message = "数量+1";
							if (MapEvent == -11)
								dialogState = 0;
						}
						showMessage = true;
						lastKey = 0;
					} else if (dialogState == 1) {
						if (choice == 0) {
							dialogState = 2;
							lineIndex += 1;
							lastKey = 0;
						}
						if (choice == 1) {
							dialogState = 0;
							lineIndex += 1;
						}
					}
					break;
				case -10:
					// Pays 100 once, from day 5 on. changeScreen moves bonusState from 1 to 2 on
					// leaving, so the bonus is never paid again.
					if (day > 4) {
						if (bonusState == 0) {
							bonusState = 1;
							jinQian += 100;
						}
					}
					dialogState = 0;
					lineIndex += 1;
					// Working pays 100 or 200 with equal chance and always costs 10 tiLi.
					randomOutcome = Math.abs(random.nextInt()) % 2;
					if (choice == 0) {
						if (randomOutcome == 0) {
							jinQian += 100;
							tiLi -= 10;
							message = "金+100";
						}
						if (randomOutcome == 1) {
							jinQian += 200;
							tiLi -= 10;
							message = "金+200";
						}
						showMessage = true;
					}
					break;
				case -9:
					// Choice 1 needs at least one of item 10; without one the message is shown and
					// the question stays open.
					if (choice == 1 && iAttr[10][1] == 0) {
						showMessage = true;
						message = "听说是有宝物，地点就写在一张羊皮卷上，那么羊皮卷在哪里呢？";
						break;
					}
					dialogState = 0;
					lineIndex += 1;
					randomOutcome = Math.abs(random.nextInt()) % 4;
					if (choice == 0) {
						switch (randomOutcome) {
							case 0:
								tiLi += 20;
								break;
							case 1:
								tiLi -= 20;
								break;
							case 2:
								jinQian += 100;
								break;
							case 3:
								jinQian -= 100;
								break;
						}
					}
					// Uses up one of item 10 and pays 500, 1000 or 3000, or nothing on a draw of
					// 3.
					if (choice == 1) {
						iAttr[10][1] -= 1;
						switch (randomOutcome) {
							case 0:
								jinQian += 500;
								break;
							case 1:
								jinQian += 1000;
								break;
							case 2:
								jinQian += 3000;
								break;
						}
					}
					break;
				case -8:
				case -5:
					// In these states, or after day 28 while that location's skill reward is
					// unpaid, the confirm key does nothing here. The skill reward is paid by
					// changeScreen when the hero leaves.
					if (MapEvent == -8 && (loveState == 1 || loveState == 4 || day > 21 && day <= 28 && loveState == 2)
							|| day > 28 && (MapEvent == -5 && wuGongRewardPaid == 0 || MapEvent == -8 && wenCaiRewardPaid == 0)) {
						break;
					}
					if (choice == 0 && jinQian < 100) {
						showMessage = true;
						message = "钱没带够";
						break;
					}
					dialogState = 0;
					lineIndex += 1;
					// Choice 0 pays 100 and 10 tiLi for +2 to wuGong at -5 or to wenCai at -8.
					// Choice 1 earns 100 for 10 tiLi.
					if (choice == 0) {
						jinQian -= 100;
						tiLi -= 10;
						if (MapEvent == -5) {
							wuGong += 2;
							message = "武力+2";
						}
						if (MapEvent == -8) {
							wenCai += 2;
							message = "文才+2";
						}
					}
					if (choice == 1) {
						jinQian += 100;
						tiLi -= 10;
						message = "金+100";
					}
					showMessage = true;
					break;
				case -7:
					// Between days 14 and 21, while loveState is 0, the shop does not respond.
					if (day >= 14 && day <= 21 && loveState == 0 && loveState != 3) {
						break;
					}
					if (dialogState == 2) {
						if (jinQian < Prices[itemIndex][0]) {
							message = "钱不够";
						} else {
							Prices[itemIndex][1] = Prices[itemIndex][1] + 1;
							jinQian -= Prices[itemIndex][0];
							message = "数量+1";
							if (MapEvent == -11)
								dialogState = 0;
						}
						showMessage = true;
						lastKey = 0;
					} else if (dialogState == 1) {
						if (choice == 0) {
							dialogState = 2;
							lineIndex += 1;
							lastKey = 0;
						}
						if (choice == 1) {
							dialogState = 0;
							lineIndex += 1;
						}
					}
					break;
				case -6:
					// The first confirm between days 14 and 21 is a one-off event: choice 0 pays
					// 500 when wuGong is above 60 and otherwise costs 40 tiLi. changeScreen later
					// moves sealState to 2 so it does not come back.
					if (day >= 14 && day <= 21) {
						if (sealState == 0) {
							sealState = 1;
							if (choice == 0) {
								if (wuGong > 60) {
									jinQian += 500;
								} else if (wuGong <= 60)
									tiLi -= 40;
							}
							dialogState = 0;
							lineIndex += 1;
							break;
						}
					}
					if (choice == 0 && jinQian < 100) {
						showMessage = true;
						message = "钱没带够";
						break;
					}
					dialogState = 0;
					lineIndex += 1;
					// The normal choice 0 costs 100 money for 15 tiLi.
					if (choice == 0) {
						jinQian -= 100;
						tiLi += 15;
					}
					break;
				case -4:
					// With enough money and haoGanDu, -4 skips all costs. At the end of the dialog
					// the run loop checks the same thresholds with choice 0 to start the ending
					// with gamePhase 2.
					if (jinQian >= 10000 && haoGanDu >= 100) {
						dialogState = 0;
						lineIndex += 1;
						break;
					} else if (day % 7 == 0) {
						if (dialogState == 2) {
							if (Prices[itemIndex][1] == 0) {
								message = "无此物品";
							} else {
								// Giving an item takes one from the count and adds its effect to
								// haoGanDu. List row 5 here is iAttr row 9, whose effect is -10,
								// so its message says the favour fell.
								Prices[itemIndex][1] = Prices[itemIndex][1] - 1;
								haoGanDu += Prices[itemIndex][2];
								if (itemIndex == 5) {
									message = "好感减少了";
								} else {
									message = "好感增加了";
								}
								dialogState = 0;
							}
							showMessage = true;
							lastKey = 0;
						} else if (dialogState == 1) {
							if (choice == 0) {
								dialogState = 2;
								lineIndex += 1;
								lastKey = 0;
							}
							if (choice == 1) {
								dialogState = 0;
								haoGanDu += 1;
								lineIndex += 1;
							}
						}
						// Runs on every confirm in this branch, list presses included. With tiLi
						// 80 the hero loses 30 and haoGanDu gains 5; at 40 only 10 tiLi is lost;
						// at 1 nothing changes.
						if (tiLi > 70) {
							tiLi -= 30;
							haoGanDu += 5;
						} else if (tiLi > 50) {
							tiLi -= 20;
							haoGanDu += 2;
						} else if (tiLi > 30)
							tiLi -= 10;
						else if (tiLi > 1) {
							haoGanDu -= 5;
						}
						// Every confirm in this branch pays 3000 while haoGanDu is 100 or more.
						if (haoGanDu >= 100)
							jinQian += 3000;
					} else {
						// Outside gift days a visit costs 500 below 10000 money and 1000 at or
						// above it, with the same stamina tiers.
						if (jinQian < 10000) {
							if (choice == 0 && jinQian < 500) {
								showMessage = true;
								message = "钱没带够";
								break;
							}
							dialogState = 0;
							lineIndex += 1;
							if (choice == 0) {
								jinQian -= 500;
								if (tiLi > 70) {
									tiLi -= 30;
									haoGanDu += 5;
								} else if (tiLi > 50) {
									tiLi -= 20;
									haoGanDu += 2;
								} else if (tiLi > 30)
									tiLi -= 10;
								else if (tiLi > 1) {
									haoGanDu -= 5;
								}

							}
						}

						else if (jinQian >= 10000) {
							if (choice == 0 && jinQian < 1000) {
								showMessage = true;
								message = "钱没带够";
								break;
							}
							dialogState = 0;
							lineIndex += 1;
							if (choice == 0) {
								jinQian -= 1000;
								if (tiLi > 70) {
									tiLi -= 30;
									haoGanDu += 5;
								} else if (tiLi > 50) {
									tiLi -= 20;
									haoGanDu += 2;
								} else if (tiLi > 30)
									tiLi -= 10;
								else if (tiLi > 1) {
									haoGanDu -= 5;
								}
							}
						}
					}
					break;
				case -3:
					// With scholarState 2 and at least one of item 8, choice 0 sets state 3, which
					// changeScreen turns into 3000 money for one of item 8 on leaving. Choice 1
					// closes the chain with state 5.
					if (scholarState == 2 && iAttr[8][1] > 0) {
						dialogState = 0;
						lineIndex += 1;
						if (choice == 0)
							scholarState = 3;
						if (choice == 1)
							scholarState = 5;
						lastKey = 0;
						break;
					} else if (day >= 21 && day <= 28) {
						if (scholarState == 0)
							scholarState = 1;
					}
					if (dialogState == 2) {
						if (jinQian < Prices[itemIndex][0]) {
							message = "钱不够";
						} else {
							Prices[itemIndex][1] = Prices[itemIndex][1] + 1;
							jinQian -= Prices[itemIndex][0];
							message = "数量+1";
							if (MapEvent == -11)
								dialogState = 0;
						}
						showMessage = true;
						lastKey = 0;
					} else if (dialogState == 1) {
						if (choice == 0) {
							dialogState = 2;
							lineIndex += 1;
							lastKey = 0;
						}
						if (choice == 1) {
							dialogState = 0;
							lineIndex += 1;
						}
					}
					break;
				case -2:
					// The first confirm bets 200 and rolls three dice of 1 to 6. The second pays
					// 400 when the choice matches: 0 for a sum above 9, 1 otherwise. For 4 + 3 + 5
					// = 12, choice 0 wins. changeScreen sets diceState back to 0 on leaving.
					if (diceState == 0) {
						if (choice == 0 && jinQian < 200) {
							showMessage = true;
							message = "钱不够";
							break;
						}
						dialogState = 0;
						lineIndex += 1;
						if (choice == 0) {
							jinQian -= 200;
							die1 = Math.abs(random.nextInt()) % 6 + 1;
							die2 = Math.abs(random.nextInt()) % 6 + 1;
							die3 = Math.abs(random.nextInt()) % 6 + 1;
							diceState++;
						}
					} else if (diceState == 1) {
						int answer;
						if (die1 + die2 + die3 > 9) {
							answer = 0;
						} else
							answer = 1;
						if (choice == answer) {
							jinQian += 400;
						}
						dialogState = 0;
						lineIndex += 1;
					}
					break;
				case -1:
					if (dialogState == 2) {
						// At -1 the full list is shown, so itemIndex is an iAttr index directly;
						// rows 4 to 10 cannot be used here.
						if (itemIndex > 3 && itemIndex < 11) {
							showMessage = true;
							message = "无法使用";
							lastKey = 0;
							break;
						}
						// Rows 0–3 add their effect to tiLi (row 3 takes 90). Rows 11 and 12 raise
						// wenCai, rows 13 and 14 raise wuGong. Row 15 sets both skills to 100 and
						// adds one of each other item. The list stays open after a use.
						if (Prices[itemIndex][1] == 0) {
							showMessage = true;
							message = "无法使用";
							lastKey = 0;
						} else {
							Prices[itemIndex][1] = Prices[itemIndex][1] - 1;
							if (itemIndex <= 3)
								tiLi += Prices[itemIndex][2];
							if (itemIndex == 11 || itemIndex == 12)
								wenCai += Prices[itemIndex][2];
							if (itemIndex == 13 || itemIndex == 14)
								wuGong += Prices[itemIndex][2];
							if (itemIndex == 15) {
								wenCai = 100;
								wuGong = 100;
								for (int i = 0; i < 15; i++)
									Prices[i][1] += 1;
							}
						}
					} else if (dialogState == 1) {
						// Resting sets dialogState 5 so the run loop ends the day. tiLi 40 becomes
						// 90, 70 becomes 100, and 110 becomes 115.
						if (choice == 0) {
							dialogState = 5;
							if (tiLi <= 50)
								tiLi += 50;
							else if (tiLi <= 100)
								tiLi = 100;
							else
								tiLi += 5;
							lineIndex += 1;
						}
						if (choice == 1) {
							dialogState = 2;
							lineIndex += 1;
							lastKey = 0;
						}
					}
					break;
				default:
					break;
			}
		}
		if (Math.abs(lastKey) == 7 && dialogState == 2) {
			dialogState = 0;
			lineIndex += 1;
		}
		lastKey = 0;
	}

	/**
	 * Runs on the event thread. It stores the key for the run loop, then handles the navigation of
	 * the current screen.
	 */
	public final void keyPressed(int keyCode) {
		lastKey = keyCode;
		gameAction = getGameAction(keyCode);
		switch (screen) {
			case SCREEN_TITLE:
				if (Math.abs(keyCode) == 7) {
					changeScreen(SCREEN_EXIT);
				} else {
					// Four sent messages skip the intro and offer screens.
					if (unlockedChapters >= 4) changeScreen(SCREEN_MAIN_MENU);
					else changeScreen(SCREEN_INTRO);
				}
				return;
			case SCREEN_MAIN_MENU:
				if (gameAction == Canvas.UP) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = MenuMain.length - 1;
					}
				}
				if (gameAction == Canvas.DOWN) {
					menuIndex++;
					if (menuIndex > (MenuMain.length - 1)) {
						menuIndex = 0;
					}
				}
				if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 5
						|| keyCode == Canvas.KEY_NUM5) {
					switch (menuIndex) {
						case 0:
							changeScreen(SCREEN_INTRO_SCROLL);
							break;
						case 1:
							// loadGame sets screen from the save, and changeScreen then runs the
							// setup of that screen. If loading fails, screen is unchanged and the
							// menu stays.
							loadGame();
							changeScreen(screen);
							break;
						case 2:
							soundOn = !soundOn;
							if (soundOn)
								MenuMain[2] = "音效：开";
							else {
								MenuMain[2] = "音效：关";
							}
							playMusic(-1);
							break;
						case 3:
							changeScreen(SCREEN_INSTRUCTIONS);
							break;
						case 4:
							changeScreen(SCREEN_EXIT);
							break;
					}
				}
				break;
			case 2:
				return;
			case 3:
				return;
			case SCREEN_INSTRUCTIONS:
				if (gameAction == Canvas.UP) {
					// Scrolling is limited to 0 here; the lower bound is applied in
					// drawScrollText.
					helpScroll += 20;
					if (helpScroll > 0) {
						helpScroll = 0;
					}
				}
				if (gameAction == Canvas.DOWN) {
					helpScroll -= 20;
				}
				if (Math.abs(keyCode) == 7) {
					helpScroll = 0;
					changeScreen(prevScreen);
				}
				break;
			case SCREEN_EXIT:
				return;
			case SCREEN_INTRO_SCROLL:
				return;
			case SCREEN_PAUSE_MENU:
				if (gameAction == Canvas.UP) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = PauseMenu.length - 1;
					}
				}
				if (gameAction == Canvas.DOWN) {
					menuIndex++;
					if (menuIndex > (PauseMenu.length - 1)) {
						menuIndex = 0;
					}
				}
				if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 5
						|| keyCode == Canvas.KEY_NUM5) {
					switch (menuIndex) {
						case 0:
							// Restarting sets MapEvent back to -4 and gamePhase to 0, so the intro
							// scroll leads to the opening visit.
							resetGame();
							changeScreen(SCREEN_INTRO_SCROLL);
							break;
						case 1:
							loadGame();
							changeScreen(screen);
							break;
						case 2: // 音效
							soundOn = !soundOn;
							if (soundOn)
								PauseMenu[2] = "音效：开";
							else {
								PauseMenu[2] = "音效：关";
							}
							playMusic(-1);
							break;
						case 3:
							changeScreen(SCREEN_INSTRUCTIONS);
							break;
						case 4:
							changeScreen(SCREEN_STATS);
							break;
						case 5:
							changeScreen(SCREEN_EXIT);
							break;
					}
				}
				break;
			case SCREEN_STATS:
				return;
			case SCREEN_GAMEPLAY:
				if ((gameAction == Canvas.UP) || (gameAction == Canvas.DOWN)
						|| (gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT)) {
					// Walking goes on until keyReleased clears moving.
					moving = true;
				}
				switch (keyCode) {
					// Key 0 adds 1000 money and 10 to both skills, key 7 sets tiLi to 100, and key
					// 9 adds 5 haoGanDu.
					case Canvas.KEY_NUM0:
						jinQian = 1000 + jinQian;
						wenCai += 10;
						wuGong += 10;
						break;
					case Canvas.KEY_NUM7:
						tiLi = 100;
						break;
					case Canvas.KEY_NUM9:
						haoGanDu += 5;
						break;
				}
				return;
			case SCREEN_LOCATION:
				// Cursor and page keys are ignored while a popup is shown, but handleAction still
				// runs for every key.
				if ((gameAction == Canvas.UP || gameAction == Canvas.DOWN || Math.abs(keyCode) == 5)
						&& !showMessage) {
					if (dialogState == 2) {
						if (gameAction == Canvas.UP) {
							itemIndex--;
							if (itemIndex < 0) {
								itemIndex = 0;
							}
						}
						if (gameAction == Canvas.DOWN) {
							itemIndex += 1;
							if (itemIndex > (ListItems.length - 1)) {
								itemIndex = ListItems.length - 1;
							}
						}
					} else if (dialogState == 1) {
						if (gameAction == Canvas.UP) {
							choice--;
							if (choice < 0) {
								choice = 1;
							}
						}
						if (gameAction == Canvas.DOWN) {
							choice++;
							if (choice > 1) {
								choice = 0;
							}
						}
					} else if ((pageCount - pageIndex > 2) && Math.abs(keyCode) == 5) {
						pageIndex += 2;
					} else if (Math.abs(keyCode) == 5) {
						pageIndex = 0;
						lineIndex += 1;
					}
				}
				handleAction();
				break;
			case SCREEN_INTRO:
				if (Math.abs(keyCode) == 5 || Math.abs(keyCode) == 6
						|| keyCode == Canvas.KEY_NUM5) {
					// Each press moves the intro on one step and restarts its reveal.
					lineIndex += 1;
					frameCount = 0;
				}
				break;
			case SCREEN_OFFER:
				if (Math.abs(keyCode) == 7) {
					changeScreen(SCREEN_TITLE);
					return;
				}
				changeScreen(SCREEN_SENDING);
				// sends the messages one at a time and remembers how many went out
				Thread sender = new Thread() {
					public final synchronized void run() {
						try {
							while (unlockedChapters <
									4 && !quitRequested) {
								boolean success = storyLoader.send(
										unlockedChapters + 1, true);
								if (!success) throw new Exception();
								unlockedChapters++;
								saveSettings();
							}
						} catch (Exception e) {}
						if (quitRequested) {
							changeScreen(SCREEN_TITLE);
							return;
						}
						if (unlockedChapters >= 4) {
							changeScreen(SCREEN_MAIN_MENU);
							return;
						}
						changeScreen(SCREEN_TITLE);
					}
				};
				sender.start();
				return;
			case SCREEN_SENDING:
				if (Math.abs(keyCode) == 7) {
					changeScreen(SCREEN_TITLE);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Each step moves 8 pixels, half a tile, tested at the map point ahead. Vertically the view
	 * scrolls while the hero is within 4 pixels of the centre and the view is not at its edge
	 * (viewY from -240 to 0). Horizontally this needs heroX exactly at the centre (viewX from -192
	 * to 0). Otherwise the hero moves on screen.
	 */
	private void moveHero() {
		int myMapX = heroX - viewX;
		int myMapY = heroY - viewY - 16;
		if (moving) {
			lastViewX = viewX;
			lastViewY = viewY;
			if (gameAction == Canvas.UP) {
				heroDir = 0;
				heroStep = nextFrame();
				if (isWalkable(myMapX, myMapY - 8)) {
					if (viewY < 0 && heroY >= heroCenterY - 4
							&& heroY <= heroCenterY + 4) {
						viewY += 8;
					} else if (heroY >= topBar.getHeight()) {
						heroY -= 8;
					}
				}
			}
			if (gameAction == Canvas.DOWN) {
				heroDir = 2;
				heroStep = nextFrame();
				if (isWalkable(myMapX, myMapY + 8)) {
					// the map scrolls while the hero is near the middle
					if (viewY > -240 && heroY >= heroCenterY - 4
							&& heroY <= heroCenterY + 4) {
						viewY -= 8;
					} else if (heroY <= 80 + topBar.getHeight()) {
						heroY += 8;
					}
				}
			}
			if (gameAction == Canvas.LEFT) {
				heroDir = 3;
				heroStep = nextFrame();
				if (isWalkable(myMapX - 8, myMapY)) {
					if (viewX < 0 && heroX == heroCenterX) {
						viewX += 8;
					} else if (heroX >= 0) {
						heroX -= 8;
					}
				}
			}
			if (gameAction == Canvas.RIGHT) {
				heroDir = 1;
				heroStep = nextFrame();
				if (isWalkable(myMapX + 8, myMapY)) {
					if (viewX > -192 && heroX == heroCenterX) {
						viewX -= 8;
					} else if (heroX <= 128) {
						heroX += 8;
					}
				}
			}
			int mapX = heroX - viewX;
			int mapY = heroY - viewY - 16;
			// negative tiles are locations; enter one when stepping onto it
			if (walkLayer[mapY / 16][mapX / 16] < 0
					&& walkLayer[mapY / 16][mapX / 16] != lastTile) {
				MapEvent = walkLayer[mapY / 16][mapX / 16];
				changeScreen(SCREEN_LOCATION);
			}
			lastTile = walkLayer[mapY / 16][mapX / 16];
		}
	}

	/**
	 * Cells outside the 20×20 map and cells holding 1 are blocked. x < 0 is tested on its own
	 * because integer division rounds -8 / 16 to 0.
	 */
	private boolean isWalkable(int x, int y) {
		int tileX = x / 16;
		int tileY = y / 16;
		if (x < 0 || tileX < 0 || tileX >= 20 || tileY < 0 || tileY >= 20)
			return false;
		switch (walkLayer[tileY][tileX]) {
			case 1:
				return false;
			default:
				return true;
		}
	}

	public final void keyReleased(int keyCode) {
		moving = false;
		// Stops walking and puts the hero back on the standing frame.
		heroStep = 0;
	}

	private int nextFrame() {
		// heroStep cycles 1, 2, 3, 0 while a key is held: from 3 it becomes 4 % 4 = 0.
		return (++heroStep) % 4;
	}

	/**
	 * First undoes the state of the screen being left, then sets up the new one. prevScreen
	 * becomes the screen left, which is where help and stats return to. lastKey and screenTick are
	 * reset so the new screen ignores the key that caused the switch and restarts its loading
	 * steps.
	 */
	public final void changeScreen(int newScreen) {
		lastKey = 0;
		screenTick = 0;
		switch (screen) {
			case SCREEN_TITLE:
				frameCount = 0;
				break;
			case SCREEN_MAIN_MENU:
				background = null;
				break;
			case SCREEN_INSTRUCTIONS:
				background = null;
				break;
			case SCREEN_PAUSE_MENU:
				background = null;
				break;
			case SCREEN_GAMEPLAY:
				messageTimer = 0;
				showMessage = false;
				break;
			case SCREEN_LOCATION:
				if (gamePhase == 1) {
					// Items are picked up once, so their cells are cleared when the hero leaves.
					if (MapEvent == -11)
						walkLayer[inItemPos / 100][inItemPos % 100] = 0;

					if (MapEvent == -12)
						walkLayer[outItemPos / 100][outItemPos % 100] = 0;

					// After day 28 the first exit from -5 pays by wuGong: 500 for 50–89, 2000 for
					// 90 or more, nothing below 50. The reward is marked paid either way. -8 does
					// the same with wenCai.
					if (day > 28 && wuGongRewardPaid == 0 && MapEvent == -5) {
						if (wuGong >= 50 && wuGong < 90)
							jinQian += 500;
						else if (wuGong >= 90)
							jinQian += 2000;
						wuGongRewardPaid = 1;
					}
					if (day > 28 && wenCaiRewardPaid == 0 && MapEvent == -8) {
						if (wenCai >= 50 && wenCai < 90)
							jinQian += 500;
						else if (wenCai >= 90)
							jinQian += 2000;
						wenCaiRewardPaid = 1;
					}
					// Chain of love states, one step per exit: -7 (days 14–21) sets 1, -8 pays 100
					// and sets 2, -8 (days 22–28) sets 3, -7 pays 100 and sets 4, -8 pays 1000 and
					// sets 5.
					if (day >= 14 && day <= 21 && loveState == 0 && MapEvent == -7) {
						loveState = 1;
					} else if (loveState == 1 && MapEvent == -8) {
						jinQian += 100;
						loveState = 2;
					} else if (day > 21 && day <= 28 && loveState == 2 && MapEvent == -8) {
						loveState = 3;
					} else if (loveState == 3 && MapEvent == -7) {
						jinQian += 100;
						loveState = 4;
					} else if (loveState == 4 && MapEvent == -8) {
						jinQian += 1000;
						loveState = 5;
					}

					// One-off events flagged during the visit are closed on any exit.
					if (bonusState == 1) {
						bonusState = 2;
					}
					if (sealState == 1) {
						sealState = 2;
					}
					if (scholarState == 1) {
						scholarState = 2;
					} else if (scholarState == 3) {
						scholarState = 4;
						iAttr[8][1] -= 1;
						jinQian += 3000;
					}
					// Choice 0 starts the letter chain. Choice 1 with wuGong above 70 moves it on,
					// and the two tests cannot both pass on one exit.
					if (MapEvent == -12) {
						if (letterState == 0 && choice == 0)
							letterState = 1;
						if (letterState == 1 && choice == 1 && wuGong > 70)
							letterState = 2;
					}
				}
				diceState = 0;
				// Restores the view saved before the step that entered the location, and clears
				// all state of the visit.
				viewX = lastViewX;
				viewY = lastViewY;
				lineIndex = 0;
				itemIndex = 0;
				showMessage = false;
				dialogState = 0;
				message = null;
				transitionFrame = 0;
				choice = 0;
				MapEvent = 0;
				break;
			case SCREEN_INTRO:
				frameCount = 0;
				dialogState = 0;
				lineIndex = 0;
				pageIndex = 0;
				break;
			case SCREEN_OFFER:
				background = null;
				DialogBox = null;
				break;
			default:
				break;
		}
		switch (newScreen) {
			case SCREEN_TITLE:
				playMusic(-1);
				background = GameData.loadTitleImage();
				break;
			case SCREEN_MAIN_MENU:
				playMusic(-1);
				background = GameData.loadMenuBackground();
				break;
			case SCREEN_INSTRUCTIONS:
				background = GameData.loadMenuBackground();
				break;
			case SCREEN_EXIT:
				try {
					if (player != null)
						player.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SCREEN_INTRO_SCROLL:
				playMusic(-1);
				break;
			case SCREEN_PAUSE_MENU:
				playMusic(-1);
				if (soundOn)
					PauseMenu[2] = "音效：开";
				else {
					PauseMenu[2] = "音效：关";
				}
				background = GameData.loadMenuBackground();
				break;
			case SCREEN_STATS:
				background = GameData.loadMenuBackground();
				break;
			case SCREEN_ENDING:
				if (gamePhase == 2)
					playMusic(-1);
				else if (gamePhase == 3)
					playMusic(-1);
				break;
			case SCREEN_INTRO:
				DialogBox = GameData.loadDialogBox();
				break;
			default:
				break;
		}
		// screen is set last, after the new screen's images are loaded.
		prevScreen = screen;
		screen = newScreen;
	}

	/**
	 * Drops the map and location images, then collects garbage so the next set can be loaded.
	 * background, topBar, selI and the map decorations are kept.
	 */
	private void releaseImages() {
		groundTiles = null;
		objectTiles = null;
		coverTiles = null;
		heroFrames = null;
		portraits = null;
		heroPortrait = null;
		sceneImage = null;
		sceneFigure = null;
		DialogBox = null;
		System.gc();
	}

	/**
	 * Puts every static game value but screen back to a new game; callers switch screens
	 * themselves. screen is left alone because the pause menu calls this on the key thread, where a
	 * passing SCREEN_START would let the run loop switch to the title. unlockedChapters and soundOn
	 * are untouched.
	 */
	private void resetGame() {
		wenCai = 10;
		wuGong = 10;
		jinQian = 1000;
		haoGanDu = 50;
		tiLi = 100;
		MapEvent = -4;
		gamePhase = 0;
		day = 0;
		visitCount = 0;
		heroDir = 0;
		heroStep = 0;
		moving = false;
		for (int i = 0; i < iAttr.length; i++) {
			iAttr[i][1] = 0;
		}
		lineIndex = 0;
		itemIndex = 0;
		focusIndex = 0;
		choice = 0;
		helpScroll = 0;
		pageIndex = 0;
		dialogState = 0;
		diceState = 0;
		showMessage = false;
		messageTimer = 0;
		lastTile = 0;
		transitionFrame = 0;
		// The item cells are cleared before their positions are zeroed; clearing after that would
		// hit cell 0,0 instead.
		walkLayer[inItemPos / 100][inItemPos % 100] = 0;
		walkLayer[outItemPos / 100][outItemPos % 100] = 0;
		inItemPos = 0;
		outItemPos = 0;
		letterState = 0;
		die1 = 0;
		die2 = 0;
		die3 = 0;
		scholarState = 0;
		sealState = 0;
		loveState = 0;
		bonusState = 0;
		wuGongRewardPaid = 0;
		wenCaiRewardPaid = 0;
	}

	/**
	 * Reads record 1 of "JPM_3" in exactly the order saveGame writes: 20 ints, then one owned
	 * count per iAttr row. Item cell positions are not saved; the day transition places new ones.
	 */
	private void loadGame() {
		try {
			saveStore = RecordStore
					.openRecordStore("JPM_3", false);
			byte[] bytes = saveStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			wenCai = dis.readInt();
			wuGong = dis.readInt();
			jinQian = dis.readInt();
			haoGanDu = dis.readInt();
			tiLi = dis.readInt();
			// The save is made at frame 10 of the day transition, with screen set to that
			// transition. Loading therefore resumes after the frame that raises the day.
			transitionFrame = dis.readInt();
			day = dis.readInt();
			heroX = dis.readInt();
			heroY = dis.readInt();
			viewX = dis.readInt();
			viewY = dis.readInt();
			letterState = dis.readInt();
			scholarState = dis.readInt();
			sealState = dis.readInt();
			loveState = dis.readInt();
			bonusState = dis.readInt();
			wuGongRewardPaid = dis.readInt();
			wenCaiRewardPaid = dis.readInt();
			gamePhase = dis.readInt();
			screen = dis.readInt();
			for (int i = 0; i < iAttr.length; i++) {
				iAttr[i][1] = dis.readInt();
			}
			saveStore.closeRecordStore();
			// the save resumes at frame 10, after the frames that clear the item cells
			walkLayer[inItemPos / 100][inItemPos % 100] = 0;
			walkLayer[outItemPos / 100][outItemPos % 100] = 0;
			playMusic(-1);
		} catch (Exception e) {
			// With no store or a short record, the screen is set up again where it was. Stats read
			// before the failure keep their loaded values.
			changeScreen(screen);
			e.printStackTrace();
		} finally {
			saveStore = null;
		}
	}

	/**
	 * Writes the state as ints in the order loadGame reads. Record 1 is replaced, or added as the
	 * first record of a new store.
	 */
	private void saveGame() {
		try {
			saveStore = RecordStore
					.openRecordStore("JPM_3", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(wenCai);
			dos.writeInt(wuGong);
			dos.writeInt(jinQian);
			dos.writeInt(haoGanDu);
			dos.writeInt(tiLi);
			dos.writeInt(transitionFrame);
			dos.writeInt(day);
			dos.writeInt(heroX);
			dos.writeInt(heroY);
			dos.writeInt(viewX);
			dos.writeInt(viewY);
			dos.writeInt(letterState);
			dos.writeInt(scholarState);
			dos.writeInt(sealState);
			dos.writeInt(loveState);
			dos.writeInt(bonusState);
			dos.writeInt(wuGongRewardPaid);
			dos.writeInt(wenCaiRewardPaid);
			dos.writeInt(gamePhase);
			dos.writeInt(screen);
			for (int i = 0; i < iAttr.length; i++) {
				dos.writeInt(iAttr[i][1]);
			}
			byte[] bytes = baos.toByteArray();
			if (saveStore.getNumRecords() != 0) {
				saveStore.setRecord(1, bytes, 0, bytes.length);
			} else
				saveStore.addRecord(bytes, 0, bytes.length);
			dos.close();
			baos.close();
			saveStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			saveStore = null;
		}
	}

	/**
	 * Creates the shared map data on first use; the layers are mutable, so all users see each
	 * other's changes.
	 */
	private static MapData getMapData() {
		if (mapData == null) {
			mapData = new MapData();
		}
		return mapData;
	}

	// reads how many messages have already been sent
	private synchronized void loadSettings() {
		byte[] data;

		if ((data = accessRecord(true, null, "sms")) != null) {
			// Only the first byte is used. With no store the count stays 0.
			unlockedChapters = data[0];
		}
	}

	/**
	 * Replaces the stored count with the current one; the sender thread calls this after each
	 * message.
	 */
	public final synchronized void saveSettings() {
		accessRecord(false, new byte[] { unlockedChapters }, "sms");
	}

	/**
	 * Reading returns record 1 of the named store, or null if the store is empty or any error
	 * occurs. Writing deletes the store and creates it again holding only data. A write with null
	 * data does nothing. Errors are swallowed in both modes.
	 */
	private static byte[] accessRecord(boolean read, byte[] data,
			String recordName) {
		if (data == null && !read) {
			return null;
		}

		// writing replaces the whole store
		if (!read) {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch (Exception e) {
			}
		}
		RecordStore rs = null;

		byte[] b = null;
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			// if empty, create new record
			if (rs.getNumRecords() == 0) {
				if (!read) {
					rs.addRecord(data, 0, data.length);
				}
			} else {
				if (read) {
					b = rs.getRecord(1);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return b;
	}
}
