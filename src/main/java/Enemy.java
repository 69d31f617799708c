/*
 * Each Enemy is set up by one of the init methods and then driven once per frame by
 * updateAndPaint, which runs dying effects, timed firing, hit tests, kind-specific movement and
 * off-screen removal, then draws. Positions are fixed point with 8 fractional bits, turned into
 * screen pixels by shifting right 8 against the camera of GameScreen, PlayScreen or LevelScreen.
 * All movement goes through moveAlongHeading, which converts degrees into a sine-table index and
 * steps x and y by speed and dt. Shots and death markers come from GameScreen.allocActor, and
 * nothing is spawned when it returns null. An init method must run before the first update,
 * because resetState sets alive and stamps spawnTick from the game clock.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy
 * 敵ビットの移動・射撃・描画を扱うクラス
 *
 * kind 役：
 *   0  : initSized で初期化される敵（移動なし）
 *   1  : initArmed で初期化、angle/cruiseSpeed で移動
 *   9  : initFromTop で初期化される gunner（画面上方から出現）
 *  10  : initFromBottom で初期化される gunner（画面下方から出現）
 *  13  : boss 風（移動とスプレー）
 *  14  : boss フライヤ（sweep）
 */
public final class Enemy {
    
    /**
     * Set true by resetState, cleared when a dying enemy's 256-tick timer runs out or it leaves
     * the vertical band around the camera.
     */
    public boolean alive = false;
    
    // ゲーム状態
    private static final int STATE_ALIVE = 0;
    /**
     * In this state the enemy stops firing and kind movement, ignores new hits, draws nothing and
     * shakes out markers until removed.
     */
    private static final int STATE_DYING = 1;
    
    // コマンド
    private static final int CMD_ATTACK = 256;
    
    public int kind;
    public int x;
    public int y;
    public int cooldown;
    /**
     * Init methods set this to gameTime minus half the cooldown, so with cooldown 100 the first
     * shot comes 50 ticks after spawn.
     */
    public int lastFireTick;
    /**
     * Selects the pattern in updateAndPaint; -1 and other unlisted values fire nothing, though the
     * timer still resets.
     */
    public int weaponMode;
    public int state;
    private int spawnTick;
    /**
     * Game time of the fatal hit; marker frequency and removal after 256 ticks are measured from
     * it.
     */
    public int hitTick;
    // コマンド用
    public boolean commanded;  // コマンド実行中なら true
    public int command;        // コマンドの種類
    // 移動用
    private int headingIndex;
    private int speed;
    private int angle;
    private int maxRange;
    private int originX;
    private int originY;
    /**
     * Spin and sweep angles are not cleared by resetState, so a reinitialised enemy keeps its
     * rotor phase.
     */
    private int spinAngle;
    private int sweepAngle;
    private boolean canFire;
    /**
     * Gunners use it as a clamped sideways speed, flyers as a growing departure speed after 2400
     * ticks.
     */
    private int turn;
    private int cruiseSpeed;
    /**
     * Flyers ramp it to 120 as a vertical speed source; gunners add 1 per frame as exit speed.
     */
    private int elevation;
    private int aim;
    
    /**ビット初期化用のメソットです。全ての初期化メソッドはここに収束します。*/
    private void resetState() {
        // Init methods set kind and firing fields before this call and position and speeds after
        // it, because this clears cruiseSpeed and the movement cache; setting cruiseSpeed earlier
        // would lose it.
        alive = true;
        commanded = false;
        command = 0;
        canFire = true;
        state = STATE_ALIVE;
        spawnTick = GameScreen.instance.gameTime;
        this.headingIndex = 0;
        this.speed = 0;
        this.maxRange = 0;
        this.originX = 0;
        this.originY = 0;
        this.cruiseSpeed = 0;
        this.turn = 0;
        this.elevation = 0;
        this.aim = 0;
    }
    /**
     * 基本的な初期化です。射撃は行いません。
     */
    public final void initSimple(int x, int y, int kind) {
        this.kind = kind;
        // Cooldown -1 lets the timer pass every frame, but weapon -1 matches no case, so nothing
        // is fired.
        this.cooldown = -1;
        this.lastFireTick = GameScreen.instance.gameTime;
        this.weaponMode = -1;
        resetState();
        
        this.x = x;
        this.y = y;
        // Adds 22 pixels in fixed point (5632 = 22 << 8); fireShot subtracts it again, so shots
        // start at the x given here.
        this.x += 5632;
    }
    /**
     * 射撃間隔と武器を指定する初期化です。
     */
    public final void initSized(int x, int y, int fireDelay, int weapon) {
        // Kind 0 matches no movement case, so this enemy stays put and only fires.
        this.kind = 0;
        this.cooldown = fireDelay;
        this.lastFireTick = GameScreen.instance.gameTime - (this.cooldown / 2);
        this.weaponMode = weapon;
        resetState();
        
        this.x = x;
        this.y = y;
        this.x += 5632;
    }
    /**
     * 移動方向と速度、射撃間隔と武器を指定する初期化です。
     */
    public final void initArmed(int x, int y, int angle, int speed, int fireDelay, int weapon) {
        // Kind 1 moves every frame along angle at cruiseSpeed with no distance limit.
        this.kind = 1;
        this.cooldown = fireDelay;
        this.lastFireTick = GameScreen.instance.gameTime - (this.cooldown / 2);
        this.weaponMode = weapon;
        resetState();
        
        this.cruiseSpeed = speed;
        this.angle = angle;
        this.x = x;
        this.y = y;
        this.x += 5632;
    }
    /** kind 9 の gunner として初期化します。 */
    public final void initFromTop(int x) {
        this.kind = 9;
        this.cooldown = 100;
        this.lastFireTick = GameScreen.instance.gameTime - (this.cooldown / 2);
        this.weaponMode = 1;
        resetState();
        
        // Entry speed; updateGunner brakes it to zero once the gunner reaches the view.
        this.cruiseSpeed = 20;
        this.x = x;
        // Starts 80 pixels above the LevelScreen camera (20480 = 80 << 8); no offset is added to x
        // here, unlike the other init methods.
        this.y = LevelScreen.instance.cameraY - 20480;
    }
    /**
     * kind 10 の gunner として初期化します。
     */
    public final void initFromBottom(int x) {
        this.kind = 10;
        this.cooldown = 100;
        this.lastFireTick = GameScreen.instance.gameTime - (this.cooldown / 2);
        this.weaponMode = 1;
        resetState();
        
        this.cruiseSpeed = 20;
        this.x = x;
        // Starts 80 pixels below the bottom edge: camera y plus the screen height in fixed point
        // plus the same margin.
        this.y = LevelScreen.instance.cameraY + (GameCanvas.height << 8) + 20480;
    }
    
    /**
     * ビット動作メソットです。
     */
    public final void updateAndPaint(Graphics g, int dt) {
        // Shake offsets stay zero unless dying and move only the marker spawn point, not the
        // enemy.
        int shakeX = 0;
        int shakeY = 0;
        int relX = 0;
        int relY = 0;
        if (!GameScreen.instance.paused) {
            if (state == STATE_DYING) {
                // Masking with 47 keeps bits 0-3 and 5, giving 0..15 or 32..47, so after
                // subtracting 23 the offset is -23..-8 or 9..24 pixels.
                shakeX = ((GameScreen.random.nextInt() & 47) - 23) << 8;
                shakeY = ((GameScreen.random.nextInt() & 47) - 23) << 8;
                // Markers appear on about a third of frames for 50 ticks after the hit, then about
                // a fifth until tick 192, then none until removal.
                if (GameScreen.instance.gameTime - hitTick < 50) {
                    if (GameScreen.random.nextInt() % 3 == 0) {
                        Actor slot = GameScreen.instance.allocActor();
                        if (slot != null) {
                            slot.spawnMarker(x + shakeX, y + shakeY);
                        }
                    }
                } else if (GameScreen.instance.gameTime - hitTick < 192
                        && GameScreen.random.nextInt() % 5 == 0) {
                    Actor slot = GameScreen.instance.allocActor();
                    if (slot != null) {
                        slot.spawnMarker(x + shakeX, y + shakeY);
                    }
                }
            }
            
            // Firing is checked before movement, so a cooldown changed by updateFlyer takes effect
            // next frame.
            if (state != STATE_DYING && canFire
                    && GameScreen.instance.gameTime - this.cooldown >= lastFireTick) {
                lastFireTick = GameScreen.instance.gameTime;
                switch (weaponMode) {
                    case 0:
                        fireShot(-1);
                        break;
                    case 1:
                        fireShot(0);
                        break;
                    case 11:
                        // Four shots 90 degrees apart, all angles decreasing by one every 5 ticks
                        // so the cross rotates.
                        fireShot(0 - GameScreen.instance.gameTime / 5);
                        fireShot(180 - GameScreen.instance.gameTime / 5);
                        fireShot(90 - GameScreen.instance.gameTime / 5);
                        fireShot(270 - GameScreen.instance.gameTime / 5);
                        break;
                    case 12:
                        fireShot(0 - GameScreen.sinFixed(GameScreen.instance.gameTime) / 7);
                        break;
                }
            }
            
            // Hit tests use the PlayScreen camera in this mode and the LevelScreen camera
            // otherwise; paint later uses the GameScreen camera.
            if (GameFlow.mode == 134217728) {
                relX = (x - PlayScreen.instance.cameraX) >> 8;
                relY = (y - PlayScreen.instance.cameraY) >> 8;
            } else {
                relX = (x - LevelScreen.instance.cameraX) >> 8;
                relY = (y - LevelScreen.instance.cameraY) >> 8;
            }
            
            // 味方ミサイルとのヒット
            if (collidesWithOthers(relX - 31, relY - 25) && state != STATE_DYING) {
                hitTick = GameScreen.instance.gameTime;
                state = STATE_DYING;
            }
            
            // ボス戦ではビット同士の当たりも見ておく
            if (GameFlow.mode == 134217728) {
                checkHitOther(g);
            }
            
            // Removal returns before painting, so the enemy vanishes on the frame it expires.
            if (state == STATE_DYING && GameScreen.instance.gameTime - hitTick > 256) {
                alive = false;
                return;
            }
            
            // 移動/コマンド実行
            if (commanded) {
                updateCommand(dt);
            } else if (state != STATE_DYING) {
                switch (this.kind) {
                    case 1:
                        moveAlongHeading(angle, cruiseSpeed, -1, dt);
                        break;
                    case 9:
                    case 10:
                        // ステージ位置のスクロールと同期
                        y += LevelScreen.instance.cameraShiftY;
                        updateGunner(dt);
                        break;
                    case 13:
                    case 14:
                        updateFlyer(dt);
                        break;
                }
            }
            
            // 画面外で消す
            if (relY > GameCanvas.height + 200) {
                alive = false;
            }
            if (relY < -249) {
                alive = false;
            }
        }
        
        // Painting runs even while paused so the enemy stays visible; paint itself skips dying
        // enemies.
        paint(g, dt);
    }
    
    /**
     * kind 13/14 の移動と射撃パターン
     */
    private void updateFlyer(int dt) {
        // Elevation ramps by dt to 120, so the vertical speed elevation/20 rises to 6.
        elevation = elevation + dt;
        if (elevation > 120) {
            elevation = 120;
        }
        switch (this.kind) {
            case 14:
                // Alternates every 200 ticks from spawn between a 20-tick and a 10000-tick
                // cooldown, so kind 14 fires in bursts.
                if (((GameScreen.instance.gameTime - spawnTick) / 200) % 2 == 0) {
                    cooldown = 20;
                } else {
                    cooldown = 10000;
                }
                weaponMode = 12;
                // Steers aim toward the player's x (7936 is 31 pixels, 1280 is 5), changing by
                // dt/2 per frame within -34..34.
                if (x - 7936 < PlayScreen.instance.playerX - 1280) {
                    aim = aim + dt / 2;
                    if (aim > 34) {
                        aim = 34;
                    }
                } else {
                    aim = aim - dt / 2;
                    if (aim < -34) {
                        aim = -34;
                    }
                }
                // Two calls per frame with different headings each reset the movement cache; every
                // call passes -1, so the origin is never read.
                moveAlongHeading(90, aim / 2, -1, dt);
                moveAlongHeading(180, elevation / 20, -1, dt);
                break;
            case 13:
                cooldown = 50;
                weaponMode = 11;
                moveAlongHeading(180, elevation / 20, -1, dt);
                break;
        }
        // After 2400 ticks the flyer leaves along heading 180 at turn/5, which keeps growing, and
        // its cooldown is overwritten with 10000.
        if (GameScreen.instance.gameTime - spawnTick > 2400) {
            turn = turn + dt;
            moveAlongHeading(180, turn / 5, -1, dt);
            cooldown = 10000;
        }
    }
    
    /**
     * kind 9/10 の gunner の移動パターン
     */
    private void updateGunner(int dt) {
        // 縦移動フェーズ
        if (cruiseSpeed != 0) {
            canFire = false;
            if (this.kind == 9) {
                // Kind 9 came from above and moves along heading 0, kind 10 along 180, each toward
                // the view.
                moveAlongHeading(0, cruiseSpeed, -1, dt);
            } else {
                moveAlongHeading(180, cruiseSpeed, -1, dt);
            }
            // 画面基準位置を越えたら減速する
            if ((this.kind == 9 && y > LevelScreen.instance.cameraY)
                    || (this.kind == 10 && y - 6144 < LevelScreen.instance.cameraY)) {
                cruiseSpeed = cruiseSpeed - dt / 2;
                if (cruiseSpeed < 0) {
                    cruiseSpeed = 0;
                }
            }
        }
        // 横移動フェーズ（プレイヤーを追う）
        if (cruiseSpeed == 0) {
            canFire = true;
            // Tracks the LevelScreen player: turn moves by dt/2 toward it within -18..18 and is
            // used directly as sideways speed.
            if (x - 7936 < LevelScreen.instance.playerX - 1792) {
                turn = turn + dt / 2;
                if (turn > 18) {
                    turn = 18;
                }
            } else {
                turn = turn - dt / 2;
                if (turn < -18) {
                    turn = -18;
                }
            }
            moveAlongHeading(90, turn, -1, dt);
        }
        // 一定時間経過後は射撃をやめて加速しながら離脱する
        if (cruiseSpeed == 0 && GameScreen.instance.gameTime - spawnTick > 768) {
            canFire = false;
            elevation = elevation + 1;
            moveAlongHeading(0, elevation, -1, dt);
        }
    }
    
    /**
     * 影、本体、回転するローターを描画します。
     */
    private void paint(Graphics g, int dt) {
        if (state != STATE_DYING) {
            paintShadow(g);
            int relX = (x - GameScreen.instance.cameraX) >> 8;
            int relY = (y - GameScreen.instance.cameraY) >> 8;
            int animFrame = ((GameScreen.instance.gameTime - spawnTick) >> 4) & 0;
            //敵機の種類を選択します。
            if (this.kind == 13 || this.kind == 14) {
                // Kinds 13 and 14 use sprite 91, the rest sprite 3, at the same offset as the hit
                // box.
                GameScreen.instance.sprites[91].draw(g, animFrame, relX - 31, relY - 25);
            } else {
                GameScreen.instance.sprites[3].draw(g, animFrame, relX - 31, relY - 25);
            }
            // 回転する黒い十字線
            if (!GameScreen.instance.paused) {
                // Angles advance only when not paused, so the rotor freezes with the game while
                // still drawn.
                spinAngle = spinAngle + 600 * dt;
            }
            // The top 8 bits of the fixed-point angle give a 0..255 table index, the same range
            // moveAlongHeading produces from degrees.
            int spinIdx = (spinAngle >> 8) & 0xff;
            int lineLen = 32;
            int lsin = GameScreen.sinFixed(spinIdx) * lineLen;
            int lcos = GameScreen.cosFixed(spinIdx) * lineLen;
            // Arms are table values times 32 shifted down 8; the four lines use (dx,dy) turned by
            // quarter turns, (-dy,dx), (-dx,-dy), (dy,-dx), to form a cross.
            int dx = lsin >> 8;
            int dy = lcos >> 8;
            // The rotor centre sits 10 pixels right and 35 down from the sprite's top-left corner.
            int cx = relX - 31 + 10;
            int cy = relY - 25 + 35;
            g.setColor(0);
            g.drawLine(cx, cy, cx + dx, cy + dy);
            g.drawLine(cx, cy, cx - dy, cy + dx);
            g.drawLine(cx, cy, cx - dx, cy - dy);
            g.drawLine(cx, cy, cx + dy, cy - dx);
            // 回転する白色の円弧
            if (!GameScreen.instance.paused) {
                sweepAngle = sweepAngle + 2400 * dt;
            }
            // The sweep advances four times as fast as the spin and is taken modulo 360 as degrees
            // for a 45-degree arc on a 64-pixel circle around the rotor centre.
            int sweepDeg = (sweepAngle >> 8) % 360;
            g.setColor(0xffffff);
            g.drawArc(cx - 32, cy - 32, 64, 64, sweepDeg, 45);
        }
    }
    
    /**
     * 画面中心からの距離に応じてずらした位置に影を描画します。
     */
    private void paintShadow(Graphics g) {
        if (state != STATE_DYING) {
            int relX = (x - GameScreen.instance.cameraX) >> 8;
            int relY = (y - GameScreen.instance.cameraY) >> 8;
            // Distances from the bottom-right corner are scaled by 6/8 and 7/8, placing the shadow
            // between body and corner: with width 240 and relX 40, dx is 200, sx 150, shadow x 90.
            int dx = GameCanvas.width - relX;
            int dy = GameCanvas.height - relY;
            int sx = (dx * 6) >> 3;
            int sy = (dy * 7) >> 3;
            int sxPos = GameCanvas.width - sx;
            int syPos = GameCanvas.height - sy;
            // The -15 and +15 cancel, so sprite 29 is drawn at the computed point.
            GameScreen.instance.sprites[29].draw(g, 0, sxPos - 15 + 15, syPos - 12 + 15);
        }
    }
    
    /**
     * 味方アクター（ミサイル）とのヒットチェック。敵/ビットのみミサイルヒット検出。
     */
    private boolean collidesWithOthers(int relX, int relY) {
        if (state == STATE_DYING) {
            return false;
        }
        if (GameFlow.mode != 134217728) {
            return false;
        }
        // Missiles can hit only in the PlayScreen mode and never kinds 13 and 14.
        if (kind == 13 || kind == 14) {
            return false;
        }
        int i;
        // Tests the first spawnCount markers, each boxed by sprite 28's size, stopping at the
        // first overlap.
        for (i = 0; i < PlayScreen.instance.overlay.spawnCount; i++) {
            // 味方弾頭は s[28] の大きさ、自身は hitbox 22x49
            if (GameScreen.rectsOverlap(
                    relX, relY, 22, 49,
                    PlayScreen.instance.markerScreenX[i], PlayScreen.instance.markerScreenY[i],
                    PlayScreen.instance.sprites[28].width, PlayScreen.instance.sprites[28].height)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 他の敵との衝突を処理し、双方を撃破状態にします（kind 13/14 は除く）。
     */
    private boolean checkHitOther(Graphics g) {
        if (state == STATE_DYING) {
            return false;
        }
        int relX = (x - PlayScreen.instance.cameraX) >> 8;
        int relY = (y - PlayScreen.instance.cameraY) >> 8;
        Enemy hit = null;
        if ((hit = PlayScreen.instance.findEnemyHit(relX - 31, relY - 25, 22, 49, this)) != null) {
            if (hit.state != STATE_DYING) {
                // Kinds 13 and 14 never die this way, yet colliding with them still kills the
                // other enemy and returns true.
                if (kind != 13 && kind != 14) {
                    hitTick = GameScreen.instance.gameTime;
                    state = STATE_DYING;
                }
                if (hit.kind != 13 && hit.kind != 14) {
                    hit.hitTick = GameScreen.instance.gameTime;
                    hit.state = STATE_DYING;
                }
                return true;
            }
            return false;
        }
        return false;
    }
    
    
    /**
     * 空きスロットがあれば (x - 5632, y) から弾を撃ちます。
     */
    private void fireShot(int angle) {
        Actor shot = GameScreen.instance.allocActor();
        // Nothing is fired when no actor slot is free.
        if (shot != null) {
            shot.spawnAimed(x - 5632, y, angle);
        }
    }
    
    /**
     * 指定方向へ移動する
     *
     * @param headingDeg 移動方向の角度（度）
     * @param speed 移動速度
     * @param duration 移動距離の上限。-1で無制限
     * @param dt 経過時間
     * @return 指定距離に達したら true
     */
    private boolean moveAlongHeading(int headingDeg, int speed, int duration, int dt) {
        // Scales degrees by 0.71111, about 256/360: 90 gives 63 and 180 gives 127.
        int headingIdx = headingDeg * 71111 / 100000;
        
        // 移動条件が変わったら起点を記録し直す
        if (headingIdx != headingIndex || speed != this.speed || duration != maxRange) {
            headingIndex = headingIdx;
            this.speed = speed;
            maxRange = duration;
            originX = x;
            originY = y;
        }
        
        // 指定距離に達したら終了
        if (duration != -1) {
            int fdx = x - originX;
            int fdy = y - originY;
            // Shift binds looser than +, so the squared sum is shifted down 8 before the root and
            // compared with the limit in fixed point.
            int traveled = GameScreen.sqrtFixed(fdx * fdx + fdy * fdy >> 8);
            if (traveled >= (duration << 8)) {
                return true;
            }
        }
        
        // Sine drives x and cosine y, so heading 0 moves along y only; multiplying by speed before
        // dividing by 40 keeps precision.
        int dxScaled = GameScreen.sinFixed(headingIdx) * this.speed / 40 * dt;
        int dyScaled = GameScreen.cosFixed(headingIdx) * this.speed / 40 * dt;
        x += dxScaled;
        y += dyScaled;
        return false;
    }
    
    /**
     * コマンドをセットします。
     *
     * @param cmd コマンド番号
     */
    public final void setCommand(int cmd) {
        // Only resetState clears commanded, so a command lasts until the enemy is reinitialised.
        commanded = true;
        command = cmd;
    }
    
    /**
     * コマンドに基づく動作処理
     */
    private void updateCommand(int dt) {
        switch (command) {
            case CMD_ATTACK:
                moveAlongHeading(0, 3, -1, dt);
                break;
        }
    }
}
