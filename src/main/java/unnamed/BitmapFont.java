/*
 * Renders text from packed 1-bit glyph tables, picking one table per character: digits and Latin
 * letters use asciiBitmap, other characters below U+4E00 are looked up in symbolChars, and U+4E00
 * to U+9FFF map through unicodeIndex into cjkBitmap. Every table stores rows MSB-first in whole
 * bytes, so all three share the same pixel-walking loop. The tables must be loaded before
 * drawString runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	  public byte[] unicodeIndex = null;
	  public byte[] asciiBitmap = null;
	  public byte asciiWidth = 12;
	  public byte asciiHeight = 12;
	  public byte[] cjkBitmap = null;
	  public byte cjkWidth = 12;
	  public byte cjkHeight = 12;
	  public byte[] symbolBitmap = null;
	  public byte symbolWidth = 12;
	  public byte symbolHeight = 12;
	  public byte[] symbolChars = null;
	  /**
	   * High bit first, so bit 0 of each byte is the leftmost pixel of its 8-pixel group.
	   */
	  private int[] bitMasks = new int[] { 128, 64, 32, 16, 8, 4, 2, 1 };

	  /**
	   * Packs up to four bytes big-endian, e.g. {0x01, 0x02} gives 258; null or more than four
	   * bytes gives 0.
	   */
	  public static int bytesToInt(byte[] bytes) {
		    if (bytes == null || bytes.length > 4)  return 0;
		    int result = 0;
		    for (int idx = 0; idx < bytes.length; idx++) 
		      result = result << 8 | bytes[idx] & 0xFF; 
		    return result;
	  } 

	  public final void drawString(Graphics graphics, String text, int x, int y) {
		    int cursorX = x;
		    for (int idx = 0; idx < text.length(); idx++) {
		      char letter;
		      if ((letter = text.charAt(idx)) < '\u4e00') {
		        if ((letter < '0' || letter > '9') && (letter < 'a' || letter > 'z') && (letter < 'A' || letter > 'Z')) {
		            int py = y;
		            x = cursorX;
		            // Rows pad to whole bytes: a 12-pixel width needs 2 bytes per row, with 4 bits
		            // unused.
		            int bytesPerRow = this.symbolWidth / 8 + (this.symbolWidth % 8 == 0 ? 0 : 1);
		            int glyphIndex = 0;
		            // Linear search; a character missing from symbolChars falls back to glyph 0.
		            for (int idx2 = 0; idx2 < this.symbolChars.length; idx2++) {
		              if (letter == this.symbolChars[idx2]) {
		                glyphIndex = idx2;
		                break;
		              }
		            }
		            for (int row = 0; row < this.symbolHeight; row++) {
		              for (int byteCol = 0; byteCol < bytesPerRow; byteCol++) {
		                for (int bit = 0; bit < 8; bit++) {
		                  // Glyph g starts at g * height * bytesPerRow; each set bit is drawn as a
		                  // one-pixel line.
		                  if ((this.symbolBitmap[glyphIndex * this.symbolHeight * bytesPerRow + bytesPerRow * row + byteCol] & this.bitMasks[bit]) == this.bitMasks[bit]) {
		                    graphics.drawLine(x + bit + (byteCol << 3), py + row, x + bit + (byteCol << 3), py + row);
		                  }
		                }
		              }
		            }
		            // Symbols and alphanumerics advance half the cell width, e.g. 6 pixels for 12.
		            cursorX += this.symbolWidth / 2;
		            continue;
		        } 
		        int py = y;
		        x = cursorX;
		        int bytesPerRow = this.asciiWidth / 8 + (this.asciiWidth % 8 == 0 ? 0 : 1);
		        int glyphIndex = 0;
		        // Digits take glyphs 0-9, uppercase 10-35, lowercase 36-61; 'B' (66) gives 66 + 10
		        // - 65 = 11.
		        if (letter <= '9') {
		          glyphIndex = letter + '\000' - 48;
		        } else if (letter <= 'Z') {
		          glyphIndex = letter + '\n' - 65;
		        } else if (letter <= 'z') {
		          glyphIndex = letter + '$' - 97;
		        } 
		        for (int row = 0; row < this.asciiHeight; row++) {
		          for (int byteCol = 0; byteCol < bytesPerRow; byteCol++) {
		            for (int bit = 0; bit < 8; bit++) {
		              if ((this.asciiBitmap[glyphIndex * this.asciiHeight * bytesPerRow + bytesPerRow * row + byteCol] & this.bitMasks[bit]) == this.bitMasks[bit]) {
		                graphics.drawLine(x + bit + (byteCol << 3), py + row, x + bit + (byteCol << 3), py + row);
		              }
		            }
		          }
		        }
		        cursorX += this.asciiWidth / 2;
		      } else if (letter < '\ua000') {
		        // Characters at or above U+A000 are neither drawn nor advanced.
		        int py = y;
		        x = cursorX;
		        int bytesPerRow = this.cjkWidth / 8 + (this.cjkWidth % 8 == 0 ? 0 : 1);
		        // Pixels left at 0 stay transparent because drawRGB is called with alpha
		        // processing on.
		        int[] argb = new int[bytesPerRow * 8 * this.cjkHeight];
		        // Two big-endian bytes per code point from U+4E00, holding a 1-based glyph number;
		        // the shift binds after the subtraction, so U+4E01 reads bytes 2 and 3.
		        int glyphIndex = ((this.unicodeIndex[letter - 19968 << 1] & 0xFF) << 8) + (this.unicodeIndex[(letter - 19968 << 1) + 1] & 0xFF) - 1;
		        for (int row = 0; row < this.cjkHeight; row++) {
		          for (int byteCol = 0; byteCol < bytesPerRow; byteCol++) {
		            for (int bit = 0; bit < 8; bit++) {
		              if ((this.cjkBitmap[glyphIndex * this.cjkHeight * bytesPerRow + bytesPerRow * row + byteCol] & this.bitMasks[bit]) == this.bitMasks[bit]) {
		                // Adds the 0x00RRGGBB current colour to an opaque alpha.
		                argb[(bytesPerRow << 3) * row + bit + byteCol * 8] = 0xFF000000 + graphics.getColor();
		              }
		            }
		          }
		        }
		        graphics.drawRGB(argb, 0, bytesPerRow * 8, x, py, bytesPerRow * 8, this.cjkHeight, true);
		        cursorX += this.cjkWidth;
		      } 
		    } 
		  } 
	}
