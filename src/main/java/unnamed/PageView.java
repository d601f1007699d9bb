/*
 * Shows a TextPanel's lines two per page, and pageIndex picks the pair that super.paint draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PageView extends TextPanel {
	public byte pageIndex;
	
	public PageView() {
		this.pageIndex = 0;
	}
	
	@Override
	public final void paint(Graphics graphics) {
		firstLine = (short) (pageIndex << 1);
		if (firstLine >= lines.size()) return;
		lastLine = (short) (firstLine + 2);
		// A last page with one line shows only that line.
		if (lastLine > lines.size()) {
			lastLine = (short) (firstLine + 1);
		}
		super.paint(graphics);
	}
}
