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
        id = 9033;
	}

	public final void init()
	{
        labelIds = new short[] { 134, 135, 136, 137, 138 };
        iconIds = new short[] { 118, 119, 120, 121, 122 };
        short[] labels = new short[] { 124, 125, 126, 127, 128, 129, 130, 131, 132 };
		this.rowHeight = 51;
		listHeight = (short)(5 * this.rowHeight);
		if(listHeight > baseline)
		{
			this.overlay = new Slider();
			overlay.setBounds((short)(this.capHeight + capAscent - 19), this.capDescent,
					(short)(2 + 9), baseline, (short)(baseline - 13 - 2), listHeight, true);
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

	public final void onDraw(Graphics g)
	{
		for(int i = 0; i < 5; i++)
		{
			int startX = capHeight + 35;
			int startY = capDescent + (2 + 13) + (i + scrollOffset) * 50;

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

            GraphicsUtil.clipRectBounded(g2, self.capHeight, self.capDescent, self.capAscent, self.baseline);
            GraphicsUtil.fillInnerRect(g2, x, y, w, h, self.itemColor);

            GraphicsUtil.drawCornerMarks(g2, 139, x + 2, y + 2, self.capHeight, self.capDescent, self.capAscent, self.baseline);
            GraphicsUtil.drawCornerMarks(g2, 141, x + 2, y + 13, self.capHeight, self.capDescent, self.capAscent, self.baseline);
            GraphicsUtil.drawCornerMarks(g2, self.iconIds[i], x + 4, y + 2 * 1 + 13, self.capHeight, self.capDescent, self.capAscent, self.baseline);
            GraphicsUtil.drawCornerMarks(g2, self.labelIds[i], x + 25, y + 15 + 5, self.capHeight, self.capDescent, self.capAscent, self.baseline);

			switch(i)
			{
			case 0: // '\0'
				GraphicsUtil.drawNumber(g2, true, 1, 171, x + 18, y - 11, w, h, self.capHeight, self.capDescent, self.capAscent, self.baseline, true);

				break;

			case 1: // '\001'
				GraphicsUtil.drawNumber(g2, true, 1, 171, x + 18, y - 11, w, h, self.capHeight, self.capDescent, self.capAscent, self.baseline, true);
				break;

			case 2: // '\002'
				GraphicsUtil.drawNumber(g2, true, 10, 171, x + 18, y - 11, w, h, self.capHeight, self.capDescent, self.capAscent, self.baseline, true);
				break;

			case 3: // '\003'
				GraphicsUtil.drawNumber(g2, true, 20, 171, x + 18, y - 11, w, h, self.capHeight, self.capDescent, self.capAscent, self.baseline, true);
				break;

			case 4: // '\004'
				GraphicsUtil.drawNumber(g2, true, 25, 171, x + 18, y - 11, w, h, self.capHeight, self.capDescent, self.capAscent, self.baseline, true);
				break;
			}
		}

		for(int i = 1; i < 5; i++)
			GraphicsUtil.drawCornerMarks(g, 140, (capHeight + 4 * 10) + 36, capDescent + (i + scrollOffset) * rowHeight, capHeight, (capDescent + (8 + 2)), capAscent, baseline);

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

			if(2 + (selected + scrollOffset + 1) * rowHeight > baseline)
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
			owner.transition.open(1103, this);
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
