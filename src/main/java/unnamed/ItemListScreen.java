/*
 * Shows a panel of four stat-upgrade rows, one highlighted by selectedIndex, and moves that
 * highlight with key actions. init sizes the box and rows, and creates a Slider only when fewer
 * than four rows fit. paint rebuilds every row's text from GameData on each call, then draws the
 * frames and labels. onKey changes selectedIndex and scrollIndex, then hands the scroll position
 * to the slider. drawLabel shares scrollTick with onKey, so a long selected label scrolls across
 * frames and restarts after each key press.
 */
package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends Widget
{

    public short selectedIndex = 0;
    public static String[] labels = null;

    private short scrollTick = 0;
    private short maxVisible = 0;
    private short rowCount = 0;
    private String[] itemTexts = null;
    private String[] altTexts = null;
    public short scrollIndex  = 0;

    public final void init()
    {
        type = 2345;
        labels = GameData.upgradeLabels;
        leftAction = 1200;
        rightAction = 0;
        boxHeight = (short)(GameCanvas.viewHeight - 10);
        // Four rows share the inner width, e.g. boxWidth 200 gives rowHeight (200 - 20) / 4 = 45.
        rowHeight = (short)((boxWidth - 20) / 4);

        left = (short)(boxX + 6);
        top = (short)(boxY + 80);

        itemTexts = new String[GameData.statUpgrades.length];
        altTexts = new String[GameData.statUpgrades.length];

        // Integer division of the space below the 80-pixel header by the row pitch, e.g. boxHeight
        // 310 and rowHeight 45 give 230 / 49 = 4, so no slider is made.
        maxVisible = (short)((boxHeight - 80) / (rowHeight + 4));
        rowCount = 4;
        if (maxVisible < rowCount)
        {
            listScrollBar = new Slider();
            // The slider's visible and total lengths are maxVisible and rowCount row heights.
            listScrollBar.setBounds((short)(boxX + boxWidth - 20), top, (short)11,
                              (short)(boxHeight - 90), maxVisible * rowHeight,
                              rowCount * rowHeight, false);
        }
    }

    public final int getIndex()
    {
        return selectedIndex;
    }

    public final Object getSelection()
    {
        return null;
    }

    private static void fillBox(Graphics graphics, int xPos, int yPos, int width, int height)
    {
        GraphicsUtil.fillBevelRect(graphics, xPos, yPos, width, height, 0x3B2224);
    }

    private void drawLabel(Graphics graphics, int x, int y, int width, int height, boolean selected, String text)
    {
        int color;
        if (selected) color = 0xff00ff; else color = 0xFFFFFF;

        // Clipping keeps scrolled or oversized text inside the cell.
        GraphicsUtil.clipRectBounded(graphics, x, y, width, height);

        if (GameUtil.stringWidth(text) > width)
        {
            // Only the selected label scrolls, offset by scrollTick; an unselected wide label is
            // drawn over the whole cell.
            if (selected) GraphicsUtil.drawTextShadow(graphics, text, x, y, width, height, x, y, width, height, color, scrollTick);
            else GraphicsUtil.drawTextCentered(graphics, text, x, y, width, height, color);
            if (!selected) return;
            // The offset wraps once it passes the overflow plus a margin, e.g. width 100 and text
            // 150 reset when scrollTick reaches 16 (150 + 16 + 15 > 180).
            if (GameUtil.stringWidth(text) + scrollTick + 15 > width + 80)
            {
                scrollTick = 0;
                return;
            }
            scrollTick++;
        }
        else
        {
            // Text that fits is centred horizontally, and its y is lifted by one font height from
            // the cell middle.
            GraphicsUtil.drawTextCentered(graphics, text, x + width / 2 - GameUtil.stringWidth(text) / 2,
                                          (y + height / 2) - GameUtil.fontHeight, width, height, color);
        }
    }

    public final void paint(Graphics graphics)
    {
        for (int i = 0; i < GameData.statUpgrades.length; i++)
        {
            itemTexts[i] = labels[i]+"+"+String.valueOf(GameData.statUpgrades[i]);
        }
        for (int j = 0; j < GameData.statUpgrades.length; j++)
        {
            // labels[4] is a prefix, so labels needs an entry at index 4 as well as one per
            // upgrade.
            altTexts[j] = labels[4]+labels[j]+"+"+String.valueOf(GameData.statUpgrades[j]);
        }
        // draw 4 items
        for (int itemIndex = 0; itemIndex < 4; itemIndex++)
        {
            // draw frame
            if (selectedIndex == itemIndex)
            {
                // For 5 of every 10 frames the selected frame grows one pixel on each side, giving
                // a pulse.
                if (GameCanvas.frameCount % 10 > 4)
                {
                    GraphicsUtil.fillBevelRect(graphics, boxX + 10 + 5 - 1, boxY + 5 + 5 + (itemIndex * (boxHeight / 4)) - 1, boxWidth - 20 - 10 + 2, (boxHeight / 4) + 2, 0xB70070);
                }
                else
                {
                    GraphicsUtil.fillBevelRect(graphics, boxX + 10 + 5, boxY + 5 + 5 + (itemIndex * (boxHeight / 4)), boxWidth - 20 - 10, boxHeight / 4, 0xB70070);
                }
                fillBox(graphics, boxX + 10 + 5 + 1, boxY + 5 + 5 + (itemIndex * (boxHeight / 4)) + 1, boxWidth - 20 - 10 - 2, (boxHeight / 4) - 2);
            }
            else
            {
                fillBox(graphics, boxX + 10 + 5 + 1, boxY + 5 + 5 + (itemIndex * (boxHeight / 4)) + 1, boxWidth - 20 - 10 - 2, (boxHeight / 4) - 2);
            }
            // item label
            if (GameData.hasItem(7+itemIndex))
            {
                // Owning item 7 + row switches that row to the prefixed text.
                drawLabel(graphics, boxX + 10 + 5 + 2, (boxY + 5 + 5) + (itemIndex * (boxHeight / 4)) + 5 + 2,
                          boxWidth - 20 - 10 - 4, (boxHeight / 4) - 4,
                          itemIndex == selectedIndex, altTexts[itemIndex]);
            }
            else
            {
                drawLabel(graphics, boxX + 10 + 5 + 2, (boxY + 5 + 5) + (itemIndex * (boxHeight / 4)) + 5 + 2,
                      boxWidth - 20 - 10 - 4, (boxHeight / 4) - 4,
                      itemIndex == selectedIndex, itemTexts[itemIndex]);
            }
        }
        if (listScrollBar != null) listScrollBar.paint(graphics);
    }

    public final boolean onKey(int action, int keyCode)
    {
        if (action == 13)
        {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = 0;
            // Reduces to selectedIndex + scrollIndex < 0, which raises scrollIndex back toward
            // zero.
            if ((selectedIndex + 1 + scrollIndex) * (rowHeight + 4) < rowHeight + 4) scrollIndex++;
        }
        else if (action == 17)
        {
            selectedIndex++;
            if (selectedIndex > 3) selectedIndex = 3;
            // Fires when selectedIndex + 1 + scrollIndex exceeds maxVisible, so scrollIndex only
            // goes negative and the slider gets its absolute value.
            if ((selectedIndex + 1 + scrollIndex) * (rowHeight + 4) > maxVisible * (rowHeight + 4)) scrollIndex--;
        }
        else if (action == 18)
        {
            // Action 18 forwards code 1109 with this widget to the handler's input.
            handler.input.handleAction(1109, this);
        }
        // Restarting scrollTick shows a new selection's text from its start.
        scrollTick = 0;
        if (listScrollBar != null) listScrollBar.setProgress(Math.abs(scrollIndex) * (rowHeight + 4));
        return false;
    }

    /**
     * Pointer events are reported as handled but change nothing.
     */
    public final boolean onPointerPressed(int x, int y) { return true; }

    public final boolean onPointerReleased(int x, int y) { return true; }

}
