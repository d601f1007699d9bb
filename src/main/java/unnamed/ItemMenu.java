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
        short[] labels = new short[] { 124, 125, 126, 127, 128, 129, 130, 131, 132 };
		this.rowHeight = 51;
		listHeight = (short)(5 * this.rowHeight);
		if(listHeight > boxHeight)
		{
			this.overlay = new Slider();
			overlay.setBounds((short)(this.boxX + boxWidth - 19), this.boxY,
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
			int startX = boxX + 35;
			int startY = boxY + (2 + 13) + (i + scrollOffset) * 50;

			int sel = selected;
			Graphics g2 = g;
			int h = 36;
			int w = 80;
			int y = startY;
			int x = startX;
			ItemMenu self = this;
			if(i == sel)
                self.itemColor = 1159850;
            else
            	self.itemColor = 130372954;

            GraphicsUtil.clipRectBounded(g2, self.boxX, self.boxY, self.boxWidth, self.boxHeight);
            GraphicsUtil.fillInnerRect(g2, x, y, w, h, self.itemColor);

            GraphicsUtil.drawSpriteClipped(g2, 139, x + 2, y + 2, self.boxX, self.boxY, self.boxWidth, self.boxHeight);
            GraphicsUtil.drawSpriteClipped(g2, 141, x + 2, y + 13, self.boxX, self.boxY, self.boxWidth, self.boxHeight);
            GraphicsUtil.drawSpriteClipped(g2, self.iconIds[i], x + 4, y + 2 * 1 + 13, self.boxX, self.boxY, self.boxWidth, self.boxHeight);
            GraphicsUtil.drawSpriteClipped(g2, self.labelIds[i], x + 25, y + 15 + 5, self.boxX, self.boxY, self.boxWidth, self.boxHeight);

			switch(i)
			{
			case 0: // '\0'
				GraphicsUtil.drawNumberSimple(g2, true, 1, 171, x + 18, y - 11, w, h, self.boxX, self.boxY, self.boxWidth, self.boxHeight, true);

				break;

			case 1: // '\001'
				GraphicsUtil.drawNumberSimple(g2, true, 1, 171, x + 18, y - 11, w, h, self.boxX, self.boxY, self.boxWidth, self.boxHeight, true);
				break;

			case 2: // '\002'
				GraphicsUtil.drawNumberSimple(g2, true, 10, 171, x + 18, y - 11, w, h, self.boxX, self.boxY, self.boxWidth, self.boxHeight, true);
				break;

			case 3: // '\003'
				GraphicsUtil.drawNumberSimple(g2, true, 20, 171, x + 18, y - 11, w, h, self.boxX, self.boxY, self.boxWidth, self.boxHeight, true);
				break;

			case 4: // '\004'
				GraphicsUtil.drawNumberSimple(g2, true, 25, 171, x + 18, y - 11, w, h, self.boxX, self.boxY, self.boxWidth, self.boxHeight, true);
				break;
			}
		}

		for(int i = 1; i < 5; i++)
			GraphicsUtil.drawSpriteClipped(g, 140, (boxX + 4 * 10) + 36, boxY + (i + scrollOffset) * rowHeight, boxX, (boxY + (8 + 2)), boxWidth, boxHeight);

		if(overlay != null)
			overlay.paint(g);

	}

	public final boolean onKey(int keyCode, int action)
	{
		if(keyCode == 17)
		{
			selected++;
			if(selected > 4)
			{
				selected = 4;
				return true;
			}

			if(2 + (selected + scrollOffset + 1) * rowHeight > boxHeight)
				scrollOffset--;
		}
		else if(keyCode == 13)
		{
			selected--;
			if(selected < 0)
			{
				selected = 0;
				return true;
			}
			if(2 + (selected + scrollOffset) * rowHeight < 0)
				scrollOffset++;
		}
		else if(keyCode == 18)
		{
			handler.input.handleAction(1103, this);
		}
		if(overlay != null)
			overlay.setProgress(Math.abs(scrollOffset) * rowHeight);

		return true;
	}

	public final boolean onPointerPressed(int i, int j)
	{
		return false;
	}

	public final boolean onPointerReleased(int i, int j)
	{
		if(overlay != null)
		{
			Slider slider;
			(slider = overlay).hovered = false;
		}
		return false;
	}

	public final boolean onPointerDragged(int i, int j)
	{
		return false;
	}
}
