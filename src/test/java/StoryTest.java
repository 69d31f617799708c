/*
 * Drives the game from the main menu into the story player and checks which scenes play, when the
 * text waits for a key, which chapter each story leads to, and how saved progress picks the story
 * that Continue plays. Each test first sets the saved chapter with GameFlow.saveProgress, returns
 * to the menu, and then goes through playFirstItem and readStory. It checks the result through
 * GameFlow.mode, GameFlow.story and GameFlow.screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class StoryTest extends GameTestBase {

    // From the main menu: Play, then the first item (New Game or Continue), until the story runs
    static StoryPlayer playFirstItem() {
        choose(0);
        press(FIRE);
        // Three frames are enough for the menu choice to switch the game into story mode.
        frames(3);
        assertEquals(0x10000000, GameFlow.mode);
        // The further 25 frames let the story start running before its player is handed back, so
        // callers can read its currentState at once.
        frames(25);
        return GameFlow.story;
    }

    // Reads the story with fire and Down held; the scenes shown, until a chapter starts
    static Vector readStory() {
        Vector scenes = new Vector();
        // Both keys stay held for the whole loop: Down moves past a box waiting for a key, as the
        // text test shows, and holding Fire keeps the story advancing.
        canvas.keyPressed(FIRE);
        canvas.keyPressed(DOWN);
        // Stops after 20000 frames at most, so a story that never ends fails the assertions
        // instead of hanging; each scene number is recorded once, in the order it first appears.
        for (int i = 0; i < 20000 && GameFlow.mode == 0x10000000; i++) {
            Integer scene = new Integer(GameFlow.story.currentState);
            if (!scenes.contains(scene)) {
                scenes.addElement(scene);
            }
            frames(1);
        }
        // Both keys are released so that later steps start with no key down.
        canvas.keyReleased(FIRE);
        canvas.keyReleased(DOWN);
        return scenes;
    }

    @Test
    public void newGamePlaysTheIntroAndChapterOneTitleThenChapterOne() {
        startGame();
        // Progress saved at chapter 1 makes the first menu item play the story from its opening
        // scene.
        GameFlow.saveProgress(1);
        toMenu();
        playFirstItem();
        Vector scenes = readStory();
        assertEquals("Paris first", new Integer(3), scenes.elementAt(0));
        assertTrue("then New York", scenes.indexOf(new Integer(8)) > 0);
        assertTrue("then the chapter title", scenes.indexOf(new Integer(102)) > scenes.indexOf(new Integer(8)));
        assertEquals(0x02000000, GameFlow.mode);
        assertTrue(GameFlow.screen instanceof World);
        assertEquals(1, GameFlow.screen.level);
    }

    @Test
    public void continuePlaysTheSavedChaptersStoryThenThatChapter() {
        startGame();
        GameFlow.saveProgress(4);
        toMenu();
        playFirstItem();
        // With progress 4, the first item starts at story state 400 rather than at the intro.
        assertEquals(400, GameFlow.story.currentState);
        readStory();
        assertEquals(0x04000000, GameFlow.mode);
        assertEquals(4, GameFlow.screen.level);
    }

    @Test
    public void textTypesOutWaitsWhenTheBoxIsFullAndASoftKeySkips() {
        startGame();
        GameFlow.saveProgress(1);
        toMenu();
        StoryPlayer story = playFirstItem();
        assertEquals(3, story.currentState);
        frames(3);
        assertFalse(story.textDone);
        assertFalse(story.waitingKey);
        // After 200 frames the box holds two lines and the player stops for a key, with text still
        // left to show.
        frames(200);
        assertTrue("two lines shown, two more to come", story.waitingKey);
        assertFalse(story.textDone);
        frames(50);
        assertTrue("still waiting", story.waitingKey);
        // One frame of Down clears the wait, and SOFT_RIGHT then skips the rest of the story
        // straight into chapter 1.
        hold(DOWN, 1);
        assertFalse(story.waitingKey);
        hold(SOFT_RIGHT, 1);
        assertEquals(0x02000000, GameFlow.mode);
        assertEquals(1, GameFlow.nextLevel);
    }

    @Test
    public void aFinishedChapterStoresProgressAndPlaysTheNextStory() {
        startGame();
        GameFlow.saveProgress(1);
        toMenu();
        playFirstItem();
        hold(SOFT_LEFT, 1);
        // nextStory[chapter] is the levelCode of the story that follows a finished chapter; for
        // example, finishing chapter 3 leads to story 7. Index 0 is unused.
        int[] nextStory = {0, 6, 2, 7, 8, 4, 5};
        for (int chapter = 1; chapter <= 6; chapter++) {
            assertEquals(chapter, GameFlow.screen.level);
            // 110 frames let the chapter get going before levelFinished is forced, and 60 more let
            // it hand over to the story.
            frames(110);
            GameFlow.screen.levelFinished = true;
            frames(60);
            assertEquals(0x10000000, GameFlow.mode);
            assertEquals(nextStory[chapter], GameFlow.levelCode);
            // Saved progress moves one chapter ahead each time and is capped at 6, so finishing
            // chapter 6 still leaves 6.
            assertEquals(Math.min(chapter + 1, 6), GameFlow.detectLevel());
            frames(25);
            hold(SOFT_LEFT, 1);
        }
        assertEquals("after the ending, the title", 0x01000000, GameFlow.mode);
        frames(15);
        assertEquals(2, GameFlow.menu.state);
    }

    @Test
    public void quittingFromPauseOrGameOverBringsBackTheTitleAndContinue() {
        startGame();
        GameFlow.saveProgress(3);
        toMenu();
        playFirstItem();
        hold(SOFT_LEFT, 1);
        assertEquals(0x02000000, GameFlow.mode);
        frames(110);
        // SOFT_RIGHT pauses the chapter, and SOFT_LEFT while paused quits to the title.
        press(SOFT_RIGHT);
        assertTrue(GameFlow.screen.paused);
        hold(SOFT_LEFT, 1);
        assertEquals(0x01000000, GameFlow.mode);
        frames(15);
        assertEquals(2, GameFlow.menu.state);
        frames(200);
        playFirstItem();
        assertEquals("Continue: chapter 3's story", 301, GameFlow.story.currentState);
        hold(SOFT_LEFT, 1);
        frames(110);
        GameFlow.screen.gameOver = true;
        frames(60);
        assertEquals(0x01000000, GameFlow.mode);
    }

    @Test
    public void theTitleThemeStartsAgainAfterAPause() {
        toMenu();
        // Pausing the app stops the music and marks the title theme as pending; the next frame
        // starts it again.
        GameMIDlet.sGameMIDlet.pauseApp();
        assertFalse(SoundManager.getInstance().playing);
        assertTrue(GameFlow.titleMusicPending);
        frames(1);
        assertTrue(SoundManager.getInstance().playing);
    }
}
