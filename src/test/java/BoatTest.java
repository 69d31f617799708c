/*
 * Drives the canal chapters through the real game loop: each test starts a chapter by
 * GameTestBase's menu keys, runs frames and reads the LevelScreen's fields and GameFlow's statics.
 * Positions and speeds are in 1/256 pixel, so 12800 is 50 pixels. Tests that place things take
 * slots from the running screen's pools, some after clearing them with initCreatures or
 * initEnemies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Chapters 2 and 4: Largo's boat on the canals (LevelScreen)
public class BoatTest extends GameTestBase {

    // The chapter started without god mode, its start-up blink over
    static LevelScreen ready(int chapter) {
        // Without god mode the health and life checks below can happen; playFor(500) runs 62
        // frames of 8, fewer if the mode changes.
        LevelScreen s = (LevelScreen) startChapter(chapter, false);
        playFor(500);
        assertFalse(s.invulnerable);
        return s;
    }

    @Test
    public void chapterTwoRunsUpTheCanalToItsScriptedEnd() {
        // 25000 units allow 3125 frames; the end shows as mode 0x10000000, with both the level and
        // the saved progress moved on to 3.
        LevelScreen s = (LevelScreen) startChapter(2, true);
        playFor(25000);
        assertEquals(288, s.transitionTarget);
        assertEquals(0, s.velocityY);
        assertEquals(0x10000000, GameFlow.mode);
        assertEquals(3, GameFlow.level);
        assertEquals(3, GameFlow.detectLevel());
    }

    @Test
    public void chapterFourEndsWhenMarchinisHelicopterDialogIsClosed() {
        LevelScreen s = (LevelScreen) startChapter(4, true);
        for (int i = 0; i < 4000 && !s.dialogActive; i++) {
            frames(1);
        }
        assertEquals(15, s.dialogIndex);
        assertTrue("the helicopter", s.enemies[0].alive || s.enemies[1].alive || s.enemies[2].alive);
        playFor(2000);
        assertEquals("waits for the dialog", 0x04000000, GameFlow.mode);
        hold(FIRE, 1);
        playFor(1000);
        assertEquals(0x10000000, GameFlow.mode);
        assertEquals(5, GameFlow.level);
    }

    @Test
    public void leftRightSteerUpDownSetTheSpeedAndPauseStopsTheClock() {
        LevelScreen s = ready(2);
        int x = s.playerX;
        hold(LEFT, 20);
        assertTrue(s.playerX < x);
        // 60 frames of Up reach -43520, that is -170 pixels in 1/256 units; Down brings it back to
        // -25600, or -100 pixels.
        hold(UP, 60);
        assertEquals(-43520, s.velocityY);
        hold(DOWN, 60);
        assertEquals(-25600, s.velocityY);
        // The right soft key pauses: over 20 frames neither gameTime nor playerY moves, and a
        // second press lets the clock run again.
        press(SOFT_RIGHT);
        int time = s.gameTime;
        int y = s.playerY;
        frames(20);
        assertEquals(time, s.gameTime);
        assertEquals(y, s.playerY);
        press(SOFT_RIGHT);
        frames(2);
        assertTrue(s.gameTime > time);
    }

    @Test
    public void aPierHurtsAndBreaksAndGodModeKeepsHimUnhurt() {
        LevelScreen s = ready(2);
        int health = s.health;
        Actor pier = s.allocActor();
        // The pier stands 50 pixels above the boat at the left scroll limit, so the boat meets it
        // within 40 frames.
        pier.spawnPier(LevelScreen.minScrollX, s.playerY - 12800, 20);
        frames(40);
        assertEquals(health - 1, s.health);
        assertFalse("broken", pier.active);
        GameFlow.godMode = true;
        s.resetFlags();
        frames(200);
        pier.spawnPier(LevelScreen.minScrollX, s.playerY - 12800, 20);
        frames(40);
        assertEquals(s.maxHealth, s.health);
        assertFalse(pier.active);
    }

    @Test
    public void anEnemyBoatRamsAndALogSinksTheBoatItHits() {
        LevelScreen s = ready(2);
        Creature boat = s.allocCreature();
        // 2048 is 8 pixels ahead of the boat, close enough for the ram to land within 3 frames.
        boat.spawnEnemyBoat(s.playerX + 2048, s.playerY);
        frames(3);
        assertTrue(s.health < s.maxHealth);
        s.initCreatures();
        Creature log = s.allocCreature();
        log.spawnLog(s.playerX, s.playerY - 2560, 0);
        Creature other = s.allocCreature();
        other.spawnEnemyBoat(s.playerX, s.playerY - 2560);
        frames(3);
        assertFalse("the log sank the boat it hit", log.alive);
    }

    @Test
    public void pickupsGiveHealthOrALifeUpToThree() {
        LevelScreen s = ready(2);
        s.health = 2;
        s.allocActor().spawnItem(s.playerX, s.playerY - 4096, 0);
        frames(2);
        assertEquals(s.maxHealth, s.health);
        s.lives = 2;
        // Kind 1 lifts lives from 2 to 3; at three lives a kind 3 item is not taken and stays
        // active.
        s.allocActor().spawnItem(s.playerX, s.playerY - 4096, 1);
        frames(2);
        assertEquals(3, s.lives);
        Actor more = s.allocActor();
        more.spawnItem(s.playerX, s.playerY - 4096, 3);
        frames(2);
        assertEquals(3, s.lives);
        assertTrue("left where it is", more.active);
    }

    @Test
    public void aLostLifeSaysTryAgainAndRestartsFromTheCheckpoint() {
        LevelScreen s = (LevelScreen) startChapter(2, true);
        for (int i = 0; i < 6000 && s.levelData.checkpoint[1] == 0; i++) {
            frames(1);
        }
        GameFlow.godMode = false;
        frames(2);
        s.health = 0;
        playFor(300);
        assertTrue(s.lifeLost);
        playFor(600);
        assertEquals(2, s.lives);
        // The restart must put playerY within 10240, that is 40 pixels, of checkpoint[0] shifted
        // into 1/256 units.
        assertTrue("near the checkpoint", Math.abs((s.levelData.checkpoint[0] << 8) - s.playerY) < 10240);
        assertFalse(s.lifeLost);
        s.lives = 0;
        playFor(400);
        s.health = 0;
        playFor(2000);
        assertEquals("game over: the title", 0x01000000, GameFlow.mode);
    }

    @Test
    public void chapterFourEndsAlsoWithEveryEnemySlotInUse() {
        LevelScreen s = (LevelScreen) startChapter(4, true);
        // Scrolls until cameraY is at most 40 pixels, then fills every free enemy slot, 60 pixels
        // below the view's top, until allocEnemy returns null.
        for (int i = 0; i < 4000 && s.cameraY > 40 << 8; i++) {
            frames(1);
        }
        Enemy e;
        while ((e = s.allocEnemy()) != null) {
            e.initSimple(s.cameraX, s.cameraY + (60 << 8), 0);
        }
        for (int i = 0; i < 1000 && !s.dialogActive; i++) {
            frames(1);
        }
        assertEquals(15, s.dialogIndex);
        hold(FIRE, 1);
        playFor(1000);
        assertEquals(0x10000000, GameFlow.mode);
    }

    @Test
    public void withEveryActorSlotInUseEnemyBoatsAndGunnersHoldTheirFire() {
        LevelScreen s = ready(2);
        Actor a;
        while ((a = s.allocActor()) != null) {
            // Each free actor slot takes an item 100 pixels below the screen's bottom edge, so the
            // boat and gunner placed next find no free slot for shots.
            a.spawnItem(s.playerX, s.cameraY + (GameCanvas.height + 100 << 8), 0);
        }
        s.initCreatures();
        s.allocCreature().spawnEnemyBoat(s.playerX, s.playerY - 20480);
        s.initEnemies();
        s.allocEnemy().initSized(s.playerX, s.cameraY + 10240, 1, 0);
        // 75 frames must pass with the mode left as it was.
        playFor(600);
        assertEquals(0x04000000, GameFlow.mode);
    }

    @Test
    public void losingAPoliceBoatCostsALife() {
        LevelScreen s = ready(4);
        Creature police = s.allocCreature();
        police.spawnPoliceBoat(s.playerX, s.playerY - 10240);
        police.hit = true;
        police.takeDamage(20);
        playFor(400);
        assertEquals(2, s.lives);
    }
}
