// Stand-in for the host server: the server's object cache.
package coldfusion.tagext.io.cache;

public class GenericCacheFactory {

    private static final GenericCache cache = new GenericCache();

    public static GenericCache getCache() {
        return cache;
    }
}
