/*
 * Holds the combat, movement and drawing state of one actor in the world, from the player and
 * soldiers to dropped pickups, and runs it every frame. The game loop calls update() for knockback
 * sliding, effect hit frames and buff timers, paint() for sprite, effects, bars and the shared
 * cast countdown, and processInput() for walking and combo attacks, while the sprite calls back
 * into onFrameEvent, onAnimationTick and onAnimationDone for hits, projectiles, death and drops.
 * Damage flows from calcDamage into takeDamage, a critical hit travelling as its amount plus
 * 100000000. recalcStats folds the buffs Vector over the base arrays attrs, levelStats and
 * extraStats through applyBuffKeys, so the base values must be in place before buffs are applied.
 * The static pending item, its timer and the last input frame are shared by all instances, and the
 * cast countdown advances only in the player's paint.
 */
package unnamed;

import com.lanmera.BaseScreen;
import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit {

  /**
   * RecordEntry skill records; gainExp scans them from index 2 on and unlocks the entries whose
   * level column matches a new level.
   */
  public Vector skills = null;
  /**
   * Current hit and mana points; addHp, applyBuffHeal, healPercent and recalcStats keep them at or
   * below maxHp and maxMp.
   */
  public int hp = 0;
  public int mp = 0;
  /**
   * Attack roll bounds: calcDamage and addBuff draw uniformly from minAttack to maxAttack
   * inclusive. recalcStats overwrites both from attrs whenever a buffs list exists.
   */
  public int minAttack = 10;
  public int maxAttack = 100;
  /**
   * Cuts incoming hits by defense*100/GameUtil.defenseScale percent; a defense of 0 makes
   * calcDamage return 1 for every hit against this unit.
   */
  public int defense;
  /**
   * Base percent chance of a critical hit, raised in calcDamage by critCounter.
   */
  public short critChance = 30;
  /**
   * Walking step in pixels before acceleration; moveStep adds speedGain/100 and caps the sum at
   * maxSpeed.
   */
  public short speed = 6;
  /**
   * Percent chance that this unit's hits put the target into animation 4; handed to takeDamage as
   * its stunChance argument.
   */
  public byte stunChance = 100;
  /**
   * Percent chance, read from the player for combo code 52, of throwing a struck foe into
   * animation 5.
   */
  public byte knockChance = 0;
  /**
   * Base minimum attack, maximum attack and defense, written through setStat indices 0 to 2 and
   * read by recalcStats.
   */
  public int[] attrs = new int[3];
  /**
   * Base crit chance, speed, speed gain and maximum speed, written through setStat indices 10 to
   * 13.
   */
  public short[] levelStats = new short[4];
  /**
   * Base stun and knock chances, written through setStat indices 20 and 21.
   */
  public byte[] extraStats = new byte[2];
  public int maxHp = 0;
  public int maxMp = 0;
  public short maxSpeed = 8;
  /**
   * Non-critical rolls since the last critical; each one adds a percent point to the next crit
   * chance, and a critical resets it to 0.
   */
  private byte critCounter = 0;
  /**
   * Acceleration accumulator in hundredths of a pixel; it is cleared whenever the unit drops back
   * to animation 0.
   */
  public short speedGain = 0;
  public short level = 1;
  /**
   * Total hp actually lost, with overkill taken back out on death; cleared when the death
   * animation ends.
   */
  public int damageTaken = 0;
  public int typeId;
  public short unitId = 0;
  /**
   * Actor category code: 3 and 4 can be struck by the player's combo, 3 also gets the ally marker
   * and hp bar, 10 is a pickup collected on contact, 2 speaks in bubbles, and 11 is only reported
   * by checkContacts.
   */
  public byte kind = 0;
  public short spriteId = 2;
  public byte camp = 0;
  public byte team = 0;
  /**
   * growth[0] is added to speedGain on every moveStep and is a soldier's top speed while it has no
   * lastAttacker; growth[1] is its top speed once it has one.
   */
  public byte[] growth = {10, 10, 10, 10, 10, 10};
  /**
   * skillLevels[3] serves as reach and depth of the strike a unit makes after being stuck for more
   * than 50 moves.
   */
  public short[] skillLevels = new short[4];
  /**
   * Set to 0 whenever a stun, a first combo stage or a combo advance starts.
   */
  public long cooldownTime = 0L;
  /**
   * Combo progress: [0] is the playing stage, [1] the stage queued by the attack key (-1 for none)
   * and [2] the stage limit; onFrameEvent moves [0] to [1] inside the playing stage's frame
   * window.
   */
  public byte[] comboState = newComboState();
  public int mapIndex = 0;
  /**
   * Sprite part set; parts[0] is the group used whenever this unit restarts an animation, and the
   * whole array goes to renderAt.
   */
  private short[] parts = {0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
  public Sprite sprite = null;
  /**
   * Units holding 1 here are the ones struck when a blocked unit loses patience in handleKey.
   */
  public byte blocking = 0;
  /**
   * Last seven damage values, newest at index 0, padded with 1000000000 as an empty marker; paint
   * drops the array when no slot differs from the marker, and both paint and takeDamage lock on
   * it.
   */
  public int[] hitQueue = null;
  /**
   * 0 while alive, 1 from the moment hp reaches 0 in takeDamage, 2 after death animation 3 has
   * finished.
   */
  public byte dead = 0;
  public int exp = 0;
  /**
   * Set to the player when the player hits this unit, and by the combo code; moveStep and
   * onAnimationTick read it.
   */
  public Unit lastAttacker = null;
  /**
   * Effect sprites owned by this unit, at most one per typeId because createEffect refuses
   * duplicates; created on first use.
   */
  public Vector effects = null;
  public Unit foe = null;
  /**
   * Detour direction chosen by updateFacing while a move is blocked, or -1 when walking straight;
   * defaultFacing is the detour for moves not made from a key.
   */
  private byte nextFacing = -1;
  private byte defaultFacing = -1;
  /**
   * Position a summoned unit was placed at; effect action 11 shifts spawnX and moves the unit
   * there.
   */
  public short spawnX = 0;
  public short spawnY = 0;
  public short homeX = 0;
  public short homeY = 0;
  public boolean visible = true;
  /**
   * Pairs of x and y pixel shifts indexed by the elapsed frame of animation 5; update slides the
   * unit by the x value and paint moves the drawing by the y value.
   */
  public short[] frameOffsets = null;
  /**
   * Image drawn at the unit's feet during animation 5; -1 turns it off.
   */
  public short imageId = 0;
  public short[][] skillTable = new short[2][0];
  /**
   * When set, onAnimationTick launches projectiles at frames eventFrames[2] and eventFrames[12],
   * and onFrameEvent skips its melee logic.
   */
  public short[] eventFrames = null;
  /**
   * Effect id handed to the next secondary projectile and then cleared, so it fires once.
   */
  public short pendingEffect = 0;
  /**
   * Script id queued once when another unit's checkContacts touches this one, then zeroed.
   */
  public short dialogId = 0;
  public Unit target = null;
  /**
   * One more than the drop table row used by onAnimationDone; above 1 it also lets a soldier knock
   * the player when its animation 5 ends.
   */
  public byte tier = 1;
  /**
   * On a defeated enemy, the points gainExp hands to the player; on the player, progress toward
   * the next level.
   */
  public int experience = 0;
  /**
   * 0 gives the area knock a 20 percent chance, any other value 50 percent.
   */
  public byte bossType = 0;
  public short attackInterval = 30;
  public short stunTime = 0;
  public short slowTime = 0;
  public short poisonTime = 0;
  public short silenceTime = 0;
  /**
   * Frame time at which the death animation ended, or -1 before that; the -1 test makes the drop
   * roll run once per death.
   */
  public long deathTime = -1L;
  public short reviveDelay = 0;
  public byte aiState = 0;
  /**
   * A buff with column 28 equal to 1 recruits this unit to the player's team only while this is 1.
   */
  public byte canRecruit = 0;
  /**
   * Active UnitData buffs, locked while changed; addBuff puts buffs whose column 7 is 1 at the
   * front.
   */
  public Vector buffs = null;
  /**
   * Frame number of the last input the player accepted; static, so every unit shares it, but only
   * the player's processInput writes it.
   */
  private static int lastInputFrame = 0;
  private Sprite selectedEffect = null;
  public short missCount = 0;
  public short wanderStep = 0;
  public short hpRegen = 0;
  public short mpRegen = 0;
  public long lastActTime = 0L;
  /**
   * Cleared by a combo frame with extraTable code 51 and set again by frame events outside the
   * combat animations; moveStep returns 0 for the player while it is false.
   */
  public boolean canAct = true;
  /**
   * Recomputed by recalcStats from SILENCE_KEYS; while true, handleKey swallows every action.
   */
  public boolean silenced = false;
  /**
   * AttackData labels rising over the unit; addFloatText always adds to the player's list.
   */
  private Vector floatingTexts = null;
  /**
   * Entries released by flushActions.
   */
  public Vector pendingList = null;
  private Vector queuedActions = null;
  /**
   * Frames a summoned unit should last, or -1; here only summonUnits sets it.
   */
  public short lifetime = -1;
  public boolean showBubble = false;
  public TextPanel bubble = new TextPanel();
  /**
   * Frames the speech bubble stays up; update counts it down to 0 and then hides the bubble, and
   * checkContacts drives it negative to pace the next line.
   */
  public short bubbleTime = 0;
  /**
   * Consecutive moves that checkMove reported as 2; past 50 the unit strikes nearby blockers.
   */
  private short stuckCount = 0;
  public Unit rival = null;
  /**
   * Item or skill waiting out its cast time, an ItemSlot or a RecordEntry. The player's paint
   * lowers pendingItemTime by one per frame and applies the entry at 1 or less; pendingItemUser
   * decides how a skill row is resolved.
   */
  public static Object pendingItem = null;
  public static long pendingItemTime = 0L;
  public static Unit pendingItemUser = null;
  public short attackChance = 0;
  public short skillLine = -1;
  /**
   * Keeps the death menu from being added again by later calls.
   */
  private boolean deathMenuShown = false;
  /**
   * Set when a critical hit from the player lands on this unit.
   */
  private boolean hitByPlayer = false;
  public int tickCount = 0;
  /**
   * One-based row of GameData.offsetTable that shifts the animation 5 image; 0 means no shift.
   */
  public byte offsetIndex = 0;

  /**
   * Creates pendingList on first use, so units without entries keep it null.
   */
  private void addPending(int[] entry) {
      if (pendingList == null) {
          pendingList = new Vector();
      }
      pendingList.addElement(entry);
  }

  /**
   * Holds an entry until flushActions runs; entry[0] equal to 1 marks it optional.
   */
  public final void queueAction(int[] entry) {
      if (queuedActions == null) {
          queuedActions = new Vector();
      }
      queuedActions.addElement(entry);
  }

  /**
   * Moves every queued entry into pendingList but keeps only one randomly chosen optional entry,
   * then empties the queue. When the random count is 0 or no entry is optional, nothing is chosen
   * and every entry passes through.
   */
  public final void flushActions() {
      if (queuedActions != null && queuedActions.size() != 0) {
          // Number of optional entries to step over; the walk below wraps around the queue with
          // modulo, so a count above the number of optional entries still lands on one.
          int remaining = GameUtil.nextRandom(queuedActions.size(), false);
          boolean hasOptional = false;
          for (int i = 0; i < queuedActions.size(); i++) {
              if (((int[]) queuedActions.elementAt(i))[0] == 1) {
                  hasOptional = true;
                  break;
              }
          }
          // pick one of the optional entries (marked with 1) at random
          int[] chosen = null;
          int index = 0;
          // Example: with entries [1,a], [0,b], [1,c] and remaining 2, index 0 lowers it to 1,
          // index 1 is skipped as not optional, index 2 lowers it to 0 and c is chosen.
          while (remaining > 0 && hasOptional) {
              int[] entry = (int[]) queuedActions.elementAt(index % queuedActions.size());
              if (entry[0] == 1 && --remaining <= 0) {
                  chosen = entry;
                  break;
              }
              System.out.println("1111");
              index++;
          }
          for (int i = 0; i < queuedActions.size(); i++) {
              int[] entry = (int[]) queuedActions.elementAt(i);
              // Keeps non-optional entries, the chosen entry, and every entry when none was
              // chosen; in the example above b and c are passed on and a is dropped.
              if (chosen == null || entry[0] != 1 || chosen == entry) {
                  addPending(entry);
              }
          }
          queuedActions.removeAllElements();
      }
  }

  /**
   * Fresh combo state: no stage playing, none queued, limit 4. Every unit needs its own array
   * because handleKey and onFrameEvent write into it.
   */
  public static byte[] newComboState() {
      if (MyMIDlet.mode != 3 && MyMIDlet.mode <= 19) {
          return new byte[]{0, -1, 4};
      }
      return new byte[]{0, -1, 4};
  }

  /**
   * Draws one icon per buff in a row, 13 pixels apart, putting sprite 172 before the first buff
   * whose column 7 is 1 and sprite 173 before the first other buff, each header once. The player's
   * row sits 22 pixels above y; other units draw at y.
   */
  public final void paintBuffs(Graphics g, int x, int y) {
      int positiveState = 0;
      int negativeState = 0;
      if (buffs != null) {
          if (this == GameScreen.player) {
              int iconX = x;
              int iconY = y - 22;
              for (int i = 0; i < buffs.size(); i++) {
                  UnitData buff = (UnitData) buffs.elementAt(i);
                  // positiveState and negativeState go 0 for not seen yet, 1 for header due and 2
                  // for header drawn, so each header appears at most once per paint.
                  if (UnitData.lookupCell(buff.idAndLevel >> 8, buff.idAndLevel & 0xff, 7) == 1) {
                      if (positiveState == 0) {
                          positiveState = 1;
                      }
                  } else if (negativeState == 0) {
                      negativeState = 1;
                  }
                  if (positiveState == 1) {
                      GraphicsUtil.drawSprite(g, 172, iconX, iconY);
                      iconX += 13;
                      positiveState = 2;
                  }
                  if (negativeState == 1) {
                      GraphicsUtil.drawSprite(g, 173, iconX, iconY);
                      iconX += 13;
                      negativeState = 2;
                  }
                  // Column 5 holds the buff's own icon; -1 leaves neither an icon nor a gap.
                  short icon = UnitData.lookupCell(buff.idAndLevel >> 8, buff.idAndLevel & 0xff, 5);
                  if (icon != -1) {
                      GraphicsUtil.drawSprite(g, icon, iconX, iconY);
                      iconX += 13;
                  }
              }
              return;
          } else {
              for (int i = 0; i < buffs.size(); i++) {
                  UnitData buff = (UnitData) buffs.elementAt(i);
                  if (UnitData.lookupCell(buff.idAndLevel >> 8, buff.idAndLevel & 0xff, 7) == 1) {
                      if (positiveState == 0) {
                          positiveState = 1;
                      }
                  } else if (negativeState == 0) {
                      negativeState = 1;
                  }
                  if (positiveState == 1) {
                      GraphicsUtil.drawSprite(g, 172, x, y);
                      x += 13;
                      positiveState = 2;
                  }
                  if (negativeState == 1) {
                      GraphicsUtil.drawSprite(g, 173, x, y);
                      x += 13;
                      negativeState = 2;
                  }
                  short icon = UnitData.lookupCell(buff.idAndLevel >> 8, buff.idAndLevel & 0xff, 5);
                  if (icon != -1) {
                      GraphicsUtil.drawSprite(g, icon, x, y);
                      x += 13;
                  }
              }
          }
      }
  }

  /**
   * Returns this frame's walking step in pixels and advances acceleration.
   */
  public final int moveStep() {
      if (this == GameScreen.player) {
          if (!canAct) {
              return 0;
          }
      } else {
          // A unit with neither base nor maximum speed never moves.
          if (this.maxSpeed == 0 && this.speed == 0) {
              return 0;
          }
          // A soldier switches its top speed between growth[0] and growth[1] by whether it has
          // been hit; setStat(13) also stores it as the base so recalcStats keeps it.
          if (kind == 3) {
              if (lastAttacker == null) {
                  this.maxSpeed = growth[0];
                  setStat(13, this.maxSpeed);
              } else {
                  this.maxSpeed = growth[1];
                  setStat(13, this.maxSpeed);
              }
          }
      }
      speedGain += growth[0];
      // Example: speed 6 and growth[0] 10 give speedGain 200 after 20 calls, so 6 + 2 = 8, which
      // the default maxSpeed of 8 allows. The sum is narrowed to a byte before the cap.
      short result = (byte) (speed + speedGain / 100);
      if (result > maxSpeed) {
          result = maxSpeed;
      }
      return result;
  }

  /**
   * Position and size come from the sprite; without one the unit reports 0,0 and a size of 1 by 1,
   * and setX and setY do nothing.
   */
  public final int getX() {
      if (sprite != null) {
          return sprite.getX();
      }
      return 0;
  }

  public final int getY() {
      if (sprite != null) {
          return sprite.getY();
      }
      return 0;
  }

  public final void setX(int x) {
      if (sprite != null) {
          sprite.setX(x);
      }
  }

  public final void setY(int y) {
      if (sprite != null) {
          sprite.setY(y);
      }
  }

  public final int getWidth() {
      if (sprite == null) {
          return 1;
      }
      return sprite.getFrameX();
  }

  public final int getHeight() {
      if (sprite == null) {
          return 1;
      }
      return sprite.getFrameY();
  }

  /**
   * Reloads base stats through GameData.initActor and then refills hp and mp to the new maxima, so
   * it belongs after anything that changes those maxima, as a level-up does.
   */
  public final void reset() {
      GameData.initActor(this);
      hp = maxHp;
      mp = maxMp;
  }

  /**
   * Builds the sprite from the default animation data for spriteId with parts[0] as group; with no
   * data the sprite stays null, and any exception is printed and swallowed.
   */
  public final void createSprite() {
      try {
          LevelData data = GameData.getAnimationDefault(spriteId, 1);
          if (data != null) {
              sprite = new Sprite(data, parts[0], spriteId, this);
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  /**
   * Returns to animation 0 and restarts acceleration; an idle or spriteless unit is left alone.
   */
  public final void resetAnimation() {
      if (sprite == null) {
          return;
      }
      if (sprite.currentFrame != 0) {
          speedGain = 0;
          sprite.applyFrameDefault((short) 0, parts[0]);
      }
  }

  /**
   * Draws the unit at screen point x,y in layers: the animation 5 image, one effect pass, the
   * sprite, the ally marker, the second effect pass, hit queue cleanup, floating texts, hp bars,
   * the speech bubble, then the shared cast countdown and its bar. sprite must be non-null, since
   * it is read without a check.
   */
  public final void paint(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH) {
      if (!visible) {
          return;
      }
      // During animation 5 an extra image is drawn at the unit's feet, shifted by its offsetTable
      // row, and y moves by the frame's frameOffsets y value so the sprite follows the same path.
      if (sprite.currentFrame == 5 && imageId != -1) {
          ImageSlot image = GameData.imageById[imageId];
          short offX = 0;
          short offY = 0;
          if (offsetIndex > 0) {
              offX = GameData.offsetTable[offsetIndex - 1][0];
              offY = GameData.offsetTable[offsetIndex - 1][1];
          }
          if (image != null) {
              GraphicsUtil.clipRectBounded(g, x + offX, y + offY + getHeight(), image.image.getWidth(), image.image.getHeight());
              GraphicsUtil.drawImage(g, image, x + offX, y + offY + getHeight());
          }
          int frame = sprite.model.elapsed;
          if (frameOffsets != null && frame * 2 < frameOffsets.length) {
              y += frameOffsets[frame * 2 + 1];
          }
      }
      // The pass before renderAt draws effect ids 1000 to 1999 and 3000 and up; the pass after it
      // draws ids below 1000 and 2000 to 2999 over the sprite.
      paintEffectLists(g, true, x, y);
      sprite.renderAt(g, parts, x, y, clipX, clipY, clipW, clipH, false, null);
      // marker over allied soldiers
      if (GameScreen.previousPlayer != null) {
          // previousPlayer, when set, replaces the player as the reference for the team test and
          // for the one unit left without a marker.
          if (GameScreen.previousPlayer.team == team && kind == 3 && this != GameScreen.previousPlayer) {
              GraphicsUtil.drawSprite(g, 217, x, y - 20);
          }
      } else if (GameScreen.player.team == team && kind == 3 && this != GameScreen.player) {
          GraphicsUtil.drawSprite(g, 217, x, y - 20);
      }
      paintEffectLists(g, false, x, y);
      // The player's queue is left alone while previousPlayer is set. The field is tested again
      // inside the lock because it can have become null between the outer test and taking the
      // lock.
      if ((this != GameScreen.player || GameScreen.previousPlayer == null) && hitQueue != null) {
          synchronized (hitQueue) {
              if (hitQueue != null) {
                  boolean pending = false;
                  for (int i = hitQueue.length - 1; i >= 0; i--) {
                      if (hitQueue[i] < 1000000000) {
                          GraphicsUtil.clipRectBounded(g, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                          pending = true;
                      } else if (hitQueue[i] > 1000000000) {
                          pending = true;
                      }
                  }
                  // A queue holding nothing but the 1000000000 marker is dropped, so the next hit
                  // starts a fresh one.
                  if (!pending) {
                      hitQueue = null;
                  }
              }
          }
      }
      if (floatingTexts != null) {
          for (int i = 0; i < floatingTexts.size(); i++) {
              AttackData text = (AttackData) floatingTexts.elementAt(i);
              // A text is marked done after rising more than 20 pixels and removed on the next
              // paint; i steps back so the element that moved into slot i is not skipped.
              if (text.done == 1) {
                  floatingTexts.removeElementAt(i);
                  i--;
              } else if (text.rise > 20) {
                  text.done = 1;
              } else {
                  String line = new String();
                  // The label is the concatenation of the info texts listed in costTable row
                  // textId - 1.
                  for (int j = 0; j < GameData.costTable[text.textId - 1].length; j++) {
                      line = new StringBuffer().append(line)
                              .append(GameData.getInfoText(GameData.costTable[text.textId - 1][j])).toString();
                  }
                  GraphicsUtil.drawTextCentered(g, line, x, y - text.rise, GameUtil.stringWidth(line), GameUtil.fontHeight, 16711935);
                  text.rise++;
              }
          }
      }
      // Player bar: 3 pixels tall, as wide as the sprite, filled in proportion to hp; it divides
      // by maxHp without a zero test.
      if (this == GameScreen.player && GameScreen.previousPlayer == null) {
          GraphicsUtil.fillRectClipped(g, x, y - 10, GameScreen.player.getWidth(), 3, 0);
          GraphicsUtil.fillRectClipped(g, x, y - 10,
                  GameScreen.player.hp * GameScreen.player.getWidth() / GameScreen.player.maxHp, 3, 16711680);
      }
      if (GameScreen.previousPlayer != null) {
          // Ally bars are a fixed 40 pixels: hp 30 of 120 fills 30*40/120 = 10 pixels, and a maxHp
          // of 0 skips the bar.
          if (kind == 3 && team == GameScreen.previousPlayer.team && maxHp != 0) {
              GraphicsUtil.fillRectClipped(g, x, y - 9, 40, 3, 0);
              GraphicsUtil.fillRectClipped(g, x, y - 9, hp * 40 / maxHp, 3, 16711680);
          }
      } else if (kind == 3 && team == GameScreen.player.team && maxHp != 0) {
          GraphicsUtil.fillRectClipped(g, x, y - 9, 40, 3, 0);
          GraphicsUtil.fillRectClipped(g, x, y - 9, hp * 40 / maxHp, 3, 16711680);
      }
      if (showBubble) {
          bubble.frameType = 1;
          // Centers the bubble over the unit by subtracting half the width difference from x, and
          // lifts it by its own height plus 34 pixels.
          bubble.paintAt(g, (short) (x - (bubble.bounds[2] - getWidth()) / 2), (short) (y - bubble.bounds[3] - 34));
      }
      // Only the player's paint advances the shared cast; at 1 or less an item is applied as
      // consumed or the skill is cast, and the pending slot is cleared.
      if (pendingItem != null && this == GameScreen.player) {
          if (pendingItemTime <= 1L) {
              pendingItemTime = 0L;
              if (pendingItem instanceof ItemSlot) {
                  GameScreen.player.applyItem((ItemSlot) pendingItem, (byte) 1);
              }
              if (pendingItem instanceof RecordEntry) {
                  short row = ((RecordEntry) pendingItem).skillId;
                  // a monster's skill slot is column 3 of its row; the hero's is the row itself
                  GameScreen.castSkill(pendingItemUser == GameScreen.player ? row : RecordEntry.lookupShort(row, (byte) 3),
                          pendingItemUser, null);
              }
              pendingItem = null;
              pendingItemUser = null;
          } else {
              pendingItemTime -= 1L;
          }
      }
      // casting progress bar
      if (pendingItem != null && pendingItemTime != 0L) {
          // The bar is 50 pixels and shrinks as time runs out: castTime 20 with 10 left fills
          // 10*50/20 = 25 pixels. A skill's total comes from its column 13.
          if (pendingItemTime > 1L) {
              if (pendingItem instanceof ItemSlot) {
                  GraphicsUtil.drawRect(g, GameCanvas.viewWidth / 2 - 25, GameCanvas.viewHeight - 50, 50, 3, 16711680);
                  GraphicsUtil.fillRectClipped(g, GameCanvas.viewWidth / 2 - 25, GameCanvas.viewHeight - 50,
                          (int) (pendingItemTime * 50L / ((ItemSlot) pendingItem).castTime), 3, 16711935);
                  return;
              }
              if (pendingItem instanceof RecordEntry) {
                  GraphicsUtil.drawRect(g, GameCanvas.viewWidth / 2 - 25, GameCanvas.viewHeight - 50, 50, 3, 16711680);
                  GraphicsUtil.fillRectClipped(g, GameCanvas.viewWidth / 2 - 25, GameCanvas.viewHeight - 50,
                          (int) (pendingItemTime * 50L / RecordEntry.lookupShort(((RecordEntry) pendingItem).skillId, (byte) 13)),
                          3, 16711935);
              }
          }
      }
  }

  /**
   * Keeps follower close to this unit. A follower more than 104 pixels off on either axis is
   * placed onto this unit with the same facing; otherwise it steps along the axis with the larger
   * gap first, then the other, and returns to animation 0 once both gaps are within gapX and gapY.
   */
  public final void leadFollower(Unit follower, int unused, int gapX, int gapY) {
      if (follower != null && follower.sprite != null) {
          if (Math.abs(getX() - follower.getX()) > 104 || Math.abs(getY() - follower.getY()) > 104) {
              follower.setX(getX());
              follower.setY(getY());
              if (follower.sprite != null) {
                  follower.sprite.setDirection(sprite.direction);
              }
              return;
          }
          // The horizontal gap is compared with the distance between the two feet lines; case 0
          // when horizontal is larger, case 1 otherwise, so a tie tries y first.
          switch ((byte) (Math.abs(getX() - follower.getX())
                  > Math.abs(getY() + getHeight() - follower.getY() - follower.getHeight()) ? 0 : 1)) {
              case 0:
                  if (!bringCloserX(follower, gapX) && !bringCloserY(follower, gapY) && follower.sprite.currentFrame != 0) {
                      follower.sprite.applyFrameDefault((short) 0, 0);
                      return;
                  }
                  break;
              case 1:
                  if (!bringCloserY(follower, gapY) && !bringCloserX(follower, gapX) && follower.sprite.currentFrame != 0) {
                      follower.sprite.applyFrameDefault((short) 0, 0);
                  }
                  break;
              default:
                  break;
          }
      }
  }

  /**
   * Sends action 12 when the follower lies more than gap pixels right of this unit's right edge
   * and 15 when its right edge plus gap falls left of this unit's x; false means it is close
   * enough. Moves go through processInput with no key, so the one-input-per-frame rule holds if
   * the follower is the player.
   */
  private boolean bringCloserX(Unit follower, int gap) {
      if (follower == null) {
          return false;
      }
      if (follower.getX() > getX() + getWidth() + gap) {
          follower.processInput(-1, 12, false);
          return true;
      }
      if (follower.getX() + follower.getWidth() + gap < getX()) {
          follower.processInput(-1, 15, false);
          return true;
      }
      return false;
  }

  /**
   * Same on the feet lines: action 13 when the follower's feet are more than gap below this
   * unit's, 17 when more than gap above.
   */
  private boolean bringCloserY(Unit follower, int gap) {
      if (follower == null) {
          return false;
      }
      if (follower.getY() + follower.getHeight() > getY() + getHeight() + gap) {
          follower.processInput(-1, 13, false);
          return true;
      }
      if (follower.getY() + follower.getHeight() + gap < getY() + getHeight()) {
          follower.processInput(-1, 17, false);
          return true;
      }
      return false;
  }

  /**
   * Called per animation frame. Outside the combat animations, below 13, it re-enables input; a
   * unit with eventFrames launches a damage projectile at frame eventFrames[2], and an effect
   * projectile at frame eventFrames[12] when eventFrames[11] is nonzero and an effect is pending.
   */
  public final void onAnimationTick(int frame) {
      if (sprite.currentFrame < 13) {
          canAct = true;
          return;
      }
      if (eventFrames != null) {
          if (frame == eventFrames[2]) {
              if (GameScreen.projectiles == null) {
                  GameScreen.projectiles = new Vector();
              }
              Projectile projectile = new Projectile();
              // Damage is rolled now at 100 percent against lastAttacker's defense, so
              // lastAttacker must be set by the time this frame plays.
              projectile.damage = calcDamage(lastAttacker, 100);
              projectile.stunChance = stunChance;
              projectile.shooter = this;
              projectile.init(getX(), getY(), getWidth(), sprite.direction, eventFrames);
              // GameScreen.projectiles is shared between units, so additions lock it.
              synchronized (GameScreen.projectiles) {
                  GameScreen.projectiles.addElement(projectile);
              }
          } else if (frame == eventFrames[12] && eventFrames[11] != 0 && pendingEffect != 0) {
              if (GameScreen.projectiles == null) {
                  GameScreen.projectiles = new Vector();
              }
              Projectile projectile = new Projectile();
              projectile.pendingEffect = pendingEffect;
              pendingEffect = 0;
              projectile.shooter = this;
              projectile.init(getX(), getY(), getWidth(), sprite.direction, eventFrames);
              synchronized (GameScreen.projectiles) {
                  GameScreen.projectiles.addElement(projectile);
              }
          }
      }
  }

  /**
   * Melee hit and combo logic for frame index of this unit's own sprite, run only in combat
   * animations 13 and up and only for units without eventFrames. For the player,
   * GameData.extraTable[index][0] chooses what the frame does; for any unit the last step decides
   * whether the queued combo stage starts. Every exception is swallowed, so a bad table entry
   * silently skips the rest.
   */
  public final void onFrameEvent(int index, Sprite source) {
      try {
          if (source != sprite) {
              return;
          }
          if (sprite.currentFrame < 13) {
              canAct = true;
              return;
          }
          if (eventFrames != null) {
              return;
          }
          // comboRanges holds one [start, end) frame window per combo stage, two shorts each; a
          // null row means no combo handling at all.
          short[] comboRanges = GameData.getPetRow(this);
          if (comboRanges == null) {
              return;
          }
          byte stage = comboState[0];
          if (this == GameScreen.player && 13 <= sprite.currentFrame) {
              boolean waveHit = false;
              if (GameData.extraTable[index][0] != 0) {
                  // Codes 1, 50 and 52 and anything above 10000 strike every visible, living kind
                  // 3 or 4 unit of another team inside isHitting's forward box, 30 pixels down
                  // from the top with 50 reach and 30 depth.
                  if (GameData.extraTable[index][0] == 1 || GameData.extraTable[index][0] == 50
                          || GameData.extraTable[index][0] == 52 || GameData.extraTable[index][0] > 10000) {
                      for (int j = 0; j < GameScreen.world.actors.size(); j++) {
                          Unit foe = (Unit) GameScreen.world.actors.elementAt(j);
                          if (foe.visible && (foe.kind == 3 || foe.kind == 4) && foe.team != team
                                  && foe.dead == 0 && isHitting(foe, 30, 50, 30, true)) {
                              if (GameData.extraTable[index][0] == 50) {
                                  // Code 50 shakes the camera for the whole shake table and starts
                                  // effect group 5 on the foe.
                                  Camera.shakeTimer = (byte) Camera.shakeOffsets.length;
                                  foe.spawnMagic((short) 1, (byte) 0, (short) 5, null, null);
                              } else if (GameData.extraTable[index][0] == 52) {
                                  // Code 52 rolls the player's knockChance and plays animation 5
                                  // on the foe, with direction 1 for a foe right of the player and
                                  // 0 otherwise.
                                  if (GameUtil.nextRandom(100, false) < GameScreen.player.knockChance) {
                                      if (foe.getX() > GameScreen.player.getX()) {
                                          foe.sprite.direction = 1;
                                      } else {
                                          foe.sprite.direction = 0;
                                      }
                                      foe.sprite.applyFrameDefault((short) 5, 0);
                                  }
                              } else if (GameData.extraTable[index][0] > 10000
                                      && GameData.extraTable[index][0] < 11000) {
                                  // Codes 10001 to 10999 apply skill code minus 10000.
                                  GameScreen.applySkill(null, (short) (GameData.extraTable[index][0] - 10000), this, null);
                              } else if (GameData.extraTable[index][0] > 11000
                                      && GameData.extraTable[index][0] < 12000) {
                                  // Codes 11001 to 11999 pick a reward from skillChances row code
                                  // - 11001, stored as (reward id, percent) pairs. Each pair
                                  // passes its own roll with statUpgrades[k]/5 added to the
                                  // percent, and one passing reward is then chosen at random.
                                  short[] table = GameData.skillChances[GameData.extraTable[index][0] - 11001];
                                  int[] candidates = new int[table.length / 2];
                                  int count = 0;
                                  for (int k = 0; k < table.length / 2; k++) {
                                      if (GameUtil.nextRandom(100, false)
                                              < table[k * 2 + 1] + GameData.statUpgrades[k] / 5) {
                                          candidates[count] = table[k * 2];
                                          count++;
                                      }
                                  }
                                  int rewardId;
                                  if (count > 0) {
                                      // Example: rewards 54, 70 and 56 where only 54 and 56 pass
                                      // give candidates [54, 56, 0] and count 2; remaining 2 walks
                                      // over both positive entries and picks position 1, so 56
                                      // queues script 69 and is applied. Slots past count stay 0
                                      // and are skipped.
                                      int remaining = GameUtil.nextRandom(count, false) + 1;
                                      int pos = 0;
                                      int picked = 0;
                                      while (remaining > 0) {
                                          if (candidates[pos % candidates.length] > 0) {
                                              remaining--;
                                              picked = pos;
                                          }
                                          pos++;
                                      }
                                      // Rewards 54, 55 and 56 also queue a script, tested only for
                                      // the first four positions.
                                      if (picked < 4) {
                                          if (candidates[picked] == 54) {
                                              ((GameScreen) GameCanvas.getInstance().scene).queueScript(GameData.getNpc(66));
                                          } else if (candidates[picked] == 55) {
                                              ((GameScreen) GameCanvas.getInstance().scene).queueScript(GameData.getNpc(68));
                                          } else if (candidates[picked] == 56) {
                                              ((GameScreen) GameCanvas.getInstance().scene).queueScript(GameData.getNpc(69));
                                          }
                                      }
                                      rewardId = candidates[picked];
                                  } else {
                                      rewardId = -1;
                                  }
                                  if (rewardId != -1) {
                                      GameScreen.applySkill(null, rewardId, this, null);
                                  }
                              } else if (GameData.extraTable[index][0] <= 13000
                                      || GameData.extraTable[index][0] >= 14000) {
                                  // Remaining codes, except 13001 to 13999 which strike nobody,
                                  // deal a normal hit: the combo counter rises, the foe becomes
                                  // the active target, and damage is calcDamage at 100 plus
                                  // extraTable[index][5] percent.
                                  ComboPanel.comboCount++;
                                  GameScreen.setActiveCharacter(foe);
                                  if (foe.lastAttacker != this) {
                                      foe.lastAttacker = this;
                                  }
                                  int dmg = calcDamage(foe, 100 + GameData.extraTable[index][5]);
                                  foe.takeDamage(dmg, GameScreen.player.stunChance, GameScreen.player);
                                  // Rules get the damage with the 100000000 critical flag
                                  // stripped.
                                  SceneManager.triggerRules(foe, (byte) 3, dmg % 100000000);
                                  // Only the first foe struck by this frame restores 3 mp to the
                                  // player.
                                  if (!waveHit) {
                                      waveHit = true;
                                      if (GameScreen.player.dead == 0) {
                                          GameScreen.player.addHp(0, 3);
                                      }
                                  }
                              }
                          }
                      }
                  }
                  // Code 51 strikes nobody but blocks input until a later frame event outside
                  // combat sets canAct again; any other nonzero code re-enables it.
                  if (GameData.extraTable[index][0] == 51) {
                      canAct = false;
                  } else {
                      canAct = true;
                  }
                  // Frames 3 and 12 play sound 6 and frame 24 plays sound 8, for any nonzero code.
                  if (index == 3) {
                      BaseScreen.playSound(6, false);
                  }
                  if (index == 12) {
                      BaseScreen.playSound(6, false);
                  }
                  if (index == 24) {
                      BaseScreen.playSound(8, false);
                  }
              }
          }
          // advance to the next combo stage when the frame lies in the stage's window
          if (comboRanges[stage << 1] <= index && index < comboRanges[(stage << 1) + 1]
                  && comboState[0] != comboState[1] && comboState[1] < comboState[2]) {
              // Example: with a stage 0 window of [3, 8) and stage 1 queued by the attack key,
              // frame 5 switches the sprite to animation 13 sub-stage 1. A queued stage at or
              // above the limit in comboState[2] never starts.
              comboState[0] = comboState[1];
              sprite.applyFrame((short) 13, sprite.group, comboState[1], false);
              cooldownTime = 0L;
          }
      } catch (Exception e) {
      }
  }

  /**
   * Starts an effect group on this unit through spawnEffects with one loop and no skill tag; list
   * is not forwarded, so the effects land in this unit's own effects.
   */
  private void spawnMagic(short effectId, byte stage, short group, Unit owner, Vector list) {
      spawnEffects(effectId, stage, group, 1, -1, -1, owner, null);
  }

  /**
   * Applies damage from attacker and rolls stunChance percent for a stun; a dead unit ignores the
   * call. On reaching 0 hp the unit is marked dead, its buffs are cleared, death animation 3
   * starts and, for non-players, experience goes to the player.
   */
  public final void takeDamage(int damage, int stunChance, Unit attacker) {
      if (dead != 0) {
          return;
      }
      if (this != GameScreen.player) {
          if (attacker == GameScreen.player) {
              lastAttacker = GameScreen.player;
          }
          if (damage != 0) {
              // Each value is pushed onto the front of hitQueue and older ones shift right, the
              // oldest falling off the seventh slot.
              if (hitQueue == null) {
                  hitQueue = new int[]{damage, 1000000000, 1000000000, 1000000000, 1000000000, 1000000000, 1000000000};
              } else {
                  synchronized (hitQueue) {
                      int[] queue = hitQueue;
                      if (queue != null) {
                          System.arraycopy(queue, 0, queue, 1, queue.length - 1);
                          queue[0] = damage;
                          hitQueue = queue;
                      }
                  }
              }
          }
          // Other units are stunned into animation 4 unless they are in animation 5, and a stun
          // resets their cooldown.
          if (sprite.currentFrame != 5 && GameUtil.nextRandom(100, false) < stunChance) {
              sprite.applyFrameDefault((short) 4, sprite.group);
              cooldownTime = 0L;
          }
      } else if (GameUtil.nextRandom(100, false) < stunChance) {
          System.out.println("22222");
          // The player is stunned only outside animations 7 to 12 and outside animation 5.
          if ((sprite.currentFrame < 7 || sprite.currentFrame >= 13) && sprite.currentFrame != 5) {
              sprite.applyFrameDefault((short) 4, sprite.group);
          }
      }
      if (damage > 0) {
          // Positive damage starts effect group 4 on this unit.
          spawnMagic((short) 0, (byte) 0, (short) 4, null, null);
      }
      // values of 100000000 and above mark critical hits
      if (Math.abs(damage) >= 100000000) {
          if (this != GameScreen.player && attacker == GameScreen.player) {
              hitByPlayer = true;
          }
          // Example: 100000045 subtracts 45 and raises rule 4 for the attacker.
          hp -= damage % 100000000;
          damageTaken += damage % 100000000;
          SceneManager.triggerRules(attacker, (byte) 4, 0);
      } else {
          hp -= damage;
          damageTaken += damage;
      }
      if (hp <= 0) {
          // Overkill is taken back out: a hit of 50 on 42 hp leaves hp at -8, so damageTaken grows
          // by 42 and hp is set to 0.
          damageTaken -= Math.abs(hp);
          hp = 0;
          if (this == GameScreen.player) {
              BaseScreen.playSound(5, false);
              if (attacker != null) {
                  SceneManager.triggerRules(attacker, (byte) 6, 0);
              }
          }
          GameScreen.clearActiveCharacter(this);
          if (this == GameScreen.player) {
              SceneManager.triggerRules(this, (byte) 5, 12);
          } else {
              SceneManager.triggerRules(this, (byte) 5, 14);
          }
          dead = 1;
          // Invisible units and units in camp 23 don't start the map script.
          if (visible && camp != 23) {
              ((GameScreen) GameCanvas.getInstance().scene).tryStartMapScript();
          }
          // Buffs are emptied before recalcStats so stats fall back to base values; the list
          // itself stays non-null.
          if (buffs != null) {
              synchronized (buffs) {
                  buffs.removeAllElements();
              }
          }
          recalcStats();
          sprite.applyFrameDefault((short) 3, sprite.group);
          if (this != GameScreen.player) {
              gainExp();
          }
      }
  }

  /**
   * Hands this defeated unit's experience to the player while the player is below level 30,
   * levelling up at most once per call with leftover points carried over. Example: 90 points, 100
   * needed for the next level and a kill worth 30 give a level-up with 20 left.
   */
  public final void gainExp() {
      if (GameScreen.player.level >= 30) {
          return;
      }
      if (experience > 0) {
          GameScreen.player.experience += experience;
          int needed = GameData.getLevelExp(GameScreen.player.level + 1);
          if (GameScreen.player.experience >= needed) {
              GameScreen.player.experience -= needed;
              GameScreen.player.level++;
              // reset refreshes stats for the new level and refills hp and mp.
              GameScreen.player.reset();
              BaseScreen.playSound(4, false);
              GameScreen.player.spawnEffects((short) 0, (byte) 0, (short) 8, 1, 52, 0, null, null);
              GameData.applyBonus(4, 0);
              // Skills from index 2 on unlock when their column 6 level equals the new level; they
              // start on a full cooldown and announce themselves by the type in column 3.
              for (int i = 2; i < GameScreen.player.skills.size(); i++) {
                  RecordEntry record = (RecordEntry) GameScreen.player.skills.elementAt(i);
                  if (GameScreen.player.level == RecordEntry.lookupShort(record.skillId, (byte) 6) && !record.active) {
                      record.active = true;
                      String message = null;
                      record.cooldown = record.maxCooldown;
                      switch (RecordEntry.lookupShort(record.skillId, (byte) 3)) {
                          case 1:
                              message = GameData.getInfoText(112);
                              break;
                          case 4:
                              message = GameData.getInfoText(110);
                              break;
                          case 5:
                              message = GameData.getInfoText(111);
                              break;
                          default:
                              break;
                      }
                      if (message != null) {
                          GameCanvas.getInstance();
                          BaseScreen.showMessage(message);
                      }
                      addFloatText((short) 14);
                  }
              }
          }
      }
  }

  /**
   * End-of-animation handler. Animation 1 hands over to animation 2, the end of animation 5 on a
   * soldier above tier 1 may knock the player, and the end of death animation 3 settles the death:
   * drops for enemies of the player, removal for allies, the death menu for the player. Any other
   * animation returns to idle 0 and clears the combo.
   */
  public final void onAnimationDone(Sprite source) {
      if (sprite.currentFrame == 1) {
          sprite.applyFrameDefault((short) 2, parts[0]);
          return;
      }
      if (sprite.currentFrame == 5 && tier > 1 && kind == 3) {
          // The area runs 60 pixels past each side of the unit and from 20 pixels above its middle
          // to 40 below its feet, tested against the player's 9-pixel feet strip.
          int areaX = getX() - 60;
          int areaY = getY() + getHeight() / 2 - 20;
          int areaW = 120 + getWidth();
          int areaH = 60 + getHeight() / 2;
          boolean knockBack = false;
          if (bossType == 0) {
              if (GameUtil.nextRandom(100, false) < 20) {
                  knockBack = true;
              }
          } else if (GameUtil.nextRandom(10, false) < 5) {
              knockBack = true;
          }
          if (knockBack && GameUtil.rectsOverlap(areaX, areaY, areaW, areaH, GameScreen.player.getX(),
                  GameScreen.player.getY() + GameScreen.player.getHeight() - 9, GameScreen.player.getWidth(), 9)) {
              GameScreen.player.sprite.applyFrameDefault((short) 5, 0);
          }
      }
      if (source.currentFrame == 3) {
          dead = 2;
          damageTaken = 0;
          if (this != GameScreen.player && GameScreen.player.team != team) {
              // deathTime is -1 only until the first pass, so the death rule, effect and drop roll
              // run once per death.
              if (deathTime == -1L) {
                  deathTime = GameCanvas.lastFrameTime;
                  if (camp != 23) {
                      SceneManager.triggerRules(this, (byte) 5, 13);
                      ((GameScreen) GameCanvas.getInstance().scene).spawnEffect(2028, getX() + getWidth() / 2,
                              getY() + getHeight(), sprite.direction);
                  }
                  // roll the drop
                  int roll = GameUtil.nextRandom(101, false);
                  // weights[tier - 1] holds [low, high) roll ranges in pairs; the matching pair's
                  // index picks the item id at rawWeights[tier - 1][slot * 2], and id 0 drops
                  // nothing. Example: ranges 0,60,60,90 with a roll of 75 choose slot 1.
                  short[] ranges = GameData.weights[tier - 1];
                  int slot = -1;
                  for (int i = 0; i < ranges.length / 2; i++) {
                      if (roll >= ranges[i * 2] && roll < ranges[i * 2 + 1]) {
                          slot = i;
                          break;
                      }
                  }
                  if (slot != -1 && GameData.rawWeights[tier - 1][slot * 2] != 0) {
                      Unit drop = new Unit();
                      short itemId = GameData.rawWeights[tier - 1][slot * 2];
                      // Items with no sprite in attribute 38 never lie on the ground: ids below
                      // 500 go straight to the inventory in their attribute 37 amount, and either
                      // way the handler ends here.
                      if (ItemSlot.lookupAttr(itemId, 38) <= 0) {
                          if (itemId < 500) {
                              short floatText = ItemSlot.lookupAttr(itemId, 36);
                              if (floatText > 0) {
                                  addFloatText(floatText);
                              }
                              if (itemId == 11) {
                                  GameScreen.gemCount++;
                              }
                              GameData.addItem(itemId, ItemSlot.lookupAttr(itemId, 37));
                              // For every held item 7 to 10 a script is queued, and the message
                              // guarded by showStoneHint appears once, when a held one reaches a
                              // count of 10.
                              for (int i = 0; i < 4; i++) {
                                  if (GameData.hasItem(i + 7)) {
                                      ((GameScreen) GameCanvas.getInstance().scene).queueScript(GameData.getNpc(64));
                                      if (GameScreen.showStoneHint && GameData.getItem(i + 7).count >= 10) {
                                          GameScreen.showStoneHint = false;
                                          GameCanvas.getInstance();
                                          BaseScreen.showMessage(GameData.getInfoText(131), true);
                                      }
                                  }
                              }
                          }
                          return;
                      }
                      // Otherwise a kind 10 pickup carrying the item id stands where the unit
                      // died, its bottom on the unit's feet line, until checkContacts collects it.
                      drop.kind = 10;
                      drop.typeId = itemId;
                      drop.spriteId = ItemSlot.lookupAttr(itemId, 38);
                      drop.createSprite();
                      drop.setX(getX());
                      drop.setY(getY() + getHeight() - drop.getHeight());
                      GameScreen.world.actors.addElement(drop);
                  }
                  return;
              }
          } else {
              // An allied non-player unit is taken out of the world's overlays.
              if (this != GameScreen.player && GameScreen.player.team == team) {
                  GameScreen.world.overlays.removeElement(this);
                  return;
              }
              // The player's death opens menu 6 without a map slot and menu 4 with one, only while
              // no such menu is open and nothing is loading. deathMenuShown adds menu 6 once; for
              // menu 4 the flag is cleared right after, so only the findItem test stops a second
              // copy.
              if (GameScreen.mapSlot == null) {
                  if (GameCanvas.getInstance().scene.dialog.findItem((short) 6) == null && GameScreen.loadState == 0) {
                      if (deathMenuShown) {
                          return;
                      }
                      deathMenuShown = true;
                      ListMenu menu = new ListMenu((short) 6);
                      menu.init();
                      menu.setIds(new short[]{1108, 1011});
                      menu.setLabels(new short[]{218, 219});
                      GameCanvas.getInstance().scene.dialog.addItem(menu);
                      return;
                  }
              } else if (GameCanvas.getInstance().scene.dialog.findItem((short) 4) == null && GameScreen.loadState == 0) {
                  if (deathMenuShown) {
                      return;
                  }
                  deathMenuShown = true;
                  ListMenu menu = new ListMenu((short) 4);
                  menu.init();
                  menu.setLabels(new short[]{174, 175});
                  menu.setIds(new short[]{1126, 1108});
                  GameCanvas.getInstance().scene.dialog.addItem(menu);
                  deathMenuShown = false;
              }
          }
          return;
      }
      // Any other finished animation returns to idle, resets the model and clears the combo state
      // so the next attack starts from stage 0.
      source.applyFrameDefault((short) 0, source.group);
      source.model.setAction((short) 0);
      source.model.reset();
      comboState[0] = 0;
      comboState[1] = -1;
  }

  /**
   * Removes a finished effect. A layer 1 effect also stops being the screen effect and starts the
   * next stage of its group chain through spawnMagic, keeping its Unit owner when it had one.
   */
  public final void removeEffect(Sprite effect) {
      if (effect.layer == 1) {
          effects.removeElement(effect);
          if (effect == GameScreen.screenEffect) {
              GameScreen.screenEffect = null;
          }
          if (effect.userData != null) {
              if (effect.userData instanceof Unit) {
                  spawnMagic(effect.typeId, (byte) (effect.effectStage + 1), effect.effectGroup, (Unit) effect.userData, null);
                  return;
              }
              spawnMagic(effect.typeId, (byte) (effect.effectStage + 1), effect.effectGroup, null, null);
              return;
          }
          spawnMagic(effect.typeId, (byte) (effect.effectStage + 1), effect.effectGroup, null, null);
          return;
      }
      if (effects != null) {
          effects.removeElement(effect);
      }
      if (effect == null) {
          selectedEffect = null;
      }
  }

  /**
   * Raises hp and mp of a living unit, capping each at its maximum; dead units are left unchanged.
   */
  public final void addHp(int hpAmount, int mpAmount) {
      if (dead == 0) {
          hp += hpAmount;
          if (hp > maxHp) {
              hp = maxHp;
          }
          mp += mpAmount;
          if (mp > maxMp) {
              mp = maxMp;
          }
      }
  }

  /**
   * Handles a key release. With action -1 the key is translated once through KeyMap and tested
   * again. Releasing a direction while walking, outside animation 13 and animations 7 to 12,
   * returns the sprite to idle and restarts acceleration. Returns false when the player's dead
   * flag is 1 or there is no sprite, true otherwise, including action -111.
   */
  public final boolean releaseKey(int key, int action) {
      while (GameScreen.player.dead != 1) {
          if (sprite == null) {
              return false;
          }
          if (action == -111) {
              return true;
          }
          if (action != -1) {
              if ((action == 12 || action == 15 || action == 13 || action == 17) && sprite.currentFrame != 13
                      && (sprite.currentFrame < 7 || sprite.currentFrame >= 13)) {
                  if (sprite.currentFrame != 0) {
                      sprite.applyFrameDefault((short) 0, parts[0]);
                  }
                  speedGain = 0;
              }
              return true;
          }
          action = KeyMap.keyToGameAction(key);
          key = -1;
      }
      return false;
  }

  /**
   * Chooses a detour for a blocked move. Pass 0, used only while no detour is set, turns a blocked
   * horizontal key move into 13 for 12 and 17 for 15, or into defaultFacing when not from a key,
   * and a blocked vertical move into 12 when facing direction 1 and 15 otherwise. Pass 1 flips the
   * detour to the opposite side when the first is blocked too. A detour once set is kept until an
   * unblocked move clears it.
   */
  private void updateFacing(int action, int pass, boolean fromKey) {
      if (nextFacing == -1 && pass == 0) {
          if (action == 12) {
              if (fromKey) {
                  nextFacing = 13;
                  return;
              }
              nextFacing = defaultFacing;
              return;
          }
          if (action == 15) {
              if (fromKey) {
                  nextFacing = 17;
                  return;
              }
              nextFacing = defaultFacing;
              return;
          }
          if (action == 13) {
              nextFacing = sprite.direction == 1 ? (byte) 12 : (byte) 15;
              return;
          }
          if (action == 17) {
              nextFacing = sprite.direction == 1 ? (byte) 12 : (byte) 15;
              return;
          }
      } else if (pass == 1) {
          if (action == 12 || action == 15) {
              if (nextFacing == 13) {
                  nextFacing = 17;
                  return;
              }
              nextFacing = 13;
              return;
          }
          if (action == 13 || action == 17) {
              if (nextFacing == 12) {
                  nextFacing = 15;
                  return;
              }
              nextFacing = 12;
          }
      }
  }

  /**
   * Creates one effect sprite on this unit. Without a target list it joins effects, and an effect
   * of the same typeId already there makes it return null; with a list the caller adds it.
   * Exceptions are swallowed, so the result can be null or half set up.
   */
  private Sprite createEffect(short effectId, byte stage, short group, int loops, int tag, int tagKind, Unit owner, Vector list) {
      if (list == null && effects == null) {
          effects = new Vector();
      }
      Sprite effect = null;
      try {
          if (list == null) {
              for (int i = 0; i < effects.size(); i++) {
                  Sprite existing = (Sprite) effects.elementAt(i);
                  if (existing.typeId == effectId) {
                      return null;
                  }
              }
          }
          if (list == null) {
              effect = new Sprite(effectId, this, stage, group, loops);
          } else {
              effect = new Sprite(effectId, this, stage, group, -99);
          }
          // The last digit of effectRanges column 0 sets facing, 1 copying the unit's and 2 taking
          // the opposite, and the tens digit gives the placement mode used by paintEffects.
          // Example: 21 copies facing and uses mode 2.
          if (GameData.effectRanges[effectId % 1000][0] % 10 == 1) {
              effect.direction = sprite.direction;
          } else if (GameData.effectRanges[effectId % 1000][0] % 10 == 2) {
              if (sprite.direction == 1) {
                  effect.direction = 0;
              } else {
                  effect.direction = 1;
              }
          }
          effect.mode = (byte) (GameData.effectRanges[effectId % 1000][0] / 10);
          effect.userData = owner;
          effect.setOffset(1000, 1000);
          // A tag links the effect to a skill or item row read by updateEffects; for tag kind 0,
          // layer and scale come from skillTable columns 48 and 49. Scale 0 pins the effect where
          // the unit's feet center is now, and layer 1 makes it the screen effect.
          if (tag != -1) {
              effect.tag = (byte) tag;
              effect.kind = (byte) tagKind;
              if (effect.kind == 0) {
                  try {
                      effect.layer = (byte) GameData.skillTable[tag][48];
                      effect.scale = (byte) GameData.skillTable[tag][49];
                  } catch (Exception e) {
                  }
              }
              if (effect.scale == 0) {
                  effect.setX(getX() + getWidth() / 2);
                  effect.setY(getY() + getHeight());
              }
              if (effect.layer == 1) {
                  GameScreen.screenEffect = effect;
              }
          }
          if (list == null) {
              effects.addElement(effect);
          }
      } catch (Exception e) {
      }
      return effect;
  }

  /**
   * Starts effects from stage table GameData.groups element group. Stage 0 lists effect ids
   * started together; later stages list (finished id, next id) pairs, and only a pair whose first
   * value equals effectId starts its second. A stage beyond the table starts nothing. Example:
   * table[1] = {305, 306} and effect 305 finishing at stage 0 give spawnEffects(305, 1, ...),
   * which starts 306.
   */
  public final void spawnEffects(short effectId, byte stage, short group, int loops, int tag, int tagKind, Unit owner, Vector list) {
      short[][] table = (short[][]) GameData.groups.elementAt(group);
      int i = 0;
      int step = 2;
      if (stage == 0) {
          step = 1;
      }
      if (stage < table.length) {
          for (; i < table[stage].length; i += step) {
              if (stage != 0) {
                  if (table[stage][i] == effectId) {
                      Sprite effect = createEffect(table[stage][i + 1], stage, group, loops, tag, tagKind, owner, list);
                      if (effect != null && list != null) {
                          list.addElement(effect);
                      }
                  }
              } else {
                  Sprite effect = createEffect(table[stage][i], stage, group, loops, tag, tagKind, owner, list);
                  if (effect != null && list != null) {
                      list.addElement(effect);
                  }
              }
          }
      }
  }

  /**
   * Rolls damage against foe at percent of the base hit: defense cuts it by
   * defense*100/defenseScale percent, results below 0 become 0, and a critical multiplies by 1.8
   * and adds the 100000000 flag. Example: attack 10 to 20 rolling 15 against defense 50 with scale
   * 200 is cut 25 percent to 11, percent 150 makes 16, and a critical returns 100000028.
   */
  public final int calcDamage(Unit foe, int percent) {
      if (foe.defense == 0) {
          return 1;
      }
      if (this.minAttack == 0 && this.maxAttack == 0) {
          return 0;
      }
      int reduction = foe.defense * 100 / GameUtil.defenseScale;
      int base = (minAttack + Math.abs(GameUtil.random.nextInt() % (maxAttack - minAttack + 1))) * (100 - reduction) / 100;
      int damage = base * percent / 100;
      if (damage <= 0) {
          damage = 0;
      }
      int roll = GameUtil.nextRandom(100, false);
      // critical hit: chance grows with each miss, flagged by adding 100000000
      if (critChance + critCounter > roll) {
          critCounter = 0;
          damage = damage * 18 / 10 + 100000000;
      } else {
          // Example: critChance 30 after five non-critical rolls passes on any roll below 35.
          critCounter++;
      }
      return damage;
  }

  /**
   * Per-frame update. During animation 5 the unit slides along x by frameOffsets, clamped to the
   * map and refused onto tiles flagged 1; then the sprite model and bubble timer advance, effects
   * are stepped and buff timers run. sprite must be set, since its model is read outside the null
   * check.
   */
  public final void update() {
      if (sprite != null) {
          if (sprite.currentFrame == 5) {
              int frame = sprite.model.elapsed;
              short[] offsets = frameOffsets;
              if (offsets != null && frame * 2 < offsets.length) {
                  short shift = offsets[frame * 2];
                  // Direction 1 slides toward larger x and direction 0 toward smaller, each
                  // testing the tile under the unit's feet center at the new x.
                  if (sprite.direction == 1) {
                      int newX;
                      if (sprite.getX() + shift > GameScreen.world.map.mapWidth - sprite.getFrameX()) {
                          newX = GameScreen.world.map.mapWidth - sprite.getFrameX();
                      } else {
                          newX = sprite.getX() + shift;
                      }
                      if (GameScreen.world.getTileFlags(sprite.getY() + sprite.getFrameY(), newX + sprite.getFrameX() / 2) != 1) {
                          sprite.setX(newX);
                      }
                  } else if (sprite.direction == 0) {
                      int newX;
                      if (sprite.getX() - shift < 0) {
                          newX = 0;
                      } else {
                          newX = sprite.getX() - shift;
                      }
                      if (GameScreen.world.getTileFlags(sprite.getY() + sprite.getFrameY(), newX + sprite.getFrameX() / 2) != 1) {
                          sprite.setX(newX);
                      }
                  }
              }
          }
          sprite.refreshModel();
          if (bubbleTime > 0) {
              bubbleTime--;
          } else {
              showBubble = false;
          }
      }
      // Effects and buff effects are not stepped while the animation comes from file 51, except
      // for sprite ids 19 and 21.
      if (sprite.model.animData.fileId != 51 || spriteId == 19 || spriteId == 21) {
          if (effects != null) {
              updateEffects(effects, true);
          }
          if (buffs != null) {
              for (int i = 0; i < buffs.size(); i++) {
                  UnitData buff = (UnitData) buffs.elementAt(i);
                  if (buff.effects != null) {
                      updateEffects(buff.effects, false);
                  }
              }
          }
      }
      try {
          if (buffs != null) {
              boolean expired = false;
              // Buffs are walked from the end so removing one leaves the unvisited ones in place.
              // A buff with framesLeft below 0 expires; otherwise framesLeft drops by one per
              // frame.
              for (int i = buffs.size() - 1; i > -1; i--) {
                  synchronized (buffs) {
                      UnitData buff = (UnitData) buffs.elementAt(i);
                      if (buff.framesLeft < 0) {
                          buffs.removeElementAt(i);
                          expired = true;
                      } else {
                          // Columns 25 and 24 give heal and damage periods in seconds, turned into
                          // frames: 2 seconds at a 100 ms frame interval reload the timer with 20.
                          // A timer at 0 fires and reloads.
                          short healInterval = UnitData.lookupCell(buff.idAndLevel >> 8, buff.idAndLevel & 0xff, 25);
                          if (healInterval > 0) {
                              if (buff.healTimer == 0) {
                                  applyBuffHeal(buff);
                                  buff.healTimer = (short) (healInterval * 1000 / GameCanvas.frameInterval);
                              } else {
                                  buff.healTimer--;
                              }
                          }
                          short damageInterval = UnitData.lookupCell(buff.idAndLevel >> 8, buff.idAndLevel & 0xff, 24);
                          if (damageInterval > 0) {
                              if (buff.damageTimer == 0) {
                                  applyBuffDamage(buff);
                                  buff.damageTimer = (short) (damageInterval * 1000 / GameCanvas.frameInterval);
                              } else {
                                  buff.damageTimer--;
                              }
                          }
                          buff.framesLeft--;
                      }
                  }
                  // After an expiry stats are rebuilt, and since expired stays true, each later
                  // step of the same walk rebuilds them again.
                  if (expired) {
                      recalcStats();
                  }
              }
          }
      } catch (Exception e) {
      }
  }

  /**
   * Only horizontal actions turn the sprite: 12 to direction 1, 15 to direction 0.
   */
  private void setFacing(byte action) {
      if (action == 12) {
          sprite.direction = 1;
          return;
      }
      if (action == 15) {
          sprite.direction = 0;
      }
  }

  /**
   * Turns an action into movement or an attack. Action -1 means translate key through KeyMap, done
   * once with fromKey set, and -111 is accepted without effect. Silenced units and unhandled
   * actions still return true; false comes only while the static pending cast blocks input, an
   * item whose attribute 8 is 1 or a skill whose column 12 is 2.
   */
  private boolean handleKey(int key, int action, boolean fromKey) {
      while (action != -111) {
          if (action != -1) {
              if (silenced) {
                  return true;
              }
              if (pendingItem != null) {
                  if (pendingItem instanceof ItemSlot) {
                      if (ItemSlot.lookupAttr((short) ((ItemSlot) pendingItem).itemId, 8) == 1) {
                          return false;
                      }
                  } else if (pendingItem instanceof RecordEntry
                          && RecordEntry.lookupShort(((RecordEntry) pendingItem).skillId, (byte) 12) == 2) {
                      return false;
                  }
              }
              if (action != 12 && action != 15 && action != 13 && action != 17) {
                  // Action 18 drives the combo. Outside the combat animations the combo is cleared
                  // first; with nothing queued stage 0 starts in animation 13, and a press while
                  // the queued stage equals the playing one queues the next. Extra presses before
                  // onFrameEvent advances change nothing.
                  if (action == 18) {
                      if (sprite.currentFrame < 13) {
                          comboState[1] = -1;
                          comboState[0] = 0;
                      }
                      if (comboState[0] == comboState[1] && comboState[1] > -1) {
                          comboState[1]++;
                      } else if (comboState[1] == -1) {
                          comboState[1] = 0;
                          sprite.applyFrameDefault((short) 13, parts[0]);
                          cooldownTime = 0L;
                      }
                  }
              } else if (sprite != null) {
                  // From idle, a key press in a new horizontal direction only turns the sprite and
                  // ends there; otherwise walking starts with animation 2.
                  if (sprite.currentFrame == 0) {
                      if (sprite.state != action) {
                          sprite.state = (byte) action;
                          if (action == 12 && sprite.direction != 1 && fromKey) {
                              sprite.direction = 1;
                              return true;
                          }
                          if (action == 15 && sprite.direction != 0 && fromKey) {
                              sprite.direction = 0;
                              return true;
                          }
                      }
                      if (sprite.currentFrame == 0) {
                          sprite.applyFrameDefault((short) 2, parts[0]);
                      }
                  }
                  sprite.state = (byte) action;
                  if (sprite.currentFrame == 2 || sprite.currentFrame == 1) {
                      int step = moveStep();
                      if (sprite.state == action) {
                          // checkMove gives 0 for a free path or a blocked code; soldiers treat 1
                          // as free, and 2 counts toward stuckCount.
                          int blocked = checkMove(action);
                          if (blocked != 2) {
                              stuckCount = 0;
                              if (blocked == 1 && kind == 3) {
                                  blocked = 0;
                              }
                          } else {
                              stuckCount++;
                              // stuck for too long: strike whatever stands in the way
                              if (stuckCount > 50) {
                                  if (this != GameScreen.player) {
                                      sprite.applyFrameDefault((short) 13, parts[0]);
                                  }
                                  for (int i = 0; i < GameScreen.world.actors.size(); i++) {
                                      Unit other = (Unit) GameScreen.world.actors.elementAt(i);
                                      // Only living units flagged blocking, inside the unit's body
                                      // or its skillLevels[3] box in front, take the fixed 10
                                      // damage.
                                      if (other.dead == 0 && other.blocking == 1
                                              && isHitting(other, 0, skillLevels[3], skillLevels[3], true)) {
                                          other.takeDamage(10, 0, this);
                                      }
                                  }
                                  stuckCount = 0;
                              }
                          }
                          // Units of kind above 0 stop at obstacles; kind 0 tries the pass 0
                          // detour, then the pass 1 detour, and stays put only when both are
                          // blocked.
                          if (blocked > 0) {
                              if (kind > 0) {
                                  return true;
                              }
                              updateFacing(action, 0, fromKey);
                              if (checkMove(nextFacing) > 0) {
                                  updateFacing(action, 1, fromKey);
                                  if (checkMove(nextFacing) > 0) {
                                      return true;
                                  }
                                  setFacing(nextFacing);
                                  Camera.moveActor(this, step, nextFacing);
                              } else {
                                  setFacing(nextFacing);
                                  Camera.moveActor(this, step, nextFacing);
                              }
                              return true;
                          }
                          // A clear move drops any detour, so the next block chooses a fresh one.
                          nextFacing = -1;
                          setFacing((byte) action);
                          Camera.moveActor(this, step, action);
                      } else {
                          sprite.state = (byte) action;
                          sprite.currentFrame = 1;
                          setFacing((byte) action);
                      }
                  }
              }
              return true;
          }
          action = KeyMap.keyToGameAction(key);
          fromKey = true;
          key = -1;
      }
      return true;
  }

  /**
   * Checks what this unit's 9-pixel feet strip touches, scanning actors from the last. A kind 10
   * pickup is given to the player and removed, kinds 11 and 2 are returned, and a kind 3 unit with
   * a dialogId queues that script once without being returned. Returns the first returnable unit
   * found, or null.
   */
  public final Unit checkContacts() {
      for (int i = GameScreen.world.actors.size() - 1; i > -1; i--) {
          Unit other = (Unit) GameScreen.world.actors.elementAt(i);
          if (other.visible) {
              if (other.kind == 10) {
                  if (GameUtil.rectsOverlap(getX(), getY() + getHeight() - 9, getWidth(), 9,
                          other.getX(), other.getY(), other.getWidth(), other.getHeight())) {
                      // Consume 0 keeps applyItem from taking the item out of the bag or quick
                      // slots when its count runs out; attribute 39 above 10000 then starts effect
                      // group attribute % 10000.
                      GameScreen.player.applyItem(GameData.createItem(other.typeId), (byte) 0);
                      GameScreen.world.actors.removeElement(other);
                      short followUp = ItemSlot.lookupAttr((short) other.typeId, 39);
                      if (followUp > 10000) {
                          spawnEffects((short) 0, (byte) 0, (short) (followUp % 10000), 1, -1, -1, null, null);
                      }
                      return other;
                  }
              } else if (other.kind == 11) {
                  if (GameUtil.rectsOverlap(getX(), getY() + getHeight() - 9, getWidth(), 9,
                          other.getX(), other.getY(), other.getWidth(), other.getHeight())) {
                      return other;
                  }
              } else if (other.kind == 2) {
                  if (GameUtil.rectsOverlap(getX(), getY() + getHeight() - 9, getWidth(), 9,
                          other.getX(), other.getY(), other.getWidth(), other.getHeight())) {
                      String[] lines = GameData.getMenuStrings(other.spriteId);
                      // A talker counts bubbleTime down while touched and, once below -10, shows a
                      // random line for 20000 ms worth of frames, 200 frames at a 100 ms interval.
                      if (lines != null && other.bubbleTime <= 0) {
                          if (other.bubbleTime < -10) {
                              String line = lines[Math.abs(GameUtil.random.nextInt() % lines.length)];
                              if (line != null) {
                                  other.bubbleTime = (short) (20000 / GameCanvas.frameInterval);
                                  other.showBubble = true;
                                  other.bubble.layout(line, (byte) 3, other.getX() + 30, other.getY() - 30,
                                          GameUtil.cjkCharWidth * 7, -1);
                              }
                          } else {
                              other.bubbleTime--;
                          }
                      }
                      return other;
                  }
              } else if (other.kind == 3 && GameUtil.rectsOverlap(getX(), getY() + getHeight() - 9, getWidth(), 9,
                      other.getX(), other.getY(), other.getWidth(), other.getHeight()) && other.dialogId != 0) {
                  ((GameScreen) GameCanvas.getInstance().scene).queueScript(new short[]{0, other.dialogId});
                  other.dialogId = 0;
              }
          }
      }
      return null;
  }

  /**
   * Tests whether other's 9-pixel feet strip meets this unit's body or its attack box. forward
   * uses a box reach + w wide and depth tall, offsetY below the top, reaching left from x for
   * direction 1 and right for direction 0; otherwise the box spans reach on both sides and is
   * centered on the feet line. Example: x 100, w 20, reach 50 and direction 1 cover x 50 to 120.
   */
  public final boolean isHitting(Unit other, int offsetY, int reach, int depth, boolean forward) {
      int x = getX();
      int y = getY();
      int w = getWidth();
      int h = getHeight();
      if (GameUtil.rectsOverlap(x, y, w, h, other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9)) {
          return true;
      }
      if (forward) {
          if (sprite.direction == 1) {
              if (GameUtil.rectsOverlap(x - reach, y + offsetY, reach + w, depth,
                      other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9)) {
                  return true;
              }
          } else if (GameUtil.rectsOverlap(x, y + offsetY, reach + w, depth,
                  other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9)) {
              return true;
          }
      } else if (GameUtil.rectsOverlap(x - reach, y + h - depth / 2, (reach << 1) + w, depth,
              other.getX(), other.getY() + other.getHeight() - 9, other.getWidth(), 9)) {
          return true;
      }
      return false;
  }

  /**
   * Like isHitting but against the lower half of other: the body, or a 12-pixel band offsetY below
   * the top that for direction 1 ends at x and starts reach + w to its left, and for direction 0
   * starts at x and runs reach + w.
   */
  public final boolean isInAttackRange(Unit other, int unused, int offsetY, int reach, int unused2) {
      int x = getX();
      int y = getY();
      int w = getWidth();
      if (GameUtil.rectsOverlap(x, y, w, getHeight(), other.getX(), other.getY() + other.getHeight() / 2,
              other.getWidth(), other.getHeight() / 2)) {
          return true;
      }
      if (sprite.direction == 1) {
          if (GameUtil.rectsOverlap(x - reach - w, y + offsetY, reach + w, 12, other.getX(),
                  other.getY() + other.getHeight() / 2, other.getWidth(), other.getHeight() / 2)) {
              return true;
          }
      } else if (GameUtil.rectsOverlap(x, y + offsetY, reach + w, 12, other.getX(),
              other.getY() + other.getHeight() / 2, other.getWidth(), other.getHeight() / 2)) {
          return true;
      }
      return false;
  }

  /**
   * A dead player gets false, and the player's later calls in the same canvas frame return true
   * without acting; other units go straight to handleKey.
   */
  public final boolean processInput(int key, int action, boolean fromKey) {
      if (this == GameScreen.player) {
          if (GameScreen.player.dead == 1) {
              return false;
          }
          // the player handles at most one input per frame
          if (lastInputFrame == GameCanvas.frameCount) {
              return true;
          }
          lastInputFrame = GameCanvas.frameCount;
      }
      return handleKey(key, action, fromKey);
  }

  /**
   * Adds buff buffId at buffLevel cast by caster. The same id with the same column 3 value is
   * replaced by an equal or higher level, and otherwise kept while the new buff is dropped; a
   * different id sharing the column 4 value is replaced. If the id is present and nothing was
   * replaced, the new buff is dropped. Example: holding id 5 level 2, level 3 replaces it and
   * level 1 is ignored.
   */
  public final void addBuff(int buffId, int buffLevel, Unit victim, Unit caster) {
      if (buffs != null) {
          boolean replaced = false;
          boolean sameGroup = false;
          for (int i = buffs.size() - 1; i > -1; i--) {
              UnitData buff = (UnitData) buffs.elementAt(i);
              int id = buff.idAndLevel >> 8;
              int lvl = buff.idAndLevel & 0xff;
              if (buffId == id) {
                  sameGroup = true;
                  if (UnitData.lookupCell(id, lvl, 3) == UnitData.lookupCell(buffId, buffLevel, 3)) {
                      if (lvl <= buffLevel) {
                          buffs.removeElementAt(i);
                          replaced = true;
                      }
                      break;
                  }
              }
          }
          if (!replaced) {
              for (int i = buffs.size() - 1; i > -1; i--) {
                  UnitData buff = (UnitData) buffs.elementAt(i);
                  int id = buff.idAndLevel >> 8;
                  int lvl = buff.idAndLevel & 0xff;
                  if (buffId != id && UnitData.lookupCell(id, lvl, 4) == UnitData.lookupCell(buffId, buffLevel, 4)) {
                      buffs.removeElementAt(i);
                      replaced = true;
                      break;
                  }
              }
          }
          if (!replaced && sameGroup) {
              return;
          }
      }
      UnitData buff = new UnitData();
      buff.owner = caster;
      // Id and level share one short, id in the high byte: id 5 level 3 packs to 1283. framesLeft
      // starts as column 2 in seconds and becomes frames: 5 seconds at 50 ms frames is 100.
      buff.idAndLevel = (short) ((buffId << 8) + buffLevel);
      buff.framesLeft = UnitData.lookupCell(buffId, buffLevel, 2);
      buff.framesLeft = buff.framesLeft * 1000 / GameCanvas.frameInterval;
      short healInterval = UnitData.lookupCell(buffId, buffLevel, 25);
      // A heal or damage period of 0 applies the effect once at once instead of on a timer.
      if (healInterval == 0) {
          applyBuffHeal(buff);
      } else {
          buff.healTimer = (short) (healInterval * 1000 / GameCanvas.frameInterval);
      }
      short damageInterval = UnitData.lookupCell(buffId, buffLevel, 24);
      short fixedDamage = UnitData.lookupCell(buffId, buffLevel, 10);
      short damagePercent = UnitData.lookupCell(buffId, buffLevel, 11);
      if (UnitData.lookupCell(buffId, buffLevel, 27) == 1) {
          System.out.println(new StringBuffer().append("\u8c03\u7528buff\uff0c\u51fb\u98de,figure==Game.me??=")
                  .append(victim == GameScreen.player).append("magic.hp=").append(caster.hp).append(",magic.isDead=")
                  .append(caster.dead).append(",magic.player.Animation = ").append(caster.sprite.currentFrame).toString());
          // Column 27 equal to 1 throws the victim into animation 5, with direction 1 when it is
          // right of the caster, sparing pickups, kind 11, camp 23, team 10 and invisible units.
          if (victim.kind != 10 && victim.kind != 11 && victim.camp != 23 && victim.visible && victim.team != 10) {
              if (victim.getX() > caster.getX()) {
                  victim.sprite.direction = 1;
              } else {
                  victim.sprite.direction = 0;
              }
              victim.sprite.applyFrameDefault((short) 5, 0);
          }
      }
      // A fixed damage in column 10 counts only when column 11 is 0; otherwise the damage is
      // column 11 percent of a fresh roll of the caster's attack.
      if (fixedDamage != 0 && damagePercent == 0) {
          buff.damage = fixedDamage;
      } else {
          buff.damage = (short) ((caster.minAttack + Math.abs(GameUtil.random.nextInt() % (caster.maxAttack - caster.minAttack + 1)))
                  * damagePercent / 100);
      }
      if (damageInterval == 0) {
          applyBuffDamage(buff);
      } else {
          buff.damageTimer = (short) (damageInterval * 1000 / GameCanvas.frameInterval);
      }
      // A buff with column 28 set recruits a willing unit to the player's team and queues a
      // script.
      if (UnitData.lookupCell(buffId, buffLevel, 28) == 1 && canRecruit == 1) {
          GameScreen.recruitAlly(this, GameScreen.player.team);
          ((GameScreen) GameCanvas.getInstance().scene).queueScript(GameData.getNpc(67));
      }
      short effectId = UnitData.lookupCell(buffId, buffLevel, 6);
      if (effectId != 0) {
          // A positive column 6 attaches one effect sprite on the scene; a negative one starts
          // stage 0 of group |id| into the buff's own list, tagged with the negative id.
          if (effectId > 0) {
              Sprite effect = new Sprite(effectId, GameCanvas.getInstance().scene, -99);
              effect.mode = (byte) (GameData.effectRanges[effectId % 1000][0] / 10);
              if (buff.effects == null) {
                  buff.effects = new Vector();
              }
              buff.effects.addElement(effect);
          } else if (effectId < 0) {
              if (buff.effects == null) {
                  buff.effects = new Vector();
              }
              spawnEffects((short) 0, (byte) 0, (short) Math.abs(effectId), 1, effectId, 0, victim, buff.effects);
          }
      }
      if (buffs == null) {
          buffs = new Vector();
      }
      synchronized (buffs) {
          // Buffs with column 7 equal to 1 go first, others just before the last element;
          // recalcStats then runs under the lock.
          if (buffs.isEmpty()) {
              buffs.addElement(buff);
          } else if (UnitData.lookupCell(buff.idAndLevel >> 8, buff.idAndLevel & 0xff, 7) == 1) {
              buffs.insertElementAt(buff, 0);
          } else {
              buffs.insertElementAt(buff, buffs.size() - 1);
          }
          recalcStats();
      }
  }

  /**
   * Writes a base stat by index: below 10 into attrs, 10 to 19 into levelStats, 20 and up into
   * extraStats, narrowing to short or byte.
   */
  public final void setStat(int index, int value) {
      if (index < 10) {
          attrs[index] = value;
          return;
      }
      if (index < 20) {
          levelStats[index - 10] = (short) value;
          return;
      }
      extraStats[index - 20] = (byte) value;
  }

  /**
   * Folds every key column this buff fills into value, in the order of keys: most keys add the
   * cell, keys 9, 13, 15, 19, 21 and 23 scale by (100 + cell) percent, 17 adds that percent of
   * maxHp, 22 adds cell/100 and 26 replaces the value. A null buff leaves value unchanged.
   * Example: 50 with key 8 of 10 then key 9 of 20 gives 60, then 72.
   */
  private int applyBuffKeys(byte[] keys, int value, UnitData buff) {
      if (buff != null) {
          for (int i = 0; i < keys.length; i++) {
              if (UnitData.lookupCell(buff.idAndLevel >> 8, (byte) buff.idAndLevel, keys[i]) != 0) {
                  byte key = keys[i];
                  int id = buff.idAndLevel >> 8;
                  int lvl = buff.idAndLevel & 0xff;
                  int result = value;
                  if (key == 8) {
                      result += UnitData.lookupCell(id, lvl, key);
                  } else if (key == 9) {
                      result = result * (100 + UnitData.lookupCell(id, lvl, key)) / 100;
                  } else if (key == 14) {
                      result += UnitData.lookupCell(id, lvl, key);
                  } else if (key == 15) {
                      result = result * (100 + UnitData.lookupCell(id, lvl, key)) / 100;
                  } else if (key == 12) {
                      result += UnitData.lookupCell(id, lvl, key);
                  } else if (key == 13) {
                      result = result * (100 + UnitData.lookupCell(id, lvl, key)) / 100;
                  } else if (key == 18) {
                      result += UnitData.lookupCell(id, lvl, key);
                  } else if (key == 19) {
                      result = result * (100 + UnitData.lookupCell(id, lvl, key)) / 100;
                  } else if (key == 16) {
                      result += UnitData.lookupCell(id, lvl, key);
                  } else if (key == 17) {
                      result += maxHp * UnitData.lookupCell(id, lvl, key) / 100;
                  } else if (key == 22) {
                      result += UnitData.lookupCell(id, lvl, key) / 100;
                  } else if (key == 23) {
                      result = result * (100 + UnitData.lookupCell(id, lvl, key)) / 100;
                  } else if (key == 20) {
                      result += UnitData.lookupCell(id, lvl, key);
                  } else if (key == 21) {
                      result = result * (100 + UnitData.lookupCell(id, lvl, key)) / 100;
                  } else if (key == 27) {
                      result += UnitData.lookupCell(id, lvl, key);
                  } else if (key == 25) {
                      result += UnitData.lookupCell(id, lvl, key);
                  } else if (key == 24) {
                      result += UnitData.lookupCell(id, lvl, key);
                  } else if (key == 26) {
                      result = UnitData.lookupCell(id, lvl, key);
                  }
                  value = result;
              }
          }
      }
      return value;
  }

  /**
   * Rebuilds current stats from the base arrays plus every buff; with no buffs list it leaves
   * stats untouched. Only the player adds 5 percent per point of GameData.statUpgrades, [0] to
   * attack, [1] to defense and [3] to crit: attrs[0] 40 with 3 points gives 46.
   */
  public final void recalcStats() {
      if (buffs == null) {
          return;
      }
      int curHp = this.hp;
      int curMp = mp;
      int minAtk = attrs[0] + attrs[0] * (GameData.statUpgrades[0] * 5) / 100;
      int maxAtk = attrs[1] + attrs[1] * (GameData.statUpgrades[0] * 5) / 100;
      int def = attrs[2] + attrs[2] * (GameData.statUpgrades[1] * 5) / 100;
      short crit = (short) (levelStats[0] + levelStats[0] * (GameData.statUpgrades[3] * 5) / 100);
      if (this != GameScreen.player) {
          minAtk = attrs[0];
          maxAtk = attrs[1];
          def = attrs[2];
          crit = levelStats[0];
      }
      short spd = levelStats[1];
      short gain = levelStats[2];
      short maxSpd = levelStats[3];
      byte stun = extraStats[0];
      byte knock = extraStats[1];
      boolean speedChanged = false;
      boolean silence = false;
      if (buffs != null) {
          int i = buffs.size() - 1;
          while (i > -1) {
              synchronized (buffs) {
                  UnitData buff = (UnitData) buffs.elementAt(i);
                  // MP keys act once per buff on the current mp, since mp has no base to rebuild
                  // from; everything else starts from base on every call, so an expired buff's
                  // share disappears.
                  if (buff.mpApplied == 0) {
                      curMp = applyBuffKeys(UnitData.MP_KEYS, curMp, buff);
                      buff.mpApplied = 1;
                  }
                  minAtk = applyBuffKeys(UnitData.ATTACK_KEYS, minAtk, buff);
                  maxAtk = applyBuffKeys(UnitData.ATTACK_KEYS, maxAtk, buff);
                  def = applyBuffKeys(UnitData.DEFENSE_KEYS, def, buff);
                  crit = (short) applyBuffKeys(UnitData.CRIT_KEYS, crit, buff);
                  spd = (short) applyBuffKeys(UnitData.SPEED_KEYS, spd, buff);
                  // The same speed keys scale speed, speed gain and maximum speed; the last two
                  // are floored at 0.
                  short newGain = (short) applyBuffKeys(UnitData.SPEED_KEYS, gain, buff);
                  if (newGain <= 0) {
                      newGain = 0;
                  }
                  if (newGain != gain) {
                      speedChanged = true;
                      gain = newGain;
                  }
                  short newMaxSpd = (short) applyBuffKeys(UnitData.SPEED_KEYS, maxSpd, buff);
                  if (newMaxSpd <= 0) {
                      newMaxSpd = 0;
                  }
                  if (newMaxSpd != maxSpd) {
                      speedChanged = true;
                      maxSpd = newMaxSpd;
                  }
                  stun = (byte) applyBuffKeys(UnitData.STUN_KEYS, stun, buff);
                  knock = (byte) applyBuffKeys(UnitData.KNOCK_KEYS, knock, buff);
                  if (applyBuffKeys(UnitData.SILENCE_KEYS, 0, buff) == 1) {
                      silence = true;
                  }
                  i--;
              }
          }
      }
      silenced = silence;
      if (curHp > maxHp) {
          curHp = maxHp;
      }
      if (curMp > maxMp) {
          curMp = maxMp;
      }
      this.hp = curHp;
      mp = curMp;
      minAttack = minAtk;
      maxAttack = maxAtk;
      defense = def;
      critChance = crit;
      // When no buff changed speed gain or maximum speed, all three speed values return to base,
      // even if speed alone changed.
      if (speedChanged) {
          speed = spd;
          speedGain = gain;
          maxSpeed = maxSpd;
      } else {
          speed = levelStats[1];
          speedGain = levelStats[2];
          maxSpeed = levelStats[3];
      }
      stunChance = stun;
      knockChance = knock;
  }

  /**
   * Applies HEAL_KEYS to current hp, capped at maxHp; addBuff calls it for a 0 period and update
   * on every heal tick.
   */
  private void applyBuffHeal(UnitData buff) {
      int healed = applyBuffKeys(UnitData.HEAL_KEYS, hp, buff);
      if (healed > maxHp) {
          healed = maxHp;
      }
      this.hp = healed;
  }

  /**
   * Damage ticks pass stunChance -1 and credit the buff's caster as attacker.
   */
  private void applyBuffDamage(UnitData buff) {
      takeDamage(buff.damage, -1, buff.owner);
  }

  /**
   * Steps a list of effects. For own effects with a tag, a rule row (RecordEntry column 50 minus 1
   * for skills, the tag itself otherwise) gives an action per elapsed frame, and a nonzero action
   * hits an area built from the tag's anchor, size and placement columns. Every effect's model
   * advances at the end, skipped ones included.
   */
  private void updateEffects(Vector list, boolean own) {
      if (list != null) {
          for (int i = 0; i < list.size(); i++) {
              Sprite effect = (Sprite) list.elementAt(i);
              hit: {
                  if (own && effect.tag > -1) {
                      int frame = effect.model.elapsed;
                      int skill = effect.tag;
                      short action = 0;
                      if (effect.kind == 0) {
                          // A skill whose column 1 is 10000 has no hit frames and is only
                          // advanced.
                          if (RecordEntry.lookupShort(effect.tag, (byte) 1) == 10000) {
                              break hit;
                          }
                          skill = RecordEntry.lookupShort(effect.tag, (byte) 50) - 1;
                      }
                      if (skill != -1) {
                          if (frame < GameData.ruleTable[skill].length) {
                              action = GameData.ruleTable[skill][frame];
                          }
                          if (action != 0) {
                              int areaX = 0;
                              int areaY = 0;
                              short areaW = 0;
                              short areaH = 0;
                              byte anchor;
                              short sizeW;
                              short sizeH;
                              byte placement;
                              if (effect.kind == 0) {
                                  anchor = RecordEntry.lookupByte(effect.tag, (byte) 20);
                                  sizeW = RecordEntry.lookupShort(effect.tag, (byte) 22);
                                  sizeH = RecordEntry.lookupShort(effect.tag, (byte) 21);
                                  placement = RecordEntry.lookupByte(effect.tag, (byte) 26);
                              } else {
                                  anchor = (byte) ItemSlot.lookupAttr(effect.tag, 17);
                                  sizeW = RecordEntry.lookupShort(effect.tag, (byte) 18);
                                  sizeH = RecordEntry.lookupShort(effect.tag, (byte) 18);
                                  placement = RecordEntry.lookupByte(effect.tag, (byte) 22);
                              }
                              // hit area around or in front of this unit
                              if (placement == 1) {
                                  if (anchor == 1) {
                                      areaX = getX() + getWidth() / 2 - sizeW / 2;
                                      areaW = sizeW;
                                      areaY = getY() + getHeight() - sizeH / 2;
                                      areaH = sizeH;
                                  } else if (anchor == 2) {
                                      if (sprite.direction == 1) {
                                          areaX = getX() + getWidth() / 2 - sizeW;
                                          areaW = sizeW;
                                          areaY = getY() + getHeight() - sizeH / 2;
                                          areaH = sizeH;
                                      } else if (sprite.direction == 0) {
                                          areaX = getX() - getWidth() / 2;
                                          areaW = sizeW;
                                          areaY = getY() + getHeight() - sizeH / 2;
                                          areaH = sizeH;
                                      }
                                  }
                              } else if (placement == 2) {
                                  if (sprite.direction == 1) {
                                      areaX = getX() - 40 - sizeW / 2;
                                      areaW = sizeW;
                                      areaY = getY() + getHeight() - sizeH / 2;
                                      areaH = sizeH;
                                  } else if (sprite.direction == 0) {
                                      areaX = getX() - getWidth() / 2 + 40;
                                      areaW = sizeW;
                                      areaY = getY() + getHeight() - sizeH / 2;
                                      areaH = sizeH;
                                  }
                              }
                              short maxTargets;
                              short targetMode;
                              if (effect.kind == 0) {
                                  maxTargets = RecordEntry.lookupShort(effect.tag, (byte) 23);
                                  targetMode = RecordEntry.lookupShort(effect.tag, (byte) 25);
                              } else {
                                  maxTargets = ItemSlot.lookupAttr(effect.tag, 19);
                                  targetMode = ItemSlot.lookupAttr(effect.tag, 21);
                              }
                              Unit caster = (Unit) effect.userData;
                              if (this == GameScreen.player) {
                                  if (action == 56) {
                                      BaseScreen.playSound(9, false);
                                  } else if (action == 60) {
                                      BaseScreen.playSound(10, false);
                                  } else if (action == 57) {
                                      BaseScreen.playSound(11, false);
                                  } else if (action == 58) {
                                      BaseScreen.playSound(12, false);
                                  } else if (action == 59) {
                                      BaseScreen.playSound(13, false);
                                  }
                              }
                              // Actions 1, 50, 52 and 55 strike targets inside the box; others act
                              // on this unit: 2 damages it from the caster, 10 summons up to two
                              // groups and 11 shifts its spawn point.
                              if (action != 1 && action != 50 && action != 52 && action != 55) {
                                  if (action == 2) {
                                      // The hit uses the skill's percent from skillTable column
                                      // 19.
                                      takeDamage(caster.calcDamage(this, GameData.skillTable[effect.tag][19]), stunChance, caster);
                                  } else if (action == 10) {
                                      // Each summon slot is (type, seconds, count) in columns 39
                                      // to 41 and 42 to 44; -1 seconds passes through as -1, other
                                      // values become frames.
                                      if (RecordEntry.lookupShort(effect.tag, (byte) 39) != 0
                                              && RecordEntry.lookupByte(effect.tag, (byte) 40) != 0) {
                                          if (RecordEntry.lookupShort(effect.tag, (byte) 40) == -1) {
                                              summonUnits(RecordEntry.lookupShort(effect.tag, (byte) 39), (short) -1,
                                                      RecordEntry.lookupShort(effect.tag, (byte) 41));
                                          } else {
                                              summonUnits(RecordEntry.lookupShort(effect.tag, (byte) 39),
                                                      (short) (RecordEntry.lookupShort(effect.tag, (byte) 40) * 1000 / GameCanvas.frameInterval),
                                                      RecordEntry.lookupShort(effect.tag, (byte) 41));
                                          }
                                      }
                                      if (RecordEntry.lookupShort(effect.tag, (byte) 42) != 0
                                              && RecordEntry.lookupByte(effect.tag, (byte) 43) != 0) {
                                          if (RecordEntry.lookupShort(effect.tag, (byte) 43) == -1) {
                                              summonUnits(RecordEntry.lookupShort(effect.tag, (byte) 42), (short) -1,
                                                      RecordEntry.lookupShort(effect.tag, (byte) 44));
                                          } else {
                                              summonUnits(RecordEntry.lookupShort(effect.tag, (byte) 42),
                                                      (short) (RecordEntry.lookupShort(effect.tag, (byte) 43) * 1000 / GameCanvas.frameInterval),
                                                      RecordEntry.lookupShort(effect.tag, (byte) 44));
                                          }
                                      }
                                  } else if (action == 11 && RecordEntry.lookupShort(effect.tag, (byte) 37) != -1
                                          && RecordEntry.lookupShort(effect.tag, (byte) 38) != -1) {
                                      // Column 38 of 1 moves toward x 0 and 0 toward the map's
                                      // right edge, by column 37 pixels, clamped to the map.
                                      short shift = RecordEntry.lookupShort(effect.tag, (byte) 37);
                                      short side = RecordEntry.lookupShort(effect.tag, (byte) 38);
                                      if (side == 1) {
                                          spawnX -= shift;
                                          if (spawnX <= 0) {
                                              spawnX = 0;
                                          }
                                          setX(spawnX);
                                      } else if (side == 0) {
                                          spawnX += shift;
                                          if (spawnX >= (GameScreen.world.map.mapWidth - getWidth())) {
                                              spawnX = (short) (GameScreen.world.map.mapWidth - getWidth());
                                          }
                                          setX(spawnX);
                                      }
                                  }
                              } else {
                                  for (int j = 0; j < GameScreen.world.actors.size(); j++) {
                                      Unit other = (Unit) GameScreen.world.actors.elementAt(j);
                                      // Target modes: 4 this unit only, 3 any living unit, 2
                                      // living units of another team, 5 living teammates, 6 none,
                                      // 7 only the player, any other value every candidate, dead
                                      // ones too. Pickups, kind 11, team 10, camp 23 and invisible
                                      // units are never hit.
                                      if (other.kind != 10 && other.team != 10 && other.camp != 23 && other.kind != 11 && other.visible
                                              && (targetMode == 4 ? other == this
                                              : targetMode == 3 ? other.dead == 0
                                              : targetMode == 2 ? other.dead == 0 && other.team != team && other.team != 10 && other.camp != 23
                                              : targetMode == 5 ? other.dead == 0 && other.team == team
                                              : targetMode != 6 && (targetMode == 1 || targetMode != 7 || other == GameScreen.player))
                                              && GameUtil.rectsOverlap(other.getX(), other.getY() + other.getHeight() - 9,
                                                      other.getWidth(), 9, areaX, areaY, areaW, areaH)) {
                                          // maxTargets counts down per target hit; at 0 or less
                                          // the scan ends.
                                          if (maxTargets <= 0) {
                                              break;
                                          }
                                          maxTargets--;
                                          if (action == 50) {
                                              if (GameData.skillTable[effect.tag][17] != -1) {
                                                  other.spawnMagic((short) 0, (byte) 0, GameData.skillTable[effect.tag][17], null, null);
                                              }
                                          } else if (action == 52) {
                                              // The knock chance here comes from the player's
                                              // level row, column 18.
                                              short[] row = GameData.getTierRow(GameScreen.player.level, 0);
                                              if (GameUtil.nextRandom(100, false) < row[18]) {
                                                  if (other.getX() > GameScreen.player.getX()) {
                                                      other.sprite.direction = 1;
                                                  } else {
                                                      other.sprite.direction = 0;
                                                  }
                                                  other.sprite.applyFrameDefault((short) 5, 0);
                                              }
                                          } else {
                                              // Damage is rolled with this unit's attack against
                                              // the target but credited to the caster with the
                                              // caster's stun chance.
                                              if (GameData.skillTable[effect.tag][19] != 0) {
                                                  if (this == GameScreen.player) {
                                                      ComboPanel.comboCount++;
                                                      GameScreen.setActiveCharacter(other);
                                                  }
                                                  other.takeDamage(calcDamage(other, GameData.skillTable[effect.tag][19]),
                                                          caster.stunChance, caster);
                                              }
                                              // The flat heal in column 27 and the percent heal in
                                              // column 28 are skipped for target mode 2.
                                              if (RecordEntry.lookupShort(effect.tag, (byte) 27) != -1
                                                      && RecordEntry.lookupShort(effect.tag, (byte) 25) != 2) {
                                                  short heal = RecordEntry.lookupShort(effect.tag, (byte) 27);
                                                  other.hp += heal;
                                                  if (other.hp > other.maxHp) {
                                                      other.hp = other.maxHp;
                                                  }
                                              }
                                              if (RecordEntry.lookupShort(effect.tag, (byte) 28) != -1
                                                      && RecordEntry.lookupShort(effect.tag, (byte) 25) != 2) {
                                                  other.healPercent(RecordEntry.lookupShort(effect.tag, (byte) 28));
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
              if (effect != null) {
                  effect.refreshModel();
              }
          }
      }
  }

  /**
   * Draws one list in the pass chosen by front, ids 1000 to 1999 and 3000 and up for true, below
   * 1000 and 2000 to 2999 for false. Ids from 2000 get an anchor first: scale 0 offsets by the
   * camera only, modes 0 and 4 use the feet center, 1 centers above the head, 2 sits below the
   * feet by the effect's height, 3 one sprite width left; modes 3 and 4 exist only for 3000 and
   * up.
   */
  private void paintEffects(Graphics g, Vector list, boolean front, int x, int y, boolean own) {
      if (list != null) {
          for (int i = 0; i < list.size(); i++) {
              Sprite effect = (Sprite) list.elementAt(i);
              if (effect != null) {
                  if (front) {
                      if (effect.typeId >= 1000 && effect.typeId < 2000 || effect.typeId >= 3000) {
                          if (effect.typeId >= 3000) {
                              int drawX = 0;
                              int drawY = 0;
                              if (effect.scale == 0) {
                                  drawX = 0 - Camera.cameraX;
                                  drawY = 0 - Camera.cameraY;
                              } else if (effect.mode == 0) {
                                  drawX = x + sprite.getFrameX() / 2;
                                  drawY = y + sprite.getFrameY();
                              } else if (effect.mode == 1) {
                                  drawX = x + (sprite.getFrameX() - effect.getFrameX()) / 2;
                                  drawY = y - effect.getFrameY();
                              } else if (effect.mode == 2) {
                                  drawX = x + sprite.getFrameX() / 2;
                                  drawY = y + effect.getFrameY() + sprite.getFrameY();
                              } else if (effect.mode == 3) {
                                  drawX = x - sprite.getFrameX();
                                  drawY = y + sprite.getFrameY();
                              } else if (effect.mode == 4) {
                                  drawX = x + sprite.getFrameX() / 2;
                                  drawY = y + sprite.getFrameY();
                              }
                              effect.setOffset(drawX, drawY);
                          }
                          effect.draw(g);
                      }
                  } else {
                      if (effect.typeId < 1000) {
                          effect.draw(g);
                      }
                      if (effect.typeId >= 2000 && effect.typeId < 3000) {
                          int drawX = 0;
                          int drawY = 0;
                          if (effect.scale == 0) {
                              drawX = 0 - Camera.cameraX;
                              drawY = 0 - Camera.cameraY;
                          } else if (effect.mode == 0) {
                              drawX = x + sprite.getFrameX() / 2;
                              drawY = y + sprite.getFrameY();
                          } else if (effect.mode == 1) {
                              drawX = x + (sprite.getFrameX() - effect.getFrameX()) / 2;
                              drawY = y - effect.getFrameY();
                          } else if (effect.mode == 2) {
                              drawX = x + sprite.getFrameX() / 2;
                              drawY = y + effect.getFrameY() + sprite.getFrameY();
                          }
                          effect.setOffset(drawX, drawY);
                          effect.draw(g);
                      }
                  }
              }
          }
      }
  }

  /**
   * Buff effects stop drawing once the unit is dead; its own effects keep drawing.
   */
  private void paintEffectLists(Graphics g, boolean front, int x, int y) {
      if (effects != null && !effects.isEmpty()) {
          paintEffects(g, effects, front, x, y, true);
      }
      if (buffs != null && dead == 0) {
          for (int i = 0; i < buffs.size(); i++) {
              UnitData buff = (UnitData) buffs.elementAt(i);
              if (buff.effects != null) {
                  paintEffects(g, buff.effects, front, x, y, false);
              }
          }
      }
  }

  /**
   * Asks the world whether a move of speed pixels in direction is blocked; handleKey reads the
   * code.
   */
  private int checkMove(int direction) {
      return GameScreen.world.checkCollision(this, speed, direction);
  }

  /**
   * Summons count units of unitType around this unit with the given lifetime. A negative unitType
   * instead summons every (type, count, lifetime) triple of eventTable row |unitType| - 1,
   * recursively. A zero type or a count of 0 or less summons nothing.
   */
  public final void summonUnits(short unitType, short lifetime, short count) {
      if (unitType > 0 && count > 0) {
          int centerX = getX() + getWidth() / 2;
          int centerY = getY() + getHeight() / 2;
          // spots around the summoner; blocked spots fall back to the center
          short[][] spots = new short[count][2];
          for (int i = 0; i < spots.length; i++) {
              // Spots form a ring 25 pixels out: sides 0 to 2 the row above from left to right, 3
              // and 4 the right column at center and below, 5 straight below, 6 and 7 the left
              // column; the ninth unit and later reuse the same spots.
              short side = (short) (i % 8);
              if (side != 0 && side != 1 && side != 2) {
                  if (side != 3 && side != 4) {
                      if (side == 5) {
                          spots[i][0] = (short) centerX;
                          spots[i][1] = (short) (centerY + 25);
                      } else if (side == 6 || side == 7) {
                          spots[i][0] = (short) (centerX - 25);
                          spots[i][1] = (short) (centerY + (side - 6) * 25);
                      }
                  } else {
                      spots[i][0] = (short) (centerX + 25);
                      spots[i][1] = (short) (centerY + (side - 3) * 25);
                  }
              } else {
                  spots[i][1] = (short) (centerY - 25);
                  spots[i][0] = (short) (centerX + (side - 1) * 25);
              }
              // A spot on a flagged tile falls back to the summoner's center.
              if (GameScreen.world.getTileFlags(spots[i][1], spots[i][0]) != 0) {
                  spots[i][0] = (short) centerX;
                  spots[i][1] = (short) centerY;
              }
          }
          for (int i = 0; i < count; i++) {
              Unit minion = new Unit();
              minion.lifetime = lifetime;
              minion.bossType = 0;
              minion.mapIndex = GameScreen.world.mapIndex;
              // nextInt() % 20 + 10 lies between -9 and 29.
              minion.wanderStep = (byte) (GameUtil.random.nextInt() % 20 + 10);
              minion.comboState = newComboState();
              minion.typeId = unitType;
              minion.unitId = unitType;
              minion.spriteId = (short) (minion.typeId % 6000);
              minion.kind = 3;
              // reset loads data for the plain type id; the offset (i + 1000) * 20000 is added
              // afterwards so each minion's typeId differs, the first getting 20000000 more.
              minion.reset();
              minion.createSprite();
              minion.typeId += (i + 1000) * 20000;
              minion.spawnX = spots[i][0];
              minion.spawnY = spots[i][1];
              minion.setX(minion.spawnX);
              minion.setY(minion.spawnY);
              ((GameScreen) GameCanvas.getInstance().scene).spawnEffect(2029, minion.getX() + minion.getWidth() / 2,
                      minion.getY() + minion.getHeight(), sprite.direction);
              GameScreen.world.actors.addElement(minion);
          }
          return;
      }
      if (unitType < 0) {
          int groups = GameData.eventTable[Math.abs(unitType) - 1].length / 3;
          for (int i = 0; i < groups; i++) {
              short type = GameData.eventTable[Math.abs(unitType) - 1][i * 3];
              short number = GameData.eventTable[Math.abs(unitType) - 1][1 + i * 3];
              summonUnits(type, GameData.eventTable[Math.abs(unitType) - 1][2 + i * 3], number);
          }
      }
  }

  /**
   * Adds percent of maxHp, capped: 25 percent of 200 adds 50.
   */
  private void healPercent(int percent) {
      hp += this.maxHp * percent / 100;
      if (hp > this.maxHp) {
          hp = this.maxHp;
      }
  }

  /**
   * Player item use; attribute 1 must be 2. Attribute 2 of 1 checks cooldown, the hp and mp
   * thresholds as percents of the maxima and a required item, then queues the item as the pending
   * cast with its castTime when attribute 8 is set. Attribute 2 of 2 opens a dialog for items 7 to
   * 10 and shows message 157 for the rest.
   */
  public static void useItem(ItemSlot item) {
      if (ItemSlot.lookupAttr((short) item.itemId, 1) == 2) {
          if (ItemSlot.lookupAttr((short) item.itemId, 2) == 1) {
              if (item.cooldown > 0) {
                  return;
              }
              if (GameScreen.player.hp < item.hpCostPercent * GameScreen.player.maxHp / 100) {
                  return;
              }
              if (GameScreen.player.mp < item.mpCostPercent * GameScreen.player.maxMp / 100) {
                  return;
              }
              if (ItemSlot.lookupAttr((short) item.itemId, 10) != -1) {
                  short requiredId = ItemSlot.lookupAttr((short) item.itemId, 10);
                  boolean found = false;
                  for (int i = 0; i < GameData.itemBags[0].size(); i++) {
                      ItemSlot slot = (ItemSlot) GameData.itemBags[0].elementAt(i);
                      if (slot.itemId == requiredId) {
                          found = true;
                          break;
                      }
                  }
                  if (!found) {
                      return;
                  }
                  // The required item needs more than attribute 11 copies, and that many are then
                  // consumed; holding exactly 2 against a cost of 2 is refused.
                  if (GameData.getItem(requiredId).count <= ItemSlot.lookupAttr((short) item.itemId, 11)) {
                      return;
                  }
                  short needed = ItemSlot.lookupAttr((short) item.itemId, 11);
                  for (int i = 0; i < needed; i++) {
                      GameData.getItem(requiredId).count--;
                  }
              }
              if (ItemSlot.lookupAttr((short) item.itemId, 8) != -1) {
                  pendingItem = item;
                  pendingItemTime = item.castTime;
                  pendingItemUser = GameScreen.player;
                  return;
              }
          } else if (ItemSlot.lookupAttr((short) item.itemId, 2) == 2) {
              if (item.itemId == 7 || item.itemId == 8 || item.itemId == 9 || item.itemId == 10) {
                  GameCanvas.getInstance().scene.dialog.clearItems();
                  GameCanvas.getInstance().scene.dialog.pushDialog(
                          new String[]{GameData.getInfoText(140), GameData.getInfoText(141)},
                          GameData.getInfoText(158), new short[]{1106, 0});
                  return;
              }
              GameCanvas.getInstance();
              BaseScreen.showMessage(GameData.getInfoText(157));
          }
      }
  }

  /**
   * Applies item for the player: hp must stay above the hp cost and mp reach the mp cost, both
   * percents of the maxima, before both are paid. It then summons, heals and spreads area buffs
   * per the item's attributes, counts the item down, starts its cooldown and shows its text or
   * script.
   */
  private void applyItem(ItemSlot item, byte consume) {
      short patternId = ItemSlot.lookupAttr((short) item.itemId, 27);
      short buffLevel = ItemSlot.lookupAttr((short) item.itemId, 29);
      short buffId = ItemSlot.lookupAttr((short) item.itemId, 28);
      if (GameScreen.player.hp > item.hpCostPercent * GameScreen.player.maxHp / 100
              && GameScreen.player.mp >= item.mpCostPercent * GameScreen.player.maxMp / 100) {
          // Example: a 10 percent hp cost on 300 maxHp needs more than 30 hp and takes 30.
          GameScreen.player.hp -= item.hpCostPercent * GameScreen.player.maxHp / 100;
          if (GameScreen.player.mp >= item.mpCostPercent * GameScreen.player.maxMp / 100) {
              GameScreen.player.mp -= item.mpCostPercent * GameScreen.player.maxMp / 100;
              if (ItemSlot.lookupAttr((short) item.itemId, 32) != -1 && ItemSlot.lookupAttr((short) item.itemId, 33) != 0) {
                  short summonType = ItemSlot.lookupAttr((short) item.itemId, 32);
                  short summonCount = ItemSlot.lookupAttr((short) item.itemId, 33);
                  // Summons from items are given a lifetime of 100.
                  GameScreen.player.summonUnits(summonType, (short) 100, summonCount);
              }
              if (ItemSlot.lookupAttr((short) item.itemId, 21) != -1) {
                  switch (ItemSlot.lookupAttr((short) item.itemId, 21)) {
                      case 4:
                          if (ItemSlot.lookupAttr((short) item.itemId, 23) != 0) {
                              GameScreen.player.healPercent(ItemSlot.lookupAttr((short) item.itemId, 23));
                          }
                          if (ItemSlot.lookupAttr((short) item.itemId, 24) != 0) {
                              Unit self = GameScreen.player;
                              short percent = ItemSlot.lookupAttr((short) item.itemId, 24);
                              int amount = self.maxMp * percent / 100;
                              self.mp += amount;
                              if (self.mp > self.maxMp) {
                                  self.mp = self.maxMp;
                              }
                          }
                          if (patternId != -1 && buffLevel != -1 && buffId != -1) {
                              GameScreen.applyAreaEffect(GameScreen.player, GameScreen.player, patternId, buffId, buffLevel);
                          }
                          break;
                      default:
                          break;
                  }
              }
              if (GameScreen.player.mp < item.mpCostPercent) {
                  return;
              }
              item.count--;
              item.cooldown = item.maxCooldown;
              short floatText = ItemSlot.lookupAttr((short) item.itemId, 41);
              if (floatText > 0) {
                  addFloatText(floatText);
              }
              short dialog = ItemSlot.lookupAttr((short) item.itemId, 42);
              if (dialog > 0) {
                  resetAnimation();
                  ((GameScreen) GameCanvas.getInstance().scene).queueScript(new short[]{0, dialog});
              }
              // An emptied item used with consume set leaves both quick slots and bag 0.
              if (item.count <= 0 && consume != 0) {
                  if (GameData.quickItems[0] != null && item.itemId == GameData.quickItems[0].itemId) {
                      GameData.quickItems[0] = null;
                  }
                  if (GameData.quickItems[1] != null && item.itemId == GameData.quickItems[1].itemId) {
                      GameData.quickItems[1] = null;
                  }
                  GameData.itemBags[0].removeElement(item);
              }
          }
      }
  }

  /**
   * Queues a rising label on the player whichever unit calls it; textIndex is a one-based row of
   * GameData.costTable.
   */
  public static void addFloatText(short textIndex) {
      if (GameScreen.player.floatingTexts == null) {
          GameScreen.player.floatingTexts = new Vector();
      }
      AttackData text = new AttackData();
      text.textId = textIndex;
      text.done = 0;
      GameScreen.player.floatingTexts.addElement(text);
  }
}
