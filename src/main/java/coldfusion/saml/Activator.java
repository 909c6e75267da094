package coldfusion.saml;

import coldfusion.osgi.services.SamlService;
import coldfusion.server.CFService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    private ServiceRegistration serviceReg;

    public Activator() {
    }

    /**
     * If creating or registering the service throws, the error is only printed, start still
     * returns normally and serviceReg stays null.
     */
    public void start(BundleContext context) {
        try {
            // Each bundle has its own Activator. Within a bundle each activator is free to register any number of services.
            serviceReg = context.registerService(SamlService.class.getName(),
                    new SAMLServiceImpl(CFService.getFile("neo-saml.xml"), CFService._rootdir), null);
        } catch (Throwable e) {
           e.printStackTrace();
        }
    }

    public void stop(BundleContext context) {
        // serviceReg is still null here if start failed.
        FelixUtil.stopBundle("saml", context, serviceReg);
    }

}
