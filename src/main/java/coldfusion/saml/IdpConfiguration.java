/*
 * Holds the settings for one identity provider as a mutable bean. Each getter and setter reads or
 * writes one private field without validation, so nulls and empty strings pass straight through to
 * whatever reads them. The two constructors differ only in whether the fields start filled: the
 * twelve-argument form copies each argument into the field of the same role.
 */
package coldfusion.saml;

public class IdpConfiguration {
    /**
     * All of these start as null when the no-argument constructor is used. Metadata can be given
     * three ways (raw text, URL or file path), and nothing here picks one or requires exactly one
     * to be set.
     */
    private String entityId, description, ssoUrl, ssoBinding, sloUrl, sloBinding, logoutResponseUrl, signCertificate, metadataRaw, metadataUrl, metadataFilePath;
    private boolean signRequests = false;
    /**
     * Starts at 1d/24d, about 0.0417. Neither constructor takes this value, so only
     * setRefreshInterval changes it.
     */
    private double refreshInterval = 1d/24d;

    public IdpConfiguration() {}

    /**
     * Sets every field except refreshInterval, which keeps its default of 1d/24d.
     */
    public IdpConfiguration (String entityId, String description, String ssoUrl, String ssoBinding, String sloUrl, String sloBinding, String logoutResponseUrl,
            boolean signRequests, String signCertificate, String metadataRaw, String metadataUrl, String metadataFilePath) {
        this.entityId = entityId;
        this.description = description;
        this.ssoUrl = ssoUrl;
        this.ssoBinding = ssoBinding;
        this.sloUrl = sloUrl;
        this.sloBinding = sloBinding;
        this.logoutResponseUrl = logoutResponseUrl;
        this.signRequests = signRequests;
        this.signCertificate = signCertificate;
        this.metadataRaw = metadataRaw;
        this.metadataUrl = metadataUrl;
        this.metadataFilePath = metadataFilePath;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }

    public String getSsoBinding() {
        return ssoBinding;
    }

    public void setSsoBinding(String ssoBinding) {
        this.ssoBinding = ssoBinding;
    }

    public String getSloUrl() {
        return sloUrl;
    }

    public void setSloUrl(String sloUrl) {
        this.sloUrl = sloUrl;
    }

    public String getSloBinding() {
        return sloBinding;
    }

    public void setSloBinding(String sloBinding) {
        this.sloBinding = sloBinding;
    }

    public String getLogoutResponseUrl() {
        return logoutResponseUrl;
    }

    public void setLogoutResponseUrl(String logoutResponseUrl) {
        this.logoutResponseUrl = logoutResponseUrl;
    }

    public boolean isSignRequests() {
        return signRequests;
    }

    /**
     * Stores the flag only; whether a signCertificate is also present is not checked here.
     */
    public void setSignRequests(boolean signRequests) {
        this.signRequests = signRequests;
    }

    public String getSignCertificate() {
        return signCertificate;
    }

    public void setSignCertificate(String signCertificate) {
        this.signCertificate = signCertificate;
    }

    public String getMetadataRaw() {
        return metadataRaw;
    }

    public void setMetadataRaw(String metadataRaw) {
        this.metadataRaw = metadataRaw;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public void setMetadataUrl(String metadataUrl) {
        this.metadataUrl = metadataUrl;
    }

    public String getMetadataFilePath() {
        return metadataFilePath;
    }

    public void setMetadataFilePath(String metadataFilePath) {
        this.metadataFilePath = metadataFilePath;
    }

    public double getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Any double is accepted, including zero, negative values and NaN, so readers of
     * getRefreshInterval must check the range themselves.
     */
    public void setRefreshInterval(double refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
