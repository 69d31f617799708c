/*
 * Runs one level that scrolls upward (player y falls over time). Each active frame,
 * updateAndRender draws the background layers, actors, creatures and the player, then steps
 * scripted phases, player physics, enemies, HUD and camera. Positions and velocities are fixed
 * point with 8 fraction bits; collisions are tested in screen pixels after subtracting the camera.
 * updateLevel spawns content from LevelData as the player passes trigger rows, and handles death
 * timing, checkpoints and the end-of-level transitions carried out by runTransition and
 * updatePhase. One startTime field is the shared timer for damage cooldown, invulnerability,
 * stalling and death, so each reset of it affects all of them.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends GameScreen {

    /**
     * Set by the constructor so other code can reach the current level through a static reference.
     */
    public static LevelScreen instance;

    /**
     * Horizontal velocity in fixed point, applied as playerX += velocityX * dt >> 8; kept within
     * ±28160 by updatePlayer.
     */
    public int velocityX;
    /**
     * Vertical velocity; negative means moving up the level. Normal cruising is -40960, and player
     * input keeps it between -43520 and -25600.
     */
    public int velocityY;
    /**
     * How far the camera moved on the last updateCamera call, in fixed point. Negative means it
     * moved up.
     */
    public int cameraShiftY;
    /**
     * Drawn at the camera position; its tile size defines the level dimensions in loadLevel.
     */
    public Background backLayer;
    /**
     * Drawn to the right of backLayer, offset by one layer width.
     */
    public Background frontLayer;
    // Horizontal bounds of the player position (fixed point, 8 fraction bits)
    public static int minScrollX = 10240; // 40 pixels
    public static int maxScrollX = 36864; // 144 pixels
    /**
     * Set only when handleEnemyCollision finds a hit this frame. clampX reads it to punish being
     * pinned at an edge, and updatePlayer clears it at the end of each frame.
     */
    public boolean nearEnemy;
    /**
     * True while the player is stuck on a barrier. Collisions are skipped, steering is blocked and
     * smoke is drawn. It clears 220 ticks after startTime.
     */
    public boolean stalled;
    /**
     * Rebuilt on every resetFlags. The spawned flags and checkpoint state in its rows record
     * progress within one life.
     */
    public LevelData levelData;
    /**
     * Strong braking after a hit. It overrides vertical input until upward speed falls to 25600.
     */
    private boolean recoil;
    /**
     * True while updatePhase controls velocity; player input is ignored during that time.
     */
    private boolean scripted;
    // 0 = alive, 1 = dying/dead
    private int deathState;
    /**
     * Selects the updatePhase branch: 1 is the opening climb to cruising speed, and 256 or 288 is
     * the end-of-level stop.
     */
    private int scriptPhase;
    /**
     * Frames left to draw the hurt sprite; takeDamage sets it to 3.
     */
    private int hurtFrames;
    /**
     * Recomputed on every drawSmoke call from the stall time, so it holds no state between frames.
     */
    private int smokeOffsetX;
    private int smokeOffsetY;
    /**
     * Y positions (fixed point) of extra-life pickups already taken. A value of 0 marks a free
     * slot. The array is created per loadLevel, so it survives resetFlags and stops spawnItems
     * from recreating those pickups.
     */
    private int[] takenLifeYs;


    /**
     * The id parameter is not used; only both static instance references are set.
     */
    public LevelScreen(int id) {
        GameScreen.instance = this;
        instance = this;
    }

    /**
     * Loads both background layers for levels 2 and 4; any other level keeps empty layers. Load
     * exceptions are swallowed. The level width is doubled because the two layers sit side by
     * side. Example: 12 tiles of 16 px give 192 px, so levelWidth is 192 << 8 doubled, which is
     * 98304.
     */
    @Override
    public final void loadLevel(int lvl) {
        this.level = lvl;
        this.gameTime = 0;
        this.takenLifeYs = new int[10];
        for (int i = 0; i < this.takenLifeYs.length; i++) {
            this.takenLifeYs[i] = 0;
        }

        this.backLayer = new Background();
        this.frontLayer = new Background();
        try {
            switch (this.level) {
                case 2:
                    this.backLayer.load("/lev2_1a.bin", 4, false);
                    this.frontLayer.load("/lev2_1b.bin", 5, false);
                    break;
                case 4:
                    this.backLayer.load("/lev4_1a.bin", 4,  false);
                    this.frontLayer.load("/lev4_1b.bin", 5, false);
            }
        } catch (Exception e) {
        }
        GameScreen.levelWidth = this.backLayer.tilesWide[0] * this.backLayer.tileWidth[0] << 8;
        GameScreen.levelWidth *= 2;

        GameScreen.levelHeight = this.backLayer.tilesHigh[0] * this.backLayer.tileHeight[0] << 8;

        SoundManager.getInstance().playMusic("/ChaseTuneSP");

    }

    /**
     * Restarts the current life. The player starts at the horizontal centre and bottom of the
     * level, with 7 health and phase 1 scripted. The checkpoint is read from the old levelData
     * before it is replaced, so this order keeps a reached checkpoint as the respawn height. Then
     * creatures, actors, enemies and items are rebuilt.
     */
    @Override
    public final void resetFlags() {
        super.resetFlags();
        this.health = 7;
        this.maxHealth = 7;
        this.scripted = false;
        this.startTime = this.gameTime;
        this.deathState = 0;
        this.recoil = false;
        this.hurtFrames = 0;
        this.stalled = false;
        this.velocityX = 0;
        this.velocityY = 0;
        this.playerX = GameScreen.levelWidth / 2;
        this.playerY = GameScreen.levelHeight;
        this.cameraX = GameScreen.levelWidth / 2;
        this.cameraY = GameScreen.levelHeight;
        if (this.levelData != null && this.levelData.checkpoint[1] == 1) {
            this.playerY = this.levelData.checkpoint[0] << 8;
            this.cameraY = this.playerY;
        }
        this.levelData = null;
        this.levelData = new LevelData(this.level);
        this.initCreatures();
        this.initActors();
        this.initEnemies();
        this.spawnItems();
        startPhase(1);


    }

    /**
     * Returns at once with the parent's 0x1000000 or 0x10000000 codes. Otherwise it only runs in
     * state 2. Drawing comes before physics, so sprites show positions from the previous update.
     * Dialog, transition, game-over, failed and pause overlays are handled after that, and 0 is
     * returned.
     */
    @Override
    public final int updateAndRender(Graphics g, int dt) {
        int ret;
        if ((ret = super.updateAndRender(g, dt)) == 0x1000000) {
            return 0x1000000;
        }
        if (ret == 0x10000000) {
            return 0x10000000;
        }
        if (this.state == 2) {
            // Level 4 clears the screen to black before drawing.
            if (this.level == 4) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            }
            this.updateLevel();
            // Dialog indices 19 and up skip the whole scene, leaving only overlays.
            if (this.dialogIndex < 19) {
                drawBackground(g);
                drawWake(g);
                this.drawActors(g, dt);
                this.drawCreatures(g, dt);
                drawSmoke(g);
                drawPlayer(g);
                this.updatePhase(dt);
                updatePlayer(g, dt);
                this.drawEnemies(g, dt);
                this.drawHud(g, 1, 1);
                updateCamera();
            }
            if (this.dialogActive) {
                this.drawDialog(g);
            }

            if (this.transitionPending) {
                this.runTransition();
            }

            if (this.gameOver) {
                this.drawGameOver(g);
            } else if (this.lifeLost) {
                this.drawFailed(g);
            }
            if (this.paused) {
                this.drawMenu(g);

            }
        }
        return 0;
    }



    /**
     * Health drops only outside invulnerability, finish, life loss and scripted phases. hurtFrames
     * is still set, so the hurt sprite flashes even when no damage is taken.
     */
    private void takeDamage(int amount) {
        if (!this.invulnerable && !this.levelFinished && !this.lifeLost && !this.scripted) {
            this.health -= amount;
        }
        this.hurtFrames = 3;
    }


    // Drawing and render routines
    private int drawPlayer(Graphics g) {
        // Nothing is drawn once dying. While invulnerable, the sprite blinks: it is hidden
        // whenever bit 32 of gameTime is set, unless godMode is on. The sprite's top-left is 7 px
        // left of and 35 px above the position, matching the 15x35 collision box.
        if (this.deathState != 0) {
            return 0;
        }
        if (!this.invulnerable || (this.gameTime & 32) == 0 || GameFlow.godMode) {
            int renderX = this.playerX - this.cameraX >> 8;
            int renderY = this.playerY - this.cameraY >> 8;
            if (hurtFrames != 0) {
                hurtFrames--;
                // The hurt sprite replaces the normal one for the remaining hurtFrames, counting
                // down once per draw.
                GameScreen.sprites[93].draw(g, 0, renderX - 7, renderY - 35);
            } else {
                GameScreen.sprites[5].draw(g, 0, renderX - 7, renderY - 35);

            }
        }
        return 0;
    }

    /**
     * Draws the wake under the player only while moving vertically and not stalled or dying. Its
     * vertical shift grows with upward speed and is capped at the sprite height. At cruise
     * (velocityY -40960), the first term is 160 / 8 = 20 px.
     */
    private void drawWake(Graphics g) {
        if (this.stalled || this.deathState != 0) {
            return;
        }
        if (!this.invulnerable || (this.gameTime & 32) == 0 || GameFlow.godMode) {
            int renderX = this.playerX - this.cameraX >> 8;
            int renderY = this.playerY - this.cameraY >> 8;
            int yf;
            if ((yf = -(this.velocityY >> 8) / 8 - GameScreen.sprites[78].height / 4) > GameScreen.sprites[78].height) {
                yf = GameScreen.sprites[78].height;
            }
            if (this.velocityY != 0) {
                // The wake cycles through 3 frames, changing every 16 ticks.
                int frame = (this.gameTime >> 4) % 3;
                GameScreen.sprites[78].draw(g, frame, renderX - GameScreen.sprites[78].width / 2, renderY - GameScreen.sprites[78].height + yf);
            }
        }
    }
    /**
     * Smoke is shown only while stalled. Its offset from the base (2, 3) grows by 1 px per 10
     * ticks for the first 73 ticks (at most +7), holds until tick 146, then shrinks back. At tick
     * 220, when the stall ends, 7 - 74 / 10 = 0, returning it to the base.
     */
    private void drawSmoke(Graphics g) {
        int renderX = this.playerX - this.cameraX >> 8;
        int renderY = this.playerY - this.cameraY >> 8;
        this.smokeOffsetX = 2;
        this.smokeOffsetY = 3;
        if (this.stalled) {
            int yt;
            if ((yt = this.gameTime - this.startTime) < 73) {
                this.smokeOffsetX += yt / 10;
                this.smokeOffsetY += yt / 10;
            } else if (yt < 146) {
                this.smokeOffsetX += 7;
                this.smokeOffsetY += 7;
            } else {
                this.smokeOffsetX += 7;
                this.smokeOffsetY += 7;
                this.smokeOffsetX -= (yt - 146) / 10;
                this.smokeOffsetY -= (yt - 146) / 10;
                if (this.smokeOffsetX < 0) {
                    this.smokeOffsetX = 0;
                }
                if (this.smokeOffsetY < 0) {
                    this.smokeOffsetY = 0;
                }
            }
            // Offsets are computed before this check, but nothing is drawn while dying.
            if (this.deathState != 0) {
                return;
            }
            if (!this.invulnerable || (this.gameTime & 32) == 0 || GameFlow.godMode) {
                GameScreen.sprites[97].draw(g, 0, renderX - 7 + this.smokeOffsetX, renderY - 35 + this.smokeOffsetY);
            }
        }
    }

    /**
     * Puts the camera so the player sits below mid-screen, adjusted by a look-ahead term based on
     * speed. At cruise the term is zero. At velocityY -25600 it is 15360 * 7 / 20 = 5376, moving
     * the view up by 21 px. Faster than cruise, the double factor applies to a negative term.
     */
    private void updateCamera() {
        if (this.paused) {
            return;
        }
        int oldY = this.cameraY;
        int targetY = this.playerY - (GameCanvas.height / 2 << 8) - (GameScreen.sprites[5].height << 8);
        targetY -= (GameScreen.sprites[5].height << 8) / 3;
        if (-this.velocityY > 40960) {
            targetY -= (40960 + this.velocityY) * 14 / 20;
        } else {
            targetY -= (40960 + this.velocityY) * 7 / 20;
        }
        int step;
        // step is the full distance to the target, so the camera snaps to targetY in one frame
        // with no easing.
        this.cameraY -= step = this.cameraY - targetY;
        // The horizontal camera position is fixed at the centre of the doubled-width level.
        this.cameraX = (GameScreen.levelWidth - (GameCanvas.width << 8)) / 2;
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        // Clamped so the view never goes above the top or below the bottom of the level.
        if (this.cameraY > GameScreen.levelHeight - (GameCanvas.height << 8)) {
            this.cameraY = GameScreen.levelHeight - (GameCanvas.height << 8);
        }
        this.cameraShiftY = this.cameraY - oldY;
    }

    /**
     * The front layer is drawn half the total width to the right, which equals one layer's width,
     * so the two layers tile side by side.
     */
    private void drawBackground(Graphics g) {
        this.backLayer.draw(g, 0, -(this.cameraX >> 8), -(this.cameraY >> 8));
        this.frontLayer.draw(g, 0, -(this.cameraX >> 8) + (GameScreen.levelWidth >> 8) / 2, -(this.cameraY >> 8));
    }

    // Physics
    private void updateDying(int dt) {
        // While dying, vertical speed decays toward zero by 19200 * dt >> 8 per update without
        // crossing zero, and the player keeps drifting.
        if (this.deathState == 1) {
            int decel = 19200 * dt >> 8;
            if (this.velocityY < 0) {
                this.velocityY += decel;
                if (this.velocityY > 0) {
                    this.velocityY = 0;
                }
            } else {
                this.velocityY -= decel;
                if (this.velocityY < 0) {
                    this.velocityY = 0;
                }
            }
        }
        this.playerY += this.velocityY * dt >> 8;
        // Masking with 0x2f leaves at most 0..47; subtracting 23 scatters markers roughly ±23 px
        // around the player.
        int rx = (GameScreen.random.nextInt() & 0x2f) - 23;
        int ry = (GameScreen.random.nextInt() & 0x2f) - 23;
        int offX = rx << 8;
        int offY = ry << 8;
        // For the first 100 ticks of dying, a marker spawns on about a third of updates; until 384
        // ticks, on about a fifth. nextInt() can be negative, but the modulus still returns 0 at
        // those rates.
        if (this.gameTime - this.startTime < 100) {
            if (GameScreen.random.nextInt() % 3 == 0) {
                Actor la;
                if ((la = this.allocActor()) != null) {
                    la.spawnMarker(this.playerX + offX, this.playerY + offY);
                }
                return;
            }
        } else {
            Actor la;
            if (this.gameTime - this.startTime < 384 && GameScreen.random.nextInt() % 5 == 0 && (la = this.allocActor()) != null) {
                la.spawnMarker(this.playerX + offX, this.playerY + offY);
            }
        }
    }

    /**
     * Per-frame player step. It first handles timers (invulnerability ends after 384 ticks, the
     * stall after 220), then starts dying when health reaches 0. Next come vertical and horizontal
     * velocity changes, integration and collision checks. Every timer is measured from the shared
     * startTime, so a hit that resets it also extends invulnerability and the stall.
     */
    private void updatePlayer(Graphics g, int dt) {
        if (this.paused) {
            return;
        }

        if (this.invulnerable && !GameFlow.godMode && this.gameTime - this.startTime > 384) {
            this.invulnerable = false;
        }
        if (this.deathState != 1 && this.stalled && this.gameTime - this.startTime > 220) {
            this.stalled = false;
        }
        // The death timer starts only once per death, so startTime is not reset while already
        // dying.
        if (this.state == 2 && this.health <= 0 && this.deathState != 1) {
            this.startTime = this.gameTime;
            this.deathState = 1;
        }

        if (this.deathState == 1) {
            updateDying(dt);
            return;
        }
        boolean horizInput = false;
        boolean vertInput = false;
        if (!this.stalled && !this.scripted && !this.recoil) {
            if (this.deathState != 1) {
                // Key 8 speeds the climb. Above cruise the acceleration halves, and speed is
                // capped at 43520 upward. Example: at dt 256 from cruise, velocity becomes -40960
                // - 38400 = -79360, which is then clamped to -43520.
                if (GameCanvas.isKeyDown(8)) {
                    vertInput = true;
                    int accel = 38400;
                    if (-this.velocityY > 40960) {
                        accel = 19200;
                    }

                    this.velocityY -= accel * dt >> 8;
                    if (-this.velocityY > 43520) {
                        this.velocityY = -43520;
                    }
                }

                // Key 16 brakes, but the result is raised back to at least 25600 upward, so the
                // player never stops or reverses this way.
                if (GameCanvas.isKeyDown(16)) {
                    vertInput = true;
                    int accel = 38400;

                    this.velocityY += accel * dt >> 8;
                    if (-this.velocityY < 25600) {
                        this.velocityY = -25600;
                    }
                }
            }
            // With no vertical input, velocity returns to the -40960 cruise from either side. A
            // positive velocity counts as below cruise and is pushed upward.
            if (!vertInput) {
                int accel = 38400;
                int step = accel * dt >> 8;
                if (-this.velocityY < 40960) {
                    this.velocityY -= step;
                    if (-this.velocityY > 40960) {
                        this.velocityY = -40960;
                    }
                } else {
                    this.velocityY += step;
                    if (-this.velocityY < 40960) {
                        this.velocityY = -40960;
                    }
                }
            }
        }
        // Recoil brakes at three times the normal rate until 25600 upward, then ends. It runs even
        // during scripted phases.
        if (this.recoil) {
            int accel = 115200;

            this.velocityY += accel * dt >> 8;
            if (-this.velocityY < 25600) {
                this.velocityY = -25600;
                this.recoil = false;
            }
        }
        if (!this.stalled && !this.scripted) {
            if (this.deathState != 1) {
                // Key 2 pushes toward negative x and key 4 toward positive x. Reversing against
                // current motion uses the larger 384000 acceleration.
                if (!(!GameCanvas.isKeyDown(2) && !GameCanvas.isKeyPressed(2))) {
                    horizInput = true;
                    int accel = 230400;
                    if (this.velocityX > 0) {
                        accel = 384000;
                    }
                    this.velocityX -= accel * dt >> 8;
                }
                if (!(!GameCanvas.isKeyDown(4) && !GameCanvas.isKeyPressed(4))) {
                    horizInput = true;

                    int accel = 230400;
                    if (this.velocityX < 0) {
                        accel = 384000;
                    }
                    this.velocityX += accel * dt >> 8;
                }
            }
            // Without horizontal input, friction brings velocityX to 0 without overshooting.
            if (!horizInput) {
                int friction = 230400;
                int step = friction * dt >> 8;
                if (this.velocityX < 0) {
                    this.velocityX += step;
                    if (this.velocityX > 0) {
                        this.velocityX = 0;
                    }
                } else {
                    this.velocityX -= step;
                    if (this.velocityX < 0) {
                        this.velocityX = 0;
                    }
                }
            }
        }
        if (this.velocityX > 28160) {
            this.velocityX = 28160;
        }
        if (this.velocityX < -28160) {
            this.velocityX = -28160;
        }

        if (this.deathState != 1) {
            this.playerY += this.velocityY * dt >> 8;
        }
        if (this.deathState != 1) {
            this.playerX += this.velocityX * dt >> 8;
        }
        // Hit tests run only when not stalled. Edge clamping and pickups always run, and clampX
        // must follow handleEnemyCollision so it sees this frame's nearEnemy.
        if (this.deathState != 1) {
            if (!this.stalled) {
                this.handleEnemyCollision(g);
                this.checkHazardHit();
                this.checkBarrierHit();
            }
            this.clampX();
            checkPickups();
        }
        this.nearEnemy = false;
    }

    /**
     * Tests the player's 15x35 screen box against creatures through findEnemyHit. Creatures in
     * state 4 are ignored. It returns true for any handled contact. A centre gap over 7168 (28 px)
     * counts as an above/below contact; otherwise it is a side contact.
     */
    private boolean handleEnemyCollision(Graphics g) {
        boolean vertical = false;
        int renderX = this.playerX - this.cameraX >> 8;
        int renderY = this.playerY - this.cameraY >> 8;
        Creature lf = null;
        if ((lf = this.findEnemyHit(renderX - 7, renderY - 35, 15, 35, lf)) == null) {
            return false;
        }
        if (lf.state == 4) {
            return false;
        }
        this.nearEnemy = true;
        if (Math.abs(this.playerY - lf.posY) > 7168) {
            vertical = true;
        }
        if (!vertical) {
            // Kind 3 is destroyed on any contact. The player takes damage (with a 50-tick
            // cooldown), goes into recoil, and 6 markers scatter over a 39x16 px area offset from
            // it.
            if (lf.kind == 3) {
                if (this.gameTime - this.startTime > 50) {
                    this.takeDamage(1);
                    this.startTime = this.gameTime;
                }
                this.recoil = true;
                int vx = 0;
                int vy = 0;
                for (int jc = 0; jc < 6; jc++) {
                    int jk;
                    jk = Math.abs(GameScreen.random.nextInt() % 39);
                    int jf;
                    jf = Math.abs(GameScreen.random.nextInt() % 16);
                    vx = jk << 8;
                    vy = jf << 8;
                    Actor la;
                    if ((la = GameScreen.instance.allocActor()) != null) {
                        la.spawnMarker(lf.posX + vx - 104 - 53 - GameScreen.sprites[49].width, lf.posY + vy - 44 - 22 - GameScreen.sprites[49].height);
                    }
                }
                lf.alive = false;
                return true;
            }

            // Side contact: each body is placed 3840 (15 px) from the other's old x, on the side
            // it came from, pushing them apart.
            lf.activate();
            int newX = 0;
            int otherNewX = 0;
            if (this.playerX < lf.posX) {
                newX = lf.posX - 3840;
                otherNewX = this.playerX + 3840;
            } else {
                newX = lf.posX + 3840;
                otherNewX = this.playerX - 3840;
            }
            this.playerX = newX;
            lf.posX = otherNewX;
            // The player is the rammer only when moving faster than the creature in the same
            // direction. Example: player 20000 and creature 10000 gives a ram, so the creature
            // gets 30000 and the player reverses to -20000. Otherwise the player is hit and thrown
            // at 1.5 times the creature's velocity.
            if (!(this.velocityX > 0 && this.velocityX > lf.velocityX || this.velocityX < 0 && this.velocityX < lf.velocityX)) {
                if (this.gameTime - this.startTime > 50) {
                    this.takeDamage(1);
                    this.velocityX = lf.velocityX * 6 / 4;
                    lf.velocityX *= -1;
                    this.startTime = this.gameTime;
                }
                return true;
            }
            // The creature's own deathTime gives it a separate 50-tick damage cooldown.
            if (this.gameTime - lf.deathTime > 50) {
                lf.takeDamage(1);
                lf.velocityX = this.velocityX * 6 / 4;
                this.velocityX *= -1;
                lf.deathTime = this.gameTime;
            }
        } else {
            if (lf.kind == 3) {
                if (this.gameTime - this.startTime > 50) {
                    this.takeDamage(1);
                    this.startTime = this.gameTime;
                }
                this.recoil = true;
                int vx = 0;
                int vy = 0;
                for (int jc = 0; jc < 6; jc++) {
                    int jk;
                    jk = Math.abs(GameScreen.random.nextInt() % 39);

                    int jf;
                    jf = Math.abs(GameScreen.random.nextInt() % 16);

                    vx = jk << 8;
                    vy = jf << 8;
                    Actor la;
                    if ((la = GameScreen.instance.allocActor()) != null) {
                        la.spawnMarker(lf.posX + vx - 104 - 53 - GameScreen.sprites[49].width, lf.posY + vy - 44 - 22 - GameScreen.sprites[49].height);
                    }
                }
                lf.alive = false;
                return true;
            }
            // Above/below contact moves only the creature, to 8960 (35 px) beyond the player
            // vertically.
            if (this.playerY < lf.posY) {
                lf.posY = this.playerY + 8960;
            } else {
                lf.posY = this.playerY - 8960;
            }
        }
        return true;
    }

    /**
     * Keeps playerX within 40..144 px and returns true when clamping was needed. Being pressed
     * against an edge during an enemy contact this frame costs 1 health, with a 128-tick cooldown.
     */
    private boolean clampX() {
        if (this.playerX >= minScrollX && this.playerX <= maxScrollX) {
            return false;
        }
        if (this.nearEnemy && this.gameTime - this.startTime > 128) {
            this.takeDamage(1);
            this.startTime = this.gameTime;
        }
        if (this.playerX < minScrollX) {
            this.playerX = minScrollX;
        } else if (this.playerX > maxScrollX) {
            this.playerX = maxScrollX;
        }
        this.nearEnemy = false;
        return true;
    }

    /**
     * Checks the 60 actor slots for active hazards of kinds 17–20 that are on screen vertically.
     * They are tested against a smaller 10x24 player box inset by (2, 5). The first hit causes
     * damage (50-tick cooldown), starts recoil, scatters 6 markers inside the hazard and removes
     * it.
     */
    private boolean checkHazardHit() {
        int renderX = this.playerX - this.cameraX >> 8;
        int renderY = this.playerY - this.cameraY >> 8;
        renderX -= 7;
        renderY -= 35;
        for (int jc = 0; jc < 60; jc++) {
            if (actors[jc].active && (actors[jc].kind == 17 || actors[jc].kind == 18 || actors[jc].kind == 19 || actors[jc].kind == 20)) {
                int jk = actors[jc].x - this.cameraX >> 8;
                int jf;
                if ((jf = actors[jc].y - this.cameraY >> 8) <= 0) {
                    continue;
                }
                if (jf >= GameCanvas.height) {
                    continue;
                }
                if (!rectsOverlap(jk, jf, actors[jc].width, actors[jc].height, renderX + 2, renderY + 5, 10, 24)) {
                    continue;
                }
                if (this.gameTime - this.startTime > 50) {
                    this.takeDamage(1);
                    this.startTime = this.gameTime;
                }
                this.recoil = true;
                int vx = 0;
                int vy = 0;
                for (int piece = 0; piece < 6; piece++) {
                    int rx;
                    rx = Math.abs(GameScreen.random.nextInt() % actors[jc].width);

                    int ry;
                    ry = Math.abs(GameScreen.random.nextInt() % actors[jc].height);

                    vx = rx << 8;
                    vy = ry << 8;
                    Actor la;
                    if ((la = GameScreen.instance.allocActor()) != null) {
                        la.spawnMarker(actors[jc].x + vx, actors[jc].y + vy);
                    }
                }
                actors[jc].active = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Barriers (kind 16) are anchored at their bottom, so their box top is y minus height.
     * Touching one while moving up or standing still starts a stall, zeroes sideways speed and
     * restarts startTime. Moving down through it has no effect, but it still returns true.
     */
    private boolean checkBarrierHit() {
        int renderX = this.playerX - this.cameraX >> 8;
        int renderY = this.playerY - this.cameraY >> 8;
        renderX -= 7;
        renderY -= 35;
        for (int jc = 0; jc < 60; jc++) {
            if (actors[jc].active && actors[jc].kind == 16) {
                int jk = actors[jc].x - this.cameraX >> 8;
                int jf;
                int jx;
                // Barriers whose top is above the screen top or at or below its bottom are
                // skipped.
                if ((jx = (jf = actors[jc].y - this.cameraY >> 8) - actors[jc].height) <= 0) {
                    continue;
                }
                if (jx >= GameCanvas.height) {
                    continue;
                }
                if (!rectsOverlap(jk, jx, actors[jc].width, actors[jc].height, renderX, renderY, 15, 35)) {
                    continue;
                }
                if (this.velocityY <= 0) {
                    this.stalled = true;
                    this.velocityX = 0;
                    this.startTime = this.gameTime;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks kind-6 pickups, whose box is shifted 8 px up and left. params[0] 0 refills health,
     * but only if it is not full; a full player leaves the pickup in place and returns false.
     * Values 1 and 3 add a life up to 3. Any other value is consumed with no effect.
     */
    private boolean checkPickups() {
        int renderX = this.playerX - this.cameraX >> 8;
        int renderY = this.playerY - this.cameraY >> 8;
        renderX -= 7;
        renderY -= 35;
        for (int jc = 0; jc < 60; jc++) {
            if (actors[jc].active && actors[jc].kind == 6) {
                int jk = actors[jc].x - this.cameraX >> 8;
                int jf = actors[jc].y - this.cameraY >> 8;

                jk -= 8;
                jf -= 8;
                if (jf <= 0) {
                    continue;
                }
                if (jf >= GameCanvas.height) {
                    continue;
                }
                if (!rectsOverlap(jk, jf, actors[jc].width, actors[jc].height, renderX, renderY, 15, 35)) {
                    continue;
                }
                switch (actors[jc].params[0]) {
                    case 0:
                        if (this.health != this.maxHealth) {
                            this.health = this.maxHealth;
                            break;
                        } else {
                            return false;
                        }

                    case 1:
                    case 3:
                        if (this.lives >= 3) {
                            return false;
                        }
                        this.lives++;
                        // Stores the pickup's y in the first free slot so spawnItems skips it
                        // after a respawn. If all 10 slots are used, nothing is recorded.
                        for (int iy = 0; iy < this.takenLifeYs.length; ++iy) {
                            if (this.takenLifeYs[iy] != 0) {
                                continue;
                            }
                            this.takenLifeYs[iy] = actors[jc].y;
                            break;

                        }
                        actors[jc].active = false;
                        return true;
                }
                actors[jc].active = false;
                return true;
            }
        }
        return false;
    }

    /**
     * The caller passes a screen-space rectangle. An overlap with the player's inner 10x24 box
     * deals 1 damage immediately, with no cooldown check here.
     */
    public final boolean touchesPlayer(int x, int y, int w, int h) {
        int renderX = this.playerX - this.cameraX >> 8;
        int renderY = this.playerY - this.cameraY >> 8;
        renderX -= 7;
        renderY -= 35;
        if (rectsOverlap(x, y, w, h, renderX + 2, renderY + 5, 10, 24)) {
            this.takeDamage(1);
            return true;
        }
        return false;
    }

    /**
     * Screen-space overlap test against every active hazard of kinds 17–20. Unlike checkHazardHit,
     * it does not skip hazards off screen.
     */
    public final boolean collidesAnyHazard(int x, int y, int w, int h) {
        for (int jc = 0; jc < 60; jc++) {
            if (actors[jc].active && (actors[jc].kind == 17 || actors[jc].kind == 18 || actors[jc].kind == 19 || actors[jc].kind == 20) && rectsOverlap(x, y, w, h, actors[jc].x - this.cameraX >> 8, actors[jc].y - this.cameraY >> 8, actors[jc].width, actors[jc].height)) {
                return true;
            }
        }
        return false;
    }
    // Streaming room data and sync spawned actors

    private void spawnItems() {
        // Item rows are [kind, x, y] in pixels. An item is skipped when its y matches a taken
        // extra life. The match is on y alone, so any item at that same height is skipped too.
        for (int kw = 0; kw < this.levelData.itemCount; kw++) {
            int slot = 0;
            while (slot < this.takenLifeYs.length) {
                if (this.takenLifeYs[slot] == this.levelData.items[kw][2] << 8) {
                    break;
                }

                ++slot;
            }
            if (slot == this.takenLifeYs.length) {
                Actor la;
                if ((la = this.allocActor()) != null) {
                    la.spawnItem(this.levelData.items[kw][1] << 8, this.levelData.items[kw][2] << 8, this.levelData.items[kw][0]);
                }

            }
        }
        // Object rows are [type, x, y, side, spawned]. Only type 16 becomes a barrier here; the
        // other types are spawned by updateLevel when the player gets close.
        for (int i = 0; i < this.levelData.objectCount; ++i) {
            Actor la;
            if (this.levelData.objects[i][0] == 16 && (la = this.allocActor()) != null) {
                la.spawnBarrier(this.levelData.objects[i][1] << 8, this.levelData.objects[i][2] << 8);
            }

        }
    }

    /**
     * True when creature slot 0 is alive and less than one screen height away vertically.
     */
    private boolean isSentinelNear() {
        if (this.creatures[0].alive && Math.abs(this.playerY - this.creatures[0].posY) < GameCanvas.height << 8) {
            return true;
        }
        return false;
    }
    /**
     * Per-frame level logic, in priority order: the top-of-level transitions, death and respawn
     * timing, the level-complete checks, the checkpoint, then spawning from LevelData. Each early
     * return skips everything after it for that frame.
     */
    private void updateLevel() {
        if (this.paused) {
            return;
        }
        // Level 2 schedules the 288 stop the first time the camera reaches the top outside a
        // scripted phase. Once 288 starts scripting, this no longer fires.
        if (this.level == 2 && this.cameraY <= 0 && !this.scripted) {
            this.scheduleTransition(288);
            return;
        }
        // Level 4 removes actors of kinds 5 and 15 and schedules the 256 stop. The
        // transitionPending guard keeps it from repeating.
        if (this.level == 4 && this.cameraY <= 0 && !this.transitionPending) {
            for (int vk = 0; vk < 60; vk++) {
                if ((actors[vk].kind == 5 || actors[vk].kind == 15) && actors[vk].active) {
                    actors[vk].active = false;
                }
            }
            this.scheduleTransition(256);
            return;
        }
        // 256 ticks after dying, either lifeLost or gameOver is set and startTime restarts. After
        // 512 more ticks, a life is spent and resetFlags respawns the player, or the game is over
        // if no lives remain.
        if (this.deathState == 1) {
            if (this.gameTime - this.startTime > 256) {
                if (this.lives > 0) {
                    if (!this.lifeLost) {
                        this.startTime = this.gameTime;
                        this.lifeLost = true;
                    }
                } else if (!this.gameOver) {
                    this.startTime = this.gameTime;
                    this.gameOver = true;
                }
            }
            if (this.gameTime - this.startTime > 512) {
                if (this.lives <= 0) {
                    this.gameOver = true;
                    return;
                }
                this.lives--;
                this.resetFlags();
            }
        }
        // Level 2 completes only after the 288 phase has stopped the player in both axes and all 8
        // creature slots are empty.
        if (this.level == 2 && this.cameraY <= 0 && this.scripted && this.velocityX == 0 && this.velocityY == 0) {
            for (int vk = 0; vk < 8; vk++) {
                if (this.creatures[vk].alive) {
                    return;
                }
            }
            ++GameFlow.stage;
            this.levelFinished = true;
            return;
        }
        // Level 4 completes once the top is reached and the dialog opened by runTransition has
        // closed.
        if (this.level == 4 && this.cameraY <= 0 && !this.dialogActive) {
            ++GameFlow.stage;
            this.levelFinished = true;
            return;
        }
        // Smaller y is higher up, so the checkpoint is reached once the player climbs to or past
        // its row.
        if (this.levelData.checkpoint[1] != 1 && this.playerY <= this.levelData.checkpoint[0] << 8) {
            this.levelData.checkpoint[1] = 1;
        }
        if (!this.scripted) {
            // Inside any zone row range, slot 0 is re-spawned 10880 (42.5 px) below the screen
            // bottom at the player's x whenever it is not already near.
            for (int vk = 0; vk < this.levelData.zoneCount; vk++) {
                if (this.levelData.zones[vk][0] <= this.playerY >> 8 && this.levelData.zones[vk][1] >= this.playerY >> 8) {
                    if (this.isSentinelNear()) continue;
                    Creature lf;
                    if ((lf = this.creatures[0]) == null) continue;
                    lf.spawnEnemyBoat(this.playerX, this.cameraY + (GameCanvas.height << 8) + 10880);

                }
            }
        }
        for (int vk = 0; vk < this.levelData.spawnCount; vk++) {
            // Once the checkpoint is reached, spawns at or below its row are skipped, since they
            // were passed before respawning there.
            if (this.levelData.checkpoint[1] == 1 && this.levelData.spawns[vk][2] >= this.levelData.checkpoint[0]) {
                continue;
            }
            if (this.levelData.spawns[vk][4] == 1) continue;
            // Spawn rows are [type, x, y, fromBelow, spawned]. A spawn fires once the player
            // reaches or passes its y. The spawned flag is set before allocation, so a full pool
            // drops that spawn for the rest of this life.
            if (this.levelData.spawns[vk][2] < this.playerY >> 8) continue;
            this.levelData.spawns[vk][4] = 1;
            int spawnY = this.cameraY;
            // fromBelow rows appear 8704 (34 px) below the screen bottom; the others appear at the
            // camera top.
            if (this.levelData.spawns[vk][3] == 1) {
                spawnY += GameCanvas.height << 8;
                spawnY += 8704;

            }
            switch (this.levelData.spawns[vk][0]) {
                case 1: {
                    Creature lf;
                    if ((lf = this.allocCreature()) == null) continue;
                    lf.spawnEnemyBoat(this.levelData.spawns[vk][1] << 8, spawnY);
                    break;
                }
                case 2: {
                    Creature lf;
                    if ((lf = this.allocCreature()) == null) continue;
                    lf.spawnPoliceBoat(this.levelData.spawns[vk][1] << 8, spawnY);
                    break;
                }
                case 9: {
                    Enemy enemy;
                    if ((enemy = this.allocEnemy()) == null) continue;
                    enemy.initFromTop(this.levelData.spawns[vk][1] << 8);
                    break;
                }
                case 10: {
                    Enemy enemy;
                    if ((enemy = this.allocEnemy()) == null) continue;
                    enemy.initFromBottom(this.levelData.spawns[vk][1] << 8);
                }

            }
        }
        for (int vk = 0; vk < this.levelData.objectCount; vk++) {
            // Type-3 objects start within one screen height ahead of the player. They enter 6656
            // (26 px) from the left edge, or from the right edge moving left when side is 1, at
            // (20..39) << 8 speed.
            if (this.levelData.objects[vk][0] != 3 || this.levelData.objects[vk][2] < (this.playerY >> 8) - GameCanvas.height || this.levelData.objects[vk][4] == 1) continue;
            this.levelData.objects[vk][4] = 1;
            int startX = 6656;
            int vx = Math.abs(GameScreen.random.nextInt() % 20) + 20 << 8;
            if (this.levelData.objects[vk][3] == 1) {
                startX = GameScreen.levelWidth - 6656;
                vx *= -1;
            }
            Creature lf;
            if ((lf = this.allocCreature()) == null) continue;
            lf.spawnLog(startX, this.levelData.objects[vk][2] << 8, vx);
        }
        for (int vk = 0; vk < this.levelData.objectCount; vk++) {
            // Types 17–20 trigger two screen heights ahead. On side 1 they sit at maxScrollX minus
            // 16 px per step above type 16; otherwise at minScrollX. Example: type 18 on side 1
            // gives 10240 + 26624 - 8192 = 28672 (112 px).
            if (this.levelData.objects[vk][0] != 17 && this.levelData.objects[vk][0] != 18 && this.levelData.objects[vk][0] != 19 && this.levelData.objects[vk][0] != 20 || this.levelData.objects[vk][2] < (this.playerY >> 8) - GameCanvas.height * 2 || this.levelData.objects[vk][4] == 1) continue;
            this.levelData.objects[vk][4] = 1;
            int startX = 0;
            if (this.levelData.objects[vk][0] == 17) {
                startX = minScrollX;
                if (this.levelData.objects[vk][3] == 1) {
                    startX += maxScrollX - minScrollX;
                    startX -= 4096;
                }
            } else if (this.levelData.objects[vk][0] == 18) {
                startX = minScrollX;
                if (this.levelData.objects[vk][3] == 1) {
                    startX += maxScrollX - minScrollX;
                    startX -= 8192;
                }
            } else if (this.levelData.objects[vk][0] == 19) {
                startX = minScrollX;
                if (this.levelData.objects[vk][3] == 1) {
                    startX += maxScrollX - minScrollX;
                    startX -= 12288;
                }
            } else if (this.levelData.objects[vk][0] == 20) {
                startX = minScrollX;
                if (this.levelData.objects[vk][3] == 1) {
                    startX += maxScrollX - minScrollX;
                    startX -= 16384;
                }
            }
            Actor la;
            if ((la = this.allocActor()) != null) {
                la.spawnPier(startX, this.levelData.objects[vk][2] << 8, this.levelData.objects[vk][0]);
            }
        }
    }
    // Scripted phases and enemy rushes

    private void runTransition() {
        // Runs each frame while a transition is pending. For 256, it also adds an enemy centred 50
        // px above the level top and opens dialog 15. It then increments transitionTarget so this
        // case runs once. The 288 case is not incremented, so it re-sends push codes to live
        // creatures, except kind 3, every frame.
        switch (this.transitionTarget) {
            case 256: {
                if (!this.scripted) {
                    this.startPhase(this.transitionTarget);
                }
                for (int vk = 0; vk < 8; vk++) {
                    if (!this.creatures[vk].alive || this.creatures[vk].kind == 3) continue;
                    this.creatures[vk].setPushCode(this.transitionTarget);
                }
                Enemy enemy = this.allocEnemy();
                if (enemy != null) {
                    enemy.initSized((maxScrollX + minScrollX) / 2, -12800, 1000, 0);
                    enemy.setCommand(this.transitionTarget);
                }
                this.startDialog(15);
                ++this.transitionTarget;
                break;
            }

            case 288: {
                if (!this.scripted) {
                    this.startPhase(this.transitionTarget);
                }
                for (int vk = 0; vk < 8; vk++) {
                    if (!this.creatures[vk].alive || this.creatures[vk].kind == 3) continue;
                    this.creatures[vk].setPushCode(this.transitionTarget);
                }

            }
        }
    }

    /**
     * Sets the script phase and hands velocity control to updatePhase until that phase clears
     * scripted.
     */
    private void startPhase(int t) {
        this.scriptPhase = t;
        this.scripted = true;
    }

    /**
     * Phase 1 accelerates upward until cruise speed, then releases control. Phases 256 and 288
     * brake vertical motion to a stop and steer to whichever side is nearer the middle (92 px).
     * Steering stops within 1 px of that bound, with sideways speed capped at 9386.
     */
    private void updatePhase(int dt) {
        if (this.paused) {
            return;
        }
        if (!this.scripted) return;
        switch (this.scriptPhase) {
            case 1: {
                int accel = 38400;
                this.velocityY -= accel * dt >> 8;
                if (-this.velocityY < 40960) break;
                this.scripted = false;
                break;
            }

            case 256:
            case 288: {
                int accel = 38400;
                this.velocityY += accel * dt >> 8;
                // A positive velocity is clamped to 0, so braking ends in a full stop and never
                // reverses.
                if (-this.velocityY <= 0) {
                    this.velocityY = 0;
                }
                int sideAccel = 46080;
                int step = sideAccel * dt >> 8;
                if (this.playerX > minScrollX + (maxScrollX - minScrollX) / 2) {
                    if (this.velocityX < 0) {
                        this.velocityX = 0;
                    }
                    if (this.playerX < maxScrollX - 256) {
                        this.velocityX += step;
                    } else {
                        this.velocityX = 0;
                    }
                } else {
                    if (this.velocityX > 0) {
                        this.velocityX = 0;
                    }
                    if (this.playerX > minScrollX + 256) {
                        this.velocityX -= step;
                    } else {
                        this.velocityX = 0;
                    }
                }
                if (this.velocityX > 9386) {
                    this.velocityX = 9386;
                }
                if (this.velocityX < -9386) {
                    this.velocityX = -9386;
                }

            }
        }
    }

}
