package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

public class TextPanel {

	public byte useScrollBar;
	private short scrollState;
	private byte tick;
	// inline markers: colour change, face image, code tag, outline effect
	public static char colorMarker = '\u0001';
	private static char imageMarker = '\u0002';
	private static char faceMarker = '\u0003';
	private static char effectMarker = '\u0004';
	public static int[] palette = {0, 16777215, 16728576, 229632, 3245, 9306327, 14090407, 31615, 43263, 16711752, 16711680,
			16773120, 14474460, 9699328, 16740978, 3912703, 1572860, 1441551, 16711908, 7995271, 16564821, 8997660,
			8997660, 8997660, 8997660, 8997660};
	public int color;
	public int baseColor;
	public int shadowColor;
	private static ImageSlot[] faceImages = new ImageSlot[50];
	public short[] bounds;
	private short[] clipBounds;
	private boolean hasClip;
	private short reserveFirst;
	private short reserveSecond;
	private int scrollOffset;
	public byte style;
	public byte frameType;
	public Vector lines;
	private short[] lineHeights;
	private short[] lineOffsets;
	private short[][] inlineTags;
	private short[][] inlineOffsets;
	public short state;
	public boolean finished;
	private int highlight;
	public Slider scrollBar;
	private boolean laidOut;
	public int revealed;
	public int totalChars;
	public short firstLine;
	public short lastLine;
	
	public TextPanel()
	{
		useScrollBar = 0;
		scrollState = 0;
		tick = 0;
		color = 0;
		baseColor = -1;
		shadowColor = 0;
		bounds = null;
		clipBounds = null;
		hasClip = false;
		reserveFirst = 0;
		reserveSecond = 0;
		scrollOffset = 0;
		style = 0;
		frameType = 0;
		lines = null;
		lineHeights = null;
		lineOffsets = null;
		inlineTags = null;
		inlineOffsets = null;
		state = 0;
		finished = false;
		highlight = -1;
		scrollBar = null;
		laidOut = false;
		revealed = -1;
		totalChars = 0;
		firstLine = 0;
		lastLine = 0;
	}

	public final void enableScrollBar() {
		useScrollBar = 1;
	}

	public final void setBoundsWithClip(short x, short y, short w, short h, boolean clip) {
		if (bounds == null) {
			bounds = new short[4];
		}
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = w;
		bounds[3] = h;
		if (clip) {
			setClip(x, y, w, h);
		}
	}

	public final void setClip(short x, short y, short w, short h) {
		if (clipBounds == null) {
			clipBounds = new short[4];
		}
		clipBounds[0] = x;
		clipBounds[1] = y;
		clipBounds[2] = w;
		clipBounds[3] = h;
		hasClip = true;
	}

	public void paint(Graphics g) {
		if (!laidOut) {
			return;
		}
		if (bounds == null) {
			return;
		}
		short x = bounds[0];
		short y = bounds[1];
		short w = bounds[2];
		short h = bounds[3];
		if (frameType == 0) {
			GraphicsUtil.drawSpriteFrameSimple(g, (short) 85, x, y, w, h, x, y, w, h);
		} else if (frameType == 6) {
			GraphicsUtil.drawSpriteFrameSimple(g, (short) 85, 0, y, GameCanvas.viewWidth, h, 0, y, GameCanvas.viewWidth, h);
		} else if (frameType == 1) {
			int bh = h + 20;
			int bw = w + 16;
			int by = y - 10;
			int bx = x - 8;
			g.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
			g.setColor(0xFFFFFF);
			int cols = (bw - 74) / 6 + ((bw - 74) % 6 == 0 ? 0 : 1);
			if (bw < 80) {
				cols = 1;
			}
			int rows = (bh - 36) / 3 + ((bh - 36) % 3 == 0 ? 0 : 1);
			if (bh < 41) {
				rows = 1;
			}
			g.fillRect(bx + 4, by + 16, bw - 8, bh - 32);
			g.fillRect(bx + 8, by + 10, bw - 16, bh - 18);
			for (int k = 0; k < cols; k++) {
				GraphicsUtil.drawSprite(g, 205, bx + 37 + k * 6, by + 5);
				GraphicsUtil.drawSprite(g, 209, bx + 36 + k * 6, by + bh - 9);
			}
			for (int k = 0; k < rows; k++) {
				GraphicsUtil.drawSprite(g, 207, bx - 1, by + 20 + k * 3);
				GraphicsUtil.drawSprite(g, 211, bx + bw - 4, by + 20 + k * 3);
			}
			GraphicsUtil.drawSprite(g, 204, bx, by + 2);
			GraphicsUtil.drawSprite(g, 206, bx + bw - 37, by + 2);
			GraphicsUtil.drawSprite(g, 208, bx, by + bh - 16);
			GraphicsUtil.drawSprite(g, 210, bx + bw - 37, by + bh - 16);
			GraphicsUtil.drawSprite(g, 212, bx + (bw - 15) / 2 + 4, by + bh - 4);
		} else if (frameType == 2) {
			// no frame
		} else if (frameType == 3) {
			drawBox(g, x - 1, y, w + 2, h, 10912322);
			drawBox(g, x, y + 1, w, h - 2, 16702622);
		} else if (frameType == 5) {
			g.setColor(0xFFFFFF);
			clipTo(g, x, y, w, h);
			g.fillRect(x, y, w, h);
		} else if (frameType == 7) {
			GraphicsUtil.fillBevelRect(g, x - 3, y - 2, w + 6, h + 4, 2192743);
			GraphicsUtil.fillBevelRect(g, x - 2, y - 1, w + 4, h + 2, 10932706);
			GraphicsUtil.fillBevelRect(g, x - 1, y, w + 2, h, 2192743);
			GraphicsUtil.clipRectBounded(g, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
			GraphicsUtil.drawSprite(g, 111, bounds[0] + 5, bounds[1] + bounds[3]);
		}
		// automatic scrolling of text taller than the panel
		if (state != 7000 && useScrollBar == 0) {
			if (scrollState > -1 && lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1] + scrollOffset > bounds[3]) {
				scrollState += 1;
				if (scrollState > 10) {
					scrollOffset -= 2;
				}
			} else if (scrollState > 0) {
				scrollState = 0;
			} else {
				scrollState -= 1;
				if (scrollState < -10 && scrollOffset < 0) {
					scrollOffset += 6;
					if (scrollOffset >= 0) {
						scrollOffset = 0;
						scrollState = 0;
					}
				}
			}
		}
		if (state == 7000 && baseColor != -1) {
			color = baseColor;
		}
		color = applyColor(g, color, true);
		if (baseColor == -1) {
			baseColor = color;
		}
		if (state > 0) {
			if (tick > 120) {
				tick = 0;
			}
			tick += 1;
		}
		if (state > 5000 && state < 6000 && tick % 2 == 0) {
			return;
		}
		highlight = -1;
		// states 7000 and 7001 reveal the text character by character
		if ((state == 7000 || state == 7001) && revealed == -1) {
			totalChars = 0;
			for (int q = firstLine; q < lastLine; q += 1) {
				String text = (String) lines.elementAt(q);
				totalChars += text.length();
			}
			finished = false;
			revealed = 0;
			color = baseColor;
		}
		int charsSoFar = 0;
		int prevChars = 0;
		for (short q = firstLine; q < lastLine; q++) {
			if (state == 7000 || state == 7001) {
				String text = (String) lines.elementAt(q);
				charsSoFar += text.length();
				GraphicsUtil.clipRect(g, bounds[0], bounds[1], bounds[2], bounds[3], false);
				if (revealed < charsSoFar && state == 7000) {
					int partLen = revealed - prevChars;
					if (partLen > 0) {
						drawLine(g, q, bounds[0], 
							(short) (bounds[1] + lineOffsets[q] - lineOffsets[firstLine] + scrollOffset), 
							text.substring(0, partLen));
					}
					break;
				} else {
					drawLine(g, q, bounds[0], 
						(short) (bounds[1] + lineOffsets[q] - lineOffsets[firstLine] + scrollOffset), text);
					prevChars = prevChars + text.length();
					if (totalChars == revealed || state == 7001) {
						finished = true;
					} else {
						finished = false;
					}
				}
			} else {
				short tx = bounds[0];
				short ty = (short) (bounds[1] + lineOffsets[q] + scrollOffset);
				String lineText = (String) lines.elementAt(q);
				if (lineText != null) {
					drawLine(g, q, tx, ty, lineText);
				}
			}
		}
		if (state == 7000 || state == 7001) {
			revealed += 1;
			if (revealed > totalChars) {
				revealed = totalChars;
				return;
			}
			return;
		}
		if (scrollBar != null) {
			scrollBar.paintAt(g, bounds[0] + bounds[2] - 11, bounds[1]);
		}
	}

	public final void handleKey(int key) {
		if (key == 13) {
			if (scrollOffset < 0) {
				scrollOffset += GameUtil.fontHeight;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
			if (scrollBar != null) {
				scrollBar.setProgress(Math.abs(scrollOffset));
			}
		} else if (key == 17) {
			if (scrollBar != null) {
				scrollOffset -= GameUtil.fontHeight;
				if (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1] + scrollOffset <= bounds[3]) {
					scrollOffset = bounds[3] - (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]);
				}
			}
			if (scrollBar != null) {
				scrollBar.setProgress(Math.abs(scrollOffset));
			}
		}
	}

	public final void onPointerReleased(int x, int y) {
		if (scrollBar != null) {
			scrollBar.hovered = false;
		}
	}

	public final void onPointerPressed(int x, int y) {
		if (scrollBar != null) {
			if (GameUtil.rectsOverlap(x, y, 2, 2, bounds[0], 
					bounds[1], bounds[2], bounds[3])) {
				scrollOffset = -scrollBar.handlePress(scrollBar.left + 2, y) / 100;
			} else {
				scrollOffset = -scrollBar.handlePress(x, y) / 100;
			}
		}
	}

	public final void onPointerDragged(int x, int y) {
		if (scrollBar != null) {
			if (GameUtil.rectsOverlap(x, y, 2, 2, bounds[0], 
					bounds[1], bounds[2], bounds[3])) {
				scrollOffset = -scrollBar.handleDrag(scrollBar.left + 2, y) / 100;
			} else {
				scrollOffset = -scrollBar.handleDrag(x, y) / 100;
			}
		}
	}

	private int applyColor(Graphics g, int c, boolean apply) {
		if (apply) {
			if (state % 1000 > 0 && state < 5000) {
				if (state != 2) {
					c = palette[tick % palette.length];
				}
			}
		}
		g.setColor(c);
		return c;
	}

	public final void paintAt(Graphics g, short x, short y) {
		bounds[0] = x;
		bounds[1] = y;
		paint(g);
	}

	private void drawLine(Graphics g, short i, short tx, short ty, String s) {
		clipTo(g, tx, ty, bounds[2], lineHeights[i]);
		short tagIndex = -1;
		if (inlineTags != null) {
			for (short t = 0; t < inlineTags.length; t++) {
				if (i == inlineTags[t][0]) {
					tagIndex = t;
					break;
				}
			}
		}
		if (tagIndex == -1) {
			drawText(g, i, tx, ty, 0, s.length(), color, highlight, s);
			return;
		}
		drawText(g, i, tx, ty, 0, inlineTags[tagIndex][1], color, highlight, s);
		int count = inlineTags[tagIndex].length / 2;
		int offX = inlineOffsets[tagIndex][2];
		for (int n = 0; n < count; n++) {
			// 10000+: colour, 20000+: face image, 28000+: code tag, 29000+: outline effect
			int tagValue = inlineTags[tagIndex][n * 2 + 2] & 65535;
			if (tagValue >= 20000 && tagValue < 29000) {
				highlight = -1;
				offX = inlineOffsets[tagIndex][n * 2 + 2];
				clipTo(g, (short) (tx + offX), ty, (short) 16, (short) 16);
				if (tagValue <= 28000) {
					int faceIndex = tagValue - 20000;
					if (faceIndex < 50) {
						if (faceImages != null) {
							if (faceImages[faceIndex] == null) {
								try {
									faceImages[faceIndex] = new ImageSlot();
									faceImages[faceIndex].image = GameUtil.loadImage(
										new StringBuffer().append("/face/").append(faceIndex).append(".png").toString());
								} catch (Exception e) {
								}
							}
							clipTo(g, (short) (tx + offX), (short) 
								(ty + (lineHeights[i] - faceImages[faceIndex].image.getHeight()) / 2), (short) 16, (short) 16);
							GraphicsUtil.drawImage(g, faceImages[faceIndex], 
								(short) (tx + offX), (short) 
								(ty + (lineHeights[i] - faceImages[faceIndex].image.getHeight()) / 2));
						}
					} else {
						clipTo(g, (short) (tx + offX), ty, (short) 20, (short) 16);
					}
				}
				clipTo(g, bounds[0], bounds[1], bounds[2], bounds[3]);
				offX += 20;
			} else if (tagValue < 20000) {
				highlight = -1;
				offX = inlineOffsets[tagIndex][n * 2 + 2];
				color = palette[tagValue - 10000];
				g.setColor(color);
				if (tagValue - 10000 == 0) {
					color = applyColor(g, palette[inlineTags[tagIndex][n * 2 + 2] - 10000], true);
				} else {
					color = applyColor(g, palette[inlineTags[tagIndex][n * 2 + 2] - 10000], false);
				}
			} else if (tagValue >= 29000) {
				offX = inlineOffsets[tagIndex][n * 2 + 2];
				highlight = tagValue - 29000;
			}
			if (n == count - 1) {
				break;
			}
			drawText(g, i, (short) (tx + offX), ty, 
				inlineTags[tagIndex][n * 2 + 1], 
				inlineTags[tagIndex][2 * (n + 1) + 1], color, highlight, s);
		}
		count -= 1;
		if (inlineTags[tagIndex][count * 2 + 1] < s.length()) {
			drawText(g, i, (short) (tx + offX), ty, 
				inlineTags[tagIndex][count * 2 + 1], s.length(), color, highlight, s);
		}
	}

	private void drawText(Graphics g, short i, short tx, short ty, int start, int end, int col, int hl, String s) {
		if (state == 7000) {
			if (start >= s.length()) {
				return;
			}
			if (end > s.length()) {
				end = s.length();
			}
		} else {
			s = (String) lines.elementAt(i);
		}
		if (hl > -1) {
			if (hl < 2) {
				GraphicsUtil.drawText(g, s.substring(start, end), tx, ty, 0);
			} else {
				// outlined text: black copies around, coloured text on top
				String ss = s.substring(start, end);
				int hc = GameUtil.palette[hl];
				GraphicsUtil.drawText(g, ss, tx + 1, ty + 1, 0);
				GraphicsUtil.drawText(g, ss, tx + 1, ty - 1, 0);
				GraphicsUtil.drawText(g, ss, tx - 1, ty + 1, 0);
				GraphicsUtil.drawText(g, ss, tx - 1, ty - 1, 0);
				GraphicsUtil.drawText(g, ss, tx, ty + 1, 0);
				GraphicsUtil.drawText(g, ss, tx - 1, ty, 0);
				GraphicsUtil.drawText(g, ss, tx + 1, ty, 0);
				GraphicsUtil.drawText(g, ss, tx, ty - 1, 0);
				GraphicsUtil.drawText(g, ss, tx, ty, hc);
			}
			g.setColor(col);
		} else {
			if (6 == frameType) {
				GraphicsUtil.drawTextCentered(g, s.substring(start, end), tx, ty, 
					bounds[2], bounds[3], palette[11]);
				return;
			} else if (state == 1) {
				GraphicsUtil.drawPlainText(g, s.substring(start, end), tx, ty);
			} else if (state == 7000 || state == 7001) {
				GraphicsUtil.drawTextWithShadow(g, s.substring(start, end), tx, ty, color, shadowColor);
				return;
			} else if (state == 2) {
				GraphicsUtil.drawTextAligned(g, s.substring(start, end), tx, ty, color, shadowColor, 0);
			} else {
				GraphicsUtil.drawPlainText(g, s.substring(start, end), tx, ty);
			}
		}
	}

	private void drawBox(Graphics g, int x, int y, int w, int h, int fill) {
		clipTo(g, (short) x, (short) y, (short) (w + 1), (short) (h + 1));
		g.setColor(fill);
		g.fillRect(x + 1, y, w - 2, h);
		g.fillRect(x, y + 1, w, h - 2);
	}

	private boolean clipTo(Graphics g, short x, short y, short w, short h) {
		if (y < bounds[1]) {
			h -= (bounds[1]) - y;
			y = (bounds[1]);
		}
		if (y > bounds[1] + bounds[3]) {
			return false;
		} else if (y + h > bounds[1] + bounds[3]) {
			h = (short)(bounds[1] + bounds[3] - y);
		}
		short hh = h;
		short yy = y;
		if (hasClip) {
			if (yy < clipBounds[1]) {
				hh -= clipBounds[1] - yy;
				yy = clipBounds[1];
			}
			if (yy > clipBounds[1] + clipBounds[3]) {
				return false;
			} else if (yy + hh > clipBounds[1] + clipBounds[3]) {
				hh = (short)(clipBounds[1] + clipBounds[3] - yy);
			}
		}
		int ih = hh;
		int iw = w;
		short cy = yy;
		short cx = x;
		if (cx < 0) {
			iw += cx;
			cx = 0;
		}
		if (cy < 0) {
			ih += cy;
			cy = 0;
		}
		if (cx + iw > GameCanvas.canvasWidth) {
			iw = GameCanvas.canvasWidth - cx;
		}
		if (cy + ih > GameCanvas.canvasHeight) {
			ih = GameCanvas.canvasHeight - cy;
		}
		if (iw >= 0 && ih >= 0) {
			g.setClip(cx, cy, iw, ih);
		} else {
			g.setClip(0, 0, 0, 0);
		}
		return true;
	}

	public final void layout(String text, byte align, int x, int y, int w, int h) {
		scrollOffset = 0;
		scrollState = 0;
		if (w < 0) {
			w &= 0xFFFF;
		}
		if (align == 0) {
			bounds = new short[4];
			bounds[0] = (short) x;
			bounds[2] = (short) w;
			bounds[3] = (short) h;
			wrapText(text, bounds[2]);
			bounds[3] = (short) (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]);
			bounds[1] = (short) ((h - bounds[3]) / 2);
			if (bounds[1] < 0) {
				bounds[1] = 0;
				bounds[3] = (short) h;
			}
		} else if (align == 1) {
			bounds = new short[4];
			bounds[0] = (short) x;
			bounds[2] = (short) w;
			wrapText(text, bounds[2]);
			bounds[3] = (short) (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]);
			bounds[1] = 0;
			if (bounds[3] > h) {
				bounds[3] = (short) h;
			}
		} else if (align == 2) {
			bounds = new short[4];
			bounds[0] = (short) x;
			bounds[2] = (short) w;
			wrapText(text, bounds[2]);
			bounds[3] = (short) (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]);
			bounds[1] = (short) (h - bounds[3]);
			if (bounds[1] < 0) {
				bounds[1] = 0;
				bounds[3] = (short) h;
			}
		} else {
			bounds = new short[4];
			bounds[0] = (short) x;
			bounds[1] = (short) y;
			bounds[2] = (short) w;
			if (h != -1) {
				bounds[3] = (short) h;
			} else {
				bounds[3] = -1;
			}
			wrapText(text, bounds[2]);
			if (h == -1) {
				bounds[3] = (short) (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]);
			}
		}
		firstLine = 0;
		lastLine = (short) lineOffsets.length;
	}

	private void wrapText(String s, int maxW) {
		laidOut = false;
		int widthLimit = maxW;
		if (widthLimit < 0) {
			widthLimit &= 0xFFFF;
		}
		int lineWidth = 0;
		short maxLineHeight = 0;
		short charsInLine = 0;
		short lineCount = 0;
		StringBuffer buffer = new StringBuffer();
		lines = new Vector();
		lineHeights = null;
		inlineTags = null;
		inlineOffsets = null;
		for (int pos = 0; pos < s.length(); pos++) {
			char ch = s.charAt(pos);
			if (ch != colorMarker && ch != effectMarker) {
				if (ch == imageMarker || ch == faceMarker) {
					int tagW = 20;
					int tagH = 16;
					if (s.charAt(pos + 1) > '2') {
						tagW = 15;
						tagH = 15;
					}
					if (lineWidth + tagW > widthLimit) {
						lines.addElement(buffer.toString());
						lineHeights = appendValue(maxLineHeight, lineHeights);
						if (pos + 1 < s.length() && s.charAt(pos + 1) == '\n') {
							pos += 1;
						}
						buffer = new StringBuffer();
						charsInLine = 0;
						lineCount = (short) (lineCount + 1);
						maxLineHeight = 0;
						lineWidth = 0;
					}
					if (ch == imageMarker) {
						inlineTags = addTag(lineCount, charsInLine, 
							(short) ((short) (s.charAt(pos + 1) << 8 | s.charAt(pos + 2) & 255) + 20000), inlineTags);
					} else {
						inlineTags = addTag(lineCount, charsInLine, 
							(short) (s.charAt(pos + 1) - 16 + 28000), inlineTags);
					}
					inlineOffsets = addTag(lineCount, charsInLine, (short) lineWidth, inlineOffsets);
					lineWidth += tagW;
					if (maxLineHeight < 16) {
						maxLineHeight = 16;
					} else if (maxLineHeight < tagH) {
						maxLineHeight = (short) tagH;
					}
					pos += 2;
				} else {
					if (maxLineHeight < (short) GameUtil.fontHeight) {
						maxLineHeight = (short) GameUtil.fontHeight;
					}
					int charWidth = GameUtil.font.charWidth(ch);
					if (GameData.fontLoaded) {
						// CJK characters take the full cell width, others half
						if (ch < 19968 || ch > 40960) {
							charWidth = GameUtil.cjkCharWidth / 2;
						} else {
							charWidth = GameUtil.cjkCharWidth;
						}
					}
					if (lineWidth + charWidth > widthLimit || ch == '\n') {
						lines.addElement(buffer.toString());
						lineHeights = appendValue(maxLineHeight, lineHeights);
						buffer = new StringBuffer();
						charsInLine = 0;
						lineCount = (short) (lineCount + 1);
						maxLineHeight = 0;
						lineWidth = 0;
					}
					if (ch != '\n') {
						buffer.append(ch);
						if (maxLineHeight < (short) GameUtil.fontHeight) {
							maxLineHeight = (short) GameUtil.fontHeight;
						}
						charsInLine = (short) (charsInLine + 1);
						lineWidth += charWidth;
					}
				}
			} else {
				short tagCode;
				if (ch == effectMarker) {
					tagCode = (short)(s.charAt(pos + 1) - 16 + 29000);
				} else {
					tagCode = (short)(s.charAt(pos + 1) - 16 + 10000);
				}
				inlineTags = addTag(lineCount, charsInLine, tagCode, inlineTags);
				inlineOffsets = addTag(lineCount, charsInLine, (short) lineWidth, inlineOffsets);
				pos += 1;
			}
		}
		if (buffer.length() > 0 || lineHeights == null && inlineTags == null) {
			lines.addElement(buffer.toString());
			lineHeights = appendValue(maxLineHeight, lineHeights);
		} else if (inlineTags != null) {
			for (int t = inlineTags.length - 1; t > -1; t -= 1) {
				if (lineHeights == null || inlineTags[t][0] > lineHeights.length - 1) {
					lines.addElement("");
					lineHeights = appendValue(maxLineHeight, lineHeights);
				}
			}
		}
		lineOffsets = new short[lineHeights.length];
		for (int k = 1; k < lineOffsets.length; k++) {
			lineOffsets[k] = (short)(lineOffsets[k - 1] + lineHeights[k - 1]);
		}
		if (useScrollBar == 1) {
			if (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1] > bounds[3] && bounds[3] > 0) {
				if (scrollBar == null) {
					scrollBar = new Slider();
					// re-wrap leaving room for the scroll bar
					if (GameCanvas.usePointer) {
						wrapText(s, widthLimit - 19);
					} else {
						wrapText(s, widthLimit - 11);
					}
				}
				scrollBar.setBounds((short) (bounds[0] + bounds[2] - 11), 
					bounds[1], (short) 11, bounds[3], bounds[3], 
					(short) (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]), true);
			}
		} else {
			scrollState = 0;
		}
		laidOut = true;
	}

	private static short[] appendValue(short value, short[] sa) {
		if (sa == null) {
			return new short[] {value};
		}
		short[] temp = new short[sa.length + 1];
		System.arraycopy(sa, 0, temp, 0, sa.length);
		temp[temp.length - 1] = value;
		return temp;
	}

	private static short[][] addTag(short row, short col, short data, short[][] tags) {
		if (tags != null) {
			short found = -1;
			for (short idx = 0; idx < tags.length; idx++) {
				if (row == tags[idx][0]) {
					found = idx;
					break;
				}
			}
			if (found != -1) {
				short[] localArray = new short[tags[found].length + 2];
				System.arraycopy(tags[found], 0, localArray, 0, tags[found].length);
				localArray[tags[found].length] = col;
				localArray[tags[found].length + 1] = data;
				tags[found] = localArray;
			} else {
				short[][] temp2 = new short[tags.length + 1][];
				System.arraycopy(tags, 0, temp2, 0, tags.length);
				temp2[tags.length] = new short[] {row, col, data};
				return temp2;
			}
		} else {
			tags = new short[][] {{row, col, data}};
		}
		return tags;
	}

}
