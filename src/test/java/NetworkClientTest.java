/*
 * Checks the frame format of one request and the receive path over a real loopback socket. A
 * ServerSocket on an ephemeral port accepts the NetworkClient's connection, reads the frame and
 * echoes it back. A frame is a 16-byte header followed by the body: total length int at 0, session
 * id int at 4, type short at 8, sequence short at 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** A request framed by a Packet builder goes out through NetworkClient and comes back in. */
public class NetworkClientTest {

    @Test
    public void requestIsFramedSentAndReadBackByTheReceiveLoop() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The constructor must open the connection itself, since accept below blocks on this
        // thread until it does.
        NetworkClient client = new NetworkClient("socket://127.0.0.1:" + server.getLocalPort());
        Socket peer = server.accept();
        // Packet's builders send through GameState.network, so the client must be installed before
        // sending.
        GameState.network = client;
        client.start();
        try {
            Packet.sessionId = 0x01020304L;
            // The 5-byte body is the byte 3 followed by the int 77, giving a total of 16 + 5 = 21.
            Packet.sendCommand220(77, 3);

            DataInputStream in = new DataInputStream(peer.getInputStream());
            byte[] frame = new byte[16 + 5];
            in.readFully(frame);
            assertEquals(21, GameUtils.readInt(frame, 0));
            assertEquals(0x01020304, GameUtils.readInt(frame, 4));
            assertEquals(220, GameUtils.readShort(frame, 8));
            assertEquals(0, GameUtils.readShort(frame, 10));
            assertEquals(3, frame[16]);
            assertEquals(77, GameUtils.readInt(frame, 17));

            // The peer sends the same frame back with a sequence of its own.
            GameUtils.writeShort(frame, 10, 9);
            OutputStream out = peer.getOutputStream();
            out.write(frame);
            out.flush();
            Packet received = null;
            // Polls the receive loop's queue at most 100 times, 20 ms apart.
            for (int i = 0; i < 100 && received == null; i++) {
                received = NetworkClient.findReceived(220);
                Thread.sleep(20);
            }
            assertNotNull(received);
            assertEquals(9, received.sequence);
            assertEquals(3, received.readByte());
            assertEquals(77, received.readInt());
        } finally {
            // Stops the loop and clears the static queue so that this frame cannot reach later
            // tests.
            client.running = false;
            peer.close();
            server.close();
            NetworkClient.receivedQueue.removeAllElements();
        }
    }
}
