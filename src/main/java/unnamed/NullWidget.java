/*
 * Widget that paints nothing, keeps the base input defaults, and reports index 0 with a null
 * selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NullWidget extends Widget {
	public TextPanel content = null;

	public final void init() {
	}

	
	public final void onHide() {
	}

	
	public final int getIndex() {
		return 0;
	}

	
	public final Object getSelection() {
		return null;
	}

	
	public final void paint(Graphics graphics) {
	}

}
