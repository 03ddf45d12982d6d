/*
 * Tests the extension download offered after winning battle 20. The game's fixed content address
 * is reached through the JVM's HTTP proxy properties, which each test points at a local port.
 * download() brings a saved game up to the offer, accepts it, and polls GameMenu's private stage
 * byte: 5 for the offer, 8 for success, 9 for failure. The cases are a full download from the
 * local content server, a body sent in two parts with a pause between, and a port where nothing
 * listens. After success, mode becomes 1 and battle 21 opens; after failure, neither changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import content.ContentServer;

@RunWith(HostRunner.class)
public class DownloadTest {
    /** The fixed address in ResourceLoader reaches this port of this machine, through the proxy. */
    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Wins battle 20 without the extension, then says yes to the offer and waits for the result. */
    private static Play download() throws Exception {
        Play play = Play.continueWith(new int[] {9, 9}, 99, 0, 0);
        // Level 19 makes battle 20 the newest. Winning it in mode 0, without the extension, brings
        // up the download offer.
        play.data.player.level = 19;
        Play.startBattle(play);
        play.enemiesFall();
        GameMenu menu = null;
        // menu is kept only while the game menu (12) is on screen. The loop ends once it is there
        // and the result has cleared, or after 300 frames.
        for (int i = 0; i < 300 && (menu == null || play.data.level != 0); i++) {
            play.frames(1);
            menu = play.screen() == 12 ? (GameMenu) play.scene() : null;
        }
        assertEquals("download now?", (byte) 5, Play.get(menu, "stage"));
        play.keys(-5);
        // The download proceeds while frames run. The loop sleeps 50 ms per frame, for about 10
        // seconds at most, and stops once stage reaches 8 or higher, meaning success or failure.
        for (int i = 0; i < 200 && ((Byte) Play.get(menu, "stage")).byteValue() < 8; i++) {
            Thread.sleep(50);
            play.frames(1);
        }
        return play;
    }

    @Test
    public void downloadFromTheContentStandInOpensTheExtension() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        HttpServer server = ContentServer.start(0, new File("stubs/content"));
        try {
            proxyTo(server.getAddress().getPort());
            Play play = download();
            GameMenu menu = (GameMenu) play.scene();
            assertEquals("download completed successfully", (byte) 8, Play.get(menu, "stage"));
            assertEquals(1, play.data.mode);
            // 0 (48) closes the result popup.
            play.keys(48);
            assertEquals("0 closes it", (byte) 0, Play.get(menu, "stage"));
            assertEquals("battle 21 opens, once", 20, play.data.player.level);
            // The popup's select opened the map; its pointer walks right to battle 21.
            for (int i = 0; i < 20; i++) {
                play.keys(-4);
            }
            play.keys(-5);
            // subState 2 is the map showing a stage's enemies, the same check startBattle makes.
            assertEquals("battle 21 shows its enemies", 2, menu.subState);
            // Resolving the first enemy's image through the renderer shows that its graphics now
            // come from the record the download wrote.
            assertEquals("drawn from the stored extension", 9 * 19,
                    play.engine.getRenderer().getImageWidth(play.data.reserve.slots[0].kind));
            // This much gold raises net worth into the top shop band. populateStage restocks, and
            // any unit above tier 4 shows the cap is gone.
            play.data.player.gold = 500000;
            play.data.loader.populateStage();
            int high = 0;
            for (int i = 0; i < play.data.reserve.units.length; i++) {
                high = Math.max(high, play.data.reserve.units[i].level);
            }
            assertTrue("the shop is no longer capped at stage 4", high > 4);
            play = Play.continueGame();
            // Joining both values into one string reports mode and level together if the check
            // fails.
            assertEquals("the save keeps it", 1 + " " + 20, play.data.mode + " " + play.data.player.level);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aBodyThatComesInTwoPartsIsStoredWhole() throws Exception {
        final byte[] file = Play.extension();
        // The headers promise the full length, but only 100 bytes are flushed before a 300 ms
        // pause, then the rest. A reader that kept just the first read would store a partial
        // record.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, file.length);
                OutputStream out = exchange.getResponseBody();
                out.write(file, 0, 100);
                out.flush();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                out.write(file, 100, file.length - 100);
                out.close();
            }
        });
        server.start();
        try {
            proxyTo(server.getAddress().getPort());
            Play play = download();
            assertEquals((byte) 8, Play.get(play.scene(), "stage"));
            // Record 1 of the store must equal the served file byte for byte.
            assertArrayEquals(file, RecordStoreHelper.readRecord("MonstersParadise_NETWORK", 1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadWithNothingListeningFailsAndTheGameGoesOn() throws Exception {
        // The socket is bound to a free port and closed at once, leaving a port with nothing
        // listening, so the connection fails.
        ServerSocket closed = new ServerSocket(0);
        proxyTo(closed.getLocalPort());
        closed.close();
        Play play = download();
        GameMenu menu = (GameMenu) play.scene();
        assertEquals("download fail", (byte) 9, Play.get(menu, "stage"));
        play.keys(48);
        assertEquals("0 closes it", (byte) 0, Play.get(menu, "stage"));
        assertEquals("no extension", 0, play.data.mode);
        // Level 19 means battle 20 is still the newest; nothing new opened.
        assertEquals("battle 20 stays the newest", 19, play.data.player.level);
    }
}
