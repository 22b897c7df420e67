import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** Resources load in the background through the event dispatcher. */
public class ResourceOnDemandTest {

    @BeforeClass
    public static void startServerAndMidletAndLogIn() throws Exception {
        GameHarness.start();
        GameHarness.login("loader");
    }

    @AfterClass
    public static void stopServer() {
        GameHarness.server.stop();
    }

    private static GameUnit unit(int ownerId) {
        GameUnit unit = new GameUnit();
        unit.ownerId = ownerId;
        unit.slot = 1;
        return unit;
    }

    /** A load event as GameUnit sends one for a unit's sprite (op 6). */
    private static void requestSprite(GameUnit unit, int key) {
        Packet packet = EventDispatcher.newPacket(true, key);
        packet.writeByte(6);
        packet.writeShort(unit.ownerId);
        packet.writeInt(unit.uid);
        packet.writeInt(key);
        packet.writeByte(0);
        packet.writeInt(0);
        EventDispatcher.enqueue(1, key, 0, packet.toBytes());
    }

    @Test
    public void aMissingAnimationIsFetchedAndEveryUnitWaitingForItGetsIt() throws Exception {
        int key = GameServerStub.ANIM_KEY;
        assertFalse(ResourceStore.isAvailable(key));
        GameUnit first = unit(7);
        GameUnit second = unit(8);
        GameUnit.objects = new GameUnit[] {first, second};
        requestSprite(first, key);
        requestSprite(second, key);
        for (int i = 0; i < 200 && (first.sprite == null || second.sprite == null); i++) {
            Thread.sleep(25);
        }
        assertNotNull(first.sprite);
        assertEquals(key, first.sprite.animId);
        assertEquals(key, second.sprite.animId);
        for (int i = 0; i < 100 && !ResourceStore.hasRecord(key); i++) {
            Thread.sleep(25);
        }
        assertTrue("its first read stored it in yj_res", ResourceStore.hasRecord(key));
    }

    @Test
    public void aPinnedCacheEntryIsStoredAndEvictedOnItsFirstRead() throws Exception {
        int key = 4394;
        byte[] data = ResourceStore.loadBytes(key);
        assertFalse("bundled, not stored", ResourceStore.hasRecord(key));
        ResourceStore.cacheData(key, data, 0, data.length, true);
        assertArrayEquals(data, ResourceStore.loadBytes(key));
        for (int i = 0; i < 100 && !ResourceStore.hasRecord(key); i++) {
            Thread.sleep(25);
        }
        assertTrue(ResourceStore.hasRecord(key));
        for (java.util.Enumeration keys = ResourceStore.cache.keys(); keys.hasMoreElements();) {
            assertTrue("the cache no longer holds it", (((Integer) keys.nextElement()).intValue() & 0xffff) != key);
        }
        assertArrayEquals(data, ResourceStore.loadBytes(key));
    }

    @Test
    public void lzmaDecoderUnpacksWhatTheXzPackagePacks() throws Exception {
        byte[] data = new byte[20000];
        Random random = new Random(5);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 700 < 350 ? 'a' + random.nextInt(6) : data[i - 350]);
        }
        LZMA2Options options = new LZMA2Options();
        options.setLcLp(2, 1);
        options.setPb(1);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        LZMAOutputStream out = new LZMAOutputStream(packed, options, data.length);
        out.write(data);
        out.close();
        assertArrayEquals(data, LzmaDecoder.decompress(packed.toByteArray()));
    }
}
