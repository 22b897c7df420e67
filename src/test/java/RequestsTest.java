/*
 * Checks the wire frames of the request builders by acting as the server end of a loopback
 * connection. The client is linked to a local listening socket, each builder is called once in a
 * fixed order, and the frames are read back in that same order from the accepted socket. Each
 * frame's 16-byte header is checked for its type and total length against a table of expected
 * types and body lengths, and one body is also decoded.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The request builders that no window command or game event calls (README, protocol
 * notes) each frame their fields after the 16-byte header and hand the frame to the client. */
public class RequestsTest {

    @Test
    public void eachRemainingBuilderFramesItsFields() throws Exception {
        // Port 0 lets the system pick a free port, a backlog of 1 is enough for the one client,
        // and binding to the loopback address keeps the socket local.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket peer = GameHarness.connectClient(server);
        try {
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // type, body length of each: strings are a 2-byte length and their bytes.
            Object[][] sent = {
                {218, 3}, {218, 7}, {218, 7}, {224, 0}, {207, 4}, {320, 6}, {323, 4}, {407, 0},
                {511, 6}, {806, 1}, {807, 4}, {813, 7}, {912, 3}, {1021, 2}, {1066, 11}, {1073, 4},
                {1092, 5}, {1216, 8}, {1256, 8}, {1264, 9}, {1266, 8}, {1271, 9}, {1310, 0},
                {1401, 2}, {1503, 0}, {1505, 4}, {1506, 2},
            };
            // Per the table, a second argument of 0 gives a 3-byte body, while 1 or 2 gives 7
            // bytes.
            Packet.sendCommand218(7, 0, 0, 0);
            Packet.sendCommand218(7, 1, 5, 0);
            Packet.sendCommand218(7, 2, 5, 6);
            Packet.sendCommand224();
            Packet.sendQueryResult(9, true);
            // Two one-character strings take 3 bytes each (a 2-byte length and the byte), which
            // makes the 6 expected.
            Packet.sendCommand320("a", "b");
            Packet.sendCommand323(1);
            Packet.sendCommand407();
            Packet.sendCommand511(1, 2);
            Packet.sendSetMode(1);
            Packet.sendCommand807(1);
            Packet.sendCommand813(1, "x");
            Packet.sendCommand912("x");
            Packet.sendPair(1, 2);
            Packet.sendCommand1066(1, 2, (byte) 3, 4, 5);
            Packet.sendCommand1073(1, "x");
            Packet.sendCommand1092(1, 2);
            Packet.sendCommand1216(1L);
            Packet.sendCommand1256("", 1, 2, 3);
            Packet.sendCommand1264(1L, 2);
            Packet.sendCommand1266(-1);
            Packet.sendCommand1271(1L, true);
            Packet.sendRequest1310();
            Packet.sendCommand1401(1, 2);
            Packet.sendRequestStatus();
            Packet.sendCommand1505(1);
            Packet.sendCommand1506("");
            // Frames are matched to rows by position, so the calls above and the rows of sent must
            // stay in the same order; readFully blocks until each whole header and body has
            // arrived.
            for (int i = 0; i < sent.length; i++) {
                byte[] header = new byte[16];
                in.readFully(header);
                assertEquals(sent[i][0], (int) GameUtils.readShort(header, 8));
                // The header's first int counts the header too, so 16 is taken off to get the body
                // length.
                assertEquals("body of " + sent[i][0], sent[i][1], GameUtils.readInt(header, 0) - 16);
                byte[] body = new byte[GameUtils.readInt(header, 0) - 16];
                in.readFully(body);
                // Index 20 is the sendCommand1266(-1) frame: its 8-byte body holds the int -1
                // sign-extended to a long.
                if (i == 20) {
                    assertEquals("1266 widens the id to a long", -1L, GameUtils.readLong(body, 0));
                }
            }
        } finally {
            // Runs whether or not an assertion failed: clears the running flag of the client's
            // network object, then closes the accepted socket and the listener.
            GameState.network.running = false;
            peer.close();
            server.close();
        }
    }
}
