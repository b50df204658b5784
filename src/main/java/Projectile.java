/*
 * Moves a shot by a fixed step set at construction, with positions in hundredths of a pixel. The
 * step either aims at the player or follows an angle from the GameData sine table. frameIndex
 * drives its life: 1 while flying and checking hits, 2 while draw plays the hit effect, 0 when
 * finished. Homing shots damage enemies through GameScreen.damageEnemy, and the others damage the
 * player through damagePlayer. Either kind stops flying on its first hit.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends Sprite {

    private boolean homing;
    private byte frame = 0;
    
    /**
     * The per-tick step is speed split along the direction. Aimed example: speed 300, dx 3000 and
     * dy 4000 give a distance of 5000 and a step of 180, 240. A zero distance moves straight left
     * at full speed. Angled example: angle 90 and speed 500 give cos 0 and sin 10000, so the step
     * is 0, 500, downward on screen.
     */
    public Projectile(final int startX, final int startY, final byte flags, final byte damage, final int speed, final int angle, final boolean homing) {
        x = startX;
        y = startY;
        this.homing = homing;
        frameIndex = 1;
        // an angle of -1 aims the projectile at the player
        if (angle == -1) {
            final int dx = GameScreen.player.x - x;
            final int dy = GameScreen.player.y - y;
            final int sqrt = GameScreen.sqrt(dx * dx + dy * dy);
            if (sqrt == 0) {
                this.offsetX = (short)(-speed);
                this.offsetY = 0;
            }
            else {
                this.offsetX = (short)(speed * dx / sqrt);
                this.offsetY = (short)(speed * dy / sqrt);
            }
        }
        else {
            this.offsetX = (short)(speed * GameData.cos(angle) / 10000);
            this.offsetY = (short)(speed * GameData.sin(angle) / 10000);
        }
        this.damage = damage;
        // Stores flags and picks the hit box size in hundredths of a pixel, so 800 by 400 is 8 by
        // 4 pixels. A value outside 0 to 10 leaves width and height untouched here.
        switch (this.flags = flags) {
            case 0: {
                width = 800;
                height = 400;
                return;
            }
            case 1: {
                width = 600;
                height = 800;
                return;
            }
            case 2: {
                width = 1300;
                height = 700;
                return;
            }
            case 3: {
                width = 600;
                height = 400;
                return;
            }
            case 4:
            case 5: {
                width = 300;
                height = 300;
                return;
            }
            case 6: {
                width = 400;
                height = 400;
                return;
            }
            case 7:
            case 8:
            case 9: {
                width = 500;
                height = 500;
                return;
            }
            case 10: {
                width = 700;
                height = 700;
                break;
            }
            default: {}
        }
    }
    
    public final void update() {
        // Only a flying shot, frameIndex 1, moves or checks hits.
        if (frameIndex != 1) {
            return;
        }
        x += this.offsetX;
        y += this.offsetY;
        if (homing) {
            // counted tallies non-null enemies passed without a hit, so the scan stops after
            // enemyCount of them instead of walking the whole array. The enclosing while loop runs
            // exactly once.
            byte counted = 0;
            while (true) {
                for (int i = 0; i < GameScreen.enemies.length; ++i) {
                    if (GameScreen.enemies[i] != null) {
                        if (GameScreen.enemies[i].frameIndex == 1 && this.collidesWith(GameScreen.enemies[i])) {
                            this.frameIndex = 2;
                            GameScreen.damageEnemy(GameScreen.enemies[i], this.damage);
                            break;
                        }
                        ++counted;
                    }
                    if (counted >= GameScreen.enemyCount) {
                        break;
                    }
                }
                break;
            }
        }
        else if (GameScreen.player.frameIndex != 0 && GameScreen.player.frameIndex != 6 && this.collidesWith(GameScreen.player)) {
            this.frameIndex = 2;
            if (GameScreen.player.invincibleTime == 0) {
                GameScreen.damagePlayer(this.damage);
            }
        }
        // Bounds are in hundredths, so 24000 by 32000 is a 240 by 320 pixel area. The box size
        // widens it on the left, top and bottom.
        if (x + width < 0 || this.x > 24000 || this.y + height < 0 || this.y - height > 32000) {
            frameIndex = 0;
        }
    }

    public final void draw(final Graphics graphics, final Sprite2 sprite2) {
        // Positions are divided by 100 to get pixels. After a hit, the effect shows frames 0 to 3,
        // one per call, then frameIndex drops to 0.
        switch (frameIndex) {
            case 1: {
                sprite2.drawAt(graphics, x / 100, y / 100);
                return;
            }
            case 2: {
                GameScreen.hurtEffect.drawFrame(frame++, graphics, x / 100, y / 100);
                if (frame == 4) {
                    frameIndex = 0;
                }
                break;
            }
            default: {
            }
        }
    }
}
