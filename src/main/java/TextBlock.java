/**
 * Node of a doubly linked list of text items, holding a title, its lines, a current line index
 * that setLine writes to, and a kind; the constructor turns wrapping off for kinds 4, 6, 7 and 8
 * without reading COMPONENT_WRAP.
 */
public final class TextBlock {
	public TextBlock prev;
	public TextBlock next;

	public String title;
	public String[] lines;
	public int lineIndex;
	public int kind;
	public boolean wrap = true;

	public static final int COMPONENT_SIZES[] = {
		1,
		1,
		2,
		0,
		1,
		0,
		0,
		0,
		1,
	};

	public static final boolean COMPONENT_WRAP[] = {
		true,
		true,
		true,
		false,
		true,
		false,
		false,
		false,
		true,
	};

	public static int counts[] = new int[COMPONENT_SIZES.length];

	public TextBlock(String title, String lines[], int kind) {
		this.title = title;
		this.lines = lines;
		this.kind = kind;

		switch (kind) {
			case 4:
			case 6:
			case 7:
			case 8:
				wrap = false;
				break;
		}
	}

	public final int lineCount() {
		return lines.length;
	}

	public final void setLine(String value) {
		lines[lineIndex] = value;
	}
}
