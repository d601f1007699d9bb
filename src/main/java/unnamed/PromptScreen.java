/*
 * Shows a prompt widget of type 9007: a blinking line of info text in a strip near the bottom of
 * the screen, above the HUD. It waits until the key action in params[2] has been seen params[3]
 * times. On the last press it disables and pops itself, sets the HUD to state (1, 16), passes the
 * key code to the canvas, and then runs each entry from params[6] on. A negative entry queues the
 * script of the NPC with the negated id, and any other entry runs as a script command.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;

public final class PromptScreen extends Widget
{
    /**
     * Reads index 2 (the awaited action), 3 (the press count) and 4 (the info text id that also
     * sets the soft keys), plus script entries from index 6 on.
     */
    private short[] params;
    private short remaining;
    public boolean active;
    
    public PromptScreen() {
        this.params = null;
        this.remaining = 1;
        this.active = true;
    }
    //摘要：初始化提示界面，设置按钮和计数。
    public PromptScreen(final short[] params) {
        this.params = null;
        this.remaining = 1;
        this.active = true;
        this.type = 9007;
        this.enabled = true;
        this.params = params;
        // If params[3] is zero or negative, the first matching press finishes the prompt, because
        // the count drops to zero or below at once.
        this.remaining = params[3];
        // Both soft keys are set to 99 only when the text id equals one of the KeyMap alternate
        // soft-key values; otherwise both are 0.
        if (params[4] != KeyMap.leftSoftKeyAlt && params[4] != KeyMap.rightSoftKeyAlt) {
            this.leftSoftKey = 0;
            this.rightSoftKey = 0;
        }
        else {
            this.leftSoftKey = 99;
            this.rightSoftKey = 99;
        }
        this.leftAction = 0;
        this.rightAction = 0;
    }
    
    public final void init() {
    }
    //摘要：始终返回 0。
    public final int getIndex() {
        return 0;
    }
    //摘要：没有可选对象，返回 null。
    public final Object getSelection() {
        return null;
    }
    //摘要：在给定的图形上下文中绘制提示信息和相关元素。
    public final void paint(final Graphics graphics) {
        // Nothing is drawn unless the host's canExit returns true.
        if (!this.handler.host.canExit()) {
            return;
        }
        final String infoText = GameData.getInfoText(this.params[4]);
        final int stringWidth = GameUtil.stringWidth(infoText);
        GraphicsUtil.clipRectBounded(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        // The strip is fontHeight + 2 px tall and sits 53 px plus one font height above the
        // bottom. With a 320 px view and a 12 px font, y = 320 - 53 - 12 = 255.
        GraphicsUtil.drawSpriteFrameSimple(graphics, (short)85, 0, GameCanvas.viewHeight - 51 - 2 - GameUtil.fontHeight, GameCanvas.viewWidth, GameUtil.fontHeight + 2, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        // The text is drawn when frameCount % 10 is 3 to 9 and hidden for 0 to 2, so it shows on 7
        // of every 10 frames.
        if (GameCanvas.frameCount % 10 >= 3) {
            GraphicsUtil.drawTextCentered(graphics, infoText, GameCanvas.viewWidth / 2 - stringWidth / 2, GameCanvas.viewHeight - 51 - 1 - GameUtil.fontHeight, stringWidth, GameUtil.fontHeight, 16721301);
        }
        this.handler.hud.paint(graphics);
    }
    //摘要：处理按键事件，决定是否继续执行操作。
    public final boolean onKey(final int action, final int keyCode) {
        // Any other action returns true at once without counting. A matching press that is not the
        // last returns false.
        if (action != this.params[2]) {
            return true;
        }
        --this.remaining;
        if (this.remaining <= 0) {
            this.enabled = false;
            this.handler.popItem();
            // The HUD is switched to state (1, 16) unless it is already in it.
            if (this.handler.hud.states[0] != 1 || this.handler.hud.states[1] != 16) {
                this.handler.hud.setState((byte)1, (byte)16);
            }
            // The key is sent to the canvas again only after this prompt has been popped from the
            // handler.
            GameCanvas.getInstance().keyPressed(keyCode);
            // Entries run in order. For example, -12 then 40 queues NPC 12's script and then runs
            // command 40.
            for (int i = 6; i < this.params.length; ++i) {
                if (this.params[i] < 0) {
                    ((GameScreen)GameCanvas.getInstance().scene).queueScript(GameData.getNpc(-this.params[i]));
                }
                else {
                    ((GameScreen)GameCanvas.getInstance().scene).runScriptCommand(this.params[i]);
                }
            }
            return true;
        }
        return false;
    }
    //摘要：处理指针按下事件，调用父类方法。
    public final boolean onPointerPressed(final int x, final int y) {
        return super.onPointerPressed(x, y);
    }
    //摘要：处理指针释放事件，调用父类方法。
    public final boolean onPointerReleased(final int x, final int y) {
        return super.onPointerReleased(x, y);
    }
}
