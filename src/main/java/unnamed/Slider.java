package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class Slider
{
	public short left;
	public short top;
	public short barWidth;
	public short barHeight;
	private int value;
	private int totalCount;
	private int visibleCount;
	private short thumbSize;
	private short barX;
	private short thumbOffset;
	public boolean hovered;
	private boolean visible;
	
	/**
	 * Constructs Slider with default values.
	 */
	public Slider() {
		this.value = 0;
		this.totalCount = 1;
		this.visibleCount = 1;
		this.thumbSize = 0;
		this.barX = 0;
		this.thumbOffset = 0;
		this.hovered = false;
		this.visible = true;
	}
	
	/**
	 * Sets bounds and range for the slider scrollbar.
	 * @param left Left position
	 * @param top Top position
	 * @param width Bar width
	 * @param height Bar height
	 * @param visibleCount Visible part of the range
	 * @param totalCount Whole range
	 * @param unused Unused flag
	 */
	public final void setBounds(short left, short top, short width, short height, int visibleCount, int totalCount, boolean unused) {
		this.left = left;
		this.top = top;
		this.barWidth = width;
		// On pointer devices the bar is widened to at least 19 px so it can be touched.
		if (width < 19 && GameCanvas.usePointer) {
			this.barWidth = 19;
		}

		this.barHeight = height;
		// Centres the 9 px track inside barWidth.
		this.barX = (short) (this.left + (this.barWidth - 9) / 2);
		
		this.visibleCount = visibleCount;
		this.totalCount = totalCount;
		// The track is barHeight minus 7 px at each end. Example: barHeight 114, visible 50, total
		// 200 gives a thumb of 100 * 50 / 200 = 25.
		this.thumbSize = (short) ((this.barHeight - 14) * this.visibleCount / this.totalCount);
	}
	
	/**
	 * Renders the scrollbar and thumb.
	 * @param g Graphics context for rendering
	 */
	public final void paint(Graphics g) {
		if (!this.visible) return;
		Sprite.drawScript(g, GameData.loadBackground(704), this.barX, this.top, (short) 9, this.barHeight, 0, null, true);
		
		if (this.hovered) {
			// value is held in hundredths, hence the final / 100. totalCount must differ from
			// visibleCount or the division throws. The hovered thumb is 19 px wide and drawn 5 px
			// further left.
			Sprite.drawScript(g, GameData.loadBackground(703), (short) (this.barX - (14 * 4 / 10)), (short) (this.top + 7 + (this.barHeight - 14 - this.thumbSize) * this.value / (this.totalCount - this.visibleCount) / 100), (short) 19, this.thumbSize, 0, null, true);
        } else {
			Sprite.drawScript(g, GameData.loadBackground(703), this.barX, (short) (this.top + 7 + (this.barHeight - 14 - this.thumbSize) * this.value / (this.totalCount - this.visibleCount) / 100), (short) 9, this.thumbSize, 0, null, true);
        }
    }

	public final void paintAt(Graphics g, int x, int y) {
		// Overwrites left and top, so later hit tests use this position. barX is not updated.
		left = (short) x;
		top = (short) y;

		Sprite.drawScript(g, GameData.loadBackground(704), (short) x, (short) y, (short) 9, barHeight, 0, null, true);
		if (GameCanvas.usePointer && hovered) {
			Sprite.drawScript(g, GameData.loadBackground(703), (short) (x - 14 * 4 / 10), (short) (y + 7 + (barHeight - 14 - thumbSize) * value / (totalCount - visibleCount) / 100), (short) 19, thumbSize, 0, null, true);
		} else {
			Sprite.drawScript(g, GameData.loadBackground(703), (short) x, (short) (y + 7 + (barHeight - 14 - thumbSize) * value / (totalCount - visibleCount) / 100), (short) 9, thumbSize, 0, null, true);
		}
	}
	
	/**
	 * Updates the scroll value.
	 * @param progress New value
	 */
	public final void setProgress(int progress) {
		// Stored times 100 so drag positions keep sub-pixel precision.
		value = progress * 100;
	}
	
	/**
	 * Tests a press against the thumb, otherwise against the whole bar.
	 */
	public final int handlePress(int x, int y) {
		if (!visible) return 0;
		// A hit on the thumb keeps value. A miss falls through to handleDrag, which jumps the
		// thumb to the press point.
		if (GameUtil.rectsOverlap(x, y, 2, 2, left, top + 7 + (barHeight - 14 - thumbSize) * value / (totalCount - visibleCount) / 100, barWidth, thumbSize)) {
			hovered = true;
			return value;
       } else {
			return handleDrag(x, y);
       }
    }

	public final int handleDrag(int x, int y) {
		if (GameUtil.rectsOverlap(x, y, 2, 2, left, top, barWidth, barHeight)) {
			if (barHeight > barWidth) {
				// Only vertical bars (taller than wide) clamp y, so the thumb cannot run past the
				// end of the track.
				if (y - top > barHeight - 14 - thumbSize) {
					y = barHeight - 14 - thumbSize + top;
				}
				// This inverts the mapping used in paint: pixels * 100 * (total - visible) / track
				// length.
				value = ((y - top) * 100 * (totalCount - visibleCount)) / (barHeight - 14 - thumbSize);
			} else {
				value = ((x - left) * 100 * (totalCount - visibleCount)) / barWidth;
			}
			hovered = true;
		}
		return value;
	}
}
