/*
 * Tests the battle screen end to end through Play. Each test saves a team with continueWith, walks
 * the map into a battle with startBattle, and then drives frames and phone key codes until the
 * outcome shows. The assertions read data.level for the result: 3 for a win, 4 for a loss and 5
 * for a retreat. Screen 11 is the battle and screen 12 is the game menu it returns to. Each test
 * first wipes and rebuilds the record stores through newGame, so no test depends on another's
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class BattleTest {
    /** Gives the ready monster its action every frame until the fight's result is shown. */
    private static void fight(Play play) {
        // The 3000-frame cap bounds the loop if the fight never ends. The loop stops as soon as
        // the screen leaves 11, whatever the result. Key 53 is the 5 key, which gives the selected
        // monster its action.
        for (int i = 0; i < 3000 && play.screen() == 11; i++) {
            play.keys(53);
        }
    }

    @Test
    public void winningTheNewestBattleRewardsOpensTheNextAndSaves() throws Exception {
        // Two copies of creature 9 at level 60, with no items and no gold. The experience check
        // below subtracts this same 60.
        Play play = Play.continueWith(new int[] {9, 9}, 60, 0, 0);
        Play.startBattle(play);
        fight(play);
        assertEquals(12, play.screen());
        assertEquals("you win", 3, play.data.level);
        GameMenu menu = (GameMenu) play.scene();
        // The game menu plays the result out over frames. The loop waits until exitTick is back at
        // zero and data.level is reset to 0, for at most 200 frames.
        for (int i = 0; i < 200 && (menu.exitTick != 0 || play.data.level != 0); i++) {
            play.frames(1);
        }
        Army player = play.data.player;
        // player.level counts the newest opened battle. It starts at 0, so one win moves it to 1.
        assertEquals("the win opens battle 2", 1, player.level);
        for (int i = 0; i < 2; i++) {
            // Experience shows either as a level rise above 60, each level weighted by 100, or as
            // speedBonus. For example, no level gain with speedBonus 7 gives 7 > 0.
            assertTrue("experience", player.units[i].speedBonus + 100 * (player.units[i].level2 - 60) > 0);
        }
        assertTrue(play.data.timer > 0);
        // Gold started at 0, so the whole balance is the income. For example, speed 2 and timer 40
        // must give 80.
        assertEquals("income is timer times the multiplier", play.data.speed * play.data.timer, player.gold);
        // Each drop either adds one item or raises speed by one from its start of 1. So 3 drops
        // made of 2 items and one raise give 2 + 2 - 1 = 3.
        assertEquals("each drop is an item or a higher multiplier", play.data.dropCount,
                player.items.length + play.data.speed - 1);
        play = Play.continueGame();
        assertEquals("the game was saved", 1, play.data.player.level);
    }

    @Test
    public void commandsPassAndRetreat() throws Exception {
        // Three monsters, so that after one acts and a second is passed to, a third is left to
        // test passing.
        Play play = Play.continueWith(new int[] {9, 9, 9}, 60, 0, 0);
        BattleScene battle = Play.startBattle(play);
        // selectedIndex stays negative until some monster is ready. The wait is capped at 300
        // frames.
        for (int i = 0; i < 300 && battle.selectedIndex < 0; i++) {
            play.frames(1);
        }
        int first = battle.selectedIndex;
        Unit monster = play.data.player.slots[first];
        Unit[] enemies = play.data.reserve.slots;
        // Enemy health is arranged so that the second enemy is the weakest living one: 500, then
        // 100, and every other enemy at 0, which means fallen.
        monster.stats[3] = 90;
        enemies[0].health = 500;
        enemies[1].health = 100;
        for (int i = 2; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].health = 0;
            }
        }
        // Down (-2) moves to guard, then 5 (53) gives the command.
        play.keys(-2, 53);
        assertEquals("down picks guard and 5 gives it", 3, monster.mode);
        assertEquals("a clever monster aims at the weakest living enemy", 1, monster.targetIndex);
        for (int i = 0; i < 300 && battle.selectedIndex < 0; i++) {
            play.frames(1);
        }
        // Waits, with no frame cap, until a monster other than the first reaches moveProgress 62.
        // This way more than one monster can be ready when 0 is pressed.
        while (play.data.player.slots[first == 0 ? 1 : 0].moveProgress < 62) {
            play.frames(1);
        }
        int ready = battle.selectedIndex;
        play.keys(48);
        assertTrue("0 passes to the next ready monster", battle.selectedIndex != ready);
        int passed = battle.selectedIndex;
        play.data.player.slots[ready].health = 0;
        // The three slot indices sum to 3, so 3 - ready - passed is the third monster. For
        // example, ready 0 and passed 2 leave slot 1. With ready fallen and the third set back to
        // 0 progress, 0 has nowhere to pass but back to the same monster.
        play.data.player.slots[3 - ready - passed].moveProgress = 0;
        play.keys(48);
        assertEquals("and not to a fallen one", passed, battle.selectedIndex);
        // The # key (35), then 5, picks retreat.
        play.keys(35, 53);
        assertEquals("# then 5 retreats", 5, play.data.level);
        play.frames(30);
        assertEquals(12, play.screen());
    }

    @Test
    public void aFallenTeamOrTheTimerLoses() throws Exception {
        // Level 1 monsters. The first round loses because the whole team falls, the second because
        // the timer runs out.
        Play play = Play.continueWith(new int[] {9, 9}, 1, 0, 0);
        for (int round = 0; round < 2; round++) {
            BattleScene battle = Play.startBattle(play);
            play.frames(30);
            if (round == 0) {
                play.data.player.slots[0].health = 0;
                play.data.player.slots[1].health = 0;
            } else {
                // Jumping tick to 1222 makes the timer run out within the next two frames, as the
                // assertion below expects.
                battle.tick = 1222;
            }
            play.frames(2);
            assertEquals("you lose", 4, play.data.level);
            play.frames(30);
            assertEquals(12, play.screen());
            // Waits, for at most 100 frames, until the result clears (level back to 0) before
            // checking that nothing was unlocked.
            for (int i = 0; i < 100 && play.data.level != 0; i++) {
                play.frames(1);
            }
            assertEquals("a loss opens nothing", 0, play.data.player.level);
        }
    }

    @Test
    public void hidingTheCanvasOpensTheInGameMenu() throws Exception {
        Play play = Play.continueWith(new int[] {9, 9}, 1, 0, 0);
        // hideNotify is the canvas callback for losing the display. Calling it directly opens the
        // in-game menu, screen 8, whether a battle is running or not.
        play.engine.getCanvas().hideNotify();
        assertEquals("in the game menu", 8, play.screen());
        play.keys(-5);
        assertEquals("resume game", 12, play.screen());

        BattleScene battle = Play.startBattle(play);
        play.frames(30);
        play.engine.getCanvas().hideNotify();
        assertEquals("in a battle", 8, play.screen());
        // Right then select opens settings. Later, right and select lead to the title, and left,
        // left and select there resumes the game.
        play.keys(-4, -5);
        assertEquals("settings", 3, play.screen());
        play.keys(-7);
        assertEquals("back to the in-game menu", 8, play.screen());
        play.keys(-4, -5);
        assertEquals("back to title", 2, play.screen());
        play.keys(-3, -3, -5);
        // assertSame shows the battle object itself was kept rather than rebuilt. Its tick still
        // rising after 10 frames shows it runs on.
        assertSame("resume game returns to the same battle", battle, play.scene());
        int tick = battle.tick;
        play.frames(10);
        assertTrue(battle.tick > tick);
    }

    @Test
    public void firstWinOfTheLastBattleShowsTheEnding() throws Exception {
        // Four copies of creature 20 at level 99, with mode 1 and the extension record stored, so
        // that battle 70 can be played.
        Play play = Play.continueWith(new int[] {20, 20, 20, 20}, 99, 0, 0);
        play.data.mode = 1;
        RecordStoreHelper.createStore("MonstersParadise_NETWORK");
        RecordStoreHelper.addRecord("MonstersParadise_NETWORK", Play.extension());
        for (int round = 0; round < 2; round++) {
            // Setting level 69 before each round makes battle 70 the newest both times. So the
            // second round is also a win of the last battle.
            play.data.player.level = 69;
            Play.startBattle(play);
            if (round == 0) {
                fight(play);
                assertEquals("the team wins battle 70", 3, play.data.level);
            } else {
                play.enemiesFall();
            }
            // Stops at the closing story (10) or once the result has cleared, for at most 300
            // frames.
            for (int i = 0; i < 300 && play.screen() != 10 && play.data.level != 0; i++) {
                play.frames(1);
            }
            if (round == 0) {
                assertEquals("the closing story", 10, play.screen());
                play.frames(400);
                assertEquals("then the title", 2, play.screen());
                play.keys(-5);
            } else {
                // The ending was already shown in round 0, so this win returns only to the game
                // menu.
                assertEquals("a second win stays in the game menu", 12, play.screen());
            }
        }
    }
}
