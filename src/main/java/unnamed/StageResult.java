/*
 * Shows a stage-clear summary: the stage name, a 0 to 100 score, then labeled rows for max combo,
 * clear time and gem count. maxCombo, clearTime and gemCount must be set before init, because init
 * computes the score from them once; the stage name is read at paint time. init also sizes and
 * centers the box and sets the soft keys. Key input is swallowed.
 */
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
		this.boxX = 12;
		this.boxY = 55;
		// 176 - 2*12 gives a 152-pixel box, widened if needed to the longest label with a
		// two-digit value plus 10 pixels.
		this.boxWidth = (short) (176 - (this.boxX << 1));
		this.boxHeight = 173;
		if (this.boxWidth < GameUtil.stringWidth("获得仙丹数量：99")) {
			this.boxWidth = (short) (GameUtil.stringWidth("获得仙丹数量：99") + 10);
		}
		this.boxX = (short) ((GameCanvas.viewWidth - this.boxWidth) / 2);
		// Centered vertically with a 20-pixel downward bias: (viewHeight + 20 - 173) / 2.
		this.boxY = (short) ((GameCanvas.viewHeight + 20 - this.boxHeight) / 2);
		this.labels = new String[] { "最大连击数：", "通关时间：", "获得仙丹数量：" };
		// score rises with combos and gems and falls with time, clamped to 0..100
		this.score = (short) (this.maxCombo * 50 / 100 - (this.clearTime << 2) / 100 + this.gemCount);
		// Example: combo 40, time 60, gems 10 give 40*50/100 - 240/100 + 10 = 20 - 2 + 10 = 28.
		// The short cast happens before these clamps.
		if (this.score > 100) {
			this.score = 100;
		}
		if (this.score < 0) {
			this.score = 0;
		}
		this.rightSoftKey = 2;
		this.leftSoftKey = 99;
		this.leftAction = 1124;
		this.rightAction = 0;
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
		Sprite.drawScript(graphics, GameData.loadBackground(701), this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0, null, true);
		GraphicsUtil.drawSprite(graphics, 56, this.boxX - 4, this.boxY);
		GraphicsUtil.drawSprite(graphics, 43, this.boxX + 6, this.boxY + 6);
		GraphicsUtil.fillBevelRect(graphics, this.boxX + 75, this.boxY + 6, GameUtil.stringWidth("关卡名称"), GameUtil.fontHeight, 3875364);
		GraphicsUtil.drawTextCentered(graphics, "关卡名称", this.boxX + 75, this.boxY + 6, GameUtil.cjkCharWidth << 2, GameUtil.fontHeight, 16711935);
		GraphicsUtil.fillBevelRect(graphics, this.boxX + 75, this.boxY + 30, GameUtil.stringWidth("关卡名称"), GameUtil.fontHeight, 3875364);
		if (this.stageName != null) {
			// The name is centered under the label-width bar by assuming every character is
			// cjkCharWidth wide.
			GraphicsUtil.drawTextCentered(graphics, this.stageName, (this.boxX + 75 + GameUtil.stringWidth("关卡名称") / 2) - (GameUtil.cjkCharWidth * (this.stageName.length()) / 2),
					this.boxY + 30, GameUtil.cjkCharWidth << 2, GameUtil.fontHeight, 16711935);
		}
		GraphicsUtil.fillBevelRect(graphics, this.boxX + 6, this.boxY + 55, this.boxWidth - 12, 36, 3875364);
		GraphicsUtil.drawSprite(graphics, 169, this.boxX + 10, this.boxY + 60);
		GraphicsUtil.drawNumber(graphics, true, this.score, 170, this.boxX + 80, this.boxY + 58, 70, 30, true);
		for (int i = 0; i < 3; i++) {
			GraphicsUtil.fillBevelRect(graphics, this.boxX + 6, this.boxY + 94 + (i * 22), this.boxWidth - 12, GameUtil.fontHeight, 3875364);
			GraphicsUtil.drawTextCentered(graphics, this.labels[i], this.boxX + 8, this.boxY + 94 + (i * 22), GameUtil.cjkCharWidth * 7, GameUtil.fontHeight, 16711935);
		}
		GraphicsUtil.drawSprite(graphics, 57, (this.boxX + this.boxWidth) - 21, (this.boxY + this.boxHeight) - 34);
		// Each value's x offset is its label's length in CJK characters (6, 5 and 7) plus 3
		// pixels, and the rows are 22 pixels apart.
		GraphicsUtil.drawNumber(graphics, true, this.maxCombo, 171, this.boxX + (GameUtil.cjkCharWidth * 6) + 3, (this.boxY + 94) + 5, 40, 10, true);
		GraphicsUtil.drawNumber(graphics, true, this.clearTime, 171, this.boxX + (GameUtil.cjkCharWidth * 5) + 3, ((this.boxY + 94) + 22) + 5, 40, 10,
				true);
		GraphicsUtil.drawNumber(graphics, true, this.gemCount, 171, this.boxX + (GameUtil.cjkCharWidth * 7) + 3, (((this.boxY + 94) + 44) + 5), 40, 10,
				true);
		GraphicsUtil.drawTextCentered(graphics, "再次挑战", 1, (GameCanvas.viewHeight - GameUtil.fontHeight) - 1, GameCanvas.viewWidth, GameUtil.fontHeight + 2, 16711680);
	}

	/**
	 * Every key is reported handled and none changes state here.
	 */
	public final boolean onKey(int code, int game) {
		return true;
	}
}
