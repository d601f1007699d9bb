/*
 * Abstract base for on-screen boxes: subclasses must supply getIndex, getSelection and paint,
 * while init, onHide, paintAt and the input hooks default to doing nothing and returning false.
 * Fields carry box bounds, soft-key and action codes, the owning handler and drag state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	public short type = 0;
	public short rowWidth = 0;
	public short rowHeight = 0;
	public short left;
	public short top;
	public short width;
	public short height;
	public short boxX;
	public short boxY;
	public short boxWidth;
	public short boxHeight;
	public boolean visible = false;
	public byte leftSoftKey = -1;
	public byte rightSoftKey = -1;
	public Object tag = null;
	public Slider listScrollBar = null;
	public short leftAction = 0;
	public short rightAction = 0;
	public SceneManager handler = null;
	/**
	 * Pointer offset from left/top recorded on press; OptionWidget treats a zero dragOffsetX as no
	 * drag in progress.
	 */
	public short dragOffsetX = 0;
	public short dragOffsetY = 0;
	public boolean dirty = false;
	public boolean expired = false;
	public boolean enabled = true;

	public abstract int getIndex();

	public abstract Object getSelection();

	public void init() {
	}

	public void onHide() {
	}

	public abstract void paint(Graphics graphics);

	public void paintAt(Graphics graphics, short x, short y) {
	}

	public boolean onKey(int gameAction, int keyCode) {
		return false;
	}

	public boolean onPointerPressed(int x, int y) {
		return false;
	}

	public boolean onPointerReleased(int x, int y) {
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		return false;
	}
}
