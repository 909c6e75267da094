package coldfusion.saml;

import coldfusion.runtime.ApplicationException;

import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.exception.XMLEntityException;
import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.logout.LogoutRequest;
import com.onelogin.saml2.logout.LogoutResponse;
import com.onelogin.saml2.servlet.ServletUtils;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The library's Auth, with each outbound request remembered in the SP's request store under its
 * ID, so that the answer can be matched to it, and an IdP's logout request answered only once it
 * has been validated and remembered.
 */
public class SamlAuth extends Auth {

    private static final String SAML_RESPONSE = "SAMLResponse";
    private static final String RELAY_STATE = "RelayState";

    private HttpServletRequest request;
    private HttpServletResponse response;
    private RequestOptions requestOptions;
    private SpConfiguration spConfiguration;
    private String errorReason;

    /**
     * The library refuses invalid settings with SettingsException.
     */
    public SamlAuth(Saml2Settings settings, HttpServletRequest request, HttpServletResponse response,
            RequestOptions requestOptions, SpConfiguration spConfiguration) throws SettingsException {
        super(settings, request, response);
        this.request = request;
        this.response = response;
        this.requestOptions = requestOptions;
        this.spConfiguration = spConfiguration;
    }

    /**
     * Redirects to the IdP's SSO URL with the AuthnRequest, its query signed when the SP signs
     * requests. A null relay state becomes the current URL, as in the library.
     */
    @Override
    public void login(String relayState) throws IOException, SettingsException {
        String url = super.login(relayState, false, false, true, true);
        SamlCacheHelper.updateCache(getLastRequestId(), requestOptions, spConfiguration);
        response.sendRedirect(url);
    }

    @Override
    public String logout(String relayState, String nameId, String sessionIndex, Boolean stay, String nameIdFormat,
            String nameIdNameQualifier, String nameIdSPNameQualifier) throws IOException, XMLEntityException, SettingsException {
        String url = super.logout(relayState, nameId, sessionIndex, true, nameIdFormat, nameIdNameQualifier, nameIdSPNameQualifier);
        SamlCacheHelper.updateCache(getLastRequestId(), requestOptions, spConfiguration);
        if (!stay) {
            response.sendRedirect(url);
        }
        return url;
    }

    /**
     * A response whose XML declares a DOCTYPE or an entity is refused before the library reads it.
     */
    @Override
    public void processResponse() throws Exception {
        String samlResponse = request.getParameter(SAML_RESPONSE);
        if (samlResponse != null) {
            String xml = new String(Util.base64decoder(samlResponse), StandardCharsets.UTF_8);
            if (xml.contains("<!DOCTYPE") || xml.contains("<!ENTITY")) {
                throw new XXEException();
            }
        }
        super.processResponse();
    }

    /**
     * Validates the LogoutResponse against the request it answers; the application's session is
     * kept.
     */
    public void processSLO(String requestId) throws Exception {
        super.processSLO(true, requestId, true);
    }

    public boolean getLogoutSuccess() {
        return getErrors().isEmpty();
    }

    /**
     * Validates the IdP's LogoutRequest without answering it. An invalid one adds
     * "invalid_logout_request" to the errors, with its reason, and gives an empty map.
     */
    public Map processIdpInitatedSLO() throws Exception {
        Map map = new HashMap();
        LogoutRequest logoutRequest = new LogoutRequest(getSettings(), ServletUtils.makeHttpRequest(request));
        if (!logoutRequest.isValid()) {
            getErrors().add("invalid_logout_request");
            errorReason = logoutRequest.getError();
            return map;
        }
        String xml = logoutRequest.getLogoutRequestXml();
        Map<String, String> nameIdData = LogoutRequest.getNameIdData(xml, getSettings().getSPkey());
        List<String> sessionIndexes = LogoutRequest.getSessionIndexes(xml);
        map.put("NAMEID", nameIdData.get("Value"));
        map.put("NAMEIDFORMAT", nameIdData.get("Format"));
        map.put("NAMEIDQUALIFIER", nameIdData.get("NameQualifier"));
        map.put("NAMEIDSPQUALIFIER", nameIdData.get("SPNameQualifier"));
        map.put("SESSIONINDEX", sessionIndexes.isEmpty() ? null : sessionIndexes.get(0));
        map.put("RELAYSTATE", request.getParameter(RELAY_STATE));
        return map;
    }

    @Override
    public String getLastErrorReason() {
        return errorReason != null ? errorReason : super.getLastErrorReason();
    }

    /**
     * Answers the current request's LogoutRequest with a successful LogoutResponse, redirected to
     * the IdP's logout response URL and signed when the SP signs logout responses.
     */
    public void performLogoutRequestRedirect() throws Exception {
        Saml2Settings settings = getSettings();
        HttpRequest httpRequest = ServletUtils.makeHttpRequest(request);
        LogoutResponse logoutResponse = new LogoutResponse(settings, httpRequest);
        logoutResponse.build(new LogoutRequest(settings, httpRequest).id, Constants.STATUS_SUCCESS);
        String samlLogoutResponse = logoutResponse.getEncodedLogoutResponse();

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put(SAML_RESPONSE, samlLogoutResponse);
        String relayState = request.getParameter(RELAY_STATE);
        if (relayState != null) {
            parameters.put(RELAY_STATE, relayState);
        }
        if (settings.getLogoutResponseSigned()) {
            String sigAlg = settings.getSignatureAlgorithm();
            parameters.put("SigAlg", sigAlg);
            parameters.put("Signature", buildResponseSignature(samlLogoutResponse, relayState, sigAlg));
        }
        ServletUtils.sendRedirect(response, getSLOResponseUrl(), parameters);
    }

    public class XXEException extends ApplicationException {
    }
}
