/*
 * Starts the game from game.jad and checks that its canvas is on display on the main menu and that
 * the menu's linked TextBlock items carry the eleven titles in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnTheMainMenuWithItsItems() throws Exception {
		Game game = GameDriver.start("game.jad");
		assertSame(game, Display.getDisplay(Main.instance).getCurrent());
		assertEquals(Game.screenMenu, Game.currentScreen);
		String items = "";
		for (TextBlock item = Game.titleScreen.first; item != null; item = item.next) {
			items += item.title + "|";
		}
		assertEquals("Observation|Memory|Calculation|Logic|Test|Sudoku time attack|Kakuro time attack|Name|Sound|Vibration|Exit|", items);
	}
}
