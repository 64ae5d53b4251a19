/*
 * The engine: the full-screen canvas and its loop thread. It reads the text table, the save data and
 * its sprites, keeps the keys, switches between the main menu, the stage lists, the notices, the
 * name entry, the stages and the test summary, and holds the helpers that the screens call for text,
 * drawing, fixed-point maths and random numbers. Its state is static, as the screens read it so.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Game extends ScreenManager implements Runnable {
	// Screen ids; PuzzleScreen.drawTitle shows the category icon on the stage list.
	public static final int screenMenu = 1;
	static final int SCREEN_NOTICE = 2;
	static final int SCREEN_STAGE = 3;
	static final int SCREEN_SUMMARY = 4;
	static final int SCREEN_NAME = 5;
	static final int SCREEN_END = 6;
	static final int SCREEN_STAGES = 100;

	// First entries of Game's own labels in the text table.
	private static final int TEXT_STAGE_TITLES = 50;
	private static final int TEXT_TIPS = 70;
	private static final int TEXT_CATEGORIES = 90;
	private static final int TEXT_DIFFICULTIES = 95;
	private static final int TEXT_GRADES = 98;
	private static final int TEXT_MENU = 110;

	private static final int BACKGROUND = 0x203a5c;
	/** Ticks a key is held before keyHeld repeats it. */
	private static final int REPEAT_DELAY = 6;

	public static Main midlet;
	private static Game instance;
	public static String texts[];

	public static volatile boolean running;
	public static volatile boolean paused;
	public static volatile boolean hidden;
	public static boolean soundOn = true;
	public static boolean vibrateOn = true;
	public static boolean swapSoftKeys;
	public static int pendingTrack = -1;

	// Keys: what the event thread reports, handed to the next tick as keyCode and pressed bits.
	public static int keyCode;
	public static boolean keyPending;
	public static int heldTicks;
	private static int pressedBits;
	private static int heldBits;
	private static int nextCode;
	private static int nextBits;
	private static final Object keyLock = new Object();

	public static int frame;
	public static Random random = new Random();
	public static SaveData saveData;
	public static boolean pendingSave;

	// Screens.
	public static int currentScreen;
	private static int lastScreen;
	public static int screenNext;
	public static int transitionTimer;
	private static boolean transitionPending;
	private static boolean transitionBack;
	public static MenuScreen titleScreen;
	public static MenuScreen entryScreen;
	static MenuScreen stageList;
	private static TextBlock soundItem;
	private static TextBlock vibrateItem;
	static PuzzleScreen puzzle;
	public static Sprite footerSprite;
	public static Sprite boardFrame;

	// Play state.
	public static int currentStage;
	public static int difficulty;
	public static int category;
	public static int selectedStage = -1;
	public static int variantSeed;
	public static int stageLevel;
	public static int setIndex;
	public static boolean replayMode;
	public static int stageQueue[];
	public static int roundIndex;
	public static int categoryScores[] = new int[4];
	public static int totalScore;

	public Game(Main midlet) {
		instance = this;
		Game.midlet = midlet;
		Display.getDisplay(midlet).setCurrent(this);
		texts = readLines(ResourceLoader.loadResource("texts.txt"));
		swapSoftKeys = "1".equals(getSetting("ms-swapSoftKeys"));
		saveData = new SaveData();
		saveData.load();
		footerSprite = new Sprite(ResourceLoader.loadResource(3));
		boardFrame = new Sprite(ResourceLoader.loadResource(2));
		LevelProgress.setMode(1);

		PuzzleScreen.stageTitles = textRange(TEXT_STAGE_TITLES, 18);
		PuzzleScreen.tipTexts = textRange(TEXT_TIPS, 18);
		PuzzleScreen.rowLabels = textRange(TEXT_CATEGORIES, 4);
		PuzzleScreen.optionLabels = textRange(TEXT_DIFFICULTIES, 3);
		PuzzleScreen.gradeNames = textRange(TEXT_GRADES, 3);

		// Main menu items: kind 0-3 the categories, then test, the two time attacks, name, sound,
		// vibration and exit.
		titleScreen = new MenuScreen(screenMenu);
		titleScreen.titleSprites = new Sprite(ResourceLoader.loadResource(1)).split(4);
		for (int i = 0; i < 4; i++) {
			titleScreen.add(PuzzleScreen.rowLabels[i], null, i);
		}
		titleScreen.add(texts[TEXT_MENU], null, 4);
		titleScreen.add(texts[TEXT_MENU + 1], PuzzleScreen.optionLabels, 5);
		titleScreen.add(texts[TEXT_MENU + 2], PuzzleScreen.optionLabels, 6);
		titleScreen.add(texts[TEXT_MENU + 3], null, 7);
		String onOff[] = textRange(TEXT_MENU + 6, 2);
		soundItem = titleScreen.add(texts[TEXT_MENU + 4], onOff, 8);
		vibrateItem = titleScreen.add(texts[TEXT_MENU + 5], onOff, 9);
		titleScreen.add(texts[22], null, 10);

		running = true;
		paused = false;
		currentScreen = screenMenu;
		showAfterDemoNotice(2, screenMenu);
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				tick();
			}
			repaint();
			serviceRepaints();
			// A tick lasts 50 ms, and a stage's tick frameDelay quarters of that.
			int delay = 4;
			PuzzleScreen stage = puzzle;
			if (currentScreen == SCREEN_STAGE && stage != null) {
				delay = Math.max(1, stage.frameDelay);
			}
			long wait = start + delay * 50 / 4 - System.currentTimeMillis();
			try {
				Thread.sleep(Math.max(1, wait));
			} catch (InterruptedException e) {
			}
		}
	}

	/** One step of the current screen, with the keys pressed since the last one. */
	static void tick() {
		synchronized (keyLock) {
			keyCode = nextCode;
			pressedBits = nextBits;
			keyPending = nextBits != 0;
			nextCode = 0;
			nextBits = 0;
		}
		if (heldBits != 0) {
			heldTicks++;
		}
		if (transitionTimer > 0) {
			transitionTimer--;
			if (transitionTimer == 0 && transitionPending) {
				transitionPending = false;
				setScreen(screenNext, transitionBack);
			}
		}
		switch (currentScreen) {
			case screenMenu:
				updateMenu();
				break;
			case SCREEN_STAGES:
				updateStageList();
				break;
			case SCREEN_NOTICE:
				if (transitionTimer == 0) {
					LevelProgress.handleInput();
				}
				break;
			case SCREEN_STAGE:
				if (puzzle.phase == 3 && (isKeyPressed(16) || isKeyPressed(64))) {
					pendingSave = true;
					puzzle.leaveStage();
				} else {
					puzzle.update();
				}
				break;
			case SCREEN_SUMMARY:
				if (keyPending) {
					replayMode = false;
					setScreen(screenMenu, false);
				}
				break;
			case SCREEN_NAME:
				String name = NameEntry.update();
				if (name != null) {
					saveData.playerName = name;
					pendingSave = true;
					setScreen(entryScreen.screenId, true);
				}
				break;
		}
		if (pendingSave) {
			pendingSave = false;
			saveData.save();
		}
		playSound(2);
		frame++;
		consumeKey();
	}

	private static void updateMenu() {
		boolean chosen = titleScreen.update();
		TextBlock item = titleScreen.current;
		if (chosen && (item == soundItem || item == vibrateItem)) {
			item.lineIndex = 1 - item.lineIndex;
			chosen = false;
		}
		vibrateOn = vibrateItem.lineIndex == 0;
		if (soundOn != (soundItem.lineIndex == 0)) {
			soundOn = !soundOn;
			// Off stops the music; on readies track 0, which the tick's playSound(2) starts.
			soundAction(soundOn ? 4 : 1, 0);
		}
		if (isKeyPressed(128)) {
			exit();
		} else if (chosen) {
			switch (item.kind) {
				case 4:
					replayMode = true;
					stageQueue = new int[PuzzleScreen.stageLayout.length];
					for (int row = 0; row < stageQueue.length; row++) {
						stageQueue[row] = PuzzleScreen.stageLayout[row][randomInt(4)];
					}
					roundIndex = 0;
					totalScore = 0;
					categoryScores = new int[4];
					continueReplay();
					break;
				case 5:
				case 6:
					if (item.lineIndex > 0 && LevelProgress.isDemoMode()) {
						LevelProgress.setMode(3);
						setScreen(SCREEN_NOTICE, false);
						break;
					}
					setIndex = item.kind - 5;
					startStage(PuzzleScreen.bonusStages[setIndex], item.lineIndex, true);
					break;
				case 7:
					entryScreen = titleScreen;
					NameEntry.begin(saveData.playerName, 4);
					setScreen(SCREEN_NAME, false);
					break;
				case 10:
					exit();
					break;
				default:
					openStage(item.kind);
					break;
			}
		}
	}

	private static void exit() {
		showAfterDemoNotice(4, SCREEN_END);
	}

	/** Shows the screen next, in the demo after its notice of that mode. */
	private static void showAfterDemoNotice(int mode, int next) {
		if (LevelProgress.isDemoMode()) {
			LevelProgress.setMode(mode);
			screenNext = next;
			setScreen(SCREEN_NOTICE, false);
		} else {
			setScreen(next, false);
		}
	}

	private static void updateStageList() {
		if (stageList.update()) {
			int stage = stageList.current.kind;
			int level = stageList.current.lineIndex;
			if (saveData.unlocked[stage][level]) {
				startStage(stage, level, false);
				return;
			} else if (LevelProgress.isDemoMode()) {
				LevelProgress.setMode(3);
				setScreen(SCREEN_NOTICE, false);
			}
		} else if (isKeyPressed(128)) {
			setScreen(screenMenu, false);
		}
		currentStage = stageList.current.kind;
	}

	/** The stage list of a menu category, with the stage just played and a new difficulty preselected. */
	public static void openStage(int category) {
		Game.category = category;
		stageList = new MenuScreen(SCREEN_STAGES);
		for (int i = 0; i < 4; i++) {
			int stage = PuzzleScreen.stageLayout[category][i];
			TextBlock item = stageList.add(PuzzleScreen.stageTitles[stage], PuzzleScreen.optionLabels, stage);
			if (stage == currentStage) {
				stageList.current = item;
				item.lineIndex = selectedStage != -1 ? selectedStage : difficulty;
			}
		}
		selectedStage = -1;
		currentStage = stageList.current.kind;
		setScreen(SCREEN_STAGES, false);
	}

	private static void startStage(int stage, int level, boolean timeAttack) {
		currentStage = stage;
		difficulty = level;
		category = PuzzleScreen.stageSlots[stage];
		PuzzleScreen.forceOutOfTime = timeAttack;
		variantSeed = randomInt(3);
		saveData.visits++;
		pendingSave = true;
		puzzle = new PuzzleScreen(instance, PuzzleScreen.cellKinds[stage], PuzzleScreen.stageTypes[stage]);
		setScreen(SCREEN_STAGE, false);
	}

	/** Starts the test's stage roundIndex, or shows the summary after the last one. */
	public static void continueReplay() {
		if (roundIndex < stageQueue.length) {
			startStage(stageQueue[roundIndex], 0, false);
		} else {
			setScreen(SCREEN_SUMMARY, false);
		}
	}

	/** Shows a screen; back leaves the screen to return to as it is. */
	public static void setScreen(int id, boolean back) {
		if (!back) {
			lastScreen = currentScreen;
		}
		currentScreen = id;
		consumeKey();
		if (id == screenMenu || id == SCREEN_STAGES) {
			soundAction(3, 0);
		} else if (id == SCREEN_END) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}

	public static void goBack() {
		setScreen(lastScreen, true);
	}

	/** When transitionTimer has run out, screenNext is shown. */
	public static void setTransition(boolean back) {
		transitionPending = true;
		transitionBack = back;
	}

	/** From destroyApp: stops the sound, saves what is pending and drops the screen. */
	public static void clearState(int screen) {
		soundAction(1, 0);
		if (pendingSave) {
			pendingSave = false;
			saveData.save();
		}
		puzzle = null;
		currentScreen = screen;
	}

	public void paint(Graphics g) {
		switch (currentScreen) {
			case screenMenu:
				paintMenu(g);
				break;
			case SCREEN_STAGES:
				paintStageList(g);
				break;
			case SCREEN_NOTICE:
				LevelProgress.paint(g);
				break;
			case SCREEN_STAGE:
				PuzzleScreen stage = puzzle;
				if (stage != null) {
					stage.paint(g);
				}
				break;
			case SCREEN_SUMMARY:
				paintSummary(g);
				break;
			case SCREEN_NAME:
				fillBackground(g, BACKGROUND);
				TextRenderer.drawText(1, g, texts[TEXT_MENU + 15], 88, 60, Graphics.TOP | Graphics.HCENTER);
				NameEntry.draw(g, 88, 90);
				paintFooter(g, TEXT_MENU + 16, TEXT_MENU + 17);
				break;
		}
	}

	private static void paintMenu(Graphics g) {
		fillBackground(g, BACKGROUND);
		TextRenderer.drawText(1, g, texts[1], 88, 6, Graphics.TOP | Graphics.HCENTER);
		if (titleScreen.current.kind < 4) {
			titleScreen.titleSprites[titleScreen.current.kind].draw(g, 2, 0);
		}
		titleScreen.paint(g, 26, 14);
		paintFooter(g, TEXT_MENU + 8, 22);
	}

	private static void paintStageList(Graphics g) {
		fillBackground(g, BACKGROUND);
		PuzzleScreen.drawTitle(g, PuzzleScreen.rowLabels[category]);
		stageList.paint(g, 34, 16);
		int stage = stageList.current.kind;
		int y = 104;
		if (saveData.grades[stage] >= 0) {
			String grade[] = { PuzzleScreen.gradeNames[saveData.grades[stage]] };
			TextRenderer.drawText(1, g, formatMessage(TEXT_MENU + 13, grade), 88, y, Graphics.TOP | Graphics.HCENTER);
		}
		if (!saveData.unlocked[stage][stageList.current.lineIndex]) {
			TextRenderer.drawText(1, g, texts[TEXT_MENU + 14], 88, y + TextRenderer.metrics[1], Graphics.TOP | Graphics.HCENTER);
		}
		String tip[] = wrapText(PuzzleScreen.tipTexts[stage], 160, 1);
		y += 3 * TextRenderer.metrics[1];
		for (int i = 0; i < tip.length; i++) {
			TextRenderer.drawText(1, g, tip[i], 88, y, Graphics.TOP | Graphics.HCENTER);
			y += TextRenderer.metrics[1];
		}
		paintFooter(g, TEXT_MENU + 8, TEXT_MENU + 9);
	}

	private static void paintSummary(Graphics g) {
		fillBackground(g, BACKGROUND);
		drawPanel(g, 3, 5, 170, 194, false);
		int lineHeight = TextRenderer.metrics[0];
		int y = 5 + lineHeight;
		TextRenderer.drawText(0, g, texts[TEXT_MENU + 10], 88, y, Graphics.TOP | Graphics.HCENTER);
		y += lineHeight * 2;
		TextRenderer.drawText(0, g, formatMessage(TEXT_MENU + 11, new String[] { "" + totalScore }), 88, y, Graphics.TOP | Graphics.HCENTER);
		y += lineHeight * 2;
		for (int i = 0; i < categoryScores.length; i++) {
			String args[] = { PuzzleScreen.rowLabels[i], "" + categoryScores[i] };
			TextRenderer.drawText(0, g, formatMessage(TEXT_MENU + 12, args), 88, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
		TextRenderer.drawText(0, g, texts[TEXT_MENU + 18], 88, 190, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private static void paintFooter(Graphics g, int leftLabel, int rightLabel) {
		footerSprite.draw(g, 0, 204 - footerSprite.height);
		LevelProgress.drawButtons(g, leftLabel, rightLabel);
	}

	// Keys

	public void keyPressed(int code) {
		// A key that ends a pause does nothing else.
		if (paused && !hidden) {
			paused = false;
			return;
		}
		int bits = mapKey(code);
		synchronized (keyLock) {
			nextCode = code;
			nextBits |= bits;
			heldBits |= bits;
			heldTicks = 0;
		}
	}

	public void keyReleased(int code) {
		synchronized (keyLock) {
			heldBits &= ~mapKey(code);
		}
	}

	public static boolean isKeyPressed(int bits) {
		return (pressedBits & bits) != 0;
	}

	/** A press, or a key held past the repeat delay. */
	public static boolean keyHeld(int bits) {
		return isKeyPressed(bits) || ((heldBits & bits) != 0 && heldTicks > REPEAT_DELAY);
	}

	public static void consumeKey() {
		keyCode = 0;
		pressedBits = 0;
		keyPending = false;
	}

	public static void resetTimer() {
		frame = 0;
		consumeKey();
	}

	// Settings and text

	public static String getSetting(String name) {
		return midlet.getAppProperty(name);
	}

	public static String getText(int id) {
		return texts[id];
	}

	/** texts[id] with %0, %1... replaced by the arguments. */
	public static String formatMessage(int id, String args[]) {
		String text = texts[id];
		for (int i = 0; i < args.length; i++) {
			String key = "%" + i;
			int at = text.indexOf(key);
			while (at >= 0) {
				text = text.substring(0, at) + args[i] + text.substring(at + key.length());
				at = text.indexOf(key, at + args[i].length());
			}
		}
		return text;
	}

	/** A time in milliseconds as minutes, seconds and tenths, e.g. 83400 as 1:23.4. */
	public static String formatScore(int ms, boolean minutes, boolean tenths) {
		int seconds = ms / 1000;
		String text = "";
		if (minutes) {
			text = seconds / 60 + ":";
			seconds %= 60;
			if (seconds < 10) {
				text += "0";
			}
		}
		text += seconds;
		if (tenths) {
			text += "." + ms % 1000 / 100;
		}
		return text;
	}

	/** Breaks text at '\n' and between words, so that each line fits width pixels of the font. */
	public static String[] wrapText(String text, int width, int font) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = "";
			int word = start;
			while (word < end) {
				int space = text.indexOf(' ', word);
				if (space < 0 || space > end) {
					space = end;
				}
				String next = text.substring(word, space);
				if (line.length() == 0) {
					line = next;
				} else if (TextRenderer.measure(font, line + " " + next) > width) {
					lines.addElement(line);
					line = next;
				} else {
					line = line + " " + next;
				}
				word = space + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** One entry per line of a UTF-8 text. */
	private static String[] readLines(byte data[]) {
		Vector lines = new Vector();
		try {
			String text = new String(data, "UTF-8");
			int start = 0;
			int end;
			while ((end = text.indexOf('\n', start)) >= 0) {
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}
			lines.addElement(text.substring(start));
		} catch (Exception ex) {
			System.out.println("Game.readLines() :: " + ex);
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static String[] textRange(int first, int count) {
		String result[] = new String[count];
		System.arraycopy(texts, first, result, 0, count);
		return result;
	}

	// Drawing

	public static void fillBackground(Graphics g, int rgb) {
		g.setClip(0, 0, instance.getWidth(), instance.getHeight());
		g.setColor(rgb);
		g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
	}

	/** The game's background over the clip. */
	public static void drawBackground(Graphics g) {
		g.setColor(BACKGROUND);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	/** A light panel with a border; highlight marks the chosen one. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean highlight) {
		g.setColor(highlight ? 0xffe6a0 : 0xf0f0f0);
		g.fillRect(x, y, w, h);
		g.setColor(0x808080);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** The y offset n of the 176 x 204 layout. */
	public static int offset(int n) {
		return n;
	}

	public static void requestScreen(int n) {
		instance.repaint();
	}

	public static void refreshScreen() {
		instance.repaint();
		instance.serviceRepaints();
	}

	// Numbers

	/** 0 <= r < n, and 0 when n <= 0. */
	public static int randomInt(int n) {
		if (n <= 0) {
			return 0;
		}
		return random.nextInt(n);
	}

	/** -n..n */
	public static int randomOffset(int n) {
		return randomInt(2 * n + 1) - n;
	}

	/** 8.8 fixed point a * b. */
	public static int fixedMul(int a, int b) {
		return (int) ((long) a * b >> 8);
	}

	/** 8.8 fixed point a / b; a zero divisor gives 0, as a stage's clock bar is drawn before its time limit is set. */
	public static int fixedDiv(int a, int b) {
		if (b == 0) {
			return 0;
		}
		return (int) (((long) a << 8) / b);
	}

	/** The sine of whole degrees, 256 being 1.0. */
	public static int sinFixed(int deg) {
		return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 256 + 0.5);
	}

	public static int cosFixed(int deg) {
		return sinFixed(deg + 90);
	}
}
