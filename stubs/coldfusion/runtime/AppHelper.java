// Stand-in for the host server: what the application's settings turn on.
package coldfusion.runtime;

public class AppHelper {

    private final ApplicationScope application;

    public AppHelper(ApplicationScope application) {
        this.application = application;
    }

    public boolean isSessionManagmentEnabled() {
        Object value = application == null ? null : application.getApplicationSettingsMap().get("SESSIONMANAGEMENT");
        return value != null && Cast._boolean(value);
    }
}
