// Stand-in for the host server: stops a bundle's service.
package coldfusion.server.felix;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {

    public static void stopBundle(String name, BundleContext context, ServiceRegistration registration) {
        if (registration != null) {
            registration.unregister();
        }
    }
}
