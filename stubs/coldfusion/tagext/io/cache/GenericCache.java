// Stand-in for the host server: the server's object cache, its regions kept in Ehcache.
package coldfusion.tagext.io.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

public class GenericCache {

    private final CacheManager manager;

    GenericCache() {
        Configuration config = new Configuration();
        config.setName("ObjectCacheManager");
        config.setUpdateCheck(false);
        config.addDefaultCache(new CacheConfiguration("default", 10000));
        manager = new CacheManager(config);
    }

    public boolean cacheExists(String name) {
        return manager.cacheExists(name);
    }

    public synchronized void createCache(String name, String type, Object properties, Object listener) {
        if (!manager.cacheExists(name)) {
            manager.addCache(new Cache(new CacheConfiguration(name, 10000)));
        }
    }

    Cache region(String name) {
        return manager.getCache(name);
    }
}
