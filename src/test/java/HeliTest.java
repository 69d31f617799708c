/*
 * Checks chapter 5's helicopter screen and the Track course it follows, by running frames and
 * reading the screen's public fields. buildingOnScreen scans the screen positions of the overlay's
 * spawn markers frame by frame, and several tests then place the helicopter or enemies relative to
 * such a marker and the camera, in 1/256 pixel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Chapter 5: the helicopter over New York (PlayScreen)
public class HeliTest extends GameTestBase {

    // The chapter started without god mode, the helicopter risen and its start-up blink over
    static PlayScreen ready() {
        PlayScreen s = (PlayScreen) startChapter(5, false);
        // 112 frames of 8 let the helicopter rise and its start-up blink end, unless the mode
        // changes first.
        playFor(900);
        assertFalse(s.invulnerable);
        return s;
    }

    // Flies on until a building stands in the upper half of the screen; its index
    static int buildingOnScreen(PlayScreen s) {
        for (int i = 0; i < 4000; i++) {
            for (int k = 0; k < s.overlay.spawnCount; k++) {
                // A marker counts once its y lies between 10 and 90 and its x leaves 64 pixels
                // before the right edge.
                if (s.markerScreenY[k] > 10 && s.markerScreenY[k] < 90 && s.markerScreenX[k] >= 0 && s.markerScreenX[k] < GameCanvas.width - 64) {
                    return k;
                }
            }
            frames(1);
        }
        throw new AssertionError("no building on screen");
    }

    @Test
    public void chapterFiveFliesTheCourseAndLandsOnTheFirstBuilding() {
        PlayScreen s = (PlayScreen) startChapter(5, true);
        int startY = s.cameraY;
        playFor(8000);
        assertTrue("the camera follows the course up", s.cameraY < startY - (300 << 8));
        playFor(30000);
        assertEquals(0x10000000, GameFlow.mode);
        assertEquals(6, GameFlow.level);
    }

    @Test
    public void theCourseRunsBetweenItsPointsFromTheBottomToTheTop() {
        Track t = new Track();
        t.load(Track.startTrackId);
        assertArrayEquals(new int[] {256, 5750}, t.pointAt(0));
        // 1 << 19 is half of the 1 << 20 range that pointAt takes.
        assertArrayEquals(new int[] {190, 3000}, t.pointAt(1 << 19));
        assertArrayEquals(new int[] {224, 2828}, t.pointAt((1 << 19) + (1 << 15)));
        // 1048575 gives i = segments - 1 and f = 255 of 256, one step short of the last point, so
        // y is compared within 3.
        assertEquals("the top", 100, t.pointAt(1048575)[1], 3);
    }

    @Test
    public void theArrowsSteerWithinTheScreen() {
        PlayScreen s = ready();
        int x = s.playerX - s.cameraX;
        hold(RIGHT, 20);
        assertTrue(s.playerX - s.cameraX > x);
        hold(RIGHT, 200);
        // Held right, the helicopter stops 21 pixels short of the right edge; held up, it stops 26
        // pixels below the top.
        assertEquals(GameCanvas.width - 21, s.playerX - s.cameraX >> 8);
        hold(UP, 200);
        assertEquals(26, s.playerY - s.cameraY >> 8);
    }

    @Test
    public void aBuildingHurtsAndBouncesTheHelicopter() {
        PlayScreen s = ready();
        int k = buildingOnScreen(s);
        int health = s.health;
        // 30 pixels right and 66 below the marker, climbing at -20000, the helicopter strikes the
        // building within one frame.
        s.playerX = s.cameraX + (s.markerScreenX[k] + 30 << 8);
        s.playerY = s.cameraY + (s.markerScreenY[k] + 66 << 8);
        s.velocityY = -20000;
        frames(1);
        assertEquals(health - 1, s.health);
        assertTrue("bounced down", s.velocityY > 0);
    }

    @Test
    public void enemyHelicoptersCrashIntoEachOtherAndIntoBuildings() {
        PlayScreen s = ready();
        s.initEnemies();
        Enemy a = s.allocEnemy();
        // 5120 and 6144 are 20 and 24 pixels right of the camera at one height, so the two enemies
        // meet and both reach state 1 in a frame.
        a.initArmed(s.cameraX + 5120, s.cameraY + 12800, 0, 0, 1000, 0);
        Enemy b = s.allocEnemy();
        b.initArmed(s.cameraX + 6144, s.cameraY + 12800, 0, 0, 1000, 0);
        frames(1);
        assertEquals(1, a.state);
        assertEquals(1, b.state);
        GameFlow.godMode = true;
        int k = buildingOnScreen(s);
        s.initEnemies();
        Enemy c = s.allocEnemy();
        // 5632 is 22 pixels, so the third enemy starts 18 pixels right of the marker; god mode
        // keeps the helicopter alive while buildingOnScreen flies on.
        c.initArmed(s.cameraX + (s.markerScreenX[k] + 40 << 8) - 5632, s.cameraY + (s.markerScreenY[k] + 40 << 8), 0, 0, 1000, 0);
        frames(2);
        assertEquals(1, c.state);
    }

    @Test(timeout = 10000)
    public void aShotAimedFromWhereTheHelicopterIsStillFlies() {
        PlayScreen s = ready();
        Actor shot = s.allocActor();
        // A shot aimed at its own spawn point must still get a nonzero speed in params[0] or
        // params[1].
        shot.spawnAimed(s.playerX, s.playerY, -1);
        assertTrue(Math.abs(shot.params[0]) + Math.abs(shot.params[1]) > 0);
    }

    @Test
    public void aBossHoldsItsFireOnceItTurnsToLeave() {
        PlayScreen s = (PlayScreen) startChapter(5, true);
        s.initEnemies();
        Enemy boss = s.allocEnemy();
        boss.initSimple(s.cameraX + (60 << 8), s.cameraY + (40 << 8), 13);
        int start = s.gameTime;
        // Runs until gameTime is 2420 past the start, at most 400 frames; from then on
        // lastFireTick must not change.
        for (int i = 0; i < 400 && s.gameTime - start < 2420; i++) {
            frames(1);
        }
        int fired = boss.lastFireTick;
        playFor(200);
        assertTrue(boss.alive && boss.state == 0);
        assertEquals("leaving, it fires no more", fired, boss.lastFireTick);
    }

    @Test
    public void pickupsGiveHealthOrALife() {
        PlayScreen s = ready();
        s.health = 3;
        s.allocActor().spawnItem(s.playerX, s.playerY, 0);
        frames(1);
        assertEquals(s.maxHealth, s.health);
        s.lives = 1;
        s.allocActor().spawnItem(s.playerX, s.playerY, 1);
        frames(1);
        assertEquals(2, s.lives);
    }

    @Test
    public void pastTheCheckpointALostLifeRestartsThereAndTheLastEndsTheGame() {
        PlayScreen s = ready();
        s.health = 0;
        playFor(1000);
        assertEquals(2, s.lives);
        // The course begins near y 5750, so a camera below 5000 pixels is back at the bottom.
        assertTrue("from the bottom again", s.cameraY > (5000 << 8));
        GameFlow.godMode = true;
        playFor(12500);
        GameFlow.godMode = false;
        playFor(900);
        s.health = 0;
        playFor(300);
        assertTrue(s.lifeLost);
        playFor(700);
        assertEquals(1, s.lives);
        // The second restart puts the camera between 3200 and 3700 pixels, near the checkpoint.
        assertTrue("at the checkpoint", s.cameraY < (3700 << 8) && s.cameraY > (3200 << 8));
        s.lives = 0;
        s.health = 0;
        playFor(3000);
        assertEquals(0x01000000, GameFlow.mode);
    }
}
