/*
 * Keeps the server's SAML identity-provider and service-provider settings in two alias-keyed maps
 * held inside a ConfigMap, which is deserialized from a settings file and serialized back to it.
 * Each add, modify or delete validates its input, updates the in-memory map, puts the map back
 * under its settings key and then calls store. Store writes the file and reports the changed key
 * with flattened new and old values. Service-provider signing keystore passwords are held
 * encrypted with a seed from PasswordUtils; once start registers this service as an observer, a
 * seed change re-encrypts them all. The remaining public methods hand SAML request building,
 * response handling and metadata generation to helper classes.
 */
package coldfusion.saml;

import coldfusion.log.CFLogs;
import coldfusion.osgi.services.SamlService;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.saml.util.Utils;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class SAMLServiceImpl extends ServiceBase implements SamlService, Observer {

    /**
     * Settings file; load replaces it with its canonical form before reading.
     */
    private File samlServiceFile;
    /**
     * Current encryption seed, null until update first receives a non-empty string from
     * PasswordUtils.
     */
    private String seed;
    /**
     * After load, this is the same map object stored under IDP_LIST, so changes reach samlSettings
     * directly; the put after each change keeps the key bound to it.
     */
    protected Map<String, IdpConfiguration> idpConfig;
    protected Map<String, SpConfiguration> spConfig;
    /**
     * Null until load runs, and every mutator dereferences it, so load must come before any add,
     * modify or delete call.
     */
    private ConfigMap samlSettings;
    private String rootDir;
    /**
     * With rootDir "/srv" on a Unix host this is "/srv/lib/saml/"; the trailing separator lets
     * exportSpMetadata append alias and suffix directly.
     */
    private String samlFolderPrefix;

    /**
     * Keys under which the two maps sit in samlSettings; getResourceBundle lists the same names.
     */
    private final static String IDP_LIST = "IdentityProvidersMap";
    private final static String SP_LIST = "ServiceProvidersMap";
    /**
     * Mask shown in place of a real keystore password in admin views; modifySpMetadata treats
     * getting it back as "keep the stored password".
     */
    private static final String staticpassword = "***************";
    private static final String METADATA_FILE_SUFFIX = "_metadata.xml";

    /**
     * Maps start empty until load replaces them. mkdir creates only the last path level and its
     * result is not checked, so the saml folder appears only if lib already exists.
     */
    public SAMLServiceImpl(File serviceFile, String rootDir) {
        this.samlServiceFile = serviceFile;
        this.rootDir = rootDir;
        this.idpConfig = new HashMap<>();
        this.spConfig = new HashMap<>();
        this.samlFolderPrefix = rootDir + File.separator + "lib" + File.separator + "saml" + File.separator;
        File directory = new File(samlFolderPrefix);
        if (!directory.exists()) {
            directory.mkdir();
        }
        SamlCacheHelper.initSamlAuthCache(rootDir);
    }

    @Override
    public String getRootDir() {
        return this.rootDir;
    }

    /**
     * Checks run in a fixed order: non-empty alias, at most 50 characters, non-negative refresh
     * interval, then field validation. The duplicate-alias check comes only after validation
     * passes, so a 51-character alias fails with AliasTooLong before anything else is looked at.
     */
    public void addIdpMetadata(String alias, Object configObject) {
        IdpConfiguration config = (IdpConfiguration) configObject;
        if (Utils.isEmpty(alias)) {

            throw new IdpMetadataException(RB.getString(this, "AliasEmptyIDP"));
        }
        if (alias.length() > 50) {

            throw new IdpMetadataException(RB.getString(this, "AliasTooLong"));
        }
        if (config.getRefreshInterval() < 0) {

            throw new IdpMetadataException(RB.getString(this, "RefreshIntervalNegative"));
        }

        // Raw metadata is unescaped before validation so the validator sees the XML itself, e.g.
        // "&lt;md:EntityDescriptor" becomes "<md:EntityDescriptor".
        if (config.getMetadataRaw() != null) {
            config.setMetadataRaw(StringEscapeUtils.unescapeHtml4(config.getMetadataRaw()));
        }
        // An empty list means valid; any codes are mapped to field names by IdpException.
        List<String> errors = SamlHelper.validateIdpSettings(config);
        if (errors.isEmpty()) {
            if (this.idpConfig.containsKey(alias)) {
                throw new IdpNameAlreadyExistsException(alias);
            }
            // The map is updated first, then samlSettings and the file; a null old value marks the
            // change as an addition.
            this.idpConfig.put(alias, config);
            samlSettings.put(IDP_LIST, this.idpConfig);
            store(alias, config, null);
        } else {
            throw new IdpException(errors);
        }
    }

    /**
     * Old and new alias may be equal, which edits in place; a different new alias renames the
     * entry, keeping the same validation and unescaping as addIdpMetadata.
     */
    public void modifyIdpMetadata(String oldAlias, String newAlias, Object configObject) {
        IdpConfiguration config = (IdpConfiguration) configObject;

        if (Utils.isEmpty(oldAlias) || Utils.isEmpty(newAlias)) {
            throw new IdpMetadataException(RB.getString(this, "AliasEmptyIDP"));
        }
        if (config.getRefreshInterval() < 0) {
            throw new IdpMetadataException(RB.getString(this, "RefreshIntervalNegative"));
        }

        if (config.getMetadataRaw() != null) {
            config.setMetadataRaw(StringEscapeUtils.unescapeHtml4(config.getMetadataRaw()));
        }
        List<String> errors = SamlHelper.validateIdpSettings(config);
        if (errors.isEmpty()) {
            if (!this.idpConfig.containsKey(oldAlias)) {
                throw new IdpNotFoundException(oldAlias);
            }
            // A rename onto another existing alias is rejected; the equals check lets an unchanged
            // alias pass even though it is already a key.
            if (!oldAlias.equals(newAlias) && this.idpConfig.containsKey(newAlias)) {
                throw new IdpNameAlreadyExistsException(newAlias);
            }
            // Captured before removal so store can report both the replaced and the new value.
            IdpConfiguration oldValue = this.idpConfig.get(oldAlias);

            this.idpConfig.remove(oldAlias);
            this.idpConfig.put(newAlias, config);
            samlSettings.put(IDP_LIST, this.idpConfig);
            store(newAlias, config, oldValue);
        } else {
            throw new IdpException(errors);
        }
    }

    /**
     * Unknown aliases raise IdpNotFoundException; store receives a null new value to mark a
     * deletion.
     */
    public void deleteIdpMetadata(String alias) {

        if (!this.idpConfig.containsKey(alias)) {
            throw new IdpNotFoundException(alias);
        }
        IdpConfiguration oldValue = this.idpConfig.get(alias);

        this.idpConfig.remove(alias);
        samlSettings.put(IDP_LIST, this.idpConfig);
        store(alias, null, oldValue);
    }


    /**
     * Copies entries into a LinkedHashMap in ascending String key order, so "Beta" comes before
     * "alpha" because uppercase letters sort first; the values are the stored objects themselves.
     */
    public Map getAllIdpConfig() {
        Map sortedMap = new LinkedHashMap<>();
        idpConfig.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(x -> sortedMap.put(x.getKey(), x.getValue()));

        return sortedMap;
    }

    /**
     * Same ordering as getAllIdpConfig; values go out unchanged, so keystore passwords stay in
     * their stored encrypted form.
     */
    public Map getAllSpConfig() {
        Map sortedMap = new LinkedHashMap<>();
        spConfig.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(x -> sortedMap.put(x.getKey(), x.getValue()));

        return sortedMap;
    }

    /**
     * Returns null for an unknown alias, otherwise the struct built by SamlHelper.
     */
    public Struct getIdpMetadataData(String alias) {
        IdpConfiguration config = getIdpMetadata(alias);
        return config == null ? null : SamlHelper.toIdpStruct(config);
    }

    /**
     * Requires admin authentication before anything else, then converts a password encrypted with
     * oldSeed and the old algorithm to the current seed. A null password, or any exception (which
     * is logged), yields null.
     */
    public String reEncryptPasswordForMigration(String password, String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion) {

        SecurityService security = ServiceFactory.getSecurityService();
        security.authenticateAdmin();
        if (password != null) {
            synchronized (samlSettings) {
                try {
                    return PasswordUtils.reEncryptWithNewSeed(password, oldSeed, seed, oldAlgoValue, majorVersion, minorVersion);

                } catch (Exception e) {

                    CFLogs.SERVER_LOG.error(e);
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public IdpConfiguration getIdpMetadata(String alias) {
        if (this.idpConfig.containsKey(alias)) {
            return this.idpConfig.get(alias);
        }
        return null;
    }

    public Struct getSpMetadataData(String alias) {
        SpConfiguration config = getSpMetadataForAdmin(alias);
        return config == null ? null : SamlHelper.toSpStruct(config);
    }

    /**
     * Works on the decrypted copy from getSpMetadata and masks its password, so admin callers see
     * the mask instead of the plain value; an unknown alias passes null through.
     */
    public SpConfiguration getSpMetadataForAdmin(String alias) {
        SpConfiguration spConfig = getSpMetadata(alias);
        removeSignKeystorePassword(spConfig);
        return spConfig;
    }

    @Override
    public SpConfiguration getSpMetadata(String alias) {
        if (alias != null && this.spConfig.containsKey(alias)) {
            SpConfiguration clone;
            try {
                clone = this.spConfig.get(alias).clone();
                clone.setSignKeystorePassword(this.decryptPassword(clone.getSignKeystorePassword()));
                return clone;
            } catch (CloneNotSupportedException ex) {
                return this.spConfig.get(alias);
            }
        }
        return null;

    }

    /**
     * Only a non-null password is masked, so a config without one still shows null.
     */
    private void removeSignKeystorePassword(SpConfiguration spConfig) {
        if (spConfig != null && spConfig.getSignKeystorePassword() != null) {
            spConfig.setSignKeystorePassword(staticpassword);
        }
    }

    @Override
    public void addSpMetadata(String alias, Object configObject) {
        SpConfiguration config = (SpConfiguration) configObject;
        if (Utils.isEmpty(alias)) {

            throw new SpMetadataException(RB.getString(this, "AliasEmptySP"));
        }
        if (alias.length() > 50) {
            throw new SpMetadataException(RB.getString(this, "AliasTooLong"));
        }

        if (this.entityIdExists(config.getEntityId())) {

            throw new SpMetadataException(RB.getString(this, "DuplicateEntityId"));
        }

        List<String> errors = config.isGenerated() ? null : SamlHelper.validateSpSettings(config);
        if (errors == null || errors.isEmpty()) {
            if (config.getSignKeystorePassword() != null) {
                config.setSignKeystorePassword(this.encryptPassword(config.getSignKeystorePassword()));
            }

            if (this.spConfig.containsKey(alias)) {
                throw new SpNameAlreadyExistsException(alias);
            }
            this.spConfig.put(alias, config);
            samlSettings.put(SP_LIST, this.spConfig);
            store(alias, config, null);
        } else {
            throw new SpException(errors);
        }
    }

    /**
     * Linear scan that calls equals on each stored entity id, so every stored config needs a
     * non-null entity id.
     */
    private boolean entityIdExists(String entityId) {
        boolean exists = false;
        for (SpConfiguration config : spConfig.values()) {
            if (config.getEntityId().equals(entityId)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Non-admin callers pass a complete config, so no merge with the stored one happens.
     */
    public void modifySpMetadata(String oldAlias, String newAlias, Object newConfigObject) throws CloneNotSupportedException {
        this.modifySpMetadata(oldAlias, newAlias, newConfigObject, false);
    }

    /**
     * With adminApi set, the decrypted current config and the new one go to SamlHelper.mergeSp
     * before validation; an unknown old alias fails here, before validation.
     */
    public void modifySpMetadata(String oldAlias, String newAlias, Object newConfigObject, boolean adminApi) throws CloneNotSupportedException {
        SpConfiguration newConfig = (SpConfiguration) newConfigObject;
        if (Utils.isEmpty(oldAlias) || Utils.isEmpty(newAlias)) {
            throw new SpMetadataException(RB.getString(this, "AliasEmptySP"));
        }

        if (adminApi) {
            SpConfiguration oldConf = this.getSpMetadata(oldAlias);
            if (oldConf == null) {
                throw new SpNotFoundException(oldAlias);
            }
            SamlHelper.mergeSp(oldConf, newConfig);
        }

        List<String> errors = SamlHelper.validateSpSettings(newConfig);
        if (errors.isEmpty()) {
            if (!this.spConfig.containsKey(oldAlias)) {
                throw new SpNotFoundException(oldAlias);
            }
            if (!oldAlias.equals(newAlias) && this.spConfig.containsKey(newAlias)) {
                throw new SpNameAlreadyExistsException(newAlias);
            }

            // Three password cases, with the stored value decrypting to "p1": the mask keeps the
            // stored ciphertext, "p2" is encrypted with the seed, and "p1" again keeps the stored
            // ciphertext. Two null passwords also fall into the last case.
            SpConfiguration oldConfig = this.spConfig.get(oldAlias).clone();
            String oldSignKeystorePassword = PasswordUtils.decryptPassword(oldConfig.getSignKeystorePassword(), this.seed);
            String newSignKeystorePassword = newConfig.getSignKeystorePassword();
            if (oldSignKeystorePassword != null && newSignKeystorePassword != null
                    && newSignKeystorePassword.equals(staticpassword)) {

                newConfig.setSignKeystorePassword(oldConfig.getSignKeystorePassword());
            } else if (!StringUtils.equals(oldSignKeystorePassword, newConfig.getSignKeystorePassword())) {

                newConfig.setSignKeystorePassword(PasswordUtils.encryptPassword(newConfig.getSignKeystorePassword(), this.seed));
            } else {
                newConfig.setSignKeystorePassword(oldConfig.getSignKeystorePassword());
            }
            // remove returns the stored original rather than the clone, and that original is
            // reported to store as the old value.
            SpConfiguration oldValue = this.spConfig.remove(oldAlias);
            this.spConfig.put(newAlias, newConfig);
            samlSettings.put(SP_LIST, this.spConfig);
            store(newAlias, newConfig, oldValue);
        } else {
            throw new SpException(errors);
        }
    }

    /**
     * For generated service providers, the keystore file at the signing keystore path is deleted
     * first. An IOException there is ignored, so removal from the map and the store still happen.
     */
    public void deleteSpMetadata(String alias) {

        if (!this.spConfig.containsKey(alias)) {
            throw new SpNotFoundException(alias);
        }

        SpConfiguration config = this.spConfig.get(alias);
        if (config.isGenerated()) {
            File file = new File(config.getSignKeystorePath());

            try {
                Files.deleteIfExists(file.toPath());
            } catch (IOException e) {

            }
        }
        SpConfiguration oldValue = this.spConfig.remove(alias);
        samlSettings.put(SP_LIST, this.spConfig);
        store(alias, null, oldValue);
    }

    @Override
    public void start() throws ServiceException {
        super.start();
        if (isFirstLoad()) {
            PasswordUtils.getInstance().addObserver(this);
        }
    }

    /**
     * Runs start; a ServiceException is logged, not rethrown.
     */
    public void addPasswordObserver() {
        try {
            this.start();
        } catch (ServiceException e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }

    /**
     * If the file yields no settings, a fresh ConfigMap with two new empty maps is created.
     * Otherwise the stored maps are adopted so the fields alias them, and a missing key is filled
     * with the current field map. Any failure is wrapped in ServiceException.
     */
    public void load() throws ServiceException {
        try {
            this.samlServiceFile = coldfusion.util.Utils.getCanonicalFile(this.samlServiceFile);
            samlSettings = (ConfigMap) deserialize(this.samlServiceFile);
            if (samlSettings == null) {
                samlSettings = new ConfigMap(this, "saml");
                idpConfig = new HashMap<>();
                spConfig = new HashMap<>();
                samlSettings.put(IDP_LIST, idpConfig);
                samlSettings.put(SP_LIST, spConfig);
            } else {
                Object idplist = samlSettings.get(IDP_LIST);
                if (idplist != null) {
                    idpConfig = (Map<String, IdpConfiguration>) idplist;
                } else {
                    samlSettings.put(IDP_LIST, idpConfig);
                }
                Object splist = samlSettings.get(SP_LIST);
                if (splist != null) {
                    spConfig = (Map<String, SpConfiguration>) splist;
                } else {
                    samlSettings.put(SP_LIST, spConfig);
                }
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Writes the whole settings map without passing key or value details.
     */
    public void store() {
        serialize(samlSettings, this.samlServiceFile);
    }

    /**
     * Broadcasts a write that names no key and no values.
     */
    public void store(boolean broadcast) throws ServiceException {
        store(null, null, null, broadcast);
    }

    /**
     * Convenience form that always broadcasts.
     */
    public void store(Object key, Object value, Object oldValue) {
        store(key, value, oldValue, true);
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) {

        // Both values are flattened so the receiver of the serialize call gets plain maps instead
        // of configuration objects.
        serialize(samlSettings, samlServiceFile, broadcast, key, convertToStruct(value), convertToStruct(oldValue));
    }

    /**
     * Returns null for null input, and an empty map for any type other than the two
     * configurations. Keystore passwords and the keystore path are not copied into the result.
     */
    private Map convertToStruct(Object val) {
        if (null == val) {
            return null;
        }
        Map st = new HashMap();
        if (val instanceof IdpConfiguration) {
            IdpConfiguration value = (IdpConfiguration) val;
            st.put("description", value.getDescription());
            st.put("entityid", value.getEntityId());
            st.put("logoutResponseURL", value.getLogoutResponseUrl());
            st.put("metadataFilePath", value.getMetadataFilePath());
            st.put("metadataRaw", value.getMetadataRaw());
            st.put("metadataURL", value.getMetadataUrl());
            st.put("refreshInterval", value.getRefreshInterval());
            st.put("signCertificate", value.getSignCertificate());
            st.put("sloBinding", value.getSloBinding());
            st.put("ssoURL", value.getSsoUrl());
            st.put("ssoBinding", value.getSsoBinding());
            st.put("sloURL", value.getSloUrl());
        }
        if (val instanceof SpConfiguration) {
            SpConfiguration value = (SpConfiguration) val;
            st.put("description", value.getDescription());
            st.put("entityid", value.getEntityId());
            st.put("sloBinding", value.getSloBinding());
            st.put("sloURL", value.getSloUrl());
            st.put("acsBinding", value.getAcsBinding());
            st.put("acsURL", value.getAcsUrl());
            st.put("signKeystoreAlias", value.getSignKeystoreAlias());
            st.put("stateStore", value.getStateStore());
        }
        return st;
    }

    @Override
    public void update(Observable o, Object arg) {
        String oldSeed = seed;
        if (o instanceof PasswordUtils && arg != null) {
            if (arg instanceof String) {
                String seedVal = (String) arg;
                if (seedVal != null && seedVal.length() > 0) {
                    seed = seedVal;
                    if (oldSeed == null) {
                        return;
                    }
                    synchronized (seedVal) {
                        reEncryptPasswords(oldSeed);

                    }
                }
            }
        }
    }

    /**
     * Lazily builds the inherited rb map that describes the two setting keys, their types and
     * formatters, as comma-separated lists in matching order.
     */
    public Map getResourceBundle() {
        if (rb == null) {
            rb = new HashMap();
            rb.put("saml.keys", "IdentityProvidersMap,ServiceProvidersMap");
            rb.put("saml.types", "java.util.Map, java.util.Map");
            rb.put("saml.formats", "coldfusion.server.MapFormatter, coldfusion.server.MapFormatter");
            rb.put("saml.value", "");
        }
        return rb;
    }

    /**
     * For each service provider, decrypts with the old seed and encrypts with this.seed, which
     * update has already replaced, then writes the file without broadcast details.
     */
    private void reEncryptPasswords(String oldSeed) {
        spConfig.forEach((k, v) -> {
            String password = PasswordUtils.decryptPassword(v.getSignKeystorePassword(), oldSeed);
            v.setSignKeystorePassword(PasswordUtils.encryptPassword(password, this.seed));
        });
        this.store();
    }

    /**
     * The path is built before the alias check, e.g. alias "sp1" gives samlFolderPrefix +
     * "sp1_metadata.xml". A clone with the decrypted password goes to the exporter, and the
     * canonical path of the written file is returned.
     */
    public String exportSpMetadata(String alias) throws CloneNotSupportedException, IOException {
        String filepath = samlFolderPrefix + alias + METADATA_FILE_SUFFIX;
        if (!this.spConfig.containsKey(alias)) {
            throw new SpNotFoundException(alias);
        }
        SpConfiguration config = this.spConfig.get(alias).clone();
        config.setSignKeystorePassword(PasswordUtils.decryptPassword(config.getSignKeystorePassword(), this.seed));
        SamlHelper.exportSpMetadata(config, filepath);
        return new File(filepath).getCanonicalPath();
    }

    /**
     * Returns the "name" entry of the map that SamlHelper builds.
     */
    public String generateDefaultSpMetadata() {
        Map m = SamlHelper.generateDefaultSpMetadata(true, null);
        return (String) m.get("name");
    }

    /**
     * Uses whatever seed is current, so the result can be decrypted only while that seed stays in
     * place or after reEncryptPasswords converts it.
     */
    public String encryptPassword(String plainText) {
        return PasswordUtils.encryptPassword(plainText, this.seed);
    }

    @Override
    public String decryptPassword(String password) {
        return PasswordUtils.decryptPassword(password, this.seed);
    }

    public boolean isInstaceOfSamlService(Object o) {
        if (o instanceof SAMLServiceImpl) {
            return true;
        }
        return false;
    }

    public java.util.Map GenerateSAMLSPMetadata(java.util.Map struct) {
        return SamlHelper.generateSpStruct(struct);
    }

    /**
     * A new builder is created per call, so no builder state is shared between requests.
     */
    public String GetSAMLAuthRequest(java.util.Map struct){
        return (new SamlRequestBuilder()).buildAuthnRequest(struct);
    }
    
    public String GetSAMLLogoutRequest(java.util.Map struct) {
        return (new SamlRequestBuilder()).buildLogoutRequest(struct);
    }
    
    public void InitSAMLAuthRequest(java.util.Map struct) {
        (new SamlRequestBuilder()).initAuthRequest(struct);
    }
    
    public void InitSAMLLogoutRequest(java.util.Map struct) {
        (new SamlRequestBuilder()).initLogoutRequest(struct);
    }

    /**
     * The first handler argument is false for sign-on responses and true for the two logout paths
     * below.
     */
    public java.util.Map ProcessSAMLResponse(String idpName, String spName) {
        return new SamlResponseHandler(false, idpName, spName).handleResponse();
    }

    public java.util.Map ProcessSAMLLogoutRequest(String idpName, String spName) {
        return new SamlResponseHandler(true, idpName, spName).handleLogoutRequest();
    }

    public void SendSAMLLogoutResponse(String sessionIndex, String idpName, String spName) {
        new SamlResponseHandler(true, idpName, spName).sendLogoutResponse(sessionIndex);
    }
    
    /**
     * Delegates to SamlHelper; no request object is passed, so the helper works out the current
     * request itself.
     */
    public boolean IsSAMLLogoutRequest() {
        return SamlHelper.isSamlLogoutRequest();
    }
    
    public boolean IsSAMLLogoutResponse() {
        return SamlHelper.isSamlLogoutResponse();
    }

    // <editor-fold defaultstate="collapsed" desc="Exception classes">
    public class IdpNotFoundException extends ApplicationException {

        public String alias;

        /**
         * Non-static inner class, so it can only be constructed with an instance of the service,
         * as this class's own methods do.
         */
        public IdpNotFoundException(String alias) {
            this.alias = alias;
        }
    }

    public class IdpNameAlreadyExistsException extends ApplicationException {

        public String alias = "";

        /**
         * Holds the alias that collided, for use by the caller's error message.
         */
        public IdpNameAlreadyExistsException(String alias) {
            this.alias = alias;
        }
    }

    public static class IdpException extends ApplicationException {

        public String fieldsMissing = "";

        /**
         * Unknown codes are skipped, so fieldsMissing can be empty even when validation failed;
         * ["idp_entityId_not_found","idp_sso_url_invalid"] gives "Entity Id,Single Sign On URL".
         */
        public IdpException(List<String> errors) {
            List<String> fields = new ArrayList<>();
            for (String error : errors) {
                switch (error) {
                    case "idp_entityId_not_found":
                        fields.add("Entity Id");
                        break;
                    case "idp_sso_url_invalid":
                        fields.add("Single Sign On URL");
                        break;
                    case "idp_cert_or_fingerprint_not_found_and_required":
                        fields.add("IDP Encryption Certificate");
                        break;
                }
            }
            fieldsMissing = String.join(",", fields);
        }
    }

    public static class IdpMetadataException extends ApplicationException {

        public String exceptionMessage = "";

        /**
         * Carries a resource-bundle message text instead of a field list.
         */
        public IdpMetadataException(String exceptionMessage) {
            this.exceptionMessage = exceptionMessage;
        }
    }

    public class SpNotFoundException extends ApplicationException {

        public String alias;

        public SpNotFoundException(String alias) {
            // Records the alias that was not found, as IdpNotFoundException does.
            this.alias = alias;
        }
    }

    public class SpNameAlreadyExistsException extends ApplicationException {

        public String name = "";

        public SpNameAlreadyExistsException(String name) {
            this.name = name;
        }
    }

    public static class SpException extends ApplicationException {

        public String fieldsMissing = "";

        /**
         * Same mapping idea as IdpException with the service-provider codes;
         * ["entity_id","acs_url"] gives "Entity Id,Assertion Consumer Service URL".
         */
        public SpException(List<String> errors) {
            List<String> fields = new ArrayList<>();
            for (String error : errors) {
                switch (error) {
                    case "entity_id":
                        fields.add("Entity Id");
                        break;
                    case "acs_url":
                        fields.add("Assertion Consumer Service URL");
                        break;
                }
            }
            fieldsMissing = String.join(",", fields);
        }
    }

    public static class SpMetadataException extends ApplicationException {

        public String exceptionMessage = "";

        public SpMetadataException(String exceptionMessage) {
            this.exceptionMessage = exceptionMessage;
        }
    }

    public static class signatureAlgoException extends ApplicationException {

        public String supportedAlgos = "";

        /**
         * Joins with a comma and a space, unlike the field lists above, which use a bare comma.
         */
        public signatureAlgoException(List<String> algos) {
            supportedAlgos = String.join(", ", algos);
        }
    }
    // </editor-fold>
}
