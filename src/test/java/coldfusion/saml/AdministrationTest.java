/*
 * Exercises the SAML service's administrator operations through the host started by HostFixture:
 * registering IdPs and SPs from each source, the input each is refused for, renaming, deleting and
 * listing, how the SP keystore password is stored, shown and merged, generated keystores, metadata
 * export and password re-encryption. All tests share one running service and its stored
 * registrations, so each test uses its own aliases and entity IDs. Without that, an earlier test's
 * entries would collide with a later one's, as the duplicate-name checks show.
 */
package coldfusion.saml;

import static coldfusion.saml.HostFixture.METADATA;
import static coldfusion.saml.HostFixture.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.osgi.services.SamlService;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The administrator's jobs, on the service as the Activator registers it in the started framework.
 */
class AdministrationTest {

    /**
     * Resolved against the test run's working directory. IdpMessagesTest also loads this keystore,
     * with the same password and alias, as the IdP's signing keys.
     */
    static final String KEYSTORE = new File("wwwroot/WEB-INF/saml/appsp.p12").getAbsolutePath();

    @BeforeAll
    static void start() throws Exception {
        // HostFixture.start returns at once when the host is already up, so every test class can
        // call it.
        HostFixture.start();
    }

    /**
     * Sets only the entity ID and SSO URL, the two fields a hand-entered IdP must have, as the
     * "missing" case below shows.
     */
    static IdpConfiguration manualIdp(String entityId, String ssoUrl) {
        IdpConfiguration idp = new IdpConfiguration();
        idp.setEntityId(entityId);
        idp.setSsoUrl(ssoUrl);
        return idp;
    }

    /**
     * Every SP built here points at the shared keystore. Its entity ID must be unique among SPs
     * and its ACS URL must parse as a URL, or registration is refused.
     */
    static SpConfiguration sp(String entityId, String acsUrl) {
        SpConfiguration sp = new SpConfiguration();
        sp.setEntityId(entityId);
        sp.setAcsUrl(acsUrl);
        sp.setSignKeystorePath(KEYSTORE);
        sp.setSignKeystorePassword("changeit");
        sp.setSignKeystoreAlias("appsp");
        return sp;
    }

    /**
     * Fetches the mock IdP's metadata over HTTP with the fixture's shared client.
     */
    static String metadataXml() throws Exception {
        return HostFixture.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(METADATA))).body();
    }

    @Test
    void startRegistersTheServiceStopUnregistersItAndARestartKeepsTheRegistrations() throws Exception {
        // lib/saml under the fresh root is where generated keystores and exported metadata end up,
        // as later tests check.
        assertTrue(Files.isDirectory(HostFixture.root.resolve("lib/saml")));
        service().addIdpMetadata("kept-idp", manualIdp("http://kept", "http://kept/sso"));
        service().addSpMetadata("kept-sp", sp("http://kept-sp", "http://localhost/acs"));

        // After stopModule, service() gives null. After startModule, a new instance must read both
        // registrations back, with the SP password decrypted again on read.
        HostFixture.host.stopModule();
        assertNull(service());
        HostFixture.host.startModule();

        SamlService restarted = service();
        assertEquals("http://kept", ((IdpConfiguration) restarted.getIdpMetadata("kept-idp")).getEntityId());
        assertEquals("changeit", ((SpConfiguration) restarted.getSpMetadata("kept-sp")).getSignKeystorePassword());
    }

    @Test
    void idpsAreRegisteredByEachSourceAndBadOnesRefused() throws Exception {
        // Registers one IdP by each source: metadata URL, metadata file, raw metadata text and
        // hand-entered fields.
        service().addIdpMetadata("by-url", config(c -> c.setMetadataUrl(METADATA)));
        Path file = Files.writeString(HostFixture.root.resolve("metadata.xml"), metadataXml());
        service().addIdpMetadata("by-file", config(c -> c.setMetadataFilePath(file.toString())));
        // Raw metadata is given HTML-escaped, and the check below shows the service stores it
        // unescaped, starting with the XML declaration.
        String escaped = metadataXml().replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        service().addIdpMetadata("by-raw", config(c -> c.setMetadataRaw(escaped)));
        assertTrue(((IdpConfiguration) service().getIdpMetadata("by-raw")).getMetadataRaw().startsWith("<?xml"));
        service().addIdpMetadata("by-hand", manualIdp("http://hand", "http://hand/sso"));

        IdpConfiguration good = manualIdp("http://x", "http://x/sso");
        // An empty alias and a 51-character alias are both refused before any metadata is looked
        // at.
        assertThrows(SAMLServiceImpl.IdpMetadataException.class, () -> service().addIdpMetadata("", good));
        assertThrows(SAMLServiceImpl.IdpMetadataException.class, () -> service().addIdpMetadata("a".repeat(51), good));
        // The same configuration, valid until now, is refused once only its refresh interval turns
        // negative.
        good.setRefreshInterval(-1);
        assertThrows(SAMLServiceImpl.IdpMetadataException.class, () -> service().addIdpMetadata("negative", good));
        SAMLServiceImpl.IdpException missing = assertThrows(SAMLServiceImpl.IdpException.class,
                () -> service().addIdpMetadata("missing", new IdpConfiguration()));
        // Missing required fields are named by their display names, joined by a comma with no
        // space, in this order.
        assertEquals("Entity Id,Single Sign On URL", missing.fieldsMissing);
        // A URL that cannot be reached and raw text that is not metadata are both refused at
        // registration, not at first use.
        assertThrows(SAMLServiceImpl.IdpMetadataException.class,
                () -> service().addIdpMetadata("unreachable", config(c -> c.setMetadataUrl("http://localhost:1/metadata"))));
        assertThrows(SAMLServiceImpl.IdpMetadataException.class,
                () -> service().addIdpMetadata("malformed", config(c -> c.setMetadataRaw("<not metadata"))));
        assertThrows(SAMLServiceImpl.IdpNameAlreadyExistsException.class,
                () -> service().addIdpMetadata("by-hand", manualIdp("http://y", "http://y/sso")));
    }

    /**
     * Builds an IdpConfiguration with one setter applied, so each source-specific registration
     * stays a one-liner.
     */
    static IdpConfiguration config(java.util.function.Consumer<IdpConfiguration> setter) {
        IdpConfiguration config = new IdpConfiguration();
        setter.accept(config);
        return config;
    }

    @Test
    void idpsAreRenamedDeletedAndListedInOrder() {
        service().addIdpMetadata("zz-idp", manualIdp("http://zz", "http://zz/sso"));
        service().addIdpMetadata("aa-idp", manualIdp("http://aa", "http://aa/sso"));
        // Renames zz-idp to mm-idp while replacing its fields; the old alias then gives null.
        service().modifyIdpMetadata("zz-idp", "mm-idp", manualIdp("http://mm", "http://mm/sso"));
        assertNull(service().getIdpMetadata("zz-idp"));
        assertEquals("http://mm", service().getIdpMetadataData("mm-idp").get("ENTITYID"));
        // aa-idp was added after zz-idp yet comes before mm-idp, so getAllIdpConfig lists by alias
        // order, not by insertion order.
        ArrayList<Object> aliases = new ArrayList<>(service().getAllIdpConfig().keySet());
        assertTrue(aliases.indexOf("aa-idp") < aliases.indexOf("mm-idp"));
        // Renaming onto an alias already taken is refused, and the check below shows aa-idp is
        // left as it was.
        assertThrows(SAMLServiceImpl.IdpNameAlreadyExistsException.class,
                () -> service().modifyIdpMetadata("mm-idp", "aa-idp", manualIdp("http://mm", "http://mm/sso")));
        assertEquals("http://aa", service().getIdpMetadataData("aa-idp").get("ENTITYID"));

        service().deleteIdpMetadata("mm-idp");
        assertNull(service().getIdpMetadata("mm-idp"));
        // For an unknown alias, modify and delete throw IdpNotFoundException, while
        // getIdpMetadataData only returns null.
        assertThrows(SAMLServiceImpl.IdpNotFoundException.class,
                () -> service().modifyIdpMetadata("nobody", "nobody", manualIdp("http://n", "http://n/sso")));
        assertThrows(SAMLServiceImpl.IdpNotFoundException.class, () -> service().deleteIdpMetadata("nobody"));
        assertNull(service().getIdpMetadataData("nobody"));
    }

    @Test
    void spsAreRegisteredWithAnEncryptedPasswordAndBadOnesRefused() {
        // The same password has three views: getAllSpConfig holds it encrypted, getSpMetadata
        // gives the plaintext, and getSpMetadataData masks it with 15 asterisks.
        service().addSpMetadata("sp-a", sp("http://sp-a", "http://localhost/acs"));
        SpConfiguration stored = (SpConfiguration) service().getAllSpConfig().get("sp-a");
        assertNotEquals("changeit", stored.getSignKeystorePassword());
        assertEquals("changeit", ((SpConfiguration) service().getSpMetadata("sp-a")).getSignKeystorePassword());
        assertEquals("***************", service().getSpMetadataData("sp-a").get("SIGNKEYSTOREPASSWORD"));
        assertNull(service().getSpMetadataData("nobody"));
        assertNull(service().getSpMetadataForAdmin("nobody"));

        // The SP refusals mirror the IdP ones: an empty alias and a 51-character alias are both
        // refused.
        assertThrows(SAMLServiceImpl.SpMetadataException.class, () -> service().addSpMetadata("", sp("http://e", "http://localhost/acs")));
        assertThrows(SAMLServiceImpl.SpMetadataException.class,
                () -> service().addSpMetadata("a".repeat(51), sp("http://long", "http://localhost/acs")));
        // sp-b reuses sp-a's entity ID, which is refused as a metadata error rather than as a
        // duplicate alias.
        assertThrows(SAMLServiceImpl.SpMetadataException.class, () -> service().addSpMetadata("sp-b", sp("http://sp-a", "http://localhost/acs")));
        // A null ACS URL is a missing field and gives SpException naming it; a present but
        // malformed one, as for sp-d, is a metadata error instead.
        SAMLServiceImpl.SpException missing = assertThrows(SAMLServiceImpl.SpException.class,
                () -> service().addSpMetadata("sp-c", sp("http://sp-c", null)));
        assertEquals("Assertion Consumer Service URL", missing.fieldsMissing);
        assertThrows(SAMLServiceImpl.SpMetadataException.class, () -> service().addSpMetadata("sp-d", sp("http://sp-d", "no url")));
        assertThrows(SAMLServiceImpl.SpNameAlreadyExistsException.class,
                () -> service().addSpMetadata("sp-a", sp("http://sp-e", "http://localhost/acs")));
    }

    @Test
    void aModifiedSpKeepsAMaskedPasswordAndEncryptsANewOne() throws Exception {
        service().addSpMetadata("sp-m", sp("http://sp-m", "http://localhost/acs"));
        // Keeps the encrypted form, to compare after the rename.
        String stored = ((SpConfiguration) service().getAllSpConfig().get("sp-m")).getSignKeystorePassword();

        // The admin copy is fed back unchanged under a new name. The stored ciphertext must come
        // out identical, so the password in that copy is not taken as a new one to encrypt.
        service().modifySpMetadata("sp-m", "sp-n", service().getSpMetadataForAdmin("sp-m"));
        assertNull(service().getSpMetadata("sp-m"));
        assertEquals(stored, ((SpConfiguration) service().getAllSpConfig().get("sp-n")).getSignKeystorePassword());

        SpConfiguration changed = sp("http://sp-n", "http://localhost/acs");
        changed.setSignKeystorePassword("other");
        // A plaintext password given on modify replaces the old one and decrypts back to it on
        // read.
        service().modifySpMetadata("sp-n", "sp-n", changed);
        assertEquals("other", ((SpConfiguration) service().getSpMetadata("sp-n")).getSignKeystorePassword());

        SpConfiguration partial = new SpConfiguration();
        partial.setAcsUrl("http://localhost/other-acs");
        // With the extra true argument, only the fields set on partial replace the stored ones:
        // the entity ID and password survive while the ACS URL changes.
        service().modifySpMetadata("sp-n", "sp-n", partial, true);
        SpConfiguration merged = (SpConfiguration) service().getSpMetadata("sp-n");
        assertEquals("http://sp-n", merged.getEntityId());
        assertEquals("http://localhost/other-acs", merged.getAcsUrl());
        assertEquals("other", merged.getSignKeystorePassword());

        service().addSpMetadata("sp-o", sp("http://sp-o", "http://localhost/acs"));
        // Renaming sp-n onto the existing sp-o is refused, and sp-o keeps its own entity ID.
        assertThrows(SAMLServiceImpl.SpNameAlreadyExistsException.class,
                () -> service().modifySpMetadata("sp-n", "sp-o", service().getSpMetadataForAdmin("sp-n")));
        assertEquals("http://sp-o", ((SpConfiguration) service().getSpMetadata("sp-o")).getEntityId());
        assertThrows(SAMLServiceImpl.SpNotFoundException.class, () -> service().modifySpMetadata("nobody", "nobody", partial, true));
    }

    @Test
    void aGeneratedSpGetsAKeystoreThatGoesWithIt() {
        // A generated SP gets an alias starting with CFGenerated_ and a new keystore file under
        // lib/saml. Deleting the SP removes that file, and a second delete finds nothing.
        String name = service().generateDefaultSpMetadata();
        assertTrue(name.startsWith("CFGenerated_"));
        SpConfiguration generated = (SpConfiguration) service().getSpMetadata(name);
        File keystore = new File(generated.getSignKeystorePath());
        assertTrue(keystore.exists());
        assertEquals(HostFixture.root.resolve("lib/saml").toFile(), keystore.getParentFile());

        service().deleteSpMetadata(name);
        assertNull(service().getSpMetadata(name));
        assertFalse(keystore.exists());
        assertThrows(SAMLServiceImpl.SpNotFoundException.class, () -> service().deleteSpMetadata(name));
    }

    @Test
    void anSpsMetadataIsExportedWithItsCertificate() throws Exception {
        SpConfiguration sp = sp("http://sp-x", "http://localhost/acs");
        sp.setSloUrl("http://localhost/slo");
        service().addSpMetadata("sp-x", sp);
        // Export writes <alias>_metadata.xml under lib/saml and returns its canonical path. The
        // file carries the entity ID, the ACS and SLO locations and the certificate read from the
        // SP's keystore.
        String path = service().exportSpMetadata("sp-x");
        assertEquals(HostFixture.root.resolve("lib/saml/sp-x_metadata.xml").toFile().getCanonicalPath(), path);
        String xml = Files.readString(Path.of(path));
        assertTrue(xml.contains("entityID=\"http://sp-x\""));
        assertTrue(xml.contains("Location=\"http://localhost/acs\""));
        assertTrue(xml.contains("Location=\"http://localhost/slo\""));
        assertTrue(xml.contains("X509Certificate"));

        // Registration accepts a keystore path that does not exist; only export, which must read
        // the certificate, fails with KeystoreException.
        SpConfiguration lost = sp("http://sp-lost", "http://localhost/acs");
        lost.setSignKeystorePath("/nowhere/lost.p12");
        service().addSpMetadata("sp-lost", lost);
        assertThrows(SpConfiguration.KeystoreException.class, () -> service().exportSpMetadata("sp-lost"));
        assertThrows(SAMLServiceImpl.SpNotFoundException.class, () -> service().exportSpMetadata("nobody"));
    }

    @Test
    void generateSamlSpMetadataGivesTheSettingsAndWritesTheMetadata() throws Exception {
        // The input map uses the upper-case keys the service reads. The output gives the settings
        // back, including the path and password of the keystore it made, and the metadata is
        // written to FILEPATH.
        Map input = new HashMap();
        input.put("ENTITYID", "http://generated-sp");
        input.put("ACSURL", "http://localhost/generated-acs");
        input.put("FILEPATH", HostFixture.root.resolve("generated.xml").toString());
        Map output = service().GenerateSAMLSPMetadata(input);
        assertEquals("http://generated-sp", output.get("ENTITYID"));
        assertTrue(new File((String) output.get("SIGNKEYSTOREPATH")).exists());
        assertNotNull(output.get("SIGNKEYSTOREPASSWORD"));
        assertTrue(Files.readString(HostFixture.root.resolve("generated.xml")).contains("entityID=\"http://generated-sp\""));

        // The same map is reused with a fresh entity ID, so the malformed ACS URL is the only
        // reason left for the refusal.
        input.put("ENTITYID", "http://generated-sp2");
        input.put("ACSURL", "not a url");
        assertThrows(SAMLServiceImpl.SpMetadataException.class, () -> service().GenerateSAMLSPMetadata(input));
    }

    @Test
    void aNewSeedReEncryptsThePasswords() throws Exception {
        service().addSpMetadata("sp-seed", sp("http://sp-seed", "http://localhost/acs"));
        String before = ((SpConfiguration) service().getAllSpConfig().get("sp-seed")).getSignKeystorePassword();
        // Changing the seed re-encrypts the stored passwords: the ciphertext changes, yet decrypts
        // to the same plaintext under the new seed.
        PasswordUtils.getInstance().setSeed("another-seed");
        String after = ((SpConfiguration) service().getAllSpConfig().get("sp-seed")).getSignKeystorePassword();
        assertNotEquals(before, after);
        assertEquals("changeit", PasswordUtils.decryptPassword(after, "another-seed"));

        // Encrypts again until the ciphertext holds both '/' and '+', the two characters the
        // migration path below has to carry intact.
        String old;
        do {
            old = PasswordUtils.encryptPassword("secret", "old-seed");
        } while (!old.contains("/") || !old.contains("+"));
        // through the host: an encoded / stays inside its argument, and a + stays a +
        String moved = HostFixture.get("reEncryptPasswordForMigration/" + old.replace("/", "%2F") + "/old-seed/AES/1/0").body().trim();
        // The host re-encrypts a password encrypted under old-seed so that it decrypts under the
        // current seed, another-seed.
        assertEquals("secret", PasswordUtils.decryptPassword(moved, "another-seed"));
    }
}
