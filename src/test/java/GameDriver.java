/*
 * Test helper: starts Main under MicroEmulator's Headless in this JVM, stops the game's loop thread,
 * then steps the game as the loop does (one tick, then a paint) with keys pressed in between.
 */
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

final class GameDriver {
	static final int UP = Canvas.KEY_NUM2;
	static final int DOWN = Canvas.KEY_NUM8;
	static final int LEFT = Canvas.KEY_NUM4;
	static final int RIGHT = Canvas.KEY_NUM6;
	static final int FIRE = Canvas.KEY_NUM5;
	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;

	static final int ARROW_UP = -1;
	static final int ARROW_DOWN = -2;
	static final int ARROW_LEFT = -3;
	static final int ARROW_RIGHT = -4;

	static Game game;
	private static Image screen;

	static {
		// Each test JVM keeps its record stores in a home of its own, so that a restart finds them.
		try {
			System.setProperty("user.home", Files.createTempDirectory("game-home").toString());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Starts the MIDlet with a JAD, leaving the loop stopped so that the test steps it. */
	static Game start(String jad) throws Exception {
		Main.instance = null;
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad", jad,
				"--device", "org/microemu/device/default/handset.xml", "Main" });
		for (int i = 0; i < 100 && (Main.instance == null || !Game.running); i++) {
			Thread.sleep(50);
		}
		game = (Game) Display.getDisplay(Main.instance).getCurrent();
		screen = Image.createImage(176, 220);
		Game.running = false;
		// The loop sleeps 100 ms at the most between its ticks.
		Thread.sleep(300);
		return game;
	}

	static void tick() {
		Game.tick();
		game.paint(screen.getGraphics());
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			tick();
		}
	}

	static void press(int key) {
		game.keyPressed(key);
		tick();
		game.keyReleased(key);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Chooses the main menu item of that kind. */
	static void choose(int kind) {
		if (Game.currentScreen != Game.screenMenu) {
			throw new AssertionError("not on the main menu: screen " + Game.currentScreen);
		}
		press(UP, 10);
		press(DOWN, kind);
		press(FIRE);
	}

	/** Opens a stage from its category's list at a difficulty and steps to its first input. */
	static PuzzleScreen play(int stage, int level) {
		choose(PuzzleScreen.stageSlots[stage]);
		press(UP, 3);
		for (int i = 0; i < 3 && Game.currentStage != stage; i++) {
			press(DOWN);
		}
		for (int i = 0; i < 2 && Game.stageList.current.lineIndex != level; i++) {
			press(RIGHT);
		}
		press(FIRE);
		return waitForInput();
	}

	/** Steps through the countdown and the showing of a round. */
	static PuzzleScreen waitForInput() {
		PuzzleScreen puzzle = Game.puzzle;
		for (int i = 0; i < 300 && (puzzle.phase == 4 || puzzle.phase == 0); i++) {
			tick();
		}
		return puzzle;
	}

	/** Steps until the round is judged; true when it was judged right. */
	static boolean judged(PuzzleScreen puzzle) {
		for (int i = 0; i < 5 && puzzle.phase == 1; i++) {
			tick();
		}
		if (puzzle.phase != 2) {
			throw new AssertionError("not judged, phase " + puzzle.phase);
		}
		return puzzle.lastAnswerCorrect;
	}

	/** Steps through the feedback of a judged round to the next round. */
	static void nextRound(PuzzleScreen puzzle) {
		for (int i = 0; i < 30 && puzzle.phase == 2; i++) {
			tick();
		}
		waitForInput();
	}

	/** Steps to the results panel. */
	static void waitForResults(PuzzleScreen puzzle) {
		for (int i = 0; i < 100 && puzzle.phase != 3; i++) {
			tick();
		}
	}

	static void type(int number) {
		String digits = "" + number;
		for (int i = 0; i < digits.length(); i++) {
			press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
		}
	}

	/** Moves a grid puzzle's cursor to a cell with the arrow keys, round a cell that the cursor skips. */
	static void moveTo(PuzzleScreen puzzle, int cell) {
		int col = cell % puzzle.gridCols;
		int row = cell / puzzle.gridCols;
		for (int i = 0; i < 40 && (puzzle.cursorCol != col || puzzle.cursorRow != row); i++) {
			boolean rowsFirst = puzzle.gridCells[col + puzzle.cursorRow * puzzle.gridCols] == -1;
			if (rowsFirst && puzzle.cursorRow != row) {
				press(puzzle.cursorRow < row ? ARROW_DOWN : ARROW_UP);
			} else if (puzzle.cursorCol < col) {
				press(ARROW_RIGHT);
			} else if (puzzle.cursorCol > col) {
				press(ARROW_LEFT);
			} else if (puzzle.cursorRow < row) {
				press(ARROW_DOWN);
			} else {
				press(ARROW_UP);
			}
		}
	}

	/** Types the values into the open cells of a sudoku or kakuro grid that differ from them. */
	static void fillGrid(PuzzleScreen puzzle, int values[]) {
		for (int i = 0; i < values.length; i++) {
			if (puzzle.gridLocks[i] != 2 && puzzle.gridAnswers[i] != values[i]) {
				moveTo(puzzle, i);
				press(Canvas.KEY_NUM0 + values[i]);
			}
		}
	}
}
