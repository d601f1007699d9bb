/*
 * Shows a fixed list of five rows, each with an icon, a label and a number, and lets the key
 * handler move a highlight through the rows. init must run before paint, because the icon and
 * label arrays stay null until then. When the rows are taller than the box, init also creates a
 * Slider. paint then draws each row shifted by scrollOffset. onKey changes selected, moves
 * scrollOffset so the highlighted row stays inside the box, and passes the scroll amount to the
 * Slider.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu extends Widget
{
	/**
	 * Index of the highlighted row. onKey keeps it between 0 and 4.
	 */
	private int selected = 0;

	private short[] labelIds = null;
	private short[] iconIds = null;

	/**
	 * Zero or negative. Each step below zero moves every row up by one row.
	 */
	private byte scrollOffset = 0;

	/**
	 * Set again for each row inside paint, so it holds no state between frames.
	 */
	private int itemColor = 0;

	private short listHeight = 0;

	public ItemMenu()
    {
        type = 9033;
	}

	public final void init()
	{
        labelIds = new short[] { 134, 135, 136, 137, 138 };
        iconIds = new short[] { 118, 119, 120, 121, 122 };
		this.rowHeight = 51;
		// The list is 5 * 51 = 255 pixels tall, and the Slider is created only when this is more
		// than boxHeight.
		listHeight = (short)(5 * this.rowHeight);
		if(listHeight > boxHeight)
		{
			this.listScrollBar = new Slider();
			// The bar starts 19 pixels left of the box's right edge and is 11 pixels wide. Its
			// visible span is boxHeight - 15 out of a total of listHeight.
			listScrollBar.setBounds((short)(this.boxX + boxWidth - 19), this.boxY,
					(short)(2 + 9), boxHeight, (short)(boxHeight - 13 - 2), listHeight, true);
		}
	}

	public final int getIndex()
	{
		return selected;
	}

	public final Object getSelection()
	{
		return null;
	}

	public final void paint(Graphics g)
	{
		for(int i = 0; i < 5; i++)
		{
			int x = boxX + 35;
			// With scrollOffset 0, row 0 starts at boxY + 15. With scrollOffset -1, row 1 takes
			// that place.
			int y = boxY + (2 + 13) + (i + scrollOffset) * 50;
			int h = 36;
			int w = 80;
			if(i == selected)
                itemColor = 1159850;
            else
            	itemColor = 130372954;

            // The clip is set again before each row, so a row partly outside the box is cut at the
            // box edge.
            GraphicsUtil.clipRectBounded(g, boxX, boxY, boxWidth, boxHeight);
            GraphicsUtil.fillInnerRect(g, x, y, w, h, itemColor);

            GraphicsUtil.drawSpriteClipped(g, 139, x + 2, y + 2, boxX, boxY, boxWidth, boxHeight);
            GraphicsUtil.drawSpriteClipped(g, 141, x + 2, y + 13, boxX, boxY, boxWidth, boxHeight);
            GraphicsUtil.drawSpriteClipped(g, iconIds[i], x + 4, y + 2 + 13, boxX, boxY, boxWidth, boxHeight);
            GraphicsUtil.drawSpriteClipped(g, labelIds[i], x + 25, y + 15 + 5, boxX, boxY, boxWidth, boxHeight);

			// Rows 0 to 4 show the numbers 1, 1, 10, 20 and 25, drawn 11 pixels above the row.
			switch(i)
			{
			case 0:
				GraphicsUtil.drawNumberSimple(g, true, 1, 171, x + 18, y - 11, w, h, boxX, boxY, boxWidth, boxHeight, true);

				break;

			case 1:
				GraphicsUtil.drawNumberSimple(g, true, 1, 171, x + 18, y - 11, w, h, boxX, boxY, boxWidth, boxHeight, true);
				break;

			case 2:
				GraphicsUtil.drawNumberSimple(g, true, 10, 171, x + 18, y - 11, w, h, boxX, boxY, boxWidth, boxHeight, true);
				break;

			case 3:
				GraphicsUtil.drawNumberSimple(g, true, 20, 171, x + 18, y - 11, w, h, boxX, boxY, boxWidth, boxHeight, true);
				break;

			case 4:
				GraphicsUtil.drawNumberSimple(g, true, 25, 171, x + 18, y - 11, w, h, boxX, boxY, boxWidth, boxHeight, true);
				break;
			}
		}

		// Separators go only between rows, starting at row 1, and use rowHeight spacing.
		for(int i = 1; i < 5; i++)
			GraphicsUtil.drawSpriteClipped(g, 140, (boxX + 4 * 10) + 36, boxY + (i + scrollOffset) * rowHeight, boxX, (boxY + (8 + 2)), boxWidth, boxHeight);

		if(listScrollBar != null)
			listScrollBar.paint(g);

	}

	public final boolean onKey(int action, int keyCode)
	{
		if(action == 17)
		{
			selected++;
			// At the last row, selected is clamped and the method returns early, so neither
			// scrollOffset nor the Slider changes.
			if(selected > 4)
			{
				selected = 4;
				return true;
			}

			// Example with boxHeight 150: moving to selected 2 at offset 0 gives 2 + 3 * 51 = 155
			// > 150, so scrollOffset becomes -1.
			if(2 + (selected + scrollOffset + 1) * rowHeight > boxHeight)
				scrollOffset--;
		}
		else if(action == 13)
		{
			selected--;
			if(selected < 0)
			{
				selected = 0;
				return true;
			}
			// This scrolls back down once the highlighted row's top would be above the box.
			if(2 + (selected + scrollOffset) * rowHeight < 0)
				scrollOffset++;
		}
		else if(action == 18)
		{
			handler.input.handleAction(1103, this);
		}
		// Progress is the scrolled distance in pixels. For example, offset -1 gives 51, which
		// setProgress stores as 5100.
		if(listScrollBar != null)
			listScrollBar.setProgress(Math.abs(scrollOffset) * rowHeight);

		return true;
	}

	public final boolean onPointerPressed(int x, int y)
	{
		return false;
	}

	public final boolean onPointerReleased(int x, int y)
	{
		if(listScrollBar != null)
		{
			// Clearing hovered makes the Slider draw its narrow thumb again.
			listScrollBar.hovered = false;
		}
		return false;
	}

	public final boolean onPointerDragged(int x, int y)
	{
		return false;
	}
}
