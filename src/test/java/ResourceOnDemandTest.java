/*
 * Exercises background resource loading against a running server. One test walks the player until
 * a unit that starts out of view gets its animation fetched and stored. Another pins bytes in the
 * resource cache and checks that they reach the store and leave the cache after one read. The last
 * checks the client's LZMA decoder against data packed by the XZ library. The first two share the
 * game session set up once for the class.
 */
import static org.junit.Assert.assertArrayEquals;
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
    public static void startServerAndMidletAndEnterTheMap() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("loader", "Loader");
        // Setup blocks until the unit with owner id 12 has arrived, since the first test reads it.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameUnit.findByOwner(12, 0) != null; } });
    }

    @AfterClass
    public static void stopServer() {
        GameHarness.server.stop();
    }

    @Test
    public void aUnitComingNearGetsItsAnimationFetchedAndShowsTheImageTheInstallBrought() throws Exception {
        final int key = GameServerStub.ANIM_KEY;
        final GameUnit wanderer = GameUnit.findByOwner(12, 0);
        // Before the walk the key is not available, which ties the fetch to the unit coming into
        // view.
        assertFalse("out of view, its animation is not fetched", ResourceStore.isAvailable(key));
        // A tap walks the player right, and the view with it.
        GameHarness.tap(230, 160);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return wanderer.sprite.animId == key; } });
        assertNotNull("its image: 36566, unpacked from what the install stored",
                GameState.images[ResourceStore.idOf(36566)]);
        // Storing the fetched resource can finish after the sprite has changed, so this waits for
        // the record instead of asserting it at once.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return ResourceStore.hasRecord(key); } });
    }

    @Test
    public void aPinnedCacheEntryIsStoredAndEvictedOnItsFirstRead() throws Exception {
        int key = 4394;
        byte[] data = ResourceStore.loadBytes(key);
        assertFalse("bundled, not stored", ResourceStore.hasRecord(key));
        // The last argument pins the entry, and loadBytes right after must return the same bytes
        // from the cache.
        ResourceStore.cacheData(key, data, 0, data.length, true);
        assertArrayEquals(data, ResourceStore.loadBytes(key));
        // Polls up to 100 times at 25 ms, about 2.5 s, for the background store to write the
        // record.
        for (int i = 0; i < 100 && !ResourceStore.hasRecord(key); i++) {
            Thread.sleep(25);
        }
        assertTrue(ResourceStore.hasRecord(key));
        // Cache keys hold the resource key in their low 16 bits, so masking each one with 0xffff
        // finds any entry left for 4394.
        for (java.util.Enumeration keys = ResourceStore.cache.keys(); keys.hasMoreElements();) {
            assertTrue("the cache no longer holds it", (((Integer) keys.nextElement()).intValue() & 0xffff) != key);
        }
        // After eviction the same bytes still load, now from the store.
        assertArrayEquals(data, ResourceStore.loadBytes(key));
    }

    @Test
    public void lzmaDecoderUnpacksWhatTheXzPackagePacks() throws Exception {
        byte[] data = new byte[20000];
        Random random = new Random(5);
        for (int i = 0; i < data.length; i++) {
            // Each 700-byte block is 350 random letters from a to f followed by a copy of those
            // 350 (byte 400 equals byte 50, for example), so the packer finds repeats at distance
            // 350.
            data[i] = (byte) (i % 700 < 350 ? 'a' + random.nextInt(6) : data[i - 350]);
        }
        LZMA2Options options = new LZMA2Options();
        // lc 2, lp 1 and pb 1 differ from the library defaults (3, 0, 2), so the test passes only
        // if the decoder takes them from the stream header.
        options.setLcLp(2, 1);
        options.setPb(1);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Passing the size writes the LZMA alone header with a known uncompressed size.
        LZMAOutputStream out = new LZMAOutputStream(packed, options, data.length);
        out.write(data);
        out.close();
        assertArrayEquals(data, LzmaDecoder.decompress(packed.toByteArray()));
    }
}
