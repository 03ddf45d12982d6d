import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: boots the headless host with GameMidlet once per JVM and
 * pauses the engine that GameMidlet started. JUnit finds the tests on the class as compiled; each
 * runs on its twin loaded through the MIDlet's own class loader, so that it sees the game's
 * classes as the host loaded them (the host's instrumentation drops the annotations).
 */
public class HostRunner extends BlockJUnit4ClassRunner {
    private static MIDlet midlet;
    private final Class<?> twin;

    public HostRunner(Class<?> klass) throws InitializationError {
        super(klass);
        try {
            twin = reload(klass);
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /**
     * Synchronized and keyed on the static midlet, so the host boots once per JVM however many
     * test classes run.
     */
    private static synchronized Class<?> reload(Class<?> klass) throws Exception {
        if (midlet == null) {
            // Record stores kept in memory start empty for each JVM and leave nothing on disk.
            Headless.main(new String[] {"--rms", "memory", "GameMidlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
            // startApp runs on the host's own thread; its canvas shows once the engine starts.
            Object canvas = null;
            // Waits up to 200 * 50 ms, ten seconds, for the canvas to be shown.
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(50);
                canvas = Display.getDisplay(midlet).getCurrent();
            }
            // Both of the started engine's loops idle while it is paused; tests step it.
            Field engine = canvas.getClass().getDeclaredField("engine");
            engine.setAccessible(true);
            Field paused = engine.getType().getDeclaredField("paused");
            paused.setAccessible(true);
            paused.setBoolean(engine.get(canvas), true);
        }
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // Lets the MIDlet's loader find the test classes, so the twin resolves against the game as
        // the host loaded it.
        loader.addURL(klass.getProtectionDomain().getCodeSource().getLocation());
        // The tests reach the running MIDlet through the host's own bridge, not a copy of it.
        loader.disableClassPreporcessing("org.microemu.MIDletBridge");
        // The content stand-in runs outside the MIDlet, as the server it stands for does.
        loader.disableClassPreporcessing("content.ContentServer");
        loader.disableClassPreporcessing("com.sun.net.httpserver.HttpServer");
        loader.disableClassPreporcessing("com.sun.net.httpserver.HttpHandler");
        loader.disableClassPreporcessing("com.sun.net.httpserver.HttpExchange");
        return loader.loadClass(klass.getName());
    }

    protected Object createTest() throws Exception {
        // The test instance is the twin, not the class JUnit scanned.
        return twin.getConstructor().newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // Looked up by name because the twin has lost its annotations; test methods
                    // take no arguments.
                    twin.getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so JUnit reports the assertion failure
                    // itself.
                    throw e.getCause();
                }
            }
        };
    }
}
