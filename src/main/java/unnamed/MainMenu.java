/*
 * Shows a five-tab menu whose selected index, 0 to 4, routes painting, key and pointer input,
 * getIndex and getSelection to one of five sub-pages. Index 3 is the quest page and index 4 the
 * skill page, which differs from the field order. init must run before anything else, because it
 * creates the pages, copies this widget's box and handler into them and initializes them. paint
 * also rewrites the soft-key labels and actions each frame according to the selected tab.
 */
package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends Widget {
	private StatsPanel statsPage = null;
	private ItemListMenu itemPage = null;
	public ItemListScreen upgradePage = null;
	private ItemMenu skillPage = null;
	private ListMenu2 questPage = null;
	public short selected = 0;
	/**
	 * While positive, paint draws only a growing background frame and counts this down by one per
	 * frame.
	 */
	public byte flashFrames = 0;
	/**
	 * One icon per tab, indexed by tab number in the paint loop.
	 */
	private short[] iconIds = { 46, 47, 48, 49, 89 };

	public final void init() {
		this.selected = 0;
		this.type = 2234;
		this.boxX = 12;
		this.boxY = 55;
		// Width comes from a 176-pixel layout: 176 - 2*12 = 152. The next lines center it
		// horizontally and stretch it to the full view height, overriding the earlier boxY and
		// boxHeight.
		this.boxWidth = (short) (176 - (this.boxX << 1));
		this.boxHeight = 173;
		this.boxX = (short) ((GameCanvas.viewWidth - this.boxWidth) / 2);
		this.boxY = 0;
		this.boxHeight = GameCanvas.viewHeight;
		// Pages are created only once, so a repeated init reuses them but still resizes and
		// re-initializes each one.
		if (this.statsPage == null) {
			this.statsPage = new StatsPanel();
		}
		if (this.itemPage == null) {
			this.itemPage = new ItemListMenu();
		}
		if (this.upgradePage == null) {
			this.upgradePage = new ItemListScreen();
		}
		if (this.skillPage == null) {
			this.skillPage = new ItemMenu();
		}
		if (this.questPage == null) {
			this.questPage = new ListMenu2();
		}
		this.statsPage.boxX = this.boxX;
		this.statsPage.boxY = this.boxY;
		this.statsPage.boxWidth = this.boxWidth;
		this.statsPage.boxHeight = this.boxHeight;
		this.itemPage.boxX = this.boxX;
		this.itemPage.boxY = this.boxY;
		this.itemPage.boxWidth = this.boxWidth;
		this.itemPage.boxHeight = this.boxHeight;
		this.upgradePage.boxX = this.boxX;
		this.upgradePage.boxY = this.boxY;
		this.upgradePage.boxWidth = this.boxWidth;
		this.upgradePage.boxHeight = this.boxHeight;
		this.skillPage.boxX = this.boxX;
		this.skillPage.boxY = this.boxY;
		this.skillPage.boxWidth = this.boxWidth;
		// The skill page alone is 8 pixels shorter than the menu box.
		this.skillPage.boxHeight = (short) (this.boxHeight - 8);
		this.questPage.boxX = this.boxX;
		this.questPage.boxY = this.boxY;
		this.questPage.boxWidth = this.boxWidth;
		this.questPage.boxHeight = this.boxHeight;
		this.statsPage.init();
		this.itemPage.init();
		this.upgradePage.init();
		this.skillPage.init();
		this.questPage.init();
		// The handler reference is copied at init time, so a handler assigned later reaches the
		// pages only after another init.
		this.statsPage.handler = this.handler;
		this.itemPage.handler = this.handler;
		this.upgradePage.handler = this.handler;
		this.skillPage.handler = this.handler;
		this.questPage.handler = this.handler;
		this.leftSoftKey = 3;
		this.leftAction = 0;
		this.rightSoftKey = 2;
		this.rightAction = 0;
	}

	/**
	 * Returns the selected page's index, or -1 if selected is outside 0 to 4.
	 */
	public final int getIndex() {
		if (this.selected == 0) {
			return this.statsPage.getIndex();
		}
		if (this.selected == 1) {
			return this.itemPage.getIndex();
		}
		if (this.selected == 2) {
			return this.upgradePage.getIndex();
		}
		if (this.selected == 3) {
			return this.questPage.getIndex();
		}
		if (this.selected == 4) {
			return this.skillPage.getIndex();
		}
		return -1;
	}

	public final Object getSelection() {
		if (this.selected == 0) {
			return this.statsPage.getSelection();
		}
		if (this.selected == 1) {
			return this.itemPage.getSelection();
		}
		if (this.selected == 2) {
			return this.upgradePage.getSelection();
		}
		if (this.selected == 3) {
			return this.questPage.getSelection();
		}
		if (this.selected == 4) {
			return this.skillPage.getSelection();
		}
		return null;
	}

	public final void paint(Graphics graphics) {
		if (this.flashFrames > 0) {
			// The scale is (6 - flashFrames)/5 with integer division: boxWidth 152 and flashFrames
			// 3 give 152*3/5 = 91, and flashFrames 1 gives the full 152.
			int scaledWidth = this.boxWidth * (6 - this.flashFrames) / 5;
			int scaledHeight = this.boxHeight * (6 - this.flashFrames) / 5;
			Sprite.drawScript(graphics, GameData.loadBackground(701), (short) ((GameCanvas.viewWidth - scaledWidth) / 2),
					(short) ((GameCanvas.viewHeight - scaledHeight) / 2), (short) scaledWidth, (short) scaledHeight, 0, null, true);
			this.flashFrames--;
			// Returning here skips the tabs and the page, so input still reaches the selected page
			// while only the frame is drawn.
			return;
		}
		Sprite.drawScript(graphics, GameData.loadBackground(701), this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0, null, true);
		GraphicsUtil.drawSprite(graphics, 52, this.boxX - 11, this.boxY - 17);
		GraphicsUtil.drawSprite(graphics, 53, this.boxX + this.boxWidth - 6, this.boxY - 17);
		// Each tab sprite sits centered in its fifth of the box: width 152 gives tabWidth 30,
		// offset (30-20)/2 = 5, so tab 2 starts at boxX+65. Its icon is drawn 3 pixels further
		// right and down.
		int tabWidth = this.boxWidth / 5;
		for (int i = 0; i < 5; i++) {
			int id;
			if (i == this.selected) {
				id = 50;
			} else {
				id = 51;
			}
			GraphicsUtil.drawSprite(graphics, id, this.boxX + (tabWidth - 20) / 2 + (tabWidth * i), this.boxY - 34);
			GraphicsUtil.drawSprite(graphics, this.iconIds[i], this.boxX + 3 + (tabWidth - 20) / 2 + (tabWidth * i),
					this.boxY - 31);
		}
		// Soft keys and actions are reassigned on every paint, so after a tab switch they match
		// the new tab only from the next paint.
		if (this.selected == 0) {
			this.leftSoftKey = 0;
			this.rightSoftKey = 2;
			this.leftAction = 0;
			this.rightAction = 0;
			this.statsPage.paint(graphics);
		} else if (this.selected == 1) {
			this.leftSoftKey = 1;
			this.rightSoftKey = 2;
			this.leftAction = 1120;
			this.rightAction = 0;
			this.itemPage.paint(graphics);
		} else if (this.selected == 2) {
			this.leftSoftKey = 1;
			this.rightSoftKey = 2;
			this.rightAction = 0;
			this.leftAction = 1109;
			this.upgradePage.paint(graphics);
		} else if (this.selected == 3) {
			this.leftSoftKey = 3;
			this.rightSoftKey = 2;
			this.leftAction = 1021;
			this.rightAction = 0;
			this.questPage.paint(graphics);
		} else if (this.selected == 4) {
			this.skillPage.paint(graphics);
			this.leftSoftKey = 3;
			this.rightSoftKey = 2;
			this.leftAction = 1103;
			this.rightAction = 0;
		}
		// Corner decorations are drawn after the page so they overlap it.
		GraphicsUtil.drawSprite(graphics, 56, this.boxX - 4, this.boxY);
		GraphicsUtil.drawSprite(graphics, 57, (this.boxX + this.boxWidth) - 21, (this.boxY + this.boxHeight) - 34);
	}

	public final boolean onKey(int action, int keyCode) {
		// Actions 12 and 15 step the tab with wraparound: 0 minus one becomes 4, 4 plus one
		// becomes 0.
		if (action == 12) {
			this.selected -= 1;
			if (this.selected < 0) {
				this.selected = 4;
			}
			return true;
		} else if (action == 15) {
			this.selected += 1;
			if (this.selected > 4) {
				this.selected = 0;
			}
			return true;
		} else if ((action == 13) || (action == 17) || (action == 18)) {
			if (this.selected == 0) {
				this.statsPage.onKey(action, keyCode);
			} else if (this.selected == 1) {
				this.itemPage.onKey(action, keyCode);
			} else if (this.selected == 2) {
				this.upgradePage.onKey(action, keyCode);
			} else if (this.selected == 3) {
				this.questPage.onKey(action, keyCode);
			} else if (this.selected == 4) {
				this.skillPage.onKey(action, keyCode);
			}
			return true;
		}
		return false;
	}

	public final boolean onPointerPressed(int x, int y) {
		int tabWidth = this.boxWidth / 5;
		// A touch counts as a 2x2 rectangle. Inside the 20-pixel strip above the box, each tab's
		// 33x36 hit box is tested in order, so where boxes overlap (tabWidth below 33) the higher
		// tab wins. A hit in the strip that misses every tab still returns true without a change.
		if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY - 34, this.boxWidth, 20)) {
			for (int i = 0; i < 5; i++) {
				if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX + (tabWidth - 20) / 2 + (tabWidth * i), this.boxY - 34, 33, 36)) {
					this.selected = (short) i;
				}
			}
			return true;
		} else if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY, this.boxWidth, this.boxHeight)) {
			if (this.selected == 0) {
				this.statsPage.onPointerPressed(x, y);
			} else if (this.selected == 1) {
				this.itemPage.onPointerPressed(x, y);
			} else if (this.selected == 2) {
				this.upgradePage.onPointerPressed(x, y);
			} else if (this.selected == 3) {
				this.questPage.onPointerPressed(x, y);
			} else if (this.selected == 4) {
				this.skillPage.onPointerPressed(x, y);
			}
			return true;
		}
		return false;
	}

	public final boolean onPointerDragged(int x, int y) {
		int tabWidth = this.boxWidth / 5;
		// The drag strip starts at boxY-20 while tab boxes start at boxY-34, so a drag changes tab
		// only where the two bands overlap.
		if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY - 20, this.boxWidth, 20)) {
			for (int i = 0; i < 5; i++) {
				if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX + (tabWidth - 20) / 2 + (tabWidth * i), this.boxY - 34, 33, 36)) {
					this.selected = (short) i;
				}
			}
			return true;
		} else if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY, this.boxWidth, this.boxHeight)) {
			if (this.selected == 0) {
				this.statsPage.onPointerDragged(x, y);
			} else if (this.selected == 1) {
				this.itemPage.onPointerDragged(x, y);
			} else if (this.selected == 2) {
				this.upgradePage.onPointerDragged(x, y);
			} else if (this.selected == 3) {
				this.questPage.onPointerDragged(x, y);
			} else if (this.selected == 4) {
				// the skill page takes no drag input
			}
			return true;
		}
		return false;
	}
}
