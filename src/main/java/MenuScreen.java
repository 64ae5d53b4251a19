/*
 * A menu screen: a doubly linked list of TextBlock items (title the label, lines its choices,
 * lineIndex the chosen one, kind what choosing it does), one of them current. Up and down move
 * between the items, left and right change the current item's line. The main menu also holds the
 * four category icons.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	public int screenId;
	public Sprite titleSprites[];
	public TextBlock first;
	public TextBlock current;

	public MenuScreen(int screenId) {
		this.screenId = screenId;
	}

	public TextBlock add(String title, String lines[], int kind) {
		TextBlock item = new TextBlock(title, lines, kind);
		if (first == null) {
			first = item;
			current = item;
		} else {
			TextBlock last = first;
			while (last.next != null) {
				last = last.next;
			}
			last.next = item;
			item.prev = last;
		}
		return item;
	}

	/** Returns true when fire or the left soft key chooses the current item. */
	public boolean update() {
		if (Game.isKeyPressed(1) && current.prev != null) {
			current = current.prev;
		} else if (Game.isKeyPressed(2) && current.next != null) {
			current = current.next;
		} else if (current.lines != null) {
			int count = current.lineCount();
			if (Game.isKeyPressed(4)) {
				current.lineIndex = (current.lineIndex + count - 1) % count;
			} else if (Game.isKeyPressed(8)) {
				current.lineIndex = (current.lineIndex + 1) % count;
			}
		}
		return Game.isKeyPressed(16) || Game.isKeyPressed(64);
	}

	/** Draws one row an item from y down, the current one on a panel with its line between arrows. */
	public void paint(Graphics g, int y, int rowHeight) {
		for (TextBlock item = first; item != null; item = item.next) {
			int font = 1;
			String line = null;
			if (item.lines != null) {
				line = item.lines[item.lineIndex];
			}
			if (item == current) {
				Game.drawPanel(g, 4, y, 168, rowHeight, true);
				font = 0;
				if (line != null) {
					line = "< " + line + " >";
				}
			}
			int middle = y + (rowHeight >> 1);
			TextRenderer.drawText(font, g, item.title, 10, middle, Graphics.LEFT | Graphics.VCENTER);
			if (line != null) {
				TextRenderer.drawText(font, g, line, 166, middle, Graphics.RIGHT | Graphics.VCENTER);
			}
			y += rowHeight;
		}
	}
}
