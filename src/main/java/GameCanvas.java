/*
 * Supplies the full-screen canvas that forwards key, visibility and paint events to GameHost and
 * runs its own repaint loop. The loop repaints, waits for the paint to finish, then sleeps 40 ms,
 * until the host is finished, and skips repaints while paused. Painting shifts the renderer by a
 * centering offset, lets the host draw the current scene, then fills the bands around the
 * 128-pixel square play area with the border colour. hideNotify sets the host's paused flag and
 * showNotify clears it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    private GameHost engine;
    private int frameDelay = 40;
    protected static final Font font = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    private int offsetX, offsetY, borderColor;		
    
    protected GameCanvas(GameHost engine) {
        this.engine = engine;
    }
    
    protected void hideNotify() {
        engine.paused = true;
        engine.pause();
    }
    
    protected void showNotify() {
        if (engine.paused) {
            engine.paused = false;
            engine.resume();
        } else {
            // A showing with no pause before it recomputes the centering offsets from the canvas
            // size at that moment.
            setCentered(true, 16777215);
        }
    }
    
    protected void paint(Graphics g) {
        g.setFont(font);
        GraphicsRenderer renderer = engine.getRenderer();
        renderer.setGraphics(g);
        renderer.translate(offsetX, offsetY);
        engine.paint();
        if (offsetY > 0 || offsetX > 0) {
            // Undoing the shift and resetting the full clip lets the bands be drawn in screen
            // coordinates, even though TextRenderer.drawChars leaves a 128x128 clip behind.
            renderer.translate(-offsetX, -offsetY);
            renderer.setClip(0, 0, getWidth(), getHeight());
            renderer.setColor(borderColor);
        }
        if (offsetY > 0) {
            renderer.fillRect(0, 0, engine.getCanvas().getWidth(), offsetY);
            renderer.fillRect(0, 128+offsetY, engine.getCanvas().getWidth(), offsetY);	//DISPLAY_HEIGHT
        }
        if (offsetX > 0) {
            renderer.fillRect(0, offsetY, offsetX, 128);
            renderer.fillRect(offsetX+128, offsetY, offsetX, 128);
        }
    }
    
    protected void keyReleased(int keyCode) {
        engine.releaseKey(keyCode);
    }
    
    protected void keyPressed(int keyCode) {
        engine.pressKey(keyCode);
    }
    
    public void setCentered(boolean enabled, int rgb) {
        if (enabled) {
            // Example: a 176x208 screen gives offsetX 24 and offsetY 40; on a screen narrower than
            // 128 the offset goes negative and paint draws no side bands.
            offsetX = (getWidth()-128)/2;	//DISPLAY_WIDTH
            offsetY = (getHeight()-128)/2;	//DISPLAY_HEIGHT
            borderColor = rgb;
        } else {
            offsetX = 0;
            offsetY = 0;
        }
    }
    
    public void run() {
        while (!engine.finished) {
            if (!engine.paused) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(frameDelay);
            } catch (Exception ex) {
            }
        }
    }
}
