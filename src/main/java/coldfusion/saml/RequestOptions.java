/*
 * Groups an identity-provider config string, a service-provider config string, a SamlState and an
 * int lifetime into one Serializable object. The fields are mutable through setters after
 * construction.
 */
package coldfusion.saml;

import java.io.Serializable;

public class RequestOptions implements Serializable {

    /**
     * Fixed at 1, so Java serialization treats every shape of this class as compatible unless the
     * value is changed along with the fields.
     */
    private static final long serialVersionUID = 1L;
    private int lifetime;
    /**
     * Writing this object through Java serialization also requires samlState to be null or
     * Serializable, or a NotSerializableException is thrown.
     */
    private SamlState samlState;
    private String idpConfig;
    private String spConfig;

    public RequestOptions(String idpConfig, String spConfig, SamlState samlState) {
        // Delegates to the four-argument constructor with a lifetime of 600.
        this(idpConfig, spConfig, samlState, 600);
    }

    public RequestOptions(String idpConfig, String spConfig, SamlState samlState, int lifetime) {
        this.idpConfig = idpConfig;
        this.spConfig = spConfig;
        this.samlState = samlState;
        this.lifetime = lifetime;
    }

    public int getLifetime() {
        return lifetime;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public String getIdpConfig() {
        return idpConfig;
    }

    public void setIdpConfig(String idpConfig) {
        this.idpConfig = idpConfig;
    }

    public String getSpConfig() {
        return spConfig;
    }

    public void setSpConfig(String spConfig) {
        this.spConfig = spConfig;
    }

    public SamlState getSamlState() {
        return samlState;
    }

    public void setSamlState(SamlState samlState) {
        this.samlState = samlState;
    }

}
