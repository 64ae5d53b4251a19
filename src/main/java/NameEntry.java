/*
 * Multi-tap name entry over an eight-character buffer. begin seeds the buffer; update runs once
 * per tick, consuming Game.keyCode, handling delete and detecting confirm; draw renders the text
 * centred with a blinking cursor underline. Each digit key's letters come from Game.texts[36 +
 * group], KEY_NUM1 being group 0 and KEY_NUM0 group 9.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class NameEntry {
	private static final int keyGroups[] = { Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0 };
	private static char chars[];
	public static int length;
	private static int cursor;
	private static int repeatIndex;
	private static int repeatTimer;
	private static int lastKey;
	public static int maxLength;

	public static void begin(String name, int maxLength) {
		chars = new char[8];
		NameEntry.maxLength = maxLength;

		if (name != null) {
			String trimmed = name.trim();
			if (trimmed.length() >= 8) {
				trimmed = trimmed.substring(0, 8);
			}
			for (int i = 0; i < trimmed.length(); i++) {
				chars[i] = trimmed.charAt(i);
			}
			// As when typing, length stops at 7, so the cursor is capped at index 7, the last buffer slot.
			length = Math.min(trimmed.length(), 7);
			cursor = Math.min(length, 7);
		} else {
			length = 0;
			cursor = 0;
		}

		lastKey = 0;
		repeatTimer = 0;
		repeatIndex = 0;
		Game.resetTimer();
	}

	public static String update() {
		// Confirms on 64, or on 16 unless it came from KEY_NUM5, which is a typing key. The buffer
		// is then released, so begin must run again before draw or update.
		if (Game.isKeyPressed(64) || (Game.isKeyPressed(16) && Game.keyCode != Canvas.KEY_NUM5)) {
			String name = new String(chars).trim();
			chars = null;
			return name;
		}

		// Each call takes 50 off the 1000 that typeKey sets, so the 21st call without a key takes
		// it below zero, moves the cursor past the current character and ends the multi-tap
		// window.
		repeatTimer -= 50;
		if (repeatTimer < 0) {
			if (cursor < length) {
				cursor++;
			}
			repeatTimer = 0;
		}

		if (Game.keyCode != 0) {
			int i = keyGroups.length;
			while (i-- != 0) {
				if (Game.keyCode == keyGroups[i]) {
					typeKey(i);
					break;
				}
			}
			// The raw key code is consumed so one press isn't typed twice.
			Game.keyCode = 0;
		}

		if (Game.isKeyPressed(128)) {
			ScreenManager.soundAction(3, 2);

			// Delete on an empty entry leaves for the entry screen instead.
			if (cursor == 0 && chars[cursor] == 0) {
				Game.setScreen(Game.entryScreen.screenId, true);
			} else {
				if (cursor >= 0) {
					// delete the last character
					for (int i = 0; i <= chars.length; i++) {
						// Finds the first empty slot, or the end of a full buffer, and clears the one
						// before it, moving cursor and length back to that slot.
						if (i == chars.length || chars[i] == 0) {
							chars[i - 1] = 0;
							cursor = Math.max(0, i - 1);
							length = Math.max(0, i - 1);
							break;
						}
					}

					repeatTimer = 0;
					repeatIndex = 0;
					// -1 matches no group, so the next key always starts a new character.
					lastKey = -1;
				}
			}
		}

		return null;
	}

	private static void typeKey(int group) {
		ScreenManager.soundAction(3, 2);

		// A new character starts when the window has run out, a different key was pressed, or
		// maxLength isn't 4; only with maxLength 4 does repeating a key cycle its letters. length
		// stops growing at 7.
		if (repeatTimer <= 0 || group != lastKey || maxLength != 4) {
			repeatIndex = 0;
			if (cursor < length) {
				cursor++;
			}
			if (length < 7) {
				length++;
			}
		} else {
			// same key pressed again in time: cycle through its characters
			if (++repeatIndex >= Game.texts[36 + group].length()) {
				repeatIndex = 0;
			}
		}

		char ch = Game.texts[36 + group].charAt(repeatIndex);
		if (maxLength == 8) {
			// With maxLength 8 a digit key types its own digit, since key codes 48 to 57 are the
			// characters '0' to '9'.
			if (Game.keyCode > 47 && Game.keyCode < 58) {
				ch = (char)Game.keyCode;
			}
		}

		chars[cursor] = ch;
		lastKey = group;
		repeatTimer = 1000;
	}

	public static void draw(Graphics g, int x, int y) {
		String text = "";

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != 0) {
				text = text + chars[i];
			}
		}

		// The cursor's pixel offset is the width of the text before it.
		int pos = TextRenderer.measureRange(1, text, 0, cursor);

		g.setColor(0xFFFFFF);
		int w = TextRenderer.measure(1, text);
		TextRenderer.drawText(1, g, text, x - (w >> 1), y, Graphics.TOP | Graphics.LEFT);

		// The underline blinks: shown for 5 frames out of every 10.
		if (Game.frame % 10 < 5) {
			g.setColor(0xFF7372);
			g.fillRect(pos + x - (w >> 1), y + TextRenderer.metrics[1], TextRenderer.sizes[1], 1);
		}
	}
}
