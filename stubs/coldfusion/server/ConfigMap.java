// Stand-in for the host server: a service's map of settings.
package coldfusion.server;

import java.util.HashMap;

public class ConfigMap extends HashMap<Object, Object> {

    public ConfigMap(ServiceBase service, String name) {
    }
}
