/*
 * Plays frame-by-frame sprite animations described by the tables of a LevelData and draws the
 * current frame. start, setSequenceQuiet and reset pick and rewind a sequence, then advance is
 * called once per tick: it counts each step's duration, moves to the next step, hands that step's
 * displacement to move, and uses action and loopsLeft to loop, jump back or stop, reporting each
 * stage through the abstract hooks. advance and render share one piece of state, cursor, which
 * initStep sets to the current frame's section index and render walks to draw that section's
 * parts. render turns each part into an image from the GameData tables and the equipped parts
 * array, places it for flip and rotation, and draws it through GraphicsUtil. start or
 * setSequenceQuiet must run before advance, because only they set sequenceLength.
 */
package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public abstract class SpriteAnimator {
   /**
    * Tables read here: rangeData holds a start and end frame per sequence, sectionData four values
    * per frame (section index, duration, x move, y move), sectionRanges a start and end item index
    * per section, itemData four values per part, and rectData four values per rectangle.
    */
   public LevelData animData;
   public short sequence;
   /**
    * Index within the current sequence; the frame in the tables is the sequence's start frame plus
    * step.
    */
   public short step;
   /**
    * Number of steps, end frame minus start frame plus one: a sequence over frames 10 to 14 has 5
    * steps, so step 4 is its last.
    */
   private short sequenceLength;
   /**
    * Decides what advance does after the last step: -1 stops, -9999 loops without end, other
    * values below -1 count up by one per play until they reach -1, and zero or more jump back to
    * step action under loopsLeft. Its default of 0 therefore loops from step 0.
    */
   private short action;
   /**
    * Ticks already spent on the current step, compared against that step's duration in
    * sectionData.
    */
   public int frameTick;
   /**
    * Section index of the current frame, set only by initStep and read by render to choose which
    * parts to draw.
    */
   private int cursor;
   /**
    * Restarts allowed when action is zero or more; -9999 means no limit, and 0 or any other
    * negative value ends the animation at the first wrap.
    */
   public int loopsLeft = -9999;
   /**
    * Counts advance calls since the last start, reset or restart of the sequence.
    */
   public int elapsed = 0;

   public SpriteAnimator(LevelData animData) {
      this.animData = animData;
   }

   /**
    * Selects a sequence and rewinds it: computes sequenceLength from the sequence's frame range,
    * then loads step 0, which also clears frameTick and refreshes cursor.
    */
   public final void start(short sequence) {
      this.elapsed = 0;
      this.sequence = sequence;
      // Each sequence owns two consecutive rangeData entries, so sequence 3 reads indexes 6 and 7.
      int tableIndex = this.sequence << 1;
      this.sequenceLength = (short)(this.animData.rangeData[tableIndex + 1] - this.animData.rangeData[tableIndex] + 1);
      this.initStep((short)0);
   }

   /**
    * Changes the sequence and its length but keeps step, frameTick and cursor, so the frame on
    * screen stays until the next step change; a step at or past the new last step is handled as
    * the last step once its duration runs out.
    */
   public final void setSequenceQuiet(short sequence) {
      this.sequence = sequence;
      this.elapsed = 0;
      int tableIndex = this.sequence << 1;
      this.sequenceLength = (short)(this.animData.rangeData[tableIndex + 1] - this.animData.rangeData[tableIndex] + 1);
   }

   /**
    * Enters a step: clears frameTick and copies the frame's section index into cursor. When the
    * frame's entries would run past sectionData, cursor keeps its old value and render keeps
    * drawing the previous section.
    */
   private void initStep(short newStep) {
      this.step = newStep;
      this.frameTick = 0;
      int frame;
      // The start frame is masked to 0..255 before step is added; frame 7 reads its section index
      // from sectionData[28].
      if ((frame = (this.animData.rangeData[this.sequence << 1] & 255) + newStep) << 2 < this.animData.sectionData.length - 1) {
         this.cursor = this.animData.sectionData[frame << 2];
      }

   }

   /**
    * Rewinds the current sequence to step 0 without recomputing sequenceLength.
    */
   public final void reset() {
      this.elapsed = 0;
      this.initStep((short)0);
   }

   public final void setAction(short action) {
      this.action = action;
   }

   /**
    * While the step's duration at sectionData[frame*4+1] is not used up, this only counts.
    * Otherwise it fires onFrameEnd, handles the end of the sequence if this was the last step,
    * enters the next step, applies its move and counts this call as the new step's first tick.
    * After start with durations of 3, step 0 lasts four calls (frameTick 0 to 3) and each later
    * step three, because it begins at frameTick 1.
    */
   public final void advance() {
      int frame = (this.animData.rangeData[this.sequence << 1] & 255) + this.step;
      ++this.elapsed;
      // onAdvance runs on every call, before any duration check, with the step as it was on entry.
      this.onAdvance(this.animData.modelId, this.step);
      if (this.animData.sectionData != null) {
         if (this.frameTick < this.animData.sectionData[(frame << 2) + 1]) {
            ++this.frameTick;
            return;
         }
      } else if (this.frameTick < (((byte[])null)[(frame << 2) + 1] & 255)) {
         ++this.frameTick;
         return;
      }

      this.onFrameEnd(this.animData.modelId, this.step);
      // Last step finished: action decides whether the sequence stops, loops or jumps back.
      if (this.step >= this.sequenceLength - 1) {
         // Stops on the last step and leaves step, cursor and frameTick as they are, so each
         // further advance call reaches this branch again and fires onFrameEnd, onStepEnd and
         // onAnimationEnd anew.
         if (this.action == -1) {
            this.elapsed = 0;
            this.onStepEnd();
            this.onAnimationEnd(this.animData.modelId);
            return;
         }

         // Counting mode: -3 plays, becomes -2 and replays, becomes -1 and replays, then stops
         // through the branch above, three plays in all; -9999 is never changed and so repeats
         // without end.
         if (this.action < -1) {
            this.onStepEnd();
            if (this.action == -9999) {
               // step is set to 0 and the shared code below adds one, so this restart resumes at
               // step 1.
               this.step = 0;
               this.elapsed = 0;
            } else {
               ++this.action;
               this.step = 0;
               this.elapsed = 0;
            }
         } else {
            this.onStepEnd();
            // Jump mode: step is set one below action because the shared code below adds one, so
            // action 0 restarts at step 0 and action 2 at step 2.
            this.step = (short)(this.action - 1);
            // Each wrap uses up one loop: with loopsLeft 2 the first wrap continues with 1, and
            // the second reaches 0 and ends the animation.
            if (this.loopsLeft > 0) {
               --this.loopsLeft;
            }

            // -9999 is never decremented and never ends here. When the animation ends, step is
            // left at action minus one and cursor still points at the last frame's section.
            if (this.loopsLeft <= 0 && this.loopsLeft != -9999) {
               this.onAnimationEnd(this.animData.modelId);
               return;
            }
         }
      }

      // Shared path for continuing: enter the next step, then read its displacement from the new
      // frame's entries.
      this.initStep((short)(this.step + 1));
      frame = this.animData.rangeData[this.sequence << 1] + this.step;
      int moveX;
      int moveY;
      if (this.animData.sectionData != null) {
         // Displacements are masked to 0..255, so only getFlip can make them negative.
         moveX = this.animData.sectionData[(frame << 2) + 2] & 255;
         moveY = this.animData.sectionData[(frame << 2) + 3] & 255;
      } else {
         moveX = ((byte[])null)[(frame << 2 & 255) + 2] & 255;
         moveY = ((byte[])null)[(frame << 2 & 255) + 3] & 255;
      }

      // Flip 1 negates the horizontal move and flip 2 the vertical one; flips 0 and 3 pass both
      // values unchanged.
      this.move(this.getFlip() == 1 ? -moveX : moveX, this.getFlip() == 2 ? -moveY : moveY);
      // This call counts as the first tick of the new step.
      ++this.frameTick;
   }

   /**
    * Draws the parts of the section selected by cursor at x, y. For cached data each part becomes
    * an image, is placed for flip and rotation, and is drawn inside a clip built from its box and
    * the caller's clip rectangle. parts is the equipment array that fills placeholder ids, and
    * overlaySprite is drawn in place of id 9000.
    */
   public final void render(Graphics g, short[] parts, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, Sprite overlaySprite) {
      if (this.animData != null) {
         // Each section has a half-open item range in sectionRanges: from its start index up to,
         // but not including, its end index.
         int index = this.animData.sectionRanges[this.cursor << 1];
         short end = this.animData.sectionRanges[(this.cursor << 1) + 1];
         short screenWidth = GameCanvas.viewWidth;
         short screenHeight = GameCanvas.viewHeight;

         // Each pass reads four values, so a range of 12 values gives three parts.
         while (index < end) {
            short rectIndex = this.animData.itemData[index++];
            short offsetX = this.animData.itemData[index++];
            short offsetY = this.animData.itemData[index++];
            byte flags = (byte)this.animData.itemData[index++];

            // Each break drawPart skips the rest of this part but still reaches the clip reset
            // after the block.
            drawPart: {
               // bit 0 set: part is hidden
               if ((flags & 1) == 0) {
                  // Bits 3 to 7 give the layer (0..31) and bits 1 and 2 the mirror mode (0..3);
                  // flags 0x1A gives layer 3 and mirror 1.
                  byte layer = (byte)((flags & 248) >> 3);
                  byte mirror = (byte)((byte)(flags & 7) >> 1);
                  int partX = offsetX;
                  int partY = offsetY;
                  // Rectangles take four values each: source x, source y, width and height inside
                  // the image.
                  int rect = rectIndex << 2;
                  int srcX;
                  int srcY;
                  int width;
                  int height;
                  if (this.animData.rectData == null) {
                     srcX = ((byte[])null)[rect++] & 255;
                     srcY = ((byte[])null)[rect++] & 255;
                     width = ((byte[])null)[rect++] & 255;
                     height = ((byte[])null)[rect] & 255;
                  } else {
                     srcX = this.animData.rectData[rect++];
                     srcY = this.animData.rectData[rect++];
                     width = this.animData.rectData[rect++];
                     height = this.animData.rectData[rect];
                  }

                  byte flip = this.getFlip();
                  // Combines the part's own mirror with the sprite's flip: equal values cancel to
                  // 0, a zero on either side yields the other value, and two different nonzero
                  // values keep the part's mirror. Mirror 0 with flip 1 gives 1, mirror 1 with
                  // flip 1 gives 0, and mirror 1 with flip 2 stays 1.
                  if (mirror == flip) {
                     mirror = 0;
                  } else if (mirror == 0 || flip == 0) {
                     mirror += flip;
                  }

                  // Reflects the part's box about the origin: offset 4 with width 10 spans 4..14
                  // and becomes -14..-4.
                  if (flip == 1) {
                     partX = -partX - width;
                  } else if (flip == 2) {
                     partY = -partY - height;
                  }

                  // Parts of data that is not cached are skipped, and only the clip is restored.
                  if (this.animData.cached) {
                     int rotated = 0;
                     byte rotation = 0;
                     int imageCode;
                     // The image code comes from a table chosen by modelId range: below 100
                     // sceneTable, up to 599 stageTable indexed from 101, up to 999 monsterRanges
                     // indexed from 601, 1000 to 1999 uiIds, and 2000 and above effectRanges by
                     // modelId modulo 1000 at layer plus one. Only the first three are masked to
                     // 0..65535.
                     if (this.animData.modelId < 1000) {
                        if (this.animData.modelId < 100) {
                           imageCode = GameData.sceneTable[this.animData.modelId][layer] & 0xffff;
                        } else if (this.animData.modelId < 600) {
                           imageCode = GameData.stageTable[this.animData.modelId - 101][layer] & 0xffff;
                        } else {
                           imageCode = GameData.monsterRanges[this.animData.modelId - 601][layer] & 0xffff;
                        }
                     } else {
                        if (this.animData.modelId >= 2000) {
                           imageCode = GameData.effectRanges[this.animData.modelId % 1000][layer + 1];
                        } else {
                           imageCode = GameData.uiIds[this.animData.modelId - 1000][layer];
                        }

                        // Models from 1000 up are marked rotated, which swaps their x and y
                        // placement below for flips 2 and 3; those flips also start them at
                        // rotation 1 and 3.
                        rotated = 1;
                        if (flip == 2) {
                           rotation = 1;
                        }

                        if (flip == 3) {
                           rotation = 3;
                        }
                     }

                     if (imageCode < 0 && this.animData.modelId < 1000) {
                        imageCode &= 0xffff;
                     }

                     // the ten-thousands digit carries the rotation
                     if (imageCode > 10000) {
                        // Code 20345 gives rotation 2 and image 345. A code masked to 65535 or
                        // less gives rotation 1 to 6; for models 500..999, 4 becomes 0 and 5 and 6
                        // become 2 and 3.
                        rotation = (byte)(imageCode / 10000);
                        if (this.animData.modelId < 1000 && this.animData.modelId >= 500) {
                           if (rotation == 4) {
                              rotation = 0;
                           }

                           if (rotation > 4) {
                              rotation -= 3;
                           }
                        }
                     }

                     int slotType = 0;
                     byte imageVariant = 0;
                     // The low four digits name the image.
                     short imageId = (short)(imageCode % 10000);
                     if (this.animData.modelId < 500) {
                        // With a parts array, parts[0] decides which placeholders may show and
                        // parts[1] to parts[5] hold item codes; an item code of zero hides its
                        // placeholder.
                        if (parts != null) {
                           // ids in the thousands are placeholders filled from the equipped parts
                           if (imageId == 1000) {
                              // Drawn only when parts[0] is 0 and parts[1] is set.
                              if (parts[0] != 0 || parts[1] == 0) {
                                 break drawPart;
                              }

                              // Item code 205 gives default 105 and variant 2; the result of
                              // GameUtil.sumShort with the base, the item code and this default
                              // becomes the image id.
                              short defaultId = (short)(100 + parts[1] % 100);
                              imageVariant = (byte)(parts[1] / 100);
                              slotType = 1;
                              imageId = GameUtil.sumShort(100, parts[1], defaultId);
                           } else if (imageId == 1100) {
                              // Needs parts[0] of 0 or 1 and a parts[2] that is nonzero and at
                              // most 50; id 7000 takes parts[2] values of 50 and up.
                              if (parts[0] != 0 && parts[0] != 1 || (parts[2] == 0 || parts[2] > 50)) {
                                 break drawPart;
                              }

                              short defaultId = (short)(100 + parts[2] % 100);
                              imageVariant = (byte)(parts[2] / 100);
                              slotType = 1;
                              imageId = GameUtil.sumShort(100, parts[2], defaultId);
                           } else if (imageId == 1200) {
                              if (parts[0] != 1 || parts[1] == 0) {
                                 break drawPart;
                              }

                              short defaultId = (short)(100 + parts[1] % 100);
                              imageVariant = (byte)(parts[1] / 100);
                              slotType = 1;
                              imageId = GameUtil.sumShort(100, parts[1], defaultId);
                           } else if (imageId == 2000) {
                              if (parts[0] != 2 && parts[0] != 4 || parts[1] == 0) {
                                 break drawPart;
                              }

                              short defaultId = (short)(200 + parts[1] % 100);
                              imageVariant = (byte)(parts[1] / 100);
                              // Codes of 50 and up use slot type 4 and smaller ones slot type 2,
                              // which changes their alignment below.
                              if (parts[1] >= 50) {
                                 slotType = 4;
                              } else {
                                 slotType = 2;
                              }

                              imageId = GameUtil.sumShort(200, parts[1], defaultId);
                           } else if (imageId == 3000) {
                              if (parts[0] != 3 || parts[1] == 0) {
                                 break drawPart;
                              }

                              short defaultId = (short)(300 + parts[1] % 100);
                              imageVariant = (byte)(parts[1] / 100);
                              slotType = 3;
                              imageId = GameUtil.sumShort(300, parts[1], defaultId);
                           } else {
                              // 4000 is never drawn when parts are given.
                              if (imageId == 4000) {
                                 break drawPart;
                              }

                              if (imageId == 5000) {
                                 if (parts[3] == 0) {
                                    break drawPart;
                                 }

                                 short defaultId = (short)(500 + parts[3] % 100);
                                 imageVariant = (byte)(parts[3] / 100);
                                 slotType = 5;
                                 imageId = GameUtil.sumShort(500, parts[3], defaultId);
                              } else if (imageId == 6000) {
                                 if (parts[4] == 0) {
                                    break drawPart;
                                 }

                                 short defaultId = (short)(600 + parts[4] % 100);
                                 imageVariant = (byte)(parts[4] / 100);
                                 slotType = 6;
                                 imageId = GameUtil.sumShort(600, parts[4], defaultId);
                              } else if (imageId == 7000) {
                                 if (parts[0] != 0 || parts[2] < 50) {
                                    break drawPart;
                                 }

                                 short defaultId = (short)(650 + parts[2] % 100);
                                 imageVariant = (byte)(parts[2] / 100);
                                 slotType = 8;
                                 imageId = GameUtil.sumShort(650, parts[2], defaultId);
                              } else if (imageId == 8000) {
                                 if (parts[5] == 0) {
                                    break drawPart;
                                 }

                                 short defaultId = (short)(800 + parts[5] % 100);
                                 imageVariant = (byte)(parts[5] / 100);
                                 slotType = 7;
                                 imageId = GameUtil.sumShort(800, parts[5], defaultId);
                              } else if (imageId == 9000) {
                                 // 9000 places overlaySprite instead of an image: 6 pixels left of
                                 // x facing direction 0 when unflipped, otherwise 6 pixels right
                                 // facing direction 1, and 13 pixels below y. The part itself is
                                 // skipped.
                                 if (overlaySprite != null) {
                                    if (flip == 0) {
                                       overlaySprite.direction = 0;
                                       overlaySprite.renderAt(g, null, x - 6, y + 13, clipX, clipY, clipWidth, clipHeight, false, null);
                                    } else {
                                       overlaySprite.direction = 1;
                                       overlaySprite.renderAt(g, null, x + 6, y + 13, clipX, clipY, clipWidth, clipHeight, false, null);
                                    }
                                 }

                                 break drawPart;
                              }
                           }
                        } else if (imageId > 999 && imageId % 100 == 0) {
                           break drawPart;
                        }
                     } else if (this.animData.modelId < 1000 && imageCode > 40000) {
                        // Slot type -1 only makes id 9999 skipped; it still counts as below 1 for
                        // the source remapping and gets no alignment.
                        slotType = -1;
                     }

                     ImageSlot image;
                     if (slotType != 0) {
                        // Id 9999 is skipped for any nonzero slot type.
                        if (imageId == 9999) {
                           break drawPart;
                        }

                        image = GameData.loadImage(imageId, this.animData.modelId, imageVariant);
                     } else {
                        image = GameData.loadImage(imageId, this.animData.modelId, imageVariant);
                     }

                     // A null image draws nothing; the clip is still restored after the block.
                     if (image != null) {
                        int drawX = partX + x;
                        int drawY = partY + y;
                        // For rotated models the offsets swap axes: flip 2 places the part at
                        // (partY + y, x - partX) and flip 3 at (partY + y, partX + x).
                        if (flip == 2 && rotated != 0) {
                           drawX = partY + y;
                           drawY = -partX + x;
                        } else if (flip == 3 && rotated != 0) {
                           drawX = partY + y;
                           drawY = partX + x;
                        }

                        // align equipment images inside the part's rectangle
                        if (slotType > 0) {
                           // Alignment depends on rotation, then slot type, then mirror; most
                           // cases push the image to the box's far edge or centre it, so a box 20
                           // wide and an image 12 wide centre at +4.
                           if (rotation == 1) {
                              if (slotType == 1) {
                                 if (mirror != 1) {
                                    if (mirror == 2) {
                                       drawX += height - image.image.getHeight();
                                       drawY += width - image.image.getWidth();
                                    } else {
                                       drawX += width - image.image.getHeight();
                                    }
                                 }
                              } else if (slotType != 2) {
                                 if (slotType == 3) {
                                    drawY += (height - image.image.getWidth()) / 2;
                                 } else if (slotType != 4) {
                                    if (slotType == 5) {
                                       drawX += height - image.image.getHeight();
                                       drawY += width - image.image.getWidth();
                                       if (image.image.getWidth() > 15) {
                                          drawX += image.image.getWidth() - 15;
                                       }

                                       if (image.image.getHeight() > 20) {
                                          drawY -= image.image.getHeight() - 20;
                                       }
                                    } else if (slotType == 6) {
                                       ++drawX;
                                       drawY += (width - image.image.getWidth()) / 2 - 1;
                                    } else {
                                       drawX += (width - image.image.getWidth()) / 2;
                                       drawY += (height - image.image.getHeight()) / 2;
                                    }
                                 }
                              }

                              // After a quarter turn the clip box becomes the image size with axes
                              // swapped; the draw calls pass height and width in swapped order and
                              // so get the image's width and height.
                              height = image.image.getWidth();
                              width = image.image.getHeight();
                           } else if (rotation == 2) {
                              if (slotType == 1) {
                                 if (mirror == 1) {
                                    drawY += height - image.image.getHeight();
                                 } else if (mirror == 2) {
                                    drawX += width - image.image.getWidth();
                                 } else {
                                    drawX += width - image.image.getWidth();
                                    drawY += height - image.image.getHeight();
                                 }

                                 // Under rotation 2 only slot type 1 takes the image size; other
                                 // slot types keep the part's box.
                                 width = image.image.getWidth();
                                 height = image.image.getHeight();
                              } else if (slotType != 2 && slotType != 3 && slotType != 4) {
                                 if (slotType == 5) {
                                    drawX += height - image.image.getWidth();
                                    drawY += width - image.image.getHeight();
                                    if (image.image.getWidth() > 15) {
                                       drawX += image.image.getWidth() - 15;
                                    }

                                    if (image.image.getHeight() > 20) {
                                       drawY -= image.image.getHeight() - 20;
                                    }
                                 } else if (slotType == 6) {
                                    ++drawX;
                                    drawY += (width - image.image.getHeight()) / 2 - 1;
                                 } else {
                                    drawX += (width - image.image.getWidth()) / 2;
                                    drawY += (height - image.image.getHeight()) / 2;
                                 }
                              }
                           } else if (rotation == 3) {
                              if (slotType == 1) {
                                 if (mirror == 1) {
                                    drawX += width - image.image.getHeight();
                                    drawY += height - image.image.getWidth();
                                 } else if (mirror != 2) {
                                    drawY += height - image.image.getWidth();
                                 }
                              } else if (slotType != 2) {
                                 if (slotType == 3) {
                                    drawY += (height - image.image.getWidth()) / 2;
                                 } else if (slotType != 4) {
                                    if (slotType == 5) {
                                       drawX += width - image.image.getWidth();
                                       drawY += height - image.image.getHeight();
                                       if (image.image.getWidth() > 15) {
                                          drawX -= image.image.getWidth() - 15;
                                       }

                                       if (image.image.getHeight() > 20) {
                                          drawY -= image.image.getHeight() - 20;
                                       }
                                    } else if (slotType == 6) {
                                       ++drawX;
                                       drawY += (height - image.image.getHeight()) / 2 - 1;
                                    } else {
                                       drawX += (width - image.image.getWidth()) / 2;
                                       drawY += (height - image.image.getHeight()) / 2;
                                    }
                                 }
                              }

                              height = image.image.getWidth();
                              width = image.image.getHeight();
                           } else {
                              // Rotation 0, and any rotation other than 1 to 3, aligns in
                              // unrotated axes.
                              if (slotType == 1) {
                                 if (mirror == 1) {
                                    drawX += width - image.image.getWidth();
                                 } else if (mirror == 2) {
                                    drawY += height - image.image.getHeight();
                                 }
                              } else if (slotType == 2) {
                                 if (mirror == 1) {
                                    // Slot type 2 sits 8 pixels past the left edge when mirror is
                                    // 1 and 8 past the right-aligned position otherwise, and 3
                                    // pixels below bottom alignment.
                                    drawX -= 8;
                                    drawY += height - image.image.getHeight();
                                    drawY += 3;
                                 } else {
                                    drawX += width - image.image.getWidth() + 8;
                                    drawY += height - image.image.getHeight();
                                    drawY += 3;
                                 }
                              } else if (slotType == 3) {
                                 drawX += (width - image.image.getWidth()) / 2;
                              } else if (slotType == 4) {
                                 if (mirror == 1) {
                                    drawX += width - image.image.getWidth();
                                    drawX -= 5;
                                    drawY += 11;
                                 } else {
                                    drawX += 5;
                                    drawY += 11;
                                 }
                              } else if (slotType == 5) {
                                 if (mirror == 1) {
                                    // Slot type 5 takes back overhang: an image wider than 20 or
                                    // taller than 30 is shifted back by the excess, so a 26-wide
                                    // image moves 6 pixels.
                                    if (image.image.getWidth() > 20) {
                                       drawX -= image.image.getWidth() - 20;
                                    }
                                 } else {
                                    drawX += width - image.image.getWidth();
                                    if (image.image.getWidth() > 20) {
                                       drawX += image.image.getWidth() - 20;
                                    }
                                 }

                                 drawY += height - image.image.getHeight();
                                 if (image.image.getHeight() > 30) {
                                    drawY += image.image.getHeight() - 30;
                                 }
                              } else if (slotType == 6) {
                                 if (mirror == 1) {
                                    ++drawX;
                                    drawY += (height - image.image.getHeight()) / 2 - 1;
                                 } else {
                                    drawX += width - image.image.getWidth() - 1;
                                    drawY += (height - image.image.getHeight()) / 2 - 1;
                                 }
                              } else if (slotType == 7) {
                                 if (mirror == 1) {
                                    drawX += width - image.image.getWidth();
                                 }
                              } else if (slotType == 8) {
                                 if (mirror == 1) {
                                    drawX += (width - image.image.getWidth()) / 2;
                                 } else {
                                    drawX += (width - image.image.getWidth()) / 2;
                                 }
                              } else {
                                 drawX += (width - image.image.getWidth()) / 2;
                                 drawY += (height - image.image.getHeight()) / 2;
                              }

                              // Clip and draw region now use the image's own size.
                              width = image.image.getWidth();
                              height = image.image.getHeight();
                           }
                        }

                        // Each rotation sets the clip to the part's box, passing the caller's clip
                        // along, then picks a GraphicsUtil transform code from mirror and flip. A
                        // rotation outside 0..3 draws nothing.
                        if (rotation == 0) {
                           GraphicsUtil.setClipIn(g, drawX, drawY, width, height, clipX, clipY, clipWidth, clipHeight, true);
                           if (mirror == 0) {
                              // Unmirrored parts draw the whole image shifted by the source offset
                              // and let the clip cut out the rectangle: srcX 16 at drawX 40 puts
                              // the image's left edge at 24.
                              GraphicsUtil.drawImage(g, image, drawX - srcX, drawY - srcY);
                           } else if (mirror == 1) {
                              GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, width, height, (byte)2, 0);
                           } else if (mirror >= 2) {
                              if (flip == 1) {
                                 GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, width, height, (byte)3, 0);
                              } else {
                                 GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, width, height, (byte)1, 0);
                              }
                           }
                        } else if (rotation == 1) {
                           // Equipment images keep their coordinates; for other parts the source
                           // rectangle is remapped for a quarter turn. Image height 100, source
                           // (10, 20) and width 30 give source (20, 60).
                           if (slotType < 1) {
                              int oldSrcX = srcX;
                              srcX = srcY;
                              srcY = image.image.getHeight() - oldSrcX - width;
                           }

                           GraphicsUtil.setClipIn(g, drawX, drawY, width, height, clipX, clipY, clipWidth, clipHeight, true);
                           if (mirror == 0) {
                              GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, height, width, (byte)5, rotation);
                           } else if (mirror != 1) {
                              if (mirror >= 2) {
                                 if (flip == 1) {
                                    GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, height, width, (byte)6, rotation);
                                 } else {
                                    GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, height, width, (byte)7, rotation);
                                 }
                              }
                           } else {
                              GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, height, width, (byte)4, rotation);
                           }
                        } else if (rotation == 2) {
                           if (slotType < 1) {
                              int oldSrcX = srcX;
                              int oldSrcY = srcY;
                              // Half turn: an image 64 wide with srcX 10 and width 20 gives srcX
                              // 34; y is mirrored the same way against the image height.
                              srcX = image.image.getWidth() - oldSrcX - width;
                              srcY = image.image.getHeight() - oldSrcY - height;
                           }

                           GraphicsUtil.setClipIn(g, drawX, drawY, width, height, clipX, clipY, clipWidth, clipHeight, true);
                           if (mirror == 0) {
                              GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, width, height, (byte)3, rotation);
                           } else if (mirror == 1) {
                              GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, width, height, (byte)1, rotation);
                           } else if (mirror >= 2) {
                              if (flip == 1) {
                                 // Mirror 2 or 3 with flip 1 draws the image untransformed and
                                 // shifted by the source offset, as in rotation 0.
                                 GraphicsUtil.drawImage(g, image, drawX - srcX, drawY - srcY);
                              } else {
                                 GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, width, height, (byte)2, rotation);
                              }
                           }
                        } else if (rotation == 3) {
                           if (slotType < 1) {
                              int oldSrcX = srcX;
                              int oldSrcY = srcY;
                              // Three-quarter turn: an image 80 wide with source (10, 20) and
                              // height 30 gives source (30, 10).
                              srcY = oldSrcX;
                              srcX = image.image.getWidth() - oldSrcY - height;
                           }

                           GraphicsUtil.setClipIn(g, drawX, drawY, width, height, clipX, clipY, clipWidth, clipHeight, true);
                           if (mirror == 0) {
                              GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, height, width, (byte)6, rotation);
                           } else if (mirror == 1) {
                              GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, height, width, (byte)7, rotation);
                           } else if (mirror >= 2) {
                              if (flip == 1) {
                                 GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, height, width, (byte)5, rotation);
                              } else {
                                 GraphicsUtil.drawImageRegion(g, image, drawX, drawY, srcX, srcY, height, width, (byte)4, rotation);
                              }
                           }
                        }
                     }
                  }
               }
            }

            // restore the full-screen clip after each part
            GraphicsUtil.clipTo(g, 0, 0, screenWidth, screenHeight);
         }
      }
   }

   /**
    * Receives each step's displacement once, when advance enters the step, already negated for
    * flip.
    */
   protected abstract void move(int dx, int dy);

   /**
    * 0 means no flip, 1 mirrors x offsets and moves, and 2 mirrors y; 3 changes no offsets or
    * moves and only affects the mirror combination and rotated models.
    */
   protected abstract byte getFlip();

   /**
    * Fired when action -1 stops the sequence or when loopsLeft runs out.
    */
   protected abstract void onAnimationEnd(int modelId);

   /**
    * Fired each time a step's duration is used up, before the next step is chosen; step is still
    * the finished one.
    */
   protected abstract void onFrameEnd(int modelId, int step);

   protected abstract void onAdvance(int modelId, int step);

   /**
    * Fired each time the last step completes, before the restart, jump or stop.
    */
   protected abstract void onStepEnd();
}
