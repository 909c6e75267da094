/*
 * Drives the host example over HTTP through service-provider-initiated sign-in and sign-out
 * against a MockServer identity provider, using HostFixture, which is started once before any test
 * runs. Each test registers its own IdP and SP aliases and starts a flow with a GET to an Init
 * endpoint. It then follows the answers to the IdP and back. The helpers here read what the host
 * sent: a query parameter of a redirect, the ID inside a request's XML, and the state
 * SamlCacheHelper stored under that ID. Failures are checked by the exception class name that
 * error() reports and by text in the page body, and the last test steers session storage through
 * the system properties RuntimeService reads.
 */
package coldfusion.saml;

import static coldfusion.saml.HostFixture.HOST;
import static coldfusion.saml.HostFixture.IDP;
import static coldfusion.saml.HostFixture.configureIdp;
import static coldfusion.saml.HostFixture.error;
import static coldfusion.saml.HostFixture.fields;
import static coldfusion.saml.HostFixture.follow;
import static coldfusion.saml.HostFixture.form;
import static coldfusion.saml.HostFixture.get;
import static coldfusion.saml.HostFixture.post;
import static coldfusion.saml.HostFixture.register;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.onelogin.saml2.util.Util;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SP-initiated sign-in and sign-out through the host example, against MockServer.
 */
class SignInTest {

    /**
     * Class name that error() gives back when the host refuses a SAML response; shared by the
     * replay, expiry, bad-signature and logout-signature checks.
     */
    static final String REFUSED = "coldfusion.saml.SamlResponseHandler$SamlResponseException";

    @BeforeAll
    static void start() throws Exception {
        HostFixture.start();
    }

    /**
     * Reads one query parameter from the Location header of a redirect and URL-decodes it, giving
     * null when the parameter or the header is missing; an absent header becomes an empty string
     * that matches nothing. The name goes into the regex unquoted and the value stops at the next
     * &, e.g. Location .../saml/sso?SAMLRequest=xyz&RelayState=%2Fr with name RelayState gives /r.
     */
    static String param(HttpResponse<String> redirect, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(redirect.headers().firstValue("Location").orElse(""));
        return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
    }

    /**
     * Returns the first ID attribute in the XML, which is the root element's because it comes
     * first; the leading space keeps attributes whose names merely end in ID from matching. With
     * no match, group() throws IllegalStateException and the test errors.
     */
    static String requestId(String xml) {
        Matcher m = Pattern.compile(" ID=\"([^\"]*)\"").matcher(xml);
        m.find();
        return m.group(1);
    }

    /**
     * Reads back what the host stored for a request ID under the named SP's configuration, so a
     * test can check the pending state and lifetime that the Init call recorded.
     */
    static RequestOptions stored(String id, String sp) {
        return SamlCacheHelper.getCacheValue(id, (SpConfiguration) HostFixture.service().getSpMetadata(sp), "test");
    }

    /**
     * Registers an IdP by hand at MockServer's endpoints, by the Redirect binding. Its certificate is
     * taken only with SIGNREQUESTS, which makes it want signed messages.
     */
    static void registerByHand(String idp, String certificate) throws Exception {
        // Both single sign-on and logout use the Redirect binding, so requests to this IdP leave
        // as a 302 with their signature in the query; the response body is the failure message, so
        // a refused registration shows why.
        HttpResponse<String> r = get("addIdpMetadata/" + idp, "ENTITYID", IDP + "/saml/idp", "SSOURL", IDP + "/saml/sso",
                "SSOBINDING", "REDIRECT", "SLOURL", IDP + "/saml/logout", "SLOBINDING", "REDIRECT",
                "SIGNREQUESTS", "true", "SIGNCERTIFICATE", certificate);
        assertEquals(200, r.statusCode(), r.body());
    }

    /**
     * Takes the base64 body of the first X509Certificate element in the metadata
     * AdministrationTest reads; the logout test shows this is the certificate the IdP's signed
     * answers verify against.
     */
    static String mockServerCertificate() throws Exception {
        Matcher m = Pattern.compile("<ds:X509Certificate>([^<]*)").matcher(AdministrationTest.metadataXml());
        m.find();
        return m.group(1);
    }

    static void signedIn(HttpResponse<String> answer) {
        assertEquals("alice@example.com", fields(answer).get("NAMEID"), answer.body());
    }

    @Test
    void theReadmeRoundTripGivesTheSignedInUser() throws Exception {
        register("idp1", "sp1");
        // The first follow takes the request to the IdP, and the second posts the IdP's answer
        // back to the host, whose page lists the user's fields.
        HttpResponse<String> answer = follow(follow(get("InitSAMLAuthRequest", "IDP.NAME", "idp1", "SP.NAME", "sp1", "RELAYSTATE", "/home")));
        Map<String, String> user = fields(answer);
        assertEquals("alice@example.com", user.get("NAMEID"), answer.body());
        assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", user.get("NAMEIDFORMAT"));
        assertEquals("true", user.get("AUTHENTICATED"));
        assertEquals("{role=[admin], email=[alice@example.com]}", user.get("ATTRIBUTES"));
        assertEquals("/home", user.get("RELAYSTATE"));
        assertNotNull(user.get("SESSIONINDEX"));
    }

    @Test
    void theRedirectBindingSignsTheQueryAndStoresTheRequest() throws Exception {
        // The SP wants signed requests, and the IdP rdhand uses the Redirect binding, so the
        // signature travels as the SigAlg and Signature query parameters rather than inside the
        // XML.
        register("rdidp", "rdsp", "SIGNREQUESTS", "true");
        registerByHand("rdhand", mockServerCertificate());
        HttpResponse<String> redirect = get("InitSAMLAuthRequest", "IDP.NAME", "rdhand", "SP.NAME", "rdsp", "RELAYSTATE", "/r", "LIFETIME", "60");
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").get().startsWith(IDP + "/saml/sso?"));
        assertEquals("/r", param(redirect, "RelayState"));
        assertNotNull(param(redirect, "SigAlg"));
        assertNotNull(param(redirect, "Signature"));
        // Redirect-binding requests are deflated before base64, hence the inflating decode; the ID
        // inside is the key the request was stored under.
        String id = requestId(Util.base64decodedInflated(param(redirect, "SAMLRequest")));
        assertEquals(SamlState.LOGIN_PENDING, stored(id, "rdsp").getSamlState());
        // The LIFETIME of 60 given to the Init call is kept with the stored request.
        assertEquals(60, stored(id, "rdsp").getLifetime());
        signedIn(follow(follow(redirect)));
    }

    @Test
    void thePostBindingSignsTheRequestAndRendersTheTemplate() throws Exception {
        register("postidp", "postsp", "SIGNREQUESTS", "true");
        HttpResponse<String> page = get("InitSAMLAuthRequest", "IDP.NAME", "postidp", "SP.NAME", "postsp");
        // With the default POST binding the request arrives as a form field, base64 without
        // deflation, and its signature is enveloped in the XML.
        String xml = new String(Util.base64decoder(form(page, "SAMLRequest")), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<ds:Signature"));
        assertEquals(SamlState.LOGIN_PENDING, stored(requestId(xml), "postsp").getSamlState());

        // TEMPLATE replaces the page that posts the form: an existing template is rendered (here
        // the logout one, recognised by its text), while a path that does not exist fails with
        // SamlRequestException naming that path.
        HttpResponse<String> other = get("InitSAMLAuthRequest", "IDP.NAME", "postidp", "SP.NAME", "postsp", "TEMPLATE", "WEB-INF/saml/logout.cfm");
        assertTrue(other.body().contains("Sends the LogoutRequest"));
        HttpResponse<String> missing = get("InitSAMLAuthRequest", "IDP.NAME", "postidp", "SP.NAME", "postsp", "TEMPLATE", "/nowhere.cfm");
        assertEquals("coldfusion.saml.SamlRequestBuilder$SamlRequestException", error(missing));
        assertTrue(fields(missing).get("message").contains("/nowhere.cfm"));
    }

    @Test
    void responsesThatAnswerNoPendingRequestOrDoNotValidateAreRefused() throws Exception {
        register("badidp", "badsp");
        // A single follow stops at the IdP's answer, which can then be delivered to the host more
        // than once.
        HttpResponse<String> idpAnswer = follow(get("InitSAMLAuthRequest", "IDP.NAME", "badidp", "SP.NAME", "badsp"));
        signedIn(follow(idpAnswer));
        // The first delivery consumed the pending request, so replaying the same response finds
        // nothing to answer.
        assertEquals(REFUSED, error(follow(idpAnswer)), "the same response a second time");

        // GetSAMLAuthRequest returns request XML without storing it, so the IdP's answer to it,
        // posted straight to the IdP, refers to an ID the host never recorded.
        String neverStored = get("GetSAMLAuthRequest", "IDP.NAME", "badidp", "SP.NAME", "badsp").body().trim();
        HttpResponse<String> answer = post(IDP + "/saml/sso", Map.of("SAMLRequest", Util.base64encoder(neverStored)));
        assertEquals(REFUSED, error(follow(answer)), "a response to a request never sent");

        HttpResponse<String> shortLived = follow(get("InitSAMLAuthRequest", "IDP.NAME", "badidp", "SP.NAME", "badsp", "LIFETIME", "1"));
        // Sleeping 2.5 s outlasts a LIFETIME of 1 with room to spare, so the stored request has
        // expired when the response reaches the host.
        Thread.sleep(2500);
        assertEquals(REFUSED, error(follow(shortLived)), "a response after the request's lifetime");

        HttpResponse<String> pending = follow(get("InitSAMLAuthRequest", "IDP.NAME", "badidp", "SP.NAME", "badsp"));
        // Prefixes an otherwise valid response with an internal DTD and posts it straight to the
        // host's ProcessSAMLResponse URL; the DOCTYPE alone must bring the XXEException.
        String doctype = "<!DOCTYPE r [<!ENTITY e \"x\">]>" + new String(Util.base64decoder(form(pending, "SAMLResponse")), StandardCharsets.UTF_8);
        HttpResponse<String> xxe = post(HOST + "/ProcessSAMLResponse/badidp/badsp", Map.of("SAMLResponse", Util.base64encoder(doctype)));
        assertEquals("coldfusion.saml.SamlAuth$XXEException", error(xxe), "a response declaring a DOCTYPE");

        // Each key is a flag that makes the mock IdP spoil one part of its response, mapped to
        // text the refusal page must contain. Map.of iterates in no fixed order, so each case has
        // to hold whichever ran before it.
        Map<String, String> reasons = Map.of("tamperedSignature", "Signature validation failed",
                "expiredAssertion", "expired", "wrongAudience", "is not a valid audience");
        for (Map.Entry<String, String> reason : reasons.entrySet()) {
            // Passes configureIdp a JSON member with its leading comma, turning this flag on for
            // the badidp and badsp pair.
            configureIdp("badidp", "badsp", ",\"" + reason.getKey() + "\":true");
            HttpResponse<String> refused = follow(follow(get("InitSAMLAuthRequest", "IDP.NAME", "badidp", "SP.NAME", "badsp")));
            assertEquals(REFUSED, error(refused));
            assertTrue(refused.body().contains(reason.getValue()), refused.body());
        }
    }

    @Test
    void signOutByBothBindingsGivesASuccessfulLogout() throws Exception {
        register("outidp", "outsp");
        // Logout with the default POST binding: the SESSIONINDEX given must appear in the
        // LogoutRequest, which is stored as LOGOUT_PENDING.
        HttpResponse<String> page = get("InitSAMLLogoutRequest", "IDP.NAME", "outidp", "SP.NAME", "outsp",
                "NAMEID", "alice@example.com", "SESSIONINDEX", "s1");
        String xml = new String(Util.base64decoder(form(page, "SAMLRequest")), StandardCharsets.UTF_8);
        assertTrue(xml.contains(">s1</samlp:SessionIndex>"));
        assertEquals(SamlState.LOGOUT_PENDING, stored(requestId(xml), "outsp").getSamlState());
        // Two follows go to the IdP's logout endpoint and back with its LogoutResponse, which must
        // end in SUCCESSFULLOGOUT true.
        HttpResponse<String> loggedOut = follow(follow(page));
        assertEquals("true", fields(loggedOut).get("SUCCESSFULLOGOUT"), loggedOut.body());

        // The same SP against the IdP added by hand, whose Redirect logout binding turns the
        // request into a 302 to the IdP.
        registerByHand("outhand", mockServerCertificate());
        HttpResponse<String> redirect = get("InitSAMLLogoutRequest", "IDP.NAME", "outhand", "SP.NAME", "outsp",
                "NAMEID", "alice@example.com", "SESSIONINDEX", "s2");
        assertEquals(302, redirect.statusCode(), redirect.body());
        assertTrue(redirect.headers().firstValue("Location").get().startsWith(IDP + "/saml/logout?"));
        assertEquals("true", fields(follow(follow(redirect))).get("SUCCESSFULLOGOUT"));

        // An IdP registered with only an entity ID and SSO URL has no logout endpoint, so the
        // logout request cannot be sent and the page says so.
        assertEquals(200, get("addIdpMetadata/noslo", "ENTITYID", "http://noslo", "SSOURL", IDP + "/saml/sso").statusCode());
        HttpResponse<String> noSlo = get("InitSAMLLogoutRequest", "IDP.NAME", "noslo", "SP.NAME", "outsp", "NAMEID", "alice@example.com");
        assertTrue(noSlo.body().contains("no single logout URL"), noSlo.body());
    }

    @Test
    void aLogoutResponseIsCheckedAgainstTheCertificateWhenTheIdpWantsSignedMessages() throws Exception {
        // The IdP is first added by hand with the certificate its answers are signed with, which
        // turns on the signature check of its logout responses.
        registerByHand("sigidp", mockServerCertificate());
        register("sigidp", "sigsp");
        HttpResponse<String> redirect = get("InitSAMLLogoutRequest", "IDP.NAME", "sigidp", "SP.NAME", "sigsp", "NAMEID", "alice@example.com");
        assertEquals("true", fields(follow(follow(redirect))).get("SUCCESSFULLOGOUT"));

        // A certificate that did not sign the IdP's answers: the appsp entry of the test keystore,
        // base64-encoded like the one read from the metadata.
        String otherCertificate = java.util.Base64.getEncoder().encodeToString(
                coldfusion.util.KeystoreUtils.getKeyStore(AdministrationTest.KEYSTORE, "changeit").getCertificate("appsp").getEncoded());
        get("deleteIdpMetadata/sigidp");
        // Re-added under the same alias with the wrong certificate, so the next logout response
        // fails its signature check.
        registerByHand("sigidp", otherCertificate);
        redirect = get("InitSAMLLogoutRequest", "IDP.NAME", "sigidp", "SP.NAME", "sigsp", "NAMEID", "alice@example.com");
        HttpResponse<String> refused = follow(follow(redirect));
        assertEquals(REFUSED, error(refused));
        assertTrue(refused.body().contains("signature of the logout response is not valid"), refused.body());
    }

    @Test
    void eachRequestStoreCarriesASignIn() throws Exception {
        // With REQUESTSTORE cache, the pending request goes into the host's cache, and a cache
        // named saml must exist after the sign-in.
        register("storeidp", "cachesp", "REQUESTSTORE", "cache");
        signedIn(follow(follow(get("InitSAMLAuthRequest", "IDP.NAME", "storeidp", "SP.NAME", "cachesp"))));
        assertTrue(coldfusion.tagext.io.cache.GenericCacheFactory.getCache().cacheExists("saml"));

        register("storeidp", "redissp", "REQUESTSTORE", "redis");
        // ServerSocket(0) binds a free port and listens, so TCP connects to it succeed without
        // accept(), which is all RuntimeService.verifySessionStorageConnection tries.
        try (ServerSocket redis = new ServerSocket(0)) {
            System.setProperty("sessionStoragePort", String.valueOf(redis.getLocalPort()));
            // sessionStorage is still unset, which RuntimeService reads as memory, so the Redis
            // request store is refused.
            String notRedis = error(get("InitSAMLAuthRequest", "IDP.NAME", "storeidp", "SP.NAME", "redissp"));
            assertEquals("coldfusion.saml.SamlCacheHelper$SessionManagementException", notRedis, "session storage in memory");

            System.setProperty("sessionStorage", "redis");
            HttpResponse<String> page = get("InitSAMLAuthRequest", "IDP.NAME", "storeidp", "SP.NAME", "redissp");
            signedIn(follow(follow(page)));

            // Pointing appSettings at none.properties is expected to leave the application without
            // session management, which again gives SessionManagementException.
            System.setProperty("appSettings", "none.properties");
            assertEquals("coldfusion.saml.SamlCacheHelper$SessionManagementException",
                    error(get("InitSAMLAuthRequest", "IDP.NAME", "storeidp", "SP.NAME", "redissp")), "no session management");
        } finally {
            // Cleared in finally so that later tests see memory storage and default settings even
            // if an assertion fails; the port is kept for the next check.
            System.clearProperty("appSettings");
            System.clearProperty("sessionStorage");
        }
        // The ServerSocket is closed by now while sessionStoragePort still names its port, so the
        // connection check fails with ApplicationException.
        assertEquals("coldfusion.runtime.ApplicationException",
                error(get("InitSAMLAuthRequest", "IDP.NAME", "storeidp", "SP.NAME", "redissp")), "no session storage to connect to");
        System.clearProperty("sessionStoragePort");
    }
}
