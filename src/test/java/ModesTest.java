/*
 * Drives the game's Test mode and both time attacks through GameDriver, and checks the shared
 * static state in Game, PuzzleScreen and Game.saveData after each step. Test mode plays four
 * stages in the order of Game.stageQueue, each at difficulty 0 and ended with the # key, and the
 * summary then sums their maximum scores. The sudoku time attack measures elapsed time instead of
 * counting down, and the kakuro test shows that only the exact solution reaches phase 3. All tests
 * share the one game started in start(), so records and saved data written by one test are still
 * there in the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The test of one stage a category, and the sudoku and kakuro time attacks. */
public class ModesTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start("game.jad");
	}

	@Test
	public void aTestPlaysOneStageOfEachCategoryAndRecordsTheScores() {
		// Menu item 4 is Test in the order StartTest checks, and choosing it must switch on
		// replayMode.
		GameDriver.choose(4);
		assertTrue(Game.replayMode);
		int total = 0;
		for (int round = 0; round < 4; round++) {
			PuzzleScreen puzzle = GameDriver.waitForInput();
			int stage = Game.stageQueue[round];
			// The stage played in each round sits at that round's slot, so round r plays
			// stageQueue[r] and stageSlots maps it back to r.
			assertEquals(round, PuzzleScreen.stageSlots[stage]);
			assertEquals(stage, Game.currentStage);
			assertEquals(0, Game.difficulty);
			// The # key ends the stage as a full run, so each round adds that stage's maxScore and
			// each category later shows 100.
			GameDriver.press('#');
			GameDriver.waitForResults(puzzle);
			total += puzzle.maxScore;
			GameDriver.press(GameDriver.FIRE);
			// Even a full score in Test mode leaves the next difficulty locked, unlike a normal
			// stage ended the same way in ResultsTest.
			assertFalse(Game.saveData.unlocked[stage][1]);
		}
		// After the fourth results screen, FIRE leads to the summary rather than to another stage.
		assertEquals(Game.SCREEN_SUMMARY, Game.currentScreen);
		assertEquals(total, Game.totalScore);
		for (int category = 0; category < 4; category++) {
			assertEquals(100, Game.categoryScores[category]);
			assertEquals(100, Game.saveData.scores[category]);
		}
		// Leaving the summary must clear replayMode, or later tests would play their stages as
		// Test mode.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(Game.screenMenu, Game.currentScreen);
		assertFalse(Game.replayMode);
	}

	@Test
	public void aSolvedSudokuTimeAttackRecordsItsTimeAndTheClockRunsDownAfterwards() {
		// A known name lets the record check compare bestNames with "ANN".
		Game.saveData.playerName = "ANN";
		GameDriver.choose(5);
		PuzzleScreen puzzle = GameDriver.waitForInput();
		assertEquals(16, Game.currentStage);
		assertTrue(PuzzleScreen.forceOutOfTime);
		GameDriver.fillGrid(puzzle, puzzle.gridCells);
		// One tick lets the game judge the filled grid; phase 3 is what a solved grid reaches.
		GameDriver.tick();
		assertEquals(3, puzzle.phase);
		assertTrue(puzzle.elapsedTime > 0);
		assertTrue(puzzle.newRecord);
		// Row 0 of bestTimes is the sudoku table and row 1 the kakuro one; column 0 holds the top
		// entry.
		assertEquals(puzzle.elapsedTime, PuzzleScreen.bestTimes[0][0]);
		assertEquals("ANN", PuzzleScreen.bestNames[0][0]);

		// A normal stage afterwards runs with the clock down.
		GameDriver.press(GameDriver.FIRE);
		// The stage that follows must have forceOutOfTime cleared, so a countdown runs again.
		GameDriver.press(GameDriver.FIRE);
		puzzle = GameDriver.waitForInput();
		assertFalse(PuzzleScreen.forceOutOfTime);
		int countdown = puzzle.countdown;
		GameDriver.tick();
		// Each tick takes exactly one from the countdown, for example 90 becomes 89.
		assertEquals(countdown - 1, puzzle.countdown);
		GameDriver.press('*');
		GameDriver.waitForResults(puzzle);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void aKakuroIsSolvedOnlyByRunsThatAddUpWithoutARepeatedDigit() {
		GameDriver.choose(6);
		PuzzleScreen puzzle = GameDriver.waitForInput();
		assertEquals(17, Game.currentStage);
		int solution[] = puzzle.gridCells;
		int cols = puzzle.gridCols;

		// Right sums with a digit twice: a square of four cells shifted by k keeps every sum.
		int square[] = null;
		int repeated[] = null;
		// The bound keeps i + cols + 1, the square's lower right cell, inside the grid.
		for (int i = cols + 1; repeated == null && i + cols + 1 < solution.length; i++) {
			square = new int[] { i, i + 1, i + cols, i + cols + 1 };
			for (int k = -8; repeated == null && k <= 8; k++) {
				int shifted[] = (int[]) solution.clone();
				// k = 0 would give the solution back. Every corner must also be a digit cell (not
				// 0) and stay within 1 to 9 after the shift.
				boolean digits = k != 0;
				for (int j = 0; j < 4; j++) {
					// Corners 0 and 3 gain k and corners 1 and 2 lose k. For example, 3 5 / 6 4
					// with k = 2 becomes 5 3 / 4 6: rows still total 8 and 10, columns 9 and 9.
					shifted[square[j]] += j == 0 || j == 3 ? k : -k;
					digits &= solution[square[j]] != 0 && shifted[square[j]] >= 1 && shifted[square[j]] <= 9;
				}
				// Only a shift that puts some digit twice in one run is kept, so the grid breaks
				// only the distinct-digit rule.
				if (digits && hasRepeat(shifted, cols)) {
					repeated = shifted;
				}
			}
		}
		GameDriver.fillGrid(puzzle, repeated);
		GameDriver.ticks(2);
		// A grid whose sums are all right but which repeats a digit must still be judged unsolved.
		assertEquals(1, puzzle.phase);

		// A wrong sum: one digit of the square changed, so that no grid typed on the way is the solution.
		int wrong[] = (int[]) solution.clone();
		// solution % 9 + 1 always gives a different digit from 1 to 9: 4 becomes 5, and 9 becomes
		// 1.
		wrong[square[0]] = solution[square[0]] % 9 + 1;
		GameDriver.fillGrid(puzzle, wrong);
		GameDriver.ticks(2);
		assertEquals(1, puzzle.phase);

		GameDriver.fillGrid(puzzle, solution);
		GameDriver.tick();
		assertEquals(3, puzzle.phase);
		// The solve time goes to the kakuro row of bestTimes.
		assertEquals(puzzle.elapsedTime, PuzzleScreen.bestTimes[1][0]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.SOFT_RIGHT);
	}

	/** Whether a run of digits across or down has a digit twice. */
	private static boolean hasRepeat(int grid[], int cols) {
		int rows = grid.length / cols;
		for (int across = 0; across < 2; across++) {
			for (int line = 0; line < (across == 0 ? rows : cols); line++) {
				// seen is a bit mask of the digits met so far in the current run, bit d for digit
				// d.
				int seen = 0;
				for (int step = 0; step < (across == 0 ? cols : rows); step++) {
					// across 0 reads along row line, and across 1 reads down column line.
					int digit = across == 0 ? grid[step + line * cols] : grid[line + step * cols];
					if (digit == 0) {
						// A 0 cell ends the run, so the digits on either side of it may repeat.
						seen = 0;
					} else if ((seen & 1 << digit) != 0) {
						return true;
					} else {
						seen |= 1 << digit;
					}
				}
			}
		}
		return false;
	}
}
