/*
 * Tests main menu entries: settings saved across starts, high scores read from the save, scrolling
 * text screens, the new game question, and continue restoring a save. install() wipes every record
 * store and start() keeps them. mainMenu presses right once per entry, so entry 1 is new game, 2
 * settings, 3 high scores and 4 instructions, with help and about after that.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class MenuTest {
    /** From a start over what is stored to the main menu, with the cursor on an entry. */
    private static Play mainMenu(Play play, int entry) {
        // 22 frames for the title, then 5 (53) opens the main menu.
        play.frames(22);
        play.keys(53);
        for (int i = 0; i < entry; i++) {
            play.keys(-4);
        }
        return play;
    }

    @Test
    public void settingsToggleAndComeBackAtTheNextStart() throws Exception {
        Play play = mainMenu(Play.install(), 2);
        play.keys(-5);
        assertEquals(3, play.screen());
        play.keys(-4);
        assertFalse("right turns sound off", SoundManager.isSoundEnabled());
        play.keys(-2, -3);
        assertFalse("down picks vibration, left turns it off", SoundManager.isVibrationEnabled());
        play.keys(-5);
        assertTrue("select turns it on", SoundManager.isVibrationEnabled());
        play.keys(-2, -3, -1, -5);
        assertTrue("down stops at the last row; up and select turn sound on",
                SoundManager.isSoundEnabled() && !SoundManager.isVibrationEnabled());
        // Right turns sound off again, so both settings are off when the next engine reads them
        // from the store.
        play.keys(-4);
        Play.start();
        assertFalse("both come back from the GameEffect store",
                SoundManager.isSoundEnabled() || SoundManager.isVibrationEnabled());
        play.keys(-7);
        assertEquals("back returns to the main menu", 2, play.screen());
    }

    @Test
    public void highScoresShowTheSavedNetWorth() throws Exception {
        Play play = Play.newGame();
        play.data.player.gold = 4321;
        // saveGame writes the net worth that high scores later read back as highWorth. worth is
        // taken after the gold change.
        play.data.saveGame();
        int worth = play.data.player.totalValue();
        play = mainMenu(Play.start(), 3);
        play.keys(-5);
        assertEquals(4, play.screen());
        assertEquals(worth, play.data.highWorth);
    }

    @Test
    public void instructionsAndHelpScrollToTheirEndsAndAboutShows() throws Exception {
        Play play = mainMenu(Play.install(), 4);
        int[] screens = {5, 9};
        for (int i = 0; i < screens.length; i++) {
            play.keys(-5);
            assertEquals(screens[i], play.screen());
            MenuScreen text = (MenuScreen) play.scene();
            // Holding a key, not tapping it, scrolls on every frame held. Offsets run from 0 at
            // the top down to the negative getMaxScroll.
            play.engine.pressKey(-2);
            play.frames(200);
            play.engine.releaseKey(-2);
            assertTrue(text.getMaxScroll() < 0);
            assertEquals("holding down scrolls to the end and stops", text.getMaxScroll(), text.getScrollOffset());
            play.engine.pressKey(-1);
            play.frames(200);
            play.engine.releaseKey(-1);
            assertEquals("holding up scrolls back to the top and stops", 0, text.getScrollOffset());
            // Back (-7) returns to the main menu, then right moves to the next entry: help after
            // instructions, about after help.
            play.keys(-7, -4);
            assertEquals(2, play.screen());
        }
        play.keys(-5);
        assertEquals("about", 6, play.screen());
        play.keys(48);
        assertEquals(2, play.screen());
    }

    @Test
    public void newGameAsksAndNoKeepsTheSaveYesStartsAgain() throws Exception {
        Play play = Play.newGame();
        assertEquals("yes gives the two starting monsters", 2, play.data.player.units.length);
        assertEquals(9, play.data.player.units[0].index);
        play.data.player.gold = 999;
        play.data.saveGame();
        play = mainMenu(Play.start(), 1);
        // Declining the question leaves the save untouched, so gold 999 is still stored.
        play.keys(-5, -7, -5, 48);
        assertEquals("no closes the question", 2, play.screen());
        assertEquals("and keeps the save", 999, play.data.player.gold);
        // Two selects answer yes and start the story, screen 7, which reaches the game menu on its
        // own within 400 frames.
        play.keys(-5, -5);
        assertEquals("yes starts the story", 7, play.screen());
        play.frames(400);
        assertEquals("the story ends by itself in the game menu", 12, play.screen());
        assertEquals(2, play.data.player.units.length);
        // A fresh start resets the second monster to level2 1.
        assertEquals(1, play.data.player.units[1].level2);
    }

    @Test
    public void continueBringsBackTheSavedGame() throws Exception {
        Play play = Play.newGame();
        GameData data = play.data;
        // Item 3 is equipped on the second monster, which is then raised to level 7.
        data.player.items = new Entity[] {data.loader.loadItem(3)};
        data.player.units[1].itemIndex = 0;
        data.player.units[1].setLevel(7);
        data.player.gold = 1234;
        data.player.level = 5;
        data.saveGame();
        int tutorial = data.tutorial;
        short[] stats = (short[]) data.player.units[1].stats.clone();
        // Expected stats are the level-7 stats plus the item's, so continuing must apply the
        // equipped item again after loading.
        for (int s = 0; s < 5; s++) {
            stats[s] += data.player.items[0].stats[s];
        }

        play = Play.continueGame();
        assertEquals("continue opens the game menu", 12, play.screen());
        data = play.data;
        assertEquals(2, data.player.units.length);
        // slots[1] must refer to the same monster as units[1] once the save is loaded.
        assertEquals(data.player.units[1], data.player.slots[1]);
        assertEquals(7, data.player.units[1].level2);
        assertEquals(3, data.player.items[0].index);
        assertEquals("the equipped item's stats are added again", stats[0] + "," + stats[4],
                data.player.units[1].stats[0] + "," + data.player.units[1].stats[4]);
        assertEquals(1234, data.player.gold);
        assertEquals(5, data.player.level);
        assertEquals(tutorial, data.tutorial);
    }
}
