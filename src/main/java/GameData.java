import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Game data: loads every image and holds the text of each place, the story and the endings

public final class GameData {

	private static Image load(String name) {
		try {
			return Image.createImage("/res/" + name + ".png");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Strips hold frames of equal width side by side; frame i starts at i * width.
	 */
	private static Image frame(Image strip, int i, int width) {
		return Image.createImage(strip, i * width, 0, width, strip.getHeight(), 0);
	}

	private static Image[] frames(String name, int width) {
		Image strip = load(name);
		Image[] frames = new Image[strip.getWidth() / width];
		for (int i = 0; i < frames.length; i++)
			frames[i] = frame(strip, i, width);
		return frames;
	}

	static Image loadCursor() {
		return load("cursor");
	}

	static Image loadTopBar() {
		return load("topbar");
	}

	static Image loadTitleImage() {
		return load("title");
	}

	static Image loadMenuBackground() {
		return load("menu");
	}

	static Image loadEndingImage() {
		return load("ending");
	}

	static Image loadDialogBox() {
		return load("dialog");
	}

	static Image[] loadGroundTiles() {
		return frames("ground", 16);
	}

	static Image[] loadObjectTiles() {
		return frames("objects", 16);
	}

	static Image[] loadCoverTiles() {
		return frames("cover", 16);
	}

	static Image[] loadHeroFrames() {
		return frames("hero", 16);
	}

	static Image loadDriftingImage() {
		return load("cloud");
	}

	static Image[] loadFlyingFrames() {
		return frames("heart", 8);
	}

	// one portrait per speaker id below
	static Image[] loadPortraits() {
		return frames("portraits", 40);
	}

	static Image loadDefaultPortrait() {
		return load("hero_face");
	}

	// places -1 to -12 are frames 0 to 11
	static Image loadSceneImage(int event) {
		return frame(load("scenes"), -event - 1, 128);
	}

	static Image loadSceneFigure(int event) {
		return frame(load("figures"), -event - 1, 40);
	}

	static Image loadInviteFigure() {
		return load("invite");
	}

	// speaker ids: portraits 0 to 8, and the ids GameCanvas draws itself
	private static final int JINLIAN = 0, MADAM = 1, SHOPKEEPER = 2, DEALER = 3,
			MASTER = 4, TEACHER = 5, PEDLAR = 6, FOREMAN = 7, SCHOLAR = 8, HERO = 10,
			THUG = 50, NARRATOR = 100;

	static String getLocationName(int event) {
		String[] names = { "家", "赌坊", "胭脂铺", "龙凤楼", "武馆", "客栈", "药铺", "书院", "郊外",
				"码头", "货郎", "街头" };
		return names[-event - 1];
	}

	static String[] getDialogLines(int event) {
		Vector script = script(event);
		String[] lines = new String[script.size() / 2];
		for (int i = 0; i < lines.length; i++)
			lines[i] = (String) script.elementAt(i * 2 + 1);
		return lines;
	}

	static int[] getSpeakers(int event) {
		Vector script = script(event);
		int[] speakers = new int[script.size() / 2];
		for (int i = 0; i < speakers.length; i++)
			speakers[i] = ((Integer) script.elementAt(i * 2)).intValue();
		return speakers;
	}

	private static void say(Vector script, int speaker, String line) {
		script.addElement(new Integer(speaker));
		script.addElement(line);
	}

	/**
	 * The lines of a visit as speaker, line pairs. They are read again on every frame, so each
	 * state they test must hold from the first line to the last. A line that starts with "_" is a
	 * question; the line after it depends on the answer, choice, and where an answer opens a list
	 * it stands under the list. Where handleAction does nothing on confirm, there is no question.
	 */
	private static Vector script(int event) {
		Vector s = new Vector();
		int c = GameCanvas.choice;
		switch (event) {
			case -1:
				if (GameCanvas.gamePhase == 3) {
					say(s, HERO, "三十天转眼就过去了。");
					say(s, HERO, "听说今天王员外用一顶花轿把金莲抬走了。");
					say(s, HERO, "你一个人坐在家里，久久说不出话来……");
					break;
				}
				// a rest ends the day when the next line is done
				say(s, HERO, "还是家里最舒服。");
				say(s, HERO, "_休息_使用物品");
				say(s, HERO, c == 0 ? "好好睡一觉，明天再说。" : "用哪样东西好呢？");
				break;
			case -2:
				// the dice are told only after the guess
				say(s, DEALER, "来来来，押大押小，买定离手！");
				say(s, DEALER, "_押二百两_离开");
				if (GameCanvas.diceState == 0)
					break;
				int sum = GameCanvas.die1 + GameCanvas.die2 + GameCanvas.die3;
				say(s, DEALER, "骰子摇好了，客官猜大还是猜小？");
				say(s, DEALER, "_大于九点_九点以下");
				say(s, DEALER, "开！" + GameCanvas.die1 + "、" + GameCanvas.die2 + "、"
						+ GameCanvas.die3 + "，共" + sum + "点。"
						+ ((sum > 9) == (c == 0) ? "客官赢了四百两！" : "客官输了。"));
				break;
			case -3:
				// scholarState 3 is a sale made in this visit, paid when it is left
				if (GameCanvas.scholarState == 3 || GameCanvas.scholarState == 2
						&& GameCanvas.iAttr[8][1] > 0) {
					say(s, SHOPKEEPER, "那位书生又来问夜明珠了，出价三千两。");
					say(s, HERO, "_卖给他_不卖");
					say(s, SHOPKEEPER, c == 0 ? "好，出门时一手交钱一手交货！" : "客官慢走。");
					break;
				}
				say(s, SHOPKEEPER, "欢迎光临，小店的胭脂水粉全城最好。");
				// scholarState 1 is the first hearing, in this visit
				if (GameCanvas.day >= 21 && GameCanvas.day <= 28
						&& GameCanvas.scholarState <= 1) {
					say(s, SHOPKEEPER, "前两天来了位书生，要高价收一颗夜明珠。");
					say(s, SHOPKEEPER, "客官若是有，下回带来卖给他吧。");
				}
				say(s, HERO, "_买东西_离开");
				say(s, SHOPKEEPER, c == 0 ? "客官看中哪样？" : "客官慢走。");
				break;
			case -4:
				if (GameCanvas.gamePhase == 0) {
					say(s, NARRATOR, "龙凤楼里灯火通明，你又来看金莲了。");
					say(s, JINLIAN, "官人，你可来了，奴家等你好久了。");
					say(s, JINLIAN, "随我到屋里去吧～～～");
					say(s, JINLIAN, "听说王员外要纳奴家为妾，一个月后就来接人。");
					say(s, MADAM, "想替金莲赎身？拿一万两来，还得她对你真心才行！");
					say(s, HERO, "金莲，等着我，一个月内我一定娶你过门！");
					break;
				}
				// The three cases have lines of the same count, since a gift or a visit can
				// reach the ransom thresholds before the visit ends.
				if (GameCanvas.jinQian >= 10000 && GameCanvas.haoGanDu >= 100) {
					say(s, JINLIAN, "官人，你真的凑够赎身钱了？");
					say(s, HERO, "_替她赎身_再等等");
					say(s, c == 0 ? HERO : JINLIAN, c == 0 ? "我这就替你赎身，跟我回家吧！"
							: "奴家等着你。");
				} else if (GameCanvas.day % 7 == 0) {
					say(s, JINLIAN, "官人，一周没见，奴家好想你。");
					say(s, HERO, "_送礼物_聊聊天");
					// after a gift the list closes on this line
					say(s, NARRATOR, c == 1 ? "你陪金莲说了好一会儿话。"
							: GameCanvas.dialogState == 2 ? "挑一样礼物送给金莲吧。" : "金莲收下了你的礼物。");
				} else {
					say(s, MADAM, "哟，公子来啦！见金莲一面"
							+ (GameCanvas.jinQian < 10000 ? "五百" : "一千") + "两。");
					say(s, HERO, "_进去坐坐_离开");
					say(s, c == 0 ? JINLIAN : MADAM, c == 0 ? "官人，陪奴家喝几杯吧。"
							: "公子下次再来。");
				}
				break;
			case -5:
				if (GameCanvas.day > 28 && GameCanvas.wuGongRewardPaid == 0) {
					say(s, MASTER, "城里的镖局来招人，我推荐了你。");
					say(s, MASTER, reward(GameCanvas.wuGong, "你武功高强，这二千两是镖局的定金！",
							"你的功夫还过得去，这五百两拿着吧。", "可惜你的功夫还不到家。"));
					break;
				}
				say(s, MASTER, "练武之人，贵在坚持。");
				say(s, HERO, "_练武_打杂");
				say(s, MASTER, c == 0 ? "你跟着师傅练了一天武。" : "你在武馆打了一天杂。");
				break;
			case -6:
				// sealState 1 is the fight of this visit
				if (GameCanvas.day >= 14 && GameCanvas.day <= 21
						&& GameCanvas.sealState <= 1) {
					say(s, SHOPKEEPER, "客官，外面有几个恶霸在闹事，谁也不敢管。");
					say(s, HERO, "_出手相助_不管闲事");
					say(s, NARRATOR, c == 1 ? "你假装没看见，悄悄走了。"
							: GameCanvas.wuGong > 60 ? "你三拳两脚打跑了恶霸，掌柜送上五百两谢礼。"
									: "你打不过恶霸，反被揍了一顿。");
					break;
				}
				say(s, SHOPKEEPER, "客官里边请，本店酒菜实惠，一顿一百两。");
				say(s, HERO, "_吃饭_离开");
				say(s, SHOPKEEPER, c == 0 ? "客官吃好，体力恢复了吧？" : "客官慢走。");
				break;
			case -7:
				// the errand chain: loveState 0 starts it here, 3 brings the answer back
				if (GameCanvas.day >= 14 && GameCanvas.day <= 21 && GameCanvas.loveState == 0) {
					say(s, SHOPKEEPER, "唉，小女看上了书院的一位书生，又不好意思开口。");
					say(s, SHOPKEEPER, "劳烦你替她把这封信送到书院去。");
					say(s, HERO, "好，包在我身上。");
					break;
				}
				if (GameCanvas.loveState == 3) {
					say(s, SHOPKEEPER, "书生的回信？太好了，这一百两是谢礼。");
					say(s, SHOPKEEPER, "烦你再告诉他，叫他上门提亲吧！");
				}
				say(s, SHOPKEEPER, "本店的丹药最补气血，客官要些什么？");
				say(s, HERO, "_买药_离开");
				say(s, SHOPKEEPER, c == 0 ? "要哪一样？" : "客官慢走。");
				break;
			case -8:
				boolean errand = GameCanvas.loveState == 1 || GameCanvas.loveState == 4
						|| GameCanvas.day > 21 && GameCanvas.day <= 28 && GameCanvas.loveState == 2;
				if (GameCanvas.loveState == 1) {
					say(s, SCHOLAR, "这是……药铺小姐的信？");
					say(s, SCHOLAR, "多谢兄台！这一百两请收下，等我想好了怎么回信。");
				} else if (GameCanvas.loveState == 4) {
					say(s, SCHOLAR, "掌柜答应了？我这就去提亲！");
					say(s, SCHOLAR, "这一千两谢媒钱，兄台一定要收下！");
				} else if (errand) {
					say(s, SCHOLAR, "兄台来得正好，我写好了回信，");
					say(s, SCHOLAR, "劳烦你再跑一趟药铺。");
				}
				if (GameCanvas.day > 28 && GameCanvas.wenCaiRewardPaid == 0) {
					say(s, TEACHER, "城里的大户要请先生，我推荐了你。");
					say(s, TEACHER, reward(GameCanvas.wenCai, "你文才出众，这二千两是聘金！",
							"这五百两是润笔，拿着吧。", "可惜你的文才还差些火候。"));
				} else if (!errand) {
					say(s, TEACHER, "读书明理，开卷有益。");
					say(s, HERO, "_读书_抄书");
					say(s, TEACHER, c == 0 ? "你认真读了一天书。" : "你帮书院抄了一天书。");
				}
				break;
			case -9:
				say(s, NARRATOR, "城外荒郊野岭，不知会遇到什么。");
				say(s, HERO, "_四处走走_寻宝");
				String[] wander = { "你采到一株人参，吃了精神百倍。", "你被野狗追了半天，累得半死。",
						"你在路边捡到一百两银子。", "你遇上了劫道的，被抢走一百两。" };
				String[] dig = { "你照着羊皮卷挖出五百两银子！", "你照着羊皮卷挖出一千两银子！",
						"你照着羊皮卷挖出三千两银子！", "你挖了半天，什么也没有。" };
				say(s, NARRATOR, (c == 0 ? wander : dig)[GameCanvas.randomOutcome]);
				break;
			case -10:
				say(s, FOREMAN, "码头上正缺人手，干一天给一两百两。");
				say(s, HERO, "_干活_离开");
				say(s, FOREMAN, c == 0 ? "你扛了一天货，累得腰酸背痛。" : "不干拉倒。");
				// bonusState 1 is the bonus of this visit
				if (GameCanvas.day > 4 && GameCanvas.bonusState <= 1)
					say(s, FOREMAN, "老板说最近生意好，赏大家一百两。");
				break;
			case -11:
				say(s, PEDLAR, "走过路过不要错过，好东西便宜卖啦！");
				say(s, HERO, "_看看货_离开");
				// a purchase closes the list on this line
				say(s, PEDLAR, c == 1 ? "下回再来啊！"
						: GameCanvas.dialogState == 2 ? "客官看中哪样？" : "多谢惠顾！");
				break;
			case -12:
				// the thug's chain, by letterState
				if (GameCanvas.letterState == 0) {
					say(s, THUG, "喂，小子！帮大爷把这封信送出城，少不了你的好处。");
					say(s, HERO, "_帮他送信_不理他");
					say(s, THUG, c == 0 ? "算你识相！" : "哼，走着瞧！");
				} else if (GameCanvas.letterState == 1) {
					say(s, THUG, "小子，信送到了。这一百两赏你，再教你两招拳脚。");
					say(s, HERO, "_收下_揍他一顿");
					say(s, NARRATOR, c == 0 ? "混混教了你几招，武功长进了。"
							: GameCanvas.wuGong > 70 ? "你把混混打得跪地求饶，他掏出一千两买命钱。"
									: "你被混混一伙打得半死。");
				} else {
					say(s, THUG, "大、大哥！小的有眼不识泰山，这五百两孝敬您！");
					say(s, HERO, "_收下_算了");
					say(s, THUG, c == 0 ? "大哥慢走！" : "多谢大哥！");
				}
				break;
			default:
				break;
		}
		return s;
	}

	// the pay on leaving -5 and -8 after day 28: 2000 from 90, 500 from 50
	private static String reward(int skill, String high, String middle, String low) {
		return skill >= 90 ? high : skill >= 50 ? middle : low;
	}

	static String[] getEndingText() {
		if (GameCanvas.gamePhase == 2)
			return new String[] { "你替金莲赎了身，", "风风光光地", "把她娶回了家。", "从此两人",
					"白头偕老。" };
		if (GameCanvas.gamePhase == 3)
			return new String[] { "一个月过去了，", "金莲被王员外", "娶进了门。", "你只能望着",
					"花轿远去……" };
		return new String[] { "你体力耗尽，", "一病不起……", "金莲终究", "没能等到你。" };
	}
}
