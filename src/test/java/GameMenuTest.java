/*
 * Drives the game menu's tabs with key codes and checks what each tab changes on Army and
 * GameData. Right (-4) and left (-3) move between tabs, select (-5) enters or confirms, and 0 (48)
 * backs out or closes a popup. data.tutorial is a bit set: each tab's text sets its own bit the
 * first time it shows, so it appears once only. Private menu state such as the flags array and the
 * stage byte is read through Play.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class GameMenuTest {
    @Test
    public void playersStateAndEachTutorialOnceOnly() throws Exception {
        // newGame starts from a wiped install, so no tutorial bit is set yet.
        Play play = Play.newGame();
        GameMenu menu = (GameMenu) play.scene();
        play.frames(1);
        assertEquals(1, menu.tab);
        assertEquals("the player tab's text shows", 2, play.data.tutorial & 2);
        play.keys(-4);
        // While the text is showing, a key press only closes it, so the tab stays at 1.
        assertEquals("the first key only closes the text", 1, menu.tab);
        play.keys(-4);
        play.frames(1);
        assertEquals(2, menu.tab);
        // Opening tab 2 for the first time sets bit 4.
        assertEquals(4, play.data.tutorial & 4);
        play.keys(-3, -3);
        assertEquals(1, menu.tab);
        play.frames(1);
        play.keys(-4);
        // Both bits are now set, so a single right press moves straight to tab 2.
        assertEquals("a second visit shows no text", 2, menu.tab);
        // Net worth is gold plus getValue(1) of each monster. The test counts the first monster's
        // value twice, once for each of the two starting monsters.
        assertEquals("net worth is gold plus the monsters' values",
                play.data.player.gold + 2 * play.data.player.units[0].getValue(1),
                play.data.player.totalValue());
    }

    @Test
    public void monstersListScrollsAndRowsTurnToStats() throws Exception {
        // Five level-1 monsters, creatures 0 to 4, so the list holds more rows than it shows at
        // once.
        Play play = Play.continueWith(new int[] {0, 1, 2, 3, 4}, 1, 0, 0);
        GameMenu menu = (GameMenu) play.scene();
        Unit[] monsters = play.data.player.units;
        play.keys(-4, -5, -2, -2, -2, -2, -2);
        assertEquals(2, menu.tab);
        // Rows are 34 apart, starting at posY 30. After scrolling, monster 2 is the top row, so
        // monster 4 sits at 30 + 2 * 34 = 98.
        assertEquals("the list scrolls to the last three", 30, monsters[2].posY);
        assertEquals(30 + 2 * 34, monsters[4].posY);
        // flags holds one entry per monster: 1 shows that row's stat bars, 0 shows hp and exp.
        byte[] flags = (byte[]) Play.get(menu, "flags");
        play.keys(-4);
        assertEquals("right shows the row's stat bars", 1, flags[4]);
        play.keys(-3);
        assertEquals("left turns it back to hp and exp", 0, flags[4]);
    }

    @Test
    public void teamPlanSwapsASlotWithAMonsterOffTheTeam() throws Exception {
        Play play = Play.continueWith(new int[] {0, 1, 2, 3, 4}, 1, 0, 0);
        Unit[] before = (Unit[]) play.data.player.units.clone();
        // This key walk picks slot 1 and then the fifth monster, and the two trade places in
        // units.
        play.keys(-4, -4, -5, -4, -5, -2, -5);
        Army player = play.data.player;
        assertSame("the picked monster takes slot 1", before[4], player.units[1]);
        assertSame(before[1], player.units[4]);
        // slots mirrors the first four entries of units, and each teamColor equals its slot index.
        // A monster moved off the team gets -1.
        for (int i = 0; i < 4; i++) {
            assertSame("the team is the first four", player.units[i], player.slots[i]);
            assertEquals(i, player.slots[i].teamColor);
        }
        assertEquals(-1, before[1].teamColor);
        // Two presses of 0 back out, then select opens the team plan again.
        play.keys(48, 48, -5);
        assertTrue("opened again, the first slot alone is highlighted",
                player.slots[0].visible && !player.slots[1].visible);
    }

    @Test
    public void itemsEquipUnequipAndChange() throws Exception {
        Play play = Play.continueWith(new int[] {9, 9}, 5, 2, 0);
        Unit monster = play.data.player.units[0];
        Entity[] items = play.data.player.items;
        // base keeps the stats before any item. An equipped stat is base plus the item's value,
        // floored at 1. For example, base 3 with item -5 gives max(1, -2) = 1.
        short[] base = (short[]) monster.stats.clone();
        play.keys(-4, -4, -4, -5, -5);
        assertEquals("equip", 0, monster.itemIndex);
        for (int s = 0; s < 5; s++) {
            assertEquals(Math.max(1, base[s] + items[0].stats[s]), monster.stats[s]);
        }
        play.keys(-5);
        assertEquals("unequip", -1, monster.itemIndex);
        // After unequipping, stats 0 and 4 must return exactly to their base values.
        assertEquals(base[0] + "," + base[4], monster.stats[0] + "," + monster.stats[4]);
        play.keys(-5, -2, -4, -5);
        assertEquals("change", 1, monster.itemIndex);
        for (int s = 0; s < 5; s++) {
            assertEquals(Math.max(1, base[s] + items[1].stats[s]), monster.stats[s]);
        }
        // This walk goes to the shop and sells the equipped item. itemIndex falls back to -1 and
        // one item remains.
        play.keys(48, -4, -5, -2, -2, -2, -5, -2, -5, -5);
        assertEquals("selling the item takes it off", -1 + " " + 1, monster.itemIndex + " " + play.data.player.items.length);
        for (int s = 0; s < 5; s++) {
            assertEquals("and its stats with it", base[s], monster.stats[s]);
        }
    }

    @Test
    public void shopBuysAndSellsWithinGoldLimitsAndBands() throws Exception {
        // 150 gold is too little for the first offer, which brings up the not-enough-money popup,
        // stage 4.
        Play play = Play.continueWith(new int[] {9, 9}, 1, 0, 150);
        GameData data = play.data;
        GameMenu menu = (GameMenu) play.scene();
        play.keys(-3, -3, -5, -5);
        assertEquals(5, menu.tab);
        // Play.tiers reports the lowest and highest level in the stock, so "1..1" means tier 1
        // only.
        assertEquals("net worth below 2500 at battle 0 stocks tier 1", "1..1",
                Play.tiers(data.reserve.units));
        Unit offer = data.reserve.units[0];
        play.keys(-5);
        assertEquals("not enough money", (byte) 4, Play.get(menu, "stage"));
        play.keys(48);
        // Enough gold for every purchase that follows.
        data.player.gold = 100000;
        play.keys(-5, -5);
        assertEquals("buying pays the price shown", 100000 - offer.getValue(1), data.player.gold);
        assertEquals(offer.index, data.player.units[2].index);
        // Repeated selects keep buying until the team has seven monsters. The next attempt shows
        // the too-many popup, stage 2.
        play.keys(-5, -5, -5, -5, -5, -5, -5, -5, -5);
        assertEquals(7, data.player.units.length);
        assertEquals("too many monster!", (byte) 2, Play.get(menu, "stage"));
        // Re-entering the shop restocks for the new net worth, which is band 6, but tiers stop at
        // 4 while mode is 0.
        play.keys(48, 48, -5);
        assertEquals("worth over 95000 is band 6, capped at 4 without the extension", "1..4",
                Play.tiers(data.reserve.units));

        int gold = data.player.gold;
        // getValue(2) is the sell price and getValue(1) the buy price, as these assertions use
        // them.
        int price = data.player.units[0].getValue(2);
        play.keys(48, -2, -5, -5, -5);
        assertEquals("selling gives the sell price", gold + price, data.player.gold);
        assertEquals(6, data.player.units.length);

        // With 29 copies of item 0, one purchase reaches 30 items, and the next attempt shows the
        // too-many popup, stage 3.
        data.player.items = new Entity[29];
        for (int i = 0; i < 29; i++) {
            data.player.items[i] = data.loader.loadItem(0);
        }
        gold = data.player.gold;
        play.keys(48, -2, -2, -5);
        Entity item = data.reserve.items[0];
        play.keys(-5, -5);
        assertEquals(gold - item.getValue(1), data.player.gold);
        assertEquals(item.index, data.player.items[29].index);
        play.keys(-5);
        assertEquals("too many item!", (byte) 3, Play.get(menu, "stage"));
        gold = data.player.gold;
        play.keys(48, 48, -2, -2, -2, -5, -5, -5);
        // The item sold is one of the item 0 copies, so the gain is loadItem(0)'s sell price.
        assertEquals(gold + data.loader.loadItem(0).getValue(2), data.player.gold);
        assertEquals(29, data.player.items.length);
    }
}
