/*
 * update, called each frame, reads the keys and moves him along x in 8.8, switches between ground
 * and platform lanes through World.onPlatform, punches, stops at crates and sparks and collects
 * items. Other code reports hits through checkHit, notifyHit and meetWalker, and each passes
 * through hurt, which ignores hits while he is hurt or down. His body is 16 px wide from x, so his
 * centre is x + (8 << 8). Any action reverts to free 96 units after it began.
 */
import javax.microedition.lcdui.Graphics;

// Largo on foot (World's players[0]): walks, jumps onto platforms, crouches and punches
public final class Largo {
    // left edge, 8.8
    public int x = 24 << 8;
    // 0 the ground, 1 a platform
    public int lane;
    // 0 free, 1 punching, 2 hurt, 3 down
    public int action;
    public boolean crouching;
    public boolean facingLeft;
    private int actionTime;

    public final void update(int dt) {
        World w = World.instance;
        // 96 units is 384 ms; this ends being hurt or down as well as punching.
        if (action != 0 && w.gameTime - actionTime > 96) {
            action = 0;
        }
        crouching = lane == 0 && GameCanvas.isKeyDown(16) && action != 1;
        // Up jumps only when a platform lies under his centre.
        if (GameCanvas.isKeyPressed(8) && lane == 0 && w.onPlatform((x >> 8) + 8)) {
            lane = 1;
        }
        if (GameCanvas.isKeyPressed(16) && lane == 1) {
            lane = 0;
        }
        if ((GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(4096)) && action != 1) {
            punch(w);
        }
        int step = 0;
        if (GameCanvas.isKeyDown(2)) {
            facingLeft = true;
            // 80 per unit in 8.8: dt 7 moves 560, about 2.2 px. Right is tested after left, so
            // holding both goes right.
            step = -80 * dt;
        }
        if (GameCanvas.isKeyDown(4)) {
            facingLeft = false;
            step = 80 * dt;
        }
        if (step != 0 && !crouching && action != 1) {
            // The test uses the position he would reach; a wall stops him, and a spark also hurts.
            Actor wall = touching(w, x + step);
            if (wall == null) {
                x += step;
            } else if (wall.kind == 10) {
                hurt(1);
            }
        }
        if (x < 0) {
            x = 0;
        }
        // Keeps the whole 16 px body inside the level.
        if (x > GameScreen.levelWidth - (16 << 8)) {
            x = GameScreen.levelWidth - (16 << 8);
        }
        // Walking past a platform's end drops him to the ground.
        if (lane == 1 && !w.onPlatform((x >> 8) + 8)) {
            lane = 0;
        }
        takeItems(w);
    }

    // The first crate (7..9) or spark (10) of his lane that a box at left edge nx overlaps
    private Actor touching(World w, int nx) {
        for (int i = 0; i < w.actors.length; i++) {
            Actor a = w.actors[i];
            // Crates count only while params[4] is 0, sparks always; overlap is half-open against
            // his 16 px box.
            if (a.active && a.kind >= 7 && a.kind <= 10 && a.lane == lane && (a.kind == 10 || a.params[4] == 0)
                    && nx < a.x + (a.width << 8) && a.x < nx + (16 << 8)) {
                return a;
            }
        }
        return null;
    }

    // Breaks the crate in front, knocks out a walker in reach, disarms a bomb
    private void punch(World w) {
        action = 1;
        actionTime = w.gameTime;
        // The fist point is his leading edge in the direction he faces.
        int fist = facingLeft ? x : x + (16 << 8);
        for (int i = 0; i < w.actors.length; i++) {
            Actor a = w.actors[i];
            if (!a.active) {
                continue;
            }
            // Crates are tried first; only other kinds reach the walker range test.
            if (a.kind >= 7 && a.kind <= 9 && a.params[4] == 0) {
                a.hitCrate(fist, lane, facingLeft ? 0 : 1);
            } else if (a.isInRange(fist, lane)) {
                a.active = false;
            } else if (a.kind == 13 && a.lane == lane && Math.abs(a.x + (a.width << 7) - x - (8 << 8)) < 24 << 8) {
                a.params[0] = 1;
            }
        }
    }

    private void takeItems(World w) {
        for (int i = 0; i < w.actors.length; i++) {
            Actor a = w.actors[i];
            if (a.active && a.kind == 6 && a.lane == lane && Math.abs(a.x - x - (8 << 8)) < 16 << 8) {
                // params[0] 0 refills health and 1 or 3 adds a life; when that would do nothing
                // the item stays for later. Other values are just taken.
                if (a.params[0] == 0) {
                    if (w.health == w.maxHealth) {
                        continue;
                    }
                    w.health = w.maxHealth;
                } else if (a.params[0] == 1 || a.params[0] == 3) {
                    if (w.lives >= 3) {
                        continue;
                    }
                    w.lives++;
                    // Notes the item's x in the first empty slot; with no slot free it is not
                    // recorded.
                    for (int j = 0; j < w.takenLifeXs.length; j++) {
                        if (w.takenLifeXs[j] == 0) {
                            w.takenLifeXs[j] = a.x;
                            break;
                        }
                    }
                }
                a.active = false;
            }
        }
    }

    private void hurt(int amount) {
        World w = World.instance;
        if (action == 2 || action == 3) {
            return;
        }
        // While invulnerable he still reacts but loses no health.
        if (!w.invulnerable) {
            w.health -= amount;
        }
        action = 2;
        actionTime = w.gameTime;
    }

    // A bullet at bx,by (8.8): hits unless it passes over him, crouching he ducks the high ones
    public final boolean checkHit(int bx, int by, int bulletLane, boolean facingLeft, boolean burst) {
        int top = World.floorY(lane) - (crouching ? 24 : 40);
        if (bulletLane != lane || bx < x || bx > x + (16 << 8) || by >> 8 < top || by >> 8 > World.floorY(lane)) {
            return false;
        }
        hurt(1);
        return true;
    }

    // An explosion at ex hurts him when near
    public final void notifyHit(int ex, int exLane) {
        // Within 40 px of his centre on the same lane; deals 2.
        if (exLane == lane && Math.abs(ex - x - (8 << 8)) < 40 << 8) {
            hurt(2);
        }
    }

    // A walker at wx runs into him: knocked out by a punch, else he is hurt; either way it is gone
    public final boolean meetWalker(int wx, int walkerLane) {
        // Touching on his lane always removes the walker; only a punch spares him the hit.
        if (walkerLane != lane || wx > x + (16 << 8) || wx + (16 << 8) < x) {
            return false;
        }
        if (action != 1) {
            hurt(1);
        }
        return true;
    }

    public final void draw(Graphics g) {
        World w = World.instance;
        // Down wins over punching, punching over crouching; otherwise the walking sprite.
        Sprite s = GameScreen.sprites[action == 3 ? 17 : action == 1 ? 16 : crouching ? 15 : 14];
        // Punching left shifts the sprite 10 px left so the fist reaches out on that side.
        int sx = (x - w.cameraX >> 8) - (action == 1 && facingLeft ? 10 : 0);
        // x >> 11 is the pixel x divided by 8, so a walking sprite changes frame every 8 px; the
        // feet rest on the lane's floor line.
        s.draw(g, s.frameCount > 1 ? (x >> 11) & 1 : 0, sx, World.floorY(lane) - (w.cameraY >> 8) - s.height);
    }
}
