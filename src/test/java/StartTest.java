import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class StartTest {
    @Test
    public void splashTitleNewGameStoryGameMenuAndBattle() throws Exception {
        Play play = Play.booted();
        // Twenty-five frames outlast the splash.
        play.frames(25);
        assertEquals("the splash gives way to the title", 1, play.screen());
        // 53 is MIDP's KEY_NUM5, the 5 key.
        play.keys(53);
        assertEquals("a key opens the main menu", 2, play.screen());
        play.keys(-4, -5, -6);
        assertEquals("new game and yes start the story", 7, play.screen());
        play.keys(-6);
        assertEquals("start opens the game menu", 12, play.screen());
        // Each tab's tutorial text shows on its first visit, and a key closes it; then select opens
        // the map, shows the stage's enemies and starts the fight.
        play.frames(1);
        play.keys(-5, -3, -5, -5, -5, -5);
        assertEquals("the world map starts a battle", 11, play.screen());
        // Five frames load the battle; its help shows on the first battle, and a key closes it.
        play.frames(5);
        play.keys(53);
        play.frames(30);
        BattleScene battle = (BattleScene) play.scene();
        // A tick above zero shows the battle updated during the 30 frames.
        assertTrue("the fight runs", battle.tick > 0);
    }
}
