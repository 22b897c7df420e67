/*
 * Checks, against the server stub, that a login installs a newer key table and stores its
 * downloads, and that a later install fetches only records whose revision changed. It also checks
 * that a bad table, an expired download or a refused download leaves the old table in place, shows
 * text 407 and still ends in state 6. The tests run in name order and share the one emulator's
 * static state, so each starts from where the one before left the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stand-in hands a newer key table at login and the client installs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataUpdateTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        GameHarness.start();
    }

    @AfterClass
    public static void stopServer() {
        GameHarness.server.stop();
    }

    /**
     * Loads the bytes the stub serves for a key, from a file named by the key in lowercase hex
     * (36566 gives "8ed6"), so stored records can be compared byte for byte.
     */
    private static byte[] stubData(int key) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/data", Integer.toHexString(key)));
    }

    /** A private field of the game's, readable. */
    private static Field field(Class<?> owner, String name) throws Exception {
        // Lets the tests read and set private static fields; they pass null as the object because
        // the fields are static.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The offset of a key's entry in a key file. */
    private static int entryOf(byte[] table, int key) {
        // Entries begin after a 30-byte header and two bytes for each key counted in table[2],
        // read unsigned, and each entry is 6 bytes with its key in the first two. With table[2] =
        // 3 the first entry is at 36 and the next at 42. The key must be in the table for the loop
        // to end.
        int entry = 30 + 2 * (table[2] & 255);
        while (GameUtils.readUnsignedShort(table, entry) != key) {
            entry += 6;
        }
        return entry;
    }

    @Test
    public void a_loginInstallsTheNewerTableAndStoresItsDownloads() throws Exception {
        // Taken before login so the install can be shown to raise the version by exactly one.
        int bundledVersion = ResourceStore.keyVersion;
        GameHarness.type(GameState.LOGIN_WINDOW, GameState.LOGIN_ACCOUNT, "updater");
        MenuBuilder.processCommand(GameState.COMMAND_LOGIN);
        GameHarness.waitForState(7);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.loadStep > 0; } });
        // The bar width is 200 while the install runs and -1 once the character window (state 6)
        // is reached.
        Field bar = field(GameState.class, "progressWidth");
        assertEquals("the bar shows from the install's start", 200, bar.getInt(null));
        GameHarness.waitForState(6);
        assertEquals(-1, bar.getInt(null));
        assertEquals(bundledVersion + 1, ResourceStore.keyVersion);
        assertEquals(96, GameState.loadStep);
        assertTrue(ResourceStore.pendingKeysCopy.contains(new Integer(GameServerStub.NEW_KEY)));
        assertTrue("the new key is stored in yj_res", ResourceStore.hasRecord(GameServerStub.NEW_KEY));
        // Record 1 of yj_res as stored (not the index in memory) names the new key's record.
        byte[] table = GameServerStub.keyTable();
        // Turns the entry's offset back into its position in the table: with table[2] = 3 and the
        // entry at 48, (48 - 36) / 6 gives slot 2.
        int slot = (entryOf(table, GameServerStub.NEW_KEY) - 30 - 2 * (table[2] & 255)) / 6;
        // The index keeps 4 bytes for each slot, with the record number in the second short;
        // record 1 is the index itself, so a stored key must name a record above 1.
        byte[] index = RecordStore.openRecordStore("yj_res", false).getRecord(1);
        assertTrue("the install's end wrote the index", GameUtils.readUnsignedShort(index, slot * 4 + 2) > 1);
        assertArrayEquals(stubData(GameServerStub.NEW_KEY), ResourceStore.loadBytes(GameServerStub.NEW_KEY));
        assertTrue(ResourceStore.hasRecord(36566));
        assertArrayEquals("type 1 is unpacked", stubData(36566), ResourceStore.loadBytes(36566));
    }

    @Test
    public void b_aStoredRecordWhoseRevisionMatchesIsKeptAcrossAnInstall() throws Exception {
        byte[] table = GameServerStub.keyTable();
        // Raises the last byte of the new key's entry, its revision, so the stored copy of that
        // key no longer matches while 36566 still does.
        table[entryOf(table, GameServerStub.NEW_KEY) + 5]++;
        // Starts an install straight from a table without a new login; the game passes through
        // state 7 and back to 6.
        ResourceStore.start(table);
        GameHarness.waitForState(7);
        GameHarness.waitForState(6);
        assertTrue("a changed revision is fetched again",
                ResourceStore.pendingKeysCopy.contains(new Integer(GameServerStub.NEW_KEY)));
        assertFalse("a matching revision is kept", ResourceStore.pendingKeysCopy.contains(new Integer(36566)));
        assertArrayEquals(stubData(36566), ResourceStore.loadBytes(36566));
    }

    @Test
    public void c_aFailedInstallShowsText407AndKeepsTheOldTable() throws Exception {
        int version = ResourceStore.keyVersion;
        // A three-byte table cannot hold the 30-byte header, so the install has to fail.
        ResourceStore.start(new byte[] {0, 99, 9});
        Thread.sleep(200);
        // Waits up to about 5 seconds for any queued -1009 packet to be taken, so the checks below
        // see the state after the failure was handled.
        for (int i = 0; i < 200 && NetworkClient.findReceived(-1009) != null; i++) {
            Thread.sleep(25);
        }
        assertEquals(25, GameState.loadStep);
        assertEquals(version, ResourceStore.keyVersion);
        assertTrue(ResourceStore.isAvailable(48329));
        Field message = field(MenuBuilder.class, "messageText");
        assertEquals(ResourceStore.texts[407], message.get(null));
        // Returning to state 6 leaves the next test at the character window.
        GameHarness.waitForState(6);
    }

    @Test
    public void d_anInstallDownloadThatExpiresFailsTheInstallAndKeepsTheOldTable() throws Exception {
        byte[] table = GameServerStub.keyTable();
        table[entryOf(table, GameServerStub.NEW_KEY) + 5]++;
        // A copy, so the check at the end compares against the old contents rather than against
        // whatever array the store holds then.
        byte[] old = ResourceStore.resourceTable.clone();
        Field message = field(MenuBuilder.class, "messageText");
        // Cleared so the check at the end passes only if this install sets the message.
        message.set(null, null);
        ResourceStore.start(table);
        GameHarness.waitForState(7);
        // Spins for at least 2 seconds waiting for step 52, where the download request is out.
        for (int i = 0; i < 2000 && GameState.loadStep != 52; i++) {
            Thread.sleep(1);
        }
        // The download's reply is held back and its request made older than the 120 s limit.
        synchronized (NetworkClient.receivedQueue) {
            assertEquals(52, GameState.loadStep);
            NetworkClient.removeReceivedOfType(102);
            for (int i = 0; i < 30; i += 3) {
                NetworkClient.slots[i + 2] = 0;
            }
        }
        GameHarness.waitForState(6);
        assertArrayEquals(old, ResourceStore.resourceTable);
        assertEquals(ResourceStore.texts[407], message.get(null));
    }

    @Test
    public void e_aRefusedInstallDownloadFailsTheInstallAndTheLoginGoesOn() throws Exception {
        // A key the stand-in lacks in place of NEW_KEY (the last extra key and its entry).
        byte[] table = GameServerStub.keyTable();
        // The key list starts at offset 3, so 1 + 2 * count is its last key: with 3 keys at 3, 5
        // and 7 it writes at 7. The entry is rewritten too so that the list and the entry agree.
        GameUtils.writeShort(table, 1 + 2 * (table[2] & 255), 24310);
        GameUtils.writeShort(table, entryOf(table, GameServerStub.NEW_KEY), 24310);
        byte[] old = ResourceStore.resourceTable.clone();
        Field message = field(MenuBuilder.class, "messageText");
        message.set(null, null);
        ResourceStore.start(table);
        GameHarness.waitForState(7);
        GameHarness.waitForState(6);
        assertArrayEquals(old, ResourceStore.resourceTable);
        assertEquals(ResourceStore.texts[407], message.get(null));
        assertEquals("the bar is gone", -1, field(GameState.class, "progressWidth").getInt(null));
    }
}
