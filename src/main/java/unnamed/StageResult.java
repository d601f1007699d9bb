package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class StageResult extends Widget {

	public String stageName = null;
	private short score = 0;
	public short maxCombo = 0;
	public int clearTime = 0;
	public short gemCount = 0;
	private String[] labels = null;

	public final void init() {
		this.type = 30001;
		this.margin = 12;
		this.padding = 55;
		this.spacing = (short) (176 - (this.margin << 1));
		this.offset = 173;
		if (this.spacing < GameUtil.stringWidth("获得仙丹数量：99")) {
			this.spacing = (short) (GameUtil.stringWidth("获得仙丹数量：99") + 10);
		}
		this.margin = (short) ((GameCanvas.viewWidth - this.spacing) / 2);
		this.padding = (short) ((GameCanvas.viewHeight + 20 - this.offset) / 2);
		this.labels = new String[] { "最大连击数：", "通关时间：", "获得仙丹数量：" };
		// score rises with combos and gems and falls with time, clamped to 0..100
		this.score = (short) (this.maxCombo * 50 / 100 - (this.clearTime << 2) / 100 + this.gemCount);
		if (this.score > 100) {
			this.score = 100;
		}
		if (this.score < 0) {
			this.score = 0;
		}
		this.initialCount = 2;
		this.initialIndex = 99;
		this.originX = 1124;
		this.originY = 0;
	}

	public final int getIndex() {
		return 0;
	}

	public final Object getSelection() {
		return null;
	}

	public final void paint(Graphics graphics) {
		GraphicsUtil.drawSpriteFrameSimple(graphics, (short) 18, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 0, GameCanvas.viewWidth,
				GameCanvas.viewHeight);
		Sprite.drawScript(graphics, GameData.loadBackground(701), this.margin, this.padding, this.spacing, this.offset, 0, null, true);
		GraphicsUtil.drawSprite(graphics, 56, this.margin - 4, this.padding);
		GraphicsUtil.drawSprite(graphics, 43, this.margin + 6, this.padding + 6);
		GraphicsUtil.fillBevelRect(graphics, this.margin + 75, this.padding + 6, GameUtil.stringWidth("关卡名称"), GameUtil.fontHeight, 3875364);
		GraphicsUtil.drawTextCentered(graphics, "关卡名称", this.margin + 75, this.padding + 6, GameUtil.cjkCharWidth << 2, GameUtil.fontHeight, 16711935);
		GraphicsUtil.fillBevelRect(graphics, this.margin + 75, this.padding + 30, GameUtil.stringWidth("关卡名称"), GameUtil.fontHeight, 3875364);
		if (this.stageName != null) {
			GraphicsUtil.drawTextCentered(graphics, this.stageName, (this.margin + 75 + GameUtil.stringWidth("关卡名称") / 2) - (GameUtil.cjkCharWidth * (this.stageName.length()) / 2),
					this.padding + 30, GameUtil.cjkCharWidth << 2, GameUtil.fontHeight, 16711935);
		}
		GraphicsUtil.fillBevelRect(graphics, this.margin + 6, this.padding + 55, this.spacing - 12, 36, 3875364);
		GraphicsUtil.drawSprite(graphics, 169, this.margin + 10, this.padding + 60);
		GraphicsUtil.drawNumber(graphics, true, this.score, 170, this.margin + 80, this.padding + 58, 70, 30, true);
		for (int i = 0; i < 3; i++) {
			GraphicsUtil.fillBevelRect(graphics, this.margin + 6, this.padding + 94 + (i * 22), this.spacing - 12, GameUtil.fontHeight, 3875364);
			GraphicsUtil.drawTextCentered(graphics, this.labels[i], this.margin + 8, this.padding + 94 + (i * 22), GameUtil.cjkCharWidth * 7, GameUtil.fontHeight, 16711935);
		}
		GraphicsUtil.drawSprite(graphics, 57, (this.margin + this.spacing) - 21, (this.padding + this.offset) - 34);
		GraphicsUtil.drawNumber(graphics, true, this.maxCombo, 171, this.margin + (GameUtil.cjkCharWidth * 6) + 3, (this.padding + 94) + 5, 40, 10, true);
		GraphicsUtil.drawNumber(graphics, true, this.clearTime, 171, this.margin + (GameUtil.cjkCharWidth * 5) + 3, ((this.padding + 94) + 22) + 5, 40, 10,
				true);
		GraphicsUtil.drawNumber(graphics, true, this.gemCount, 171, this.margin + (GameUtil.cjkCharWidth * 7) + 3, (((this.padding + 94) + 44) + 5), 40, 10,
				true);
		GraphicsUtil.drawTextCentered(graphics, "再次挑战", 1, (GameCanvas.viewHeight - GameUtil.fontHeight) - 1, GameCanvas.viewWidth, GameUtil.fontHeight + 2, 16711680);
	}

	public final boolean onKey(int code, int game) {
		return true;
	}
}
