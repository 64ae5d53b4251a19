/*
 * Wraps an LCDUI image so it can be cut into frames that share one Image. A sub-sprite stores its
 * size and its offset inside the source, and draw clips to that rectangle and shifts the image so
 * only the frame shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private Image image;
	private int offsetX;
	private int offsetY;

	public int width;
	public int height;

	public Sprite(byte data[]) {
		loadImage(data);
	}

	private void loadImage(byte data[]) {
		// Frees memory before decoding; on failure the image stays null and width and height stay
		// 0.
		System.gc();
		try {
			image = Image.createImage(data, 0, data.length);
			width = image.getWidth();
			height = image.getHeight();
		} catch (Exception ex) {
			System.out.println("DeviceImage :: Error loading " + data);
			System.out.println(ex);
		}
	}

	public Sprite(Sprite src, int x, int y, int width, int height) {
		this.width = width;
		this.height = height;
		image = src.image;
		offsetX = x;
		offsetY = y;
	}

	public final Sprite[] split(int frames) {
		// Splits a horizontal strip: a 96-pixel-wide sprite with 4 frames yields four 24-pixel
		// pieces.
		return splitGrid(width / frames, height);
	}

	private Sprite[] splitGrid(int pieceWidth, int pieceHeight) {
		// Integer division drops leftover pixels at the right and bottom edges; pieces are filled
		// row by row.
		final int gridCols = width / pieceWidth;
		final int gridRows = height / pieceHeight;
		final Sprite pieces[] = new Sprite[gridCols * gridRows];
		int index = 0;
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridCols; col++) {
				pieces[index++] = new Sprite(this, col * pieceWidth, row * pieceHeight, pieceWidth, pieceHeight);
			}
		}
		return pieces;
	}

	public final void draw(Graphics g, int x, int y) {
		// The caller's clip is saved and restored so the frame clip doesn't carry into later
		// drawing.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.clipRect(x, y, width, height);
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawAt(Graphics g, int x, int y) {
		// Draws without clipping, so a sub-sprite shows the whole shared image shifted by its
		// offset.
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
