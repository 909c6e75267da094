/*
 * Serves as the shared harness for the integration tests. It starts the mock IdP and the host
 * example once per JVM, gives access to the SAML service, and acts as a cookie-keeping browser
 * that follows redirects and submits forms itself. Tests call the host with get, post or send,
 * read its plain-text answers with fields and error, and point the mock IdP at an IdP/SP pair with
 * configureIdp or register before driving a flow. The one HttpClient and its cookies are shared by
 * every test, so a session set up by one request carries into the next.
 */
package coldfusion.saml;

import coldfusion.osgi.services.SamlService;
import coldfusion.server.ServiceFactory;

import host.HostExample;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Starts, once for all tests, MockServer as the IdP (port 1080) and the host example (port 8500) on a
 * fresh root folder, and drives them as a browser would.
 */
class HostFixture {

    static final String HOST = "http://localhost:8500";
    static final String IDP = "http://localhost:1080";
    static final String METADATA = IDP + "/saml/metadata";
    static HostExample host;
    static Path root;
    /**
     * Built at class load, before start's status checks use it; HTTP/1.1 with a CookieManager, as
     * a browser keeping its session.
     */
    static HttpClient browser = newBrowser();

    /**
     * The synchronized null check makes repeated calls from several test classes start everything
     * only once.
     */
    static synchronized void start() throws Exception {
        if (host != null) {
            return;
        }
        // Reuses a mock IdP that already answers. Otherwise it launches the jar from target,
        // logging to a file, and polls every 500 ms up to 120 times, about 60 seconds. It then
        // goes on either way, and configureIdp fails if the mock is still down.
        if (!answers(IDP + "/mockserver/status")) {
            Process mockServer = new ProcessBuilder("java", "-jar", "mockserver.jar", "-serverPort", "1080", "-logLevel", "WARN")
                    .directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/mockserver.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(mockServer::destroy));
            for (int i = 0; i < 120 && !answers(IDP + "/mockserver/status"); i++) {
                Thread.sleep(500);
            }
        }
        // The mock IdP is pointed at idp1/sp1 before the host starts.
        configureIdp("idp1", "sp1", "");
        // A fresh temporary root with lib holding the copied ehcache configuration; it is handed
        // over by the "root" system property, set before the host is made and started.
        root = Files.createTempDirectory("saml-root");
        Files.createDirectories(root.resolve("lib"));
        Files.copy(Path.of("lib/auth-ehcache.xml"), root.resolve("lib/auth-ehcache.xml"));
        System.setProperty("root", root.toString());
        host = new HostExample();
        host.start();
        // Both the host and the mock are stopped only by JVM shutdown hooks; nothing stops them
        // between test classes.
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
    }

    static SamlService service() {
        return ServiceFactory.getSamlService();
    }

    static HttpClient newBrowser() {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
    }

    /**
     * Any exception, as well as any status other than 200, counts as not answering.
     */
    private static boolean answers(String url) {
        try {
            return send(HttpRequest.newBuilder(URI.create(url)).PUT(HttpRequest.BodyPublishers.noBody())).statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Takes key/value pairs in turn, so an odd count throws ArrayIndexOutOfBoundsException. A
     * repeated key keeps its first position with the last value.
     */
    static String query(String... params) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return query(map);
    }

    static String query(Map<String, String> params) {
        // Only values are encoded, keys go as given: query("A", "x y", "B", "1") gives
        // "A=x+y&B=1".
        return params.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** GET of the host example's /<path>?<params>. */
    static HttpResponse<String> get(String path, String... params) throws Exception {
        // With no params the URL still ends in "?", with an empty query.
        return send(HttpRequest.newBuilder(URI.create(HOST + "/" + path + "?" + query(params))));
    }

    static HttpResponse<String> post(String url, Map<String, String> form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(query(form))));
    }

    /** The KEY=value lines of an answer. */
    static Map<String, String> fields(HttpResponse<String> response) {
        // Splits each line at its first '=', so a value may contain '='. Lines with no '=', or
        // starting with one, are skipped, and a repeated key keeps its last value.
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : response.body().split("\n")) {
            int i = line.indexOf('=');
            if (i > 0) {
                map.put(line.substring(0, i), line.substring(i + 1));
            }
        }
        return map;
    }

    /** The first line of an answer: an exception's class. */
    static String error(HttpResponse<String> response) {
        // An empty body gives "", since split still returns one empty element.
        return response.body().split("\n")[0];
    }

    static String form(HttpResponse<String> page, String name) {
        // Matches only an input whose name attribute is directly followed by its value attribute;
        // the value is returned as written, with no HTML entities decoded, and null if absent.
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page.body());
        return m.find() ? m.group(1) : null;
    }

    /** One step of the browser: follows a redirect, or submits the page's form. */
    static HttpResponse<String> follow(HttpResponse<String> page) throws Exception {
        // Only 302 counts as a redirect. The Location header must be an absolute URL, since it is
        // sent as given.
        if (page.statusCode() == 302) {
            return send(HttpRequest.newBuilder(URI.create(page.headers().firstValue("Location").get())));
        }
        // Posts every name/value pair on the page, in page order, to the first form action found.
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page.body());
        if (!action.find()) {
            throw new AssertionError("No form to follow: " + page.body());
        }
        Map<String, String> inputs = new LinkedHashMap<>();
        Matcher m = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page.body());
        while (m.find()) {
            inputs.put(m.group(1), m.group(2));
        }
        return post(action.group(1), inputs);
    }

    /** Sets MockServer's SAML IdP (stubs/mockserver-saml.json) for an SP whose ACS and SLO URL name idp and sp. */
    static void configureIdp(String idp, String sp, String switches) throws Exception {
        // Rewrites the stub's idp1/sp1 paths and its SP URL ending in 8500/sp1 so that they name
        // the given pair.
        String json = Files.readString(Path.of("stubs/mockserver-saml.json")).trim()
                .replace("/idp1/sp1", "/" + idp + "/" + sp).replace("8500/sp1\"", "8500/" + sp + "\"");
        // switches is spliced in before the JSON's last character, its closing brace, so a
        // non-empty value must start with a comma to keep the JSON valid.
        json = json.substring(0, json.length() - 1) + switches + "}";
        // A status of 300 or above means the mock rejected the configuration, and its body becomes
        // the failure message.
        HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(IDP + "/mockserver/saml")).PUT(HttpRequest.BodyPublishers.ofString(json)));
        if (r.statusCode() >= 300) {
            throw new AssertionError(r.body());
        }
    }

    /** Registers an IdP from MockServer's metadata and an SP with a new keystore, whose URLs name them. */
    static void register(String idp, String sp, String... spParams) throws Exception {
        get("addIdpMetadata/" + idp, "URL", METADATA);
        // The IdP is added first from the mock's metadata, and that answer is not checked.
        // Registering the same IdP alias twice, as IdpMessagesTest does, thus leaves the first
        // entry in place. The generated SP's alias is read from the body.
        String generated = get("generateDefaultSpMetadata").body().trim();
        String url = HOST + "/ProcessSAMLResponse/" + idp + "/" + sp;
        // Six fixed entries, then the caller's: register("uidp", "usp", "ALLOWIDPINITIATEDSSO",
        // "true") gives eight.
        String[] params = new String[6 + spParams.length];
        System.arraycopy(new String[] {"ENTITYID", HOST + "/" + sp, "ACSURL", url, "SLOURL", url}, 0, params, 0, 6);
        System.arraycopy(spParams, 0, params, 6, spParams.length);
        // The trailing /true merges, so the generated SP is renamed to sp with only these fields
        // replaced and its generated keystore kept.
        HttpResponse<String> r = get("modifySpMetadata/" + generated + "/" + sp + "/true", params);
        if (r.statusCode() != 200) {
            throw new AssertionError(r.body());
        }
        // The mock is reconfigured last, so its ACS and SLO URLs name this pair.
        configureIdp(idp, sp, "");
    }
}
