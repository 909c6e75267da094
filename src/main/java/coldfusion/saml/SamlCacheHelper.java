/*
 * Keeps pending SAML request state (a RequestOptions keyed by request ID) in one of three stores,
 * chosen per service provider. The session scope is used when the SP's state store matches the
 * redis constant, the server object cache region "saml" when it matches the cache constant, and a
 * local Ehcache cache otherwise. updateCache, getCacheValue and removeCacheValue share that same
 * three-way dispatch on the lowercased state store. initSamlAuthCache must run before any
 * local-store path or createElement, because they use the static authCache it sets.
 */
package coldfusion.saml;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.SessionScope;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.NotificationScope;

public class SamlCacheHelper {

    private static final String AUTH_CACHE_NAME = "samlcache";
    /**
     * Shared by all callers. It is set on the first initSamlAuthCache call, and later calls skip
     * setup because of the null check.
     */
    private static CacheManager cacheMngr = null;
    /**
     * Must be non-null before the fallback branches or createElement run. It stays null when the
     * parsed configuration defines no cache named samlcache, and then no listener or sweeper is
     * started.
     */
    private static Cache authCache = null;

    public static void initSamlAuthCache(String rootDir) {
        // The configuration is read from rootDir/lib/auth-ehcache.xml. It is parsed on every call,
        // even when the manager already exists.
        String authConfigFile = rootDir + File.separatorChar + "lib" + File.separatorChar + "auth-ehcache.xml";
        Configuration cacheConfig = ConfigurationFactory.parseConfiguration(new File(authConfigFile));
        cacheConfig.setName("SamlCacheManager");
        if (cacheMngr == null) {
            // Reuses a manager already registered under the name SamlCacheManager before creating
            // one, so the same JVM does not build a second manager with that name.
            cacheMngr = CacheManager.getCacheManager(cacheConfig.getName());
            if (cacheMngr == null) {
                cacheMngr = new CacheManager(cacheConfig);
            }
            authCache = cacheMngr.getCache(AUTH_CACHE_NAME);
            if (authCache != null) {
                // Registered with NotificationScope.ALL. Every callback of this listener does
                // nothing.
                authCache.getCacheEventNotificationService().registerListener(new SamlCacheEventListener(),
                        NotificationScope.ALL);
                // Runs every second, starting at once, so expired pending requests are evicted
                // even if nothing reads them again.
                Runnable expiredRequestSweeper = new Runnable() {
                    public void run() {
                        authCache.evictExpiredElements();
                    }
                };

                final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                final ScheduledFuture<?> schedulerHandle = scheduler.scheduleAtFixedRate(expiredRequestSweeper, 0, 1,
                        TimeUnit.SECONDS);
                // On JVM shutdown this cancels the sweep, interrupting it if it is running, and
                // stops the thread. Any error is swallowed so it cannot disturb shutdown.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        try {
                            schedulerHandle.cancel(true);
                            scheduler.shutdownNow();
                        } catch (Throwable ignored) {
                        }

                    }
                });
            }
        }
    }

    /**
     * Stores value under key in the store selected by the SP. In the object cache and local paths,
     * the request's lifetime becomes the entry's idle and live timeout.
     */
    public static void updateCache(String key, RequestOptions value, SpConfiguration sp) {
        if (sp.getStateStore() != null && sp.getStateStore().toLowerCase().equals(SpConfiguration.STORE_REDIS)) {
            // Obtains the session storage service and checks a connection to the configured host
            // and port before the session is touched.
            checkSessionStorageModuleAccessibilty();

            AppHelper appHelper = FusionContext.getCurrent().getAppHelper();
            // Writing to the session store also requires that session management is on and that
            // the runtime's session storage is "redis"; otherwise a SessionManagementException is
            // thrown.
            if (!appHelper.isSessionManagmentEnabled()
                    || !ServiceFactory.getRuntimeService().getSessionStorage().equals("redis")) {
                throw new SessionManagementException();
            }

            SessionScope sessionScope = (SessionScope) FusionContext.getCurrent().hiddenScope.get("SESSION");

            // If there is no session scope, the value is not stored and no error is raised.
            if (sessionScope != null) {
                sessionScope.put(key, value);
            }
        } else if (sp.getStateStore() != null && sp.getStateStore().toLowerCase().equals(SpConfiguration.STORE_CACHE)) {
            checkCacheModuleAccessibilty();
            createCacheRegion();
            // Lifetime is passed for both timeout arguments. For example, a lifetime of 300 gives
            // 300 for each.
            CacheTagHelper.addToObjectCache(key, value, "saml", value.getLifetime(), value.getLifetime(), true);
        } else {
            // Default store. The element's timeouts come from createElement.
            authCache.put(createElement(key, value));
        }
    }

    /**
     * Returns null when the key is absent, the entry has expired or evicted, or no session scope
     * exists. Unlike updateCache, the session path here checks only that session management is
     * enabled.
     */
    public static RequestOptions getCacheValue(String key, SpConfiguration sp, String functionName) {
        if (sp.getStateStore() != null && sp.getStateStore().toLowerCase().equals(SpConfiguration.STORE_REDIS)) {
            checkSessionStorageModuleAccessibilty();

            AppHelper appHelper = FusionContext.getCurrent().getAppHelper();

            if (!appHelper.isSessionManagmentEnabled()) {
                throw new SessionManagementException();
            }

            SessionScope sessionScope = (SessionScope) FusionContext.getCurrent().hiddenScope.get("SESSION");

            if (sessionScope != null) {
                return (RequestOptions) sessionScope.get(key);
            }
        } else if (sp.getStateStore() != null && sp.getStateStore().toLowerCase().equals(SpConfiguration.STORE_CACHE)) {
            checkCacheModuleAccessibilty();
            createCacheRegion();
            // functionName is passed through to the cache helper unchanged.
            return (RequestOptions) CacheTagHelper.getFromCache(key, "OBJECT", functionName, "saml", true);
        } else {
            Element element = authCache.get(key);
            if (element != null) {
                return (RequestOptions) element.getObjectValue();
            }
        }
        return null;
    }

    /**
     * The session and object cache paths return true whether or not the key existed. The local
     * path returns Ehcache's result, which is true only if an element was removed. false is
     * returned only when the session path finds no session scope.
     */
    public static boolean removeCacheValue(String key, SpConfiguration sp, String functionName) {
        if (sp.getStateStore() != null && sp.getStateStore().toLowerCase().equals(SpConfiguration.STORE_REDIS)) {
            AppHelper appHelper = FusionContext.getCurrent().getAppHelper();
            if (!appHelper.isSessionManagmentEnabled()) {
                throw new SessionManagementException();
            }
            SessionScope sessionScope = (SessionScope) FusionContext.getCurrent().hiddenScope.get("SESSION");
            if (sessionScope != null) {
                sessionScope.remove(key);
                return true;
            }
        } else if (sp.getStateStore() != null && sp.getStateStore().toLowerCase().equals(SpConfiguration.STORE_CACHE)) {
            checkCacheModuleAccessibilty();
            createCacheRegion();
            CacheTagHelper.deleteFromObjectCache(key, true, functionName, "saml", true);
            return true;
        } else {
            return authCache.remove(key);
        }
        return false;
    }

    private static void checkCacheModuleAccessibilty() {
        // Called only for the effect of obtaining the caching service with true; the returned
        // service is discarded.
        ServiceFactory.getCachingService(true);
    }

    private static void checkSessionStorageModuleAccessibilty() {
        ServiceFactory.getSessionStorageService(true);
        String host = ServiceFactory.getRuntimeService().getSessionStorageHost();
        int port = ServiceFactory.getRuntimeService().getSessionStoragePort();
        boolean ssl = ServiceFactory.getRuntimeService().getSessionStorageSSLEnabled();
        boolean isCluster = ServiceFactory.getRuntimeService().getRedisSessionStorageCluster();
        // Connection settings come from the runtime service. No password is passed, and an empty
        // array is given for the final argument.
        ServiceFactory.getRuntimeService().verifySessionStorageConnection(host, port, null, isCluster, ssl,  new String[]{} );
    }

    private static void createCacheRegion() {
        // Creates the "saml" region as an OBJECT cache the first time it is needed. All object
        // cache calls above use that region.
        GenericCache cache = GenericCacheFactory.getCache();
        if (!cache.cacheExists("saml")) {
            cache.createCache("saml", "OBJECT", null, null);
        }
    }

    /**
     * Wraps a request as an Ehcache element whose timeouts follow its lifetime. A positive
     * lifetime sets both idle and live time to it, so 120 gives 120 and 120. A negative lifetime
     * copies the cache's configured seconds, narrowed from long to int. A lifetime of zero sets
     * neither.
     */
    public static Element createElement(String key, RequestOptions value) {
        Element element = new Element(key, value);
        CacheConfiguration config = authCache.getCacheConfiguration();
        if (value.getLifetime() > 0) {
            element.setTimeToIdle(value.getLifetime());
        } else if (value.getLifetime() < 0) {
            element.setTimeToIdle((int) config.getTimeToIdleSeconds());
        }
        if (value.getLifetime() > 0) {
            element.setTimeToLive(value.getLifetime());
        } else if (value.getLifetime() < 0) {
            element.setTimeToLive((int) config.getTimeToLiveSeconds());
        }
        // The element is marked eternal when both timeouts read zero. This happens with lifetime
        // 0, or with a negative lifetime when the cache configures 0 for both.
        if (element.getTimeToIdle() == 0 && element.getTimeToLive() == 0) {
            element.setEternal(true);
        }

        return element;
    }

    /**
     * Registered on the local cache. Every notification is ignored.
     */
    static class SamlCacheEventListener implements CacheEventListener {

        public void notifyElementEvicted(Ehcache cache, Element elementEvicted) {
            // do nothing
        }

        public void notifyElementExpired(Ehcache cache, Element elementExpired) {
            // do nothing
        }

        public void notifyElementRemoved(Ehcache cache, Element elementRemoved)
                throws CacheException {
                    // do nothing
        }

        public void notifyElementPut(Ehcache cache, Element elementPut) throws CacheException {
            // do nothing
        }

        public void notifyElementUpdated(Ehcache cache, Element elementUpdated) throws CacheException {
            // do nothing
        }

        public void notifyRemoveAll(Ehcache cache) {
            // do nothing
        }

        public void dispose() {
            // do nothing
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Always refuses cloning.
            throw new CloneNotSupportedException();
        }

    }

    /**
     * Thrown by the session paths when session management is off. In updateCache it is also thrown
     * when the session storage is not redis.
     */
    public static class SessionManagementException extends ApplicationException {

    }
}
