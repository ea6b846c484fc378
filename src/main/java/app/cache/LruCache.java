package app.cache;

import host.CacheHost;

import java.util.LinkedHashMap;
import java.util.Map;

// 按访问顺序排列的缓存，超过 MAX 条时移除最久未使用的一项
public final class LruCache extends LinkedHashMap {

    private static final int MAX = 500;
    public final CacheHost host;

    public LruCache(CacheHost host) {
        // The third argument true orders entries by access, so the eldest entry is the least
        // recently used.
        super(MAX, 0.75f, true);
        this.host = host;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        // Returning true after an insert drops one eldest entry, so size never stays above MAX.
        return size() > MAX;
    }
}
