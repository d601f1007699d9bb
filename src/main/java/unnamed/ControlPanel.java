/*
 * Forwards the animation callbacks it overrides to the target Sprite, so the sprite reacts to its
 * own animation events, moves and facing.
 */
package unnamed;

public final class ControlPanel extends SpriteAnimator {
   private Sprite target;

   public ControlPanel(LevelData animation, Sprite target) {
      super(animation);
      this.target = target;
   }

   public final void onAnimationEnd(int event) {
      this.target.handleEvent(event);
   }

   public final void onStepEnd() {
      this.target.onStepEnd();
   }

   public final byte getFlip() {
      return this.target.resolveDirection();
   }

   public final void move(int x, int y) {
      this.target.move(x, y);
   }

   /**
    * spriteKey is ignored, and only step reaches the sprite.
    */
   public final void onFrameEnd(int spriteKey, int step) {
      this.target.sendEvent(step);
   }

   public final void onAdvance(int spriteKey, int step) {
      this.target.notifyElapsed(step);
   }
}
