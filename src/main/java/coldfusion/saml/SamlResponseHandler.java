package coldfusion.saml;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.saml.util.SignatureVerifier;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.servlet.ServletUtils;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles inbound SAML messages for one IdP/SP pair. Each message is matched to its outbound
 * request through the InResponseTo value, which is the key of the cached RequestOptions.
 */
public class SamlResponseHandler {

    private static final String INRESPONSETO = "InResponseTo";
    private static final String LOGIN_NAMEID = "NAMEID";
    private static final String LOGIN_NAMEID_FORMAT = "NAMEIDFORMAT";
    private static final String LOGIN_NAMEIDQUALIFIER = "NAMEIDQUALIFIER";
    private static final String LOGIN_NAMEIDSPQUALIFIER = "NAMEIDSPQUALIFIER";
    private static final String LOGIN_SESSIONINDEX = "SESSIONINDEX";
    private static final String LOGIN_AUTHENTICATED = "AUTHENTICATED";
    private static final String LOGIN_ATTRIBUTES = "ATTRIBUTES";
    private static final String LOGOUT_SUCCESS = "SUCCESSFULLOGOUT";
    private static final String RELAYSTATE = "RELAYSTATE";
    private static final String LOGOUT_PREFIX = "LOGOUT";
    private static final String SAML_REQUEST = "SAMLRequest";
    private static final String SAML_RESPONSE = "SAMLResponse";

    private RequestOptions requestOptions;
    private SamlAuth auth;
    private String id;    // based on RequestID
    private String idpName;
    private String spName;
    private SamlResponseValidator responseValidator;



    /**
     * getSp runs even when no key is found, so an unknown or invalid SP throws here. When the key
     * is missing or not cached, requestOptions stays null, and the later checks depend on that.
     */
    public SamlResponseHandler(boolean request, String idpName, String spName) {     // request true - LogoutRequest, false - LogoutResponse
        String key = getId(request);                   // "request" indicates logout request vs logout response
        SpConfiguration spConfig = getSp(spName);
        if(key != null) {
            this.id = key;
            requestOptions = SamlCacheHelper.getCacheValue(key, spConfig, "SAML Response");
        }
        this.idpName = idpName;
        this.spName = spName;
    }

    // Looks for SAMLResponse object and gets ID from there
    private String getId(boolean request) {
        HttpRequest httpRequest = ServletUtils.makeHttpRequest(FusionContext.getCurrent().getRequest());

        String text = null;
        try {
            // The XML is scanned as text rather than parsed. Only the first InResponseTo
            // occurrence counts, and its value is the text between the next pair of double quotes.
            // For example, `InResponseTo="id42"` yields "id42". Any exception while decoding or
            // scanning is caught and yields null.
            text = new String(Util.base64decoder(request ? httpRequest.getParameter(SAML_REQUEST) : httpRequest.getParameter(SAML_RESPONSE)), "UTF-8");
            int start = 0;
            int end = 0;
            String[] parts = text.split(INRESPONSETO);
            // No InResponseTo attribute means the message answers nothing we sent, so there is no
            // cache key.
            if (parts.length <= 1) {
                return null;
            }
            start = parts[1].indexOf("\"");
            int i;
            for (i = start+1; parts[1].charAt(i) != '\"'; i++) {
                // do nothing
            }
            end = i;
            return parts[1].substring(start+1, end);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the message is neither a login response nor a pending logout response.
     */
    public Map handleResponse() {

        Map map = null;
        // does basic check to make sure that there is an id in the cache/storage - all outbound messages are stored there, so if there is no id
        // we know the response was not sent initially by us
        checkReplayAttack();


        // LoginResponse and LogoutResponse both have state. SamlAuth processes both as a "Response". So, we will first check what state we were in,
        // and check whether we were initiating logout or login, and then we act accordingly

        if (isLoginResponse()) {
            map = handleLoginResponse();                  // based on the XML response we set the map
        } else if (isLogoutResponse()) {
            map = handleLogoutResponse();                 // based on the XML response we set the map
        }

        return map;
    }

    /**
     * Throws when IdP-initiated SSO is disallowed and no cached request matches the InResponseTo
     * id. This must run before any parsing or processing.
     */
    private void checkReplayAttack() {

        SpConfiguration spConfiguration = getSp(spName);
        if (!spConfiguration.isAllowIdpInitiatedSso() && requestOptions == null) {
            CFLogs.APPLICATION_LOG.warn(RB.getString(this, "ReplayAttack"));
            throw new SamlResponseException(RB.getString(this, "ReplayAttack"));
        }
    }

    /**
     * Creates responseValidator as a side effect. When IdP-initiated SSO is allowed, only the root
     * element decides the answer and the cached state is ignored.
     */
    private boolean isLoginResponse() {
        SpConfiguration spConfiguration = getSp(spName);
        responseValidator = new SamlResponseValidator();    // parses the SAMLResponse parameter
        // If AllowIdpInitiatedSso is on, we determine whether it is a LoginResponse based on the parse
        if (spConfiguration.isAllowIdpInitiatedSso()) {
            return responseValidator.isSamlLoginResponse();
        }
        // if AllowIdpInitiatedSso is off, then we created a LoginRequest based on the RequestOptions. At that
        // point we set the state of SamlState to LOGIN_PENDING. If that is the case, then we expect a LoginResponse
        if (requestOptions != null && requestOptions.getSamlState() == SamlState.LOGIN_PENDING) {
            return true;
        }
        return false;
    }

    private boolean isLogoutResponse() {
        if (requestOptions != null && requestOptions.getSamlState() == SamlState.LOGOUT_PENDING) {
            return true;
        }
        return false;
    }

    /**
     * An id-less, IdP-initiated response is accepted only when the SP allows it. A response with
     * an id must match a cached LOGIN_PENDING entry.
     */
    public Map handleLoginResponse() {
        Map map = new HashMap();
        FusionContext fc = FusionContext.getCurrent();
        // get the SPConfiguration
        SpConfiguration spConfiguration =  getSp(spName);

        // Creating the auth object, as that is the first step towards performing any SAML operations.
        auth = createAuth(getSettings(), fc.getRequest(), fc.getResponse(), this.requestOptions, spConfiguration);
        String exceptionMessage = null;
        if (auth != null) {
            try {
                // Exceptions thrown in this try, including these two, reach the Throwable branch
                // below. That branch removes the cache entry, logs the exception and rethrows it
                // wrapped.
                if (this.id == null && !spConfiguration.isAllowIdpInitiatedSso()) {         // if no id is fetched, then it was IDP initiated and it's a replay attack
                    throw new SamlResponseException(RB.getString(this, "InvalidResponseID"));
                }
                if ((id != null
                        && requestOptions == null)
                        || (id != null
                        && requestOptions != null
                        && requestOptions.getSamlState() != SamlState.LOGIN_PENDING)
                ) {      // the cached request state has expired or is not a pending login
                    throw new SamlResponseException(RB.getString(this, "LifetimeExpired"));
                }

                // Will internally perform checks on the current response, such as window time duration, signature validation
                auth.processResponse();
                // Only the first error code is examined. Any code other than these two leaves
                // exceptionMessage null, and the method then returns null.
                if (auth.getErrors().size() > 0) {
                    if (StringUtils.equals(auth.getErrors().get(0), "invalid_response")) {
                        exceptionMessage = auth.getLastErrorReason();
                    }
                    else if (StringUtils.equals(auth.getErrors().get(0), "invalid_binding")) {
                        exceptionMessage = RB.getString(this, "InvalidBinding");
                    }
                } else {
                    // Remove id from cache as we have now serviced the request
                    SamlCacheHelper.removeCacheValue(id, getSp(spName), "SAML Login");
                    // Populate attributes and put them in the result map
                    map.put(LOGIN_NAMEID, auth.getNameId());
                    map.put(LOGIN_NAMEID_FORMAT, auth.getNameIdFormat());
                    map.put(LOGIN_NAMEIDQUALIFIER, auth.getNameIdNameQualifier());
                    map.put(LOGIN_NAMEIDSPQUALIFIER, auth.getNameIdSPNameQualifier());
                    map.put(LOGIN_SESSIONINDEX, auth.getSessionIndex());
                    map.put(LOGIN_AUTHENTICATED, auth.isAuthenticated());
                    map.put(LOGIN_ATTRIBUTES, auth.getAttributes());
                    map.put(RELAYSTATE, fc.getRequest().getParameter("RelayState"));
                    return map;
                }
            } catch (SamlAuth.XXEException e1) {
                throw e1;
            } catch (SettingsException s) {
                throw new SamlResponseException(s.getLocalizedMessage());
            } catch (Throwable e) {
                // On any other failure, remove the id from cache
                SamlCacheHelper.removeCacheValue(id, getSp(spName), "SAML Login");
                CFLogs.APPLICATION_LOG.error(e.getLocalizedMessage(), e);
                throw new SamlResponseException(e.getLocalizedMessage(), e);
            }
            // Thrown after the try so that these messages bypass the Throwable branch, which would
            // log them, clear the cache entry and wrap them.
            if (exceptionMessage != null) {
                throw new SamlResponseException(exceptionMessage);
            }
        }
        return null;
    }

    public Map handleLogoutResponse() {
        Map map = new HashMap();
        FusionContext fc = FusionContext.getCurrent();
        HttpRequest httpRequest = ServletUtils.makeHttpRequest(fc.getRequest());
        String paramResponse = httpRequest.getParameter(SAML_RESPONSE);
        if (paramResponse != null) {
            Saml2Settings settings = getSettings();

            if (settings.getWantMessagesSigned()) {
                boolean signatureValid;
                try {
                    signatureValid = new SignatureVerifier().validateLogoutSignature(settings);
                } catch (Throwable t) {
                    throw new SamlResponseException(t.getMessage(), t);
                }
                if (!signatureValid) {
                    throw new SamlResponseException(RB.getString(this, "InvalidLogoutSignature"));
                }
            }

            // The signature, when required, has been checked above and a failing one refused
            settings.setWantMessagesSigned(false);

            auth = createAuth(settings, fc.getRequest(), fc.getResponse(), this.requestOptions, getSp(spName));
            if (auth != null) {
                // A logout response has no IdP-initiated path, so an InResponseTo id is always
                // required.
                if (id == null) {
                    throw new SamlResponseException(RB.getString(this, "InvalidResponseID"));
                }
                if ((id != null
                        && requestOptions == null)
                        || (id != null
                        && requestOptions != null
                        && requestOptions.getSamlState() != SamlState.LOGOUT_PENDING)
                ) {      // the cached request state has expired or is not a pending logout
                    throw new SamlResponseException(RB.getString(this, "LifetimeExpired"));
                }
                try {
                    // The id is parsed again from SAMLResponse. The exception's cause is not
                    // attached to the generic exception thrown here.
                    auth.processSLO(getId(false));

                } catch (Exception e) {
                    throw new SamlResponseException(RB.getString(this, "GenericResponseException"));
                }
                if (auth.getErrors().size() > 0) {
                    if (StringUtils.equals(auth.getErrors().get(0), "invalid_logout_response")) {
                        throw new SamlResponseException(auth.getLastErrorReason());

                    }
                    else if (StringUtils.equals(auth.getErrors().get(0), "invalid_binding")) {
                        throw new SamlResponseException(RB.getString(this, "InvalidBinding"));
                    }
                    else if (StringUtils.equals(auth.getErrors().get(0), "logout_not_success")) {
                        map.put(LOGOUT_SUCCESS, false);
                        return map;
                    }
                } else {
                    map.put(LOGOUT_SUCCESS, auth.getLogoutSuccess());
                    return map;
                }
            }
        }
        else {
            throw new InvalidBindingException();
        }
        return null;

    }

    /**
     * Handles an IdP-initiated logout request. It returns the parsed request fields, and the state
     * is cached so a logout response can be sent later.
     */
    public Map handleLogoutRequest() {

        Map requestStruct = null;
        FusionContext fc = FusionContext.getCurrent();
        HttpRequest httpRequest = ServletUtils.makeHttpRequest(fc.getRequest());
        String paramRequest = httpRequest.getParameter(SAML_REQUEST);
        RequestOptions rq = new RequestOptions(idpName, spName, SamlState.LOGOUT_REQUEST_PROCESSING);
        if (paramRequest != null) {
            String exceptionMessage = null;
            auth = createAuth(getSettings(idpName, spName), fc.getRequest(), fc.getResponse(), rq, getSp(spName));
            try {
                requestStruct = auth.processIdpInitatedSLO();

                if (auth.getErrors().size() > 0) {
                    if (StringUtils.equals(auth.getErrors().get(0), "invalid_logout_request")) {
                        exceptionMessage = auth.getLastErrorReason();
                    }
                    else if (StringUtils.equals(auth.getErrors().get(0), "invalid_binding")) {
                        exceptionMessage = RB.getString(this, "InvalidBinding");
                    }
                }
                else {
                    String sessionIndex = (String) requestStruct.get("SESSIONINDEX");
                    // Cache the logout request under "LOGOUT" + session index so the logout response can be sent later
                    SamlCacheHelper.updateCache(LOGOUT_PREFIX + sessionIndex, rq, getSp(spName));
                }
            } catch (Exception e) {
                throw new SamlResponseException(RB.getString(this, "GenericRequestException"));
            }
            // Thrown outside the try so that the catch does not replace the specific message with
            // the generic one.
            if (exceptionMessage != null) {
                throw new SamlResponseException(exceptionMessage);
            }
            return requestStruct;
        }
        else {

            throw new InvalidBindingException();
        }
    }

    /**
     * Does nothing when SAMLRequest is absent or no cached entry exists for "LOGOUT" plus
     * sessionIndex. Only a cached LOGOUT_REQUEST_PROCESSING entry leads to the redirect.
     */
    public void sendLogoutResponse(String sessionIndex) {
        FusionContext fc = FusionContext.getCurrent();
        HttpRequest httpRequest = ServletUtils.makeHttpRequest(fc.getRequest());
        String paramRequest = httpRequest.getParameter(SAML_REQUEST);
        RequestOptions rq = SamlCacheHelper.getCacheValue(LOGOUT_PREFIX + sessionIndex,
                getSp(spName), "SAML Logout Response");
        if (paramRequest != null && rq != null) {

            auth = createAuth(getSettings(rq.getIdpConfig(), rq.getSpConfig()), fc.getRequest(), fc.getResponse(), null, getSp(spName));
            try {
                if (rq != null && rq.getSamlState() == SamlState.LOGOUT_REQUEST_PROCESSING) {
                    auth.performLogoutRequestRedirect();
                }
            } catch (Exception e) {
                throw new SamlResponseException(RB.getString(this, "LogoutResponseSendException"));
            }
        }
    }

    /**
     * The library checks the settings as the auth object is made; invalid ones are refused here.
     */
    private SamlAuth createAuth(Saml2Settings settings, HttpServletRequest request, HttpServletResponse response,
            RequestOptions requestOptions, SpConfiguration spConfiguration) {
        try {
            return new SamlAuth(settings, request, response, requestOptions, spConfiguration);
        } catch (SettingsException s) {
            throw new SamlResponseException(s.getLocalizedMessage());
        }
    }

    private Saml2Settings getSettings() {
        return getSettings(idpName, spName);
    }

    private Saml2Settings getSettings(String idpName, String spName) {
        IdpConfiguration idpConfig = getIdp(idpName);
        SpConfiguration spConfig = getSp(spName);
        return SamlHelper.getSamlSettings(idpConfig, spConfig);
    }

    /**
     * Application-scope configuration takes precedence over the server SAML service. Every call
     * resolves and validates the configuration again.
     */
    private IdpConfiguration getIdp(String idpName) {
        IdpConfiguration idpConfig = null;

        Map appStruct = SamlHelper.getStructFromAppScope("IDP", idpName);
        if (appStruct != null) {
            idpConfig = SamlHelper.createIdpConfigFromStruct(appStruct);
        }
        // If not in application scope, then check the server's SAML service
        if (idpConfig == null) {
            idpConfig = (IdpConfiguration) ServiceFactory.getSamlService().getIdpMetadata(idpName);
        }
        if (idpConfig == null) {
            throw new IdpNotFoundException();
        }
        List<String> errors = SamlHelper.validateIdpSettings(idpConfig);
        if (!errors.isEmpty()) {
            throw new SAMLServiceImpl.IdpException(errors);
        }

        return idpConfig;
    }

    /**
     * Same lookup order as getIdp. An SP that is missing or fails validation throws.
     */
    private SpConfiguration getSp(String spName) {
        SpConfiguration spConfig = null;
        Map appStruct = SamlHelper.getStructFromAppScope("SP", spName);

        if (appStruct != null) {
            spConfig = SamlHelper.createSpConfigFromStruct(appStruct);
        }
        if (spConfig == null) {
            spConfig = (SpConfiguration) ServiceFactory.getSamlService().getSpMetadata(spName);
        }
        if (spConfig == null) {
            throw new SpNotFoundException();
        }
        List<String> errors = SamlHelper.validateSpSettings(spConfig);
        if (!errors.isEmpty()) {
            throw new SAMLServiceImpl.SpException(errors);
        }
        return spConfig;
    }

    // This is the exception that is thrown while processing a SAML request or response
    public class SamlResponseException extends ApplicationException {
        /**
         * The message is kept in this field and is not passed to the superclass.
         */
        public String message = "";

        public SamlResponseException (String message) {
            this.message = message;
        }

        public SamlResponseException (String message, Throwable t) {
            super(t);
            this.message = message;
        }
    }

    public class InvalidBindingException extends ApplicationException {
    }

    public class IdpNotFoundException extends ApplicationException {
    }

    public class SpNotFoundException extends ApplicationException {
    }

}
