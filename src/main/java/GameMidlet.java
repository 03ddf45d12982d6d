/*
 * Launches the game on the first startApp only; the started flag stops later calls from building a
 * second manager.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private boolean started = false;
    
    public void startApp() {
        if (!started) {
            new GameSceneManager(this, (byte)0, GameConstants.imageCount, (short)7).start();
            started = true;
    	}
    }
    
    public void pauseApp(){
    }
    public void destroyApp(boolean unconditional){
    }
}
