import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Drives an engine built the way GameMidlet builds it, one frame at a time: tick, then paint into
 * a screen-sized image, with the phone's key codes pressed and released in between.
 */
public class Play {
    public final GameSceneManager engine;
    public final GameData data;
    private final Image screen;

    private Play(GameSceneManager engine) throws Exception {
        this.engine = engine;
        engine.paused = true;
        Field state = GameSceneManager.class.getDeclaredField("gameState");
        state.setAccessible(true);
        data = (GameData) state.get(engine);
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
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return start();
    }

    /** Starts the game again over what is stored. */
    public static Play start() throws Exception {
        return new Play(new GameSceneManager((GameMidlet) MIDletBridge.getCurrentMIDlet(), (byte) 0,
                GameConstants.imageCount, (short) 7));
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            engine.tick();
            engine.getCanvas().paint(screen.getGraphics());
        }
    }

    public void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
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
