/*
 * Plays one round of each puzzle kind, numbered by stage, at difficulty 0 on the one game started
 * in start(). Each test works out the answer from the puzzle's public fields, enters it by key
 * presses through GameDriver, and asserts that the round is judged right. The fields mean
 * different things per stage, as each test's reading shows. backToMenu runs after every test and
 * ends the stage with *, so every test starts from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** One round of each kind of puzzle, answered from its own fields as a player sees them. */
public class StagesTest {
	// Answer values 0 left, 1 up, 2 right, 3 down of the cross of choices.
	private static final int DIRECTIONS[] = { GameDriver.LEFT, GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN };

	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start("game.jad");
	}

	/** Ends the stage with the * key and goes back to the main menu. */
	@After
	public void backToMenu() {
		GameDriver.press('*');
		GameDriver.waitForResults(Game.puzzle);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(Game.screenMenu, Game.currentScreen);
	}

	/**
	 * Each value 0 to 3 in the sequence is pressed as its direction key, and the round is judged
	 * after the last press.
	 */
	private static boolean enterSequence(PuzzleScreen puzzle, int sequence[]) {
		for (int i = 0; i < sequence.length; i++) {
			GameDriver.press(DIRECTIONS[sequence[i]]);
		}
		return GameDriver.judged(puzzle);
	}

	private static boolean typeAnswer(PuzzleScreen puzzle, int answer) {
		GameDriver.type(answer);
		return GameDriver.judged(puzzle);
	}

	@Test
	public void pictureSequence() {
		PuzzleScreen puzzle = GameDriver.play(1, 0);
		// answerSlots holds the sequence to repeat, as indexes into DIRECTIONS.
		assertTrue(enterSequence(puzzle, puzzle.answerSlots));
	}

	@Test
	public void colourSequence() {
		PuzzleScreen puzzle = GameDriver.play(0, 0);
		assertTrue(enterSequence(puzzle, puzzle.answerSlots));
	}

	@Test
	public void mostColoursFirst() {
		PuzzleScreen puzzle = GameDriver.play(10, 0);
		int counts[] = new int[puzzle.choiceCount];
		for (int i = 0; i < puzzle.cellValues.length; i++) {
			// cellValues holds one colour index per cell, below choiceCount.
			counts[puzzle.cellValues[i]]++;
		}
		int order[] = new int[counts.length];
		for (int i = 0; i < order.length; i++) {
			int most = 0;
			for (int colour = 1; colour < counts.length; colour++) {
				// Only a strictly larger count replaces the leader, so ties go to the lower
				// colour: counts 2, 5, 5 give the order 1, 2, 0.
				if (counts[colour] > counts[most]) {
					most = colour;
				}
			}
			order[i] = most;
			// -1 stops a colour already placed from being chosen again.
			counts[most] = -1;
		}
		assertTrue(enterSequence(puzzle, order));
	}

	@Test
	public void quickSums() {
		PuzzleScreen puzzle = GameDriver.play(2, 0);
		int a = puzzle.cellValues[0];
		int b = puzzle.cellValues[1];
		// operationKind picks add, subtract, multiply or integer divide; a = 7 and b = 2 give 9,
		// 5, 14 and 3. A zero b gives 0 instead of a division by zero.
		int results[] = { a + b, a - b, a * b, b == 0 ? 0 : a / b };
		assertTrue(typeAnswer(puzzle, results[puzzle.operationKind]));
	}

	@Test
	public void ballCount() {
		PuzzleScreen puzzle = GameDriver.play(3, 0);
		int count = 0;
		for (int i = 0; i < puzzle.cellValues.length; i++) {
			// Here operationKind is the colour of ball to count.
			if (puzzle.cellValues[i] == puzzle.operationKind) {
				count++;
			}
		}
		assertTrue(typeAnswer(puzzle, count));
	}

	@Test
	public void cornerCount() {
		PuzzleScreen puzzle = GameDriver.play(6, 0);
		// Two coordinates a corner.
		assertTrue(typeAnswer(puzzle, puzzle.cellValues.length / 2));
	}

	@Test
	public void numberSeries() {
		PuzzleScreen puzzle = GameDriver.play(7, 0);
		int shown[] = puzzle.answerSlots;
		int step = shown[2] - shown[1];
		// Each step grows by the same factor as the one before.
		assertTrue(typeAnswer(puzzle, shown[2] + step * step / (shown[1] - shown[0])));
	}

	@Test
	public void movingSums() {
		PuzzleScreen puzzle = GameDriver.play(8, 0);
		int sum = 0;
		// Each item takes six values; its value at offset 0 counts only when offset 3 or 4 is
		// nonzero.
		for (int i = 0; i < puzzle.cellValues.length; i += 6) {
			if (puzzle.cellValues[i + 3] != 0 || puzzle.cellValues[i + 4] != 0) {
				sum += puzzle.cellValues[i];
			}
		}
		assertTrue(typeAnswer(puzzle, sum));
	}

	@Test
	public void bouncingBalls() {
		PuzzleScreen puzzle = GameDriver.play(9, 0);
		int ball = 0;
		for (int i = 6; i < puzzle.cellValues.length; i += 6) {
			// Offset 3 is compared across balls. hintMode 0 asks for the largest value and any
			// other mode for the smallest; ties keep the earlier ball, and the answer counts from
			// 1.
			boolean faster = puzzle.cellValues[i + 3] > puzzle.cellValues[ball * 6 + 3];
			if (faster == (puzzle.hintMode == 0)) {
				ball = i / 6;
			}
		}
		assertTrue(typeAnswer(puzzle, ball + 1));
	}

	@Test
	public void clockHands() {
		PuzzleScreen puzzle = GameDriver.play(11, 0);
		assertTrue(typeAnswer(puzzle, puzzle.cellValues[1] - puzzle.cellValues[0]));
	}

	@Test
	public void tileBox() {
		PuzzleScreen puzzle = GameDriver.play(14, 0);
		// Round after round: a step takes away no more tiles than the box holds, and at times more than one.
		int mostTaken = 0;
		// Rounds go on, up to twenty, until some step has taken away two or more tiles.
		for (int round = 0; round < 20 && mostTaken < 2; round++) {
			// stageOrder[0] is the starting count. answerSlots[i] 1 adds stageOrder[i] and 0 takes
			// it away, so 3, then +2 and -4, ends at 1.
			int tiles = puzzle.stageOrder[0];
			for (int i = 1; i < puzzle.answerSlots.length; i++) {
				if (puzzle.answerSlots[i] == 0) {
					assertTrue(puzzle.stageOrder[i] <= tiles);
					mostTaken = Math.max(mostTaken, puzzle.stageOrder[i]);
				}
				tiles += puzzle.answerSlots[i] == 1 ? puzzle.stageOrder[i] : -puzzle.stageOrder[i];
			}
			assertTrue(typeAnswer(puzzle, tiles));
			GameDriver.nextRound(puzzle);
		}
		assertTrue(mostTaken > 1);
	}

	@Test
	public void ladderPath() {
		PuzzleScreen puzzle = GameDriver.play(15, 0);
		int cells[] = puzzle.gridCells;
		int cols = puzzle.gridCols;
		Vector lanes = new Vector();
		for (int col = 0; col < cols; col++) {
			// Bit 1 of a top-row cell marks a lane's column, and the lane index, not the column,
			// is tracked from the cursor's column.
			if ((cells[col] & 1) != 0) {
				lanes.addElement(new Integer(col));
			}
		}
		// Down the lane, across each rung met on the way.
		int lane = lanes.indexOf(new Integer(puzzle.cursorCol));
		for (int row = 0; row < puzzle.gridRows; row++) {
			int col = ((Integer) lanes.elementAt(lane)).intValue();
			// Bit 2 marks a rung to the right of the cell. A rung from the left neighbour moves
			// the lane one to the left, and the answer counts lanes from 1.
			if ((cells[col + row * cols] & 2) != 0) {
				lane++;
			} else if (col > 0 && (cells[col - 1 + row * cols] & 2) != 0) {
				lane--;
			}
		}
		assertTrue(typeAnswer(puzzle, lane + 1));
	}

	@Test
	public void lightPattern() {
		PuzzleScreen puzzle = GameDriver.play(4, 0);
		int target[] = puzzle.gridCells;
		for (int i = 0; i < target.length; i++) {
			// Each cell marked 1 in the target is toggled once with FIRE.
			if (target[i] == 1) {
				GameDriver.moveTo(puzzle, i);
				GameDriver.press(GameDriver.FIRE);
			}
		}
		assertTrue(GameDriver.judged(puzzle));
	}

	@Test
	public void slidingPicture() {
		PuzzleScreen puzzle = GameDriver.play(5, 0);
		// Breadth-first search over the moves of the empty cell: each key moves it one way.
		int keys[] = { GameDriver.UP, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.LEFT };
		// A key slides the tile beyond the gap into it, so UP takes the tile below the empty cell.
		// The path is stored as digits that index keys.
		int steps[][] = { { 0, 1 }, { 0, -1 }, { -1, 0 }, { 1, 0 } };
		int size = puzzle.gridCols;
		Vector queue = new Vector();
		Vector paths = new Vector();
		Vector seen = new Vector();
		// The search starts from the current layout in gridAnswers and ends at the layout in
		// gridCells; -1 marks the empty cell.
		queue.addElement(puzzle.gridAnswers.clone());
		paths.addElement("");
		String goal = Arrays.toString(puzzle.gridCells);
		String path = null;
		// Being breadth first, the first match is a shortest path; queue is read by index, not
		// emptied.
		for (int next = 0; path == null; next++) {
			int grid[] = (int[]) queue.elementAt(next);
			if (Arrays.toString(grid).equals(goal)) {
				path = (String) paths.elementAt(next);
				break;
			}
			int empty = 0;
			while (grid[empty] != -1) {
				empty++;
			}
			for (int k = 0; k < keys.length; k++) {
				int col = empty % size + steps[k][0];
				int row = empty / size + steps[k][1];
				if (col >= 0 && col < size && row >= 0 && row < size) {
					int moved[] = (int[]) grid.clone();
					moved[empty] = moved[col + row * size];
					moved[col + row * size] = -1;
					if (!seen.contains(Arrays.toString(moved))) {
						seen.addElement(Arrays.toString(moved));
						queue.addElement(moved);
						paths.addElement(paths.elementAt(next) + "" + k);
					}
				}
			}
		}
		for (int i = 0; i < path.length(); i++) {
			GameDriver.press(keys[path.charAt(i) - '0']);
		}
		assertTrue(GameDriver.judged(puzzle));
	}

	@Test
	public void memoryPairs() {
		PuzzleScreen puzzle = GameDriver.play(13, 0);
		int cards[] = puzzle.gridCells;
		// Both cards of each of the eight pieces are turned in turn, so every pick makes a pair.
		for (int piece = 0; piece < 8; piece++) {
			for (int i = 0; i < cards.length; i++) {
				if (cards[i] == piece) {
					GameDriver.moveTo(puzzle, i);
					GameDriver.press(GameDriver.FIRE);
				}
			}
		}
		assertTrue(GameDriver.judged(puzzle));
	}

	@Test
	public void sudoku() {
		PuzzleScreen puzzle = GameDriver.play(16, 0);
		// gridCells holds the full solution, typed cell by cell.
		GameDriver.fillGrid(puzzle, puzzle.gridCells);
		assertTrue(GameDriver.judged(puzzle));
	}
}
