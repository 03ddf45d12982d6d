/*
 * Checks the game's rules against worked numbers: stat and price formulas, damage with guard and
 * dodge, which units can be struck, shop stock bands, the save record's byte layout, stat bounds
 * after equipping, and text wrapping. Each test first sets up a game through a Play helper
 * (install, continueWith or newGame). It then sets fields on units, armies or game data directly
 * and reads the results back. Because of this, each check isolates one rule without playing
 * through menus.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class RulesTest {
    /**
     * Joins stats[0] to stats[4] with commas, so one string compares all five at once; index 4 is
     * hp, as the later asserts on stats[4] show.
     */
    private static String stats(Unit unit) {
        StringBuffer text = new StringBuffer();
        for (int s = 0; s < 5; s++) {
            text.append(s == 0 ? "" : ",").append(unit.stats[s]);
        }
        return text.toString();
    }

    @Test
    public void levelAndValueFormulas() throws Exception {
        Play.install();
        // The base stats drive both level checks. At level 1, 40/4=10, 20/4=5, 30/4=7 by integer
        // division and 8/4=2, while hp is 50*5=250. At level 25, 40*2.5=100 is capped to 99.
        Unit unit = new Unit((byte) 20, (byte) 0, (byte) -1, (byte) 1,
                new byte[] {40, 20, 30, 8, 50, 10}, (byte) 0, (byte) 16, (byte) 0, null, (byte) 0);
        unit.setLevel(1);
        assertEquals("a quarter of the base at level 1, hp five times", "10,5,7,2,250", stats(unit));
        unit.setLevel(25);
        assertEquals("two and a half times at level 25, capped at 99", "99,50,75,20,750", stats(unit));
        unit.setLevel(150);
        // level2 holds the capped level, while the level field is set separately below and acts as
        // the tier.
        assertEquals("level capped at 99, hp at 999", 99 + ":999", unit.level2 + ":" + unit.stats[4]);
        // At tier 3, hp at level 25 rises from the tier-1 value of 750 to 850.
        unit.level = 3;
        unit.setLevel(25);
        assertEquals("a higher tier grows hp faster", 850, unit.stats[4]);
        unit.level = 1;
        unit.setLevel(2);
        assertEquals("buying price", 200, unit.getValue(1));
        assertEquals("selling at half price", 100, unit.getValue(2));
        // Item value: the positive stats 2+3=5 plus a tenth of hp 50 give 10, and 10*300=3000. The
        // -4 adds nothing, and selling gives half.
        Entity item = new Entity((byte) 0, (byte) 1, new short[] {2, 3, -4, 0, 50}, (byte) 0);
        assertEquals("positive stats and a tenth of hp, times 300", 3000, item.getValue(1));
        assertEquals(1500, item.getValue(2));
    }

    @Test
    public void damageDodgeAndStrikes() throws Exception {
        Play play = Play.continueWith(new int[] {9, 9}, 1, 0, 0);
        Play.startBattle(play);
        Unit enemy = play.data.reserve.slots[0];
        // Zero defence keeps the dodge from cancelling these hits, so damage falls in a fixed
        // range.
        enemy.stats[1] = 0;
        enemy.health = 1000;
        assertFalse(enemy.takeDamage(30, (byte) 1, 10));
        int damage = 1000 - enemy.health;
        assertTrue("attack, three times the margin, up to 4, and 5 a level: " + damage,
                damage >= 125 && damage <= 129);
        assertEquals(-damage, enemy.lastDamage);
        // Bits 0x70 of state carry the hit display, and 64 marks a hit being shown.
        assertEquals("the hit shows", 64, enemy.state & 0x70);
        // Mode 3 guards, so the same blow lands at about half, 62 to 64 against 125 to 129.
        enemy.mode = 3;
        enemy.health = 1000;
        enemy.takeDamage(30, (byte) 1, 10);
        assertTrue("guard halves it", 1000 - enemy.health >= 62 && 1000 - enemy.health <= 64);
        enemy.stats[1] = 300;
        enemy.health = 1000;
        assertFalse(enemy.takeDamage(30, (byte) 1, 10));
        assertEquals("a defence of 300 always avoids the hit", 1000, enemy.health);
        enemy.stats[1] = 0;
        enemy.health = 1;
        // The timer is read before the fatal blow, so the assert can check the exact amount the
        // fall adds.
        int timer = play.data.timer;
        assertTrue("a fatal hit", enemy.takeDamage(30, (byte) 1, 10));
        assertEquals(-2, enemy.state);
        assertEquals("a fallen enemy adds to the timer", timer + enemy.getValue(1) / 20, play.data.timer);

        Unit ally = play.data.player.slots[0];
        Unit target = play.data.reserve.slots[1];
        ally.stats[0] = 400;
        ally.mode = 1;
        target.stats[1] = 0;
        target.health = 10000;
        target.mode = 1;
        // In the messages' order, state 64 is being hit, -2 fallen, -3 an item and -1 removed.
        // None of them may be struck.
        byte[] untouchable = {64, -2, -3, -1};
        for (int i = 0; i < untouchable.length; i++) {
            target.state = untouchable[i];
            assertFalse("no strike on a unit being hit, fallen, an item or removed", ally.attackEnemy(1));
            assertEquals(10000, target.health);
        }
        // State 16 allows a strike. blockedIndex then records the target's slot, 1.
        target.state = 16;
        assertTrue(ally.attackEnemy(1));
        assertEquals(1, ally.blockedIndex);
        assertTrue("a strong attacker always strikes with the dodge", ally.dodging);
        damage = 10000 - target.health;
        assertTrue("the dodge doubles the damage: " + damage, damage >= 3210 && damage <= 3218);
    }

    /** The lowest and highest tier in the shop's stock, monsters then items. */
    private static String tiers(GameData data) {
        // Kinds 27 and 38 must never be stocked, so each reserve monster is checked before the
        // tier ranges are read.
        for (int i = 0; i < data.reserve.units.length; i++) {
            Unit monster = data.reserve.units[i];
            assertTrue("no big ones in the shop", monster.kind != 27 && monster.kind != 38);
        }
        return Play.tiers(data.reserve.units) + " " + Play.tiers(data.reserve.items);
    }

    @Test
    public void shopBandsFollowWorthLevelAndTheExtension() throws Exception {
        GameData data = Play.install().data;
        ResourceLoader loader = data.loader;
        data.player.gold = 20000;
        data.player.level = 21;
        // Gold 20000 at battle 21 yields rank 14. Dropping both to zero yields 0, and gold 475000
        // alone yields 51.
        assertEquals("the larger of the worth band (3) and the level band (4)", 14, loader.getRank());
        data.player.gold = 0;
        data.player.level = 0;
        assertEquals(0, loader.getRank());
        data.player.gold = 475000;
        assertEquals(51, loader.getRank());
        loader.populateStage();
        assertEquals("band 12 is capped at 4 without the extension", "1..4 3..4", tiers(data));
        assertEquals("reserve monsters are level 1 below battle 4", 1, data.reserve.units[0].level2);
        // Mode 1 turns the extension on, which lifts the tier cap and bases reserve monster levels
        // on the player's battle.
        data.mode = 1;
        data.player.level = 30;
        loader.populateStage();
        assertEquals("with it, band 12 stocks tiers 9 to 12", "9..12 11..11", tiers(data));
        assertEquals("and monsters a level below the player's battle", 29, data.reserve.units[0].level2);
    }

    @Test
    public void saveRecordLayout() throws Exception {
        GameData data = Play.newGame().data;
        data.mode = 1;
        data.player.level = 12;
        data.player.state = 1;
        data.player.gold = 70000;
        data.tutorial = 5;
        // Two items and two monsters give a record of 14+2+8=24 bytes. Items sit at bytes 14 and
        // 15, and the second monster starts at 16+4=20.
        data.player.items = new Entity[] {data.loader.loadItem(4), data.loader.loadItem(6)};
        Unit monster = data.player.units[1];
        monster.setLevel(3);
        monster.speedBonus = 42;
        monster.itemIndex = 1;
        data.saveGame();
        byte[] record = RecordStoreHelper.readRecord("MonstersParadise_GAME", 1);
        assertEquals("14 header bytes, one per item, four per monster", 14 + 2 + 2 * 4, record.length);
        // Header bytes: 0 mode, 1 to 4 high worth, 5 battle, 6 state, 7 to 10 gold, 11 tutorial,
        // 12 and 13 the item and monster counts.
        assertEquals("mode, battle, state, tutorial, counts", "1 12 1 5 2 2",
                record[0] + " " + record[5] + " " + record[6] + " " + record[11] + " " + record[12] + " " + record[13]);
        int high = data.player.totalValue();
        assertEquals("the high worth is raised to the net worth", high,
                RecordStoreHelper.bytesToInt(record[1], record[2], record[3], record[4]));
        assertEquals(70000, RecordStoreHelper.bytesToInt(record[7], record[8], record[9], record[10]));
        assertEquals("items", "4 6", record[14] + " " + record[15]);
        assertEquals("monster: index, level, experience, item", "9 3 42 1",
                record[20] + " " + record[21] + " " + record[22] + " " + record[23]);
        // Zeroing gold drops the net worth, yet the saved high worth keeps its earlier peak.
        data.player.gold = 0;
        data.saveGame();
        record = RecordStoreHelper.readRecord("MonstersParadise_GAME", 1);
        assertEquals("the high worth never falls", high,
                RecordStoreHelper.bytesToInt(record[1], record[2], record[3], record[4]));
    }

    @Test
    public void equippedStatsStayWithinBounds() throws Exception {
        // Items 46, 47 and 37 are equipped through the key presses below. Unit 2 is reset to level
        // 1 so its stats[3] can reach the lower bound of 1.
        Play play = Play.continueWith(new int[] {9, 9, 9}, 99, 0, 0);
        Army player = play.data.player;
        player.items = new Entity[] {
            play.data.loader.loadItem(46), play.data.loader.loadItem(47), play.data.loader.loadItem(37)};
        player.units[2].setLevel(1);
        play.keys(-4, -4, -4, -5, -5, -4, -2, -4, -5, -1, -4, -2, -4, -5);
        String bounded = player.units[0].stats[4] + " " + player.units[1].stats[0] + " "
                + player.units[2].stats[3];
        assertEquals("hp stops at 999, others at 99 and at 1", "999 99 1", bounded);
        // Saving and continuing checks that the clamped values, not raw sums, are what come back.
        play.data.saveGame();
        play = Play.continueGame();
        player = play.data.player;
        assertEquals("and so they load", bounded, player.units[0].stats[4] + " "
                + player.units[1].stats[0] + " " + player.units[2].stats[3]);
    }

    @Test
    public void textWrapsAtSpacesNewlinesAndInLongWords() throws Exception {
        TextRenderer font = Play.install().data.font;
        // Three glyphs 7 wide sharing one column at each of the two joins give 21-2=19.
        assertEquals("glyphs 7 wide overlap by 1", 19, font.measureText("abc"));
        assertArrayEquals("a line breaks after its last space", new String[] {"ab ", "cd ef"},
                font.wrap("ab cd ef".toCharArray(), 30));
        char[] text = "ab\ncd".toCharArray();
        assertArrayEquals(new String[] {"ab ", "cd"}, font.wrap(text, 100));
        // wrap rewrites the newline in the array passed to it, so callers see their own text
        // changed.
        assertEquals("a newline becomes a space in the caller's text", ' ', text[2]);
        assertArrayEquals("a word longer than the line breaks inside it", new String[] {"abcde", "fg"},
                font.wrap("abcdefg".toCharArray(), 30));
        // A width of 5 is narrower than one 7-wide glyph, so each glyph takes a line by itself
        // rather than looping.
        assertArrayEquals("a glyph wider than the line stands alone", new String[] {"a", "b"},
                font.wrap("ab".toCharArray(), 5));
    }
}
