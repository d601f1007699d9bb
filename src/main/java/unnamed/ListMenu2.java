/*
 * Scrolling list of the entries in GameData.quests, drawn one per row with a blinking highlight on
 * the selected row. The selection is a row within the visible window (selected) plus the index of
 * the first visible item (scrollOffset), and getIndex and getSelection add the two. init must run
 * before painting or input, because it fixes rowHeight, rowCount and the optional scroll bar from
 * the box size. Key and pointer handlers move the window, and they report a choice to the handler
 * as action 1021.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

public final class ListMenu2 extends Widget
{
	private short rowCount;
	private short selected;
	private byte itemPad;
	private Vector items;
	private short scrollOffset;
	private int scrollTick;

	public ListMenu2()
	{
		rowCount = 0;
		selected = 0;
		itemPad = 0;
		items = null;
		scrollOffset = 0;
		scrollTick = 0;
	}

	/**
	 * Rows are the font height plus 6, or 16 more with pointer input. With a 12-pixel font and
	 * boxHeight 200, rowCount is (200 - 20) / 18 = 10 rows. With a pointer, rows are 34 pixels and
	 * rowCount is 5. items.size() is read here, so GameData.quests must already be set.
	 */
	public final void init()
	{
		int lineHeight = GameUtil.fontHeight + 6;
		itemPad = 9;

		if ( GameCanvas.usePointer )
		{
			lineHeight += 16;
			itemPad = 40;
		}

		rowHeight = ( short ) lineHeight;

		if ( GameData.quests != null )
		{
			items = GameData.quests;
		}

		rowCount = ( byte ) ( ( boxHeight - 20 ) / lineHeight );

		// A scroll bar is added only when the items do not fit. The box is narrowed by itemPad so
		// the rows leave room for the bar.
		if ( items.size() > rowCount )
		{
			listScrollBar = new Slider();
			boxWidth -= itemPad;
			listScrollBar.setBounds( ( short ) ( boxX + boxWidth + 3 - itemPad ), ( short ) ( boxY + 4 ), ( short ) itemPad, ( short ) ( boxHeight - 8 ), rowCount, items.size(), false );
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
		paintAt( g, boxX, boxY );
	}

	/**
	 * Draws the unselected rows first, then the highlight, then the selected row again, so the
	 * highlight sits under the selected text but over its neighbours.
	 */
	public final void paintAt( Graphics g, short x, short y )
	{
		if ( listScrollBar != null )
		{
			listScrollBar.paint( g );
		}

		for (int i = 0; i < rowCount; i++)
		{
			if ( i != selected )
			{
				paintItem( g, i, x, y );
			}
		}

		// The highlight alternates every five frames between a larger and a smaller rectangle:
		// frames 5 to 9 of each ten get the larger one.
		if ( GameCanvas.frameCount % 10 > 4 )
		{
			GraphicsUtil.fillBevelRect( g, x + 7, y + 9 + rowHeight * selected, boxWidth - 11 - itemPad, rowHeight + 4, 11993200 );
		}
		else
		{
			GraphicsUtil.fillBevelRect( g, x + 8, y + 10 + rowHeight * selected, boxWidth - 13 - itemPad, rowHeight + 2, 11993200 );
		}

		paintItem( g, selected, x, y );
	}

	/**
	 * Text wider than the row is drawn as a marquee shifted by scrollTick. Each paint moves it one
	 * pixel, and it wraps back to 0 once the text width plus the shift reaches the row width plus
	 * 100. Narrower text is centred instead.
	 */
	private void paintItem( Graphics g, int i, int x, int y )
	{
		y += 12;
		GraphicsUtil.fillBevelRect( g, x + 10, y + rowHeight * i, boxWidth - 6 - 10 - itemPad, rowHeight - 2, 3875364 );

		if ( i < items.size() )
		{
			UnitStats quest = ( UnitStats ) items.elementAt( i + scrollOffset );
			if ( GameUtil.stringWidth( UnitStats.describe( quest ) ) > boxWidth - 6 - 15 - itemPad )
			{
				GraphicsUtil.drawTextShadow( g, UnitStats.describe( quest ), x + 13, y + rowHeight * i + 3, boxWidth - 6 - 15 - itemPad, rowHeight - 2, x + 10, y + rowHeight * i + 3, boxWidth - 6 - 15 - itemPad, rowHeight - 2, 16699163, scrollTick );

				if ( GameUtil.stringWidth( UnitStats.describe( quest ) ) + scrollTick < boxWidth - 6 - 10 - itemPad + 100 )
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
				GraphicsUtil.drawTextBox( g, UnitStats.describe( quest ), x + 13 + ( boxWidth - 6 - 11 - itemPad ) / 2 - GameUtil.stringWidth( UnitStats.describe( quest ) ) / 2, y + rowHeight * i + 3, boxWidth - 6 - 11 - itemPad, rowHeight - 2, 16699163 );
			}
		}
	}

	/**
	 * Action 13 moves the selection up and action 17 moves it down. At the top or bottom row, the
	 * window scrolls instead, within the item count. Action 18 reports the choice. Each of these
	 * restarts the marquee.
	 */
	public final boolean onKey( int action, int keyCode )
	{
		if ( action == 13 )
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
		else if ( action == 17 )
		{
			selected++;

			if ( selected > rowCount - 1 )
			{
				selected = ( short ) ( rowCount - 1 );

				if ( items != null && rowCount + scrollOffset < items.size() )
				{
					scrollOffset++;
				}
			}

			scrollTick = 0;
		}
		else if ( action == 18 )
		{
			handler.input.handleAction( 1021, this );
			scrollTick = 0;
		}

		if ( listScrollBar != null )
		{
			listScrollBar.setProgress( scrollOffset );
		}

		return false;
	}

	/**
	 * The tapped row is (y - boxY - 12) / rowHeight, clamped to the last visible row. For example,
	 * a tap 50 pixels below boxY with 18-pixel rows picks row 2. Tapping the row that is already
	 * selected acts like action 18.
	 */
	public final boolean onPointerPressed( int x, int y )
	{
		if ( GameUtil.rectsOverlap( x, y, 2, 2, boxX, boxY, boxWidth, boxHeight ) )
		{
			int i = ( y - boxY - 12 ) / rowHeight;

			if ( selected == i )
			{
				onKey( 18, -1 );
			}
			else
			{
				selected = ( byte ) i;

				if ( selected > rowCount - 1 )
				{
					selected = ( byte ) ( rowCount - 1 );
				}
			}
		}

		return false;
	}

	public final boolean onPointerReleased( int x, int y )
	{
		return true;
	}

	/**
	 * Dragging moves the selection to the row under the pointer without reporting a choice.
	 */
	public final boolean onPointerDragged( int x, int y )
	{
		if ( GameUtil.rectsOverlap( x, y, 2, 2, boxX, boxY, boxWidth, boxHeight ) )
		{
			selected = ( byte ) ( ( y - boxY - 12 ) / rowHeight );

			if ( selected > rowCount - 1 )
			{
				selected = ( byte ) ( rowCount - 1 );
			}
		}

		return true;
	}
}
