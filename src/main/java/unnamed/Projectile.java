/*
 * Models a shot that moves horizontally. Init places it beside the shooter's box and reads sprite,
 * speed, lifetime and hit data from a settings array. UpdateAndDraw is called each frame: it moves
 * the shot by its speed in its direction, draws it relative to the camera and counts lifetime
 * down. Once lifetime reaches zero, the shot stops moving and drawing.
 */
package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class Projectile {
    private static final byte SPEED = 15;
    public short x = 0;
    public short y = 0;
    public short width = 0;
    public short height = 0;
    /**
     * Starts at -1, so a projectile that init has not set up is neither moved nor drawn.
     */
    public short lifetime = -1;
    /**
     * 0 moves right (x grows) and 1 moves left; any other value leaves the shot in place while
     * lifetime still counts down.
     */
    public byte direction = 0;
    private byte speed = SPEED;
    public int damage = 0;
    public byte stunChance = 100;
    public short hitEffectId;
    public boolean active;
    private byte kind;
    private Sprite sprite;
    public short pendingEffect;
    public Unit shooter;

    public Projectile() {
        this.hitEffectId = -1;
        this.active = true;
        this.kind = 0;
        this.sprite = null;
        this.pendingEffect = 0;
        this.shooter = null;
    }

    public final void init(int x, int y, int width, byte direction, short[] settings) {
        this.direction = direction;

        // Начальная позиция зависит от направления
        if (direction == 1) {
            this.x = (short)(x + settings[3]); // 3 - индекс отступа по X
            this.y = (short)(y + settings[4]); // 4 - индекс отступа по Y
        } else if (direction == 0) {
            // Facing right, the shot starts past the box's right edge: with x=40, width=16 and
            // settings[5]=4, x becomes 60.
            this.x = (short)(x + width + settings[5]); // 5 - индекс отступа по X
            this.y = (short)(y + settings[6]); // 6 - индекс отступа по Y
        }

        this.sprite = new Sprite(settings[1], GameCanvas.getInstance().scene, -99, (byte)3); // 1 - индекс ID изображения объекта
        // Width and height come from the sprite frame, not from the width argument.
        this.width = (short)this.sprite.getFrameX();
        this.height = (short)this.sprite.getFrameY();
        this.speed = (byte)settings[7]; // 7 - индекс скорости
        this.lifetime = settings[8]; // 8 - индекс времени жизни (в кадрах)
        this.hitEffectId = settings[9];
        this.kind = (byte)settings[10];

        // Отражение спрайта зависит от направления и типа
        if (direction == 0) {
            // Direction 0 with a nonzero kind, or any other direction with kind 0, keeps sprite
            // direction 0; every other pair sets it to 1.
            if (this.kind != 0) {
                this.sprite.direction = 0;
                return;
            }
        } else {
            if (this.kind == 0) {
                this.sprite.direction = 0;
                return;
            }
        }

        this.sprite.direction = 1;
    }

    public final void updateAndDraw(Graphics g) {
        if (this.lifetime > 0) {
            switch (this.direction) {
                case 0: {
                    this.x += this.speed;
                    this.sprite.setOffset(this.x - Camera.cameraX, this.y - Camera.cameraY);
                    this.sprite.draw(g);
                    break;
                }
                case 1: {
                    this.x -= this.speed;
                    this.sprite.setOffset(this.x - Camera.cameraX, this.y - Camera.cameraY);
                    this.sprite.draw(g);
                    break;
                }
            }
            --this.lifetime;
        }
    }
}
