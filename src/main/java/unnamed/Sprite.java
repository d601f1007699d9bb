/*
 * Holds one animated object: a position and offset, a ControlPanel model built with this sprite as
 * its back-reference, and either an owning BaseScreen or a Unit listener that receives its events.
 * Constructors reset the fields, build the model from a level script or a GameData animation, and
 * call applyFrameDefault so the model starts on the sequence chosen for frame 0. draw renders at x
 * + offsetX, y + offsetY and advances the model, while drawIfVisible only renders. The static
 * drawScript turns arrays of short commands into shapes, text, sprites and nested backgrounds, and
 * scaleCoordinate decodes their coordinates.
 */
package unnamed;

import com.lanmera.BaseScreen;
import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * 精灵控件（Sprite）：承载游戏中的绘制与动画。
 */
public class Sprite {

    /** 精灵动画模型 */
    public SpriteAnimator model;

    /** 精灵坐标 x */
    public short x;

    /** 精灵坐标 y */
    public short y;

    /** 偏移量（横向） */
    public short offsetX;

    /** 偏移量（纵向） */
    public short offsetY;

    public byte layer;

    /** 朝向 */
    public byte direction;

    public byte state;

    public byte scale;

    /** 当前动作编号 */
    public short currentFrame;

    /** 所属界面 */
    public BaseScreen owner;

    /** 动作事件回调 */
    public Unit listener;

    /**
     * Animation entry id; values of 1000 and above skip the icon-table lookups in applyFrame and
     * resolveDirection.
     */
    public short typeId;
    /**
     * Cleared by handleEvent on ending events; draw and drawIfVisible skip the sprite while it is
     * false.
     */
    public boolean visible;

    /** 帧表数据编号 */
    public short spriteId;

    /**
     * Set only by the script constructor, from layerOrState truncated to a byte.
     */
    public byte group;

    /**
     * Set only by the effect constructor, together with effectGroup.
     */
    public byte effectStage;

    public short effectGroup;

    public Object userData;

    /**
     * Defaults to -1 in the field-resetting constructors, while the no-argument constructor leaves
     * it at 0.
     */
    public short tag;

    /**
     * Kind 3 makes an event of 2000 or more go to the owner instead of hiding the sprite when
     * there is no listener.
     */
    public byte kind;

    public short timer;

    public byte mode;


    /**
     * Returns the facing to use: for typeId below 1000 whose icon table has a non-zero byte at
     * index 2, directions 0 and 1 are swapped. All other cases, and any other direction value,
     * return the stored direction unchanged.
     */
    public byte resolveDirection()
    {
        if (this.typeId > 999)
            return this.direction;

        if (GameData.getIconBytes(this.spriteId)[2] == 0)
            return this.direction;

        if (this.direction == 0)
            return 1;
        if (this.direction == 1)
            return 0;
        return this.direction;
    }


    /**
     * 按偏移量调整当前位置。
     *
     * @param dx 横向位移
     * @param dy 纵向位移
     */
    public void move(int dx, int dy) {
        // The compound assignments add in int and narrow back to short, so positions wrap outside
        // the short range.
        x += dx;
        y += dy;
    }


    /**
     * 处理动画帧事件（隐藏自身、转发给 owner 或监听者）。
     *
     * @param event 帧事件类型
     */
    public void handleEvent(int event) {
        // Events 1000 to 1999 end the sprite: it is hidden, then the owner is told, or, if there
        // is no owner, the listener removes it as an effect.
        if (event >= 1000 && event < 2000)
        {
            this.visible = false;
            if (this.owner != null)
                this.owner.onWidgetEvent(this);
            else if (this.listener != null)
                this.listener.removeEffect(this);
        }
        else if (event >= 2000) {
            // Events of 2000 or more: without a listener, kind 3 reports to the owner and other
            // kinds just hide; with a listener, the sprite is removed as an effect but stays
            // visible.
            if (this.listener == null)
            {
                if (this.kind == 3) {
                    this.owner.onWidgetEvent(this);
                } else {
                    this.visible = false;
                }
            } else {
                this.listener.removeEffect(this);
                if (this.currentFrame == 7)  return;
            }
        }
        else
        {
            // Events below 1000 report a finished animation to the listener, or hide the sprite
            // when there is no listener.
            if (this.listener != null) this.listener.onAnimationDone(this); else
            {
                this.visible = false;
            }
        }
    }

    /**
     * Tells the owning screen that this sprite changed; a sprite with only a listener ignores the
     * call.
     */
    public void onStepEnd() {
        if (this.owner != null)
            this.owner.onWidgetChanged(this);
    }

    /**
     * 将事件回传给监听者。
     *
     * @param step 当前动画步
     */
    public void sendEvent(int step) {
        if (this.listener != null)
            this.listener.onFrameEvent(step, this);
    }


    /**
     * 将动画模型的计时值交给监听者处理。
     *
     * @param step 未使用
     */
    public void notifyElapsed(int step) {
        // Ignores step and passes the model's elapsed value instead.
        if (this.listener != null)
            this.listener.onAnimationTick(this.model.elapsed);
    }


    /**
     * Builds a listener-driven sprite from a level script; a null script returns right after the
     * defaults, leaving model, listener and spriteId unset.
     */
    public Sprite(LevelData script, int layerOrState, short spriteId, Unit listener) {
        x = 0;
        y = 0;
        offsetX = 0;
        offsetY = 0;
        layer = 0;
        scale = 1;
        currentFrame = 0;
        this.listener = null;
        visible = true;
        this.spriteId = 0;
        group = 0;
        effectStage = 0;
        effectGroup = 0;
        userData = null;
        tag = -1;
        kind = 0;
        timer = -1;
        mode = 0;
        if (script == null) {
            return;
        }
        // The model receives this sprite so that it can refer back to it.
        this.model = new ControlPanel(script, this);
        // listener and spriteId must be set before applyFrameDefault, because applyFrame reads
        // both and picks the sequence from icon-table index 3 + frame.
        this.listener = listener;
        this.spriteId = spriteId;
        currentFrame = 0;
        group = (byte)layerOrState;
        applyFrameDefault(currentFrame, layerOrState);
        direction = 0;
    }

    /**
     * Builds a screen-owned sprite from animation entry. loops -1 calls stopAnimation, -99 sets
     * loopsLeft to -9999, and values above 1 set action 0 and store the count. 0 and 1 keep the
     * action 0 that applyFrameDefault already set for frame 0.
     */
    public Sprite(int entry, BaseScreen owner, int loops)
    {
        x = 0;
        y = 0;
        offsetX = 0;
        offsetY = 0;
        layer = 0;
        scale = 1;
        currentFrame = 0;
        listener = null;
        visible = true;
        spriteId = 0;
        group = 0;
        effectStage = 0;
        effectGroup = 0;
        userData = null;
        tag = -1;
        kind = 0;
        timer = -1;
        mode = 0;
        // typeId must be set before applyFrameDefault: entries of 1000 or more get sequence 0, and
        // smaller ones read byte 1 of icon table 0, because spriteId is 0 and there is no
        // listener.
        this.typeId = (short)entry;
        this.model = new ControlPanel(GameData.getAnimation(entry, true), this);
        this.owner = owner;
        this.currentFrame = 0;
        applyFrameDefault(this.currentFrame, 0);

        if (loops == -1)
            stopAnimation();
        else if (loops == -99)
            this.model.loopsLeft = -9999;
        else if (loops > 1) {
            if (this.model != null) {
                this.model.setAction((short)0);
            }
            this.model.loopsLeft = loops;
        }

        this.direction = 0;
    }


    /**
     * Same as the three-argument screen constructor, but it also stores spriteKind, which
     * handleEvent checks for kind 3.
     */
    public Sprite(int entry, BaseScreen owner, int loops, byte spriteKind)
    {
        x = 0;
        y = 0;
        offsetX = 0;
        offsetY = 0;
        layer = 0;
        scale = 1;
        currentFrame = 0;
        listener = null;
        visible = true;
        spriteId = 0;
        group = 0;
        effectStage = 0;
        effectGroup = 0;
        userData = null;
        tag = -1;
        kind = 0;
        timer = -1;
        mode = 0;
        this.typeId = (short)entry;
        this.kind = spriteKind;
        this.model = new ControlPanel(GameData.getAnimation(entry, true), this);
        this.owner = owner;
        this.currentFrame = 0;
        applyFrameDefault(this.currentFrame, 0);
        if (loops == -1)
            stopAnimation();
        else if (loops == -99)
            this.model.loopsLeft = -9999;
        else if (loops > 1) {
            if (this.model != null) {
                this.model.setAction((short)0);
            }
            this.model.loopsLeft = loops;
        }

        this.direction = 0;
    }

    /**
     * Builds a listener-driven effect sprite that records its stage and group; loops 1 stops it
     * right after setup, and any other value sets action -9999.
     */
    public Sprite(int entry, Unit listener, byte stage, short groupIndex, int loops)
    {
        x = 0;
        y = 0;
        offsetX = 0;
        offsetY = 0;
        layer = 0;
        scale = 1;
        currentFrame = 0;
        this.listener = null;
        visible = true;
        spriteId = 0;
        group = 0;
        effectStage = 0;
        effectGroup = 0;
        userData = null;
        tag = -1;
        kind = 0;
        timer = -1;
        mode = 0;
        this.typeId = (short)entry;
        this.effectStage = stage;
        this.effectGroup = groupIndex;
        this.model = new ControlPanel(GameData.getAnimationDefault(entry, 1), this);
        // The listener is assigned before applyFrameDefault, so entries below 1000 take their
        // sequence from icon-table index 3 + frame, with byte 16 as the fallback.
        this.listener = listener;

        this.currentFrame = 0;
        applyFrameDefault(this.currentFrame, 0);

        // Returning here keeps the -1 action from stopAnimation; otherwise it would be replaced by
        // -9999.
        if (loops == 1) {
            stopAnimation();
            return;
        }

        if (this.model != null)
            this.model.setAction((short)-9999);
    }

    /**
     * 单帧绘制并推进动画（自身坐标系）。
     *
     * @param g 绘制上下文
     */
    public void draw(Graphics g) {
        // Renders against the full view as clip, then advances the model by one step, so each call
        // moves the animation on once.
        if (!this.visible) return;
        model.render(g, null, this.x + offsetX, this.y + offsetY, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, null);
        model.advance();
    }

    /**
     * 仅绘制当前帧，不推进动画状态。
     *
     * @param g 绘制上下文
     */
    public void drawIfVisible(Graphics g)
    {
        // Use this together with refreshModel when drawing and stepping must happen at different
        // times.
        if (!this.visible) return;

        model.render(g, null, this.x + offsetX, this.y + offsetY, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, null);
    }


    /**
     * 仅推进动画状态，不进行绘制。
     */
    public void refreshModel() {
        model.advance();
    }


    /**
     * 在指定坐标绘制当前动画帧。
     *
     * @param g 绘制上下文
     * @param models 动画图像集合
     * @param drawX 绘制锚点 x
     * @param drawY 绘制锚点 y
     * @param clipX 裁剪区域 x
     * @param clipY 裁剪区域 y
     * @param clipW 裁剪区域宽度
     * @param clipH 裁剪区域高度
     * @param distance 未使用
     * @param variant 未使用
     */
    public void renderAt(Graphics g, short[] models, int drawX, int drawY, int clipX, int clipY, int clipW, int clipH, boolean distance, Sprite variant) {
        // The draw point is shifted left and up by the two itemData values just before index
        // sectionRanges[1], so drawX and drawY are offset by those stored amounts.
        this.model.render(g, models, drawX - model.animData.itemData[model.animData.sectionRanges[1] - 2], drawY - model.animData.itemData[model.animData.sectionRanges[1] - 1], clipX, clipY, clipW, clipH, null);
    }


    /**
     * 获取当前横向坐标。
     *
     * @return 横向坐标
     */
    public int getX() {
        return this.x;
    }

    /**
     * 获取当前纵向坐标。
     *
     * @return 纵向坐标
     */
    public int getY() {
        return this.y;
    }

    public void setX(int value) {
        // The int is narrowed to short, so values outside the short range wrap.
        this.x = (short)value;
    }

    public void setY(int value) {
        this.y = (short)value;
    }


    /**
     * Both offsets are narrowed to short and are added to x and y only at render time.
     */
    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = (short)offsetX;
        this.offsetY = (short)offsetY;
    }


    /**
     * 获取当前偏移量（横向）。
     *
     * @return 偏移量 X
     */
    public int getOffsetX() {
        return this.offsetX;
    }

    /**
     * 获取当前偏移量（纵向）。
     *
     * @return 偏移量 Y
     */
    public int getOffsetY() {
        return this.offsetY;
    }

    /**
     * 设置朝向。
     *
     * @param dirFlag 朝向标志
     */
    public void setDirection(byte dirFlag) {
        this.direction = dirFlag;
    }

    /**
     * 获取当前帧的横向原点坐标。
     *
     * @return 横向原点坐标
     */
    public int getFrameX() {
        // Reads header value 0 of the animation data, which does not depend on currentFrame.
        return this.model.animData.headerData[0];
    }

    /**
     * 获取当前帧的纵向原点坐标。
     *
     * @return 纵向原点坐标
     */
    public int getFrameY() {
        return this.model.animData.headerData[1];
    }

    /**
     * 停止动画循环（动作设为 -1）。
     */
    public void stopAnimation()
    {
        // Does nothing when there is no model, as happens after a null script.
        if (this.model != null)
            this.model.setAction((short)-1);
    }

    /**
     * 设置动作状态。
     *
     * @param state 动作状态（0 与 2 为循环动作）
     */
    public void setState(short state) {
        // Unlike applyFrame, state is used directly as the sequence number, without the icon
        // table; states 0 and 2 get action 0 and every other state gets action -1.
        model.start(state);
        if (state == 0 || state == 2)
            model.setAction((short)0);
        else
            model.setAction((short)-1);

        currentFrame = state;
    }

    /**
     * Selects the sequence for logical frame: for typeId below 1000, listener sprites read
     * icon-table index 3 + frame + offset (byte 16 replaces -1), and others read index frame + 1
     * (0 replaces -1). Types of 1000 and above use sequence 0. For example, frame 1 with offset 2
     * reads index 6. restart calls start, otherwise setSequenceQuiet switches quietly. Frames 0
     * and 2 then get action 0 and others -1.
     */
    public void applyFrame(short frame, int layer, int offset, boolean restart)
    {
        short sequence = 0;
        byte[] frameTable;
        if (this.typeId < 1000) {
            if (this.listener != null) {
                if ((sequence = (frameTable = GameData.getIconBytes(this.spriteId))[3 + frame + offset]) == -1)
                    sequence = frameTable[16];
            }
            else if ((sequence = GameData.getIconBytes(this.spriteId)[frame + 1]) == -1) {
                sequence = 0;
            }

        }

        // The icon lookup has already run, but without a model nothing changes, not even
        // currentFrame.
        if (this.model == null) return;

        if (restart)
            this.model.start(sequence);
        else {
            this.model.setSequenceQuiet(sequence);
        }


        if (frame == 0 || frame == 2)
            this.model.setAction((short)0);
        else
            this.model.setAction((short)-1);

        // currentFrame keeps the logical frame, not the sequence number that was looked up.
        this.currentFrame = frame;
    }

    /**
     * Uses offset 0 and restarts the sequence from its start.
     */
    public void applyFrameDefault(short frame, int layer)
    {
        applyFrame(frame, layer, 0, true);
    }


    /**
     * Leaves every field at the Java defaults (model null, visible false, scale 0, tag and timer
     * 0), unlike the other constructors.
     */
    public Sprite()
    {
    }


    /**
     * 按命令表绘制界面元素（线条、矩形、文本、图片及嵌套背景）。
     */
    public static void drawScript(Graphics g, short[][] commands, short baseX, short baseY, short baseWidth, short baseHeight, int groupLayer, NullWidget slots, boolean scale)
    {
        // Each command is a short array with the opcode at index 0; positions are offsets from
        // baseX and baseY, and many sizes are decoded by scaleCoordinate against baseWidth and
        // baseHeight. Null commands and unknown opcodes are skipped.
        if (commands == null) return;
        int end = commands.length;
        // Passed unchanged to every sprite-drawing call.
        boolean addRef = true;
        Widget container = null;
        if (commands != null) {
            for (int k = 0; k < end; ++k)
            {
                short[] command = commands[k];
                // The origin is reset for each command, because opcode 11 may replace it with a
                // centre-based point for that command only.
                short originX = baseX;
                short originY = baseY;
                if (command != null) {
                    short left;
                    short top;
                    int width;
                    int height;

                    if (container != null) {
                        left = container.left;
                        top = container.top;
                        width = container.width;
                        height = container.height;

                        if (left + width > GameCanvas.viewWidth && (width = GameCanvas.viewWidth - left) < 0) {
                            width = 0;
                        }
                        if (top + height > GameCanvas.viewHeight && (height = GameCanvas.viewHeight - top) < 0) {
                            height = 0;
                        }
                    } else {
                        // Without a container, centre-relative placement and clipping use the
                        // whole view as the region.
                        left = 0;
                        top = 0;
                        width = GameCanvas.viewWidth;
                        height = GameCanvas.viewHeight;
                    }

                    switch (command[0]) {
                        case 0:
                            // Line endpoints use type 1 scaling; command[5] and command[6] are
                            // joined by combineShorts into one colour.
                            GraphicsUtil.drawLine(g, scaleCoordinate(baseWidth, command[1], 1) + originX, scaleCoordinate(baseHeight, command[2], 1) + originY, scaleCoordinate(baseWidth, command[3], 1) + originX, scaleCoordinate(baseHeight, command[4], 1) + originY, ResourceUtil.combineShorts(command[5], command[6]));
                            break;


                        case 1:
                            // Rectangle outline: the position is taken raw and only the width and
                            // height are scaled.
                            GraphicsUtil.drawRect(g, command[1] + originX, command[2] + originY, scaleCoordinate(baseWidth, command[3], 0), scaleCoordinate(baseHeight, command[4], 0), ResourceUtil.combineShorts(command[5], command[6]));
                            break;


                        case 2:
                            // Filled rectangle: the position is scaled with type 0 and the size
                            // with type 1.
                            GraphicsUtil.fillRectClipped(g, scaleCoordinate(baseWidth, command[1], 0) + originX, scaleCoordinate(baseHeight, command[2], 0) + originY, scaleCoordinate(baseWidth, command[3], 1), scaleCoordinate(baseHeight, command[4], 1), ResourceUtil.combineShorts(command[5], command[6]));
                            break;


                        case 3:
                        case 19:
                            GraphicsUtil.fillBevelRect(g, command[1] + originX, command[2] + originY, scaleCoordinate(baseWidth, command[3], 0), scaleCoordinate(baseHeight, command[4], 0), ResourceUtil.combineShorts(command[5], command[6]));
                            break;


                        case 4:
                            // Bevel frame: a second colour comes from command[7] and command[8].
                            GraphicsUtil.drawBevelFrame(g, command[1] + originX, command[2] + originY, scaleCoordinate(baseWidth, command[3], 0), scaleCoordinate(baseHeight, command[4], 0), ResourceUtil.combineShorts(command[5], command[6]), ResourceUtil.combineShorts(command[7], command[8]));
                            break;


                        case 5:
                            // Draws sprite frame command[1] at a scaled position, clipped to the
                            // region and passed the whole command array.
                            GraphicsUtil.drawSpriteFrame(g, command[1], scaleCoordinate(baseWidth, command[2], 0) + originX, scaleCoordinate(baseHeight, command[3], 0) + originY, left, top, width, height, 0, addRef, command);
                            break;


                        case 6:
                        {
                            short textX = command[2];
                            short textY = command[3];
                            // command[1] is an info-text id, not a string index into the command.
                            String text = GameData.getInfoText(command[1]);

                            // 长命令表示文本在区域内居中
                            if (command.length > 8) {
                                textX = (short)((baseWidth - GameUtil.font.stringWidth(text)) / 2);
                                textY = (short)((baseHeight - GameUtil.fontHeight) / 2);
                            }

                            // A negative width or height counts back from the base size: baseWidth
                            // 200 with command[4] = -20 gives 180.
                            GraphicsUtil.drawTextBox(g, text, originX + textX, originY + textY, command[4] < 0 ? baseWidth + command[4] : command[4], command[5] < 0 ? baseHeight + command[5] : command[5], ResourceUtil.combineShorts(command[6], command[7]));
                            break;
                        }


                        case 8:
                            // A fifth value of 0, 1 or 2 moves the widget by the base width, the
                            // base height or both; any other fifth value draws nothing.
                            if (command.length > 4) {
                                if (command[4] == 0) {
                                    GraphicsUtil.drawWidget(g, null, command[2] + baseWidth + originX, command[3] + originY);
                                    break;
                                }

                                if (command[4] == 1) {
                                    GraphicsUtil.drawWidget(g, null, command[2] + originX, command[3] + baseHeight + originY);
                                    break;
                                }
                                if (command[4] == 2) {
                                    GraphicsUtil.drawWidget(g, null, command[2] + baseWidth + originX, command[3] + baseHeight + originY);
                                }
                                break;
                            }

                            GraphicsUtil.drawWidget(g, null, command[2] + originX, command[3] + originY);
                            break;


                        case 9:
                            // Four fills offset from +4 down to +1 paint a stepped shadow first,
                            // and the main rectangle is painted last so that it lies on top.
                            GraphicsUtil.fillRectClipped(g, command[1] + originX + 4, command[2] + originY + 4, command[3], command[4], 15395562);
                            GraphicsUtil.fillRectClipped(g, command[1] + originX + 3, command[2] + originY + 3, command[3], command[4], 13816530);
                            GraphicsUtil.fillRectClipped(g, command[1] + originX + 2, command[2] + originY + 2, command[3], command[4], 11645361);
                            GraphicsUtil.fillRectClipped(g, command[1] + originX + 1, command[2] + originY + 1, command[3], command[4], 8618883);
                            GraphicsUtil.fillRectClipped(g, command[1] + originX, command[2] + originY, command[3], command[4], ResourceUtil.combineShorts(command[5], command[6]));
                            break;


                        case 11:
                        {
                            short offX = command[2];
                            short offY = command[3];
                            int anchor = 0;

                            // 负值按屏幕右/下边缘计算
                            if (offX < 0) {
                                offX = (short)(GameCanvas.viewWidth + offX);
                                // Anchor bit 1 marks an x measured from the right edge, and bit 2
                                // a y measured from the bottom edge.
                                anchor++;
                            }
                            if (offY < 0) {
                                offY = (short)(GameCanvas.viewHeight + offY);
                                anchor += 2;
                            }

                            // 绝对值不小于 1000 时相对区域中心定位
                            if (command[2] <= -1000) {
                                // Example: command[2] = -1010 first becomes viewWidth - 1010 with
                                // anchor 1, then this branch overrides it: in a 240-wide view, x
                                // is 120 - 10 = 110. Both anchor bits are cleared.
                                offX = 0;
                                originX = (short)(left + (width >> 1) - Math.abs(command[2] + 1000));
                                anchor = 0;
                            }
                            else if (command[2] >= 1000) {
                                offX = 0;
                                originX = (short)(left + (width >> 1) + (command[2] - 1000));
                                anchor = 0;
                            }

                            if (command[3] <= -1000) {
                                offY = 0;
                                originY = (short)(top + (height >> 1) - Math.abs(command[3] + 1000));
                                anchor = 0;
                            }
                            else if (command[3] >= 1000) {
                                offY = 0;
                                originY = (short)(top + (height >> 1) + (command[3] - 1000));
                                anchor = 0;
                            }

                            GraphicsUtil.drawSpriteBlock(g, command[1], offX + originX, offY + originY, left, top, width, height, anchor, addRef);
                            break;
                        }

                        case 12:
                        {
                            // Tiled block: each axis is centre-relative at plus or minus 1000 or
                            // beyond, otherwise scaled and offset by the origin; the same point
                            // and size are also passed as the region.
                            int px;
                            if (command[2] <= -1000) {
                                px = (short)(left + (width >> 1) - Math.abs(command[2] + 1000));
                            }
                            else if (command[2] >= 1000) {
                                px = (short)(left + (width >> 1) + (command[2] - 1000));
                            }
                            else {
                                px = scaleCoordinate(baseWidth, command[2], 0) + originX;
                            }

                            int py;
                            if (command[3] <= -1000) {
                                py = (short)(top + (height >> 1) - Math.abs(command[3] + 1000));
                            }
                            else if (command[3] >= 1000) {
                                py = (short)(top + (height >> 1) + (command[3] - 1000));
                            }
                            else {
                                py = scaleCoordinate(baseHeight, command[3], 0) + originY;
                            }

                            short blockWidth = scaleCoordinate(baseWidth, command[4], 0);
                            short blockHeight = scaleCoordinate(baseHeight, command[5], 0);

                            GraphicsUtil.drawSpriteTiled(g, command[1], px, py, px, py, blockWidth, blockHeight, 0, addRef);
                            break;
                        }

                        case 13:
                        case 14:
                            if (command[3] <= -1000) {
                                Math.abs(command[3] + 1000);
                            }
                            if (command[4] <= -1000) {
                                Math.abs(command[4] + 1000);
                            }
                            if (command[0] != 13 && command[0] == 14 && command.length < 8) {
                            }
                            break;


                        // Opcodes 15 to 18 draw background scripts 704, 703, 705 and 709 inside a
                        // box placed like opcode 12, but with unscaled offsets. The box size
                        // becomes the base size of the nested commands, so their encoded values
                        // resolve inside it.
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        {
                            short px;
                            if (command[1] <= -1000) {
                                px = (short)(left + (width >> 1) - Math.abs(command[1] + 1000));
                            }
                            else if (command[1] >= 1000) {
                                px = (short)(left + (width >> 1) + (command[1] - 1000));
                            }
                            else {
                                px = (short)(command[1] + originX);
                            }

                            short py;
                            if (command[2] <= -1000) {
                                py = (short)(top + (height >> 1) - Math.abs(command[2] + 1000));
                            }
                            else if (command[2] >= 1000) {
                                py = (short)(top + (height >> 1) + (command[2] - 1000));
                            }
                            else {
                                py = (short)(command[2] + originY);
                            }

                            short boxWidth;
                            // Only opcode 16 scales its width with type 1.
                            if (command[0] == 16) {
                                boxWidth = scaleCoordinate(baseWidth, command[3], 1);
                            }
                            else {
                                boxWidth = scaleCoordinate(baseWidth, command[3], 0);
                            }

                            short boxHeight = scaleCoordinate(baseHeight, command[4], 0);

                            if (command[0] == 15) {
                                drawScript(g, GameData.loadBackground(704), px, py, boxWidth, boxHeight, 0, null, true);
                                ImageSlot image;
                                if (GameCanvas.usePointer && container != null
                                        && (image = GameData.getSpriteImage((short)28)) != null) {
                                    GraphicsUtil.drawImageRegion(g, image, px + boxWidth - 31, py, 0, 0, 31, 16, (byte)0, 0);
                                }
                                break;
                            }
                            if (command[0] == 16) {
                                drawScript(g, GameData.loadBackground(703), px, py, boxWidth, boxHeight, 0, null, true);
                                break;
                            }
                            if (command[0] == 17) {
                                drawScript(g, GameData.loadBackground(705), px, py, boxWidth, boxHeight, 0, null, true);
                                break;
                            }
                            if (command[0] == 18) {
                                drawScript(g, GameData.loadBackground(709), px, py, boxWidth, boxHeight, 0, null, true);
                            }
                            break;
                        }

                        case 20:
                            // Opcodes 20 and 21 both draw the bevelled variant of opcode 2, with
                            // the same scaling.
                            GraphicsUtil.fillBevelRect(g, scaleCoordinate(baseWidth, command[1], 0) + originX, scaleCoordinate(baseHeight, command[2], 0) + originY, scaleCoordinate(baseWidth, command[3], 1), scaleCoordinate(baseHeight, command[4], 1), ResourceUtil.combineShorts(command[5], command[6]));
                            break;

                        case 21:
                            GraphicsUtil.fillBevelRect(g, scaleCoordinate(baseWidth, command[1], 0) + originX, scaleCoordinate(baseHeight, command[2], 0) + originY, scaleCoordinate(baseWidth, command[3], 1), scaleCoordinate(baseHeight, command[4], 1), ResourceUtil.combineShorts(command[5], command[6]));
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * 根据基准尺寸和缩放命令计算坐标位置。
     *
     * @param baseSize UI 基准尺寸（宽或高）
     * @param scaleCommand 缩放命令（比例、相对中心或相对边缘的值）
     * @param type 附加偏移；大于 0 时命令值 0 也按正向值处理
     * @return 计算后的坐标值（short）
     */
    public static short scaleCoordinate(short baseSize, short scaleCommand, int type) {
        // Values above the threshold are measured from the start or the middle, and the others
        // from the end or the middle.
        int threshold = -1;
        // With type above 0 the threshold rises to 0, so a command of 0 counts from the end: base
        // 240 with type 1 gives 241, while type 0 gives 0.
        if (type > 0) {
            threshold = 0;
        }

        if (scaleCommand > 10000) {
            // 比例 + 相对值：千位以上十位为除数、个位为乘数，低三位为附加值
            int percent = scaleCommand / 1000;
            // Example: baseSize 240 with 21005 gives 21, so 240 / 2 * 1 + 5 = 125.
            return (short)((baseSize / (percent / 10)) * (percent % 10) + scaleCommand % 1000);
        } else if (scaleCommand > threshold) {
            // 1001 to 10000 offset from the middle: 240 with 1010 and type 0 gives 130. Smaller
            // values subtract type, so 50 with type 1 gives 49.
            if (scaleCommand > 1000) {
                // 相对中心的正向偏移
                return (short)(baseSize / 2 + (scaleCommand - 1000) + type);
            } else {
                // 直接相对值
                return (short)(scaleCommand - type);
            }
        } else {
            // Below -1000 counts back from the middle, so 240 with -1010 gives 110; otherwise it
            // counts from the end, so -20 gives 220 plus type.
            if (scaleCommand < -1000) {
                // 相对中心的反向偏移
                return (short)(baseSize / 2 + (scaleCommand + 1000) + type);
            } else {
                // 相对末端的反向值
                return (short)(baseSize + scaleCommand + type);
            }
        }
    }
}
