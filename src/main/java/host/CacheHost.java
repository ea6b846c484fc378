package host;

/** Owner of an {@link app.cache.LruCache}. */
public interface CacheHost {
}
