/*
 * Runs the world-map screen. Here the player moves a cursor over location nodes and picks one to
 * travel to. init builds the node rectangles from GameData.mapNodes, where each entry holds an id,
 * an x, a y, and then route coordinate pairs. It also sorts each node into open, locked or blocked
 * using two flag tables indexed like mapNodes. While state is 4, keys and pointer events move the
 * cursor. Choosing an open node calls selectTarget, which sets state to 0. paint then replays that
 * node's route, moving back one pair every fifth frame. At the end it pops the screen and starts
 * the map change.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import com.lanmera.BaseScreen;
import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends Widget
{
	private ImageSlot mapImage = null;
	private short[][] nodeRects = null;
	private Vector tempList = null;
	private int mapLeft;
	private int mapTop;
	private int cursorX;
	private int cursorY;
	private int startIndex = 0;
	private int cursorW;
	private int cursorH;
	private short[] nodeIds = null;
	/**
	 * 4 while the player is browsing, 0 while a route replay runs.
	 */
	private byte state = 4;
	/**
	 * A node whose flag here is not enabled is shown as locked.
	 */
	private static short[] LOCATION_FLAGS = {0, 1, 7, 15, 21, 27, 32, 36, 42, 47, 52};
	private static short[] LOCATION_STATES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * An enabled condition here marks an otherwise unlocked node as blocked, and it cannot be
	 * chosen.
	 */
	private static short[] LOCATION_CONDITIONS = {0, 5, 14, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * x,y pairs relative to the map origin, copied from a mapNodes entry starting at its fourth
	 * value.
	 */
	private short[] routePoints = null;
	private byte routePointIndex = 0;
	private int targetId = 0;

	public MapScreen(int mode)
	{
		// mode is not stored, so the cursor always starts on the first node.
		this.startIndex = 0;
	}

	public final void init()
	{
		type = 30000;
		visible = true;
		// Soft keys are given actions only in the browsing state.
		if(state == 4)
		{
			this.leftAction = 1123;
			this.leftSoftKey = 3;
			this.rightAction = 0;
			this.rightSoftKey = 0;
		}
		else
		{
			this.leftAction = 0;
			this.leftSoftKey = 0;
			this.rightAction = 0;
			this.rightSoftKey = 0;
		}
		try
		{
			mapImage = new ImageSlot();
			mapImage.image = Image.createImage("/test/ditujiemian.png");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// The box is centered and then moved 8 pixels up and left. For example, a view 240 wide
		// and an image 200 wide give boxX = 40 / 2 - 8 = 12.
		boxX = (short)((GameCanvas.viewWidth - mapImage.image.getWidth()) / 2 - 8);
		boxY = (short)((GameCanvas.viewHeight - mapImage.image.getHeight()) / 2 - 8);
		boxWidth = (short)mapImage.image.getWidth();
		boxHeight = (short)mapImage.image.getHeight();
		nodeRects = new short[GameData.mapNodes.length][];
		tempList = new Vector();
		// The map picture sits 16 pixels right of and 34 pixels below the frame's corner.
		mapLeft = boxX + 16;
		mapTop = boxY + 34;
		for(int i = 0; i < nodeRects.length; i++)
			tempList.addElement(new short[] {(short)(GameData.mapNodes[i][1] + mapLeft), (short)(GameData.mapNodes[i][2] + mapTop), 13, 13});

		for(int i = 0; i < nodeRects.length; i++)
			nodeRects[i] = (short[])tempList.elementAt(i);

		// The cursor takes the start node's 13 by 13 size.
		cursorW = nodeRects[startIndex][2];
		cursorH = nodeRects[startIndex][3];
		tempList.removeAllElements();
		nodeIds = new short[GameData.mapNodes.length];
		for(int i = 0; i < nodeIds.length; i++)
			nodeIds[i] = GameData.mapNodes[i][0];

		// The cursor sits one pixel above and left of the node. The cursorW + 1 overlap tests
		// still cover that node.
		this.cursorX = nodeRects[startIndex][0] - 1;
		this.cursorY = nodeRects[startIndex][1] - 1;
		// 1: locked, 2: blocked, 0: open
		for(int i = 0; i < nodeIds.length; i++)
			if(!(GameData.isEnabled(LOCATION_FLAGS[i])))
				LOCATION_STATES[i] = 1;
			else
				LOCATION_STATES[i] = (short)(GameData.isEnabled(LOCATION_CONDITIONS[i]) ? 2 : 0);

	}

	public final void onHide()
	{
	}

	public final int getIndex()
	{
		return -1;
	}

	public final Object getSelection()
	{
		return null;
	}

	/**
	 * The point is 2 pixels left of and 20 pixels above the node. It returns null when no node has
	 * this id.
	 */
	private short[] getMarkerPos(short locId)
	{
		for(int i = 0; i < nodeIds.length; i++)
			if(nodeIds[i] == locId)
				return(new short[] {(short)(nodeRects[i][0] - 2), (short)(nodeRects[i][1] - 16 - 4)});

		return null;
	}

    /**
     * Renders the scene frame. Draws the entire UI and all visual elements.
     * @param g Graphics context
     */
	public final void paint(Graphics g)
	{
		if(!visible)
			return;
		// The frame is drawn 32 pixels wider and 40 pixels taller than the map box.
		Sprite.drawScript(g, GameData.loadBackground(701), boxX, boxY, (short)(boxWidth + 32), 
							(short)(boxHeight + 40), 0, null, true);

		GraphicsUtil.fillBevelRect(g, boxX + 16, boxY + 7, boxWidth, GameUtil.fontHeight, 3875364);
		GraphicsUtil.clipRectBounded(g, boxX + 16, mapTop, boxWidth, boxHeight);
		GraphicsUtil.drawImage(g, mapImage, mapLeft, mapTop);
		// A markedNode of 0 means no marker. Any other value must match a node id, because the
		// result is indexed without a check.
		if (GameData.markedNode != 0) {

			GraphicsUtil.drawSprite(g, 214, getMarkerPos(GameData.markedNode)[0], getMarkerPos(GameData.markedNode)[1]);
		}
		// This reads all 11 entries of LOCATION_STATES, so nodeRects needs at least 11 entries.
		for(int i = 0; i < LOCATION_STATES.length; i++)
		{
			switch(LOCATION_STATES[i])
			{
			case 1:
				GraphicsUtil.drawSprite(g, 213, nodeRects[i][0] - 4, nodeRects[i][1] - 4);
				break;

			case 2:
				GraphicsUtil.drawSprite(g, 216, nodeRects[i][0] - 4, nodeRects[i][1] - 4);
				break;

			default:
				GraphicsUtil.drawSprite(g, 215, nodeRects[i][0] - 4, nodeRects[i][1] - 4);
				break;
			}
		}

		// While browsing, the title shows the name of the first node under the cursor, or a single
		// space when the cursor is over no node.
		if(state != 0)
		{
			String mapName = " ";
			int i = 0;
			for(; i < nodeRects.length; i++)
			{
				if(!(GameUtil.rectsOverlap(cursorX, cursorY, cursorW + 1, cursorH + 1, nodeRects[i][0], nodeRects[i][1], cursorW, cursorH)))
					continue;

				// textTable is indexed by node id minus one.
				String name = GameData.textTable[GameData.mapNodes[i][0] - 1];
				// The name is cut at its first '1'. For example, "Town1" becomes "Town".
				if (name.endsWith("1")) {
					name = name.substring(0, name.indexOf("1"));
				}
				mapName = name;
				break;
			}
			g.setColor(16711935);
			GraphicsUtil.drawTextCentered(g, mapName, 15 + boxX + boxWidth / 2 - GameUtil.font.stringWidth(mapName) / 2, boxY + 7, boxWidth, GameUtil.fontHeight, 16711935);
		} else
		{
			// replay the route points towards the selected target
			if(routePoints != null)
			{
				// For a route of length 6, an index of 2 leaves the cursor on pair 4. An index of
				// 0 leaves it on pair 2. So the cursor always lands on the pair just after
				// routePointIndex.
				for(int i = routePoints.length - 2; i > routePointIndex; i -= 2)
				{
					if(routePointIndex >= 0)
					{
						cursorX = routePoints[i] + mapLeft - 2;
						cursorY = routePoints[i + 1] + mapTop - 2;
					}
				}

			}
			// The replay steps back one pair every fifth frame.
			if(GameCanvas.frameCount % 5 == 0)
			{
				routePointIndex -= 2;
				if(routePointIndex < 0)
				{
					// The cursor snaps to the target with the same -1 offset as init, so the
					// overlap search below finds the target node.
					cursorX = GameData.mapNodes[indexOfId(targetId)][1] + mapLeft - 1;
					cursorY = GameData.mapNodes[indexOfId(targetId)][2] + mapTop - 1;
					state = 4;
					visible = false;
					handler.popItem();
					routePointIndex = -1;
					int id = 0;
					int i = 0;
					for(; i < nodeRects.length; i++)
						if(GameUtil.rectsOverlap(cursorX, cursorY, cursorW + 1, cursorH + 1, nodeRects[i][0], nodeRects[i][1], cursorW, cursorH))
						{
							id = GameData.mapNodes[i][0];
							break;
						}

					// Node id 5 sends map 2. Every other id is passed through as the map number.
					if(id == 5)
						GameScreen.nextMapInfo = new short[] {-1, -1, 2, -1};
					else
						GameScreen.nextMapInfo = new short[] {-1, -1, (short)id, -1};
					((GameScreen)GameCanvas.getInstance().scene).advanceMapChange();
				}
			}
		}
		// The cursor sprite is drawn in both states.
		GraphicsUtil.drawSprite(g, 142, cursorX - 5, cursorY - 7);

	}

	public final boolean onKey(int action, int keyCode)
	{
		// Input is ignored while a route replays.
		if(state == 0)
			return true;
		switch(action)
		{
		case 12:
			// The four directions each move the cursor 2 pixels, kept within the map picture.
			if(cursorX >= mapLeft)
				cursorX -= 2;
			break;

		case 13:
			if(cursorY >= mapTop + 3)
				cursorY -= 2;
			break;

		case 15:
			if(cursorX <= mapLeft + mapImage.image.getWidth() - 16)
				cursorX += 2;
			break;

		case 17:
			if(cursorY <= mapTop + mapImage.image.getHeight() - 15)
				cursorY += 2;
			break;

		case 18:
			// currentLocationId returns 1 for both node id 1 and for no node under the cursor, so
			// confirming does nothing in either case.
			if(currentLocationId() == 1 && state != 0 || state == 0)
				break;
			int i = -1;
			for(int j = 0; j < nodeRects.length; j++)
				if(GameUtil.rectsOverlap(cursorX, cursorY, cursorW + 1, cursorH + 1, nodeRects[j][0], nodeRects[j][1], cursorW, cursorH))
				{
					i = j;
					break;
				}

			// Only a node that is unlocked and not blocked starts a route. Any other node shows a
			// refusal message.
			if(i != -1)
				if(GameData.isEnabled(LOCATION_FLAGS[i]))
				{
					if(GameData.isEnabled(LOCATION_CONDITIONS[i]))
					{
						GameCanvas.getInstance();
						BaseScreen.showMessage("不能去此地图", true);
					}
					else
						selectTarget(currentLocationId(), false);
				} else
				{
					GameCanvas.getInstance();
					BaseScreen.showMessage("不能去此地图", true);
				}
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Returns the id of the first node the cursor overlaps, or 1 when it overlaps none.
	 */
	private short currentLocationId()
	{
		for(int i = 0; i < nodeRects.length; i++)
			if(GameUtil.rectsOverlap(cursorX, cursorY, cursorW + 1, cursorH + 1, nodeRects[i][0], nodeRects[i][1], cursorW, cursorH))
				return nodeIds[i];
		return 1;
	}

	/**
	 * If markReturn is true, the target is also stored as the marked node. For an entry of 9
	 * values, 6 route values are copied and the index starts at 4. The index is a byte, so routes
	 * should stay under 128 values.
	 */
	public final void selectTarget(short target, boolean markReturn)
	{
		if(markReturn)
			GameData.markedNode = target;
		targetId = target;
		int index = indexOfId(targetId);
		int length = GameData.mapNodes[index].length;
		routePoints = new short[length - 3];
		System.arraycopy(GameData.mapNodes[index], 3, routePoints, 0, GameData.mapNodes[index].length - 3);
		if(routePoints != null)
		{
			routePointIndex = (byte)(routePoints.length - 2);
			state = 0;
		}
	}

	/**
	 * An unknown id falls back to index 0.
	 */
	private static int indexOfId(int id)
	{
		for(int i = 0; i < GameData.mapNodes.length; i++)
			if(id == GameData.mapNodes[i][0])
				return i;

		return 0;
	}

    /**
     * Handles pointer press events. Processes touch input for UI interaction.
     * @param x X coordinate
     * @param y Y coordinate
     * @return true if event was handled
     */
	public final boolean onPointerPressed(int x, int y)
	{
		// A tap puts the cursor exactly on the node's corner. The wider cursor overlap test still
		// finds that node.
		if(state == 0)
			return true;
		for(int i = 0; i < nodeRects.length; i++)
			if(GameUtil.rectsOverlap(x, y, 2, 2, nodeRects[i][0], nodeRects[i][1], nodeRects[i][2], nodeRects[i][3]))
			{
				cursorX = nodeRects[i][0];
				cursorY = nodeRects[i][1];
				return true;
			}

		return true;
	}

    /**
     * Handles pointer drag events.
     * @param x X coordinate
     * @param y Y coordinate
     * @return true if event was handled
     */
	public final boolean onPointerDragged(int x, int y)
	{
			return true;
	}

    /**
     * Handles pointer release events. Processes touch input for UI interaction.
     * @param x X coordinate
     * @param y Y coordinate
     * @return true if event was handled
     */
	public final boolean onPointerReleased(int x, int y)
	{
		// Release repeats the press logic, so a tap that ends on a node moves the cursor there.
		if(state == 0)
			return true;
		for(int i = 0; i < nodeRects.length; i++)
			if(GameUtil.rectsOverlap(x, y, 2, 2, nodeRects[i][0], nodeRects[i][1], nodeRects[i][2], nodeRects[i][3]))
			{
				cursorX = nodeRects[i][0];
				cursorY = nodeRects[i][1];
				return true;
			}

		return true;
	}

	/**
	 * Returns 0 while a route replay is running.
	 */
	public final byte getState()
	{
		return state;
	}
}
