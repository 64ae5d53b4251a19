/*
 * Plays stages through GameDriver and checks the results they leave: grade, unlocks, records,
 * saved grades and coins. All tests share the game started once in start(). Each test ends with
 * FIRE on the results and SOFT_RIGHT back to the menu, so the next one starts from there. A stage
 * ended with * and no right answers gives grade -1, and these tests use that to play a stage
 * without unlocking anything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scoring, grades, unlocks, records and coins, as the results of played stages. */
public class ResultsTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start("game.jad");
	}

	/** Ends the stage with the * key (or the # key: forty right answers) and waits for its results. */
	private static PuzzleScreen end(PuzzleScreen puzzle, char key) {
		GameDriver.press(key);
		GameDriver.waitForResults(puzzle);
		return puzzle;
	}

	/**
	 * Gives the clock stage rounds right answers, the difference of its two cell values, as
	 * StagesTest's clockHands does. Each answer must be judged right before the next round starts.
	 */
	private static void answerRight(PuzzleScreen puzzle, int rounds) {
		for (int i = 0; i < rounds; i++) {
			GameDriver.type(puzzle.cellValues[1] - puzzle.cellValues[0]);
			assertTrue(GameDriver.judged(puzzle));
			GameDriver.nextRound(puzzle);
		}
	}

	@Test
	public void eightyPercentGradesGoldUnlocksTheNextDifficultyAndIsARecord() {
		PuzzleScreen puzzle = end(GameDriver.play(2, 0), '#');
		// Forty right answers from # reach at least 80 per cent, enough for gold.
		assertTrue(puzzle.accuracyPct >= 80);
		assertEquals(2, puzzle.grade);
		assertTrue(puzzle.newRecord);
		assertEquals(puzzle.maxScore, PuzzleScreen.bestScores[2][0]);
		assertTrue(Game.saveData.unlocked[2][1]);
		// Gold opens only the next difficulty, 1, and not 2.
		assertFalse(Game.saveData.unlocked[2][2]);
		assertEquals(2, Game.saveData.grades[2]);

		// The results lead back to the stage list, on the difficulty just unlocked.
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(Game.SCREEN_STAGES, Game.currentScreen);
		assertEquals(2, Game.stageList.current.kind);
		assertEquals(1, Game.stageList.current.lineIndex);
		assertEquals(-1, Game.selectedStage);

		// A lower score is no record and leaves the best grade.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		puzzle = end(GameDriver.waitForInput(), '*');
		assertEquals(-1, puzzle.grade);
		assertFalse(puzzle.newRecord);
		// The saved grade keeps the best, 2, although this run got -1.
		assertEquals(2, Game.saveData.grades[2]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void aWrongAnswerIsCountedAsAFailure() {
		PuzzleScreen puzzle = GameDriver.play(11, 0);
		// One more than the right difference is judged wrong, counted as a failure, and earns no
		// time units.
		GameDriver.type(puzzle.cellValues[1] - puzzle.cellValues[0] + 1);
		assertFalse(GameDriver.judged(puzzle));
		GameDriver.nextRound(puzzle);
		assertEquals(1, puzzle.failures);
		assertEquals(0, puzzle.timeUnits);
		end(puzzle, '*');
		assertEquals(-1, puzzle.grade);
		assertFalse(Game.saveData.unlocked[11][1]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void theGradeFollowsTheShareOfTheTargetReached() {
		// The clock stage's target at easy is nine right answers.
		PuzzleScreen puzzle = GameDriver.play(11, 0);
		answerRight(puzzle, 2);
		// With the target of nine, 2 right answers (about 22 per cent) give grade 0, and 5 (about
		// 56 per cent) give grade 1.
		assertEquals(0, end(puzzle, '*').grade);
		GameDriver.press(GameDriver.FIRE);

		// FIRE on the results leads to a screen where a second FIRE replays the stage, as the coin
		// test also relies on.
		GameDriver.press(GameDriver.FIRE);
		puzzle = GameDriver.waitForInput();
		answerRight(puzzle, 5);
		assertEquals(1, end(puzzle, '*').grade);
		// Grade 1 is not enough to unlock the next difficulty.
		assertFalse(Game.saveData.unlocked[11][1]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void aLockedDifficultyCannotBeStarted() {
		PuzzleScreen before = Game.puzzle;
		GameDriver.choose(0);
		// Two steps right reach a locked difficulty. FIRE then keeps the stage list and the same
		// Game.puzzle, so no stage was built.
		GameDriver.press(GameDriver.RIGHT, 2);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(Game.SCREEN_STAGES, Game.currentScreen);
		assertSame(before, Game.puzzle);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(Game.screenMenu, Game.currentScreen);
	}

	@Test
	public void everyFourthVisitThatUnlocksNothingGivesACoin() {
		int coins = Game.saveData.coins;
		GameDriver.choose(0);
		for (int visit = 0; visit < 4; visit++) {
			GameDriver.press(GameDriver.FIRE);
			end(GameDriver.waitForInput(), '*');
			int before = Game.saveData.coins;
			GameDriver.press(GameDriver.FIRE);
			// The coin comes on FIRE from the results, when the visit count becomes a multiple of
			// 4.
			assertEquals(Game.saveData.visits % 4 == 0 ? before + 1 : before, Game.saveData.coins);
		}
		// Any four visits in a row contain exactly one multiple of 4, for example visits 5 to 8,
		// so exactly one coin is added.
		assertEquals(coins + 1, Game.saveData.coins);
		GameDriver.press(GameDriver.SOFT_RIGHT);
	}
}
