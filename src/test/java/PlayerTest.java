/*
 * Each test restarts the MIDlet from a jad file and plays the game through GameDriver key presses.
 * They cover multi-tap name entry saved through SaveData, the sound and vibration switches and the
 * music queued in Game.pendingTrack, and pausing on the game's own thread through hideNotify,
 * showNotify and pauseApp. Further tests cover exit, soft keys swapped by a jad setting, and
 * progress reloaded after destroyApp. Statics outlive the MIDlet in one VM, so the restart test
 * resets the best-score tables by hand to read them back from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Name entry, sound and vibration, pause, exit, swapped soft keys and saved progress. */
public class PlayerTest {
	@Test
	public void aNameIsTypedByMultiTapAndSaved() throws Exception {
		GameDriver.start("game.jad");
		Game.saveData.playerName = "";
		GameDriver.choose(7);
		assertEquals(Game.SCREEN_NAME, Game.currentScreen);
		// Two presses of key 2 cycle a to b, so the name starts "b".
		GameDriver.press(Canvas.KEY_NUM2, 2);
		// The multi-tap window closes after a second without a key.
		GameDriver.ticks(21);
		// With the window closed, key 3 starts a new letter, d, and key 6 then adds m, which
		// SOFT_RIGHT deletes to leave "bd".
		GameDriver.press(Canvas.KEY_NUM3);
		GameDriver.press(Canvas.KEY_NUM6);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals("bd", Game.saveData.playerName);
		assertEquals(Game.screenMenu, Game.currentScreen);
		// A fresh SaveData that loads from storage proves that confirming with SOFT_LEFT wrote the
		// name.
		SaveData saved = new SaveData();
		saved.load();
		assertEquals("bd", saved.playerName);

		// Delete takes the last letter of a full name too, now and on a later visit.
		Game.saveData.playerName = "";
		GameDriver.choose(7);
		// Keys 2 to 9 once each give "adgjmptw", eight letters, and the delete after them leaves
		// "adgjmpt".
		for (int key = Canvas.KEY_NUM2; key <= Canvas.KEY_NUM9; key++) {
			GameDriver.press(key);
		}
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals("adgjmpt", Game.saveData.playerName);
		Game.saveData.playerName = "adgjmptw";
		GameDriver.choose(7);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals("adgjmpt", Game.saveData.playerName);
		// A key on a saved full name types over its last letter.
		Game.saveData.playerName = "adgjmptw";
		GameDriver.choose(7);
		// Key 2 on the full saved name replaces w with a, so the length stays eight.
		GameDriver.press(Canvas.KEY_NUM2);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals("adgjmpta", Game.saveData.playerName);
	}

	@Test
	public void deleteOnAnEmptyNameReturnsToTheEntryScreen() throws Exception {
		GameDriver.start("game.jad");
		Game.saveData.playerName = "";
		GameDriver.choose(7);
		// With nothing left to delete, SOFT_RIGHT leaves for the screen whose id titleScreen
		// holds.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(Game.titleScreen.screenId, Game.currentScreen);
	}

	@Test
	public void soundAndVibrationSwitchAndTheMenusPlayTheMusic() throws Exception {
		GameDriver.start("game.jad");
		// Track 0 is the menu music, queued as soon as the game starts.
		assertEquals(0, Game.pendingTrack);
		GameDriver.choose(8);
		assertFalse(Game.soundOn);
		// After Sound is chosen it reads off; RIGHT turns it on without changing the queued track.
		GameDriver.press(GameDriver.RIGHT);
		assertTrue(Game.soundOn);
		assertEquals(0, Game.pendingTrack);
		GameDriver.choose(9);
		assertFalse(Game.vibrateOn);

		// A stage stops the music; leaving it starts the music again.
		PuzzleScreen puzzle = GameDriver.play(2, 0);
		// Starting a stage sets pendingTrack to -1, which stops the music, and leaving the results
		// queues track 0 again.
		assertEquals(-1, Game.pendingTrack);
		GameDriver.press('*');
		GameDriver.waitForResults(puzzle);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, Game.pendingTrack);

		// The music plays again after the MIDlet is started anew in the same VM.
		Main.instance.destroyApp(true);
		GameDriver.start("game.jad");
		assertEquals(1, ScreenManager.playSound(2));
	}

	@Test
	public void aPauseStopsTheClockUntilAKeyThatDoesNothingElse() throws Exception {
		Game game = GameDriver.start("game.jad");
		PuzzleScreen puzzle = GameDriver.play(2, 0);
		// The game's own loop runs for this test.
		Game.running = true;
		Thread loop = new Thread(game);
		loop.start();
		game.hideNotify();
		Thread.sleep(150);
		int countdown = puzzle.countdown;
		// showNotify alone does not resume: 300 ms later the game is still paused and the
		// countdown unchanged.
		game.showNotify();
		Thread.sleep(300);
		assertTrue(Game.paused);
		assertEquals(countdown, puzzle.countdown);

		// Key 7 only ends the pause. entryText stays empty, so the key is not also typed as an
		// answer.
		game.keyPressed(Canvas.KEY_NUM7);
		game.keyReleased(Canvas.KEY_NUM7);
		Thread.sleep(300);
		assertFalse(Game.paused);
		assertTrue(puzzle.countdown < countdown);
		assertEquals("", puzzle.entryText);

		// pauseApp from the platform pauses the game too.
		Main.instance.pauseApp();
		assertTrue(Game.paused);
		Game.running = false;
		loop.join();
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameDriver.start("game.jad");
		// Exit, item 10, stops the loop, resets the screen to 0, drops the puzzle and ends the
		// MIDlet.
		GameDriver.choose(10);
		assertFalse(Game.running);
		assertEquals(0, Game.currentScreen);
		assertNull(Game.puzzle);
		assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void swappedSoftKeysTradePlaces() throws Exception {
		File jad = File.createTempFile("swapped", ".jad");
		String settings = new String(Files.readAllBytes(Paths.get("game.jad")), "UTF-8");
		// The copied jad differs only in ms-swapSoftKeys, read at start into Game.swapSoftKeys.
		Files.write(jad.toPath(), settings.replace("ms-swapSoftKeys: 0", "ms-swapSoftKeys: 1").getBytes("UTF-8"));
		GameDriver.start(jad.getPath());
		assertTrue(Game.swapSoftKeys);
		// With the keys swapped, SOFT_RIGHT opens the stage list from the menu and SOFT_LEFT goes
		// back.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(Game.SCREEN_STAGES, Game.currentScreen);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(Game.screenMenu, Game.currentScreen);
	}

	@Test
	public void progressSurvivesARestart() throws Exception {
		GameDriver.start("game.jad");
		Game.saveData.playerName = "RAY";
		PuzzleScreen puzzle = GameDriver.play(4, 0);
		GameDriver.press('#');
		GameDriver.waitForResults(puzzle);
		GameDriver.press(GameDriver.FIRE);
		// The visit count is read before the restart, so the check below shows that starting again
		// adds no visit.
		int visits = Game.saveData.visits;
		Main.instance.destroyApp(true);

		// A new start of the phone's VM has none of the statics.
		PuzzleScreen.bestScores = new int[18][3];
		PuzzleScreen.bestScoreNames = new String[18][3];
		GameDriver.start("game.jad");
		assertEquals("RAY", Game.saveData.playerName);
		assertTrue(Game.saveData.unlocked[4][1]);
		// Grade 2 is gold, the grade a # finish gives in ResultsTest, and it unlocked difficulty 1
		// of stage 4.
		assertEquals(2, Game.saveData.grades[4]);
		assertEquals(puzzle.maxScore, PuzzleScreen.bestScores[4][0]);
		assertEquals("RAY", PuzzleScreen.bestScoreNames[4][0]);
		assertEquals(visits, Game.saveData.visits);
	}
}
