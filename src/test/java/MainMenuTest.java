/*
 * Walks from the title through the main menu. It checks that settings opens from the menu, that
 * both the right soft key (-7) and the last entry set engine.finished, and that running the
 * finished loop destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(HostRunner.class)
public class MainMenuTest {
    @Test
    public void walkEntriesThenExitEndsTheLoopAndTheMidlet() throws Exception {
        Play play = Play.install();
        // 22 frames bring the title up, then 5 (53) opens the main menu.
        play.frames(22);
        play.keys(53, -4, -4, -4, -3, -5);
        assertEquals("right three, left one and select open settings", 3, play.screen());
        play.keys(-7);
        assertEquals(2, play.screen());

        Play other = Play.start();
        other.frames(22);
        other.keys(53, -7);
        assertTrue("the right soft key ends the game", other.engine.finished);

        // "exit game" is the last of the eight entries, and the walk stops there.
        play.keys(-4, -4, -4, -4, -4, -4, -4, -4, -4, -5);
        assertTrue(play.engine.finished);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // finished is already set, so run() returns and leaves the MIDlet with no context.
        play.engine.run();
        assertNull("the game loop returns and the MIDlet is destroyed",
                MIDletBridge.getMIDletContext(midlet));
    }
}
