// Stand-in for the host server: the application's settings and path.
package coldfusion.runtime;

import java.util.Map;

public class ApplicationScope {

    private final Map settings;
    private final String path;

    public ApplicationScope(Map settings, String path) {
        this.settings = settings;
        this.path = path;
    }

    public Map getApplicationSettingsMap() {
        return settings;
    }

    public String getApplicationPath() {
        return path;
    }
}
