/*
 * Simulates and draws one reusable game object: the constructor leaves it dead, and each spawn
 * method fills its fields and brings it back to life. Kinds 1 and 2 are steered by a per-frame AI,
 * and kind 3 only drifts sideways. updateAndRender is called once per frame with the elapsed time,
 * and handles death, culling, AI or drift, movement, collisions and drawing in that order.
 * Positions and velocities are fixed point with 8 fractional bits: subtracting the camera and
 * shifting right by 8 gives screen pixels, and velocity times delta shifted by 8 gives the step.
 * Steering and collision read shared level data: the 60-slot actor array, the camera, the player's
 * position and the scroll bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class Creature {
    /**
     * Values 0 to 3 make updateAi run idleStep, chaseStep, shootStep or retreatStep; 4 means
     * dying, which stops AI, movement, collision and drawing.
     */
    public int state;
    public boolean alive;
    /**
     * 1 and 2 are set by spawnEnemyBoat and spawnPoliceBoat, and 3 by spawnLog. Kind 5 is treated
     * like 1 and 2 in updates and collisions, but no method here spawns it.
     */
    public int kind;
    private int spawnTime;
    /**
     * posX and posY are in 1/256 pixel units, and are anchored at the bottom centre of a 15x34
     * pixel body box that starts 7 pixels left and 34 pixels up.
     */
    public int posX;
    public int posY;
    private int health;
    private int thrust;
    private int walkSpeed;
    public int velocityX;
    public int velocityY;
    private int maxVelocity;
    private int liftSpeed;
    private int dropSpeed;
    /**
     * Screen-relative height in fixed point. While turnState is 1, accelerateUp aims for
     * dropSpeed; once the body rises above turnY it switches permanently to liftSpeed.
     */
    private int turnY;
    private int turnState;
    /**
     * Minimum ticks between shots in shootStep; lastFireTime holds the tick of the last shot.
     */
    public int fireDelay;
    public int lastFireTime;
    private int hitTime;
    private int flashTime;
    public int deathTime;
    public boolean hit;
    private boolean wandering;
    public boolean pushed;
    /**
     * Only codes 256 and 288 produce any movement in applyPushBehavior; other codes leave a pushed
     * creature without AI steering.
     */
    public int pushCode;
    private boolean moved;
    private boolean atEdge;
    /**
     * 1 after accelRight, 0 after accelLeft. The dodge logic keeps moving in this direction until
     * it comes near a scroll bound.
     */
    private int direction;
    /**
     * Counts drawn flash frames down. For kind 2 it keeps going below zero, which drives the
     * low-health blinking in updateAndRender.
     */
    private int flashCount;
    /**
     * Static, so every creature shares it: the midpoint of the scroll bounds, recomputed on each
     * reset. With bounds 0 and 51200 it is 25600.
     */
    private static int centerX;

    public Creature() {
        alive = false;
    }

    /**
     * Common tail of the creature spawns. spawnLog does not call it, so a log keeps any pushed,
     * flash or timer values left from the slot's previous use.
     */
    private void reset() {
        alive = true;
        atEdge = true;
        pushed = false;
        moved = false;
        flashCount = 0;
        pushCode = 0;
        // spawnTime feeds kind 2's retreat timer, and flashTime rate-limits damage from leaving
        // the scroll bounds.
        spawnTime = GameScreen.instance.gameTime;
        flashTime = GameScreen.instance.gameTime;
        centerX = (LevelScreen.maxScrollX - LevelScreen.minScrollX) / 2 + LevelScreen.minScrollX;
    }

    public final void spawnEnemyBoat(int startX, int startY) {
        wandering = true;
        kind = 1;
        // The modulo can be negative, so abs keeps the coin flip at 0 or 1. updateAi overwrites
        // this starting state on the first AI frame anyway.
        if (Math.abs(GameScreen.random.nextInt() % 2) == 0) {
            state = 1;
        } else {
            state = 2;
        }
        fireDelay = 256;
        // Backdating by half the delay makes the first shot come 128 ticks after spawn, not 256.
        lastFireTime = GameScreen.instance.gameTime - fireDelay / 2;
        posX = startX;
        posY = startY;
        thrust = 204800;
        walkSpeed = 38400;
        velocityX = 0;
        // Starts with the level's vertical velocity, so the creature first moves with the
        // scrolling.
        velocityY = LevelScreen.instance.velocityY;
        maxVelocity = 22528;
        liftSpeed = -45056;
        dropSpeed = -81920;
        // Picks one of three turn heights: 34 pixels below, at, or 34 pixels above the screen
        // height. The shift applies to the whole sum, so height + 34 is converted to fixed point.
        switch (Math.abs(GameScreen.random.nextInt() % 3)) {
            case 0:
                turnY = GameCanvas.height + 34 << 8;
                break;
            case 1:
                turnY = GameCanvas.height << 8;
                break;
            case 2:
                turnY = GameCanvas.height - 34 << 8;
                break;
            default:
                break;
        }
        turnState = 1;
        health = 8;
        reset();
    }

    public final void spawnPoliceBoat(int startX, int startY) {
        wandering = true;
        kind = 2;
        state = 1;
        posX = startX;
        posY = startY;
        thrust = 204800;
        walkSpeed = 28800;
        velocityX = 0;
        velocityY = 0;
        // The random part adds 0 to 5631, so the top horizontal speed ranges from 22528 to 28159.
        maxVelocity = 22528 + Math.abs(GameScreen.random.nextInt() % 5632);
        liftSpeed = -52224;
        health = 8;
        reset();
    }

    public final void spawnLog(int startX, int startY, int velocity) {
        alive = true;
        kind = 3;
        state = 0;
        posX = startX;
        posY = startY;
        // The very large health makes takeDamage practically harmless. A log ends only through
        // alive being cleared by a collision or by the off-screen check.
        health = 99999999;
        velocityX = velocity;
        spawnTime = GameScreen.instance.gameTime;
    }

    /**
     * Opens a 64-tick window, timed from hitTime in updateAlive. During it, kind 2 can lose
     * health, kind 1 is forced into state 1, and leaving the bounds costs health.
     */
    public final void activate() {
        hitTime = GameScreen.instance.gameTime;
        hit = true;
    }

    /**
     * Kind 2 only loses health while hit is set. Every kind flashes for three drawn frames whether
     * or not health drops.
     */
    public final void takeDamage(int amount) {
        if (kind != 2 || hit) {
            health -= amount;
        }
        flashCount = 3;
    }

    public final void updateAndRender(Graphics graphics, int delta) {
        // While paused, nothing updates but the sprite is still drawn, so the frame stays visible.
        if (!GameScreen.instance.paused) {
            // Switching to state 4 once records the death tick that the dying timeline in
            // updateDying counts from.
            if (health <= 0 && state != 4) {
                deathTime = GameScreen.instance.gameTime;
                state = 4;
            }
            if (state == 4) {
                updateDying();
                return;
            }
            // isOffScreen also clears alive, so a culled creature is neither updated nor drawn
            // again.
            if (isOffScreen()) {
                return;
            }
            // Low-health kind 2 blinking: flashCount runs 3, 2, 1 on flash frames and 0 to -5 on
            // normal frames, then is reset here. That gives 3 flash frames in every 9.
            if (kind == 2 && health <= 2 && flashCount <= -6) {
                flashCount = 3;
            }
            if (state != 4) {
                switch (kind) {
                    case 1:
                    case 2:
                    case 5:
                        updateAlive(graphics, delta);
                        break;
                    case 3:
                        // Kind 3 only drifts by velocityX; it has no AI, vertical motion or
                        // collision of its own.
                        applyVelocity(delta);
                        break;
                    default:
                        break;
                }
            }
        }
        drawSprite(graphics);
    }

    /**
     * The 0x2f mask gives 0 to 47 even for negative random values. So each marker lands -23 to 24
     * pixels sideways and -40 to 7 pixels vertically from the anchor, roughly around the body box.
     */
    private void updateDying() {
        int rx = (GameScreen.random.nextInt() & 0x2f) - 23;
        int ry = (GameScreen.random.nextInt() & 0x2f) - 23;
        ry -= 17;
        int offX = rx << 8;
        int offY = ry << 8;
        // For the first 50 ticks about one frame in three spawns a marker; after that about one in
        // five, until tick 192. Nothing is spawned if the actor pool is full.
        if (GameScreen.instance.gameTime - deathTime < 50) {
            Actor actor;
            if (GameScreen.random.nextInt() % 3 == 0 && (actor = GameScreen.instance.allocActor()) != null) {
                actor.spawnMarker(posX + offX, posY + offY);
            }
        } else {
            Actor actor;
            if (GameScreen.instance.gameTime - deathTime < 192 && GameScreen.random.nextInt() % 5 == 0 && (actor = GameScreen.instance.allocActor()) != null) {
                actor.spawnMarker(posX + offX, posY + offY);
            }
        }
        if (state == 4) {
            // The lifeLost flag makes the level bookkeeping start only once per death, even though
            // this runs every frame.
            if (kind == 2 && !LevelScreen.instance.lifeLost) {
                LevelScreen.instance.startTime = LevelScreen.instance.gameTime;
                LevelScreen.instance.lifeLost = true;
            }
            // After 256 ticks the creature is freed; kind 2 also costs a life and resets the level
            // flags at that point.
            if (GameScreen.instance.gameTime - deathTime > 256) {
                if (kind == 2) {
                    LevelScreen.instance.lives--;
                    LevelScreen.instance.resetFlags();
                }
                alive = false;
            }
        }
    }

    private void applyVelocity(int delta) {
        // At velocityX 12800 and delta 16 this moves 800 units, which is 3 pixels and 32/256.
        int shift = (velocityX * delta) >> 8;
        posX += shift;
    }

    private void updateAlive(Graphics graphics, int delta) {
        // Push behaviour replaces updateAi completely, so a pushed creature skips its state
        // choice, moved reset and friction.
        if (pushed) {
            applyPushBehavior(delta);
        } else {
            updateAi(delta);
        }
        // Movement happens before the bounds, block and creature checks, so each check sees this
        // frame's new position.
        if (state != 4) {
            int dx = velocityX * delta >> 8;
            posX += dx;
            int dy = velocityY * delta >> 8;
            posY += dy;
        }
        clampToBounds();
        collideWithBlock();
        if (kind != 3) {
            resolveCollision(graphics);
        }
        // Ends the window opened by activate 64 ticks after it started.
        if (hit && GameScreen.instance.gameTime - hitTime > 64) {
            hit = false;
        }
    }

    private void updateAi(int delta) {
        if (kind == 1) {
            // These two rolls run in sequence. A creature that stops wandering is usually made to
            // wander again by the next roll. wandering ends false only when the second roll's
            // remainder is 0.
            if (wandering && GameScreen.random.nextInt() % 100 != 0) {
                wandering = false;
            }
            if (!wandering && GameScreen.random.nextInt() % 40 != 0) {
                wandering = true;
            }
            if (!wandering) {
                state = 0;
            }
            if (wandering) {
                // 13056 is 51 pixels. Farther than that vertically from the player, the creature
                // uses shootStep; closer, it uses chaseStep.
                if (Math.abs(posY - LevelScreen.instance.playerY) > 13056) {
                    state = 2;
                } else {
                    state = 1;
                }
            }
            if (hit) {
                state = 1;
            }
        }
        if (kind == 2) {
            // 1536 ticks after spawn, kind 2 leaves state 1 for state 3 for good, because nothing
            // here sets wandering back to true for kind 2.
            if (GameScreen.instance.gameTime - spawnTime >= 1536) {
                liftSpeed = -10880;
                wandering = false;
            }
            if (!wandering) {
                state = 3;
            }
            if (wandering) {
                state = 1;
            }
        }
        // When avoidObstacle steers, it replaces the state step and the friction for this frame.
        if (!avoidObstacle(delta)) {
            if (state == 3) {
                retreatStep(delta);
            }
            if (state == 0) {
                idleStep(delta);
            }
            if (state == 1) {
                chaseStep(delta);
            }
            if (state == 2) {
                shootStep(delta);
            }
            // Friction only applies on frames where no accelRight or accelLeft call set moved; the
            // flag is then cleared for the next frame.
            if (!moved) {
                applyFriction(delta);
            }
        }
        moved = false;
    }

    /**
     * Always steers toward the player's height. Horizontal behaviour depends on whether the
     * creature is within 7680 units (30 pixels) of the player vertically.
     */
    private void chaseStep(int delta) {
        alignToPlayerY(delta);
        int near = 0;
        if (Math.abs(posY - LevelScreen.instance.playerY) < 7680) {
            near = 1;
        }
        if (near != 0) {
            // When vertically level, it heads straight at the player. If the way is blocked, it
            // simply does nothing horizontally this frame.
            if (posX < LevelScreen.instance.playerX) {
                if (!blockedLeft()) {
                    accelRight(delta, 100);
                    return;
                }
            } else if (!blockedRight()) {
                accelLeft(delta, 100);
                return;
            }
        } else {
            // Within 18 pixels horizontally of the player but not level with it, the creature
            // dodges sideways. From an edge it heads toward centerX. Otherwise it keeps its last
            // direction until it is within 30 pixels of a scroll bound, which sets atEdge again.
            if (Math.abs(posX - LevelScreen.instance.playerX) < 4608) {
                if (atEdge) {
                    if (posX < centerX) {
                        if (!blockedLeft()) {
                            accelRight(delta, 100);
                            atEdge = false;
                            return;
                        }
                        return;
                    }
                    if (!blockedRight()) {
                        accelLeft(delta, 100);
                        atEdge = false;
                        return;
                    }
                    return;
                }
                if (direction == 1) {
                    if (!blockedLeft()) {
                        accelRight(delta, 100);
                    }
                    if (LevelScreen.maxScrollX - posX < 7680) {
                        atEdge = true;
                    }
                } else {
                    if (!blockedRight()) {
                        accelLeft(delta, 100);
                    }
                    if (posX - LevelScreen.minScrollX < 7680) {
                        atEdge = true;
                    }
                }
                // On about one frame in a hundred, atEdge is set anyway, forcing a fresh choice of
                // direction toward the centre.
                if (GameScreen.random.nextInt() % 100 != 0) {
                    return;
                }
            }
            // Reached when the player is not horizontally close, so the next dodge starts by
            // heading toward the centre.
            atEdge = true;
        }
    }

    private void shootStep(int delta) {
        approachStep(delta);
        // Fires once fireDelay ticks have passed. With delay 256 and last shot at tick 1000, the
        // next shot comes at tick 1256 or later. The shot starts 17 pixels above the anchor.
        if (GameScreen.instance.gameTime - fireDelay >= lastFireTime) {
            lastFireTime = GameScreen.instance.gameTime;
            Actor shot = GameScreen.instance.allocActor();
            if (shot != null) {
                shot.spawnAimed(posX, posY - 4352, -1);
            }
        }
        // Same sideways dodge as in chaseStep, so the creature keeps moving sideways while it
        // shoots.
        if (Math.abs(posX - LevelScreen.instance.playerX) < 4608) {
            if (atEdge) {
                if (posX < centerX) {
                    if (!blockedLeft()) {
                        accelRight(delta, 100);
                        atEdge = false;
                        return;
                    }
                    return;
                }
                if (!blockedRight()) {
                    accelLeft(delta, 100);
                    atEdge = false;
                    return;
                }
                return;
            }
            if (direction == 1) {
                if (!blockedLeft()) {
                    accelRight(delta, 100);
                }
                if (LevelScreen.maxScrollX - posX < 7680) {
                    atEdge = true;
                }
            } else {
                if (!blockedRight()) {
                    accelLeft(delta, 100);
                }
                if (posX - LevelScreen.minScrollX < 7680) {
                    atEdge = true;
                }
            }
            if (GameScreen.random.nextInt() % 100 != 0) {
                return;
            }
        }
        atEdge = true;
    }

    private void idleStep(int delta) {
        approachStep(delta);
    }

    /**
     * Moves sideways away from a player who is level with it, then eases its climb. The blocking
     * checks are the same ones the matching accel calls use elsewhere.
     */
    private void retreatStep(int delta) {
        int near = 0;
        if (Math.abs(posY - LevelScreen.instance.playerY) < 7680) {
            near = 1;
        }
        if (near != 0) {
            if (posX < LevelScreen.instance.playerX) {
                if (!blockedRight()) {
                    accelLeft(delta, 100);
                }
            } else if (!blockedLeft()) {
                accelRight(delta, 100);
            }
        }
        // accelerateDown never pushes velocityY above -12800, so this slows the climb but the
        // creature keeps rising.
        accelerateDown(delta, 1);
    }

    private void approachStep(int delta) {
        // 17408 is 68 pixels. Within that vertical distance no vertical steering is applied.
        if (Math.abs(posY - LevelScreen.instance.playerY) < 17408) {
            return;
        }
        alignToPlayerY(delta);
    }

    private void alignToPlayerY(int delta) {
        if (posY > LevelScreen.instance.playerY) {
            accelerateUp(delta, 1);
        }
        if (posY < LevelScreen.instance.playerY) {
            accelerateDown(delta, 1);
        }
    }

    /**
     * Tests two 15x34 boxes, at the body's left edge and 30 pixels to its right, each at three
     * heights 17 pixels apart, against active actors of kinds 17 to 20. It then tests three boxes
     * 0, 30 and 60 pixels right, raised 8 pixels, against kind 3 creatures. Its result gates
     * accelRight.
     */
    private boolean blockedLeft() {
        for (int step = 0; step < 2; step++) {
            for (int row = -1; row < 2; row++) {
                // The actor coordinates are also shifted from world to screen space, so both sides
                // of the overlap test use the same camera.
                int baseX = posX - LevelScreen.instance.cameraX >> 8;
                int baseY = posY - LevelScreen.instance.cameraY >> 8;
                baseX -= 7;
                baseY -= 34;
                int probeX = baseX + step * 15 * 2;
                int probeY = baseY - row * 17;
                for (int idx = 0; idx < 60; idx++) {
                    if (LevelScreen.instance.actors[idx].active && (LevelScreen.instance.actors[idx].kind == 17 || LevelScreen.instance.actors[idx].kind == 18 || LevelScreen.instance.actors[idx].kind == 19
                            || LevelScreen.instance.actors[idx].kind == 20) && GameScreen.rectsOverlap(LevelScreen.instance.actors[idx].x - LevelScreen.instance.cameraX >> 8,
                            LevelScreen.instance.actors[idx].y - LevelScreen.instance.cameraY >> 8, LevelScreen.instance.actors[idx].width, LevelScreen.instance.actors[idx].height, probeX, probeY, 15, 34)) {
                        return true;
                    }
                }
            }
        }
        for (int step = 0; step < 3; step++) {
            int baseX = posX - LevelScreen.instance.cameraX >> 8;
            int baseY = posY - LevelScreen.instance.cameraY >> 8;
            baseX -= 7;
            baseY -= 34;
            int probeX = baseX + step * 15 * 2;
            baseY -= 8;
            Creature other;
            if ((other = LevelScreen.instance.findEnemyHit(probeX, baseY, 15, 34, this)) != null && other.kind == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of blockedLeft: the probes step 30 pixels to the left of the body's left edge. Its
     * result gates accelLeft.
     */
    private boolean blockedRight() {
        for (int step = 0; step < 2; step++) {
            for (int row = -1; row < 2; row++) {
                int baseX = posX - LevelScreen.instance.cameraX >> 8;
                int baseY = posY - LevelScreen.instance.cameraY >> 8;
                baseX -= 7;
                baseY -= 34;
                int probeX = baseX - step * 15 * 2;
                int probeY = baseY - row * 17;
                for (int idx = 0; idx < 60; idx++) {
                    if (LevelScreen.instance.actors[idx].active && (LevelScreen.instance.actors[idx].kind == 17 || LevelScreen.instance.actors[idx].kind == 18 || LevelScreen.instance.actors[idx].kind == 19
                            || LevelScreen.instance.actors[idx].kind == 20) && GameScreen.rectsOverlap(LevelScreen.instance.actors[idx].x - LevelScreen.instance.cameraX >> 8,
                            LevelScreen.instance.actors[idx].y - LevelScreen.instance.cameraY >> 8, LevelScreen.instance.actors[idx].width, LevelScreen.instance.actors[idx].height, probeX, probeY, 15, 34)) {
                        return true;
                    }
                }
            }
        }
        for (int step = 0; step < 3; step++) {
            int baseX = posX - LevelScreen.instance.cameraX >> 8;
            int baseY = posY - LevelScreen.instance.cameraY >> 8;
            baseX -= 7;
            baseY -= 34;
            int probeX = baseX - step * 15 * 2;
            baseY -= 8;
            Creature other;
            if ((other = LevelScreen.instance.findEnemyHit(probeX, baseY, 15, 34, this)) != null && other.kind == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks two columns of probes, 1 pixel left and 17 pixels right of the body's left edge, at
     * four heights 34 pixels apart from one body below to two above. A hit on a kind 17 to 20
     * actor or a kind 3 creature triggers a strong 160% sideways push plus slowed climbing. It
     * returns true so the caller skips normal steering.
     */
    private boolean avoidObstacle(int delta) {
        for (int col = 0; col < 2; col++) {
            for (int row = -1; row < 3; row++) {
                int baseX = posX - LevelScreen.instance.cameraX >> 8;
                int baseY = posY - LevelScreen.instance.cameraY >> 8;
                baseX -= 7;
                baseY -= 34;
                baseX--;
                int probeX = baseX + col * 18;
                int probeY = baseY - row * 34;
                for (int idx = 0; idx < 60; idx++) {
                    if (LevelScreen.instance.actors[idx].active && (LevelScreen.instance.actors[idx].kind == 17 || LevelScreen.instance.actors[idx].kind == 18 || LevelScreen.instance.actors[idx].kind == 19
                            || LevelScreen.instance.actors[idx].kind == 20) && GameScreen.rectsOverlap(LevelScreen.instance.actors[idx].x - LevelScreen.instance.cameraX >> 8,
                            LevelScreen.instance.actors[idx].y - LevelScreen.instance.cameraY >> 8, LevelScreen.instance.actors[idx].width, LevelScreen.instance.actors[idx].height, probeX, probeY, 15, 34)) {
                        // Only an actor whose x equals the minimum scroll bound steers the
                        // creature to the right; any other hit steers it left.
                        if (LevelScreen.instance.actors[idx].x == LevelScreen.minScrollX) {
                            if (!blockedLeft()) {
                                accelRight(delta, 160);
                                // Before the turn height is reached, the climb is eased at full
                                // walkSpeed; afterwards only a quarter of it is used.
                                if (turnState == 1) {
                                    accelerateDown(delta, 1);
                                } else {
                                    accelerateDown(delta, 4);
                                }
                            }
                        } else if (!blockedRight()) {
                            accelLeft(delta, 160);
                            if (turnState == 1) {
                                accelerateDown(delta, 1);
                            } else {
                                accelerateDown(delta, 4);
                            }
                        }
                        return true;
                    }
                }
                int wideX = posX - LevelScreen.instance.cameraX >> 8;
                int wideY = posY - LevelScreen.instance.cameraY >> 8;
                wideX -= 7;
                wideY -= 34;
                // The net shift is zero, so this box spans from the anchor's screen x to 30 pixels
                // to its right.
                wideX -= 7;
                wideX += 14;
                int wideProbeY = wideY - row * 34;
                Creature other;
                if ((other = LevelScreen.instance.findEnemyHit(wideX, wideProbeY, 30, 34, this)) != null && other.kind == 3) {
                    // Steers to whichever side of centerX the kind 3 creature is not on, judged by
                    // its position plus 13 pixels.
                    if (other.posX + 3328 < centerX) {
                        if (!blockedLeft()) {
                            accelRight(delta, 160);
                            if (turnState == 1) {
                                accelerateDown(delta, 1);
                            } else {
                                accelerateDown(delta, 4);
                            }
                        }
                    } else if (!blockedRight()) {
                        accelLeft(delta, 160);
                        if (turnState == 1) {
                            accelerateDown(delta, 1);
                        } else {
                            accelerateDown(delta, 4);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void accelerateUp(int delta, int divisor) {
        // Switching turnState to 0 is one-way here, so the faster dropSpeed target only applies
        // until the body first rises above turnY.
        if (posY - LevelScreen.instance.cameraY < turnY) {
            turnState = 0;
        }
        int target;
        if (turnState == 1) {
            target = dropSpeed;
        } else {
            target = liftSpeed;
        }
        // Negative velocityY moves up. Below target speed, velocityY gains
        // walkSpeed/divisor*delta>>8 per call: 38400 at delta 16 adds 2400 upward speed. At or
        // past the target it snaps to the target, which also slows an over-fast creature.
        if (-velocityY < -target) {
            int dv = walkSpeed / divisor * delta >> 8;
            velocityY -= dv;
            return;
        }
        velocityY = target;
    }

    private void accelerateDown(int delta, int divisor) {
        // Example: velocityY -14000, walkSpeed 38400, delta 16 gives accel 2400. -11600 would pass
        // the limit, so velocityY is set to -12800 instead.
        int accel = walkSpeed / divisor * delta >> 8;
        if (-(velocityY + accel) >= 12800) {
            velocityY += accel;
            return;
        }
        velocityY = -12800;
    }

    private void accelRight(int delta, int speed) {
        direction = 1;
        // With thrust 204800, speed 100 and delta 16: 204800*100/100*16>>8 = 12800, capped at
        // maxVelocity. Speed 160 gives 20480 per call.
        int dv = thrust * speed / 100 * delta >> 8;
        velocityX += dv;
        if (velocityX > maxVelocity) {
            velocityX = maxVelocity;
        }
        moved = true;
    }

    private void accelLeft(int delta, int speed) {
        direction = 0;
        int dv = thrust * speed / 100 * delta >> 8;
        velocityX -= dv;
        if (-velocityX > maxVelocity) {
            velocityX = -maxVelocity;
        }
        moved = true;
    }

    private void applyFriction(int delta) {
        // Pulls velocityX toward zero by thrust*delta>>8, 12800 at delta 16, and never lets it
        // cross zero.
        int friction = thrust * delta >> 8;
        if (velocityX < 0) {
            velocityX = Math.min(velocityX + friction, 0);
            return;
        }
        if (velocityX > 0) {
            velocityX = Math.max(velocityX - friction, 0);
        }
    }

    private boolean clampToBounds() {
        if (state == 4) {
            return false;
        }
        // Only a creature outside the scroll bounds is affected. It is put back 256 units (one
        // pixel) inside and its horizontal velocity is zeroed.
        if (posX >= LevelScreen.minScrollX && posX <= LevelScreen.maxScrollX) {
            return false;
        }
        // While the hit window is open, leaving the bounds costs health at most once per 128
        // ticks, timed from flashTime.
        if (hit && GameScreen.instance.gameTime - flashTime > 128) {
            if (kind == 1) {
                takeDamage(10);
            }
            if (kind == 2) {
                takeDamage(1);
            }
            flashTime = GameScreen.instance.gameTime;
        }
        velocityX = 0;
        if (posX < LevelScreen.minScrollX) {
            posX = LevelScreen.minScrollX + 256;
        } else if (posX > LevelScreen.maxScrollX) {
            posX = LevelScreen.maxScrollX - 256;
        }
        return true;
    }

    private boolean collideWithBlock() {
        if (state == 4) {
            return false;
        }
        // Uses the same 15x34 body box as the sprite and the probes.
        int x = posX - LevelScreen.instance.cameraX >> 8;
        int y = posY - LevelScreen.instance.cameraY >> 8;
        x -= 7;
        y -= 34;
        for (int idx = 0; idx < 60; idx++) {
            if (LevelScreen.instance.actors[idx].active && (LevelScreen.instance.actors[idx].kind == 17 || LevelScreen.instance.actors[idx].kind == 18 || LevelScreen.instance.actors[idx].kind == 19
                    || LevelScreen.instance.actors[idx].kind == 20) && GameScreen.rectsOverlap(LevelScreen.instance.actors[idx].x - LevelScreen.instance.cameraX >> 8, LevelScreen.instance.actors[idx].y - LevelScreen.instance.cameraY >> 8,
                    LevelScreen.instance.actors[idx].width, LevelScreen.instance.actors[idx].height, x, y, 15, 34)) {
                // Only the first overlapping kind 17 to 20 actor is handled per frame. It is
                // destroyed after being scattered into six markers at random points within it.
                if (kind == 1) {
                    takeDamage(10);
                }
                if (kind == 2 && hit) {
                    takeDamage(1);
                }
                velocityY /= 2;
                for (int piece = 0; piece < 6; piece++) {
                    // The actor's width and height must be non-zero, or this modulo throws. abs
                    // keeps the offsets inside the actor.
                    int rx = Math.abs(GameScreen.random.nextInt() % LevelScreen.instance.actors[idx].width);
                    int ry = Math.abs(GameScreen.random.nextInt() % LevelScreen.instance.actors[idx].height);
                    int offX = rx << 8;
                    int offY = ry << 8;
                    Actor actor;
                    if ((actor = GameScreen.instance.allocActor()) != null) {
                        actor.spawnMarker(LevelScreen.instance.actors[idx].x + offX, LevelScreen.instance.actors[idx].y + offY);
                    }
                }
                LevelScreen.instance.actors[idx].active = false;
                return true;
            }
        }
        return false;
    }

    private boolean resolveCollision(Graphics graphics) {
        if (state == 4) {
            return false;
        }
        int vertical = 0;
        int screenX = posX - LevelScreen.instance.cameraX >> 8;
        int screenY;
        // Creature collisions are only checked while the anchor is within 40 pixels above or below
        // the visible screen height.
        if ((screenY = posY - LevelScreen.instance.cameraY >> 8) >= -40 && screenY <= GameCanvas.height + 40) {
            Creature other;
            if ((other = LevelScreen.instance.findEnemyHit(screenX - 7, screenY - 34, 15, 34, this)) != null && other.state != 4) {
                // More than 6912 units (27 pixels) apart vertically counts as a vertical contact;
                // otherwise the two are separated sideways.
                if (Math.abs(posY - other.posY) > 6912) {
                    vertical = 1;
                }
                if (vertical == 0) {
                    if (other.kind == 2 || other.kind == 1 || other.kind == 5) {
                        int newX;
                        int otherNewX;
                        // Places the two 3840 units (15 pixels, one body width) apart, keeping
                        // their left-right order, then swaps their horizontal velocities.
                        if (posX < other.posX) {
                            newX = other.posX - 3840;
                            otherNewX = posX + 3840;
                        } else {
                            newX = other.posX + 3840;
                            otherNewX = posX - 3840;
                        }
                        // A creature sitting exactly on a scroll bound keeps its place; only the
                        // other one is moved.
                        if (posX != LevelScreen.minScrollX && posX != LevelScreen.maxScrollX) {
                            posX = newX;
                        }
                        other.posX = otherNewX;
                        int tmpVelocity = velocityX;
                        velocityX = other.velocityX;
                        other.velocityX = tmpVelocity;
                        takeDamage(1);
                        other.takeDamage(1);
                    }
                    // Running into a kind 3 object destroys it, scattering six markers offset by
                    // the size of sprite 49. This creature takes 10 damage and its vertical speed
                    // is halved.
                    if (other.kind == 3) {
                        takeDamage(10);
                        velocityY /= 2;
                        for (int piece = 0; piece < 6; piece++) {
                            int rx = Math.abs(GameScreen.random.nextInt() % 39);
                            int ry = Math.abs(GameScreen.random.nextInt() % 16);
                            int offX = rx << 8;
                            int offY = ry << 8;
                            Actor actor;
                            if ((actor = GameScreen.instance.allocActor()) != null) {
                                actor.spawnMarker(other.posX + offX - 104 - 53 - GameScreen.instance.sprites[49].width, other.posY + offY - 44 - 22 - GameScreen.instance.sprites[49].height);
                            }
                        }
                        other.alive = false;
                    }
                } else {
                    // Vertical separation is 8704 units, one 34-pixel body height.
                    if (posY < other.posY) {
                        posY = other.posY - 8704;
                    } else {
                        posY = other.posY + 8704;
                    }
                    if (other.kind == 2 || other.kind == 1 || other.kind == 5) {
                        int tmpVelocity = velocityY;
                        velocityY = other.velocityY;
                        other.velocityY = tmpVelocity;
                    }
                    // Both always take 1 damage on vertical contact, even when the other is kind
                    // 3, though its large health makes that harmless.
                    takeDamage(1);
                    other.takeDamage(1);
                    if (other.kind == 3) {
                        takeDamage(10);
                        velocityY /= 2;
                        for (int piece = 0; piece < 6; piece++) {
                            int rx = Math.abs(GameScreen.random.nextInt() % 39);
                            int ry = Math.abs(GameScreen.random.nextInt() % 16);
                            int offX = rx << 8;
                            int offY = ry << 8;
                            Actor actor;
                            if ((actor = GameScreen.instance.allocActor()) != null) {
                                actor.spawnMarker(other.posX + offX - 104 - 53 - GameScreen.instance.sprites[49].width, other.posY + offY - 44 - 22 - GameScreen.instance.sprites[49].height);
                            }
                        }
                        other.alive = false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isOffScreen() {
        int screenY;
        // Uses the GameScreen camera. Anything more than 100 pixels above the screen is freed.
        if ((screenY = posY - GameScreen.instance.cameraY >> 8) < -100) {
            alive = false;
            return true;
        }
        // Kind 3 is freed sooner below the screen, 50 pixels past its height, while others get 200
        // pixels.
        if (kind == 3) {
            if (screenY > GameCanvas.height + 50) {
                alive = false;
                return true;
            }
        } else if (screenY > GameCanvas.height + 200) {
            alive = false;
            return true;
        }
        return false;
    }

    private void drawSprite(Graphics graphics) {
        int screenX = posX - GameScreen.instance.cameraX >> 8;
        int screenY = posY - GameScreen.instance.cameraY >> 8;
        if (state != 4) {
            int flameOffset;
            // The flame drops lower as upward speed grows. At velocityY -12800, -(-50)/8 = 6
            // pixels, less a quarter of the flame height, and it is capped at one full flame
            // height.
            if ((flameOffset = -(velocityY >> 8) / 8 - GameScreen.instance.sprites[78].height / 4) > GameScreen.instance.sprites[78].height) {
                flameOffset = GameScreen.instance.sprites[78].height;
            }
            if ((kind == 1 || kind == 2) && velocityY != 0) {
                // The flame cycles through three frames, changing every 16 ticks.
                int frame = (GameScreen.instance.gameTime >> 4) % 3;
                GameScreen.instance.sprites[78].draw(graphics, frame, screenX - GameScreen.instance.sprites[78].width / 2, screenY - GameScreen.instance.sprites[78].height + flameOffset);
            }
            if (kind == 1) {
                // For kind 1, flashCount only runs down from 3 to 0, so it flashes for exactly
                // three drawn frames.
                if (flashCount != 0) {
                    flashCount--;
                    GameScreen.instance.sprites[94].draw(graphics, 0, screenX - 7, screenY - 34);
                    return;
                }
                GameScreen.instance.sprites[6].draw(graphics, 0, screenX - 7, screenY - 34);
                return;
            }
            if (kind == 2) {
                if (flashCount > 0) {
                    flashCount--;
                    GameScreen.instance.sprites[94].draw(graphics, 0, screenX - 7, screenY - 34);
                    return;
                }
                // The count keeps falling below zero on normal frames; updateAndRender reads this
                // to time the low-health blinking.
                flashCount--;
                int frame = (GameScreen.instance.gameTime >> 6) % 2;
                GameScreen.instance.sprites[77].draw(graphics, frame, screenX - 7, screenY - 34);
                return;
            }
            if (kind == 3) {
                // Sprite 7 when moving left and sprite 8 otherwise, drawn 26 pixels left and 22 up
                // from the anchor.
                if (velocityX < 0) {
                    GameScreen.instance.sprites[7].draw(graphics, 0, screenX - 26, screenY - 22);
                    return;
                }
                GameScreen.instance.sprites[8].draw(graphics, 0, screenX - 26, screenY - 22);
            }
        }
    }

    /**
     * Once set, pushed diverts updateAlive to applyPushBehavior; in this class only reset clears
     * it.
     */
    public final void setPushCode(int code) {
        pushed = true;
        pushCode = code;
    }

    private void applyPushBehavior(int delta) {
        switch (pushCode) {
            case 256:
            case 288:
                {
                    // Pushes sideways away from the player, then lets avoidObstacle add its own
                    // steering and climbs with accelerateUp. No friction applies on this path.
                    if (posX < LevelScreen.instance.playerX) {
                        if (!blockedRight()) {
                            accelLeft(delta, 100);
                        }
                    } else if (!blockedLeft()) {
                        accelRight(delta, 100);
                    }
                    avoidObstacle(delta);
                    accelerateUp(delta, 1);
                    return;
                }
            default:
                return;
        }
    }
}
