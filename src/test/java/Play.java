import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;

/**
 * Drives an engine built the way GameMidlet builds it, one frame at a time: tick, then paint into
 * a screen-sized image, with the phone's key codes pressed and released in between.
 */
public class Play {
    public final GameSceneManager engine;
    public final GameData data;
    private final Image screen;

    /**
     * Paused so the engine's own loops stay idle and only frames() advances it.
     */
    private Play(GameSceneManager engine) throws Exception {
        this.engine = engine;
        engine.paused = true;
        Field state = GameSceneManager.class.getDeclaredField("gameState");
        state.setAccessible(true);
        data = (GameData) state.get(engine);
        // The canvas paints into an offscreen image of screen size, so paint runs just as it would
        // on the phone.
        screen = Image.createImage(engine.getCanvas().getWidth(), engine.getCanvas().getHeight());
    }

    /** The engine GameMidlet started in the host, paused by HostRunner. */
    public static Play booted() throws Exception {
        Object canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        Field engine = GameCanvas.class.getDeclaredField("engine");
        engine.setAccessible(true);
        return new Play((GameSceneManager) engine.get(canvas));
    }

    /** A first start on a phone with nothing stored yet. */
    public static Play install() throws Exception {
        // Deletes every store so the game sees a first start.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return start();
    }

    /** Starts the game again over what is stored. */
    public static Play start() throws Exception {
        // A new engine over the same MIDlet, leaving the one GameMidlet started paused.
        return new Play(new GameSceneManager((GameMidlet) MIDletBridge.getCurrentMIDlet(), (byte) 0,
                GameConstants.imageCount, (short) 7));
    }

    /** From a first start to the game menu: title, main menu, new game, yes, story, start. */
    public static Play newGame() throws Exception {
        Play play = install();
        play.frames(22);
        play.keys(53, -4, -5, -6, -6);
        return play;
    }

    /**
     * Saves a game with these creatures at this level, the first items and this much gold, starts
     * the game again and continues it: the game menu opens on the player tab, tutorials seen.
     */
    public static Play continueWith(int[] creatures, int level, int items, int gold) throws Exception {
        GameData data = Play.newGame().data;
        data.player.units = new Unit[creatures.length];
        for (int i = 0; i < creatures.length; i++) {
            data.player.units[i] = data.loader.loadUnit(creatures[i], level);
        }
        data.player.items = new Entity[items];
        for (int i = 0; i < items; i++) {
            data.player.items[i] = data.loader.loadItem(i);
        }
        data.player.gold = gold;
        // 127 sets the seven low bits, marking every tutorial seen.
        data.tutorial = 127;
        data.saveGame();
        return continueGame();
    }

    /** Starts the game again over what is stored and continues it: the game menu opens. */
    public static Play continueGame() throws Exception {
        Play play = start();
        play.frames(22);
        play.keys(53, -5);
        return play;
    }

    /** From the game menu: the world map, the newest stage's enemies, then its fight, loaded. */
    public static BattleScene startBattle(Play play) {
        // Tab 0 is the world map; left moves toward it from any tab.
        while (((GameMenu) play.scene()).tab != 0) {
            play.keys(-3);
        }
        play.keys(-5, -5);
        Assert.assertEquals("the map shows the stage's enemies", 2, ((GameMenu) play.scene()).subState);
        play.keys(-5);
        Assert.assertEquals(11, play.screen());
        play.frames(5);
        return (BattleScene) play.scene();
    }

    /** The enemies of the battle on screen fall at once, where the fight is not the job. */
    public void enemiesFall() {
        for (int i = 0; i < data.reserve.slots.length; i++) {
            if (data.reserve.slots[i] != null) {
                data.reserve.slots[i].health = 0;
            }
        }
    }

    /** The lowest and highest tier among these monsters or items. */
    public static String tiers(Entity[] stock) {
        // An empty stock gives "99..0".
        int low = 99, high = 0;
        for (int i = 0; i < stock.length; i++) {
            low = Math.min(low, stock[i].level);
            high = Math.max(high, stock[i].level);
        }
        return low + ".." + high;
    }

    /** The extension file that the content stand-in serves. */
    public static byte[] extension() throws Exception {
        return Files.readAllBytes(Paths.get("stubs/content/MonstersParadise/40.dat"));
    }

    /** Reads a private field of the game's. */
    public static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            engine.tick();
            engine.getCanvas().paint(screen.getGraphics());
        }
    }

    public void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            // Press and release come before one frame, so each code counts as a single tap.
            engine.pressKey(codes[i]);
            engine.releaseKey(codes[i]);
            frames(1);
        }
    }

    public int screen() {
        return engine.getScreenIndex();
    }

    public Scene scene() {
        return engine.screens[engine.screenIndex];
    }
}
