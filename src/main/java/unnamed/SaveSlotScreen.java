package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MenuScreen;

public final class SaveSlotScreen extends Widget {
    private short slotCount = 0;
    private int selectedIndex = 0;
    private byte fadeFrames = 0;
    private String title = GameData.getInfoText(124);
    private short labelWidth = (short)GameUtil.font.stringWidth(GameData.getInfoText(125));
    private int titleWidth = GameUtil.cjkCharWidth * this.title.length();

    public SaveSlotScreen(final int type) {
        new Vector<Object>();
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
            this.spacing = 128;
            if (this.titleWidth + 8 < GameCanvas.viewWidth) {
                if (this.spacing < this.titleWidth + 8) {
                    this.spacing = (short)(this.titleWidth + 8);
                }
            }
            else {
                this.spacing = GameCanvas.viewWidth;
            }
            this.offset = (short)(((GameUtil.fontHeight << 1) + 4 + 2 + 2 << 2) + GameUtil.fontHeight + 30);
            if (this.offset > GameCanvas.viewHeight) {
                this.slotCount = (byte)((GameCanvas.viewHeight - GameUtil.fontHeight - 30) / ((GameUtil.fontHeight << 1) + 4 + 2 + 2));
                this.offset = (short)(((GameUtil.fontHeight << 1) + 4 + 2 + 2) * this.slotCount + GameUtil.fontHeight + 30);
            }
            this.margin = (short)((GameCanvas.viewWidth - this.spacing) / 2);
            this.padding = (short)((GameCanvas.viewHeight - this.offset) / 2);
            this.fadeFrames = 5;
            if (this.type == 9001) {
                this.originX = 1003;
            }
            else if (this.type == 9004) {
                this.originX = 1121;
            }
            else if (this.type == 9005) {
                this.originX = 1122;
            }
            this.initialIndex = 1;
            this.originY = 0;
            this.initialCount = 2;
            if (GameData.fontLoaded) {
                this.alignment = (short)((this.offset - 16 - 16 - 14) / this.slotCount - 2);
            }
            else {
                this.alignment = (short)((GameUtil.fontHeight << 1) + 4 + 2);
            }
            this.anchor = (short)(this.spacing - 16);
            SaveManager.loadSlotSummary();
            if (this.type != 9007) {
                return;
            }
            // 9007：进入第一个空存档位；全部已占用时弹出对话框
            for (int i = 0; i < this.slotCount; ++i) {
                if (SaveManager.saveSlots[i][0] == null || SaveManager.saveSlots[i][0].equals(GameData.getInfoText(126))) {
                    ((MenuScreen)GameCanvas.getInstance().scene).beginLoading((GameScreen)null);
                    GameScreen.saveSlot = (byte)i;
                    return;
                }
                System.out.println(new StringBuffer().append("i = ").append(i).toString());
            }
            final StringBuffer sb = new StringBuffer();
            sb.append(GameData.getInfoText(195));
            ((MenuScreen)GameCanvas.getInstance().scene).dialog.pushDialog(new String[] { "\u786e\u5b9a", "\u8fd4\u56de" }, sb.toString(), new short[] { 1007, -2 });
        }
        else if (this.type == 9002) {
            if (GameData.fontLoaded) {
                this.labelWidth = 78;
            }
            this.originX = 1023;
            this.initialIndex = 3;
            this.originY = 1022;
            this.initialCount = 88;
        }
        else if (this.type == 9003) {
            this.originX = 1024;
            this.initialIndex = 3;
            this.originY = 0;
            this.initialCount = 88;
        }
        else if (this.type == 9006) {
            this.initialIndex = 0;
            this.initialCount = 2;
            this.originY = 1011;
        }
    }

    public final int getIndex() {
        return this.selectedIndex;
    }

    public final Object getSelection() {
        final String slotName = SaveManager.saveSlots[this.selectedIndex][0];
        if (slotName != null && !slotName.equals(GameData.getInfoText(126))) {
            return new int[] { this.selectedIndex };
        }
        return null;
    }

    public final void paint(final Graphics graphics) {
        if (this.type == 9001 || this.type == 9004 || this.type == 9005) {
            if (this.fadeFrames > 0) {
                final int scaledWidth = this.spacing * (6 - this.fadeFrames) / 5;
                final int scaledHeight = this.offset * (6 - this.fadeFrames) / 5;
                Sprite.drawScript(graphics, GameData.loadBackground(701), (short)((GameCanvas.viewWidth - scaledWidth) / 2), (short)((GameCanvas.viewHeight - scaledHeight) / 2), (short)scaledWidth, (short)scaledHeight, 0, null, true);
                --this.fadeFrames;
                return;
            }
            int listTop = 30;
            if (!GameData.fontLoaded) {
                listTop = GameUtil.fontHeight + 2 + 14;
            }
            Sprite.drawScript(graphics, GameData.loadBackground(701), this.margin, this.padding, this.spacing, this.offset, 0, null, true);
            GraphicsUtil.drawTextCentered(graphics, this.title, this.margin + (this.spacing - this.titleWidth) / 2, this.padding + 14, this.titleWidth, GameUtil.fontHeight + 1, 16026648);
            for (int i = 0; i < this.slotCount; ++i) {
                if (i != this.selectedIndex) {
                    this.drawSlot(graphics, i, this.margin + 8, this.padding + listTop + (this.alignment + 2) * i);
                }
            }
            if (GameCanvas.frameCount % 10 > 4) {
                GraphicsUtil.fillBevelRect(graphics, this.margin + 6, this.padding + listTop - 2 + (this.alignment + 2) * this.selectedIndex, this.anchor + 4, this.alignment + 4, 11993200);
            }
            else {
                GraphicsUtil.fillBevelRect(graphics, this.margin + 7, this.padding + listTop - 1 + (this.alignment + 2) * this.selectedIndex, this.anchor + 2, this.alignment + 2, 11993200);
            }
            this.drawSlot(graphics, this.selectedIndex, this.margin + 8, this.padding + listTop + (this.alignment + 2) * this.selectedIndex);
            if (this.type == 9001) {
                final String slotName = SaveManager.saveSlots[this.selectedIndex][0];
                if (slotName != null && !slotName.equals(GameData.getInfoText(126))) {
                    this.originX = 1004;
                    this.initialIndex = 1;
                }
                else {
                    this.originX = 1003;
                    this.initialIndex = 3;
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
            GraphicsUtil.drawText(graphics, GameData.getInfoText(128), (GameCanvas.viewWidth - this.labelWidth) / 2, (GameCanvas.viewHeight - GameUtil.fontHeight) / 2, 15401470);
        }
        else if (this.type == 9006) {
            GraphicsUtil.fillBevelRect(graphics, 0, GameCanvas.viewHeight / 2 - (GameUtil.fontHeight + GameUtil.fontHeight / 2 + 5) - 21, GameCanvas.viewWidth, GameUtil.fontHeight * 3 + 10 + 42, 2192743);
            GraphicsUtil.drawTextCentered(graphics, GameData.getInfoText(135), GameCanvas.viewWidth / 2 - 5 - (GameUtil.cjkCharWidth << 2), GameCanvas.viewHeight / 2 - (GameUtil.fontHeight + GameUtil.fontHeight / 2 + 5), GameUtil.cjkCharWidth << 2, GameUtil.fontHeight, 16711935);
            GraphicsUtil.drawTextCentered(graphics, GameData.getInfoText(136), GameCanvas.viewWidth / 2 + 5, GameCanvas.viewHeight / 2 - (GameUtil.fontHeight + GameUtil.fontHeight / 2 + 5), GameUtil.cjkCharWidth << 2, GameUtil.fontHeight, 16711935);
            GraphicsUtil.drawTextCentered(graphics, GameData.getInfoText(137), GameCanvas.viewWidth / 2 - (GameUtil.cjkCharWidth << 1), GameCanvas.viewHeight / 2 - GameUtil.fontHeight / 2, GameUtil.cjkCharWidth << 2, GameUtil.fontHeight, 16711935);
            GraphicsUtil.drawTextCentered(graphics, GameData.getInfoText(138), GameCanvas.viewWidth / 2 - GameUtil.cjkCharWidth * 3, GameCanvas.viewHeight / 2 + (GameUtil.fontHeight / 2 + 5) + 1, GameUtil.cjkCharWidth * 6, GameUtil.fontHeight, 16711935);
        }
    }

    private void drawSlot(final Graphics graphics, final int slot, final int x, final int y) {
        GraphicsUtil.fillBevelRect(graphics, x, y, this.anchor, this.alignment, 3875364);
        final String slotName = SaveManager.saveSlots[slot][0];
        if (slotName == null || slotName.equals(GameData.getInfoText(126))) {
            int outlineColor = 0;
            int textColor = 16773120;
            if (slot != this.selectedIndex) {
                textColor = 6506314;
                outlineColor = 2626838;
            }
            GraphicsUtil.drawTextFrame(graphics, GameData.getInfoText(129), x + (this.anchor - GameUtil.cjkCharWidth * GameData.getInfoText(129).length()) / 2, y + (this.alignment - GameUtil.fontHeight) / 2, this.anchor, this.alignment, textColor, outlineColor);
        }
        else {
            int nameColor = 16773120;
            int infoColor = 16777215;
            int outlineColor = 0;
            if (slot != this.selectedIndex) {
                infoColor = (nameColor = 6506314);
                outlineColor = 2626838;
            }
            GraphicsUtil.fillRectClipped(graphics, x + 3, y + 2 + GameUtil.fontHeight, this.anchor - 6, 1, 6572107);
            GraphicsUtil.drawTextFrame(graphics, slotName, x + (this.anchor - GameUtil.cjkCharWidth * slotName.length()) / 2, y + 1, this.anchor, this.alignment + 1, nameColor, outlineColor);
            final String slotInfo = SaveManager.saveSlots[slot][1];
            GraphicsUtil.drawTextFrame(graphics, slotInfo, x + (this.anchor - GameUtil.font.stringWidth(slotInfo)) / 2, y + 4 + GameUtil.fontHeight, this.anchor, this.alignment, infoColor, outlineColor);
        }
    }

    public final boolean onPointerPressed(final int x, final int y) {
        if (GameUtil.rectsOverlap(x, y, 2, 2, this.margin, this.padding, this.spacing, this.offset)) {
            if (this.selectedIndex == (y - this.padding - 30) / this.alignment) {
                this.onKey(18, -1);
            }
            else {
                this.selectedIndex = (byte)((y - this.padding - 30) / this.alignment);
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
                    this.handler.dispatchEvent(this.initialIndex, true);
                }
            }
            else {
                this.handler.dispatchEvent(this.initialIndex, true);
            }
        }
        return true;
    }
}
