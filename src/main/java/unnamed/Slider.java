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
	private int maxValue;
	private int minValue;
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
		this.maxValue = 1;
		this.minValue = 1;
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
	 * @param minValue Visible part of the range
	 * @param maxValue Whole range
	 * @param unused Unused flag
	 */
	public final void setBounds(short left, short top, short width, short height, int minValue, int maxValue, boolean unused) {
		this.left = left;
		this.top = top;
		this.barWidth = width;
		if (width < 19 && GameCanvas.usePointer) {
			this.barWidth = 19;
		}

		this.barHeight = height;
		this.barX = (short) (this.left + (this.barWidth - 9) / 2);
		
		this.minValue = minValue;
		this.maxValue = maxValue;
		boolean unusedFlag = unused;
		Slider self = this;
		self.thumbSize = (short) ((self.barHeight - 14) * self.minValue / self.maxValue);
	}
	
	/**
	 * Renders the scrollbar and thumb.
	 * @param g Graphics context for rendering
	 */
	public final void paint(Graphics g) {
		if (!this.visible) return;
		Sprite.drawScript(g, GameData.loadBackground(704), this.barX, this.top, (short) 9, this.barHeight, 0, null, true);
		
		if (this.hovered) {
			Sprite.drawScript(g, GameData.loadBackground(703), (short) ((short) (this.barX) - ((13 + 1) * 4 / 10)), (short) (this.top + 7 + ((this.barHeight) - ((13 + 1)) - this.thumbSize) * this.value / (this.maxValue - this.minValue) / 100), (short) 19, this.thumbSize, 0, null, true);
        } else {
			Sprite.drawScript(g, GameData.loadBackground(703), this.barX, (short) (this.top + 7 + ((this.barHeight) - ((13 + 1)) - this.thumbSize) * this.value / (this.maxValue - this.minValue) / 100), (short) 9, this.thumbSize, 0, null, true);
        }
    }

	public final void paintAt(Graphics g, int i, int j) {
		left = (short) i;
		top = (short) j;

		Sprite.drawScript(g, GameData.loadBackground(704), (short) i, (short) j, (short) 9, barHeight, 0, null, true);
		if (GameCanvas.usePointer && hovered) {
			Sprite.drawScript(g, GameData.loadBackground(703), (short) (i - (13 + 1) * 4 / 10), (short) (j + 7 + (barHeight - (13 + 1) - thumbSize) * value / (maxValue - minValue) / 100), (short) 19, thumbSize, 0, null, true);
		} else {
			Sprite.drawScript(g, GameData.loadBackground(703), (short) i, (short) (j + 7 + (barHeight - (13 + 1) - thumbSize) * value / (maxValue - minValue) / 100), (short) 9, thumbSize, 0, null, true);
		}
	}
	
	/**
	 * Updates the scroll value.
	 * @param i New value
	 */
	public final void setProgress(int i) {
		value = i * 100;
	}
	
	/**
	 * Tests a press against the thumb, otherwise against the whole bar.
	 */
	public final int handlePress(int i, int j) {
		if (!visible) return 0;
		short short2 = left;
		short short1 = barWidth;
		if (GameUtil.rectsOverlap(i, j, 2, 2, short2, top + 7 + (barHeight - (13 + 1) - thumbSize) * value / (maxValue - minValue) / 100, short1, thumbSize)) {
			hovered = true;
			return value;
       } else {
			return handleDrag(i, j);
       }
    }

	public final int handleDrag(int i, int j) {
		short short2 = left, short1 = barWidth;

		if (GameUtil.rectsOverlap(i, j, 2, 2, short2, top, short1, barHeight)) {
			if (barHeight > barWidth) {
				if (j - top > barHeight - (13 + 1) - thumbSize) {
					j = barHeight - (13 + 1) - thumbSize + top;
				}
				value = ((j - top) * 100 * (maxValue - minValue)) / (barHeight - (13 + 1) - thumbSize);
			} else {
				value = ((i - left) * 100 * (maxValue - minValue)) / barWidth;
			}
			hovered = true;
		}
		return value;
	}
}
