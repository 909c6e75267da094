/*
 * Shared state for the metadata providers: the IdP configuration, the last settings built, and
 * when they were built and last served. isValid tells a provider whether its cached settings are
 * still fresh.
 */
package coldfusion.saml.idp;

import coldfusion.saml.IdpConfiguration;

import com.onelogin.saml2.settings.Saml2Settings;

public class AbstractMetadataProvider {

    protected IdpConfiguration idpConfiguration;
    protected Saml2Settings samlSettings;
    protected double lastUpdated = -1;
    protected double lastFetched = -1;

    public AbstractMetadataProvider(IdpConfiguration idpConfiguration) {
        this.idpConfiguration = idpConfiguration;
    }

    public Saml2Settings getSamlSettings() {
        return samlSettings;
    }

    public void setSamlSettings(Saml2Settings samlSettings) {
        this.samlSettings = samlSettings;
    }

    public double getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(double lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public double getLastFetched() {
        return lastFetched;
    }

    public void setLastFetched(double lastFetched) {
        this.lastFetched = lastFetched;
    }

    /**
     * Fresh means built within the refresh interval, which is given in days. With 1 day the limit
     * is 86,400,000 ms, so settings built 90,000,000 ms ago are stale. A lastUpdated of -1 means
     * the settings were never built.
     */
    public boolean isValid(double refreshInterval) {

        double currentTime = System.currentTimeMillis();

        if (lastUpdated == -1 || currentTime - lastUpdated > getMillis(refreshInterval)) {
            return false;
        }
        return true;
    }

    // refresh interval is given in days
    private double getMillis(double refreshInterval) {
        return refreshInterval * 24 * 60 * 60 * 1000;
    }

}
