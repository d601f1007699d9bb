/*
 * Draws and drives a popup list menu whose box size, row size and soft keys are chosen by its type
 * in init and centred in GameCanvas's view. paint draws the background box, playing a five-frame
 * opening zoom for type 1, then one bevelled row per item with a label sprite. Up and down keys
 * move the selection with wrap-around, and confirm passes the selected item id to
 * handler.input.handleAction. A pointer press on a row selects it and a second press on the same
 * row confirms. Only type 1 fills in its own labels and ids; other types take them from setLabels
 * and setIds.
 */
package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class ListMenu
		extends Widget {
	// remaining frames of the opening zoom animation
	private byte openFrames = 0;
	private byte selectedIndex = 0;
	private byte itemCount = 0;
	private short[] itemIds = null;
	private short[] itemLabels = null;

	public ListMenu() {
	}

	public ListMenu(short type) {
		this.type = type;
	}

	/**
	 * Reads GameCanvas.viewWidth and viewHeight, so it must run after the canvas has its size;
	 * e.g. type 2 on a 240-wide view gives boxX = (240 - 80) / 2 = 80.
	 */
	public final void init() {
		switch (this.type) {
			case 2:
				this.itemCount = 3;
				this.boxWidth = 80;
				this.boxHeight = 80;
				this.rowWidth = 67;
				this.rowHeight = 18;
				this.boxX = (short) ((GameCanvas.viewWidth - this.boxWidth) / 2);
				this.boxY = (short) ((GameCanvas.viewHeight - this.boxHeight) / 2);
				this.rightAction = 0;
				this.rightSoftKey = 2;
				this.leftSoftKey = 3;
				break;
			case 3:
				this.itemCount = 2;
				this.boxWidth = 80;
				this.boxHeight = 60;
				this.rowWidth = 67;
				this.rowHeight = 18;
				this.boxX = (short) ((GameCanvas.viewWidth - this.boxWidth) / 2);
				this.boxY = (short) ((GameCanvas.viewHeight - this.boxHeight) / 2);
				this.rightAction = 0;
				this.rightSoftKey = 2;
				this.leftSoftKey = 3;
				break;
			case 6:
			case 4:
				this.itemCount = 2;
				this.boxWidth = 100;
				this.boxHeight = 60;
				this.rowWidth = 67;
				this.rowHeight = 18;
				this.boxX = (short) ((GameCanvas.viewWidth - this.boxWidth) / 2);
				this.boxY = (short) ((GameCanvas.viewHeight - this.boxHeight) / 2);
				this.rightAction = 0;
				this.rightSoftKey = 0;
				this.leftAction = 0;
				this.leftSoftKey = 3;
				break;
			case 1:
				this.itemCount = 9;
				this.itemLabels = new short[] {90, 91, 92, 93, 94, 95, 96, 218, 97};
				this.itemIds = new short[] {1003, 1005, 1006, 1007, 1008, 1009, 1010, 1127, 1128};
				if (GameCanvas.usePointer) {
					this.boxWidth = (short) (GameCanvas.viewWidth - 20);
					this.boxHeight = (short) (GameCanvas.viewHeight - 20);
					this.rowWidth = (short) (this.boxWidth - 20);
					// Pointer layout fits rows to the view: a 320-high view gives boxHeight 300
					// and rowHeight (300 - 28) / 8 = 34.
					this.rowHeight = (short) ((this.boxHeight - 28) / 8);
				} else {
					this.boxWidth = 80;
					this.boxHeight = 190;
					this.rowWidth = 67;
					this.rowHeight = 18;
				}
				this.openFrames = 5;
				this.boxX = (short) ((GameCanvas.viewWidth - this.boxWidth) / 2);
				this.boxY = (short) ((GameCanvas.viewHeight - this.boxHeight) / 2);
				this.leftSoftKey = 3;
				this.rightAction = 0;
				this.rightSoftKey = 2;
				break;
			case 5:
				this.itemCount = 2;
				this.boxWidth = 100;
				this.boxHeight = 60;
				this.rowWidth = 67;
				this.rowHeight = 18;
				this.boxX = (short) ((GameCanvas.viewWidth - this.boxWidth) / 2);
				this.boxY = (short) ((GameCanvas.viewHeight - this.boxHeight) / 2);
				this.rightAction = 0;
				this.rightSoftKey = 2;
				this.leftSoftKey = 3;
				break;
			default:
				break;
		}
	}

	public final void paint(Graphics g) {
		if (this.openFrames > 0) {
			// Scale grows from one fifth to full size: with boxHeight 190, openFrames 5 gives 190
			// * 1 / 5 = 38 and openFrames 1 gives 190.
			int scaledWidth = (this.boxWidth * (6 - this.openFrames)) / 5;
			int scaledHeight = (this.boxHeight * (6 - this.openFrames)) / 5;
			Sprite.drawScript(g, GameData.loadBackground(701), (short) ((GameCanvas.viewWidth - scaledWidth) / 2), (short) ((GameCanvas.viewHeight - scaledHeight) / 2), (short) scaledWidth, (short) scaledHeight, 0, null, true);
			this.openFrames--;
			return;
		}
		Sprite.drawScript(g, GameData.loadBackground(701), this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0, null, true);
		switch (this.type) {
			case 1:
				for (int i = 0; i < this.itemCount; i++) {
					// Rows start 14 pixels below the box top, are centred horizontally and drawn 2
					// pixels shorter than rowHeight to leave a gap.
					this.drawItem(g, this.boxX + (this.boxWidth - this.rowWidth) / 2, this.boxY + 2 + 12 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
				}
				break;
			case 2:
				for (int i = 0; i < 3; i++) {
					this.drawItem(g, this.boxX + (this.boxWidth - this.rowWidth) / 2, this.boxY + 2 + 12 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
				}
				break;
			case 3:
				for (int i = 0; i < 2; i++) {
					this.drawItem(g, this.boxX + (this.boxWidth - this.rowWidth) / 2, this.boxY + 2 + 12 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
				}
				break;
			case 6:
			case 4:
				for (int i = 0; i < 2; i++) {
					this.drawItem(g, this.boxX + (this.boxWidth - this.rowWidth) / 2, this.boxY + 2 + 12 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
				}
			case 5:
				for (int i = 0; i < 2; i++) {
					this.drawItem(g, this.boxX + (this.boxWidth - this.rowWidth) / 2, this.boxY + 2 + 12 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Picks the fill colour by whether the row is selected, then centres the label sprite using
	 * its width from imageInfo column 2 and a fixed 13-pixel height.
	 */
	private void drawItem(Graphics g, int x, int y, int width, int height, int index) {
		if (index == this.selectedIndex) {
			GraphicsUtil.fillBevelRect(g, x, y, width, height, 16408584);
		} else {
			GraphicsUtil.fillBevelRect(g, x, y, width, height, 3875364);
		}
		GraphicsUtil.drawSprite(g, this.itemLabels[index], x + (width - GameData.imageInfo[this.itemLabels[index]][2]) / 2, y + (height - 13) / 2);
	}

	/**
	 * Action 13 moves up, 17 moves down, 18 confirms; it returns true for every key, so the menu
	 * consumes all key input.
	 */
	public final boolean onKey(int action, int keyCode) {
		if (action == 13) {
			this.selectedIndex -= 1;
			if (this.selectedIndex < 0) {
				this.selectedIndex = (byte) (this.itemCount - 1);
			}
		} else if (action == 17) {
			this.selectedIndex += 1;
			if (this.selectedIndex > this.itemCount - 1) {
				this.selectedIndex = 0;
			}
		} else if (action == 18) {
			this.handler.input.handleAction(this.itemIds[this.selectedIndex], this);
		}
		return true;
	}

	public final boolean onPointerPressed(int x, int y) {
		if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY, this.boxWidth, this.boxHeight)) {
			// Row from the offset below the row origin, e.g. boxY 100, rowHeight 18 and y 140 give
			// (140 - 114) / 18 = 1.
			int row = (y - this.boxY - 2 - 12) / this.rowHeight;
			if (this.selectedIndex == row) {
				this.onKey(18, -1);
			} else {
				this.selectedIndex = (byte) row;
				// Taps below the last row clamp to the last item.
				if (this.selectedIndex > this.itemCount - 1) {
					this.selectedIndex = (byte) (this.itemCount - 1);
				}
			}
		}
		return true;
	}

	public final boolean onPointerReleased(int x, int y) {
		return true;
	}

	public final boolean onPointerDragged(int x, int y) {
		if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY, this.boxWidth, this.boxHeight)) {
			// Dragging only moves the selection and never confirms.
			this.selectedIndex = (byte) ((y - this.boxY - 2 - 12) / this.rowHeight);
			if (this.selectedIndex > this.itemCount - 1) {
				this.selectedIndex = (byte) (this.itemCount - 1);
			}
		}
		return true;
	}

	/**
	 * Returns the selected item's id from itemIds, not its position.
	 */
	public final int getIndex() {
		return this.itemIds[this.selectedIndex];
	}

	public final Object getSelection() {
		return null;
	}

	public final void setIds(short[] ids) {
		this.itemIds = ids;
	}

	public final void setLabels(short[] labels) {
		this.itemLabels = labels;
	}
}
