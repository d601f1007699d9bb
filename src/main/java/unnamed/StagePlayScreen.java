package unnamed;

import java.util.Vector;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class StagePlayScreen extends Widget {

	private Vector stages = null;
	public short stageNumber = 1;
	private OptionWidget currentStage = null;
	public byte phase = 0;
	public short[] keyPressCount = null;
	public short[] usedItemId = null;
	public short keyLimit = 0;
	private byte idleFrames = 0;
	private byte keyCode = -110;
	public int startTime = -9999;

	public final void init() {
		String[] lines = EventDispatcher.loadStringTable("/s/da" + this.stageNumber + ".dat");
		this.stages = new Vector<>();
		byte stageIdx = 0;
		for (int i = 0; i < lines.length && lines[i] != null; i++) {
			int kind = 0;
			if (lines[i].charAt(0) == '1') {
				kind = 7025;
				stageIdx = (byte) ((byte) Integer.parseInt(lines[i].substring(1, 3)) - 1);
			} else if (lines[i].charAt(0) == '2') {
				kind = 7028;
				stageIdx = (byte) ((byte) Integer.parseInt(lines[i].substring(1, 3)) - 1);
			} else if (lines[i].charAt(0) == '*') {
				this.keyPressCount = GameUtil.appendShort(this.keyPressCount, (short) Integer.parseInt(lines[i].substring(1)));
				continue;
			} else if (lines[i].charAt(0) == '#') {
				this.keyCode = (byte) Integer.parseInt(lines[i].substring(1));
				continue;
			} else if (lines[i].charAt(0) == '^') {
				this.usedItemId = GameUtil.appendShort(this.usedItemId, (short) Integer.parseInt(lines[i].substring(1)));
				continue;
			} else if (lines[i].charAt(0) == '!') {
				this.keyLimit = (short) Integer.parseInt(lines[i].substring(1));
				continue;
			}
			OptionWidget stage = new OptionWidget(lines[i].substring(3), (short) kind, (byte) 3, stageIdx);
			stage.onHide();
			stage.content.color = 8997660;
			stage.content.shadowColor = 16238726;
			this.stages.addElement(stage);
		}
		this.currentStage = (OptionWidget) this.stages.elementAt(0);
		this.stages.removeElementAt(0);
	}

	public final void onHide() {
		if (this.currentStage != null) {
			this.currentStage.onHide();
		}
		for (int i = 0; i < this.stages.size(); i++) {
			OptionWidget stage = (OptionWidget) this.stages.elementAt(i);
			stage.onHide();
		}
	}

	private boolean isStageDone() {
		if (this.currentStage.content.finished) {
			return true;
		}
		if (this.idleFrames < 2000 / GameCanvas.frameInterval) {
			return false;
		}
		return true;
	}

	public final int getIndex() {
		return 0;
	}

	public final Object getSelection() {
		return null;
	}

	public final void paint(Graphics graphics) {
		if (this.currentStage != null) {
			if (!isStageDone()) {
				this.idleFrames++;
			}
			this.currentStage.paint(graphics);
			if (isStageDone()) {
				GraphicsUtil.clipRectBounded(graphics, this.currentStage.content.bounds[0], this.currentStage.content.bounds[1],
						this.currentStage.content.bounds[2], this.currentStage.content.bounds[3]);
				GraphicsUtil.drawSprite(graphics, 168, this.currentStage.content.bounds[0]
						+ ((this.currentStage.content.bounds[2] - 61) / 2),
						this.currentStage.content.bounds[1] + (GameUtil.fontHeight << 1) + 1);
			}
		}
	}

	public final boolean onKey(int code, int game) {
		if (this.currentStage == null) {
			return false;
		}
		if ((code == 18) || (code == this.keyCode && this.stages.size() == 0)) {
			if (isStageDone()) {
				PageView stage = (PageView) this.currentStage.content;
				boolean flag = false;
				stage.pageIndex++;
				if (stage.pageIndex << 1 >= stage.lines.size()) {
					stage.pageIndex--;
					flag = true;
				} else {
					stage.color = stage.baseColor;
					stage.revealed = -1;
				}
				if (flag) {
					if (this.stages.size() > 0) {
						StagePlayScreen self = this;
						self.idleFrames = 0;
						self.currentStage = (OptionWidget) self.stages.elementAt(0);
						self.stages.removeElementAt(0);
						this.phase = 1;
					} else {
						this.phase = 2;
						this.currentStage = null;
					}
				} else {
					StagePlayScreen self = this;
					self.idleFrames = 0;
				}
				if (code == this.keyCode && this.stages.size() == 0) {
					this.startTime = game;
				}
			} else {
				if (((PageView) this.currentStage.content).revealed > 0) {
					((PageView) this.currentStage.content).revealed = ((PageView) this.currentStage.content).totalChars;
				}
			}
		}
		return true;
	}

	public final boolean onPointerPressed(int x, int y) {
		if (this.currentStage != null) {
			this.currentStage.onPointerPressed(x, y);
		}
		return true;
	}

	public final boolean onPointerReleased(int x, int y) {
		if (this.currentStage != null) {
			this.currentStage.onPointerReleased(x, y);
		}
		return false;
	}

	public final boolean onPointerDragged(int x, int y) {
		if (this.currentStage != null) {
			this.currentStage.onPointerDragged(x, y);
		}
		return false;
	}
}
