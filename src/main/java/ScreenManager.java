/*
 * Full-screen canvas that holds the platform glue. It routes numbered sound commands to
 * SoundPlayer, opens links through the MIDlet, vibrates through the display and turns hide events
 * into a pause. It also maps raw key codes to single-bit key flags. It holds static tables read
 * elsewhere, and its own paint draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class ScreenManager extends GameCanvas {
	public static boolean ready = false;

	public ScreenManager() {
		// False keeps key events flowing to the canvas key callbacks instead of suppressing
		// game-action keys.
		super(false);
		this.setFullScreenMode(true);
	}

	public static int playSound(int command) {
		return soundAction(command, 0);
	}

	/**
	 * Command 2 returns 1 when SoundPlayer reports ready and 0 otherwise; every other command
	 * returns 0. Command 4 passes loop=true, which SoundPlayer uses to prepare a player without
	 * starting it.
	 */
	public static int soundAction(int command, int param) {
		int result = 0;

		switch (command) {
			case 0:
				SoundPlayer.reset();
				break;
			case 1:
				SoundPlayer.stop();
				break;
			case 2:
				if (SoundPlayer.isReady())
				{
					result = 1;
				}
				break;
			case 3:
				SoundPlayer.play(param, false);
				break;
			case 4:
				SoundPlayer.play(param, true);
				break;
		}

		return result;
	}

	/**
	 * Only action 0 does anything; platformRequest exceptions pass to the caller, and
	 * LevelProgress swallows them.
	 */
	public static int openLink(int action, String url) throws Exception {
		switch (action) {
			case 0:
				Game.midlet.platformRequest(url);
				break;
		}
		return 0;
	}

	public static void vibrate(int length) {
		if (Game.vibrateOn) {
			// Display.vibrate takes the length in milliseconds.
			Display.getDisplay(Main.instance).vibrate(length);
		}
	}

	/**
	 * Lets the next hide event be ignored once; hideNotify clears it as it skips.
	 */
	public static boolean skipHide;

	public void hideNotify() {
		if (skipHide) {
			skipHide = false;
			return;
		}
		// showNotify clears hidden but not paused, so the game stays paused after it returns to
		// the foreground until other code resumes it.
		Game.paused = true;
		Game.hidden = true;
	}

	public void showNotify()
	{
		Game.hidden = false;
	}

	public void paint(Graphics g) {
	}

	public static final int keyGroups[] = {
		2,
		6,
		0,
		0,
		0,
		0,
		0,
		0
	};

	public static int softKeyActions[] = {
		0,
		0,
		0,
		0,
		0,
		1,
		1,
		1
	};

	public static boolean keyHeld[] = {
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false
	};

	/**
	 * All eight entries are the same small plain system font.
	 */
	public static final Font[] fonts = { 
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
	};

	public static final int frameData[] = {
		0x00000010,
		0x00000000,
		0x00000000,
		0x00000002,
		0x00000010,
		0x00000000,
		0x00000000,
		0x00000002,
		0x00000010,
		0x00000000,
		0x00000000,
		0x00000002,
		0x00000010,
		0x00000000,
		0x00000000,
		0x00000002,
		0x00000010,
		0x00000000,
		0x00000000,
		0x00000002,
		0x00000010,
		0x00000000,
		0x00000000,
		0x00000002,
		0x00000010,
		0x00000000,
		0x00000000,
		0x00000002,
		0x00000010,
		0x00000000,
		0x00000000,
		0x00000002
	};

	public static final int colorMap[] = {
		0x00000000,
		0x00000000,
		0x00000001,
		0x00ffffff,
		0x00000002,
		0x00ffffff,
		0x00000003,
		0x00000000,
		0x00000004,
		0x00000000,
		0x00000005,
		0x00ffffff,
		0x00000006,
		0x00ffffff,
		0x00000007,
		0x00ffffff
	};

	public static final int frameMap[] = {
		0xffffffff,
		0xffffffff,
		0xffffffff,
		0xffffffff,
		0xffffffff,
		0xffffffff,
		0xffffffff,
		0xffffffff,
		0x00000039,
		0x0000003a
	};

	public static final int indexMap[] = {
		0x00000000,
		0xffffffff,
		0x00000001,
		0xffffffff,
		0x00000002,
		0xffffffff,
		0x00000003,
		0xffffffff,
		0x00000004,
		0xffffffff,
		0x00000005,
		0xffffffff,
		0x00000006,
		0xffffffff,
		0x00000007,
		0xffffffff
	};

	/**
	 * Returns one bit per logical key: up 1, down 2, left 4, right 8, fire 16, codes 64 and 128
	 * for ±21 and ±22, corner digits 256 to 2048, star 4096, pound 16384, and 8192 for anything
	 * unrecognised. Digit checks run before getGameAction, so a digit that is also a game action
	 * gives the digit result.
	 */
	public final int mapKey(int keyEvent) {
		if (keyEvent == KEY_NUM5) {
			return 16;
		}

		// Codes 21 and -21 give 64, and 22 and -22 give 128, swapped when Game.swapSoftKeys is
		// set; e.g. -22 with swapping on returns 64.
		if (keyEvent == 21) {
			if (Game.swapSoftKeys) {
				return 128;
			} else {
				return 64;
			}
		}

		if (keyEvent == 22) {
			if (Game.swapSoftKeys) {
				return 64;
			} else {
				return 128;
			}
		}

		if (keyEvent == -21) {
			if (Game.swapSoftKeys) {
				return 128;
			} else {
				return 64;
			}
		}

		if (keyEvent == -22) {
			if (Game.swapSoftKeys) {
				return 64;
			} else {
				return 128;
			}
		}

		if (keyEvent == KEY_NUM2) {
			return 1;
		}

		if (keyEvent == KEY_NUM8) {
			return 2;
		}

		if (keyEvent == KEY_NUM4) {
			return 4;
		}

		if (keyEvent == KEY_NUM6) {
			return 8;
		}

		if (keyEvent == KEY_NUM1) {
			return 256;
		}

		if (keyEvent == KEY_NUM3) {
			return 512;
		}

		if (keyEvent == KEY_NUM7) {
			return 1024;
		}

		if (keyEvent == KEY_NUM9) {
			return 2048;
		}

		if (keyEvent == KEY_STAR) {
			return 4096;
		}

		if (keyEvent == KEY_POUND) {
			return 16384;
		}

		// Other keys fall back to the device's game-action mapping, using the same bits as the
		// matching digits (LEFT 4, like KEY_NUM4).
		switch (getGameAction(keyEvent)) {
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.DOWN:
				return 2;
			case Canvas.UP:
				return 1;
			case Canvas.FIRE:
				return 16;
		}

		return 8192;
	}
}
