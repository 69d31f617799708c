import javax.microedition.lcdui.Graphics;

// The side-scrolling screen of chapters 1, 3 and 6: Largo on foot, two floors (lane 0 the ground at
// y 164, lane 1 the platforms at y 100 where the data puts them, lane -1 the water line)
public final class World extends GameScreen {
    public static World instance;
    // smoke puffs alive
    public int smokeCount;
    // lifts the bullets' lower limit onto the ground floor
    public int groundOffset;
    // x of the extra lives taken, kept over a restart
    public int[] takenLifeXs = new int[10];
    public LevelData levelData;
    private boolean dying;

    public World(int level) {
        GameScreen.instance = this;
        instance = this;
        players = new Largo[1];
    }

    public final void loadLevel(int level) {
        this.level = level;
        overlay = new Background();
        try {
            overlay.load("/world" + level + ".bin", 0, false);
        } catch (Exception e) {
        }
        // Sizes are kept in 1/256 px. For example, 40 tiles of 16 px make 640 px, which is 163840.
        levelWidth = overlay.tilesWide[0] * overlay.tileWidth[0] << 8;
        levelHeight = overlay.tilesHigh[0] * overlay.tileHeight[0] << 8;
        // For a 256 px high map this is 256 - 64 - 164 = 28.
        groundOffset = (levelHeight >> 8) - 64 - floorY(0);
        SoundManager.getInstance().playMusic("/ChaseTuneSP");
    }

    public final void resetFlags() {
        super.resetFlags();
        health = 8;
        maxHealth = 8;
        dying = false;
        smokeCount = 0;
        cameraX = 0;
        // The camera starts at the bottom of the map: map height minus screen height, both in
        // 1/256 px.
        cameraY = levelHeight - (GameCanvas.height << 8);
        // Rebuilt on each restart, because spawn() marks records as used by writing into their
        // last field.
        levelData = new LevelData(level);
        initActors();
        initEnemies();
        initCreatures();
        players[0] = new Largo();
    }

    // Floor of a lane, in map pixels
    public static int floorY(int lane) {
        // Lane 0 gives 164, lane 1 gives 100 and lane -1 gives 228.
        return (1 - lane) * 64 + 100;
    }

    // Whether a platform stands under x (map pixels)
    public final boolean onPlatform(int x) {
        for (int i = 0; i < levelData.zoneCount; i++) {
            if (x >= levelData.zones[i][0] && x < levelData.zones[i][1]) {
                return true;
            }
        }
        return false;
    }

    // A walker has no floor at x, left the level, or ran into Largo
    public final boolean blockedAt(int x, int lane, boolean facing, int dir) {
        // x is in 1/256 px but zones are in map pixels, hence x >> 8. Only lane 1 needs a platform
        // under it.
        if (x < 0 || x > levelWidth || (lane == 1 && !onPlatform(x >> 8))) {
            return true;
        }
        return players[0].meetWalker(x, lane);
    }

    // The same for a bullet, also below its floor
    public final boolean blockedAt(int x, int y, int lane, boolean facing, int dir, boolean burst) {
        // y is in 1/256 px and is compared in whole pixels against the lane's floor.
        return x < 0 || x > levelWidth || (lane == 1 && !onPlatform(x >> 8)) || y >> 8 > floorY(lane);
    }

    // An explosion at x knocks out the walkers there
    public final void markHit(int x, int lane) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].active && actors[i].isInRange(x, lane)) {
                actors[i].active = false;
            }
        }
    }

    // ... breaks the crates beside it
    public final void markShot(int x, int lane) {
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            // Only active crates (kinds 7 to 9) with params[4] at 0 are hit. Direction is 1 when
            // the crate lies right of the blast.
            if (a.active && a.kind >= 7 && a.kind <= 9 && a.params[4] == 0) {
                a.hitCrate(x, lane, a.x > x ? 1 : 0);
            }
        }
    }

    // ... and leaves smoke
    public final void markBlast(int x, int y, int lane) {
        Actor a = allocActor();
        // With no free actor slot the smoke is dropped and smokeCount is not raised.
        if (a != null) {
            a.spawnSmoke(x);
            smokeCount++;
        }
    }

    public final int updateAndRender(Graphics g, int dt) {
        int ret = super.updateAndRender(g, dt);
        // Anything other than the running state 2, or a result from the base screen, skips all
        // world drawing.
        if (ret != 0 || state != 2) {
            return ret;
        }
        Largo largo = players[0];
        if (!paused) {
            update(largo, dt);
        }
        overlay.draw(g, 0, -(cameraX >> 8), -(cameraY >> 8));
        g.setColor(0x604020);
        for (int i = 0; i < levelData.zoneCount; i++) {
            // Each platform is a 6 px strip at lane 1's floor, as wide as its zone (end minus
            // start).
            g.fillRect(levelData.zones[i][0] - (cameraX >> 8), floorY(1) - (cameraY >> 8), levelData.zones[i][1] - levelData.zones[i][0], 6);
        }
        g.fillRect(0, floorY(0) - (cameraY >> 8), GameCanvas.width, 6);
        drawActors(g, dt);
        // While invulnerable, Largo shows only when bit 5 of gameTime is clear, so he blinks every
        // 32 time units. God mode always shows him.
        if (!invulnerable || (gameTime & 32) == 0 || GameFlow.godMode) {
            largo.draw(g);
        }
        drawHud(g, 1, 1);
        if (gameOver) {
            drawGameOver(g);
        } else if (lifeLost) {
            drawFailed(g);
        }
        if (paused) {
            drawMenu(g);
        }
        return 0;
    }

    private void update(Largo largo, int dt) {
        // The blink lasts 384 time units from startTime. In god mode it never ends here.
        if (invulnerable && !GameFlow.godMode && gameTime - startTime > 384) {
            invulnerable = false;
        }
        // dying is set only once, so startTime marks the moment of death.
        if (health <= 0 && !dying) {
            dying = true;
            startTime = gameTime;
            largo.action = 3;
        }
        if (dying) {
            // After 256 units comes the verdict: lifeLost if lives remain, else gameOver.
            // startTime restarts so the next wait counts from here.
            if (gameTime - startTime > 256 && !lifeLost && !gameOver) {
                startTime = gameTime;
                if (lives > 0) {
                    lifeLost = true;
                } else {
                    gameOver = true;
                }
            }
            // A lost life restarts the level 512 units after the verdict. resetFlags also clears
            // dying. On gameOver the screen stays here.
            if (lifeLost && gameTime - startTime > 512) {
                lives--;
                resetFlags();
            }
            // While dying, Largo, the camera and spawning stay frozen.
            return;
        }
        largo.update(dt);
        playerX = largo.x;
        // playerY is the floor of Largo's lane, not his own height.
        playerY = floorY(largo.lane) << 8;
        // Keeps Largo 72 px from the left edge. The upper clamp comes first, so a level narrower
        // than the screen still ends at 0.
        cameraX = largo.x - (72 << 8);
        if (cameraX > levelWidth - (GameCanvas.width << 8)) {
            cameraX = levelWidth - (GameCanvas.width << 8);
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        spawn();
        // Needs Largo within 24 px of the right end and no bomb left. levelFinished keeps stage
        // from being raised twice.
        if (largo.x >= levelWidth - (24 << 8) && !levelFinished && bombsLeft() == 0) {
            GameFlow.stage++;
            levelFinished = true;
        }
    }

    // The data's actors as the view reaches them: 1 type x lane, then per type
    // 1 walker: facing dir; 2 shot: facing dir burst; 3 grenade: facing dir targetLane;
    // 7 8 9 crate: four items (-1 none); 10 spark; 12 carrier: speed gap flag; 13 bomb: flag; 14 smoke
    private void spawn() {
        for (int i = 0; i < levelData.spawnCount; i++) {
            int[] r = levelData.spawns[i];
            // Skips used records and those more than 40 px past the right screen edge. r[1] is in
            // map pixels.
            if (r[r.length - 1] == 1 || r[1] > (cameraX >> 8) + GameCanvas.width + 40) {
                continue;
            }
            Actor a = allocActor();
            if (a == null) {
                // Out of slots: stop here. Records not yet reached stay unused and spawn on a
                // later frame.
                return;
            }
            // Marked before the switch, so a type with no case below is used up too.
            r[r.length - 1] = 1;
            int x = r[1] << 8;
            switch (r[0]) {
                case 1:
                    a.spawnWalker(x, r[2], r[3] == 1, r[4]);
                    break;
                case 2:
                    a.spawnShot(x, r[2], r[3] == 1, r[4], r[5]);
                    break;
                case 3:
                    a.spawnGrenade(x, r[2], r[3] == 1, r[4], r[5]);
                    break;
                case 7:
                    a.spawnBeam(x, r[2], r[3], r[4], r[5], r[6]);
                    break;
                case 8:
                    a.spawnDoubleBeam(x, r[2], r[3], r[4], r[5], r[6]);
                    break;
                case 9:
                    a.spawnLaser(x, r[2], r[3], r[4], r[5], r[6]);
                    break;
                case 10:
                    a.spawnSpark(x, r[2]);
                    break;
                case 12:
                    // A carrier takes no lane from r[2].
                    a.spawnCarrier(x, r[3], r[4], r[5] == 1);
                    break;
                case 13:
                    a.spawnBomb(x, r[2], r[3] == 1);
                    break;
                case 14:
                    a.spawnSmoke(x);
                    smokeCount++;
                    break;
            }
        }
    }

    // Bombs not yet disarmed, spawned or not
    public final int bombsLeft() {
        int n = 0;
        for (int i = 0; i < levelData.spawnCount; i++) {
            int[] r = levelData.spawns[i];
            // Counts bomb records not yet spawned.
            if (r[0] == 13 && r[r.length - 1] == 0) {
                n++;
            }
        }
        for (int i = 0; i < actors.length; i++) {
            // Counts spawned bombs still active with params[0] at 0.
            if (actors[i].active && actors[i].kind == 13 && actors[i].params[0] == 0) {
                n++;
            }
        }
        return n;
    }
}
