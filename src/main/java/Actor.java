/*
 * Pooled game entity: each spawn method switches an Actor on and gives it a kind code, a
 * fixed-point position with 8 fraction bits, per-kind params and, for most kinds, the current game
 * time. draw is called each frame and switches on kind. It works out a moving position from the
 * time since spawning and turns it into screen pixels by subtracting the GameScreen camera and
 * shifting right by 8. It clears active when the actor hits something, leaves the screen or
 * finishes its animation. checkCollision lets other actors probe this actor's screen-space box,
 * and hitCrate tests a horizontal strike and drops items into further actors taken from World's
 * pool. Lane-based spawns put the ground line at (1 - lane) * 64 + 100 pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
    /**
     * A new Actor starts inactive. The params array is reused across spawns, and each spawn writes
     * only the slots it needs.
     */
    public Actor()
    {
        active = false;
    }

    /**
     * Walker (kind 1) on laneNo's ground line, raised 60 px when facing is true or 40 px
     * otherwise; for lane 0 facing, 164 - 60 = 104 px, stored as 26624. param goes to params[0],
     * which draw reads as the walking direction: 0 walks left, anything else walks right.
     */
    public final void spawnWalker(int startX, int laneNo, boolean facing, int param)
    {
        active = true;
        kind = 1;
        facingLeft = facing;
        x = startX;
        y = (1 - laneNo) * 64;
        y += 100;

        if (facing) y -= 60;
        else y -= 40;

        // The shift into fixed point comes after all pixel offsets are applied, so those offsets
        // stay in whole pixels.
        y <<= 8;
        lane = laneNo;
        params[0] = param;
        startTime = GameScreen.instance.gameTime;
    }

    /**
     * Straight shot (kind 2). x moves left by half of sprite 4's width, then 16 px toward dir (0
     * means left). burst picks the launch height and is also the vertical speed factor in draw: 0
     * flies level, a negative value climbs and a positive value drops.
     */
    public final void spawnShot(int startX, int laneNo, boolean facing, int dir, int burst)
    {
        active = true;
        kind = 2;
        facingLeft = facing;
        x = startX - ((GameScreen.instance.sprites[4].width >> 1) << 8);
        x += (dir == 0 ? -16 : 16) << 8;
        y = (1 - laneNo) * 64;
        y += 100;

        // Height above the ground line is 35 px (facing) or 22 px for a level shot, 55 px when
        // climbing and 11 px when dropping.
        if (facing)
        {
            if (burst == 0) y -= 35;
            else if (burst < 0) y -= 55;
            else y -= 11;
        }
        else
        {
            if (burst == 0) y -= 22;
            else if (burst < 0) y -= 55;
            else y -= 11;
        }

        y <<= 8;
        lane = laneNo;
        params[0] = dir;
        params[1] = burst;
        startTime = GameScreen.instance.gameTime;
    }

    /**
     * Aimed shot (kind 15), placed directly in fixed point rather than by lane. params[0] and
     * params[1] become its velocity per time unit. With angle -1 the velocity points toward the
     * player; otherwise it comes from the sine and cosine of the scaled angle. The vector is then
     * rescaled toward the mode's minLen as a sum of absolute components.
     */
    public final void spawnAimed(int startX, int startY, int angle)
    {
        active = true;
        kind = 15;
        x = startX;
        y = startY;

        int minLen = 0;
        if (angle == -1)
        {
            params[0] = GameScreen.instance.playerX - x;
            params[1] = GameScreen.instance.playerY - y;
            // the player at the muzzle: straight ahead, as angle 0
            if (Math.abs(params[0]) < 10 && Math.abs(params[1]) < 10) params[1] = 256;
            if (GameFlow.mode == 0x08000000) minLen = 204;
            if (GameFlow.mode == 0x04000000) minLen = 128;
        }
        else
        {
            // Integer scaling by 0.71111: 90 gives 63 and 360 gives 255.
            int ang = angle * 71111 / 100000;
            params[0] = GameScreen.sinFixed(ang);
            params[1] = GameScreen.cosFixed(ang);
            if (GameFlow.mode == 0x08000000) minLen = 128;
            if (GameFlow.mode == 0x04000000) minLen = 170;
        }

        // Grows both components by a tenth per step until |vx| + |vy| reaches minLen, then shrinks
        // by a tenth per step until the sum is at or below it. For example, (300, 400) with minLen
        // 204 goes to (270, 360), then (243, 324), and on down.
        while (Math.abs(params[0]) + Math.abs(params[1]) < minLen)
        {
            params[0] += params[0] / 10;
            params[1] += params[1] / 10;
        }

        while (Math.abs(params[0]) + Math.abs(params[1]) > minLen)
        {
            params[0] -= params[0] / 10;
            params[1] -= params[1] / 10;
        }

        startTime = GameScreen.instance.gameTime;
    }

    /**
     * Grenade (kind 3) launched from laneNo's ground line, centred and offset toward dir like
     * spawnShot. The speed argument lands in params[1], which draw reads as the lane the grenade
     * comes down on; it also sets the arc height.
     */
    public final void spawnGrenade(int startX, int laneNo, boolean facing, int dir, int speed)
    {
        active = true;
        kind = 3;
        facingLeft = facing;
        x = startX - ((GameScreen.instance.sprites[4].width >> 1) << 8);
        x += (dir == 0 ? -16 : 16) << 8;
        y = (1 - laneNo) * 64;
        y += 100;
        y <<= 8;
        lane = laneNo;
        params[0] = dir;
        params[1] = speed;
        startTime = GameScreen.instance.gameTime;
    }

    /**
     * Explosion (kind 4) on laneNo's ground line, shifted left by half of sprite 4's width. The
     * flash sits 30 px left of and 80 px above that point, with random jitter of -13 to 13 px on
     * each axis, since nextInt() % 14 ranges over those values.
     */
    public final void explode(int startX, int laneNo)
    {
        active = true;
        kind = 4;
        x = startX - ((GameScreen.instance.sprites[4].width >> 1) << 8);
        y = (1 - laneNo) * 64;
        y += 100;
        y <<= 8;
        lane = laneNo;
        startTime = GameScreen.instance.gameTime;
        GameScreen.instance.showFlash((x >> 8) - 30 + GameScreen.random.nextInt() % 14, (y >> 8) - 80 + GameScreen.random.nextInt() % 14, 1);
    }

    /**
     * Hit marker (kind 5). While a dialog is showing, the call returns before setting any field,
     * so the actor keeps its previous state.
     */
    public final void spawnMarker(int startX, int startY)
    {
        if (GameScreen.instance.dialogActive) return;

        active = true;
        kind = 5;
        x = startX;
        y = startY;
        startTime = GameScreen.instance.gameTime;
    }

    /**
     * Dropped item (kind 6), starting 24 px above laneNo's ground line. first is the item type,
     * and draw uses it as the sprite 50 frame. second is kept in params[1]. params[2] counts the
     * short fall that draw applies in one mode.
     */
    public final void dropItem(int startX, int laneNo, int first, int second)
    {
        active = true;
        kind = 6;
        x = startX;
        lane = laneNo;
        y = (1 - lane) * 64;
        y += 100;
        y -= 24;
        y <<= 8;
        width = 16;
        height = 16;
        params[0] = first;
        params[1] = second;
        params[2] = 0;
        startTime = GameScreen.instance.gameTime;
    }

    /**
     * Item (kind 6) placed at an exact fixed-point position instead of on a lane. Only params[0],
     * the type, is written here.
     */
    public final void spawnItem(int startX, int startY, int first)
    {
        active = true;
        kind = 6;
        x = startX;
        y = startY;
        width = 16;
        height = 16;
        params[0] = first;
        startTime = GameScreen.instance.gameTime;
    }

    /**
     * Bomb (kind 13) standing on laneNo's ground line, sized from sprite 64. params[0] = 0 selects
     * the animated, labelled look in draw. params[1] is written only when flag is true.
     */
    public final void spawnBomb(int startX, int laneNo, boolean flag)
    {
        active = true;
        kind = 13;
        params[0] = 0;
        if (flag) params[1] = 1;
        x = startX;
        lane = laneNo;
        y = (1 - lane) * 64;
        y += 100;
        y <<= 8;
        width = GameScreen.instance.sprites[64].width;
        height = GameScreen.instance.sprites[64].height;
    }

    /**
     * Pier section. type should be 17 to 20; it becomes the kind and gives a width of 16, 32, 48
     * or 64 px, and draw builds the pier from one to four tiles. Any other type leaves width
     * unchanged.
     */
    public final void spawnPier(int startX, int startY, int type)
    {
        active = true;
        kind = type;
        x = startX;
        y = startY;

        switch (kind)
        {
            case 17: width = 16; break;
            case 18: width = 32; break;
            case 19: width = 48; break;
            case 20: width = 64; break;
        }

        height = 19;
    }

    /**
     * Barrier (kind 16), 42 by 11 px. Subtracting 5376 fixed units (21 px, half the width) centres
     * it on startX.
     */
    public final void spawnBarrier(int startX, int startY)
    {
        active = true;
        kind = 16;
        x = startX - 5376;
        y = startY;
        width = 42;
        height = 11;
    }

    /**
     * Beam (kind 7) on laneNo's ground line, sized from sprite 53. part0 to part2 are the item
     * types hitCrate drops when the beam is struck, with -1 meaning none; part3 goes along with
     * each drop. params[4] = 0 means not yet struck.
     */
    public final void spawnBeam(int startX, int laneNo, int part0, int part1, int part2, int part3)
    {
        active = true;
        kind = 7;
        params[0] = part0;
        params[1] = part1;
        params[2] = part2;
        params[3] = part3;
        params[4] = 0;
        x = startX;
        lane = laneNo;
        y = (1 - lane) * 64;
        y += 100;
        y <<= 8;
        width = GameScreen.instance.sprites[53].width;
        height = GameScreen.instance.sprites[53].height;
    }

    /**
     * Laser (kind 9) with the same layout as spawnBeam; draw and checkCollision treat kinds 7 and
     * 9 the same way.
     */
    public final void spawnLaser(int startX, int laneNo, int part0, int part1, int part2, int part3)
    {
        active = true;
        kind = 9;
        params[0] = part0;
        params[1] = part1;
        params[2] = part2;
        params[3] = part3;
        params[4] = 0;
        x = startX;
        lane = laneNo;
        y = (1 - lane) * 64;
        y += 100;
        y <<= 8;
        width = GameScreen.instance.sprites[53].width;
        height = GameScreen.instance.sprites[53].height;
    }

    /**
     * Kind 8 version of spawnBeam whose height is two sprite 53 heights, drawn as two stacked
     * copies.
     */
    public final void spawnDoubleBeam(int startX, int laneNo, int part0, int part1, int part2, int part3)
    {
        active = true;
        kind = 8;
        params[0] = part0;
        params[1] = part1;
        params[2] = part2;
        params[3] = part3;
        params[4] = 0;
        x = startX;
        lane = laneNo;
        y = (1 - lane) * 64;
        y += 100;
        y <<= 8;
        width = GameScreen.instance.sprites[53].width;
        height = GameScreen.instance.sprites[53].height;
        height *= 2;
    }

    /**
     * Spark (kind 10) on laneNo's ground line. Like kinds 7 to 9, it stops any walker or shot that
     * touches it.
     */
    public final void spawnSpark(int startX, int laneNo)
    {
        active = true;
        kind = 10;
        x = startX;
        lane = laneNo;
        y = (1 - lane) * 64;
        y += 100;
        y <<= 8;
        width = GameScreen.instance.sprites[55].width;
        height = GameScreen.instance.sprites[55].height;
    }

    /**
     * Ground smoke (kind 14) at a random height of 205 to 230 px, since |nextInt() % 26| is 0 to
     * 25. params[0] = 0 marks it as counted smoke, and draw decrements World.smokeCount when it
     * ends.
     */
    public final void spawnSmoke(int startX)
    {
        active = true;
        kind = 14;
        x = startX;
        lane = -1;
        params[0] = 0;
        y = 230 - Math.abs(GameScreen.random.nextInt() % 26);
        y <<= 8;
        startTime = GameScreen.instance.gameTime;
        width = GameScreen.instance.sprites[70].width;
        height = GameScreen.instance.sprites[70].height;
    }

    /**
     * Exhaust puff from a moving carrier, placed at an exact fixed-point position. params[0] = 1
     * keeps it out of World.smokeCount.
     */
    private void spawnSmokeAt(int startX, int startY)
    {
        active = true;
        kind = 14;
        x = startX;
        lane = -1;
        params[0] = 1;
        y = startY;
        width = GameScreen.instance.sprites[70].width;
        height = GameScreen.instance.sprites[70].height;
        startTime = GameScreen.instance.gameTime;
    }

    /**
     * Carrier (kind 12) on lane -1, whose ground line is 228 px; the -16 and +1 put it at 213 px
     * (54528 fixed). params[0] is the speed, params[1] the start x in pixels, params[2] the
     * farthest travel in pixels and params[3] the flag. params[4] is 1 only when both speed and
     * flag are nonzero; in draw that holds the carrier still and shows a bobbing label.
     */
    public final void spawnCarrier(int startX, int speed, int gap, boolean flag)
    {
        active = true;
        kind = 12;
        x = startX;
        lane = -1;
        y = (1 - lane) * 64;
        y -= 16;
        y += 100;
        y++;
        y <<= 8;
        params[0] = speed;
        params[1] = x >> 8;
        params[2] = gap;
        if (flag) params[3] = 1;
        else params[3] = 0;
        if (params[0] == 0 || params[3] == 0) params[4] = 0;
        else params[4] = 1;
        width = GameScreen.instance.sprites[63].width;
        height = GameScreen.instance.sprites[63].height;
    }

    /**
     * True only for a walker on the same lane whose stored x is within 80 px (20480 fixed) of
     * worldX, with both bounds exclusive. x is the walker's spawn point; draw keeps its moving
     * position in drawX.
     */
    public final boolean isInRange(int worldX, int laneIn)
    {
        if (kind != 1) return false;
        if (laneIn != lane) return false;
        if (worldX > x - 20480 && worldX < x + 20480) return true;
        return false;
    }

    /**
     * Updates and renders in one pass. Motion comes from elapsed = gameTime - startTime rather
     * than being summed frame by frame. dt is used only by the item fall and the carrier's
     * movement, and busy, fighting and stunned only gate the carrier. A case that clears active
     * and returns draws nothing more this frame.
     */
    public final void draw(Graphics graphics, int dt, boolean busy, boolean fighting, boolean stunned)
    {
        int elapsed = GameScreen.instance.gameTime - startTime;

        switch (kind)
        {
            case 1:
            {
                // A walker moves 240 fixed units, just under 1 px, per time unit: leftward when
                // params[0] is 0, rightward otherwise.
                drawX = x + (params[0] == 0 ? -240 : 240) * elapsed;
                drawY = y;
                int relX = drawX - GameScreen.instance.cameraX;
                int relY = drawY - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // Probes a 2 by 6 px box against all 60 pooled actors; a hit on kinds 7 to 10
                // stops the walker. The walker's own slot returns -1 because checkCollision
                // ignores kind 1.
                for (int k = 0; k < 60; k++)
                {
                    int hitKind;
                    if ((hitKind = World.instance.actors[k].checkCollision(px, py, 2, 6)) == 7 || hitKind == 9 || hitKind == 8 || hitKind == 10)
                    {
                        active = false;
                        return;
                    }
                }
                if (World.instance.blockedAt(drawX, lane, facingLeft, params[0]))
                {
                    active = false;
                    return;
                }
                // Four-frame walk cycle that advances every 32 time units.
                int frame = (elapsed = GameScreen.instance.gameTime - startTime) >> 5 & 3;
                GameScreen.instance.sprites[11].draw(graphics, frame, px, py);
                // Past the right edge, active is cleared after the sprite is already drawn. The
                // left-edge margin includes the sprite's width, so the sprite is fully out of view
                // first.
                if (px > GameCanvas.width + 20) active = false;
                if (px < -GameScreen.instance.sprites[11].width - 20)
                {
                    active = false;
                    return;
                }
            } break;
            case 2:
            {
                int burst = params[1];
                // Horizontal speed is 140 per time unit, and burst times 140 is the vertical
                // speed. With burst -1 the shot climbs as fast as it travels.
                drawX = x + (params[0] == 0 ? -140 : 140) * elapsed;
                drawY = y + burst * 140 * elapsed;
                int relX = drawX - GameScreen.instance.cameraX;
                int relY = drawY - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // A shot probes a single pixel at its top-left corner.
                for (int k = 0; k < 60; k++)
                {
                    int hitKind;
                    if ((hitKind = World.instance.actors[k].checkCollision(px, py, 1, 1)) == 7 || hitKind == 9 || hitKind == 8 || hitKind == 10)
                    {
                        active = false;
                        return;
                    }
                }
                if (World.instance.blockedAt(drawX, drawY, lane, facingLeft, params[0], params[1] != 0))
                {
                    active = false;
                    return;
                }
                // The shot ends when players[0].checkHit reports contact, but only while a player
                // is active.
                if (GameScreen.instance.hasActivePlayer() && GameScreen.instance.players[0].checkHit(drawX, drawY, lane, facingLeft, params[1] != 0))
                {
                    active = false;
                    return;
                }
                // These bounds clear active without returning, so the shot is still drawn once
                // below.
                if (px > GameCanvas.width) active = false;
                if (px < -GameScreen.instance.sprites[4].width) active = false;
                // Screen row of the ground: level height minus the World camera, 64 px and the
                // ground offset. A shot whose bottom passes it is dropped.
                int limitY = (GameScreen.levelHeight >> 8) - (World.instance.cameraY >> 8) - 64 - World.instance.groundOffset;
                if (py + GameScreen.instance.sprites[4].height > limitY) active = false;
                GameScreen.instance.sprites[4].draw(graphics, 0, px, py);
            } break;
            case 3:
            {
                // Moves 80 per time unit horizontally. After 80 is subtracted, elapsed squared
                // forms a parabola that peaks 80 time units after the throw. The peak is 134 px
                // (34304) above the start when the target lane number is higher, and 70 px (17920)
                // on the same lane.
                drawX = x + (params[0] == 0 ? -80 : 80) * elapsed;
                elapsed -= 80;
                if (lane < params[1]) drawY = y - 34304 + elapsed * elapsed;
                else if (lane == params[1]) drawY = y - 17920 + elapsed * elapsed;
                int relX = drawX - GameScreen.instance.cameraX;
                int relY = drawY - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // Lands when drawY passes the target lane's ground line. For lane 0 to lane 0, the
                // ground is 164 px and drawY is 41984 - 17920 + (elapsed - 80)^2. That reaches 165
                // px once elapsed - 80 is 135, which is 215 time units after the throw.
                int limitY = (1 - params[1]) * 64;
                limitY += 100;
                if (drawY >> 8 > limitY)
                {
                    Actor particle;
                    // The blast needs a pooled actor; if the pool has none free, the grenade just
                    // disappears.
                    if ((particle = World.instance.allocActor()) != null) particle.explode(drawX, params[1]);
                    active = false;
                    return;
                }
                int frame = (elapsed = GameScreen.instance.gameTime - startTime) >> 5 & 3;
                GameScreen.instance.sprites[12].draw(graphics, frame, px - 16, py - 16);
            } break;
            case 4:
            {
                // World marks and the player notice fire only on a draw where no time has passed
                // since the explosion was spawned.
                if ((elapsed = GameScreen.instance.gameTime - startTime) == 0)
                {
                    World.instance.markHit(x, lane);
                    World.instance.markShot(x, lane);
                    World.instance.markBlast(x, y, lane);
                    if (GameScreen.instance.hasActivePlayer()) GameScreen.instance.players[0].notifyHit(x, lane);
                }
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // Shift binds looser than minus, so this is (gameTime - startTime) >> 5. That
                // gives one sprite 13 frame per 32 time units, and the explosion ends after the
                // last frame.
                if ((elapsed = GameScreen.instance.gameTime - startTime >> 5) >= GameScreen.instance.sprites[13].frameCount)
                {
                    active = false;
                    return;
                }
                GameScreen.instance.sprites[13].draw(graphics, elapsed, px - 30, py - 71 + 1);
            } break;
            case 5:
            {
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // One sprite 49 frame per 16 time units, drawn 11 px up and left of x, y. The
                // marker ends after the last frame.
                if ((elapsed = GameScreen.instance.gameTime - startTime >> 4) >= GameScreen.instance.sprites[49].frameCount)
                {
                    active = false;
                    return;
                }
                GameScreen.instance.sprites[49].draw(graphics, elapsed, px - 11, py - 11);
            } break;
            case 6:
            {
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // In this mode a dropped item sinks dt / 2 px per frame while params[2] < 8, with
                // params[2] advancing by dt / 2 each time. It then snaps to 8 px above its lane's
                // ground line. With dt = 2 it falls 1 px per frame for 8 frames, from 24 to 16 px
                // above the ground, then jumps to 8.
                if (GameFlow.mode == 0x02000000)
                {
                    if (params[2] < 8)
                    {
                        y += (dt << 8) / 2;
                        params[2] += dt / 2;
                    }
                    else
                    {
                        y = (1 - lane) * 64;
                        y += 100;
                        y -= 8;
                        y <<= 8;
                    }
                }
                // params[0], the item type, picks the sprite 50 frame. It uses the same 8 px
                // offsets as the checkCollision box, plus 1 px up.
                GameScreen.instance.sprites[50].draw(graphics, params[0], px - 8, py - 8 - 1);
            } break;
            case 7:
            case 9:
            {
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // Drawn with its bottom row at y.
                GameScreen.instance.sprites[53].draw(graphics, 0, px, py - height + 1);
                // hitCrate sets params[4] to 2. The beam is then covered in white once, the
                // counter drops to 1, and the beam is removed on that same draw.
                if (params[4] != 0)
                {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(px, py - height + 1, width, height);
                    params[4]--;
                    if (params[4] == 1)
                    {
                        active = false;
                        return;
                    }
                }
            } break;
            case 8:
            {
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // Two sprite 53 copies stacked upward from y fill the doubled height.
                GameScreen.instance.sprites[53].draw(graphics, 0, px, py - height / 2 - height / 2 + 1);
                GameScreen.instance.sprites[53].draw(graphics, 0, px, py - height / 2 + 1);
                if (params[4] != 0)
                {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(px, py - height + 1, width, height);
                    params[4]--;
                    if (params[4] == 1)
                    {
                        active = false;
                        return;
                    }
                }
            } break;
            case 10:
            {
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                GameScreen.instance.sprites[55].draw(graphics, 0, relX >> 8, (relY >> 8) - height + 1);
            } break;
            case 12:
            {
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                boolean fired = false;
                // The carrier moves only when busy, fighting and stunned are all false, params[4]
                // is 0 and World.loadIndex is neither 14 nor 3. It moves speed * dt / 5 fixed
                // units per frame while it is less than params[2] px from its start. After that
                // its speed is set to 0, so later frames leave it in place.
                if (!busy && !fighting && !stunned && params[4] == 0 && World.instance.loadIndex != 14 && World.instance.loadIndex != 3)
                {
                    if ((x >> 8) - params[1] < params[2])
                    {
                        x += params[0] * dt / 5;
                        fired = true;
                    }
                    else
                    {
                        params[0] = 0;
                    }
                }
                // Off screen the carrier skips drawing and smoke but stays active; it has already
                // moved this frame.
                if (px > GameCanvas.width) return;
                if (px + width < 0) return;
                if (fired)
                {
                    // Exhaust starts at a random point between one sixth and about two thirds of
                    // the width, 4 px below y. It appears on about one frame in three, since
                    // nextInt() % 3 is 0 for about a third of values.
                    int sx = x + (width / 6 << 8) + Math.abs(GameScreen.random.nextInt() % (width / 2 << 8));
                    int sy = y + 1024;
                    Actor particle;
                    if (GameScreen.random.nextInt() % 3 == 0 && (particle = World.instance.allocActor()) != null) particle.spawnSmokeAt(sx, sy);
                }
                GameScreen.instance.sprites[63].draw(graphics, 0, px, py - height);
                if (params[4] != 0)
                {
                    // A held carrier (params[4] = 1) shows sprite 79 centred above it, bobbing by
                    // sinFixed of the time since spawning divided by 50.
                    int labelX = px + width / 2 - GameScreen.instance.sprites[79].width / 2;
                    int bob = GameScreen.sinFixed(GameScreen.instance.gameTime - startTime) / 50;
                    GameScreen.instance.sprites[79].draw(graphics, 0, labelX, py - height - bob);
                }
            } break;
            case 13:
            {
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // While params[0] is 0: a two-frame animation every 16 time units, plus sprite 79
                // bobbing half a height above the bomb. Otherwise a still frame 0.
                if (params[0] == 0)
                {
                    int frame = (elapsed = GameScreen.instance.gameTime - startTime >> 4) % 2;
                    GameScreen.instance.sprites[64].draw(graphics, frame, px, py - height + 1);
                    int labelX = px + width / 2 - GameScreen.instance.sprites[79].width / 2;
                    int bob = GameScreen.sinFixed(GameScreen.instance.gameTime - startTime) / 50;
                    GameScreen.instance.sprites[79].draw(graphics, 0, labelX, py - height * 3 / 2 - bob);
                }
                else
                {
                    GameScreen.instance.sprites[64].draw(graphics, 0, px, py - height + 1);
                }
            } break;
            case 14:
            {
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // Smoke ends after sprite 70's frames, at one frame per 32 time units. Only
                // counted smoke (params[0] = 0) gives back its World.smokeCount slot.
                if ((elapsed = GameScreen.instance.gameTime - startTime >> 5) >= GameScreen.instance.sprites[70].frameCount)
                {
                    active = false;
                    if (params[0] == 0) World.instance.smokeCount--;
                    return;
                }
                GameScreen.instance.sprites[70].draw(graphics, elapsed, px, py - height);
            } break;
            case 15:
            {
                // In this mode, each unpaused draw adds the level camera's vertical shift to the
                // start y. The shot therefore follows the scrolling view on top of its own
                // velocity.
                if (!GameScreen.instance.paused && GameFlow.mode == 0x04000000) y += LevelScreen.instance.cameraShiftY;
                int vx = params[0];
                int vy = params[1];
                drawX = x + vx * elapsed;
                drawY = y + vy * elapsed;
                int relX = drawX - GameScreen.instance.cameraX;
                int relY = drawY - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // Each mode checks its own screen's targets, using sprite 4's size as the shot
                // box. In the other branch the shot also ends outside LevelScreen's horizontal
                // scroll range.
                if (GameFlow.mode == 0x08000000)
                {
                    if (PlayScreen.instance.touchesPlayer(px, py, GameScreen.instance.sprites[4].width, GameScreen.instance.sprites[4].height))
                    {
                        active = false;
                        return;
                    }
                    if (PlayScreen.instance.touchesMarker(px, py, GameScreen.instance.sprites[4].width, GameScreen.instance.sprites[4].height))
                    {
                        active = false;
                        return;
                    }
                }
                else
                {
                    if (LevelScreen.instance.collidesAnyHazard(px, py, GameScreen.instance.sprites[4].width, GameScreen.instance.sprites[4].height))
                    {
                        active = false;
                        return;
                    }
                    if (LevelScreen.instance.touchesPlayer(px, py, GameScreen.instance.sprites[4].width, GameScreen.instance.sprites[4].height))
                    {
                        active = false;
                        return;
                    }
                    if (drawX < LevelScreen.minScrollX)
                    {
                        active = false;
                        return;
                    }
                    if (drawX > LevelScreen.maxScrollX)
                    {
                        active = false;
                        return;
                    }
                }
                GameScreen.instance.sprites[4].draw(graphics, 0, px, py);
                // Vertical limits are the screen edges; the horizontal limits allow 50 px more on
                // each side.
                if (py > GameCanvas.height) active = false;
                if (py < -GameScreen.instance.sprites[4].height) active = false;
                if (px > GameCanvas.width + 50) active = false;
                if (px < -GameScreen.instance.sprites[4].width - 50)
                {
                    active = false;
                    return;
                }
            } break;
            case 16:
            {
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // The sprite 88 pair switches between two frames every 64 time units. They sit at
                // the left and right halves of the barrier, each moved 4 px left.
                int frame = (GameScreen.instance.gameTime - startTime >> 6) % 2;
                GameScreen.instance.sprites[88].draw(graphics, frame, px - 2 - 4, py - height);
                GameScreen.instance.sprites[88].draw(graphics, frame, px + width / 2 + 2 - 4, py - height);
                // Doubles elapsed for sinFixed and divides the result by 128 to get a pixel bob
                // for the sprite 75 pair.
                py += GameScreen.sinFixed(elapsed *= 2) >> 7;
                GameScreen.instance.sprites[75].draw(graphics, 0, px - 2, py - height);
                GameScreen.instance.sprites[75].draw(graphics, 0, px + width / 2 + 2, py - height);
                // Sprite 87, centred on the barrier, steps 5 px up per frame over a three-frame
                // cycle every 32 time units.
                frame = (elapsed = GameScreen.instance.gameTime - startTime >> 5) % 3;
                GameScreen.instance.sprites[87].draw(graphics, 0, px + width / 2 - GameScreen.instance.sprites[87].width / 2, py - height + 25 - frame * 5);
            } break;
            case 17:
            {
                // A pier piece is removed once it sits more than two screen heights below
                // LevelScreen's camera; cases 18 to 20 start with the same test.
                if (y > LevelScreen.instance.cameraY + (GameCanvas.height << 8) * 2)
                {
                    active = false;
                    return;
                }
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // The 16 px pier shows sprite 89 when x is below half the span between
                // LevelScreen's scroll limits, and sprite 76 otherwise.
                if (x < (LevelScreen.maxScrollX - LevelScreen.minScrollX) / 2)
                {
                    GameScreen.instance.sprites[89].draw(graphics, 0, px, py);
                    return;
                }
                GameScreen.instance.sprites[76].draw(graphics, 0, px, py);
            } break;
            case 18:
            {
                if (y > LevelScreen.instance.cameraY + (GameCanvas.height << 8) * 2)
                {
                    active = false;
                    return;
                }
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                // Longer piers tile sprite 76 and end with sprite 89 on the right: kind 18 uses
                // one tile, 19 uses two and 20 uses three, with inner tiles on frame 1.
                GameScreen.instance.sprites[76].draw(graphics, 0, px, py);
                GameScreen.instance.sprites[89].draw(graphics, 0, px + GameScreen.instance.sprites[76].width, py);
            } break;
            case 19:
            {
                if (y > LevelScreen.instance.cameraY + (GameCanvas.height << 8) * 2)
                {
                    active = false;
                    return;
                }
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                GameScreen.instance.sprites[76].draw(graphics, 0, px, py);
                GameScreen.instance.sprites[76].draw(graphics, 1, px + GameScreen.instance.sprites[76].width, py);
                GameScreen.instance.sprites[89].draw(graphics, 0, px + GameScreen.instance.sprites[76].width * 2, py);
            } break;
            case 20:
            {
                if (y > LevelScreen.instance.cameraY + (GameCanvas.height << 8) * 2)
                {
                    active = false;
                    return;
                }
                int relX = x - GameScreen.instance.cameraX;
                int relY = y - GameScreen.instance.cameraY;
                int px = relX >> 8;
                int py = relY >> 8;
                GameScreen.instance.sprites[76].draw(graphics, 0, px, py);
                GameScreen.instance.sprites[76].draw(graphics, 1, px + GameScreen.instance.sprites[76].width, py);
                GameScreen.instance.sprites[76].draw(graphics, 1, px + GameScreen.instance.sprites[76].width * 2, py);
                GameScreen.instance.sprites[89].draw(graphics, 0, px + GameScreen.instance.sprites[76].width * 3, py);
            } break;
        }
    }

    /**
     * Box test for other actors' probes. left, top, w and h are in screen pixels and are compared
     * with this actor's box after the same camera shift. Returns this actor's kind on overlap for
     * items, beams, lasers, double beams, sparks and bombs; returns -1 when inactive, for any
     * other kind, or when there is no overlap.
     */
    public final int checkCollision(int left, int top, int w, int h)
    {
        if (!active) return -1;

        switch (kind)
        {
            case 6:
            {
                // An item's box is 16 by 16 px, starting 8 px up and left of x, y.
                int screenX = x - GameScreen.instance.cameraX;
                int screenY = y - GameScreen.instance.cameraY;
                int hx = screenX >> 8;
                int hy = screenY >> 8;
                hx -= 8;
                hy -= 8;
                if (GameScreen.rectsOverlap(left, top, w, h, hx, hy, 16, 16)) return kind;
            } break;
            case 7:
            case 9:
            {
                // Boxes for kinds 7 to 10 rise height px above y, matching how they are drawn. (x
                // - cameraX) >> 8 applies because shift binds after minus.
                if (GameScreen.rectsOverlap(left, top, w, h, x - GameScreen.instance.cameraX >> 8, (y - GameScreen.instance.cameraY >> 8) - height, width, height)) return kind;
            } break;
            case 8:
            {
                if (GameScreen.rectsOverlap(left, top, w, h, x - GameScreen.instance.cameraX >> 8, (y - GameScreen.instance.cameraY >> 8) - height, width, height)) return kind;
            } break;
            case 10:
            {
                if (GameScreen.rectsOverlap(left, top, w, h, x - GameScreen.instance.cameraX >> 8, (y - GameScreen.instance.cameraY >> 8) - height, width, height)) return kind;
            } break;
            case 13:
            {
                // A bomb's box extends down from y instead of up.
                if (GameScreen.rectsOverlap(left, top, w, h, x - GameScreen.instance.cameraX >> 8, y - GameScreen.instance.cameraY >> 8, width, height)) return kind;
            } break;
        }

        return -1;
    }

    /**
     * Strike test for a line at lineX heading left (dirFlag 0) or right (dirFlag 1) on lineLane.
     * pos is this actor's near edge: its left x when it lies right of lineX, else its right edge.
     * Actors behind the strike direction are rejected. Others on the same lane are hit when the
     * signed gap, less 16 fixed units, is under 36 px. An overlap gives a negative gap, which also
     * counts.
     */
    public final boolean hitCrate(int lineX, int lineLane, int dirFlag)
    {
        boolean found = false;
        int pos = x;
        if (x < lineX) pos += width << 8;
        // Example: dirFlag 1, lineX 100 px (25600) and x 120 px give a gap of 5120 - 16 = 5104,
        // which is 19 px, so it is a hit.
        int dist = pos - lineX;
        if (dirFlag == 0) dist = -dist;
        dist -= 16;
        int distPx = dist >> 8;
        if (pos > lineX && dirFlag == 0) return false;
        if (pos < lineX && dirFlag == 1) return false;
        if (lineLane == lane && distPx < 36) found = true;

        if (found)
        {
            // Starts the countdown in draw that flashes white and then removes kinds 7 to 9.
            params[4] = 2;
            Actor particle;

            // Up to three items drop, each into its own pooled actor: params[0] at the centre,
            // params[1] half a width right of it and params[2] a full width right of it. Each
            // carries params[3], and -1 means no item.
            if (params[0] != -1)
            {
                // In this mode, an item of type 1 or 3 is skipped when World.takenLifeXs already
                // holds this centre x. That return also skips the second and third drops but still
                // reports the hit.
                if (GameFlow.mode == 0x02000000 && (params[0] == 3 || params[0] == 1))
                {
                    for (int j = 0; j < World.instance.takenLifeXs.length; j++)
                        if (World.instance.takenLifeXs[j] == x + (width << 8) / 2) return found;
                }
                if ((particle = World.instance.allocActor()) != null) particle.dropItem(x + (width << 8) / 2, lane, params[0], params[3]);
            }
            if (params[1] != -1 && (particle = World.instance.allocActor()) != null) particle.dropItem(x + (width << 8) / 2 + (width << 8) / 2, lane, params[1], params[3]);
            if (params[2] != -1 && (particle = World.instance.allocActor()) != null) particle.dropItem(x + (width << 8) / 2 + (width << 8) / 2 + (width << 8) / 2, lane, params[2], params[3]);
        }

        return found;
    }

    /**
     * Behaviour code set by the spawn method; draw and checkCollision switch on it.
     */
    public int kind;
    /**
     * Set by every spawn and cleared by draw to end the actor; checkCollision returns -1 while it
     * is false.
     */
    public boolean active;
    // Positions are fixed point with 8 fractional bits.
    public int x;
    public int y;
    /**
     * Lane index whose ground line is (1 - lane) * 64 + 100 px; set to -1 for smoke and carriers.
     */
    public int lane;
    /**
     * Sizes in whole pixels, not fixed point.
     */
    public int width;
    public int height;
    /**
     * Per-kind data whose meaning depends on the spawn method; slots a spawn does not write keep
     * their earlier values.
     */
    public int[] params = new int[5];
    /**
     * Set by the walker, shot and grenade spawns and passed to the World and player hit tests.
     */
    private boolean facingLeft;
    /**
     * Game time at spawn; the elapsed time since then drives motion and animation.
     */
    private int startTime;
    /**
     * Current position of kinds 1, 2, 3 and 15, worked out in each draw from x, y and elapsed
     * time, while x and y stay at the spawn point.
     */
    private int drawX;
    private int drawY;
}
