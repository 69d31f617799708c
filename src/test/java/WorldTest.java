/*
 * Plays chapters 1, 3 and 6, checking Largo's moves between lanes, crates, shots, grenades,
 * walkers, extra lives, the moving boat and how a chapter ends. Positions are fixed point with 8
 * fractional bits, so n << 8 is n whole units. Tests of a single mechanic start from ready, place
 * their own actors with allocActor and the spawn methods, and advance time with frames, press,
 * hold or playFor. Tests of a whole chapter start it with god mode on instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Chapters 1, 3 and 6: Largo on foot (World)
public class WorldTest extends GameTestBase {

    // The chapter started without god mode, its start-up blink over, no actor about
    static World ready(int chapter) {
        // 400 time units outlast the start-up blink, which the invulnerable check confirms.
        // initActors and a spawnCount of 0 leave the test's own actors as the only ones in play.
        World w = (World) startChapter(chapter, false);
        playFor(400);
        assertFalse(w.invulnerable);
        w.initActors();
        w.levelData.spawnCount = 0;
        return w;
    }

    static Actor crate(World w, int dx, int item) {
        Actor c = w.allocActor();
        // The crate is placed in lane 0, dx whole units right of Largo; for example, dx 30 adds 30
        // << 8 = 7680 to his x.
        c.spawnBeam(w.players[0].x + (dx << 8), 0, item, -1, -1, 0);
        return c;
    }

    // Walks right, jumping up and punching now and then, until the chapter ends or time runs out
    static void walkThrough(int time, boolean punch) {
        canvas.keyPressed(RIGHT);
        // Runs time / 256 rounds of 256 time units each; walkThrough(8000, ...) gives 31 rounds.
        // Each round presses Up to jump, after Fire when punch is set, and the loop stops early
        // once the mode leaves chapter play.
        for (int i = 0; i < time / 256 && GameFlow.mode == 0x02000000; i++) {
            if (punch) {
                press(FIRE);
            }
            press(UP);
            playFor(256);
        }
        canvas.keyReleased(RIGHT);
    }

    @Test
    public void chapterOneEndsAtItsRightEnd() {
        World w = (World) startChapter(1, true);
        walkThrough(8000, true);
        assertEquals(0x02000000, GameFlow.mode);
        assertTrue("the camera follows him", w.cameraX > 0);
        // The first 8000 time units are not enough to reach the end, and the further 20000 bring
        // him there.
        walkThrough(20000, true);
        assertEquals(0x10000000, GameFlow.mode);
        assertEquals(2, GameFlow.level);
    }

    @Test
    public void chapterSixEndsOnlyWhenEveryBombIsDisarmed() {
        World w = (World) startChapter(6, true);
        Largo largo = w.players[0];
        // Putting him at levelWidth would end the chapter at once if no bomb were left armed.
        largo.x = GameScreen.levelWidth;
        playFor(1000);
        assertEquals("bombs left behind", 0x02000000, GameFlow.mode);
        for (int i = 0; i < w.actors.length; i++) {
            Actor bomb = w.actors[i];
            // Largo is set 4 units left of each kind 13 actor in its lane and given 15 frames; a
            // punch then sets its params[0] to 1.
            if (bomb.active && bomb.kind == 13) {
                largo.x = bomb.x - (4 << 8);
                largo.lane = bomb.lane;
                frames(15);
                press(FIRE);
                assertEquals("disarmed", 1, bomb.params[0]);
            }
        }
        largo.x = GameScreen.levelWidth;
        playFor(1000);
        assertEquals(0x10000000, GameFlow.mode);
    }

    @Test
    public void heWalksJumpsOntoAPlatformDropsOffAndCrouches() {
        World w = ready(1);
        Largo largo = w.players[0];
        int x = largo.x;
        hold(RIGHT, 20);
        assertTrue(largo.x > x);
        press(UP);
        assertEquals("no platform above", 0, largo.lane);
        // At x 800 units there is a platform above lane 0, so Up lifts him to lane 1, and at 990
        // units ten frames of walking right take him off its end.
        largo.x = 800 << 8;
        press(UP);
        assertEquals(1, largo.lane);
        press(DOWN);
        assertEquals(0, largo.lane);
        canvas.keyPressed(DOWN);
        frames(1);
        assertTrue(largo.crouching);
        canvas.keyReleased(DOWN);
        frames(1);
        assertFalse(largo.crouching);
        largo.x = 990 << 8;
        largo.lane = 1;
        hold(RIGHT, 10);
        assertEquals("walked off its end", 0, largo.lane);
    }

    @Test
    public void aCrateBlocksHimAndAPunchBreaksItAndItsItemFalls() {
        World w = ready(1);
        Largo largo = w.players[0];
        Actor c = crate(w, 30, 0);
        hold(RIGHT, 60);
        // Blocked means the crate's x lies from 16 up to just under 20 units ahead of his x.
        assertTrue("blocked", largo.x + (16 << 8) <= c.x && largo.x + (20 << 8) > c.x);
        // Health is lowered to 3 so that collecting the crate's item can be seen refilling it to
        // maxHealth.
        w.health = 3;
        press(FIRE);
        assertFalse(c.active);
        hold(RIGHT, 40);
        assertEquals("took the health", w.maxHealth, w.health);
    }

    @Test
    public void bulletsHitHimButHeDucksTheHighOnes() {
        World w = ready(1);
        Largo largo = w.players[0];
        // Shots start 60 units ahead in lane 0, and 300 time units let each one reach him. With
        // true the shot hits him standing, and with false it hits him even while he crouches.
        w.allocActor().spawnShot(largo.x + (60 << 8), 0, true, 0, 0);
        playFor(300);
        assertEquals("a high shot hits him standing", w.maxHealth - 1, w.health);
        playFor(200);
        // Down stays held from here until after the low shot, so he crouches for both of the next
        // shots.
        canvas.keyPressed(DOWN);
        w.allocActor().spawnShot(largo.x + (60 << 8), 0, true, 0, 0);
        playFor(300);
        assertEquals("ducked", w.maxHealth - 1, w.health);
        w.allocActor().spawnShot(largo.x + (60 << 8), 0, false, 0, 0);
        playFor(300);
        canvas.keyReleased(DOWN);
        assertEquals("a low one hits him crouching", w.maxHealth - 2, w.health);
    }

    @Test
    public void aGrenadeExplodesHurtingHimAndBreakingCratesNearby() {
        World w = ready(1);
        Largo largo = w.players[0];
        w.allocActor().spawnGrenade(largo.x + (90 << 8), 0, false, 0, 0);
        Actor c = crate(w, 20, -1);
        playFor(250);
        assertTrue("smoke", w.smokeCount > 0);
        playFor(150);
        // The blast costs 2 health, against 1 for a shot or a walker.
        assertEquals(w.maxHealth - 2, w.health);
        assertFalse("the crate broke", c.active);
    }

    @Test
    public void aWalkerHurtsOnContactUnlessPunched() {
        World w = ready(1);
        Largo largo = w.players[0];
        w.allocActor().spawnWalker(largo.x + (80 << 8), 0, false, 0);
        playFor(200);
        assertEquals(w.maxHealth - 1, w.health);
        playFor(200);
        Actor walker = w.allocActor();
        walker.spawnWalker(largo.x + (60 << 8), 0, false, 0);
        // A walker 60 units ahead is within punch reach, so he knocks it out before it can touch
        // him.
        press(FIRE);
        assertFalse("knocked out in reach", walker.active);
        assertEquals(w.maxHealth - 1, w.health);
    }

    @Test
    public void anExtraLifeUpToThreeIsNotGivenAgainAfterARestart() {
        World w = ready(1);
        Largo largo = w.players[0];
        w.lives = 2;
        Actor c = crate(w, 20, 1);
        press(FIRE);
        hold(RIGHT, 40);
        // The item from a crate spawned with 1 raises lives from 2 to 3.
        assertEquals(3, w.lives);
        crate(w, 20, 3);
        press(FIRE);
        hold(RIGHT, 40);
        assertEquals("three at most", 3, w.lives);
        // No health costs a life and restarts the chapter, with Largo back at x 24 units.
        w.health = 0;
        playFor(1000);
        assertEquals("a life lost, the chapter restarted", 2, w.lives);
        assertEquals(24 << 8, w.players[0].x);
        playFor(400);
        // After the restart the same crate is rebuilt at the same x, and breaking it must leave no
        // kind 6 actor behind.
        w.initActors();
        w.players[0].x = largo.x;
        Actor again = w.allocActor();
        again.spawnBeam(c.x, 0, 1, -1, -1, 0);
        press(FIRE);
        frames(10);
        for (int i = 0; i < w.actors.length; i++) {
            assertFalse("no life item", w.actors[i].active && w.actors[i].kind == 6);
        }
    }

    @Test
    public void marchinisBoatMovesOnWhileLargoIsNotBusy() {
        World w = ready(3);
        Actor boat = w.allocActor();
        boat.spawnCarrier(200 << 8, 100, 3000, false);
        frames(20);
        assertTrue(boat.x > 200 << 8);
        // While his punch plays, the boat stays still for 8 frames.
        press(FIRE);
        int x = boat.x;
        frames(8);
        assertEquals("not while he punches", x, boat.x);
    }

    @Test
    public void theLastLifeLostEndsTheGame() {
        World w = ready(1);
        // With no lives left, running out of health sets gameOver, and 2000 more time units bring
        // back the title.
        w.lives = 0;
        w.health = 0;
        playFor(400);
        assertTrue(w.gameOver);
        playFor(2000);
        assertEquals(0x01000000, GameFlow.mode);
    }
}
