package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends Widget {
	private StatsPanel statsPage = null;
	private ItemListMenu itemPage = null;
	public ItemListScreen equipPage = null;
	private ItemMenu skillPage = null;
	private QuestList questPage = null;
	public short selected = 0;
	public byte flashFrames = 0;
	private short[] iconIds = { 46, 47, 48, 49, 89 };

	public final void init() {
		this.selected = 0;
		this.type = 2234;
		this.margin = 12;
		this.padding = 55;
		this.spacing = (short) (176 - (this.margin << 1));
		this.offset = 173;
		this.margin = (short) ((GameCanvas.viewWidth - this.spacing) / 2);
		this.padding = 0;
		this.offset = GameCanvas.viewHeight;
		if (this.statsPage == null) {
			this.statsPage = new StatsPanel();
		}
		if (this.itemPage == null) {
			this.itemPage = new ItemListMenu();
		}
		if (this.equipPage == null) {
			this.equipPage = new ItemListScreen();
		}
		if (this.skillPage == null) {
			this.skillPage = new ItemMenu();
		}
		if (this.questPage == null) {
			this.questPage = new QuestList();
		}
		this.statsPage.margin = this.margin;
		this.statsPage.padding = this.padding;
		this.statsPage.spacing = this.spacing;
		this.statsPage.offset = this.offset;
		this.itemPage.margin = this.margin;
		this.itemPage.padding = this.padding;
		this.itemPage.spacing = this.spacing;
		this.itemPage.offset = this.offset;
		this.equipPage.margin = this.margin;
		this.equipPage.padding = this.padding;
		this.equipPage.spacing = this.spacing;
		this.equipPage.offset = this.offset;
		this.skillPage.margin = this.margin;
		this.skillPage.padding = this.padding;
		this.skillPage.spacing = this.spacing;
		this.skillPage.offset = (short) (this.offset - 8);
		this.questPage.margin = this.margin;
		this.questPage.padding = this.padding;
		this.questPage.spacing = this.spacing;
		this.questPage.offset = this.offset;
		this.statsPage.init();
		this.itemPage.init();
		this.equipPage.init();
		this.skillPage.init();
		this.questPage.init();
		this.statsPage.handler = this.handler;
		this.itemPage.handler = this.handler;
		this.equipPage.handler = this.handler;
		this.skillPage.handler = this.handler;
		this.questPage.handler = this.handler;
		this.initialIndex = 3;
		this.originX = 0;
		this.initialCount = 2;
		this.originY = 0;
	}

	public final int getIndex() {
		if (this.selected == 0) {
			return this.statsPage.getIndex();
		}
		if (this.selected == 1) {
			return this.itemPage.getIndex();
		}
		if (this.selected == 2) {
			return this.equipPage.getIndex();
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
			return this.equipPage.getSelection();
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
			int scaledWidth = this.spacing * (6 - this.flashFrames) / 5;
			int scaledHeight = this.offset * (6 - this.flashFrames) / 5;
			Sprite.drawScript(graphics, GameData.loadBackground(701), (short) ((GameCanvas.viewWidth - scaledWidth) / 2),
					(short) ((GameCanvas.viewHeight - scaledHeight) / 2), (short) scaledWidth, (short) scaledHeight, 0, null, true);
			this.flashFrames--;
			return;
		}
		Sprite.drawScript(graphics, GameData.loadBackground(701), this.margin, this.padding, this.spacing, this.offset, 0, null, true);
		GraphicsUtil.drawSprite(graphics, 52, this.margin - 11, this.padding - 17);
		GraphicsUtil.drawSprite(graphics, 53, this.margin + this.spacing - 6, this.padding - 17);
		int tabWidth = this.spacing / 5;
		for (int i = 0; i < 5; i++) {
			int id;
			if (i == this.selected) {
				id = 50;
			} else {
				id = 51;
			}
			GraphicsUtil.drawSprite(graphics, id, this.margin + (tabWidth - 20) / 2 + (tabWidth * i), this.padding - 34);
			GraphicsUtil.drawSprite(graphics, this.iconIds[i], this.margin + 3 + (tabWidth - 20) / 2 + (tabWidth * i),
					this.padding - 31);
		}
		if (this.selected == 0) {
			this.initialIndex = 0;
			this.initialCount = 2;
			this.originX = 0;
			this.originY = 0;
			this.statsPage.paint(graphics);
		} else if (this.selected == 1) {
			this.initialIndex = 1;
			this.initialCount = 2;
			this.originX = 1120;
			this.originY = 0;
			this.itemPage.paint(graphics);
		} else if (this.selected == 2) {
			this.initialIndex = 1;
			this.initialCount = 2;
			this.originY = 0;
			this.originX = 1109;
			this.equipPage.paint(graphics);
		} else if (this.selected == 3) {
			this.initialIndex = 3;
			this.initialCount = 2;
			this.originX = 1021;
			this.originY = 0;
			this.questPage.paint(graphics);
		} else if (this.selected == 4) {
			this.skillPage.paint(graphics);
			this.initialIndex = 3;
			this.initialCount = 2;
			this.originX = 1103;
			this.originY = 0;
		}
		GraphicsUtil.drawSprite(graphics, 56, this.margin - 4, this.padding);
		GraphicsUtil.drawSprite(graphics, 57, (this.margin + this.spacing) - 21, (this.padding + this.offset) - 34);
	}

	public final boolean onKey(int action, int keyCode) {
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
				this.equipPage.onKey(action, keyCode);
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
		int tabWidth = this.spacing / 5;
		if (GameUtil.rectsOverlap(x, y, 2, 2, this.margin, this.padding - 34, this.spacing, 20)) {
			for (int i = 0; i < 5; i++) {
				if (GameUtil.rectsOverlap(x, y, 2, 2, this.margin + (tabWidth - 20) / 2 + (tabWidth * i), this.padding - 34, 33, 36)) {
					this.selected = (short) i;
				}
			}
			return true;
		} else if (GameUtil.rectsOverlap(x, y, 2, 2, this.margin, this.padding, this.spacing, this.offset)) {
			if (this.selected == 0) {
				this.statsPage.onPointerPressed(x, y);
			} else if (this.selected == 1) {
				this.itemPage.onPointerPressed(x, y);
			} else if (this.selected == 2) {
				this.equipPage.onPointerPressed(x, y);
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
		int tabWidth = this.spacing / 5;
		if (GameUtil.rectsOverlap(x, y, 2, 2, this.margin, this.padding - 20, this.spacing, 20)) {
			for (int i = 0; i < 5; i++) {
				if (GameUtil.rectsOverlap(x, y, 2, 2, this.margin + (tabWidth - 20) / 2 + (tabWidth * i), this.padding - 34, 33, 36)) {
					this.selected = (short) i;
				}
			}
			return true;
		} else if (GameUtil.rectsOverlap(x, y, 2, 2, this.margin, this.padding, this.spacing, this.offset)) {
			if (this.selected == 0) {
				this.statsPage.onPointerDragged(x, y);
			} else if (this.selected == 1) {
				this.itemPage.onPointerDragged(x, y);
			} else if (this.selected == 2) {
				this.equipPage.onPointerDragged(x, y);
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
