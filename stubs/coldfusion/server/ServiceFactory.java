// Stand-in for the host server: the server's services; the SAML service comes from the OSGi registry.
package coldfusion.server;

import coldfusion.osgi.services.SamlService;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ServiceFactory {

    private static BundleContext context;
    private static final SecurityService securityService = new SecurityService();
    private static final RuntimeService runtimeService = new RuntimeService();

    public static void setBundleContext(BundleContext bundleContext) {
        context = bundleContext;
    }

    public static SamlService getSamlService() {
        ServiceReference<?> reference = context.getServiceReference(SamlService.class.getName());
        return reference == null ? null : (SamlService) context.getService(reference);
    }

    public static SecurityService getSecurityService() {
        return securityService;
    }

    public static RuntimeService getRuntimeService() {
        return runtimeService;
    }

    public static GenericCache getCachingService(boolean check) {
        return GenericCacheFactory.getCache();
    }

    public static RuntimeService getSessionStorageService(boolean check) {
        return runtimeService;
    }
}
