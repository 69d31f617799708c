/*
 * Checks the title sequence and the main menu through real key events and frames: the five items
 * of state 3 lead to Play, the options (4), help, about (12) and exit (17). Each test reaches the
 * menu with toMenu or startGame and reads MenuScreen and GameFlow state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTestBase {

    @Test
    public void startsWithCopyrightThenTitleThenMenu() {
        startGame();
        assertEquals(0x01000000, GameFlow.mode);
        // 30 frames reach state 13, 100 reach state 2 and 230 the menu in state 3.
        frames(30);
        assertEquals(13, GameFlow.menu.state);
        frames(70);
        assertEquals(2, GameFlow.menu.state);
        frames(130);
        assertEquals(3, GameFlow.menu.state);
        assertEquals(5, GameFlow.menu.menuItemsMax[3]);
    }

    @Test
    public void upDownSelectFireEntersRightSoftKeyGoesBack() {
        MenuScreen menu = toMenu();
        // Up wraps from the first item to the last, so Up and three Downs stop on Help; the left
        // soft key, held, enters it as state 20.
        press(UP);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        canvas.keyPressed(SOFT_LEFT);
        frames(40);
        assertEquals("Help", 20, menu.state);
        press(SOFT_RIGHT);
        frames(40);
        assertEquals(3, menu.state);
        press(UP);
        choose(0);
        assertEquals("Exit is the last item", 17, menu.state);
    }

    @Test
    public void soundOptionStopsAndStartsTheTitleTheme() {
        MenuScreen menu = toMenu();
        SoundManager.getInstance().playMusic("/TitleThemeSP");
        choose(1);
        assertEquals(4, menu.state);
        // With the first option selected, Fire turns sound off and stops the music; playMusic then
        // stays silent until Fire turns sound on again.
        press(FIRE);
        assertFalse(GameFlow.soundOn);
        assertFalse(SoundManager.getInstance().playing);
        SoundManager.getInstance().playMusic("/TitleThemeSP");
        assertFalse("no sound while off", SoundManager.getInstance().playing);
        press(FIRE);
        assertTrue(GameFlow.soundOn);
        assertTrue(SoundManager.getInstance().playing);
    }

    @Test
    public void resetProgressionAsksThenStoresChapterOne() {
        MenuScreen menu = toMenu();
        GameFlow.saveProgress(4);
        choose(1);
        choose(1);
        assertEquals(18, menu.state);
        // The right soft key answers No and keeps the saved chapter at 4; the second try confirms
        // with Fire and stores 1.
        press(SOFT_RIGHT);
        frames(40);
        assertEquals("No goes back", 4, menu.state);
        assertEquals(4, GameFlow.detectLevel());
        choose(1);
        press(FIRE);
        frames(1);
        assertEquals(3, menu.state);
        assertEquals(1, GameFlow.detectLevel());
    }

    // Holds Down until the page stops; its last line must then stand inside the visible area
    private static void scrollsToTheEnd(MenuScreen menu) {
        int bottom = GameCanvas.height - MenuScreen.menuBottom;
        assertTrue("a page longer than the screen", menu.helpH > bottom - MenuScreen.menuTop);
        int top = menu.subScroll;
        hold(DOWN, 400);
        // Scrolled fully down, menuTop + helpH + subScroll / 5 - 1 is the page's last row, which
        // must lie within three line heights above the view's bottom.
        int lastLine = MenuScreen.menuTop + menu.helpH + menu.subScroll / 5 - 1;
        assertTrue("scrolled", menu.subScroll < top);
        assertTrue("ends inside the view: " + lastLine, lastLine <= bottom && lastLine > bottom - 3 * menu.lineHeight);
        hold(UP, 400);
        assertEquals(top, menu.subScroll);
    }

    @Test
    public void helpPagesScrollToTheirEnd() {
        MenuScreen menu = toMenu();
        choose(2);
        choose(0);
        assertEquals(11, menu.state);
        scrollsToTheEnd(menu);
        press(SOFT_RIGHT);
        frames(40);
        choose(1);
        assertEquals(7, menu.state);
        scrollsToTheEnd(menu);
    }

    @Test
    public void aboutCreditsScroll() {
        MenuScreen menu = toMenu();
        choose(3);
        assertEquals(12, menu.state);
        scrollsToTheEnd(menu);
    }

    @Test
    public void exitAsksThenShowsTheSplashAndEnds() throws InterruptedException {
        MenuScreen menu = toMenu();
        choose(4);
        assertEquals(17, menu.state);
        press(FIRE);
        frames(1);
        assertEquals(16, menu.state);
        // The test waits 2100 ms of wall time and runs one frame; by then the emulator's launcher
        // must have replaced the game.
        Thread.sleep(2100);
        frames(1);
        assertTrue("the emulator's launcher took over", org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDlet.sGameMIDlet);
    }

    @Test
    public void playOffersContinueAndTheCheatAddsLevelAndGodMode() {
        startGame();
        GameFlow.saveProgress(1);
        MenuScreen menu = toMenu();
        choose(0);
        assertEquals("New Game only", 1, menu.menuItemsMax[5]);
        press(SOFT_RIGHT);
        frames(40);
        GameFlow.saveProgress(3);
        menu = toMenu();
        // Keys 51, 53, 51, 52 set cheatsEnabled, which widens the Play menu from one item to four.
        press(51);
        press(53);
        press(51);
        press(52);
        assertTrue(MenuScreen.cheatsEnabled);
        choose(0);
        assertEquals("Continue, New Game, level, god mode", 4, menu.menuItemsMax[5]);
        press(DOWN);
        press(DOWN);
        // Right on the level item gives 2; two Lefts end at 6, so the choice wraps past its low
        // end, and chapter 6 has levelCode 4.
        press(RIGHT);
        assertEquals(2, GameFlow.level);
        press(LEFT);
        press(LEFT);
        assertEquals(6, GameFlow.level);
        assertEquals(4, GameFlow.levelCode);
        press(DOWN);
        press(RIGHT);
        assertTrue(GameFlow.godMode);
        // The cheat flag is static, so it is cleared for the tests that follow.
        MenuScreen.cheatsEnabled = false;
    }
}
