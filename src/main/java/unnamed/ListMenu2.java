package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

public final class ListMenu2 extends Widget
{
	private short layout;
	private short selected;
	private byte itemPad;
	private Vector items;
	private short scrollOffset;
	private int scrollTick;

	public ListMenu2()
	{
		layout = 0;
		selected = 0;
		itemPad = 0;
		items = null;
		scrollOffset = 0;
		scrollTick = 0;
	}

	public final void init()
	{
		int oHalf = GameUtil.fontHeight + 6;
		itemPad = 9;

		if ( GameCanvas.usePointer )
		{
			oHalf += 16;
			itemPad = 40;
		}

		alignment = ( short ) oHalf;

		if ( GameData.pending != null )
		{
			items = GameData.pending;
		}

		layout = ( byte ) ( ( offset - 20 ) / oHalf );

		if ( items.size() > layout )
		{
			overlay = new Slider();
			spacing -= itemPad;
			overlay.setBounds( ( short ) ( margin + spacing + 3 - itemPad ), ( short ) ( padding + 4 ), ( short ) itemPad, ( short ) ( offset - 8 ), layout, items.size(), false );
		}
	}

	public final int getIndex()
	{
		return selected + scrollOffset;
	}

	public final Object getSelection()
	{
		if ( selected + scrollOffset >= items.size() )
		{
			return null;
		}

		return items.elementAt( selected + scrollOffset );
	}

	public final void paint( Graphics g )
	{
		paintAt( g, margin, padding );
	}

	public final void paintAt( Graphics g, short x, short y )
	{
		if ( overlay != null )
		{
			overlay.paint( g );
		}

		for (int i = 0; i < layout; i++)
		{
			if ( i != selected )
			{
				paintItem( g, i, x, y );
			}
		}

		if ( GameCanvas.frameCount % 10 > 4 )
		{
			GraphicsUtil.fillBevelRect( g, x + 7, y + 9 + alignment * selected, spacing - 11 - itemPad, alignment + 4, 11993200 );
		}
		else
		{
			GraphicsUtil.fillBevelRect( g, x + 8, y + 10 + alignment * selected, spacing - 13 - itemPad, alignment + 2, 11993200 );
		}

		paintItem( g, selected, x, y );
	}

	private void paintItem( Graphics g, int i, int x, int y )
	{
		y += 12;
		GraphicsUtil.fillBevelRect( g, x + 10, y + alignment * i, spacing - 6 - 10 - itemPad, alignment - 2, 3875364 );

		Object o;

		if ( i < items.size() )
		{
			o = items.elementAt( i + scrollOffset );
			if ( GameUtil.stringWidth( UnitStats.describe( ( UnitStats ) o ) ) > spacing - 6 - 15 - itemPad )
			{
				GraphicsUtil.drawTextShadow( g, UnitStats.describe( ( UnitStats ) o ), x + 13, y + alignment * i + 3, spacing - 6 - 15 - itemPad, alignment - 2, x + 10, y + alignment * i + 3, spacing - 6 - 15 - itemPad, alignment - 2, 16699163, scrollTick );

				if ( GameUtil.stringWidth( UnitStats.describe( ( UnitStats ) o ) ) + scrollTick < spacing - 6 - 10 - itemPad + 100 )
				{
					scrollTick++;
				}
				else
				{
					scrollTick = 0;
				}
			}
			else
			{
				GraphicsUtil.drawTextBox( g, UnitStats.describe( ( UnitStats ) o ), x + 13 + ( spacing - 6 - 11 - itemPad ) / 2 - GameUtil.stringWidth( UnitStats.describe( ( UnitStats ) o ) ) / 2, y + alignment * i + 3, spacing - 6 - 11 - itemPad, alignment - 2, 16699163 );
			}
		}
	}

	public final boolean onKey( int keyCode, int gameAction )
	{
		if ( keyCode == 13 )
		{
			selected--;

			if ( selected < 0 )
			{
				selected = 0;

				if ( scrollOffset > 0 )
				{
					scrollOffset--;
				}
			}

			scrollTick = 0;
		}
		else if ( keyCode == 17 )
		{
			selected++;

			if ( selected > layout - 1 )
			{
				selected = ( short ) ( layout - 1 );

				if ( items != null && layout + scrollOffset < items.size() )
				{
					scrollOffset++;
				}
			}

			scrollTick = 0;
		}
		else if ( keyCode == 18 )
		{
			handler.input.handleAction( 1021, this );
			scrollTick = 0;
		}

		if ( overlay != null )
		{
			overlay.setProgress( scrollOffset );
		}

		return false;
	}

	public final boolean onPointerPressed( int x, int y )
	{
		if ( GameUtil.rectsOverlap( x, y, 2, 2, margin, padding, spacing, offset ) )
		{
			int i = ( y - padding - 12 ) / alignment;

			if ( selected == i )
			{
				onKey( 18, -1 );
			}
			else
			{
				selected = ( byte ) i;

				if ( selected > layout - 1 )
				{
					selected = ( byte ) ( layout - 1 );
				}
			}
		}

		return false;
	}

	public final boolean onPointerReleased( int x, int y )
	{
		return true;
	}

	public final boolean onPointerDragged( int x, int y )
	{
		if ( GameUtil.rectsOverlap( x, y, 2, 2, margin, padding, spacing, offset ) )
		{
			selected = ( byte ) ( ( y - padding - 12 ) / alignment );

			if ( selected > layout - 1 )
			{
				selected = ( byte ) ( layout - 1 );
			}
		}

		return true;
	}
}
