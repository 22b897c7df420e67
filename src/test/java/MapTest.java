import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5, 6 and 7: the map after a pick, walking, a second player seen through the stand-in,
 * and talking to an NPC and challenging a monster. */
public class MapTest {
    private static GameServerStub server;

    @BeforeClass
    public static void enterTheMap() throws Exception {
        server = GameServerStub.start(0);
        File jad = File.createTempFile("game", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,GameMIDlet\nServer-URL: socket://127.0.0.1:" + server.getPort() + "\n");
        out.close();
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet",
            "--propertiesjad", jad.getPath()});
        waitUntil(new Check() { public boolean ok() { return MenuBuilder.currentScreen != null; } });
        type(GameState.LOGIN_WINDOW, GameState.LOGIN_ACCOUNT, "walker");
        MenuBuilder.processCommand(GameState.COMMAND_LOGIN);
        waitUntil(new Check() { public boolean ok() { return GameState.state == 6; } });
        type(GameState.CHARACTER_WINDOW, GameState.CHARACTER_NAME, "Walker");
        MenuBuilder.processCommand(GameState.COMMAND_CREATE_CHARACTER);
        waitUntil(new Check() { public boolean ok() { return GameState.characters.length == 1; } });
        MenuBuilder.processCommand(GameState.COMMAND_PICK_CHARACTER);
        waitUntil(new Check() { public boolean ok() { return GameUnit.findByOwner(2, 0) != null; } });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void type(int window, int field, String text) {
        Screen screen = MenuBuilder.findScreen(window);
        screen.setText(field + 22, text);
        if (screen.selected == field && TextInputBox.isActive()) {
            MenuBuilder.console.setText(text);
        }
    }

    interface Check {
        boolean ok();
    }

    private static void waitUntil(Check check) throws InterruptedException {
        for (int i = 0; i < 600 && !check.ok(); i++) {
            Thread.sleep(25);
        }
        assertTrue(check.ok());
    }

    @Test
    public void enteringShowsTheMapAndTheKeysAndATapWalkThePlayer() throws Exception {
        assertEquals(8, GameState.state);
        assertEquals(480, GameState.mapWidth);
        assertEquals(30 * 80, GameState.cellMap.length);
        assertEquals(1, GameUnit.findByOwner(1, 0).kind);
        assertEquals(4, GameUnit.findByOwner(2, 0).kind);
        // The placed object (kind bit 8) gets its shape's animation through the local -1008 op 18.
        final GameUnit crate = GameUnit.findByOwner(3, 0);
        assertEquals(256, crate.kind);
        waitUntil(new Check() { public boolean ok() { return crate.sprite != null && crate.sprite.animId == 16144; } });
        assertEquals("the view is centred on the player", GameState.player.x - 120, GameState.cameraX);

        final int x = GameState.player.x;
        GameMIDlet.gameScreen.keyPressed(GameMIDlet.gameScreen.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        waitUntil(new Check() { public boolean ok() { return GameState.player.x >= x + 16; } });
        GameMIDlet.gameScreen.keyReleased(GameMIDlet.gameScreen.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        assertTrue("the view follows", GameState.cameraX > 0);

        // A tap walks to the place tapped, a corner of its 16x8 cell.
        GameMIDlet.gameScreen.pointerPressed(40, 200);
        final int targetX = (40 + GameState.cameraX) & ~15;
        final int targetY = (200 + GameState.cameraY) & ~7;
        waitUntil(new Check() { public boolean ok() { return GameState.player.x == targetX && GameState.player.y == targetY; } });
    }

    @Test
    public void aSecondPlayerAppearsWalksAndHidesByTheSetting() throws Exception {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeUTF("t");
        b.writeUTF("1");
        b.writeUTF("p");
        b.writeShort(10);
        b.writeShort(32767);
        b.writeByte(5);
        b.write("other".getBytes());
        send(out, 2, body);
        b.writeUTF("Other");
        b.writeByte(1);
        b.writeByte(1);
        send(out, 108, body);
        long id = 0;
        while (id == 0) {
            byte[] frame = read(in);
            if (type(frame) == 108) {
                id = GameUtils.readLong(frame, 18);
            }
        }
        b.writeLong(id);
        b.writeByte(0);
        send(out, 109, body);
        final int owner = (int) id;
        waitUntil(new Check() { public boolean ok() { return GameUnit.findByOwner(owner, 0) != null; } });
        final GameUnit other = GameUnit.findByOwner(owner, 0);
        assertEquals(32, other.kind);
        assertEquals(0, other.visibility);
        // Its looks (no morph): the hat, mount and outfit slots of the default animation are filled.
        waitUntil(new Check() { public boolean ok() { return other.slotIds[4] != -1 && other.slotIds[5] != -1 && other.slotIds[6] != -1; } });

        // It walks: a 208 of the second player reaches this client as 233.
        b.writeInt(owner);
        b.writeShort(240);
        b.writeShort(200);
        b.writeByte(4);
        b.writeShort(0);
        send(out, 208, body);
        waitUntil(new Check() { public boolean ok() { return other.x == 240 && other.y == 200; } });

        // The setting that hides other players (flag bit 2) hides it.
        MenuBuilder.updateToggle(MenuBuilder.TOGGLE_FLAG, false, 2);
        waitUntil(new Check() { public boolean ok() { return other.visibility == 1; } });
        MenuBuilder.updateToggle(MenuBuilder.TOGGLE_FLAG, true, 2);
        waitUntil(new Check() { public boolean ok() { return other.visibility == 0; } });

        // This client's moves go out as 208 and reach the second player as 233.
        GameState2.sendPendingMove();
        for (byte[] frame = read(in); type(frame) != 233 || GameUtils.readInt(frame, 16) != GameState.player.ownerId; frame = read(in)) {
        }
        socket.close();
        waitUntil(new Check() { public boolean ok() { return GameUnit.findByOwner(owner, 0) == null; } });
    }

    @Test
    public void selectingAnNpcWalksThereAndTalksAndAMonsterAsksForABattle() throws Exception {
        GameState.dialogText = null;
        GameState2.onNodeClick(GameUnit.findByOwner(1, 0));
        waitUntil(new Check() { public boolean ok() { return GameState.dialogText != null; } });
        assertEquals("Guide: Welcome.", GameState.dialogText);
        assertTrue(Math.abs(GameState.player.x - GameUnit.findByOwner(1, 0).x) <= 4 * 16);

        GameMIDlet.gameScreen.pointerPressed(10, 10);
        waitUntil(new Check() { public boolean ok() { return GameState.dialogText == null; } });
        GameState2.onNodeClick(GameUnit.findByOwner(2, 0));
        waitUntil(new Check() { public boolean ok() { return GameState.dialogText != null; } });
        assertEquals("Slime!", GameState.dialogText);
    }

    private static void send(DataOutputStream out, int type, ByteArrayOutputStream body) throws Exception {
        byte[] header = new byte[16];
        GameUtils.writeInt(header, 0, 16 + body.size());
        GameUtils.writeShort(header, 8, type);
        out.write(header);
        body.writeTo(out);
        out.flush();
        body.reset();
    }

    private static byte[] read(DataInputStream in) throws Exception {
        int length = in.readInt();
        byte[] frame = new byte[length];
        GameUtils.writeInt(frame, 0, length);
        in.readFully(frame, 4, length - 4);
        return frame;
    }

    private static int type(byte[] frame) {
        return GameUtils.readShort(frame, 8);
    }
}
