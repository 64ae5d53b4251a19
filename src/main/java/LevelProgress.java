/*
 * Drives a small demo-notice screen with three text layouts. setMode picks the layout, loads the
 * demo image once and wraps the chosen texts into lines. handleInput and handleKey then act on
 * keys 64 and 128, and paint draws the image, title, lines and two corner labels in a
 * 176-pixel-wide layout. demoMode comes from the "ms-demoMode" setting; when it is 2, confirming
 * opens the "ms-demoUrl" link instead of returning to the menu.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelProgress {
	private static int mode;
	private static Sprite demoImage;
	private static String lines[];
	public static int demoMode;

	/**
	 * Mode 1 only refreshes demoMode from settings and builds nothing to draw; modes 2 to 4 also
	 * restart the transition timer.
	 */
	public static void setMode(int type) {
		mode = type;

		if (mode == 1) {
			String v = Game.getSetting("ms-demoMode");
			if (v != null) {
				demoMode = Integer.valueOf(v).intValue();
			}
			return;
		}

		// The image is kept across calls and is dropped only by reset(true).
		if (demoImage == null) {
			byte data[] = ResourceLoader.loadResource("demo.png");
			if (data != null) {
				demoImage = new Sprite(data);
			}
		}
		
		String main = null;
		if (mode == 2) {
			main = Game.texts[226] + "\n\n";
			main += Game.getText(256);
		} else {
			if (mode == 3 || mode == 4) {
				main = Game.texts[263] + "\n";
				main += Game.texts[257] + "\n\n";
				main += Game.texts[258];
			}
		}
		// Text is wrapped to 165 pixels in font 6, the same font paint uses to draw these lines.
		lines = Game.wrapText(main, 165, 6);
		
		Game.transitionTimer = 30;
	}

	/**
	 * With false nothing is cleared.
	 */
	private static void reset(boolean images) {
		if (images) {
			demoImage = null;
			lines = null;
		}
	}

	public static boolean isDemoMode() {
		return demoMode != 0;
	}

	public static Object getLabel(int labelsID) {
		switch (labelsID) {
			case 0:
				return Game.texts[257];
		}
		return null;
	}

	public static void handleKey(int key) {
		switch (key) {
			case 0:
				if (demoMode == 2) {
					openUrl();
				} else {
					Game.setScreen(Game.screenMenu, false);
				}
				break;
		}
	}

	public static void handleInput() {
		if (Game.isKeyPressed(64)) {
			// Mode 2 clears its data and starts a short transition rather than switching screen.
			if (mode == 2) {
				reset(true);
				Game.transitionTimer = 10;
				Game.setTransition(false);
			} else if (mode == 3 || mode == 4) {
				if (demoMode == 2) {
					openUrl();
				} else {
					Game.setScreen(Game.screenMenu, false);
				}
			}
		} else if (Game.isKeyPressed(128)) {
			// Modes 2 and 3 go back, while mode 4 drops its data and moves on to Game.screenNext.
			if (mode == 2) {
				Game.goBack();
			} else if (mode == 3) {
				Game.goBack();
			} else if (mode == 4) {
				reset(true);
				Game.setScreen(Game.screenNext, false);
			}
		}
	}

	public static void paint(Graphics g) {
		Game.fillBackground(g, 0xFF0000);

		// Layout runs top-down: the image at top, then the title after a gap, then one wrapped
		// line per lineHeight; the image itself is drawn last at the saved top.
		int top = Game.offset(3);
		int y = top;
		if (demoImage != null) {
			y += demoImage.height;
		}
		y += Game.offset(10);

		int lineHeight = TextRenderer.metrics[6];
		g.setColor(0xFFFFFF);
		TextRenderer.drawText(5, g, Game.texts[1], 88, y, Graphics.TOP | Graphics.HCENTER);

		y = y + TextRenderer.metrics[5];

		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				TextRenderer.drawText(6, g, lines[i], 88, y, Graphics.TOP | Graphics.HCENTER);
				y += lineHeight;
			}
		}

		if (demoImage != null) {
			// Centres the image on the 176-pixel width, e.g. a 120-pixel-wide image gives x = 28.
			int x = (176 - demoImage.width) >> 1;
			demoImage.drawAt(g, x, top);
		}

		// Label pairs are (left, right) by mode; any mode other than 2 or 3 uses the mode 4 pair.
		if (mode == 2) {
			drawButtons(g, 260, 261);
		} else if (mode == 3) {
			drawButtons(g, 259, 261);
		} else {
			drawButtons(g, 259, 22);
		}
	}

	/**
	 * With swapSoftKeys the two labels trade corners, matching how mapKey swaps codes 64 and 128.
	 */
	static void drawButtons(Graphics g, int leftLabel, int rightLabel) {
		int label;
		if (Game.swapSoftKeys) {
			label = rightLabel;
		} else {
			label = leftLabel;
		}
		TextRenderer.drawText(7, g, Game.texts[label], 2, 202, Graphics.BOTTOM | Graphics.LEFT);
		if (Game.swapSoftKeys) {
			label = leftLabel;
		} else {
			label = rightLabel;
		}
		TextRenderer.drawText(7, g, Game.texts[label], 174, 202, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * A failed platform request is ignored and leaves the screen as it is; only success goes back.
	 */
	private static void openUrl() {
		String url = Game.getSetting("ms-demoUrl");
		try {
			ScreenManager.openLink(0, url);
			Game.goBack();
		} catch (Exception e) {
		}
	}
}
