/*
 * Static drawing helpers for an MIDP Graphics context: plain and bevelled rectangles, shadowed
 * text, numbers drawn from digit-strip images, tiled images, and entries of the sprite table in
 * GameData.imageInfo. Most helpers first narrow the clip through clipRect or clipRectIn, then set
 * a colour and draw. The clip a helper sets stays on the Graphics until the next helper sets its
 * own. clipRectIn intersects a rectangle with a caller's clip box, and clipRect trims negative
 * origins and, when asked, the screen edges, before calling setClip. Sprite drawing loads the
 * image table on first use and goes through drawSpriteEntry, which draws either a whole image or a
 * region of a sheet.
 */
package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
	private static short[] table = {0, 8372, 8192, 24576, 8462, 270, 90, 8282};
	
	/**
	 * The fixed width 2000 makes the clip run to the right screen edge, because clipRectInBounds
	 * trims it to viewWidth.
	 */
	public static void drawTextLine(Graphics graphics, String string, int color, int x, int y, int width, int h) {
		GraphicsUtil.drawTextCentered(graphics, string, x, y, 2000, h, color);
	}
	
	public static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int col) {
		// With a null graphics, clipRect skips setClip, so the whole call does nothing.
		GraphicsUtil.clipRectBounded(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		if (graphics != null) {
			graphics.setColor(col);
			graphics.drawLine(x1, y1, x2, y2);
		}
	}
	
	public static void drawRect(Graphics graphics, int x, int y, int w, int h, int col) {
		// The clip is one pixel larger each way because Graphics.drawRect covers w+1 by h+1
		// pixels.
		GraphicsUtil.clipRectBounded(graphics, x, y, w + 1, h + 1);
		graphics.setColor(col);
		graphics.drawRect(x, y, w, h);
	}
	
	public static void fillRectClipped(Graphics graphics, int x, int y, int w, int h, int col) {
		if (h < 0) return;
		GraphicsUtil.clipRectBounded(graphics, x, y, w + 1, h + 1);
		GraphicsUtil.fillRect(graphics, x, y, w, h, col);
	}
	
	public static void fillRect(Graphics graphics, int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}
	
	/**
	 * The two overlapping fills, one inset horizontally and one vertically, leave the four corner
	 * pixels unpainted. For w=10, h=6, pixels (x,y), (x+9,y), (x,y+5) and (x+9,y+5) stay
	 * untouched.
	 */
	public static void fillBevelRect(Graphics graphics, int x, int y, int w, int h, int color) {
		GraphicsUtil.clipRectBounded(graphics, x, y, w + 1, h + 1);
		graphics.setColor(color);
		graphics.fillRect(x + 1, y, w - 2, h);
		graphics.fillRect(x, y + 1, w, h - 2);
	}
	
	/**
	 * Draws the same cut-corner shape as fillBevelRect but keeps whatever clip is already set.
	 */
	public static void fillInnerRect(Graphics graphics, int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.fillRect(x + 1, y, w - 2, h);
		graphics.fillRect(x, y + 1, w, h - 2);
	}
	
	/**
	 * The second pair of fills is the cut-corner shape of the rectangle inset by one pixel, so
	 * color1 shows only as a one-pixel border.
	 */
	public static void drawBevelFrame(Graphics graphics, int x, int y, int w, int h, int color1, int color2) {
		GraphicsUtil.clipRectBounded(graphics, x, y, w + 1, h + 1);
		graphics.setColor(color1);
		graphics.fillRect(x + 1, y, w - 2, h);
		graphics.fillRect(x, y + 1, w, h - 2);
		graphics.setColor(color2);
		graphics.fillRect(x + 2, y + 1, w - 4, h - 2);
		graphics.fillRect(x + 1, y + 2, w - 2, h - 4);
	}
	
	public static void drawImageCell(Graphics graphics, ImageSlot image, int x, int y, int srcX, int srcY, int width, int height, byte transform, int anchor) {
		GraphicsUtil.clipRectBounded(graphics, x, y, 31, 16);
		GraphicsUtil.drawImageRegion(graphics, image, x, y, 0, 0, 31, 16, (byte) 0, 0);
	}
	
	public static void drawImageRegion(Graphics graphics, ImageSlot image, int x, int y, int srcX, int srcY, int width, int height, byte transform, int anchor) {
		if (image == null || image.image == null) return;
		if (graphics == null) return;
		// The whole image is drawn shifted, and the caller's clip cuts out the region, so width
		// and height play no part here.
		if (transform == 0) {
			// untransformed: shift the whole image so the region lands at (x, y)
			graphics.drawImage(image.image, x - srcX, y - srcY, 20);
			return;
		}
		if (image.image.getWidth() != 1 && image.image.getHeight() != 1) {
			graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, 20);
		}
	}
	
	/**
	 * Draws four dashes, each 10 long and 2 thick, that move clockwise along the edges as phase
	 * grows. w must be at least 2, or the modulo divides by zero.
	 */
	public static void drawCornerMarks(Graphics graphics, int x, int y, int w, int h, int col, int markLength, int phase, int size) {
		int halfWidth = w / 2;
		graphics.setColor(col);
		GraphicsUtil.clipRectBounded(graphics, x, y, w + 1, h + 1);
		int pulse = phase % halfWidth + 1;
		// A positive wrap is the part of a dash that runs past the end of its edge. For w=40 and
		// phase 19, pulse is 20, the top dash starts at x+40 and is clipped away, and wrap =
		// 40+10-40 = 10 is drawn from the start corner instead.
		int wrap = pulse * 2 + 10 - w;
		graphics.fillRect(x + pulse * 2, y, 10, 2);
		graphics.fillRect(x + w - 1, y + pulse * 2, 2, 10);
		graphics.fillRect(x + w - 10 - pulse * 2, y + h - 1, 10, 2);
		graphics.fillRect(x, y + h - 10 - pulse * 2, 2, 10);
		if (wrap > 0) {
			graphics.fillRect(x, y, wrap, 2);
			graphics.fillRect(x + w - 1, y, 2, wrap);
			graphics.fillRect(x + w - wrap, y + h - 1, wrap, 2);
			graphics.fillRect(x, y + h - wrap, 2, wrap);
		}
	}
	
	/**
	 * Draws one sprite table entry with align 0, using the whole view as the clip box.
	 */
	public static void drawSprite(Graphics graphics, int spriteId, int x, int y) {
		GraphicsUtil.drawSpriteBlock(graphics, (short) spriteId, x, y, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, false);
	}
	
	public static void drawSpriteClipped(Graphics graphics, int spriteId, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		GraphicsUtil.drawSpriteBlock(graphics, (short) spriteId, x, y, clipX, clipY, clipW, clipH, 0, false);
	}
	
	public static void drawImage(Graphics graphics, ImageSlot image, int x, int y) {
		if (image == null || image.image == null) return;
		graphics.drawImage(image.image, x, y, 20);
	}
	
	public static void drawImageFull(Graphics graphics, ImageSlot image, int x, int y, byte transform) {
		if (image == null || image.image == null) return;
		GraphicsUtil.drawImageRegion(graphics, image, x, y, 0, 0, image.image.getWidth(), image.image.getHeight(), transform, 0);
	}
	
	public static void drawTextBox(Graphics graphics, String text, int x, int y, int w, int h, int color) {
		GraphicsUtil.drawTextOutline(graphics, text, x, y, w, h, color, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
	}
	
	public static void clipTo(Graphics graphics, int x, int y, int w, int h) {
		graphics.setClip(0, 0, w, h);
	}
	
	/**
	 * A black copy one pixel down and right sits under the coloured text and acts as an outline.
	 */
	public static void drawTextOutline(Graphics graphics, String text, int x, int y, int w, int h, int color, int clipX, int clipY, int clipW, int clipH) {
		GraphicsUtil.clipRectInBounds(graphics, x, y, w + 1, h + 1, clipX, clipY, clipW, clipH);
		GraphicsUtil.drawText(graphics, text, x + 1, y + 1, 0);
		GraphicsUtil.drawText(graphics, text, x, y, color);
	}
	
	public static void drawTextCentered(Graphics graphics, String text, int x, int y, int w, int h, int color) {
		GraphicsUtil.drawTextShadow(graphics, text, x, y, w, h, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, color, 0);
	}
	
	public static void drawTextWithShadow(Graphics graphics, String text, int x, int y, int color, int shadowColor) {
		GraphicsUtil.drawText(graphics, text, x + 1, y + 1, shadowColor);
		GraphicsUtil.drawText(graphics, text, x, y, color);
	}
	
	/**
	 * The clip grows by one pixel on every side so the shadow copy is not cut off. offset shifts
	 * both copies left.
	 */
	public static void drawTextShadow(Graphics graphics, String text, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH, int color, int offset) {
		GraphicsUtil.clipRectInBounds(graphics, x - 1, y - 1, w + 2, h + 2, clipX, clipY, clipW, clipH);
		GraphicsUtil.drawTextAligned(graphics, text, x, y, color, 0, offset);
	}
	
	public static void drawTextFrame(Graphics graphics, String text, int x, int y, int w, int h, int color, int shadowColor) {
		GraphicsUtil.clipRectInBounds(graphics, x - 1, y - 1, w + 2, h + 2, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		GraphicsUtil.drawTextAligned(graphics, text, x, y, color, shadowColor, 0);
	}
	
	public static void drawTextAligned(Graphics graphics, String text, int x, int y, int color, int shadowColor, int offset) {
		GraphicsUtil.drawText(graphics, text, x + 1 - offset, y + 1, shadowColor);
		GraphicsUtil.drawText(graphics, text, x - offset, y, color);
	}
	
	/**
	 * The colour is set before the null check, so a null text still changes the current colour.
	 * The system-font path uses anchor 20, which is TOP | LEFT.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int color) {
		g.setColor(color);
		if (text != null) {
			if (GameData.fontLoaded) {
				GameUtil.bitmapFont.drawString(g, text, x, y);
			}
			else {
				g.drawString(text, x, y, 20);
			}
		}
	}
	
	/**
	 * Uses whatever colour is already set on the Graphics.
	 */
	public static void drawPlainText(Graphics g, String text, int x, int y) {
		if (GameData.fontLoaded) {
			GameUtil.bitmapFont.drawString(g, text, x, y);
		}
		else {
			g.drawString(text, x, y, 20);
		}
	}
	
	public static void drawWidget(Graphics graphics, Sprite sprite, int x, int y) {
		if (sprite == null) return;
		if (graphics == null) return;
		// The position is stored on the sprite itself, so it stays after the call.
		sprite.setOffset(x, y);
		sprite.draw(graphics);
	}
	
	/**
	 * A negative origin is moved to 0 and the size shrinks by the same amount: x=-5, w=20 becomes
	 * x=0, w=15. With check set, the size is also cut at the view edges. A negative size leaves an
	 * empty clip and returns false, while a size of zero still returns true.
	 */
	public static boolean clipRect(Graphics graphics, int x, int y, int w, int h, boolean check) {
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (check) {
			if (x + w > GameCanvas.viewWidth) {
				w = GameCanvas.viewWidth - x;
			}
			if (y + h > GameCanvas.viewHeight) {
				h = GameCanvas.viewHeight - y;
			}
		}
		if (w < 0 || h < 0) {
			if (graphics != null) {
				graphics.setClip(0, 0, 0, 0);
			}
			return false;
		}
		if (graphics != null) {
			graphics.setClip(x, y, w, h);
		}
		return true;
	}
	
	public static boolean clipRectBounded(Graphics graphics, int x, int y, int w, int h) {
		return GraphicsUtil.clipRect(graphics, x, y, w, h, true);
	}
	
	/**
	 * The digit image holds the ten glyphs 0 to 9 in order. Each digit is clipped to its own cell,
	 * and the whole strip is drawn shifted so that only that digit shows.
	 */
	public static void drawNumberSimple(Graphics g, boolean clipped, int number, int spriteId, int x, int y, int width, int height, int clipX, int clipY, int clipW, int clipH, boolean alignLeft) {
		if (GameData.imageInfo == null) {
			GameData.loadImageInfo();
		}
		ImageSlot image = GameData.getSpriteImage((short) spriteId);
		if (g == null || image == null) {
			return;
		}
		// a wide image holds the ten digit glyphs side by side, a tall one stacked
		int digitWidth = image.image.getWidth();
		if (image.image.getWidth() > image.image.getHeight()) {
			digitWidth = image.image.getWidth() / 10;
		}
		int baseline = y + (height - image.image.getHeight()) / 2;
		boolean horizontalStrip = true;
		// Images taller than 50 pixels are treated as vertical strips, where each glyph is
		// `height` tall.
		if (image.image.getHeight() > 50) {
			horizontalStrip = false;
		}
		int digitCount = 1;
		int currentExponent = 1;
		// Counts digits by raising a power of ten until it exceeds number. For 305 the powers 10
		// and 100 pass, 1000 stops, and the count is 3. Zero and negative numbers give one digit.
		while (number >= (currentExponent *= 10)) {
			++digitCount;
		}
		int startX = 0;
		if (!alignLeft) {
			// Glyphs are spaced digitWidth-1 apart, overlapping by one pixel. With width 60,
			// digitWidth 9 and 3 digits, startX = 60 - 24 = 36.
			startX = width - digitCount * (digitWidth - 1);
		}
		// divisor becomes 10^(digitCount-1), so for 305 it is 100, the first digit is 3 and the
		// remainder is 5.
		int divisor = 1;
		for (int i = 0; i < digitCount - 1; ++i) {
			divisor *= 10;
		}
		int digit = number / divisor;
		number %= divisor;
		for (int i2 = 0; i2 < digitCount; ++i2) {
			int currentX = x + startX + i2 * (digitWidth - 1);
			if (clipped) {
				GraphicsUtil.clipRectInBounds(g, currentX, baseline, digitWidth, height, clipX, clipY, clipW, clipH);
			}
			else {
				g.setClip(currentX, baseline, digitWidth, height);
			}
			int imgX = horizontalStrip ? (currentX - digit * digitWidth) : currentX;
			int imgY = horizontalStrip ? baseline : (baseline - digit * height);
			// An exception from drawImage is swallowed, so that digit is simply not drawn.
			try {
				g.drawImage(image.image, imgX, imgY, 20);
			}
			catch (Exception ex) {}
			// Once divisor reaches 1, the remainder itself is the last digit. For 305 the digits
			// are 3, then 5/10 = 0, then 5/1 = 5.
			if (divisor < 10) {
				digit = number;
				number = 0;
			}
			else {
				digit = number / (divisor /= 10);
				number %= divisor;
			}
		}
	}
	
	public static void drawNumber(Graphics g, boolean clipped, int number, int spriteId, int x, int y, int width, int height, boolean alignLeft) {
		// Always draws left-aligned and clipped to the full view.
		GraphicsUtil.drawNumberSimple(g, true, number, spriteId, x, y, width, height, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, true);
	}
	
	/**
	 * Tiles the image over a width by height area. The last column and row may be partial, and
	 * tiles beyond the far edge of the clip box are skipped or cut. For a 16-wide image and width
	 * 40, tilesX is 2 and partialX is 1, so column 2 is 40 - 32 = 8 wide.
	 */
	public static void drawSpriteFrameSimple(Graphics graphics, short spriteId, int x, int y, int width, int height, int clipX, int clipY, int clipW, int clipH) {
		Image image = GameData.getImage(spriteId, false);
		if (image == null) return;
		if (graphics == null) return;
		image.getWidth();
		image.getHeight();
		int tilesX = width / image.getWidth();
		int tilesY = height / image.getHeight();
		int partialX = (width % image.getWidth() > 0) ? 1 : 0;
		int partialY = (height % image.getHeight() > 0) ? 1 : 0;
		for (int col = 0; col < tilesX + partialX; ++col) {
			for (int row = 0; row < tilesY + partialY; ++row) {
				if (x + image.getWidth() * col <= clipX + clipW && y + image.getHeight() * row <= clipY + clipH) {
					int tileW;
					if (image.getWidth() * (col + 1) >= width) {
						tileW = width - image.getWidth() * col;
						if (x + image.getWidth() * (col + 1) >= clipX + clipW) {
							tileW = clipX + clipW - x - image.getWidth() * col;
						}
					}
					else {
						tileW = image.getWidth();
					}
					// When the image is at least as wide as the area, a single tile is cut to the
					// area width.
					if (image.getWidth() >= width) {
						tileW = width;
					}
					int tileH;
					if (image.getHeight() * (row + 1) >= height) {
						tileH = height - image.getHeight() * row;
						if (y + image.getHeight() * (row + 1) >= clipY + clipH) {
							tileH = clipY + clipH - y - image.getHeight() * row;
						}
					}
					else {
						tileH = image.getHeight();
					}
					if (image.getHeight() >= height) {
						tileH = height;
					}
					// Tiles left with no area after trimming are skipped.
					if (tileW <= 0 || tileH <= 0) continue;
					GraphicsUtil.clipRectBounded(graphics, x + image.getWidth() * col, y + image.getHeight() * row, tileW, tileH);
					graphics.drawImage(image, x + image.getWidth() * col, y + image.getHeight() * row, 20);
				}
			}
		}
	}
	
	/**
	 * Returns null when Image.createImage throws an exception, for example for a size of zero or
	 * less.
	 */
	public static Image createImage(int width, int height) {
		Image image = null;
		try {
			image = Image.createImage(width, height);
		}
		catch (Exception ex) {}
		return image;
	}
	
	/**
	 * A table row holds the source x and y in the sheet ([0], [1]), the size ([2], [3]) and flags
	 * ([5]). A low byte of 0xFF marks a sheet region, and bits 12 to 15 hold the drawRegion
	 * transform. align 1 anchors on the right edge, 2 on the bottom edge, and 3 on both.
	 */
	private static void drawSpriteEntry(Graphics g, short id, int x, int y, int clipX, int clipY, int clipW, int clipH, int align, String anchor, short[][] table, boolean addRef, boolean tiled, short[] override) {
		// entries whose low byte is not 0xFF are not regions of a sprite sheet
		if ((table[id][5] & 0xFF) != 0xFF) {
			Image image = GameData.getImage(id, addRef);
			if (image != null) {
				GraphicsUtil.clipRectInBounds(g, x, y, table[id][2], table[id][3], clipX, clipY, clipW, clipH);
				g.drawImage(image, x, y, 20);
			}
			return;
		}
		ImageSlot sprite = GameData.getSpriteImage(id);
		if (sprite == null) {
			return;
		}
		short srcX = table[id][0];
		short srcY = table[id][1];
		if (align == 1 || align == 3) {
			x -= table[id][2];
		}
		if (align == 2 || align == 3) {
			y -= table[id][3];
		}
		if (tiled) {
			// One extra column and row make sure the tiles cover the clip box even when its size
			// is not a multiple of the tile size.
			int cols = clipW / table[id][2] + 1;
			int rows = clipH / table[id][3] + 1;
			for (int i = 0; i < cols; ++i) {
				for (int j = 0; j < rows; ++j) {
					GraphicsUtil.clipRectInBounds(g, x + i * table[id][2], y + j * table[id][3], table[id][2], table[id][3], clipX, clipY, clipW, clipH);
					GraphicsUtil.drawImageRegion(g, sprite, x + i * table[id][2], y + j * table[id][3], srcX, srcY, table[id][2], table[id][3], (byte) ((table[id][5] & 0xF000) >> 12), 0);
				}
			}
		}
		else {
			if (override == null) {
				GraphicsUtil.clipRectInBounds(g, x, y, table[id][2], table[id][3], clipX, clipY, clipW, clipH);
				GraphicsUtil.drawImageRegion(g, sprite, x, y, srcX, srcY, table[id][2], table[id][3], (byte) ((table[id][5] & 0xF000) >> 12), 0);
			}
			else {
				// override[4] and override[5] set only the clip size. The source region still
				// comes from the table.
				GraphicsUtil.clipRectInBounds(g, x, y, override[4], override[5], clipX, clipY, clipW, clipH);
				GraphicsUtil.drawImageRegion(g, sprite, x, y, srcX, srcY, table[id][2], table[id][3], (byte) ((table[id][5] & 0xF000) >> 12), 0);
			}
		}
	}
	
	/**
	 * Loads the image table on first use, then always draws with align 0 and no tiling.
	 */
	public static void drawSpriteFrame(Graphics g, short id, int x, int y, int clipX, int clipY, int clipW, int clipH, int align, boolean addRef, short[] override) {
		if (GameData.imageInfo == null) {
			GameData.loadImageInfo();
		}
		drawSpriteEntry(g, id, x, y, clipX, clipY, clipW, clipH, 0, "u", GameData.imageInfo, addRef, false, override);
	}
	
	public static void drawSpriteBlock(Graphics g, short id, int x, int y, int clipX, int clipY, int clipW, int clipH, int align, boolean addRef) {
		if (GameData.imageInfo == null) {
			GameData.loadImageInfo();
		}
		drawSpriteEntry(g, id, x, y, clipX, clipY, clipW, clipH, align, "u", GameData.imageInfo, addRef, false, null);
	}
	
	public static void drawSpriteTiled(Graphics g, short id, int x, int y, int clipX, int clipY, int clipW, int clipH, int align, boolean addRef) {
		if (GameData.imageInfo == null) {
			GameData.loadImageInfo();
		}
		drawSpriteEntry(g, id, x, y, clipX, clipY, clipW, clipH, 0, "u", GameData.imageInfo, addRef, true, null);
	}
	
	/**
	 * Intersects the rectangle with the clip box, then applies clipRect. For box (10,10,100,50)
	 * and x=0, w=30, the result is x=10, w=20.
	 */
	public static boolean clipRectIn(Graphics g, int x, int y, int width, int height, int clipX, int clipY, int clipW, int clipH, boolean check) {
		if (x < clipX) {
			width -= clipX - x;
			x = clipX;
		}
		if (x + width > clipX + clipW) {
			width = clipX + clipW - x;
		}
		if (y < clipY) {
			height -= clipY - y;
			y = clipY;
		}
		if (y + height > clipY + clipH) {
			height = clipY + clipH - y;
		}
		return GraphicsUtil.clipRect(g, x, y, width, height, check);
	}
	
	public static boolean clipRectInBounds(Graphics g, int x, int y, int width, int height, int clipX, int clipY, int clipW, int clipH) {
		return GraphicsUtil.clipRectIn(g, x, y, width, height, clipX, clipY, clipW, clipH, true);
	}
	
	public static boolean setClipIn(Graphics g, int x, int y, int width, int height, int clipX, int clipY, int clipW, int clipH, boolean check) {
		if (x < clipX) {
			width -= clipX - x;
			x = clipX;
		}
		if (x + width > clipX + clipW) {
			width = clipX + clipW - x;
		}
		if (y < clipY) {
			height -= clipY - y;
			y = clipY;
		}
		if (y + height > clipY + clipH) {
			height = clipY + clipH - y;
		}
		// With check set, the intersected rectangle goes to setClip as it is, even with a negative
		// size, and true is returned. Otherwise clipRectBounded also trims it to the view.
		if (check) {
			if (g != null) {
				g.setClip(x, y, width, height);
			}
			return true;
		}
		return GraphicsUtil.clipRectBounded(g, x, y, width, height);
	}
	
	public static void drawStatBar(Graphics g, int spriteId, int x, int y, int value, int max) {
		ImageSlot image = GameData.getSpriteImage((short) spriteId);
		// The clip width is imageWidth*value/max, so for an 80-wide bar, value 3 and max 4, 60
		// pixels show. Multiplying first keeps precision, and max must not be zero.
		g.setClip(x, y, image.image.getWidth() * value / max, image.image.getHeight());
		GraphicsUtil.drawImageRegion(g, image, x, y, 0, 0, image.image.getWidth(), image.image.getHeight(), (byte) 0, 0);
	}
}
