package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu extends Widget
{
	private int selected = 0;

	private short[] labelIds = null;
	private short[] iconIds = null;

	private byte scrollOffset = 0;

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
		this.alignment = 51;
		listHeight = (short)(5 * this.alignment);
		if(listHeight > offset)
		{
			this.overlay = new Slider();
			overlay.setBounds((short)(this.margin + spacing - 19), this.padding,
					(short)(2 + 9), offset, (short)(offset - 13 - 2), listHeight, true);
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
			int x = margin + 35;
			int y = padding + (2 + 13) + (i + scrollOffset) * 50;
			int h = 36;
			int w = 80;
			if(i == selected)
                itemColor = 1159850;
            else
            	itemColor = 130372954;

            GraphicsUtil.clipRectBounded(g, margin, padding, spacing, offset);
            GraphicsUtil.fillInnerRect(g, x, y, w, h, itemColor);

            GraphicsUtil.drawSpriteClipped(g, 139, x + 2, y + 2, margin, padding, spacing, offset);
            GraphicsUtil.drawSpriteClipped(g, 141, x + 2, y + 13, margin, padding, spacing, offset);
            GraphicsUtil.drawSpriteClipped(g, iconIds[i], x + 4, y + 2 + 13, margin, padding, spacing, offset);
            GraphicsUtil.drawSpriteClipped(g, labelIds[i], x + 25, y + 15 + 5, margin, padding, spacing, offset);

			switch(i)
			{
			case 0:
				GraphicsUtil.drawNumberSimple(g, true, 1, 171, x + 18, y - 11, w, h, margin, padding, spacing, offset, true);

				break;

			case 1:
				GraphicsUtil.drawNumberSimple(g, true, 1, 171, x + 18, y - 11, w, h, margin, padding, spacing, offset, true);
				break;

			case 2:
				GraphicsUtil.drawNumberSimple(g, true, 10, 171, x + 18, y - 11, w, h, margin, padding, spacing, offset, true);
				break;

			case 3:
				GraphicsUtil.drawNumberSimple(g, true, 20, 171, x + 18, y - 11, w, h, margin, padding, spacing, offset, true);
				break;

			case 4:
				GraphicsUtil.drawNumberSimple(g, true, 25, 171, x + 18, y - 11, w, h, margin, padding, spacing, offset, true);
				break;
			}
		}

		for(int i = 1; i < 5; i++)
			GraphicsUtil.drawSpriteClipped(g, 140, (margin + 4 * 10) + 36, padding + (i + scrollOffset) * alignment, margin, (padding + (8 + 2)), spacing, offset);

		if(overlay != null)
			overlay.paint(g);

	}

	public final boolean onKey(int action, int keyCode)
	{
		if(action == 17)
		{
			selected++;
			if(selected > 4)
			{
				selected = 4;
				return true;
			}

			if(2 + (selected + scrollOffset + 1) * alignment > offset)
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
			if(2 + (selected + scrollOffset) * alignment < 0)
				scrollOffset++;
		}
		else if(action == 18)
		{
			handler.input.handleAction(1103, this);
		}
		if(overlay != null)
			overlay.setProgress(Math.abs(scrollOffset) * alignment);

		return true;
	}

	public final boolean onPointerPressed(int x, int y)
	{
		return false;
	}

	public final boolean onPointerReleased(int x, int y)
	{
		if(overlay != null)
		{
			overlay.hovered = false;
		}
		return false;
	}

	public final boolean onPointerDragged(int x, int y)
	{
		return false;
	}
}
