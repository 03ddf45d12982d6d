import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The GameHost class is the main class central to the entire game.  It
 * contains loops & loads the important renderers, and a list of screens.
 */
abstract public class GameHost implements Runnable {
    
    /** Index of the currently shown screen */
    protected byte screenIndex;
    
    /** List of screens that this class has control over */
    protected Scene[] screens;
    
    /** Game canvas that is used */
    private GameCanvas canvas;
    
    /** Renderer that manages all images */
    private GraphicsRenderer renderer;
    
    /** Random number pool for all classes */
    private static Random random;
    
    /** Interval in milliseconds, between frames */
    private int frameDelay = 40;
    
    /** The midlet that started this */
    private MIDlet midlet;
    
    /** Flags for shutdown and pause status of the program */
    protected boolean finished, paused;
    
    
    /**
     * Constructor which creates the renderer, canvas and sound manager.
     */
    public GameHost(MIDlet midlet, short imageCount, short soundCount) {
        this.midlet = midlet;
        renderer = new GraphicsRenderer(imageCount);
        canvas = new GameCanvas(this);
        new SoundManager(soundCount);
    }
    
    /**
     * Starts the threads running and shows the canvas.
     */
    public void start() {
        new Thread(this).start();
        new Thread(canvas).start();
        Display.getDisplay(midlet).setCurrent(canvas);
    }
    
    /**
     * Switches to the screen at this index; implemented by the concrete game.
     */
    public abstract void update(byte sceneIndex);
    
    /**
     * Calls up the pause method of the current screen.
     */
    protected synchronized void pause() {
        // Synchronized with tick, paint and the key handlers so the current screen never runs two
        // of these at once across the game and canvas threads.
        screens[screenIndex].pause();
    }
    
    /**
     * Calls up the resume method of the current screen.
     */
    protected synchronized void resume() {
	screens[screenIndex].resume();
    }
    
    /**
     * Calls the current screen to be painted with the renderer.
     */
    protected synchronized void paint() {
	screens[screenIndex].paint(renderer);
    }
    
    /**
     * Called when a key is released.
     *
     * @param keyCode Code of key that has been released.
     */
    protected synchronized void releaseKey(int keyCode) {
        screens[screenIndex].keyReleased(keyCode);
    }
    
    /**
     * Called when a key is pressed.  Directly calls up the
     * keyPressed method of the current Screen.
     *
     * @param keyCode Code of key that has been pressed.
     */
    protected synchronized void pressKey(int keyCode) {
        screens[screenIndex].keyPressed(keyCode);
    }
    
    /**
     * Called every frame of the game.  Calls up the current screen's update
     * method.
     */
    protected synchronized void tick() {
	screens[screenIndex].update();
    }

    /**
     * Sets the interval between frames in the game's current loop.
     *
     * @param delay Length of time between frames.
     */
    public void setFrameDelay(int delay) {
        frameDelay = delay;
    }
    
    /**
     * Main run() method for the game, also known as the "game loop."  This
     * will call the tick method every frame while not paused.
     */
    public void run() {
        // Each frame sleeps only for the time left of frameDelay, so a slow tick shortens the wait
        // rather than adding to it.
        long start;
        while (!finished) {
            start = System.currentTimeMillis();
            // While paused the loop keeps spinning at frame rate without ticking, so finished is
            // still checked.
            if (!paused) {
                tick();
                SoundManager.flashLights();
            }
	    	try {
                long time = System.currentTimeMillis()-start;
                if (time < frameDelay) {
                    Thread.sleep(frameDelay-time);
                }
            } catch (Exception ex) {
            }
	}
        // Reached only after stop sets finished, and it ends the MIDlet from the game thread.
        midlet.notifyDestroyed();
    }
    
    public GameCanvas getCanvas() {
        return canvas;
    }
    
    public GraphicsRenderer getRenderer() {
        return renderer;
    }
    
    public int getScreenIndex() {
        return screenIndex;
    }
    
    /**
     * Returns a random integer from zero up to one less than the value provided
     */
    public static int randomInt(int limit) {
        // The shared generator is created on first use and seeded from the clock.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int i = 0;
        // Drawing modulo limit+1 and rejecting 0 gives 1..limit, so minus one returns 0..limit-1;
        // for limit 3 the draw is 1..3 and the result 0..2.
        do {
            i = Math.abs(random.nextInt())%(limit+1);
        } while (i==0);
        return i-1;
    }
    
    public void stop() {
    	finished = true;
    }
}
