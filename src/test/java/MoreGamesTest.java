import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A .jad that names a games page adds its entry to the main menu
public class MoreGamesTest extends GameTestBase {
    static {
        // Set before the first startGame. Since the emulator launches once per JVM, this only
        // holds when this class starts it.
        jad = "src/test/resources/moregames.jad";
    }

    @Test
    public void theLabelledEntryAsksOpensThePageAndEnds() {
        MenuScreen menu = toMenu();
        // The games page adds a sixth item, fourth from the top.
        assertEquals(6, menu.menuItemsMax[3]);
        choose(4);
        assertEquals(14, menu.state);
        press(FIRE);
        assertTrue("the emulator's launcher took over", org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDlet.sGameMIDlet);
    }
}
