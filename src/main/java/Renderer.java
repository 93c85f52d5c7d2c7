/*
 * Holds two kinds of pixel data, both drawn through Platform.directGraphics, so drawing must wait
 * until paint has set it. Sprites live in slots created by allocateSprites; loadSpriteGrid turns
 * an image resource into 4444 shorts and precomputes each frame's start offset for
 * drawSpriteFrame. The tile map is a pixel buffer 10 tiles wide and 9 tile rows tall that wraps
 * vertically. loadMap sizes it, prefillMap decodes 8 map rows, and drawMap decodes one more row
 * above when the camera rises, then draws the buffer from bufferTopRow with wraparound.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Renderer {

	public Renderer() {
	}

	public static int tileCount = 0;
	public static int scrollX = 0;
	// Vertical scroll in 16.16, 22 units a map row; a level counts it down to 0.
	public static int scrollY = 0;
	public static short spritePixels[][] = null;
	private static short spriteWidths[] = null;
	private static short spriteHeights[] = null;
	private static short frameWidths[] = null;
	private static short frameHeights[] = null;
	private static short frameCounts[] = null;
	private static short frameOffsets[][] = null;
	public static int spriteCount = 0;
	private static int lastImageWidth = 0;
	private static int lastImageHeight = 0;
	public static int tileWidth = 0;
	public static int bufferStride = 0;
	public static int tileRows = 0;
	public static int rowLimit = 0;
	private static byte mapData[] = null;
	private static int dataOffset = 0;
	public static int dataStride = 0;
	public static int startRow = 0;
	public static int screenTop = 0;
	private static short tileBuffer[] = null;
	private static int bufferWidth = 0;
	private static int bufferRows = 0;
	private static int cameraX = 0;
	private static int cameraY = 0;
	/**
	 * Map row held at bufferTopRow; drawMap decodes a new row only when the camera's row goes
	 * above it.
	 */
	private static int topRow = 0;
	private static int tileOffset = 0;
	private static int dataIndex = 0;
	static short rowBuffer[] = null;
	/**
	 * Pixel row in tileBuffer where the topmost decoded map row starts; only ever set to a
	 * multiple of tileRows.
	 */
	static int bufferTopRow = 0;
	static byte tileTable[] = null;
	static short paletteTable[] = null;

	/**
	 * Must run before any load or draw, and replaces every slot, so sprites loaded earlier are
	 * dropped.
	 */
	public static void allocateSprites(int count) {
		spriteCount = count;
		spritePixels = new short[spriteCount][];
		spriteWidths = new short[spriteCount];
		spriteHeights = new short[spriteCount];
		frameCounts = new short[spriteCount];
		frameWidths = new short[spriteCount];
		frameHeights = new short[spriteCount];
		frameOffsets = new short[spriteCount][];
	}

	public static void drawSpriteFrame(Graphics g, int sprite, int x, int y, int frame, boolean opaque) {
		// opaque selects format 444; otherwise 4444, which reads each pixel's alpha nibble.
		int off = frameOffsets[sprite][frame];
		if (opaque)
			Platform.directGraphics.drawPixels(spritePixels[sprite], true, off, spriteWidths[sprite], x, y,
					frameWidths[sprite], frameHeights[sprite], 0, 444);
		else
			Platform.directGraphics.drawPixels(spritePixels[sprite], true, off, spriteWidths[sprite], x, y,
					frameWidths[sprite], frameHeights[sprite], 0, 4444);
	}

	public static int getImageHeight(int sprite) {
		return spriteHeights[sprite];
	}

	public static int getImageWidth(int sprite) {
		return spriteWidths[sprite];
	}

	public static int getFrameWidth(int sprite) {
		return frameWidths[sprite];
	}

	public static int getFrameHeight(int sprite) {
		return frameHeights[sprite];
	}

	public static int getFrameCount(int sprite) {
		return frameCounts[sprite];
	}

	public static boolean loadImage(String resource, int index) {
		return loadSpriteGrid(resource, index, 1, 1);
	}

	public static boolean loadStrip(String resource, int index, int cols) {
		return loadSpriteGrid(resource, index, cols, 1);
	}

	// Returns true if loading failed.
	public static boolean loadSpriteGrid(String resource, int index, int cols, int rows) {
		// A slot that already holds pixels is kept as is and counts as success.
		if (spritePixels[index] != null)
			return false;
		try {
			spritePixels[index] = loadPixels(resource, true);
			spriteWidths[index] = (short) lastImageWidth;
			spriteHeights[index] = (short) lastImageHeight;
			frameWidths[index] = (short) (spriteWidths[index] / cols);
			frameHeights[index] = (short) (spriteHeights[index] / rows);
			frameCounts[index] = (short) (cols * rows);
			frameOffsets[index] = new short[cols * rows];
			// Frames are cut row by row: a 32x16 image as 4 columns and 1 row gives 8x16 frames at
			// offsets 0, 8, 16, 24; in a 2-row grid the second row starts at frame height times
			// image width.
			int frame = 0;
			for (int y = 0; y < rows; y++) {
				int rowOff = y * frameHeights[index] * spriteWidths[index];
				for (int x = 0; x < cols; x++)
					frameOffsets[index][frame++] = (short) (rowOff + x * frameWidths[index]);

			}

		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/**
	 * Shares the source slot's pixel and offset arrays rather than duplicating them; freeing one
	 * slot later only nulls that slot's references.
	 */
	public static void copySprite(int from, int to) {
		spritePixels[to] = spritePixels[from];
		spriteWidths[to] = spriteWidths[from];
		spriteHeights[to] = spriteHeights[from];
		frameWidths[to] = frameWidths[from];
		frameHeights[to] = frameHeights[from];
		frameCounts[to] = frameCounts[from];
		frameOffsets[to] = frameOffsets[from];
	}

	/**
	 * Size data stays; with pixels null, the next loadSpriteGrid for this slot loads again.
	 */
	public static void freeImage(int index) {
		spritePixels[index] = null;
		frameOffsets[index] = null;
	}

	private static Image loadImage(String name) {
		byte arr[] = GameState.loadBytes(name);
		return Image.createImage(arr, 0, arr.length);
	}


	/**
	 * Reads an image back through a one-row scratch image, so only one extra row of pixels is
	 * allocated besides the result; lastImageWidth and lastImageHeight hand the size to
	 * loadSpriteGrid.
	 */
	public static short[] loadPixels(String resource, boolean transparent) {
		Image srcImg = loadImage(resource);
		int width = srcImg.getWidth();
		int height = srcImg.getHeight();
		lastImageWidth = width;
		lastImageHeight = height;

		System.gc();
		Image rowImg = Image.createImage(width, 1);
		Graphics g = rowImg.getGraphics();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		short pixels[] = new short[width * height];
		short rowPixels[] = new short[width];
		int off = 0;
		for (int y = 0; y < height; y++) {
			// Render one row over a magenta background and read it back as 4444 pixels
			g.setColor(0xff00ff);
			g.fillRect(0, 0, width, 1);
			// Shifting up by y brings source row y into the scratch row.
			g.drawImage(srcImg, 0, -y, Graphics.TOP | Graphics.LEFT);
			dg.getPixels(rowPixels, 0, width, 0, 0, width, 1, 4444);
			if (transparent) {
				// Magenta (0xf0f in 4444) becomes fully transparent
				for (int x = 0; x < rowPixels.length; x++)
					if ((rowPixels[x] & 0xfff) == 0xf0f)
						pixels[off++] = 0;
					else
						pixels[off++] = (short) (rowPixels[x] | 0xf000);

			} else {
				// Without transparency the row is copied as read, magenta included.
				System.arraycopy(rowPixels, 0, pixels, y * width, width);
			}
		}

		g = null;
		srcImg = null;
		System.gc();
		return pixels;
	}

	public static void loadMap(int reserved, int tileWidthIn, int tileRowsIn, byte data[], int off, int stride, int rows,
			int screenTopIn) {
		// Per-world tables: tiles<n>p is a palette read by 4-bit index, tiles<n> the packed tile
		// pixels at 98 bytes per tile.
		paletteTable = GameState.loadShorts("tiles" + GameState.worldNumber + "p");
		tileTable = GameState.loadBytes("tiles" + GameState.worldNumber);
		tileWidth = tileWidthIn;
		bufferStride = 10 * tileWidthIn;
		tileRows = tileRowsIn;
		rowLimit = 9 * tileRowsIn;
		mapData = data;
		dataOffset = off;
		dataStride = stride;
		startRow = rows;
		screenTop = screenTopIn;
		rowBuffer = new short[196];
		bufferWidth = bufferStride;
		bufferRows = tileRows * 9;
		tileBuffer = new short[bufferWidth * bufferRows];
	}

	/**
	 * paletteTable is kept; the next loadMap replaces it.
	 */
	public static void releaseMap() {
		mapData = null;
		tileBuffer = null;
		rowBuffer = null;
		tileTable = null;
	}

	public static void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	// Camera coordinates are fixed point, scaled by 102985 per pixel.
	public static void drawMap(Graphics g, boolean skip) {
		int row = cameraY / 102985;
		int y = row / tileRows;
		// The camera rose above the cached rows: map row y is decoded into the band above,
		// wrapping from band 0 to band 8. Only one row is decoded per call.
		if (y < topRow) {
			topRow = y;
			bufferTopRow -= tileRows;
			if (bufferTopRow < 0)
				bufferTopRow = 8 * tileRows;
			dataIndex = y * dataStride + dataOffset;
			int dest = bufferTopRow * bufferStride;
			int count = 98;
			for (int col = 0; col < 10; col++) {
				// Each map byte picks a tile whose 98 bytes unpack to 196 pixels, high nibble
				// first, laid out 14 pixels per row.
				tileOffset = (mapData[dataIndex] & 0xff) * 98;
				for (int i = 0; i < count; i++) {
					int tile = tileTable[tileOffset] & 0xff;
					rowBuffer[i << 1] = paletteTable[tile >> 4];
					rowBuffer[(i << 1) + 1] = paletteTable[tile & 0xf];
					tileOffset++;
				}

				int pos = dest;
				tileOffset = 0;
				for (int r = 0; r < tileRows; r++) {
					System.arraycopy(rowBuffer, tileOffset, tileBuffer, pos, tileWidth);
					pos += bufferStride;
					tileOffset += 14;
				}

				dest += tileWidth;
				dataIndex++;
			}

		}
		if (skip)
			return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// Starts above screenTop by the camera's offset inside its tile row, e.g. pixel row 30
		// with tileRows 14 starts 2 rows up.
		int drawY = screenTop - row % tileRows;
		int totalHeight = 126;
		g.translate(0, 0);
		// Only rows from screenTop to 119 show, keeping the map above the HUD drawn at y 120.
		g.setClip(0, screenTop, 128, 120 - screenTop);
		int bufRow = bufferTopRow;
		// The buffer is circular: draw in segments, wrapping at rowLimit
		while (totalHeight != 0) {
			int basePtr = bufRow * bufferStride;
			int seg = totalHeight;
			// With tileRows 14 (rowLimit 126) and bufRow 112, the first pass draws 14 rows, wraps
			// to 0, then draws the other 112.
			if (bufRow + totalHeight > rowLimit)
				seg = rowLimit - bufRow;
			Platform.directGraphics.drawPixels(tileBuffer, false, basePtr, bufferStride, cameraX / 102985, drawY,
					bufferStride, seg, 0, 444);
			totalHeight -= seg;
			bufRow += seg;
			drawY += seg;
			if (bufRow == rowLimit)
				bufRow = 0;
		}

		// Restores the caller's clip so later sprite drawing is not cut to the map area.
		g.setClip(clipX, clipY, clipW, clipH);
		g.translate(0, 0);
	}

	/**
	 * Decodes the 8 map rows just above startRow into bands 0 to 7, leaving band 8 for the first
	 * upward scroll. Any exception, such as startRow below 8 giving a negative index, is swallowed
	 * and leaves the buffer partly filled.
	 */
	public static void prefillMap() {
		try {
			bufferTopRow = 0;
			dataIndex = (startRow - 8) * dataStride + dataOffset;
			topRow = startRow - 8;
			int count = 98;
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 10; col++) {
					tileOffset = (mapData[dataIndex] & 0xff) * 98;
					for (int i = 0; i < count; i++) {
						int tile = tileTable[tileOffset] & 0xff;
						rowBuffer[i << 1] = paletteTable[tile >> 4];
						rowBuffer[(i << 1) + 1] = paletteTable[tile & 0xf];
						tileOffset++;
					}

					tileOffset = 0;
					int dst = (col * tileWidth) + ((row * bufferStride) * tileRows);
					for (int i = 0; i < tileRows; i++) {
						System.arraycopy(rowBuffer, tileOffset, tileBuffer, dst, tileWidth);
						dst += bufferStride;
						tileOffset += 14;
					}

					dataIndex++;
				}

			}

		} catch (Exception e) {
		}
	}

}
