/*
 * Full-screen message that animates once and then turns itself off by clearing enabled. Call
 * setMessage before init, because init measures or lays out the message. Mode 0 lays the text out
 * in a TextPanel and scrolls it upward. Any other mode slides one line of text from the right edge
 * to the left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

public final class MessageBanner extends Widget
{
	private TextPanel scroller;
	private String message;
	private int slideX;
	private byte mode;
	private int textWidth;

	public MessageBanner()
	{
		scroller = null;
		message = null;
		slideX = 0;
		mode = 0;
		textWidth = 0;
		enabled = false;
	}

	/**
	 * A message may start with TextPanel.colorMarker. In that case its second character selects a
	 * colour from TextPanel.palette (the char value minus 16), and the visible text begins at
	 * index 2.
	 */
	public final void setMessage( String message, byte mode )
	{
		this.message = message;

		// Set display mode
		this.mode = mode;
	}

	public final int getIndex()
	{
		return -1;
	}

	public final Object getSelection()
	{
		return null;
	}

	public final void init()
	{
		width = GameCanvas.viewWidth;
		height = GameCanvas.viewHeight;
		enabled = true;
		boxX = 10;
		boxY = 0;
		boxWidth = ( short ) ( width - 2 * boxX );
		boxHeight = height;

		// Scrolling banner
		if ( mode == 0 )
		{
			if ( scroller == null )
			{
				scroller = new TextPanel();
				scroller.layout( message, ( byte ) 3, boxX, boxY, boxWidth, -1 );
			}

			scroller.frameType = 4;
			scroller.state = 2;
			scroller.setClip( boxX, boxY, boxWidth, boxHeight );
			scroller.color = 718272;
			scroller.shadowColor = 17195;
			slideX = boxHeight;
		}
		else
		{
			if ( message.charAt( 0 ) == TextPanel.colorMarker )
			{
				textWidth = GameUtil.stringWidth( message.substring( 2 ) );
			}
			else
			{
				textWidth = GameUtil.stringWidth( message );
			}

			// In other modes, slideX is the x position of the line. It starts at the right edge of
			// the screen.
			slideX = width;
		}

		enabled = true;
	}

	/**
	 * Each paint moves the animation one step: 6 pixels up in mode 0, or 4 pixels left otherwise.
	 * It stops once the whole text has passed: when the panel height is above the top, or
	 * textWidth past the left edge. A 200-pixel line starting at x 240 needs 110 frames.
	 */
	public final void paint( Graphics g )
	{
		if ( !enabled )
		{
			return;
		}

		if ( mode == 0 )
		{
			GraphicsUtil.fillRectClipped( g, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 0 );
			scroller.color = 718272;
			scroller.paintAt( g, boxX, ( short ) slideX );
			slideX -= 6;

			if ( slideX <= -scroller.bounds[3] )
			{
				enabled = false;
				return;
			}
		}
		else
		{
			GraphicsUtil.drawSpriteFrameSimple( g, ( short ) 18, 0, boxY + ( boxHeight - 12 ) / 2, GameCanvas.viewWidth, GameUtil.fontHeight, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight );

			if ( message.charAt( 0 ) == TextPanel.colorMarker )
			{
				GraphicsUtil.drawTextLine( g, message.substring( 2 ), TextPanel.palette[message.charAt( 1 ) - 16], slideX, boxY + ( boxHeight - 12 ) / 2, 2000, height );
			}
			else
			{
				GraphicsUtil.drawTextLine( g, message, 16777215, slideX, boxY + ( boxHeight - 12 ) / 2, 2000, height );
			}

			slideX -= 4;

			if ( slideX <= -textWidth )
			{
				enabled = false;
			}
		}
	}

	public final boolean onKey( int action, int keyCode )
	{
		return true;
	}

	/**
	 * Any tap sends event 1 to the handler and consumes the touch. Keys are consumed without
	 * effect.
	 */
	public final boolean onPointerPressed( int x, int y )
	{
		handler.dispatchEvent( ( byte ) 1, true );
		return true;
	}
}
