/*
 * Holds the service-provider side of a SAML setup as a mutable bean and turns it into OneLogin
 * Saml2Settings. spConfigToSamlSettings copies each set string field and each true flag into a map
 * under the library's property keys, and it maps binding names through SamlBindings. When a
 * keystore path is set, it also loads the keystore to add the signing private key and certificate.
 * Keystore problems surface as KeystoreException with a localized message from RB. description,
 * stateStore, allowIdpInitiatedSso, strict and the generated flag are kept on the object, but the
 * conversion does not read them.
 */
package coldfusion.saml;

import coldfusion.runtime.ApplicationException;
import coldfusion.saml.util.Utils;
import coldfusion.util.KeystoreUtils;
import coldfusion.util.RB;

import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpConfiguration implements Cloneable{

    /**
     * Keys of the map handed to SettingsBuilder.fromValues, named as the OneLogin library's
     * property names.
     */
    public static final String SP_ENTITYID_PROPERTY_KEY = "onelogin.saml2.sp.entityid";
    public static final String SP_ASSERTION_CONSUMER_SERVICE_URL_PROPERTY_KEY = "onelogin.saml2.sp.assertion_consumer_service.url";
    public static final String SP_ASSERTION_CONSUMER_SERVICE_BINDING_PROPERTY_KEY = "onelogin.saml2.sp.assertion_consumer_service.binding";
    public static final String SP_SINGLE_LOGOUT_SERVICE_URL_PROPERTY_KEY = "onelogin.saml2.sp.single_logout_service.url";
    public static final String SP_SINGLE_LOGOUT_SERVICE_BINDING_PROPERTY_KEY = "onelogin.saml2.sp.single_logout_service.binding";
    public static final String SP_NAMEIDFORMAT_PROPERTY_KEY = "onelogin.saml2.sp.nameidformat";
    public static final String SP_X509CERT_PROPERTY_KEY = "onelogin.saml2.sp.x509cert";
    public static final String SP_PRIVATEKEY_PROPERTY_KEY = "onelogin.saml2.sp.privatekey";
    /**
     * Security keys that spConfigToSamlSettings writes only with the value true, so a false flag
     * leaves the key out of the map entirely.
     */
    public static final String SECURITY_AUTHREQUEST_SIGNED = "onelogin.saml2.security.authnrequest_signed";
    public static final String SECURITY_LOGOUTREQUEST_SIGNED = "onelogin.saml2.security.logoutrequest_signed";
    public static final String SECURITY_LOGOUTRESPONSE_SIGNED = "onelogin.saml2.security.logoutresponse_signed";
    public static final String SECURITY_WANT_ASSERTIONS_SIGNED = "onelogin.saml2.security.want_assertions_signed";
    public static final String SECURITY_SIGN_METADATA = "onelogin.saml2.security.sign_metadata";

    public static final String STORE_REDIS = "redis";
    public static final String STORE_CACHE = "cache";

    private String entityId;
    private String description;
    private String acsUrl;
    private String acsBinding;
    private String sloUrl;
    private String sloBinding;
    /**
     * Signing flags start false, and while they are false the matching security keys never enter
     * the settings map.
     */
    private boolean signRequests = false;
    private boolean wantAssertionsSigned = false;
    private boolean logoutResponseSigned = false;
    private boolean allowIdpInitiatedSso = false;
    private String signKeystorePath;
    private String signKeystorePassword;
    private String signKeystoreAlias;
    private String stateStore;
    private boolean signMetadata;
    private boolean isGenerated=false;


    /**
     * Defaults to true and is read through isStrict, because spConfigToSamlSettings never puts it
     * in the settings map.
     */
    private boolean strict = true;

	public SpConfiguration() {
        super();
    }

    /**
     * Sets every field except allowIdpInitiatedSso, strict and isGenerated, which keep their
     * defaults of false, true and false.
     */
    public SpConfiguration(String entityId, String description, String acsUrl, String acsBinding, String sloUrl,
			String sloBinding, boolean signRequests, boolean wantAssertionsSigned, boolean logoutResponseSigned,
			String signKeystorePath, String signKeystorePassword, String signKeystoreAlias, String stateStore,
			boolean signMetadata) {
		super();
		this.entityId = entityId;
		this.description = description;
		this.acsUrl = acsUrl;
		this.acsBinding = acsBinding;
		this.sloUrl = sloUrl;
		this.sloBinding = sloBinding;
		this.signRequests = signRequests;
		this.wantAssertionsSigned = wantAssertionsSigned;
		this.logoutResponseSigned = logoutResponseSigned;
		this.signKeystorePath = signKeystorePath;
		this.signKeystorePassword = signKeystorePassword;
		this.signKeystoreAlias = signKeystoreAlias;
		this.signMetadata = signMetadata;
		this.stateStore = stateStore;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAcsUrl() {
		return acsUrl;
	}

	public void setAcsUrl(String acsUrl) {
		this.acsUrl = acsUrl;
	}

	public String getAcsBinding() {
		return acsBinding;
	}

	public void setAcsBinding(String acsBinding) {
		this.acsBinding = acsBinding;
	}

	public String getSloUrl() {
		return sloUrl;
	}

	public void setSloUrl(String sloUrl) {
		this.sloUrl = sloUrl;
	}

	public String getSloBinding() {
		return sloBinding;
	}

	public void setSloBinding(String sloBinding) {
		this.sloBinding = sloBinding;
	}

	public boolean isSignRequests() {
		return signRequests;
	}

	public void setSignRequests(boolean signRequests) {
		this.signRequests = signRequests;
	}

	public boolean isWantAssertionsSigned() {
		return wantAssertionsSigned;
	}

	public void setWantAssertionsSigned(boolean wantAssertionsSigned) {
		this.wantAssertionsSigned = wantAssertionsSigned;
	}

	public boolean isLogoutResponseSigned() {
		return logoutResponseSigned;
	}

	public void setLogoutResponseSigned(boolean logoutResponseSigned) {
		this.logoutResponseSigned = logoutResponseSigned;
	}

	public String getSignKeystorePath() {
		return signKeystorePath;
	}

	public void setSignKeystorePath(String signKeystorePath) {
		this.signKeystorePath = signKeystorePath;
	}

	public String getSignKeystorePassword() {
		return signKeystorePassword;
	}

	public void setSignKeystorePassword(String signKeystorePassword) {
		this.signKeystorePassword = signKeystorePassword;
	}

	public String getSignKeystoreAlias() {
		return signKeystoreAlias;
	}

	public void setSignKeystoreAlias(String signKeystoreAlias) {
		this.signKeystoreAlias = signKeystoreAlias;
	}

	public boolean isSignMetadata() {
		return signMetadata;
	}

	public void setSignMetadata(boolean signMetadata) {
		this.signMetadata = signMetadata;
	}

    public boolean isGenerated() {
        return isGenerated;
    }

    public void setGenerated(boolean isGenerated) {
        this.isGenerated = isGenerated;
    }

    public String getStateStore() {
        return stateStore;
    }

    public void setStateStore(String stateStore) {
        this.stateStore = stateStore;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isAllowIdpInitiatedSso() {
        return allowIdpInitiatedSso;
    }

    public void setAllowIdpInitiatedSso(boolean allowIdpInitiatedSso) {
        this.allowIdpInitiatedSso = allowIdpInitiatedSso;
    }

    //internal classes
    public static class KeystoreException extends ApplicationException {
        public String exceptionMessage = "";

        /**
         * The message is kept only in the public exceptionMessage field, and Java implicitly calls
         * the no-argument ApplicationException constructor.
         */
        public KeystoreException(String exceptionMessage) {
            this.exceptionMessage = exceptionMessage;
        }
    }

    /**
     * Each check reads from config, so config must be non-null. Any exception from the binding
     * lookup or the keystore section aborts the whole conversion, and no partial settings are
     * returned.
     */
    public static Saml2Settings spConfigToSamlSettings(SpConfiguration config) {
        // A linked map keeps the keys in the order they are added below.
        Map<String, Object> settingsMap = new LinkedHashMap<>();

        if(!Utils.isEmpty(config.getEntityId())) {
            settingsMap.put(SP_ENTITYID_PROPERTY_KEY, config.getEntityId());
        }

        if(!Utils.isEmpty(config.getAcsUrl())) {
            settingsMap.put(SP_ASSERTION_CONSUMER_SERVICE_URL_PROPERTY_KEY, config.getAcsUrl());
        }

        // The stored binding is upper-cased and then looked up by constant name in SamlBindings,
        // so the input's case does not matter. A name that matches no constant makes valueOf throw
        // IllegalArgumentException, and the constant's toString is the value the library receives.
        if(!Utils.isEmpty(config.getAcsBinding())) {
            settingsMap.put(SP_ASSERTION_CONSUMER_SERVICE_BINDING_PROPERTY_KEY, SamlBindings.valueOf(config.getAcsBinding().toUpperCase()).toString());
        }

        if(!Utils.isEmpty(config.getSloUrl())) {
            settingsMap.put(SP_SINGLE_LOGOUT_SERVICE_URL_PROPERTY_KEY, config.getSloUrl());
        }

        if(!Utils.isEmpty(config.getSloBinding())) {
            settingsMap.put(SP_SINGLE_LOGOUT_SERVICE_BINDING_PROPERTY_KEY, SamlBindings.valueOf(config.getSloBinding().toUpperCase()).toString());
        }

        // One flag drives both AuthnRequest and LogoutRequest signing, so the two cannot be set
        // apart here.
        if(config.isSignRequests()) {
            settingsMap.put(SECURITY_AUTHREQUEST_SIGNED, config.isSignRequests());
            settingsMap.put(SECURITY_LOGOUTREQUEST_SIGNED, config.isSignRequests());
        }

        if(config.isWantAssertionsSigned()) {
            settingsMap.put(SECURITY_WANT_ASSERTIONS_SIGNED, config.isWantAssertionsSigned());
        }

        if(config.isLogoutResponseSigned()) {
            settingsMap.put(SECURITY_LOGOUTRESPONSE_SIGNED, config.isLogoutResponseSigned());
        }

        if(config.isSignMetadata()) {
            settingsMap.put(SECURITY_SIGN_METADATA, config.isSignMetadata());
        }

        // The keystore is opened only when a path is given. Without a path, no key or certificate
        // enters the map, even if the signing flags are true.
        if(!Utils.isEmpty(config.getSignKeystorePath())) {

            // A path of only spaces, or one that names no existing file, fails here with
            // KeystoreNotFound before the provider is registered.
            if(config.getSignKeystorePath().trim().length() ==0 || !new File(config.getSignKeystorePath()).exists()) {
                throw new KeystoreException(RB.getString(SpConfiguration.class, "KeystoreNotFound", config.getSignKeystorePath()));
            }
            // The BC provider is registered only while the store is loaded, and removed even when
            // loading fails. The later getKey call runs after it has been removed.
            KeystoreUtils.addBCProvider();
            KeyStore keystore;
            try {
                keystore = KeystoreUtils.getKeyStore(config.getSignKeystorePath(), config.getSignKeystorePassword());
            } finally {
                KeystoreUtils.removeBCProvider();
            }
            String alias = null;
            // A null or blank alias falls back to KeystoreUtils.getKeyAlias, which picks the alias
            // from the loaded store.
            if(config.getSignKeystoreAlias() != null && config.getSignKeystoreAlias().trim().length() !=0) {
                alias = config.getSignKeystoreAlias();
            }else {
                try {
                    alias = KeystoreUtils.getKeyAlias(keystore);
                } catch (KeyStoreException ex) {
                    throw new KeystoreException(RB.getString(SpConfiguration.class, "AliasNotFound"));
                }
            }

            Certificate[] chain = null;
            try {
                // Per the KeyStore API, this returns null when the alias is absent or holds no
                // chain, and the next check turns that into NoCertificate. KeyStoreException comes
                // from a store that was not loaded.
                chain = keystore.getCertificateChain(alias);
            } catch (KeyStoreException ex) {
                throw new KeystoreException(RB.getString(SpConfiguration.class, "CertificateError"));
            }

            if(chain == null || chain.length == 0){
                throw new KeystoreException(RB.getString(SpConfiguration.class, "NoCertificate"));
            }

            //set certificate and private key in saml settings
            try {
                // The key is recovered with the keystore password, so the entry must share that
                // password, and the password must be non-null for toCharArray. The first chain
                // entry, the end-entity certificate, becomes the SP certificate and must be X.509
                // for the cast to succeed.
                PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, config.getSignKeystorePassword().toCharArray());
                settingsMap.put(SP_PRIVATEKEY_PROPERTY_KEY, privateKey);
                settingsMap.put(SP_X509CERT_PROPERTY_KEY, (X509Certificate)chain[0]);
            } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException ex) {
                throw new KeystoreException(RB.getString(SpConfiguration.class, "KeyRetrieveError"));
            }
        }

        // Keys absent from the map are left to the SettingsBuilder's own handling.
        return new SettingsBuilder().fromValues(settingsMap).build();
    }

    /**
     * Shallow copy through Object.clone. Every field is a String or a primitive, so the copy
     * shares no mutable state with the original.
     */
    @Override
    public SpConfiguration clone() throws CloneNotSupportedException {
        return (SpConfiguration) super.clone();
    }
}
