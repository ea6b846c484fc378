/*
 * Checks that the cache keeps at most 500 entries and, on overflow, evicts the entry used least
 * recently.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LruCacheTest {

    @Test
    @SuppressWarnings("unchecked")
    public void pastFiveHundredTheLeastRecentlyUsedEntryGoes() {
        LruCache cache = new LruCache(null);
        for (int i = 0; i < 500; i++) {
            cache.put(i, "v" + i);
        }
        // Reading key 0 makes key 1 the oldest, so the 501st put evicts key 1 instead of key 0.
        cache.get(0);
        cache.put(500, "v500");
        assertEquals(500, cache.size());
        assertTrue(cache.containsKey(0));
        assertFalse(cache.containsKey(1));
    }
}
