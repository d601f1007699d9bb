package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends Widget {
	private StatsPanel skillPage = null;
	private ItemListMenu itemPage = null;
	public ItemListScreen equipPage = null;
	private ItemMenu mapPage = null;
	private ListMenu2 petPage = null;
	public short selected = 0;
	public byte flashFrames = 0;
	private short[] iconIds = { 46, 47, 48, 49, 89 };

	public final void init() {
		this.selected = 0;
		this.type = 2234;
		this.boxX = 12;
		this.boxY = 55;
		this.boxWidth = (short) (176 - (this.boxX << 1));
		this.boxHeight = 173;
		this.boxX = (short) ((GameCanvas.viewWidth - this.boxWidth) / 2);
		this.boxY = 0;
		this.boxHeight = GameCanvas.viewHeight;
		if (this.skillPage == null) {
			this.skillPage = new StatsPanel();
		}
		if (this.itemPage == null) {
			this.itemPage = new ItemListMenu();
		}
		if (this.equipPage == null) {
			this.equipPage = new ItemListScreen();
		}
		if (this.mapPage == null) {
			this.mapPage = new ItemMenu();
		}
		if (this.petPage == null) {
			this.petPage = new ListMenu2();
		}
		this.skillPage.boxX = this.boxX;
		this.skillPage.boxY = this.boxY;
		this.skillPage.boxWidth = this.boxWidth;
		this.skillPage.boxHeight = this.boxHeight;
		this.itemPage.boxX = this.boxX;
		this.itemPage.boxY = this.boxY;
		this.itemPage.boxWidth = this.boxWidth;
		this.itemPage.boxHeight = this.boxHeight;
		this.equipPage.boxX = this.boxX;
		this.equipPage.boxY = this.boxY;
		this.equipPage.boxWidth = this.boxWidth;
		this.equipPage.boxHeight = this.boxHeight;
		this.mapPage.boxX = this.boxX;
		this.mapPage.boxY = this.boxY;
		this.mapPage.boxWidth = this.boxWidth;
		this.mapPage.boxHeight = (short) (this.boxHeight - 8);
		this.petPage.boxX = this.boxX;
		this.petPage.boxY = this.boxY;
		this.petPage.boxWidth = this.boxWidth;
		this.petPage.boxHeight = this.boxHeight;
		this.skillPage.init();
		this.itemPage.init();
		this.equipPage.init();
		this.mapPage.init();
		this.petPage.init();
		this.skillPage.handler = this.handler;
		this.itemPage.handler = this.handler;
		this.equipPage.handler = this.handler;
		this.mapPage.handler = this.handler;
		this.petPage.handler = this.handler;
		this.leftSoftKey = 3;
		this.leftAction = 0;
		this.rightSoftKey = 2;
		this.rightAction = 0;
	}

	public final int getIndex() {
		if (this.selected == 0) {
			return this.skillPage.getIndex();
		}
		if (this.selected == 1) {
			return this.itemPage.getIndex();
		}
		if (this.selected == 2) {
			return this.equipPage.getIndex();
		}
		if (this.selected == 3) {
			return this.petPage.getIndex();
		}
		if (this.selected == 4) {
			return this.mapPage.getIndex();
		}
		return -1;
	}

	public final Object getSelection() {
		if (this.selected == 0) {
			return this.skillPage.getSelection();
		}
		if (this.selected == 1) {
			return this.itemPage.getSelection();
		}
		if (this.selected == 2) {
			return this.equipPage.getSelection();
		}
		if (this.selected == 3) {
			return this.petPage.getSelection();
		}
		if (this.selected == 4) {
			return this.mapPage.getSelection();
		}
		return null;
	}

	public final void paint(Graphics graphics) {
		if (this.flashFrames > 0) {
			int num4 = this.boxWidth * (6 - this.flashFrames) / 5;
			int num5 = this.boxHeight * (6 - this.flashFrames) / 5;
			Sprite.drawScript(graphics, GameData.loadBackground(701), (short) ((GameCanvas.viewWidth - num4) / 2),
					(short) ((GameCanvas.viewHeight - num5) / 2), (short) num4, (short) num5, 0, null, true);
			this.flashFrames--;
			return;
		}
		Sprite.drawScript(graphics, GameData.loadBackground(701), this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0, null, true);
		GraphicsUtil.drawSprite(graphics, 52, this.boxX - 11, this.boxY - 17);
		GraphicsUtil.drawSprite(graphics, 53, this.boxX + this.boxWidth - 6, this.boxY - 17);
		int num6 = this.boxWidth / 5;
		for (int i = 0; i < 5; i++) {
			int id;
			if (i == this.selected) {
				id = 50;
			} else {
				id = 51;
			}
			GraphicsUtil.drawSprite(graphics, id, this.boxX + (num6 - 20) / 2 + (num6 * i), this.boxY - 34);
			GraphicsUtil.drawSprite(graphics, this.iconIds[i], this.boxX + 3 + (num6 - 20) / 2 + (num6 * i),
					this.boxY - 31);
		}
		if (this.selected == 0) {
			this.leftSoftKey = 0;
			this.rightSoftKey = 2;
			this.leftAction = 0;
			this.rightAction = 0;
			this.skillPage.paint(graphics);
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
			this.equipPage.paint(graphics);
		} else if (this.selected == 3) {
			this.leftSoftKey = 3;
			this.rightSoftKey = 2;
			this.leftAction = 1021;
			this.rightAction = 0;
			this.petPage.paint(graphics);
		} else if (this.selected == 4) {
			this.mapPage.paint(graphics);
			this.leftSoftKey = 3;
			this.rightSoftKey = 2;
			this.leftAction = 1103;
			this.rightAction = 0;
		}
		GraphicsUtil.drawSprite(graphics, 56, this.boxX - 4, this.boxY);
		GraphicsUtil.drawSprite(graphics, 57, (this.boxX + this.boxWidth) - 21, (this.boxY + this.boxHeight) - 34);
	}

	public final boolean onKey(int code, int game) {
		if (code == 12) {
			this.selected -= 1;
			if (this.selected < 0) {
				this.selected = 4;
			}
			return true;
		} else if (code == 15) {
			this.selected += 1;
			if (this.selected > 4) {
				this.selected = 0;
			}
			return true;
		} else if ((code == 13) || (code == 17) || (code == 18)) {
			if (this.selected == 0) {
				this.skillPage.onKey(code, game);
			} else if (this.selected == 1) {
				this.itemPage.onKey(code, game);
			} else if (this.selected == 2) {
				this.equipPage.onKey(code, game);
			} else if (this.selected == 3) {
				this.petPage.onKey(code, game);
			} else if (this.selected == 4) {
				this.mapPage.onKey(code, game);
			}
			return true;
		}
		return false;
	}

	public final boolean onPointerPressed(int x, int y) {
		int num = this.boxWidth / 5;
		if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY - 34, this.boxWidth, 20)) {
			for (int i = 0; i < 5; i++) {
				if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX + (num - 20) / 2 + (num * i), this.boxY - 34, 33, 36)) {
					this.selected = (short) i;
				}
			}
			return true;
		} else if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY, this.boxWidth, this.boxHeight)) {
			if (this.selected == 0) {
				this.skillPage.onPointerPressed(x, y);
			} else if (this.selected == 1) {
				this.itemPage.onPointerPressed(x, y);
			} else if (this.selected == 2) {
				this.equipPage.onPointerPressed(x, y);
			} else if (this.selected == 3) {
				this.petPage.onPointerPressed(x, y);
			} else if (this.selected == 4) {
				this.mapPage.onPointerPressed(x, y);
			}
			return true;
		}
		return false;
	}

	public final boolean onPointerDragged(int x, int y) {
		int num = this.boxWidth / 5;
		if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY - 20, this.boxWidth, 20)) {
			for (int i = 0; i < 5; i++) {
				if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX + (num - 20) / 2 + (num * i), this.boxY - 34, 33, 36)) {
					this.selected = (short) i;
				}
			}
			return true;
		} else if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY, this.boxWidth, this.boxHeight)) {
			if (this.selected == 0) {
				this.skillPage.onPointerDragged(x, y);
			} else if (this.selected == 1) {
				this.itemPage.onPointerDragged(x, y);
			} else if (this.selected == 2) {
				this.equipPage.onPointerDragged(x, y);
			} else if (this.selected == 3) {
				this.petPage.onPointerDragged(x, y);
			} else if (this.selected == 4) {
				// the map page takes no drag input
			}
			return true;
		}
		return false;
	}
}
