/*
 * Shows the entries of the first item bag as a window of rows that scrolls through the list, with
 * one row highlighted. The selection is stored as a row on screen (selectedIndex) plus the entry
 * shown in the first row (topIndex), and their sum is the entry index that getIndex and
 * getSelection use. init sizes the rows from the font and the box height, and paintAt redraws
 * every row on each call. onKey and the pointer handlers move the selection, or on confirm send
 * action 1120 to the handler's input.
 */
package unnamed;

import com.lanmera.GameCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * 物品列表控件（ItemListMenu）：背包/物品列表展示与滚动，负责显示可用物品条目。
 */
public final class ItemListMenu extends Widget {
    /**
     * Number of visible rows, set by init and capped at 10; it is also the upper bound for
     * selectedIndex.
     */
    private short rowCount = 0;
    /**
     * Row within the visible window, from 0 to rowCount - 1, not an index into items; add topIndex
     * to get the entry.
     */
    private short selectedIndex = 0;
    /**
     * Margin taken off the text clip width: 40 with a pointer, otherwise 9.
     */
    private byte textInset = 0;
    private Vector items = new Vector();
    /**
     * Entry shown in the first row; only onKey changes it, so pointer input never scrolls the
     * window.
     */
    private short topIndex = 0;
    /**
     * Pixel width of the last measured name-plus-count label, compared with boxWidth - 20 to
     * decide whether the label must scroll.
     */
    private short textWidth = 0;
    /**
     * Pixel scroll offset of an over-long selected label; paintItem advances it once per paint and
     * every selection change resets it.
     */
    private byte scrollTick = 0;

    /**
     * 初始化物品列表的展示参数。
     */
    public final void init() {
        // Rows are the font height plus 6 pixels, and 16 more with a pointer: a 12-pixel font
        // gives 18, or 34 with a pointer.
        int lineHeight = (GameUtil.fontHeight + 6);
        textInset = 9;
        if (GameCanvas.usePointer) {
            lineHeight += 16;
            textInset = 40;
        }
        rowHeight = (short) lineHeight;
        // 20 pixels of the box are left out before dividing: boxHeight 200 with lineHeight 34
        // gives 5 rows, and anything above 10 is cut to 10.
        rowCount = (byte) ((boxHeight - 20) / lineHeight);
        if (rowCount > 10) {
            rowCount = 10;
        }
        // Without loaded bags, items stays the empty Vector, so later size checks see zero
        // entries.
        if (GameData.itemBags != null) {
            this.items = GameData.itemBags[0];
        }
    }

    /**
     * 获取当前选中项的索引。
     *
     * @return 当前选中项索引
     */
    public final int getIndex()
    {
        return this.selectedIndex + this.topIndex;
    }

    /**
     * 获取当前选中的物品对象。
     *
     * @return 当前选中的物品对象（若为空则返回 null）
     */
    public final Object getSelection()
    {
        // Returns null when the list is empty or getIndex is not below the size of bag 0;
        // otherwise it returns the entry at topIndex + selectedIndex.
        if (!this.items.isEmpty())
            if ((getIndex() + 1) <= GameData.itemBags[0].size())
                return this.items.elementAt(this.selectedIndex + this.topIndex);
        return null;
    }

    /**
     * 绘制物品列表。
     *
     * @param g 绘制上下文
     */
    public final void paint(Graphics g) {
        paintAt(g, boxX, boxY);
    }

    /**
     * 在指定坐标绘制物品列表。
     *
     * @param g 绘制上下文
     * @param x 列表左上角 x 坐标
     * @param y 列表左上角 y 坐标
     */
    public final void paintAt(Graphics g, short x, short y)
    {
        // Rebinding on every paint makes the list show whatever Vector bag 0 holds at the time.
        if (GameData.itemBags != null)
            this.items = GameData.itemBags[0];
        // The selected row is skipped here and drawn last, so its text lies above the highlight
        // bar.
        for (int i = 0; i < this.rowCount; ++i) {
            if (i != this.selectedIndex)
                paintItem(g, i, x, y);
        }
        // The highlight pulses: in frames 5 to 9 of every 10 it uses a bar one pixel larger on
        // each side than in frames 0 to 4.
        if ((GameCanvas.frameCount % 10) > 4)
            GraphicsUtil.fillBevelRect(g, x + 7, (y + 9 + (this.rowHeight * this.selectedIndex)), (this.boxWidth - 11 - 6 + 2), (this.rowHeight + 4), 11993200);
        else {
            GraphicsUtil.fillBevelRect(g, x + 8, (y + 10 + (this.rowHeight * this.selectedIndex)), (this.boxWidth - 13 - 6 + 2), (this.rowHeight + 2), 11993200);
        }

        paintItem(g, this.selectedIndex, x, y);

        if (this.listScrollBar != null)
            this.listScrollBar.paint(g);
    }

    /**
     * 绘制单个物品项。
     *
     * @param g        绘制上下文
     * @param rowIndex 当前项在列表中的索引
     * @param baseX    列表绘制起始 x 坐标
     * @param baseY    列表绘制起始 y 坐标
     */
    private void paintItem(Graphics g, int rowIndex, int baseX, int baseY)
    {
        int rowsTop = baseY + 12;
        // Every row, filled or not, gets a background bar starting 12 pixels below the list's top.
        GraphicsUtil.fillBevelRect(g, baseX + 10, rowsTop + (this.rowHeight * rowIndex), this.boxWidth - 6 - 11 - 5, this.rowHeight - 2, 0x3B2224);

        // Rows past the end of the list keep only their background.
        if ((this.items != null) && ((rowIndex + this.topIndex) < this.items.size())) {
            ItemSlot info = (ItemSlot)this.items.elementAt(rowIndex + this.topIndex);
            // A count of exactly 1 shows the bare name, centred in the row.
            if (info.count == 1) {
                GraphicsUtil.drawTextOutline(g, info.getName(), (baseX + this.boxWidth / 2 - GameUtil.stringWidth(info.getName()) / 2), (rowsTop + 3 + this.rowHeight * rowIndex), this.boxWidth - 20, this.rowHeight - 2, 16777215, baseX + 13, (rowsTop + 3 + this.rowHeight * rowIndex), this.boxWidth - 6 - 11 - this.textInset, this.rowHeight - 2);
            }
            else
            {
                // Other counts append "x" and the count, so a count of 3 shows the name followed
                // by x3.
                this.textWidth = (short)GameUtil.font.stringWidth(info.getName() + "x" + info.count);
                String s = info.getName() + "x" + info.count;
                // Labels narrower than boxWidth - 20 are centred; wider ones scroll on the
                // selected row or are cut on other rows.
                if (this.textWidth < this.boxWidth - 20)
                    GraphicsUtil.drawTextOutline(g, s, (baseX + this.boxWidth / 2 - GameUtil.stringWidth(s) / 2), (rowsTop + 3 + this.rowHeight * rowIndex), this.boxWidth - 6 - 15, this.rowHeight - 2, 16777215, baseX + 13, (rowsTop + 3 + this.rowHeight * rowIndex), this.boxWidth - 6 - 11, this.rowHeight - 2);
                else if (rowIndex == this.selectedIndex) {
                    // 文本过长时在选中行滚动显示
                    GraphicsUtil.drawTextShadow(g, s, baseX + 13, rowsTop + 3 + this.rowHeight * rowIndex, this.boxWidth - 6 - 15 - this.textInset, this.rowHeight - 2, baseX + 13, rowsTop + 3 + this.rowHeight * rowIndex, this.boxWidth - 6 - 15 - this.textInset, this.rowHeight - 2, 16777215, this.scrollTick);
                    // The scroll runs until textWidth + scrollTick reaches boxWidth + 80 and then
                    // restarts: with boxWidth 200 and textWidth 220, the offsets run from 0 to 59.
                    if (this.textWidth + this.scrollTick < this.boxWidth - 20 + 100)
                        ++this.scrollTick;
                    else
                        this.scrollTick = 0;
                } else {
                    // Over-long labels on unselected rows are drawn from the left edge and cut by
                    // the clip.
                    GraphicsUtil.drawTextOutline(g, info.getName() + "x" + info.count, baseX + 13, rowsTop + 3 + this.rowHeight * rowIndex, this.boxWidth - 6 - 15, this.rowHeight - 2, 16777215, baseX + 13, rowsTop + 3 + this.rowHeight * rowIndex, this.boxWidth - 6 - 20, this.rowHeight - 2);
                }
            }
        }
    }


    /**
     * 处理按键输入。
     *
     * @param action 游戏动作码
     * @param keyCode 键码
     * @return 按键是否被消费
     */
    public final boolean onKey(int action, int keyCode) {
        // Action 13 moves up; at the first row it scrolls the window up by one instead, stopping
        // at entry 0.
        if (action == 13) {
            this.selectedIndex -= 1;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
                if (this.topIndex > 0)
                    this.topIndex -= 1;
            }
        }
        else if (action == 17) {
            // Action 17 moves down; at the last row it scrolls while entries remain below, so
            // rowCount 5 with 8 items lets topIndex reach 3.
            this.selectedIndex += 1;
            if (this.selectedIndex > (this.rowCount - 1)) {
                this.selectedIndex = (short)(this.rowCount - 1);
                if ((this.items != null) && ((this.rowCount + this.topIndex) < this.items.size()))
                    this.topIndex += 1;
            }
        } else if ((action == 18) &&
                (getSelection() != null) && (!this.items
                .isEmpty())) {
            // Action 18 confirms only when an item is selected, forwarding code 1120 and this list
            // to the handler's input.
            handler.input.handleAction(1120, this);
        }

        // Every key restarts the label scroll, so a newly selected label starts from its
        // beginning.
        this.scrollTick = 0;
        return false;
    }

    /**
     * 指针按下事件处理：点击已选中行时确认，否则选中被点击的行。
     *
     * @param x 指针 x 坐标
     * @param y 指针 y 坐标
     * @return 固定返回 false
     */
    public final boolean onPointerPressed(int x, int y) {
        // A 2 by 2 box at the touch point is tested against the list box.
        if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY, this.boxWidth, this.boxHeight))
        {
            // The row is (y - boxY - 12) / rowHeight, matching the 12-pixel offset used when
            // painting; with rowHeight 34, a touch 80 pixels below boxY gives row 2.
            int row = (y - this.boxY - 12) / this.rowHeight;
            // Tapping the row that is already selected is handled like confirm action 18.
            if (this.selectedIndex == row)
                onKey(18, -1);
            else {
                // Otherwise the tapped row becomes selected, clamped to the last visible row,
                // while topIndex stays unchanged.
                this.selectedIndex = (byte)row;
                if (this.selectedIndex > this.rowCount - 1)
                    this.selectedIndex = (byte)(this.rowCount - 1);
            }
            this.scrollTick = 0;
        }

        return false;
    }

    /**
     * 指针释放事件处理，不做任何处理。
     *
     * @param x 指针 x 坐标
     * @param y 指针 y 坐标
     * @return 固定返回 true
     */
    public final boolean onPointerReleased(int x, int y) {
        return true;
    }

    /**
     * 指针拖动事件处理，更新选中索引。
     *
     * @param x 指针 x 坐标
     * @param y 指针 y 坐标
     * @return 事件是否被消费（固定为 true）
     */
    public final boolean onPointerDragged(int x, int y) {
        if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY, this.boxWidth, this.boxHeight))
        {
            // Dragging uses the same row formula and clamp as a press, but it only moves the
            // highlight and never confirms.
            this.selectedIndex = (byte)((y - this.boxY - 12) / this.rowHeight);
            if (this.selectedIndex > this.rowCount - 1)
                this.selectedIndex = (byte)(this.rowCount - 1);
        }
        return true;
    }
}
