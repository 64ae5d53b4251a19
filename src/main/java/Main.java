/*
 * Builds the Game at construction and keeps a static handle; pause sets Game.paused, and destroy
 * clears state and Game.running.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public static Main instance;
	private Game game;

	public Main() {
		instance = this;
		game = new Game(this);
	}

	public void startApp() {}

	public void pauseApp() {
		if (game != null) {
			Game.paused = true;
		}
	}

	public void destroyApp(boolean unconditional) {
		Game.clearState(0);
		Game.running = false;
	}
}
