/*
 * Builds SAML login and logout requests for a CFML caller from a struct that names an identity
 * provider (IDP.NAME) and a service provider (SP.NAME). Each public method first resolves both
 * configurations through getIdp and getSp, which also record the names in instance fields later
 * copied into RequestOptions, and then asks SamlHelper for library settings. The build methods
 * only return request XML. The init methods either hand off to SamlAuth for the redirect binding
 * or, for other bindings, save the request ID and options through SamlCacheHelper, sign the XML
 * when configured, and include a CFML template that receives the base64 request, relay state and
 * IdP URL as page variables.
 */
package coldfusion.saml;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.VariableScope;
import coldfusion.saml.util.SignatureCreator;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.util.RB;

import com.onelogin.saml2.authn.AuthnRequest;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.logout.LogoutRequest;
import com.onelogin.saml2.servlet.ServletUtils;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.util.Util;

import jakarta.servlet.jsp.JspException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class SamlRequestBuilder {

    /**
     * Default templates, used when the struct has no TEMPLATE key.
     */
    public final String ssoTemplatePath = "/WEB-INF/saml/login.cfm";
    public final String logoutTemplatePath = "/WEB-INF/saml/logout.cfm";

    /**
     * Upper-case keys read from the caller's struct and its IDP and SP sub-structs, plus names of
     * variables written to the page's variables scope.
     */
    public static final String IDP = "IDP";
    public static final String SP = "SP";
    public static final String NAME = "NAME";
    public static final String APPLICATION_SCOPE_SECURITY_KEY = "SECURITY";
    public static final String APPLICATION_SCOPE_SETTINGS_KEY = "SAMLSETTINGS";
    public static final String IDP_URL = "URL";
    public static final String IDP_FILE = "FILE";
    public static final String IDP_RAW = "RAWXML";

    public static final String METADATA_REFRESH_INTERVAL = "REFRESHINTERVAL";
    public static final String ENTITYID = "ENTITYID";

    public static final String SSOURL = "SSOURL";
    public static final String SSOBINDING = "SSOBINDING";

    public static final String SLOURL = "SLOURL";
    public static final String SLOBINDING = "SLOBINDING";

    public static final String LOGOUTRESPONSEURL = "LOGOUTRESPONSEURL";

    public static final String SIGNREQUESTS = "SIGNREQUESTS";
    public static final String ENCRYPTREQUESTS = "ENCRYPTREQUESTS";
    public static final String SIGNCERTIFICATE = "SIGNCERTIFICATE";
    public static final String ENCRYPTCERTIFICATE = "ENCRYPTCERTIFICATE";

    public static final String ACSURL = "ACSURL";
    public static final String ACSBINDING = "ACSBINDING";

    public static final String WANTASSERTIONSSIGNED = "WANTASSERTIONSSIGNED";
    public static final String LOGOUTRESPONSESIGNED = "LOGOUTRESPONSESIGNED";

    public static final String KEYSTORE = "KEYSTORE";
    public static final String PASSWORD = "PASSWORD";
    public static final String KEYSTOREALIAS = "KEYSTOREALIAS";

    public static final String RELAYSTATE = "RELAYSTATE";
    public static final String TEMPLATE = "TEMPLATE";

    public static final String SAMLREQUEST = "SAMLREQUEST";
    public static final String LOGOUTREQUEST = "LOGOUTREQUEST";

    public static final String IDPURL = "IDPURL";

    public static final String LOGIN_NAMEID = "NAMEID";
    public static final String LOGIN_NAMEID_FORMAT = "NAMEIDFORMAT";
    public static final String LOGIN_NAMEIDQUALIFIER = "NAMEIDQUALIFIER";
    public static final String LOGIN_NAMEIDSPQUALIFIER = "NAMEIDSPQUALIFIER";

    public static final String LOGIN_SESSIONINDEX = "SESSIONINDEX";

    public static final String COLDFUSION = "COLDFUSION";
    public static final String LIFETIME = "LIFETIME";
    /**
     * Used when the struct has no LIFETIME. SamlCacheHelper passes the lifetime to cache and
     * element timeouts, so 300 means 300 seconds there.
     */
    public static final int DEFAULT_LIFETIME = 300;

    /**
     * Written as a side effect of getIdp and getSp. RequestOptions must therefore be built after
     * both have run, and a builder reused across structs holds the names from the last one.
     */
    private String idpConfig;
    private String spConfig;

    /**
     * Static and shared across instances. This class only reads it, through getRequestOptions.
     */
    private static Map<String, RequestOptions> requestMap = new ConcurrentHashMap<String, RequestOptions>();

    /**
     * Returns the login request XML only. Nothing is cached, signed or written to the response.
     */
    public String buildAuthnRequest(Map struct) {
        IdpConfiguration idpConfiguration = getIdp(struct);
        SpConfiguration spConfiguration = getSp(struct);
        Saml2Settings settings = SamlHelper.getSamlSettings(idpConfiguration, spConfiguration, struct);

        AuthnRequest request = new AuthnRequest(settings);

        return request.getAuthnRequestXml();
    }

    public String buildLogoutRequest(Map struct) {
        IdpConfiguration idpConfiguration = getIdp(struct);
        SpConfiguration spConfiguration = getSp(struct);
        Saml2Settings settings = SamlHelper.getSamlSettings(idpConfiguration, spConfiguration);

        // Fails before reading the struct when the IdP has no single logout URL, since the request
        // would have no target.
        if (settings.getIdpSingleLogoutServiceUrl() == null) {
            throw new SamlRequestException(RB.getString(this, "LogoutMissingSlo"));
        }

        FusionContext fusionContext = FusionContext.getCurrent();
        LogoutRequest request = null;
        // A missing key becomes an empty string here, whereas initLogoutRequest passes null for
        // missing keys.
        String nameId = getStructEmptyValue(LOGIN_NAMEID, struct);
        String nameIdFormat = getStructEmptyValue(LOGIN_NAMEID_FORMAT, struct);
        String sessionIndex = getStructEmptyValue(LOGIN_SESSIONINDEX, struct);
        String nameIdNameQualifier = getStructEmptyValue(LOGIN_NAMEIDQUALIFIER, struct);
        String nameIdSpNameQualifier = getStructEmptyValue(LOGIN_NAMEIDSPQUALIFIER, struct);
        try {
            // The current servlet request is wrapped for the library. Its XML entity error is
            // rethrown as this class's own XMLEntityException.
            request = new LogoutRequest(settings, ServletUtils.makeHttpRequest(fusionContext.getRequest()), nameId,
                    sessionIndex, nameIdFormat, nameIdNameQualifier, nameIdSpNameQualifier);
            return request.getLogoutRequestXml();
        } catch (com.onelogin.saml2.exception.XMLEntityException e) {
            throw new XMLEntityException();
        }

    }

    /**
     * Starts a login. With the redirect binding, SamlAuth builds and sends the request. Otherwise
     * the request is cached, optionally signed, and handed to a template that renders it for the
     * browser.
     */
    public void initAuthRequest(Map struct) {
        IdpConfiguration idpConfiguration = getIdp(struct);
        SpConfiguration spConfiguration = getSp(struct);
        Saml2Settings settings = SamlHelper.getSamlSettings(idpConfiguration, spConfiguration, struct);
        // LIFETIME must hold an Integer; any other type fails the cast with ClassCastException.
        int lifetime = struct.get(LIFETIME) != null ? (Integer) struct.get(LIFETIME) : DEFAULT_LIFETIME;
        RequestOptions rq = new RequestOptions(idpConfig, spConfig, SamlState.LOGIN_PENDING, lifetime);
        FusionContext fusionContext = FusionContext.getCurrent();
        SamlAuth auth = null;

        // StringUtils.equals is null-safe, so a settings object with no binding falls through to
        // the template branch.
        if (StringUtils.equals(settings.getIdpSingleSignOnServiceBinding(), SamlBindings.REDIRECT.toString())) {
            try {
                auth = new SamlAuth(settings, fusionContext.getRequest(), fusionContext.getResponse(), rq, spConfiguration);
                auth.login((String) struct.get(RELAYSTATE));
            } catch (SettingsException | IOException e) {
                throw new SamlRequestException(RB.getString(this, "CannotLoadSPCert"));
            }
        } else {
            AuthnRequest authnRequest = new AuthnRequest(settings, false, false, true);
            String id = authnRequest.getId();
            // The options are stored under the request's own ID before the page renders, so the
            // pending state exists before the request leaves. lifetime controls how long it lasts
            // in the cache stores.
            SamlCacheHelper.updateCache(id, rq, spConfiguration);
            String requestXml = null;
            try {
                requestXml = authnRequest.getAuthnRequestXml();
                if (settings.getAuthnRequestsSigned()) {
                    // Signs using the same ID that was cached, when the settings ask for signed
                    // requests.
                    requestXml = new SignatureCreator().signRequest(requestXml, settings, authnRequest.getId());
                }
                String template = null;
                if (struct.containsKey(TEMPLATE)) {
                    template = (String) struct.get(TEMPLATE);
                } else {
                    template = ssoTemplatePath;
                }

                // Template paths are made root-relative. For example, "saml/login.cfm" becomes
                // "/saml/login.cfm" before the existence check.
                if (!template.startsWith("/")) {
                    template = "/" + template;
                }

                // Throws SamlRequestException inside this try, so it is rewrapped by the catch
                // below with the same message.
                checkTemplateFileExists(template);

                String relayState = "";
                if (struct.containsKey(RELAYSTATE)) {
                    relayState = (String) struct.get(RELAYSTATE);
                }
                VariableScope varScope = FusionContext.getCurrent().pageContext.getVariableScope();
                // The template receives the request XML base64-encoded as SAMLREQUEST, the relay
                // state (empty when absent) and the IdP SSO URL as IDPURL.
                varScope.put(SAMLREQUEST, Util.base64encoder(requestXml));
                varScope.put(RELAYSTATE, relayState);
                varScope.put(IDPURL, settings.getIdpSingleSignOnServiceUrl().toString());
                IncludeTag includeTag = new IncludeTag();
                includeTag.setPageContext(FusionContext.getCurrent().pageContext);
                includeTag.setTemplate(template);
                try {
                    // Runs the template within the current page context, so it sees the variables
                    // set above.
                    includeTag.doStartTag();
                } catch (JspException e) {
                    throw new SamlRequestException(RB.getString(this, "IncludePageError"));
                }

            } catch (Throwable t) {
                // Any failure, including SamlRequestException thrown above, is rewrapped with the
                // same message and the original as cause.
                throw new SamlRequestException(t.getMessage(), t);
            }
        }
    }

    /**
     * Starts a logout the same way initAuthRequest starts a login, but with the single logout URL
     * and binding, LOGOUT_PENDING state and the LOGOUTREQUEST variable. It also fails early when
     * the IdP has no logout URL.
     */
    public void initLogoutRequest(Map struct) {
        IdpConfiguration idpConfiguration = getIdp(struct);
        SpConfiguration spConfiguration = getSp(struct);
        Saml2Settings settings = SamlHelper.getSamlSettings(idpConfiguration, spConfiguration);

        if (settings.getIdpSingleLogoutServiceUrl() == null) {
            throw new SamlRequestException(RB.getString(this, "LogoutMissingSlo"));
        }
        int lifetime = struct.get(LIFETIME) != null ? (Integer) struct.get(LIFETIME) : DEFAULT_LIFETIME;
        RequestOptions rq = new RequestOptions(idpConfig, spConfig, SamlState.LOGOUT_PENDING, lifetime);
        FusionContext fusionContext = FusionContext.getCurrent();
        SamlAuth auth = null;

        // Missing keys yield null here, not an empty string as in buildLogoutRequest.
        String nameId = getStructValue(LOGIN_NAMEID, struct);
        String nameIdFormat = getStructValue(LOGIN_NAMEID_FORMAT, struct);
        String sessionIndex = getStructValue(LOGIN_SESSIONINDEX, struct);
        String nameIdNameQualifier = getStructValue(LOGIN_NAMEIDQUALIFIER, struct);
        String nameIdSpNameQualifier = getStructValue(LOGIN_NAMEIDSPQUALIFIER, struct);
        String relayState = getStructValue(RELAYSTATE, struct);

        if (StringUtils.equals(settings.getIdpSingleLogoutServiceBinding(), SamlBindings.REDIRECT.toString())) {
            try {
                auth = new SamlAuth(settings, fusionContext.getRequest(), fusionContext.getResponse(), rq, spConfiguration);

                auth.logout(relayState, nameId, sessionIndex, false, nameIdFormat, nameIdNameQualifier, nameIdSpNameQualifier);
            } catch (SettingsException | IOException e) {
                throw new SamlRequestException(RB.getString(this, "CannotLoadSPCert"));
            } catch (com.onelogin.saml2.exception.XMLEntityException e) {
                throw new XMLEntityException();
            }

        } else {
            LogoutRequest logoutRequest = null;
            try {
                // The ID is cached inside this try so the library's XML entity error is mapped.
                // The state is saved before the XML is produced or signed.
                logoutRequest = new LogoutRequest(settings, ServletUtils.makeHttpRequest(fusionContext.getRequest()),
                    nameId, sessionIndex, nameIdFormat, nameIdNameQualifier, nameIdSpNameQualifier);
                String id = logoutRequest.getId();
                SamlCacheHelper.updateCache(id, rq, spConfiguration);
            } catch (com.onelogin.saml2.exception.XMLEntityException e) {
                throw new XMLEntityException();
            }
            String requestXml = null;
            try {
                requestXml = logoutRequest.getLogoutRequestXml();
                if (settings.getLogoutRequestSigned()) {
                    requestXml = new SignatureCreator().signRequest(requestXml, settings, logoutRequest.id);
                }

                String template = null;
                if (struct.containsKey(TEMPLATE)) {
                    template = (String) struct.get(TEMPLATE);
                } else {
                    template = logoutTemplatePath;
                }

                if (!template.startsWith("/")) {
                    template = "/" + template;
                }

                checkTemplateFileExists(template);

                // The relay state is read again so that a missing key gives "" to the template
                // rather than null.
                relayState = "";
                if (struct.containsKey(RELAYSTATE)) {
                    relayState = (String) struct.get(RELAYSTATE);
                }
                VariableScope varScope = FusionContext.getCurrent().pageContext.getVariableScope();
                varScope.put(LOGOUTREQUEST, Util.base64encoder(requestXml));
                varScope.put(RELAYSTATE, relayState);
                varScope.put(IDPURL, settings.getIdpSingleLogoutServiceUrl().toString());
                IncludeTag includeTag = new IncludeTag();
                includeTag.setPageContext(FusionContext.getCurrent().pageContext);
                includeTag.setTemplate(template);
                try {
                    includeTag.doStartTag();
                } catch (JspException e) {
                    throw new SamlRequestException(RB.getString(this, "IncludePageError"));
                }

            } catch (Throwable t) {
                throw new SamlRequestException(t.getMessage(), t);
            }
        }
    }

    private void checkTemplateFileExists(String path) {
        FusionContext fc = FusionContext.getCurrent();
        // getRealPath maps the web-relative path to a file. A missing file raises
        // SamlRequestException naming the path.
        if (!Files.exists(Paths.get(fc.getRealPath(path)))) {
            throw new SamlRequestException(RB.getString(this, "TemplateFileMissing", path));
        }
    }

    /**
     * Returns null when the key is missing. A present value must be a String or the cast fails.
     */
    private String getStructValue(String key, Map struct) {
        if (struct.containsKey(key)) {
            return (String) struct.get(key);
        }
        return null;
    }

    /**
     * Same as getStructValue, but a missing key yields "". A key present with a null value still
     * yields null.
     */
    private String getStructEmptyValue(String key, Map struct) {
        if (struct.containsKey(key)) {
            return (String) struct.get(key);
        }
        return "";
    }

    /**
     * Looks up in the static requestMap. It returns null for unknown keys.
     */
    public static RequestOptions getRequestOptions(String key) {
        return requestMap.get(key);
    }

    /**
     * Resolves the IdP named by IDP.NAME and records the name in idpConfig. It returns null when
     * the struct has no IDP sub-struct or no NAME.
     */
    private IdpConfiguration getIdp(Map struct) {

        String idpName = null;
        IdpConfiguration config = null;
        Map idpMap = (Map) struct.get(IDP);
        if (idpMap != null) {
            idpName = (String) idpMap.get(NAME);
            idpConfig = idpName;
        }

        if (idpName != null) {
            // Lookup order is an application-scope struct first, then the SAML service's stored
            // metadata. MissingIDPConfig is raised only when both give nothing.
            Map appStruct = SamlHelper.getStructFromAppScope(IDP, idpName);
            if (appStruct != null) {
                config = SamlHelper.createIdpConfigFromStruct(appStruct);
            }
            if (config == null) {
                config = (IdpConfiguration) ServiceFactory.getSamlService().getIdpMetadata(idpName);
            }
            if (config == null) {
                throw new SamlRequestException(RB.getString(this, "MissingIDPConfig"));
            }

            // Any validation message aborts with an IdpException carrying the whole list.
            List<String> errors = SamlHelper.validateIdpSettings(config);
            if (!errors.isEmpty()) {
                throw new SAMLServiceImpl.IdpException(errors);
            }
        }
        return config;
    }

    /**
     * Mirrors getIdp for the SP: it records SP.NAME in spConfig, looks in the application scope
     * then the SAML service, and raises SpException on validation errors.
     */
    private SpConfiguration getSp(Map struct) {

        String spName = null;
        SpConfiguration config = null;
        Map spMap = (Map) struct.get(SP);
        if (spMap != null) {
            spName = (String) spMap.get(NAME);
            spConfig = spName;
        }

        if (spName != null) {
            Map appStruct = SamlHelper.getStructFromAppScope(SP, spName);
            if (appStruct != null) {
                config = SamlHelper.createSpConfigFromStruct(appStruct);
            }
            if (config == null) {
                config = (SpConfiguration) ServiceFactory.getSamlService().getSpMetadata(spName);
            }
            if (config == null) {
                throw new SamlRequestException(RB.getString(this, "MissingSPConfig"));
            }

            List<String> errors = SamlHelper.validateSpSettings(config);
            if (!errors.isEmpty()) {
                throw new SAMLServiceImpl.SpException(errors);
            }
        }

        return config;
    }

    /**
     * Inner, non-static class, so each instance is bound to a builder instance. It carries no
     * message.
     */
    public class XMLEntityException extends ApplicationException {

    }

    public class SamlRequestException extends ApplicationException {

        public String message = "";

        public SamlRequestException(String message) {
            this.message = message;
        }

        /**
         * The message is kept in a field rather than passed to super. getMessage returns that
         * field.
         */
        public SamlRequestException(String message, Throwable t) {
            super(t);
            this.message = message;
        }

        /**
         * The catch-all blocks rewrap a SamlRequestException with t.getMessage(), so that must give
         * this message.
         */
        @Override
        public String getMessage() {
            return message;
        }
    }

}
