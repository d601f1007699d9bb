/*
 * Draws a loading screen with a random tip in a framed text panel and a progress bar beneath it.
 * The first instance loads the tip strings once into a static table that all instances share.
 * start() zeroes GameUtil.loadProgress, marks the screen as loading and calls showTip, which sizes
 * the panel to the view and lays out a new tip. The static advanceProgress moves
 * GameUtil.loadProgress toward GameUtil.loadTarget at a rate set by GameCanvas.frameCount. paint
 * draws the frame and a bar filled in proportion to loadProgress out of 100, then sets painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

public final class LoadingScreen
{
    /**
     * Created on the first showTip and reused on later calls, with new bounds and text each time.
     */
    private TextPanel panel = null;
    private boolean loading = false;
    /**
     * start clears this and paint sets it at its end, so it shows whether paint has run since the
     * last start.
     */
    public boolean painted = false;
    /**
     * Counts start calls since the last reset.
     */
    private short tickCount = 0;
    /**
     * Holds x, y, width and height of the tip panel; it stays null until the first showTip.
     */
    private short[] panelRect = null;
    /**
     * Static, so the table is loaded once and shared by every instance.
     */
    private static String[] tips = null;
    private String currentTip = null;
    
    public LoadingScreen() {
        if (LoadingScreen.tips == null) {
            LoadingScreen.tips = EventDispatcher.loadStringTable("/indexString.dat");
        }
    }
    
    public final synchronized void reset() {
        this.tickCount = 0;
        this.loading = false;
    }
    //摘要：开始加载进程，重置进度并显示新的提示。
    public final synchronized void start() {
        this.painted = false;
        this.loading = true;
        GameUtil.loadProgress = 0;
        ++this.tickCount;
        this.showTip();
    }
    //摘要：显示加载提示文本面板，更新布局和内容。
    public final void showTip() {
        if (this.panelRect == null) {
            this.panelRect = new short[4];
        }
        // The margins are 23 px at the sides and 21 px at the top, and 29 px (19 + 10) is kept
        // below the panel for the bar. For a 240x320 view this gives width 240 - 46 = 194 and
        // height 320 - 21 - 29 = 270.
        this.panelRect[0] = 23;
        this.panelRect[1] = 21;
        this.panelRect[2] = (short)(GameCanvas.viewWidth - (this.panelRect[0] << 1));
        this.panelRect[3] = (short)(GameCanvas.viewHeight - this.panelRect[1] - 19 - 10);
        if (this.panel == null) {
            this.panel = new TextPanel();
        }
        this.panel.setBoundsWithClip(this.panelRect[0], this.panelRect[1], this.panelRect[2], this.panelRect[3], false);
        this.panel.frameType = 4;
        // The remainder of a negative nextInt is negative but smaller in size than the length, so
        // Math.abs gives a valid index. With 5 tips, -7 % 5 = -2, which becomes index 2.
        this.currentTip = LoadingScreen.tips[Math.abs(GameUtil.random.nextInt() % LoadingScreen.tips.length)];
        // This first pass uses -1 as the height only so that the text's height can be read back
        // from bounds[3].
        this.panel.layout(this.currentTip, (byte)3, this.panelRect[0] + 15, this.panelRect[1] + 10, this.panelRect[2] - 30, -1);
        // If the text is taller than the inner area (panel height minus 22), it is laid out again
        // clipped to that height. Otherwise it is centred vertically: with height 270 and text 60,
        // the top is 21 + 10 + 135 - 30 = 136.
        if (this.panel.bounds[3] > this.panelRect[3] - 22) {
            this.panel.layout(this.currentTip, (byte)3, this.panelRect[0] + 15, this.panelRect[1] + 10, this.panelRect[2] - 30, this.panelRect[3] - 22);
        }
        else {
            this.panel.layout(this.currentTip, (byte)3, this.panelRect[0] + 15, this.panelRect[1] + 10 + this.panelRect[3] / 2 - this.panel.bounds[3] / 2, this.panelRect[2] - 30, this.panel.bounds[3]);
        }
    }
    
    public final boolean isLoading() {
        return this.loading;
    }
    //摘要：逐帧推进加载进度，越接近目标推进越慢。
    public static void advanceProgress() {
        // Automatic progress stops once the target reaches 100 or progress has caught up with the
        // target.
        if (GameUtil.loadTarget >= 100) {
            return;
        }
        if (GameUtil.loadProgress >= GameUtil.loadTarget) {
            return;
        }
        // Below half the target, progress gains one per call. Up to two thirds, it gains one every
        // 10th frame, and after that one every 8th frame. With target 60, values 0–29 step every
        // call, 30–39 on every tenth frame and 40–59 on every eighth.
        if (GameUtil.loadProgress < GameUtil.loadTarget / 2) {
            ++GameUtil.loadProgress;
        }
        else if (GameUtil.loadProgress < (GameUtil.loadTarget << 1) / 3) {
            if (GameCanvas.frameCount % 10 == 0) {
                ++GameUtil.loadProgress;
            }
        }
        else if (GameCanvas.frameCount % 8 == 0) {
            ++GameUtil.loadProgress;
        }
    }
    
    public final void paint(final Graphics graphics) {
        GraphicsUtil.fillRectClipped(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 0);
        if (this.panelRect != null) {
            Sprite.drawScript(graphics, GameData.loadBackground(701), this.panelRect[0], this.panelRect[1], this.panelRect[2], this.panelRect[3], 0, null, true);
            GraphicsUtil.fillBevelRect(graphics, this.panelRect[0] + 15, this.panelRect[1] + 11, this.panelRect[2] - 30, this.panelRect[3] - 22, 3875364);
        }
        // The clip is widened to the whole view before the bar is drawn, because the bar lies
        // below the panel rectangle.
        GraphicsUtil.clipRectBounded(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        // The bar starts 5 px below the panel. Four stacked rectangles, each shorter than the
        // last, form its track inside the 29 px reserved by showTip.
        final int barY = this.panelRect[1] + this.panelRect[3] + 5;
        GraphicsUtil.fillRectClipped(graphics, this.panelRect[0] + 7, barY, this.panelRect[2] - 14, 9, 4129583);
        GraphicsUtil.fillRectClipped(graphics, this.panelRect[0] + 7, barY + 1, this.panelRect[2] - 14, 7, 16699163);
        GraphicsUtil.fillRectClipped(graphics, this.panelRect[0] + 6, barY + 2, this.panelRect[2] - 12, 5, 8068897);
        GraphicsUtil.fillRectClipped(graphics, this.panelRect[0] + 7, barY + 3, this.panelRect[2] - 14, 3, 5585212);
        // The track is inset 7 px on each side. With a width of 194, the inner width is 180; at 50
        // % the fill is 90 px and ends at x = 23 + 7 + 90 = 120. It is drawn as three lines on
        // rows 3 to 5 of the bar.
        final int fillWidth = (this.panelRect[2] - 14) * GameUtil.loadProgress / 100;
        final int fillEnd = this.panelRect[0] + 7 + fillWidth;
        GraphicsUtil.drawLine(graphics, this.panelRect[0] + 7, barY + 3, fillEnd, barY + 3, 16457878);
        GraphicsUtil.drawLine(graphics, this.panelRect[0] + 7, barY + 4, fillEnd, barY + 4, 15209316);
        GraphicsUtil.drawLine(graphics, this.panelRect[0] + 7, barY + 5, fillEnd, barY + 5, 13371731);
        // End caps are drawn at the bar's left edge and 9 px in from its right edge.
        GraphicsUtil.drawSprite(graphics, 16, this.panelRect[0], barY);
        GraphicsUtil.drawSprite(graphics, 17, this.panelRect[0] + this.panelRect[2] - 9, barY);
        this.painted = true;
        // The panel text is drawn last, so it sits on top of the frame and the inner box.
        if (graphics != null) {
            this.panel.paint(graphics);
        }
    }
}
