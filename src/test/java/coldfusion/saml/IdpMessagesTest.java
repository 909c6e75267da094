/*
 * Drives IdP-initiated sign-in and logout, the request-builder endpoints, IdP metadata caching and
 * application-declared providers, mostly through the host example's endpoints and partly through
 * MetadataCache directly. Setup registers lidp/lsp, whose IdP certificate is the shared test
 * keystore's, so the test can itself sign LogoutRequests as that IdP with the matching private
 * key. It also registers ridp/rsp against the mock IdP, and rnoslo, which has no SLO URL. Results
 * are checked through Location headers, decoded SAML messages and the host's plain-text answers,
 * reusing SignInTest's helpers.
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
import static coldfusion.saml.HostFixture.register;
import static coldfusion.saml.HostFixture.send;
import static coldfusion.saml.SignInTest.param;
import static coldfusion.saml.SignInTest.requestId;
import static coldfusion.saml.SignInTest.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.saml.idp.MetadataCache;
import coldfusion.util.KeystoreUtils;

import com.onelogin.saml2.logout.LogoutRequest;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * IdP-initiated messages, the request builders, IdP metadata sources and the application's own
 * providers, through the host example.
 */
class IdpMessagesTest {

    /**
     * Appears only in URLs the test reads back; no request is ever sent to it.
     */
    static final String LOGOUT_IDP = "http://logout-idp";
    static KeyStore idpKeys;

    @BeforeAll
    static void start() throws Exception {
        HostFixture.start();
        // The SP test keystore doubles as the IdP's keys; its certificate, base64-encoded, becomes
        // lidp's signing certificate.
        idpKeys = KeystoreUtils.getKeyStore(AdministrationTest.KEYSTORE, "changeit");
        String certificate = Base64.getEncoder().encodeToString(idpKeys.getCertificate("appsp").getEncoded());
        get("addIdpMetadata/lidp", "ENTITYID", LOGOUT_IDP, "SSOURL", LOGOUT_IDP + "/sso", "SLOURL", LOGOUT_IDP + "/slo",
                "SIGNREQUESTS", "true", "SIGNCERTIFICATE", certificate);
        // lsp is added on the service directly, with its ACS on the ProcessSAMLResponse path
        // naming lidp and lsp.
        HostFixture.service().addSpMetadata("lsp", AdministrationTest.sp(HOST + "/lsp", HOST + "/ProcessSAMLResponse/lidp/lsp"));
        register("ridp", "rsp");
        get("addIdpMetadata/rnoslo", "ENTITYID", "http://rnoslo", "SSOURL", IDP + "/saml/sso");
    }

    @Test
    void anUnsolicitedResponseIsTakenOnlyWhenTheSpAllowsIt() throws Exception {
        // usp allows IdP-initiated sign-in, so the mock's unsolicited response, followed to the
        // ACS, signs the user in.
        register("uidp", "usp", "ALLOWIDPINITIATEDSSO", "true");
        signedIn(follow(send(HttpRequest.newBuilder(URI.create(IDP + "/saml/sso")))));

        // Re-registering retargets the mock at usp2, which lacks the flag; the same unsolicited
        // response is then refused with a message about replay.
        register("uidp", "usp2");
        HttpResponse<String> refused = follow(send(HttpRequest.newBuilder(URI.create(IDP + "/saml/sso"))));
        assertEquals(SignInTest.REFUSED, error(refused));
        assertTrue(refused.body().contains("replay"), refused.body());
    }

    /** A LogoutRequest made and signed by the Redirect binding, as the IdP would send it. */
    static String logoutRequest(String destination, String sessionIndex) throws Exception {
        // The SP entity ID in these settings is LOGOUT_IDP, so the request is issued as the IdP.
        // The destination is the SLO endpoint that will receive it.
        Map<String, Object> values = new HashMap<>();
        values.put(SettingsBuilder.SP_ENTITYID_PROPERTY_KEY, LOGOUT_IDP);
        values.put(SettingsBuilder.IDP_SINGLE_LOGOUT_SERVICE_URL_PROPERTY_KEY, destination);
        Saml2Settings idp = new SettingsBuilder().fromValues(values).build();
        String message = new LogoutRequest(idp, null, "bob@example.com", sessionIndex, null, null, null).getEncodedLogoutRequest();
        // The signed bytes are the URL-encoded SAMLRequest and SigAlg pair, in that order, as the
        // Redirect binding requires; the receiver rebuilds the same string to check the signature.
        String query = "SAMLRequest=" + Util.urlEncoder(message) + "&SigAlg=" + Util.urlEncoder(Constants.RSA_SHA256);
        byte[] signature = Util.sign(query, (PrivateKey) idpKeys.getKey("appsp", "changeit".toCharArray()), Constants.RSA_SHA256);
        return query + "&Signature=" + Util.urlEncoder(Util.base64encoder(signature));
    }

    /**
     * The query goes out as given, not re-encoded, so the signed bytes reach the host unchanged.
     */
    static HttpResponse<String> call(String path, String query) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(HOST + "/" + path + "?" + query)));
    }

    @Test
    void anIdpsLogoutRequestIsProcessedRememberedAndAnswered() throws Exception {
        String request = logoutRequest(HOST + "/ProcessSAMLLogoutRequest/lidp/lsp", "s-42");

        // Processing gives the NameID and session index as fields, and remembers the request for
        // lsp under "LOGOUT" plus the session index, in the LOGOUT_REQUEST_PROCESSING state.
        Map<String, String> processed = fields(call("ProcessSAMLLogoutRequest/lidp/lsp", request));
        assertEquals("bob@example.com", processed.get("NAMEID"));
        assertEquals("s-42", processed.get("SESSIONINDEX"));
        assertEquals(SamlState.LOGOUT_REQUEST_PROCESSING, SignInTest.stored("LOGOUTs-42", "lsp").getSamlState());

        // The path names the session index, IdP and SP. The answer redirects to lidp's SLO URL
        // with a SAMLResponse whose InResponseTo is the request's ID.
        HttpResponse<String> answer = call("SendSAMLLogoutResponse/s-42/lidp/lsp", request);
        assertTrue(answer.headers().firstValue("Location").get().startsWith(LOGOUT_IDP + "/slo?SAMLResponse="));
        // substring(12) drops "SAMLRequest=" from the first parameter; the value is then
        // URL-decoded, base64-decoded and inflated.
        String requestXml = Util.base64decodedInflated(java.net.URLDecoder.decode(request.split("&")[0].substring(12), StandardCharsets.UTF_8));
        assertTrue(Util.base64decodedInflated(param(answer, "SAMLResponse")).contains("InResponseTo=\"" + requestId(requestXml) + "\""));

        // These checks go by which parameter is present: "SAMLResponse=x" counts as a logout
        // response though it is no valid message, and an empty query is neither.
        assertTrue(call("IsSAMLLogoutRequest", request).body().startsWith("true"));
        assertTrue(call("IsSAMLLogoutResponse", request).body().startsWith("false"));
        assertTrue(call("IsSAMLLogoutResponse", "SAMLResponse=x").body().startsWith("true"));
        assertTrue(call("IsSAMLLogoutRequest", "").body().startsWith("false"));
    }

    @Test
    void anIdpsLogoutRequestThatDoesNotValidateIsRefused() throws Exception {
        // The s-1 message carries the s-3 request's signature, so signature validation fails.
        String tampered = logoutRequest(HOST + "/ProcessSAMLLogoutRequest/lidp/lsp", "s-1").split("&Signature=")[0]
                + "&Signature=" + logoutRequest(HOST + "/ProcessSAMLLogoutRequest/lidp/lsp", "s-3").split("&Signature=")[1];
        assertTrue(call("ProcessSAMLLogoutRequest/lidp/lsp", tampered).body().contains("Signature validation failed"));
        // A request addressed to another endpoint fails the destination check, and an empty query
        // fails as having no binding.
        String elsewhere = logoutRequest(HOST + "/ProcessSAMLLogoutRequest/other/lsp", "s-2");
        assertTrue(call("ProcessSAMLLogoutRequest/lidp/lsp", elsewhere).body().contains("was received at"));
        assertEquals("coldfusion.saml.SamlResponseHandler$InvalidBindingException", error(call("ProcessSAMLLogoutRequest/lidp/lsp", "")));
    }

    @Test
    void theRequestBuildersGiveTheXmlWithTheGivenFields() throws Exception {
        // The builder answers with the request XML. Algorithm names are lower case, and the next
        // call shows "RSA-SHA256" is refused, with the accepted names, rsa-sha512 among them, in
        // the error.
        String authn = get("GetSAMLAuthRequest", "IDP.NAME", "ridp", "SP.NAME", "rsp", "SIGNATUREALGORITHM", "rsa-sha256",
                "AUTHNCONTEXTCLASSREF", "urn:oasis:names:tc:SAML:2.0:ac:classes:Password", "REQUESTEDAUTHNCONTEXTCOMPARISON", "minimum").body();
        assertTrue(authn.contains("Comparison=\"minimum\""), authn);
        assertTrue(authn.contains(">urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef>"));
        HttpResponse<String> unknown = get("GetSAMLAuthRequest", "IDP.NAME", "ridp", "SP.NAME", "rsp", "SIGNATUREALGORITHM", "RSA-SHA256");
        assertEquals("coldfusion.saml.SAMLServiceImpl$signatureAlgoException", error(unknown));
        assertTrue(unknown.body().contains("rsa-sha512"));

        // The logout builder puts the given NameID and session index into the XML, and refuses an
        // IdP with no single logout URL.
        String logout = get("GetSAMLLogoutRequest", "IDP.NAME", "ridp", "SP.NAME", "rsp", "NAMEID", "alice@example.com", "SESSIONINDEX", "s-7").body();
        assertTrue(logout.contains(">alice@example.com</saml:NameID>"), logout);
        assertTrue(logout.contains(">s-7</samlp:SessionIndex>"));
        assertTrue(get("GetSAMLLogoutRequest", "IDP.NAME", "rnoslo", "SP.NAME", "rsp").body().contains("no single logout URL"));
    }

    @Test
    void fileMetadataIsReadAgainOnlyAfterTheRefreshInterval() throws Exception {
        // The POST binding is swapped for Redirect so that InitSAMLAuthRequest answers with a
        // Location header to compare.
        String xml = AdministrationTest.metadataXml().replace(Constants.BINDING_HTTP_POST, Constants.BINDING_HTTP_REDIRECT);
        Path file = Files.writeString(HostFixture.root.resolve("refreshed.xml"), xml);
        // The interval is short enough for the 3-second sleep below to pass it, but not the
        // immediate second call.
        assertEquals(200, get("addIdpMetadata/fidp", "FILE", file.toString(), "REFRESHINTERVAL", "0.00003").statusCode());
        String[] init = {"IDP.NAME", "fidp", "SP.NAME", "rsp"};
        assertTrue(get("InitSAMLAuthRequest", init).headers().firstValue("Location").get().startsWith(IDP + "/saml/sso?"));

        // Right after the file changes, the cached copy is still used; only after the sleep is the
        // file read again and the new SSO URL taken.
        Files.writeString(file, xml.replace(IDP + "/saml/sso", IDP + "/saml/sso2"));
        assertTrue(get("InitSAMLAuthRequest", init).headers().firstValue("Location").get().startsWith(IDP + "/saml/sso?"));
        Thread.sleep(3000);
        assertTrue(get("InitSAMLAuthRequest", init).headers().firstValue("Location").get().startsWith(IDP + "/saml/sso2?"));
    }

    @Test
    void aFailedRefreshKeepsTheLastGoodCopyAndASourceNeverLoadedIsRefused() throws Exception {
        // Fetching directly from MetadataCache with interval 0; after the file is broken and 5 ms
        // pass, a refresh is due, yet the same loaded object comes back.
        Path file = Files.writeString(HostFixture.root.resolve("failing.xml"), AdministrationTest.metadataXml());
        IdpConfiguration idp = new IdpConfiguration();
        idp.setMetadataFilePath(file.toString());
        idp.setRefreshInterval(0);
        Saml2Settings loaded = MetadataCache.fetch(idp);
        Files.writeString(file, "<broken");
        Thread.sleep(5);
        assertSame(loaded, MetadataCache.fetch(idp));

        // A source that has never loaded has no copy to fall back on, so the fetch throws.
        IdpConfiguration never = new IdpConfiguration();
        never.setMetadataUrl("http://localhost:1/metadata");
        assertThrows(SAMLServiceImpl.IdpMetadataException.class, () -> MetadataCache.fetch(never));
        assertTrue(get("addIdpMetadata/badurl", "URL", "not a url").body().contains("is malformed"));
    }

    @Test
    void threadsFetchingANewSourceTogetherShareOneCopy() throws Exception {
        IdpConfiguration idp = new IdpConfiguration();
        // The "?shared" query makes a URL no other test has fetched, so the cache starts empty for
        // it.
        idp.setMetadataUrl(HostFixture.METADATA + "?shared");
        idp.setRefreshInterval(1);
        // The barrier releases all eight threads together; invokeAll waits for all of them, and
        // every result must be the very same instance.
        CyclicBarrier together = new CyclicBarrier(8);
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<Saml2Settings>> copies = threads.invokeAll(Collections.nCopies(8, () -> {
            together.await();
            return MetadataCache.fetch(idp);
        }));
        threads.shutdown();
        for (Future<Saml2Settings> copy : copies) {
            assertSame(copies.get(0).get(), copy.get());
        }
    }

    @Test
    void theApplicationsProvidersComeBeforeTheServers() throws Exception {
        HostFixture.service().addSpMetadata("appsp", AdministrationTest.sp("http://server-appsp", "http://localhost/acs"));
        configureIdp("appidp", "appsp", "");
        HttpResponse<String> page = get("InitSAMLAuthRequest", "IDP.NAME", "appidp", "SP.NAME", "appsp");
        // The page is a POST-binding form, so SAMLRequest is plain base64 with no deflate; two
        // follows post it to the IdP, then post the IdP's answer to the ACS.
        String xml = new String(Util.base64decoder(form(page, "SAMLRequest")), StandardCharsets.UTF_8);
        assertTrue(xml.contains(">" + HOST + "/appsp</saml:Issuer>"), xml);
        signedIn(follow(follow(page)));

        // an application whose file ends in .cfm declares them under SAMLSETTINGS, with no SECURITY
        configureIdp("cfmidp", "cfmsp", "");
        // appSettings swaps the application's settings file. Without appPath ending in .cfm the
        // request fails, and with Application.cfm it signs in; both properties are cleared so
        // later tests see the defaults.
        System.setProperty("appSettings", "application-cfm.properties");
        try {
            assertEquals("coldfusion.saml.SamlRequestBuilder$SamlRequestException", error(get("InitSAMLAuthRequest", "IDP.NAME", "cfmidp", "SP.NAME", "cfmsp")));
            System.setProperty("appPath", "Application.cfm");
            signedIn(follow(follow(get("InitSAMLAuthRequest", "IDP.NAME", "cfmidp", "SP.NAME", "cfmsp"))));
        } finally {
            System.clearProperty("appSettings");
            System.clearProperty("appPath");
        }
    }
}
