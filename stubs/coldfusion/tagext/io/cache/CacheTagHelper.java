// Stand-in for the host server: puts, gets and deletes objects in a region of the object cache.
package coldfusion.tagext.io.cache;

import net.sf.ehcache.Element;

public class CacheTagHelper {

    public static void addToObjectCache(String key, Object value, String region, int timeToLive, int idleTime, boolean check) {
        Element element = new Element(key, value);
        element.setTimeToLive(timeToLive);
        element.setTimeToIdle(idleTime);
        GenericCacheFactory.getCache().region(region).put(element);
    }

    public static Object getFromCache(String key, String type, String functionName, String region, boolean check) {
        Element element = GenericCacheFactory.getCache().region(region).get(key);
        return element == null ? null : element.getObjectValue();
    }

    public static void deleteFromObjectCache(String key, boolean check, String functionName, String region, boolean exact) {
        GenericCacheFactory.getCache().region(region).remove(key);
    }
}
