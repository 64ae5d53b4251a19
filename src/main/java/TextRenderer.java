/*
 * Draws and measures text in the eight fonts of ScreenManager.fonts, each drawn in its colour from
 * ScreenManager.colorMap. metrics holds each font's line height and sizes the width of one character
 * cell.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	public static final int metrics[] = new int[ScreenManager.fonts.length];
	public static final int sizes[] = new int[ScreenManager.fonts.length];

	static {
		for (int i = 0; i < ScreenManager.fonts.length; i++) {
			metrics[i] = ScreenManager.fonts[i].getHeight();
			sizes[i] = ScreenManager.fonts[i].charWidth('W');
		}
	}

	public static void drawText(int font, Graphics g, String text, int x, int y, int anchor) {
		g.setFont(ScreenManager.fonts[font]);
		for (int i = 0; i < ScreenManager.colorMap.length; i += 2) {
			if (ScreenManager.colorMap[i] == font) {
				g.setColor(ScreenManager.colorMap[i + 1]);
			}
		}
		// drawString refuses VCENTER, so such text is placed by its height instead.
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= metrics[font] >> 1;
		}
		g.drawString(text, x, y, anchor);
	}

	public static int measure(int font, String text) {
		return ScreenManager.fonts[font].stringWidth(text);
	}

	public static int measureRange(int font, String text, int start, int end) {
		return ScreenManager.fonts[font].substringWidth(text, start, end - start);
	}
}
