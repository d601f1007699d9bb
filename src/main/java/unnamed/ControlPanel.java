package unnamed;

public final class ControlPanel extends SpriteAnimator {
   private Sprite target;

   public ControlPanel(LevelData animation, Sprite target) {
      super(animation);
      this.target = target;
   }

   public final void jumpTo(int event) {
      this.target.handleEvent(event);
   }

   public final void onStepEnd() {
      this.target.onDispose();
   }

   public final byte getFlip() {
      return this.target.resolveDirection();
   }

   public final void move(int x, int y) {
      this.target.move(x, y);
   }

   public final void setFrame(int key, int value) {
      this.target.sendEvent(value);
   }

   public final void setLocation(int key, int value) {
      this.target.notifyOwner(value);
   }
}
