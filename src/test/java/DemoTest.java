/*
 * Drives the demo edition tick by tick through GameDriver, each test starting fresh from the demo
 * JAD. Notices must precede the menu and exit, a good result must unlock nothing, and locked
 * levels must show a notice. A notice reads keys only once its transitionTimer is zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The demo edition: its notices, no unlocks, and the link to the full game. */
public class DemoTest {
	/** Starts the demo and goes from its first notice to the menu. */
	private static void startAtMenu() throws Exception {
		GameDriver.start("demo.jad");
		// Thirty ticks let the opening notice's transition run out so the press is taken; the ten
		// after it cover the switch to the menu.
		GameDriver.ticks(30);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.ticks(10);
	}

	/** Chooses a locked difficulty of the first category's first stage. */
	private static void chooseLockedDifficulty() {
		GameDriver.choose(0);
		// RIGHT moves from difficulty 0, the only one open in a fresh save, to 1, locked in the
		// demo, so FIRE shows the mode 3 notice instead of the stage.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(Game.SCREEN_NOTICE, Game.currentScreen);
		GameDriver.ticks(30);
	}

	@Test
	public void startsOnItsNoticeAndGoesOnToTheMenu() throws Exception {
		GameDriver.start("demo.jad");
		assertTrue(LevelProgress.isDemoMode());
		assertEquals(Game.SCREEN_NOTICE, Game.currentScreen);
		// The notice takes no keys while its transition runs.
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.ticks(30);
		assertEquals(Game.SCREEN_NOTICE, Game.currentScreen);
		GameDriver.press(GameDriver.SOFT_LEFT);
		// The menu appears only on the tenth tick after the accepted press, when the transition
		// calls setScreen with screenNext.
		GameDriver.ticks(9);
		assertEquals(Game.SCREEN_NOTICE, Game.currentScreen);
		GameDriver.tick();
		assertEquals(Game.screenMenu, Game.currentScreen);
	}

	@Test
	public void noScoreUnlocksAndALockedDifficultyOrTimeAttackLevelGivesTheNotice() throws Exception {
		startAtMenu();
		PuzzleScreen puzzle = GameDriver.play(6, 0);
		GameDriver.press('#');
		GameDriver.waitForResults(puzzle);
		assertTrue(puzzle.accuracyPct >= 80);
		assertFalse(Game.saveData.unlocked[6][1]);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, Game.stageList.current.lineIndex);
		GameDriver.press(GameDriver.SOFT_RIGHT);

		chooseLockedDifficulty();
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(Game.SCREEN_STAGES, Game.currentScreen);

		// The time attacks too: Medium gives the notice, Easy starts.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		// Ten UP presses reach the first item; five DOWN then land on kind 5, the first time
		// attack, as menu items are added in kind order.
		GameDriver.press(GameDriver.UP, 10);
		GameDriver.press(GameDriver.DOWN, 5);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(Game.SCREEN_NOTICE, Game.currentScreen);
		GameDriver.ticks(30);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(Game.screenMenu, Game.currentScreen);
		// Back on Easy, lineIndex 0 skips the demo check, so PuzzleScreen.bonusStages[0] starts.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(Game.SCREEN_STAGE, Game.currentScreen);
		assertEquals(16, Game.currentStage);
	}

	@Test
	public void theLinkIsTheJadUrlAndExitEndsFromItsNotice() throws Exception {
		final StringBuffer messages = new StringBuffer();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.append(text);
			}
		});
		startAtMenu();
		chooseLockedDifficulty();
		GameDriver.press(GameDriver.SOFT_LEFT);
		// The host reports the request from a thread of its own.
		for (int i = 0; i < 40 && messages.length() == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(messages.toString(), messages.toString().indexOf(Game.getSetting("ms-demoUrl")) >= 0);
		assertEquals("http://localhost:8080/full-game", Game.getSetting("ms-demoUrl"));
		assertEquals(Game.SCREEN_STAGES, Game.currentScreen);

		GameDriver.press(GameDriver.SOFT_RIGHT);
		// Exit in the demo first shows mode 4's notice, with SCREEN_END after it.
		GameDriver.choose(10);
		assertEquals(Game.SCREEN_NOTICE, Game.currentScreen);
		GameDriver.ticks(30);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertFalse(Game.running);
	}
}
