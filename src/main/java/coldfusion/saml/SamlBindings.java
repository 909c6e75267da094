package coldfusion.saml;

/**
 * The SAML 2.0 bindings a message can travel by. toString gives the binding's URI, as the library
 * settings expect it.
 */
public enum SamlBindings {
    REDIRECT("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"),
    POST("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");

    private final String uri;

    SamlBindings(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
