/*
 * Stage of a cached SAML exchange, used to decide whether an incoming message is accepted.
 */
package coldfusion.saml;

public enum SamlState {
    LOGIN_PENDING,
    /**
     * Marks a received logout request whose logout response is still to be sent.
     */
    LOGOUT_REQUEST_PROCESSING,
    LOGOUT_PENDING
}
