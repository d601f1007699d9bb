/*
 * A widget whose behaviour depends on the type code passed to its constructor. Types 9001, 9004,
 * 9005 and 9007 size a box listing save slots, and init loads the slot summaries through
 * SaveManager. For 9007, init instead starts loading into the first empty slot, or pushes a dialog
 * if all slots are full. Types 9002, 9003 and 9006 draw text screens or a banner. paint grows the
 * slot box over five frames and then draws the rows with a blinking highlight, while keys and taps
 * move or confirm selectedIndex. A slot counts as empty when its name is null or equals info text
 * 126.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MenuScreen;

public final class SaveSlotScreen extends Widget {
    /**
     * Set to 4 by init and lowered when the box would be taller than the view.
     */
    private short slotCount = 0;
    /**
     * Indexes SaveManager.saveSlots; onKey wraps it and onPointerPressed clamps it to
     * 0..slotCount-1.
     */
    private int selectedIndex = 0;
    /**
     * Frames left in the opening animation, in which the box grows.
     */
    private byte fadeFrames = 0;
    private String title = GameData.getInfoText(124);
    private short labelWidth = (short)GameUtil.font.stringWidth(GameData.getInfoText(125));
    /**
     * Assumes each character is cjkCharWidth wide.
     */
    private int titleWidth = GameUtil.cjkCharWidth * this.title.length();

    public SaveSlotScreen(final int type) {
        this.type = (short)type;
    }

    public final void init() {
        final int type = this.type;
        if (type == 9001 || type == 9004 || type == 9005 || type == 9007) {
            if (type == 9005) {
                this.title = GameData.getInfoText(127);
            }
            else {
                this.title = GameData.getInfoText(124);
            }
            this.titleWidth = GameUtil.cjkCharWidth * this.title.length();
            this.slotCount = 4;
            this.boxWidth = 128;
            // The box is at least 128 px wide and widens to the title width plus 8 px. If that
            // would reach the view width, it spans the whole view. With a 12 px character, a
            // 10-character title needs 128 and stays 128, while a 12-character title gives 152.
            if (this.titleWidth + 8 < GameCanvas.viewWidth) {
                if (this.boxWidth < this.titleWidth + 8) {
                    this.boxWidth = (short)(this.titleWidth + 8);
                }
            }
            else {
                this.boxWidth = GameCanvas.viewWidth;
            }
            // Each slot needs two text lines plus 8 px; four slots plus one title line and 30 px
            // make the box. With a 12 px font: 4 × 32 + 12 + 30 = 170.
            this.boxHeight = (short)(((GameUtil.fontHeight << 1) + 4 + 2 + 2 << 2) + GameUtil.fontHeight + 30);
            if (this.boxHeight > GameCanvas.viewHeight) {
                // If the box is too tall, only as many slots as fit are kept. For a 160 px view
                // with a 12 px font, (160 - 42) / 32 = 3 slots, and the height becomes 96 + 42 =
                // 138.
                this.slotCount = (byte)((GameCanvas.viewHeight - GameUtil.fontHeight - 30) / ((GameUtil.fontHeight << 1) + 4 + 2 + 2));
                this.boxHeight = (short)(((GameUtil.fontHeight << 1) + 4 + 2 + 2) * this.slotCount + GameUtil.fontHeight + 30);
            }
            this.boxX = (short)((GameCanvas.viewWidth - this.boxWidth) / 2);
            this.boxY = (short)((GameCanvas.viewHeight - this.boxHeight) / 2);
            this.fadeFrames = 5;
            if (this.type == 9001) {
                this.leftAction = 1003;
            }
            else if (this.type == 9004) {
                this.leftAction = 1121;
            }
            else if (this.type == 9005) {
                this.leftAction = 1122;
            }
            this.leftSoftKey = 1;
            this.rightAction = 0;
            this.rightSoftKey = 2;
            if (GameData.fontLoaded) {
                // With the font loaded, the space left after 46 px of margins is shared among the
                // slots, less a 2 px gap: (170 - 46) / 4 - 2 = 29. Without it, a row is two lines
                // plus 6 px.
                this.rowHeight = (short)((this.boxHeight - 16 - 16 - 14) / this.slotCount - 2);
            }
            else {
                this.rowHeight = (short)((GameUtil.fontHeight << 1) + 4 + 2);
            }
            this.rowWidth = (short)(this.boxWidth - 16);
            // Fills SaveManager.saveSlots, where [i][0] is the slot name and [i][1] its info line,
            // before any lookup or drawing.
            SaveManager.loadSlotSummary();
            // Only type 9007 goes on to choose a slot automatically.
            if (this.type != 9007) {
                return;
            }
            // 9007：进入第一个空存档位；全部已占用时弹出对话框
            for (int i = 0; i < this.slotCount; ++i) {
                // The first empty slot wins: loading begins and GameScreen.saveSlot is set to that
                // index.
                if (SaveManager.saveSlots[i][0] == null || SaveManager.saveSlots[i][0].equals(GameData.getInfoText(126))) {
                    ((MenuScreen)GameCanvas.getInstance().scene).beginLoading(null);
                    GameScreen.saveSlot = (byte)i;
                    return;
                }
                System.out.println(new StringBuffer().append("i = ").append(i).toString());
            }
            // Reached only when every one of the slotCount slots is occupied; the dialog shows
            // info text 195 with actions 1007 and -2.
            GameCanvas.getInstance().scene.dialog.pushDialog(new String[] { "\u786e\u5b9a", "\u8fd4\u56de" }, GameData.getInfoText(195), new short[] { 1007, -2 });
        }
        else if (this.type == 9002) {
            if (GameData.fontLoaded) {
                this.labelWidth = 78;
            }
            this.leftAction = 1023;
            this.leftSoftKey = 3;
            this.rightAction = 1022;
            this.rightSoftKey = 88;
        }
        else if (this.type == 9003) {
            this.leftAction = 1024;
            this.leftSoftKey = 3;
            this.rightAction = 0;
            this.rightSoftKey = 88;
        }
        else if (this.type == 9006) {
            this.leftSoftKey = 0;
            this.rightSoftKey = 2;
            this.rightAction = 1011;
        }
    }

    public final int getIndex() {
        return this.selectedIndex;
    }

    public final Object getSelection() {
        // Returns a one-element array holding the index for an occupied slot, and null for an
        // empty one.
        final String slotName = SaveManager.saveSlots[this.selectedIndex][0];
        if (slotName != null && !slotName.equals(GameData.getInfoText(126))) {
            return new int[] { this.selectedIndex };
        }
        return null;
    }

    public final void paint(final Graphics graphics) {
        if (this.type == 9001 || this.type == 9004 || this.type == 9005) {
            if (this.fadeFrames > 0) {
                // The box is scaled by (6 - fadeFrames) / 5, from 1/5 up to full size. For a 130
                // px width, the frames give 26, 52, 78, 104 and 130. Each such frame returns
                // before any content is drawn.
                final int scaledWidth = this.boxWidth * (6 - this.fadeFrames) / 5;
                final int scaledHeight = this.boxHeight * (6 - this.fadeFrames) / 5;
                Sprite.drawScript(graphics, GameData.loadBackground(701), (short)((GameCanvas.viewWidth - scaledWidth) / 2), (short)((GameCanvas.viewHeight - scaledHeight) / 2), (short)scaledWidth, (short)scaledHeight, 0, null, true);
                --this.fadeFrames;
                return;
            }
            // The list starts 30 px below the box top with the font loaded, or one line plus 16 px
            // without it.
            int listTop = 30;
            if (!GameData.fontLoaded) {
                listTop = GameUtil.fontHeight + 2 + 14;
            }
            Sprite.drawScript(graphics, GameData.loadBackground(701), this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0, null, true);
            GraphicsUtil.drawTextCentered(graphics, this.title, this.boxX + (this.boxWidth - this.titleWidth) / 2, this.boxY + 14, this.titleWidth, GameUtil.fontHeight + 1, 16026648);
            // Unselected rows are drawn first, then the highlight, then the selected row, so the
            // highlight lies underneath that row.
            for (int i = 0; i < this.slotCount; ++i) {
                if (i != this.selectedIndex) {
                    this.drawSlot(graphics, i, this.boxX + 8, this.boxY + listTop + (this.rowHeight + 2) * i);
                }
            }
            // On frames 5–9 of every 10, the highlight is 1 px larger on each side than on frames
            // 0–4, which makes it pulse.
            if (GameCanvas.frameCount % 10 > 4) {
                GraphicsUtil.fillBevelRect(graphics, this.boxX + 6, this.boxY + listTop - 2 + (this.rowHeight + 2) * this.selectedIndex, this.rowWidth + 4, this.rowHeight + 4, 11993200);
            }
            else {
                GraphicsUtil.fillBevelRect(graphics, this.boxX + 7, this.boxY + listTop - 1 + (this.rowHeight + 2) * this.selectedIndex, this.rowWidth + 2, this.rowHeight + 2, 11993200);
            }
            this.drawSlot(graphics, this.selectedIndex, this.boxX + 8, this.boxY + listTop + (this.rowHeight + 2) * this.selectedIndex);
            // For 9001, each paint resets the left action and soft key from the selected slot:
            // 1004 and 1 when it is occupied, 1003 and 3 when it is empty.
            if (this.type == 9001) {
                final String slotName = SaveManager.saveSlots[this.selectedIndex][0];
                if (slotName != null && !slotName.equals(GameData.getInfoText(126))) {
                    this.leftAction = 1004;
                    this.leftSoftKey = 1;
                }
                else {
                    this.leftAction = 1003;
                    this.leftSoftKey = 3;
                }
                this.handler.hud.paint(graphics);
            }
        }
        else if (this.type == 9002) {
            GraphicsUtil.fillRectClipped(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 0);
            GraphicsUtil.clipRectBounded(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            final String infoText = "\u662f\u5426\u5f00\u542f\u97f3\u4e50?";
            GraphicsUtil.drawText(graphics, infoText, GameCanvas.viewWidth / 2 - GameUtil.stringWidth(infoText) / 2, (GameCanvas.viewHeight - GameUtil.fontHeight) / 2, 15401470);
        }
        else if (this.type == 9003) {
            GraphicsUtil.fillRectClipped(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 0);
            // The text is centred horizontally using labelWidth.
            GraphicsUtil.drawText(graphics, GameData.getInfoText(128), (GameCanvas.viewWidth - this.labelWidth) / 2, (GameCanvas.viewHeight - GameUtil.fontHeight) / 2, 15401470);
        }
        else if (this.type == 9006) {
            // The band is three lines plus 52 px tall and centred on the middle of the view. Two
            // texts share the first line with a 10 px gap, one is centred below them, and a last,
            // wider one sits under that.
            GraphicsUtil.fillBevelRect(graphics, 0, GameCanvas.viewHeight / 2 - (GameUtil.fontHeight + GameUtil.fontHeight / 2 + 5) - 21, GameCanvas.viewWidth, GameUtil.fontHeight * 3 + 10 + 42, 2192743);
            GraphicsUtil.drawTextCentered(graphics, GameData.getInfoText(135), GameCanvas.viewWidth / 2 - 5 - (GameUtil.cjkCharWidth << 2), GameCanvas.viewHeight / 2 - (GameUtil.fontHeight + GameUtil.fontHeight / 2 + 5), GameUtil.cjkCharWidth << 2, GameUtil.fontHeight, 16711935);
            GraphicsUtil.drawTextCentered(graphics, GameData.getInfoText(136), GameCanvas.viewWidth / 2 + 5, GameCanvas.viewHeight / 2 - (GameUtil.fontHeight + GameUtil.fontHeight / 2 + 5), GameUtil.cjkCharWidth << 2, GameUtil.fontHeight, 16711935);
            GraphicsUtil.drawTextCentered(graphics, GameData.getInfoText(137), GameCanvas.viewWidth / 2 - (GameUtil.cjkCharWidth << 1), GameCanvas.viewHeight / 2 - GameUtil.fontHeight / 2, GameUtil.cjkCharWidth << 2, GameUtil.fontHeight, 16711935);
            GraphicsUtil.drawTextCentered(graphics, GameData.getInfoText(138), GameCanvas.viewWidth / 2 - GameUtil.cjkCharWidth * 3, GameCanvas.viewHeight / 2 + (GameUtil.fontHeight / 2 + 5) + 1, GameUtil.cjkCharWidth * 6, GameUtil.fontHeight, 16711935);
        }
    }

    /**
     * Empty slots show info text 129 centred in the row. Occupied slots show the name on the top
     * line, a 1 px rule under it and the info line below. Unselected rows use a dimmer colour pair
     * with an outline.
     */
    private void drawSlot(final Graphics graphics, final int slot, final int x, final int y) {
        GraphicsUtil.fillBevelRect(graphics, x, y, this.rowWidth, this.rowHeight, 3875364);
        final String slotName = SaveManager.saveSlots[slot][0];
        if (slotName == null || slotName.equals(GameData.getInfoText(126))) {
            int outlineColor = 0;
            int textColor = 16773120;
            if (slot != this.selectedIndex) {
                textColor = 6506314;
                outlineColor = 2626838;
            }
            GraphicsUtil.drawTextFrame(graphics, GameData.getInfoText(129), x + (this.rowWidth - GameUtil.cjkCharWidth * GameData.getInfoText(129).length()) / 2, y + (this.rowHeight - GameUtil.fontHeight) / 2, this.rowWidth, this.rowHeight, textColor, outlineColor);
        }
        else {
            int nameColor = 16773120;
            int infoColor = 16777215;
            int outlineColor = 0;
            if (slot != this.selectedIndex) {
                infoColor = (nameColor = 6506314);
                outlineColor = 2626838;
            }
            GraphicsUtil.fillRectClipped(graphics, x + 3, y + 2 + GameUtil.fontHeight, this.rowWidth - 6, 1, 6572107);
            GraphicsUtil.drawTextFrame(graphics, slotName, x + (this.rowWidth - GameUtil.cjkCharWidth * slotName.length()) / 2, y + 1, this.rowWidth, this.rowHeight + 1, nameColor, outlineColor);
            final String slotInfo = SaveManager.saveSlots[slot][1];
            // The info line is centred using font.stringWidth, not a fixed width per character.
            GraphicsUtil.drawTextFrame(graphics, slotInfo, x + (this.rowWidth - GameUtil.font.stringWidth(slotInfo)) / 2, y + 4 + GameUtil.fontHeight, this.rowWidth, this.rowHeight, infoColor, outlineColor);
        }
    }

    public final boolean onPointerPressed(final int x, final int y) {
        // A 2x2 tap rectangle is tested against the box, and the row is (y - boxY - 30) /
        // rowHeight. With boxY 75, rowHeight 29 and y 140, that is 35 / 29 = row 1. Tapping the
        // row that is already selected confirms it through onKey(18); any other row is selected
        // and clamped into range.
        if (GameUtil.rectsOverlap(x, y, 2, 2, this.boxX, this.boxY, this.boxWidth, this.boxHeight)) {
            if (this.selectedIndex == (y - this.boxY - 30) / this.rowHeight) {
                this.onKey(18, -1);
            }
            else {
                this.selectedIndex = (byte)((y - this.boxY - 30) / this.rowHeight);
                if (this.selectedIndex > this.slotCount - 1) {
                    this.selectedIndex = (byte)(this.slotCount - 1);
                }
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
            }
        }
        return true;
    }

    public final boolean onPointerReleased(final int x, final int y) {
        return true;
    }

    public final boolean onPointerDragged(final int x, final int y) {
        return true;
    }

    public final boolean onKey(final int action, final int keyCode) {
        // Action 13 moves up and 17 moves down, both wrapping around. Action 18 confirms: for 9001
        // an occupied slot sends action 1004 straight to the input, and otherwise the left soft
        // key event is dispatched. Every action returns true.
        if (action == 13) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.slotCount - 1;
            }
        }
        else if (action == 17) {
            ++this.selectedIndex;
            if (this.selectedIndex > this.slotCount - 1) {
                this.selectedIndex = 0;
            }
        }
        else if (action == 18) {
            if (this.type == 9001) {
                final String slotName = SaveManager.saveSlots[this.selectedIndex][0];
                if (slotName != null && !slotName.equals(GameData.getInfoText(126))) {
                    System.out.println("!!");
                    this.handler.input.handleAction(1004, this);
                }
                else {
                    this.handler.dispatchEvent(this.leftSoftKey, true);
                }
            }
            else {
                this.handler.dispatchEvent(this.leftSoftKey, true);
            }
        }
        return true;
    }
}
