/*
 * Plays a scripted dialogue loaded from a numbered string table, one speech widget at a time. init
 * parses each line either into a queued OptionWidget or into a directive that sets end commands,
 * end actions, a close key action or a script id. paint shows the current speech and a continue
 * marker once its text is done or an idle timeout passes. onKey pages through the speech, then
 * takes the next queued speech, and sets phase to 2 with no current speech after the last one.
 */
package unnamed;

import java.util.Vector;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class StagePlayScreen extends Widget {

	private Vector speeches = null;
	/**
	 * Selects the file "/s/da<n>.dat", so it must be set before init.
	 */
	public short dialogueNumber = 1;
	private OptionWidget currentSpeech = null;
	/**
	 * 0 while the first speech shows, 1 after moving to a later speech, 2 once the last speech is
	 * dismissed.
	 */
	public byte phase = 0;
	public short[] endCommands = null;
	public short[] endActions = null;
	public short scriptToFinish = 0;
	/**
	 * Frames counted while a speech is unfinished; compared against 2000 / frameInterval, so a 50
	 * ms interval gives 40 frames, about two seconds.
	 */
	private byte idleFrames = 0;
	private byte closeAction = -110;
	/**
	 * Stays -9999 until the closing action ends the last speech, then holds the key code that did
	 * it.
	 */
	public int closingKey = -9999;

	public final void init() {
		String[] lines = EventDispatcher.loadStringTable("/s/da" + this.dialogueNumber + ".dat");
		this.speeches = new Vector<>();
		byte decoration = 0;
		// Reading stops at the first null entry. An empty line makes charAt(0) throw, because the
		// first character picks how the line is used.
		for (int i = 0; i < lines.length && lines[i] != null; i++) {
			int kind = 0;
			if (lines[i].charAt(0) == '1') {
				kind = 7025;
				// Characters 1 and 2 give the decoration plus one, and the speech text starts at
				// index 3: "105Hi" gives decoration 4 and text "Hi". Lines with another first
				// character get kind 0 and keep the previous decoration.
				decoration = (byte) ((byte) Integer.parseInt(lines[i].substring(1, 3)) - 1);
			} else if (lines[i].charAt(0) == '2') {
				kind = 7028;
				decoration = (byte) ((byte) Integer.parseInt(lines[i].substring(1, 3)) - 1);
			} else if (lines[i].charAt(0) == '*') {
				// Lines starting with '*', '#', '^' or '!' carry an integer after the prefix and
				// produce no speech.
				this.endCommands = GameUtil.appendShort(this.endCommands, (short) Integer.parseInt(lines[i].substring(1)));
				continue;
			} else if (lines[i].charAt(0) == '#') {
				this.closeAction = (byte) Integer.parseInt(lines[i].substring(1));
				continue;
			} else if (lines[i].charAt(0) == '^') {
				this.endActions = GameUtil.appendShort(this.endActions, (short) Integer.parseInt(lines[i].substring(1)));
				continue;
			} else if (lines[i].charAt(0) == '!') {
				this.scriptToFinish = (short) Integer.parseInt(lines[i].substring(1));
				continue;
			}
			OptionWidget speech = new OptionWidget(lines[i].substring(3), (short) kind, (byte) 3, decoration);
			speech.onHide();
			speech.content.color = 8997660;
			speech.content.shadowColor = 16238726;
			this.speeches.addElement(speech);
		}
		// The first speech becomes current at once; a file with no speech lines makes elementAt(0)
		// throw.
		this.currentSpeech = (OptionWidget) this.speeches.elementAt(0);
		this.speeches.removeElementAt(0);
	}

	public final void onHide() {
		if (this.currentSpeech != null) {
			this.currentSpeech.onHide();
		}
		for (int i = 0; i < this.speeches.size(); i++) {
			OptionWidget speech = (OptionWidget) this.speeches.elementAt(i);
			speech.onHide();
		}
	}

	/**
	 * A speech counts as done when its text reports finished or the idle frame count reaches the
	 * two-second threshold.
	 */
	private boolean isSpeechDone() {
		if (this.currentSpeech.content.finished) {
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
		if (this.currentSpeech != null) {
			// The idle count advances before drawing, and the completion check runs again
			// afterwards so the marker appears on the same frame the speech finishes.
			if (!isSpeechDone()) {
				this.idleFrames++;
			}
			this.currentSpeech.paint(graphics);
			if (isSpeechDone()) {
				GraphicsUtil.clipRectBounded(graphics, this.currentSpeech.content.bounds[0], this.currentSpeech.content.bounds[1],
						this.currentSpeech.content.bounds[2], this.currentSpeech.content.bounds[3]);
				// The continue marker, sprite 168, is centered horizontally inside the speech
				// bounds, two text lines plus one pixel below their top.
				GraphicsUtil.drawSprite(graphics, 168, this.currentSpeech.content.bounds[0]
						+ ((this.currentSpeech.content.bounds[2] - 61) / 2),
						this.currentSpeech.content.bounds[1] + (GameUtil.fontHeight << 1) + 1);
			}
		}
	}

	public final boolean onKey(int gameAction, int keyCode) {
		if (this.currentSpeech == null) {
			return false;
		}
		// Action 18 advances at any time; the close action advances only when no speeches remain
		// queued.
		if ((gameAction == 18) || (gameAction == this.closeAction && this.speeches.size() == 0)) {
			if (isSpeechDone()) {
				PageView page = (PageView) this.currentSpeech.content;
				boolean lastPage = false;
				page.pageIndex++;
				// A page holds two lines. With 5 lines, pages 0 to 2 exist; pressing on page 2
				// tries page 3, and 6 >= 5 steps back and marks the last page.
				if (page.pageIndex << 1 >= page.lines.size()) {
					page.pageIndex--;
					lastPage = true;
				} else {
					// Moving to a new page restores the base color and restarts the reveal from
					// -1.
					page.color = page.baseColor;
					page.revealed = -1;
				}
				if (lastPage) {
					if (this.speeches.size() > 0) {
						this.idleFrames = 0;
						this.currentSpeech = (OptionWidget) this.speeches.elementAt(0);
						this.speeches.removeElementAt(0);
						this.phase = 1;
					} else {
						this.phase = 2;
						this.currentSpeech = null;
					}
				} else {
					this.idleFrames = 0;
				}
				if (gameAction == this.closeAction && this.speeches.size() == 0) {
					this.closingKey = keyCode;
				}
			} else {
				// Pressing before the speech is done skips the reveal to the full text, but only
				// when some characters are already revealed.
				if (((PageView) this.currentSpeech.content).revealed > 0) {
					((PageView) this.currentSpeech.content).revealed = ((PageView) this.currentSpeech.content).totalChars;
				}
			}
		}
		// Keys are always consumed while a speech is showing.
		return true;
	}

	public final boolean onPointerPressed(int x, int y) {
		if (this.currentSpeech != null) {
			this.currentSpeech.onPointerPressed(x, y);
		}
		return true;
	}

	public final boolean onPointerReleased(int x, int y) {
		if (this.currentSpeech != null) {
			this.currentSpeech.onPointerReleased(x, y);
		}
		return false;
	}

	public final boolean onPointerDragged(int x, int y) {
		if (this.currentSpeech != null) {
			this.currentSpeech.onPointerDragged(x, y);
		}
		return false;
	}
}
