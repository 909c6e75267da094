/*
 * Turns between ColdFusion struct maps, SP and IdP configuration objects, and the settings object
 * of the OneLogin SAML toolkit, and creates service-provider setups with their own signing
 * keystores. generateDefaultSpMetadata fills an SpConfiguration from input or defaults, writes a
 * fresh PKCS#12 keystore under the SAML directory, validates, may export metadata, and may
 * register the config with the SAML service. getSamlSettings is the main consumer: it flattens an
 * IdP config (manual fields or cached metadata), an SP config, its keystore key and certificate,
 * and optional request options into toolkit property keys. The struct converters,
 * getStructFromAppScope and mergeSp move configuration between application settings, structs and
 * config objects. All members are static and the only shared state is the constant algorithm table
 * and keystore folder built at class load.
 */
package coldfusion.saml;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.saml.idp.MetadataCache;
import coldfusion.saml.util.Utils;
import coldfusion.server.ServiceFactory;
import coldfusion.util.KeystoreUtils;
import coldfusion.util.RB;
import coldfusion.wddx.Base64Encoder;

import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.servlet.ServletUtils;
import com.onelogin.saml2.settings.IdPMetadataParser;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.onelogin.saml2.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class SamlHelper {

	/**
	 * Evaluated once at class load from the SAML service root, so every generated keystore for the
	 * life of the class lands in the same folder; with a root of /opt/cf on Unix this becomes
	 * /opt/cf/lib/saml/ with the trailing separator already present.
	 */
	private static final String SAML_FOLDER_PREFIX = ServiceFactory.getSamlService().getRootDir() + File.separator + "lib" + File.separator + "saml" + File.separator;
	private static final String KEYSTORE_FILE_SUFFIX = ".p12";
	
	/**
	 * Upper-case struct keys read from and written to the SP input and output maps; SP_STATESTORE
	 * reads the key REQUESTSTORE but fills the config's state store.
	 */
	private static final String SP_ENTITYID = "ENTITYID";
	private static final String SP_ACSURL = "ACSURL";
	private static final String SP_ACSBINDING = "ACSBINDING";
	private static final String SP_SLOURL = "SLOURL";
	private static final String SP_SLOBINDING = "SLOBINDING";
	private static final String SP_SIGNREQUESTS = "SIGNREQUESTS";
	private static final String SP_WANTASSERTIONSSIGNED = "WANTASSERTIONSSIGNED";
	private static final String SP_LOGOUTRESPONSESIGNED = "LOGOUTRESPONSESIGNED";
	private static final String SP_SIGNKEYSTOREPATH = "SIGNKEYSTOREPATH";
	private static final String SP_SIGNKEYSTOREPASSWORD = "SIGNKEYSTOREPASSWORD";
	private static final String SP_SIGNKEYSTOREALIAS = "SIGNKEYSTOREALIAS";
	private static final String SP_STATESTORE = "REQUESTSTORE";
	private static final String SP_STRICT = "STRICT";
	private static final String SP_ALLOW_IDP_INITIATED_SSO = "ALLOWIDPINITIATEDSSO";
	private static final String SP_SIGNMETADATA = "SIGNMETADATA";
	private static final String SP_FILEPATH = "FILEPATH";
	
	/**
	 * Prefix of every generated SP name; with the 10 random letters and digits added the name is
	 * 22 characters, e.g. CFGenerated_a1B2c3D4e5.
	 */
	private static final String SP_PREFIX = "CFGenerated_";
	private static final String BINDING_REDIRECT = "REDIRECT";

	/**
	 * Keys looked up in the optional request map passed to getSamlSettings.
	 */
	private static final String AUTHN_CONTEXT_CLASS_REF = "AUTHNCONTEXTCLASSREF";
	private static final String REQUESTED_AUTHN_CONTEXT = "REQUESTEDAUTHNCONTEXTCOMPARISON";
	private static final String SIGNATURE_ALGORITHM= "SIGNATUREALGORITHM";
	private static final String DSA_SHA1 = "dsa-sha1"; 
	private static final String RSA_SHA1 = "rsa-sha1"; 
	private static final String RSA_SHA256 = "rsa-sha256";
	private static final String RSA_SHA384 = "rsa-sha384";
	private static final String RSA_SHA512 = "rsa-sha512";
	/**
	 * Maps the short algorithm names accepted in SIGNATUREALGORITHM to XML signature algorithm
	 * URIs; the lookup is case-sensitive, so only the lower-case names are accepted.
	 */
	private static HashMap<String, Object> signatureAlgoMapper = new HashMap<>(5);
	static{
		signatureAlgoMapper.put(DSA_SHA1, "http://www.w3.org/2000/09/xmldsig#dsa-sha1");
		signatureAlgoMapper.put(RSA_SHA1, "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		signatureAlgoMapper.put(RSA_SHA256, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		signatureAlgoMapper.put(RSA_SHA384, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
		signatureAlgoMapper.put(RSA_SHA512, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
	}
	
	/**
	 * Generates SP Configuration struct from an existing SpConfiguration (instead of creating a new one and overwriting existing one)
	 * @param inputStruct
	 * @return
	 */
	public static Map generateSpStruct(Map inputStruct) {
		Map outputStruct = new HashMap();
		
		//the following Map object contains inputStruct to override old values with new values when needed
		Map m = generateDefaultSpMetadata(true, inputStruct, false);
		SpConfiguration config = (SpConfiguration) m.get("sp");
		
		if (config != null) {
			outputStruct.put(SP_ENTITYID, config.getEntityId());
			outputStruct.put(SP_ACSURL, config.getAcsUrl());
			outputStruct.put(SP_ACSBINDING, config.getAcsBinding());
			outputStruct.put(SP_SLOURL, config.getSloUrl());
			outputStruct.put(SP_SLOBINDING, config.getSloBinding());
			outputStruct.put(SP_SIGNMETADATA, config.isSignMetadata());
			outputStruct.put(SP_SIGNREQUESTS, config.isSignRequests());
			outputStruct.put(SP_WANTASSERTIONSSIGNED, config.isWantAssertionsSigned());
			outputStruct.put(SP_SIGNKEYSTOREPATH, config.getSignKeystorePath());	
			// The password from the new keystore is passed through the SAML service's
			// decryptPassword before being returned; the alias and the logout-response flag are
			// not copied into the result.
			outputStruct.put(SP_SIGNKEYSTOREPASSWORD, ServiceFactory.getSamlService().decryptPassword(config.getSignKeystorePassword()));
			outputStruct.put(SP_STATESTORE, config.getStateStore());
			
			return outputStruct;
		} else {
			return null;
		}
	}
	
	/**
	 * Generates a default SP configuration with the URLs reset
	 * @return
	 */
	public static Map generateDefaultSpMetadata(boolean addConfigToMap, Map inputStruct) {
		// Passes resetUrls true, so the ACS and SLO URLs end up null whatever the input or demo
		// defaults held.
		return generateDefaultSpMetadata(addConfigToMap, inputStruct, true);
	}
	
	 /**
	 * Generates a default SpConfiguration object for AutoSP and creates the 
	 * required keystore file for signing/encrypting SAML tags
	 * @return map with the generated name ("name") and the SpConfiguration ("sp")
	 */
	public static Map generateDefaultSpMetadata(boolean addConfigToMap, Map inputStruct, boolean resetUrls) {
		// RandomStringUtils.random(10, true, true) draws letters and digits; the same name is
		// reused for the demo URLs and for the registration key below.
		String randomName = SP_PREFIX + RandomStringUtils.random(10, true, true);	
		SpConfiguration config = new SpConfiguration();
		config.setGenerated(addConfigToMap);
		// A null input means pure defaults and also skips validation and export further down.
		boolean hasInput = inputStruct != null;
		
		if (hasInput && inputStruct.get(SP_ENTITYID) != null) { //entityId from input, else a generated one
			config.setEntityId((String) inputStruct.get(SP_ENTITYID));
		} else {
			config.setEntityId("http://coldfusion.adobe.com/" + randomName); 
		}
		
		if (hasInput && inputStruct.get(SP_ACSURL) != null) { //acsUrl from input, else a demo URL
			config.setAcsUrl((String) inputStruct.get(SP_ACSURL));
		} else {
			config.setAcsUrl("http://localhost:8500/" + randomName + ".cfm");
		}
		
		// Runs after the input or demo value is chosen, so a reset always wins over a supplied ACS
		// URL.
		if (resetUrls) {
			config.setAcsUrl(null);
		}
		
		if (hasInput && inputStruct.get(SP_ACSBINDING) != null) { //if acsBinding not provided as input, set to redirect, which is default
			config.setAcsBinding((String) inputStruct.get(SP_ACSBINDING));
		} else {
			config.setAcsBinding(BINDING_REDIRECT);	
		}
		
		if (hasInput && inputStruct.get(SP_SLOURL) != null) { //if sloUrl not provided as input, then use demo URL as default
			config.setSloUrl((String) inputStruct.get(SP_SLOURL));
		} else {
			config.setSloUrl("http://localhost:8500/" + randomName + ".cfm"); 
		}
		
		if (resetUrls) {
			config.setSloUrl(null);
		}
		
		if (hasInput && inputStruct.get(SP_SLOBINDING) != null) { //if sloBinding not provided as input, then use use redirect, which is default
			config.setSloBinding((String) inputStruct.get(SP_SLOBINDING));
		} else {
			config.setSloBinding(BINDING_REDIRECT);
		}
		
		//signing options
		
		if (hasInput && inputStruct.get(SP_SIGNREQUESTS) != null) {
			// The flag must arrive as a String; Boolean.valueOf gives true only for "true" in any
			// case, so "yes" or "1" yield false, while an absent key defaults to true.
			config.setSignRequests(Boolean.valueOf((String) inputStruct.get(SP_SIGNREQUESTS))); 
		} else {
			config.setSignRequests(true);
		}
		
		if (hasInput && inputStruct.get(SP_WANTASSERTIONSSIGNED) != null) {
			config.setWantAssertionsSigned(Boolean.valueOf((String) inputStruct.get(SP_WANTASSERTIONSSIGNED)));
		} else {
			config.setWantAssertionsSigned(true);
		}
		
		if (hasInput && inputStruct.get(SP_LOGOUTRESPONSESIGNED) != null) {
			config.setLogoutResponseSigned(Boolean.valueOf((String) inputStruct.get(SP_LOGOUTRESPONSESIGNED)));
		} else {
			config.setLogoutResponseSigned(true);
		}
		
		if (hasInput && inputStruct.get(SP_SIGNMETADATA) != null) {
			config.setSignMetadata(Boolean.valueOf((String) inputStruct.get(SP_SIGNMETADATA)));
		} else {			
			// Metadata signing is the only signing option that defaults to false.
			config.setSignMetadata(false);
		}
		
		if (hasInput && inputStruct.get(SP_STATESTORE) != null) { 
			config.setStateStore((String) inputStruct.get(SP_STATESTORE));
		} else {
			// An absent state store becomes the empty string rather than null.
			config.setStateStore("");
		}
		
		// A new key pair and keystore are made on every call, even when the caller's input is
		// later rejected by validation.
		Map keystore = KeystoreUtils.generateSAMLSPMetadataKeyPair();
		if (keystore == null) {
			throw new SAMLServiceImpl.SpMetadataException(RB.getString(SamlHelper.class, "GenerateKeyStoreError"));
		}
		
		// The keystore is written and its path, password and alias set on the config before
		// validation and export, so exported metadata is built from a config that already names
		// its keystore.
		String keystorePath = writeKeystoreToFile(keystore);
		config.setSignKeystorePath(keystorePath);
		config.setSignKeystorePassword((String) keystore.get("keystorepassword"));
		config.setSignKeystoreAlias((String) keystore.get("keystorealias"));
		
		if (hasInput) {
			
			// Only entity id and ACS URL are checked; a malformed ACS URL throws from inside
			// validateSpSettings instead of adding an error.
			List<String> errors = validateSpSettings(config);
			//checks the entityId and acsUrl
			if (!errors.isEmpty()) {
				throw new SAMLServiceImpl.SpException(errors);
			}
			
			// Export happens only when FILEPATH is present and validation passed; the key may be
			// present with any value, which is passed on as the target path.
			if (inputStruct.containsKey(SP_FILEPATH)) {
				exportSpMetadata(config, (String) inputStruct.get(SP_FILEPATH));
			}
		}
		
		// Registration comes last, so a config that failed validation or export is never added to
		// the SAML service.
		if (addConfigToMap) {
			ServiceFactory.getSamlService().addSpMetadata(randomName, config);
		}
		
		Map m = new HashMap();
		m.put("name", randomName);
		m.put("sp", config);
		
		return m;
	}
	
	/**
	 * Expects the map from KeystoreUtils with keys keystore, keystorename and keystorepassword;
	 * returns the written path, or null when no keystore object is present, which leaves the
	 * config's keystore path null.
	 */
	private static String writeKeystoreToFile(Map keystoreMap) {
		KeyStore keystore = (KeyStore) keystoreMap.get("keystore");
		String name = (String) keystoreMap.get("keystorename");
		String password = (String) keystoreMap.get("keystorepassword");
		File file;
		OutputStream fos = null;
		
		if (keystore != null) {
			// For a keystore name abc the file is the SAML folder prefix plus abc.p12.
			String filepath = SAML_FOLDER_PREFIX + name + KEYSTORE_FILE_SUFFIX;
			file = new File(filepath);
			try {
				// createNewFile only returns false when the file already exists; the stream opened
				// next then truncates and overwrites it.
				file.createNewFile();
			} catch (IOException e1) {
				throw new SAMLServiceImpl.SpMetadataException(RB.getString(SamlHelper.class, "CreateFileError", filepath));
			}
			try {
				fos = new FileOutputStream(file);
				// The keystore is saved under the same password that is later stored on the config
				// and used to reopen it in getSamlSettings.
				KeystoreUtils.writeKeystoreToFile(keystore, fos, password.toCharArray());
			} catch (FileNotFoundException e) {
				throw new SAMLServiceImpl.SpMetadataException(RB.getString(SamlHelper.class, "CreateFileError", filepath));
			} catch (KeyStoreException e) {
				throw new SAMLServiceImpl.SpMetadataException(RB.getString(SamlHelper.class, "KeystoreToFileError"));
			} catch (NoSuchAlgorithmException e) {
				throw new SAMLServiceImpl.SpMetadataException(RB.getString(SamlHelper.class, "NoSuchAlgorithmException"));
			} catch (CertificateException e) {
				throw new SAMLServiceImpl.SpMetadataException(RB.getString(SamlHelper.class, "CertificateException"));
			} catch (IOException e) {
				throw new SAMLServiceImpl.SpMetadataException(RB.getString(SamlHelper.class, "KeystoreToFileError"));
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						//close quietly
					}
				}
			}
			return filepath;
		}
		return null;
	}
	
	/**
	 * Builds toolkit settings from the config and writes the generated SP metadata XML to the
	 * path, replacing any existing file; commons-io's two-argument writeStringToFile uses the
	 * platform default charset.
	 */
	public static void exportSpMetadata(SpConfiguration config, String filepath) {
		Saml2Settings settings = SpConfiguration.spConfigToSamlSettings(config);
		try {
			FileUtils.writeStringToFile(new File(filepath), settings.getSPMetadata());
		} catch (CertificateEncodingException | IOException e) {
			throw new SAMLServiceImpl.SpMetadataException(RB.getString(SamlHelper.class, "SPMetadataExportError"));
		}
	}
	
	/**
	 * Tries IdP sources in the order metadata URL, then file or raw XML, then manual fields, and
	 * returns a list of error codes where an empty list means no problems were found; fetch and
	 * parse failures throw instead of adding codes.
	 */
	public static List<String> validateIdpSettings(IdpConfiguration config) {
		
		Saml2Settings idpSettings;
		List<String> errors = null;
		
		if (!Utils.isEmpty(config.getMetadataUrl())) {
			try {
				idpSettings = new SettingsBuilder().fromValues(IdPMetadataParser.parseRemoteXML(new URL(config.getMetadataUrl()))).build();
				errors = idpSettings.checkIdPSettings();
			} catch (MalformedURLException e) {
				throw new SAMLServiceImpl.IdpMetadataException(RB.getString(SAMLServiceImpl.class, "MetadataMalformedURL", config.getMetadataUrl()));
			} catch (Exception e) {
				throw new SAMLServiceImpl.IdpMetadataException(RB.getString(SAMLServiceImpl.class, "MetadataURLFetchException", config.getMetadataUrl()));
			}
		} else if (!Utils.isEmpty(config.getMetadataFilePath()) || !Utils.isEmpty(config.getMetadataRaw())) {
				Document xmlDocument = null;
				try {
					// Raw XML is preferred whenever it is non-null, even if a file path is also
					// set.
					if (config.getMetadataRaw() != null) {
						xmlDocument = Util.parseXML(new InputSource(new StringReader(config.getMetadataRaw())));
					} else {
						xmlDocument = Util.parseXML(new InputSource(new StringReader(coldfusion.tagext.io.FileUtils.readFile(config.getMetadataFilePath(), null))));
					}
					idpSettings = new SettingsBuilder().fromValues(IdPMetadataParser.parseXML(xmlDocument)).build();
					errors = idpSettings.checkIdPSettings();
				} catch (ParserConfigurationException e) {
					throw new SAMLServiceImpl.IdpMetadataException(RB.getString(SAMLServiceImpl.class, "ParserConfigError"));
				} catch (Exception e) { //SAXException || IOException || CertificateEncodingException
					throw new SAMLServiceImpl.IdpMetadataException(RB.getString(SAMLServiceImpl.class, "ParsingError"));
				}	
			} else { //manual entry
				// Manual entry only requires an entity id and an SSO URL; bindings, SLO data and
				// certificate are optional here.
				errors = new ArrayList<String>();
				
				if (Utils.isEmpty(config.getEntityId())) {
					errors.add("idp_entityId_not_found");
				}
				
				if (Utils.isEmpty(config.getSsoUrl())) {
					errors.add("idp_sso_url_invalid");
				}
		}
		
		return errors;
	}
	
	/**
	 * Returns codes entity_id and acs_url for null values only; an empty entity id passes, while
	 * an empty or scheme-less ACS URL such as localhost:8500/x.cfm fails the URL parse and throws.
	 */
	public static List<String> validateSpSettings(SpConfiguration config) {
		List<String> errors = new ArrayList<String>();
		
		//entityId and Assertion Consumer Service cannot be null, all else is optional!
		if (config.getEntityId() == null) {
			errors.add("entity_id");
		}
		
		if (config.getAcsUrl() == null) {
			errors.add("acs_url");
		} else {
			try {
				new URL(config.getAcsUrl());
			} catch (MalformedURLException e) {
				throw new SAMLServiceImpl.SpMetadataException(RB.getString(SAMLServiceImpl.class, "AcsUrlMalformed", config.getAcsUrl()));
			}
		}
		
		return errors;
	}

	/**
	 * This (static) method is meant to be used internally. It takes in a struct (a user defined IdP struct) and
	 * returns a IdPConfiguration object.
	 * @param struct
	 * @return
	 */
	public static IdpConfiguration createIdpConfigFromStruct (Map struct) {

		IdpConfiguration configuration = new IdpConfiguration();

		// The first of URL, FILE and RAWXML present decides the source, and the manual fields are
		// read only when none of the three is present.
		if (struct.containsKey("URL")) {
			configuration.setMetadataUrl((String) struct.get("URL"));
		} else if (struct.containsKey("FILE")) {
			configuration.setMetadataFilePath((String) struct.get("FILE"));
		} else if (struct.containsKey("RAWXML")) {
			configuration.setMetadataRaw((String) struct.get("RAWXML"));
		} else {
			if (struct.containsKey("ENTITYID")) {
				configuration.setEntityId((String) struct.get("ENTITYID"));
			}
			if (struct.containsKey("SSOURL")) {
				configuration.setSsoUrl((String) struct.get("SSOURL"));
			}
			if (struct.containsKey("SSOBINDING")) {
				configuration.setSsoBinding((String) struct.get("SSOBINDING"));
			}
			if (struct.containsKey("SLOURL")) {
				configuration.setSloUrl((String) struct.get("SLOURL"));
			}
			if (struct.containsKey("SLOBINDING")) {
				configuration.setSloBinding((String) struct.get("SLOBINDING"));
			}
			if (struct.containsKey("LOGOUTRESPONSEURL")) {
				configuration.setLogoutResponseUrl((String) struct.get("LOGOUTRESPONSEURL"));
			}
			if (struct.containsKey("SIGNREQUESTS")) {
				// Unlike the SP converter, this value is cast to CFBoolean first, so a plain
				// string or Boolean under SIGNREQUESTS raises a ClassCastException.
				configuration.setSignRequests(Cast._boolean((CFBoolean) struct.get("SIGNREQUESTS")));
			}
			if (struct.containsKey("SIGNCERTIFICATE")) {
				configuration.setSignCertificate((String) struct.get("SIGNCERTIFICATE"));
			}
		}
		
		// The refresh interval is read for every source type, not only metadata-based ones.
		if (struct.containsKey("REFRESHINTERVAL")) {
			configuration.setRefreshInterval(Cast._double(struct.get("REFRESHINTERVAL")));
		}
		
		return configuration;
	}
	
	/**
	 * Copies each recognised key only when present, so absent keys keep whatever SpConfiguration's
	 * constructor sets; boolean keys go through Cast._boolean on the raw value.
	 */
	public static SpConfiguration createSpConfigFromStruct (Map struct) {
		SpConfiguration configuration = new SpConfiguration();
		
		if ( struct.containsKey("ENTITYID")) {
			configuration.setEntityId((String) struct.get("ENTITYID"));
		}
		if ( struct.containsKey("ACSURL")) {
			configuration.setAcsUrl((String) struct.get("ACSURL"));
		}
		if ( struct.containsKey("ACSBINDING")) {
			configuration.setAcsBinding((String) struct.get("ACSBINDING"));
		}
		if ( struct.containsKey("SLOURL")) {
			configuration.setSloUrl((String) struct.get("SLOURL"));
		}
		if ( struct.containsKey("SLOBINDING")) {
			configuration.setSloBinding((String) struct.get("SLOBINDING"));
		}
		if ( struct.containsKey("SIGNREQUESTS")) {
			configuration.setSignRequests(Cast._boolean(struct.get("SIGNREQUESTS")));
		}
		if ( struct.containsKey("WANTASSERTIONSSIGNED")) {
			configuration.setWantAssertionsSigned(Cast._boolean(struct.get("WANTASSERTIONSSIGNED")));
		}
		if ( struct.containsKey("LOGOUTRESPONSESIGNED")) {
			configuration.setLogoutResponseSigned(Cast._boolean(struct.get("LOGOUTRESPONSESIGNED")));
		}
		if ( struct.containsKey("SIGNKEYSTOREPATH")) {
			configuration.setSignKeystorePath((String) struct.get("SIGNKEYSTOREPATH"));
		}
		if ( struct.containsKey("SIGNKEYSTOREPASSWORD")) {
			configuration.setSignKeystorePassword((String) struct.get("SIGNKEYSTOREPASSWORD"));
		}
		if ( struct.containsKey("SIGNKEYSTOREALIAS")) {
			configuration.setSignKeystoreAlias((String) struct.get("SIGNKEYSTOREALIAS"));
		}
		if ( struct.containsKey("REQUESTSTORE")) {
			configuration.setStateStore((String) struct.get("REQUESTSTORE"));
		}
		if ( struct.containsKey("STRICT")) {
			configuration.setStrict(Cast._boolean(struct.get("STRICT")));
		}
		if ( struct.containsKey("ALLOWIDPINITIATEDSSO")) {
			configuration.setAllowIdpInitiatedSso(Cast._boolean(struct.get("ALLOWIDPINITIATEDSSO")));
		}
		
		
		return configuration;
	}
	
	/**
	 * Get an IdP or SP struct from the application settings.
	 * @param providerType - one of "IDP" or "SP"
	 * @param providerName - the name of the provider configuration set in the application settings
	 * @return
	 */
	public static Map getStructFromAppScope(String providerType, String providerName) {
		// Looks first under SECURITY.SAMLSETTINGS; only when SECURITY is absent and the
		// application path ends in .cfm does it read a top-level SAMLSETTINGS, and in every other
		// case returns null.
		ApplicationScope appScope = (ApplicationScope) FusionContext.getApplicationScope();
		
		if (appScope != null && appScope.getApplicationSettingsMap()  != null) {
			Map samlSettings = null;
			Map securitySettings = (Map) appScope.getApplicationSettingsMap().get("SECURITY");
			
			if (securitySettings != null) {
				// Any provider type other than IDP or SP falls through the switch and yields null.
				switch (providerType) {
				case "IDP":
					samlSettings = (Map) securitySettings.get("SAMLSETTINGS");
					if (samlSettings != null) {
						return getProviderStruct((List) samlSettings.get("IDP"), providerName);
					}
					break;
				case "SP":
					samlSettings = (Map) securitySettings.get("SAMLSETTINGS");
					if (samlSettings != null) {
						return getProviderStruct((List) samlSettings.get("SP"), providerName);
					}
					break;
				}
			} else if (appScope.getApplicationPath().toLowerCase().endsWith(".cfm")){
				samlSettings = (Map) appScope.getApplicationSettingsMap().get("SAMLSETTINGS");
				switch (providerType) {
				case "IDP":
					if (samlSettings != null) {
						return getProviderStruct((List) samlSettings.get("IDP"), providerName);
					}
					break;
				case "SP":
					if (samlSettings != null) {
						return getProviderStruct((List) samlSettings.get("SP"), providerName);
					}
					break;
				}
			}
			
			return null;

		} else {
			return null;
		}
	}
	
	/**
	 * Returns the first entry whose NAME matches, or null; null entries in the list are skipped.
	 */
	private static Map getProviderStruct(List providerList, String providerName) {
		Map map = null;
		
		if (providerList != null && providerList.size() > 0) {
			for (Object o : providerList) {
				map = (Map) o;
				if (map != null) {
					String lProviderName = (String) map.get("NAME");
					// Matches when the trimmed lengths are equal and the stored name starts with
					// the requested one, case-sensitively: stored "sp1 " matches "sp1", while
					// stored " sp1" does not because indexOf returns 1.
					if (lProviderName != null && lProviderName.trim().length() == providerName.trim().length() && lProviderName.indexOf(providerName) == 0) {
						return map;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Same as the three-argument form with no request options.
	 */
	public static Saml2Settings getSamlSettings(IdpConfiguration idpConfiguration, SpConfiguration spConfiguration) {
		return getSamlSettings(idpConfiguration, spConfiguration, null);
	}
	
	/**
	 * Returns a valid compatible settings object for the OneLogin SAML Library
	 * @return the Settings object
	 */
	public static Saml2Settings getSamlSettings(IdpConfiguration idpConfiguration, SpConfiguration spConfiguration, Map requestConfig) { 
   
		Map<String, Object> settingsMap = new LinkedHashMap<String, Object>();
		Saml2Settings metadataSettings = null;
		
	    // Manual IdP fields are used only when all three metadata sources are empty; otherwise the
	    // cached metadata supplies every IdP value.
	    if (Utils.isEmpty(idpConfiguration.getMetadataUrl()) && Utils.isEmpty(idpConfiguration.getMetadataFilePath()) && Utils.isEmpty(idpConfiguration.getMetadataRaw())) {
	    
	    	if (!Utils.isEmpty(idpConfiguration.getEntityId())) { 
	    		settingsMap.put("onelogin.saml2.idp.entityid", idpConfiguration.getEntityId());
	    	}
		    if (!Utils.isEmpty(idpConfiguration.getSsoUrl())) {
				settingsMap.put("onelogin.saml2.idp.single_sign_on_service.url", idpConfiguration.getSsoUrl());
		    }
		    if (!Utils.isEmpty(idpConfiguration.getSsoBinding())) {
		    	// Bindings are compared upper-cased, so "post" selects POST and any other text, or
		    	// no value, selects REDIRECT.
		    	switch(idpConfiguration.getSsoBinding().toUpperCase()) {
					case "REDIRECT":
						settingsMap.put("onelogin.saml2.idp.single_sign_on_service.binding", SamlBindings.REDIRECT.toString());
						break;
					case "POST":
						settingsMap.put("onelogin.saml2.idp.single_sign_on_service.binding", SamlBindings.POST.toString());
						break;
					default: //redirect
						settingsMap.put("onelogin.saml2.idp.single_sign_on_service.binding", SamlBindings.REDIRECT.toString());
						break;
		    	}
		    } else {
		    	settingsMap.put("onelogin.saml2.idp.single_sign_on_service.binding", SamlBindings.REDIRECT.toString());
		    }
		    if (!Utils.isEmpty(idpConfiguration.getSloUrl())) {
		    	settingsMap.put("onelogin.saml2.idp.single_logout_service.url", idpConfiguration.getSloUrl());
		    }
		    if (!Utils.isEmpty(idpConfiguration.getSloBinding())) {
		    	switch(idpConfiguration.getSloBinding().toUpperCase()) {
					case "REDIRECT":
						settingsMap.put("onelogin.saml2.idp.single_logout_service.binding", SamlBindings.REDIRECT.toString());
						break;
					case "POST":
						settingsMap.put("onelogin.saml2.idp.single_logout_service.binding", SamlBindings.POST.toString());
						break;
					default: //redirect
						settingsMap.put("onelogin.saml2.idp.single_logout_service.binding", SamlBindings.REDIRECT.toString());
						break;
		    	}
		    } else {
		    	settingsMap.put("onelogin.saml2.idp.single_logout_service.binding", SamlBindings.REDIRECT.toString());
		    }
		    if (!Utils.isEmpty(idpConfiguration.getLogoutResponseUrl())) {
		    	settingsMap.put("onelogin.saml2.idp.single_logout_service.response.url", idpConfiguration.getLogoutResponseUrl());
		    }
		    	
		    // The IdP's signRequests flag drives want_messages_signed, and the certificate is
		    // added only when that flag is on and a certificate string exists.
		    settingsMap.put("onelogin.saml2.security.want_messages_signed", idpConfiguration.isSignRequests());
		    if (idpConfiguration.isSignRequests() && !Utils.isEmpty(idpConfiguration.getSignCertificate())) {
		    	settingsMap.put("onelogin.saml2.idp.x509cert", stringToCert(idpConfiguration.getSignCertificate()));
		    }
	    } else {
	    	metadataSettings = MetadataCache.fetch(idpConfiguration);
	    }
	    
	    // metadataSettings is set only in the metadata branch. If the fetch returns null, no IdP keys
	    // are added at all.
	    if (metadataSettings != null) {
	    	settingsMap.put("onelogin.saml2.idp.entityid", metadataSettings.getIdpEntityId());
		    settingsMap.put("onelogin.saml2.idp.single_sign_on_service.url", metadataSettings.getIdpSingleSignOnServiceUrl());
		    settingsMap.put("onelogin.saml2.idp.single_sign_on_service.binding", metadataSettings.getIdpSingleSignOnServiceBinding());
		    settingsMap.put("onelogin.saml2.idp.single_logout_service.url", metadataSettings.getIdpSingleLogoutServiceUrl());
		    settingsMap.put("onelogin.saml2.idp.single_logout_service.binding", metadataSettings.getIdpSingleLogoutServiceBinding());
		    settingsMap.put("onelogin.saml2.idp.single_logout_service.response.url", metadataSettings.getIdpSingleLogoutServiceResponseUrl());
		    settingsMap.put("onelogin.saml2.idp.x509cert", metadataSettings.getIdpx509cert());
		    
		    // Each extra IdP certificate gets an indexed key, so two certificates produce
		    // x509certMulti.0 and x509certMulti.1.
		    List<X509Certificate> certificates = metadataSettings.getIdpx509certMulti();
		    for (int i=0; i<certificates.size(); i++) {
		    	settingsMap.put("onelogin.saml2.idp.x509certMulti."+i, certificates.get(i));
		    }
		    
	    }
	  
		// Strict mode is always written from the SP config, whichever IdP branch ran.
		settingsMap.put("onelogin.saml2.strict", spConfiguration.isStrict());
		
		//sp config info
	    if (!Utils.isEmpty(spConfiguration.getEntityId())) {
	    	settingsMap.put("onelogin.saml2.sp.entityid", spConfiguration.getEntityId());
	    }
	    if (!Utils.isEmpty(spConfiguration.getAcsUrl())) {
	    	settingsMap.put("onelogin.saml2.sp.assertion_consumer_service.url", spConfiguration.getAcsUrl());
	    }
	    if (!Utils.isEmpty(spConfiguration.getAcsBinding())) {
	    	switch(spConfiguration.getAcsBinding().toUpperCase()) {
			case "REDIRECT":
				settingsMap.put("onelogin.saml2.sp.assertion_consumer_service.binding", SamlBindings.REDIRECT.toString());
				break;
			case "POST":
				settingsMap.put("onelogin.saml2.sp.assertion_consumer_service.binding", SamlBindings.POST.toString());
				break;
			default: //redirect
				settingsMap.put("onelogin.saml2.sp.assertion_consumer_service.binding", SamlBindings.REDIRECT.toString());
				break;
	    	}
	    } else {
	    	settingsMap.put("onelogin.saml2.sp.assertion_consumer_service.binding", SamlBindings.REDIRECT.toString());
	    }
	    if (!Utils.isEmpty(spConfiguration.getSloUrl())) {
	    	settingsMap.put("onelogin.saml2.sp.single_logout_service.url", spConfiguration.getSloUrl());
	    }
	    if (!Utils.isEmpty(spConfiguration.getSloBinding())) {
	    	switch(spConfiguration.getSloBinding().toUpperCase()) {
			case "REDIRECT":
				settingsMap.put("onelogin.saml2.sp.single_logout_service.binding", SamlBindings.REDIRECT.toString());
				break;
			case "POST":
				settingsMap.put("onelogin.saml2.sp.single_logout_service.binding", SamlBindings.POST.toString());
				break;
			default: //redirect
				settingsMap.put("onelogin.saml2.sp.single_logout_service.binding", SamlBindings.REDIRECT.toString());
				break;
	    	}
	    } else {
	    	settingsMap.put("onelogin.saml2.sp.single_logout_service.binding", SamlBindings.REDIRECT.toString());
	    }
	    // These signing keys are written only when the flag is true; when false the key is omitted
	    // and the toolkit's own default applies.
	    if (spConfiguration.isSignRequests()) {
	    	settingsMap.put("onelogin.saml2.security.authnrequest_signed", spConfiguration.isSignRequests());
	    	settingsMap.put("onelogin.saml2.security.logoutrequest_signed", spConfiguration.isSignRequests());
	    }
	    if (spConfiguration.isWantAssertionsSigned()) {
	    	settingsMap.put("onelogin.saml2.security.want_assertions_signed", spConfiguration.isWantAssertionsSigned());	
	    }
	    if (spConfiguration.isLogoutResponseSigned()) {
	    	settingsMap.put("onelogin.saml2.security.logoutresponse_signed", spConfiguration.isLogoutResponseSigned());
	    }
	    if (spConfiguration.isSignMetadata()) {
	    	settingsMap.put("onelogin.saml2.security.sign_metadata", spConfiguration.isSignMetadata());
	    }
	    
	    //load the keystore. check if all data is present that's needed for the SP
		if (!Utils.isEmpty(spConfiguration.getSignKeystorePath())) {
			// A path of only spaces, or one naming no existing file, fails here before the
			// keystore is opened.
			if (spConfiguration.getSignKeystorePath().trim().length() == 0 || !new File(spConfiguration.getSignKeystorePath()).exists()) {
				throw new SpConfiguration.KeystoreException(RB.getString(SpConfiguration.class, "KeystoreNotFound", spConfiguration.getSignKeystorePath()));
			}
			
			// The Bouncy Castle provider is registered only around loading the keystore and
			// removed right after.
			KeystoreUtils.addBCProvider();
			KeyStore keystore = KeystoreUtils.getKeyStore(spConfiguration.getSignKeystorePath(), spConfiguration.getSignKeystorePassword());
			KeystoreUtils.removeBCProvider();
			
			String alias = null; 
			// With no alias set, KeystoreUtils picks the key alias from the keystore, which suits
			// keystores holding one key such as the generated ones.
			if (spConfiguration.getSignKeystoreAlias() == null || spConfiguration.getSignKeystoreAlias().trim().length() == 0) { //no alias provided, get the alias of the first/only certificate in the keystore				
				try {
					 alias = KeystoreUtils.getKeyAlias(keystore);
				} catch (KeyStoreException e) {
					throw new SpConfiguration.KeystoreException(RB.getString(SpConfiguration.class, "AliasNotFound"));
				}
			} else { 
				alias = spConfiguration.getSignKeystoreAlias();  
			}
			
			Certificate[] chain = null;
			
			try {
				chain = keystore.getCertificateChain(alias);
			} catch (KeyStoreException e1) {
				throw new SpConfiguration.KeystoreException(RB.getString(SpConfiguration.class, "CertificateError"));
			}
			
			// A missing or empty chain means the alias has no certificate, which the SP settings
			// need, so this is an error rather than a skip.
			if (chain == null || chain.length == 0) {
				throw new SpConfiguration.KeystoreException(RB.getString(SpConfiguration.class, "NoCertificate"));
			} else {
				try {
					// The key is recovered with the keystore password, so the private key must
					// share the store's password, as the generated keystores do.
					PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, spConfiguration.getSignKeystorePassword().toCharArray());
					settingsMap.put("onelogin.saml2.sp.privatekey", privateKey);
					
			    	// Only the first certificate of the chain, the entry's own certificate, is
			    	// published as the SP certificate.
			    	X509Certificate x509Cert = (X509Certificate) chain[0];
					settingsMap.put("onelogin.saml2.sp.x509cert", x509Cert);
					
				} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
					throw new SpConfiguration.KeystoreException(RB.getString(SpConfiguration.class, "KeyRetrieveError"));
				}
			}
		}
		
	    //other settings
    	settingsMap.put("onelogin.saml2.unique_id_prefix", "COLDFUSION");
        
    	// optional authentication request attributes
        if (requestConfig != null && requestConfig.containsKey(AUTHN_CONTEXT_CLASS_REF)) {
    		// The requested context and comparison values are passed through unchecked, in
    		// whatever form the caller gave.
    		settingsMap.put("onelogin.saml2.security.requested_authncontext", requestConfig.get(AUTHN_CONTEXT_CLASS_REF));
    	}
        
    	// optional authentication context comparison
        if (requestConfig != null && requestConfig.containsKey(REQUESTED_AUTHN_CONTEXT)) {
    		settingsMap.put("onelogin.saml2.security.requested_authncontextcomparison", requestConfig.get(REQUESTED_AUTHN_CONTEXT));
    	}
        
      //signature algo optional parameter
        if (requestConfig != null && requestConfig.containsKey(SIGNATURE_ALGORITHM)) {
        	// For example rsa-sha256 becomes its xmldsig-more URI, while RSA-SHA256 or sha256
        	// throws an exception listing the accepted names.
        	if(!signatureAlgoMapper.containsKey(requestConfig.get(SIGNATURE_ALGORITHM))) {
        		throw new SAMLServiceImpl.signatureAlgoException(new ArrayList<String>(signatureAlgoMapper.keySet()));
        	}
        	settingsMap.put("onelogin.saml2.security.signature_algorithm",  signatureAlgoMapper.get(requestConfig.get(SIGNATURE_ALGORITHM)));
        }
        
		// The LinkedHashMap keeps insertion order, and later puts overwrite earlier ones for the
		// same key.
		return new SettingsBuilder().fromValues(settingsMap).build();
	}

	/**
	 * Method to convert a string certificate to X509 certificate
	 * @param cert
	 * @return
	 */
	private static X509Certificate stringToCert(String cert) {
		// The string must be Base64 text of the certificate encoding; decoded bytes go to the
		// X.509 factory and a parse failure becomes a KeystoreUtils certificate exception.
		byte[] decoded = Base64Encoder.decode(cert);
	    try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decoded));
		} catch (CertificateException e) {
			throw new KeystoreUtils.CertificateException(RB.getString(SamlHelper.class, "CertificateException"));
		}
	}
	
	
	
	/**
	 * True whenever the current request carries a SAMLRequest parameter, whatever SAML message it
	 * holds; it requires a current FusionContext with a request.
	 */
	public static boolean isSamlLogoutRequest() {
		HttpRequest httpRequest = ServletUtils.makeHttpRequest(FusionContext.getCurrent().getRequest());
		return (httpRequest.getParameter("SAMLRequest") != null);
	}
	
	/**
	 * Same test for the SAMLResponse parameter.
	 */
	public static boolean isSamlLogoutResponse() {
		HttpRequest httpRequest = ServletUtils.makeHttpRequest(FusionContext.getCurrent().getRequest());
		return (httpRequest.getParameter("SAMLResponse") != null);
	}
	
	/**
	 * Writes string fields only when non-empty but the three signing flags always; the password is
	 * copied as stored on the config, and the state store, strict and IdP-initiated flags are not
	 * included.
	 */
	public static Struct toSpStruct(SpConfiguration config) {
		Struct spStruct = new Struct();
		
		if (!Utils.isEmpty(config.getEntityId())) {
			spStruct.put("ENTITYID", config.getEntityId());
		}
		if (!Utils.isEmpty(config.getAcsUrl())) {
			spStruct.put("ACSURL", config.getAcsUrl());
		}
		if (!Utils.isEmpty(config.getAcsBinding())) {
			spStruct.put("ACSBINDING", config.getAcsBinding());
		}
		if (!Utils.isEmpty(config.getSloUrl())) {
			spStruct.put("SLOURL", config.getSloUrl());
		}
		if (!Utils.isEmpty(config.getSloBinding())) {
			spStruct.put("SLOBINDING", config.getSloBinding());
		}
		spStruct.put("SIGNREQUESTS", config.isSignRequests());
		spStruct.put("WANTASSERTIONSSIGNED", config.isWantAssertionsSigned());
		spStruct.put("LOGOUTRESPONSESIGNED", config.isLogoutResponseSigned());
		if (!Utils.isEmpty(config.getSignKeystorePath())) {
			spStruct.put("SIGNKEYSTOREPATH", config.getSignKeystorePath());
		}
		if (!Utils.isEmpty(config.getSignKeystorePassword())) {
			spStruct.put("SIGNKEYSTOREPASSWORD", config.getSignKeystorePassword());
		}
		if (!Utils.isEmpty(config.getSignKeystoreAlias())) {
			spStruct.put("SIGNKEYSTOREALIAS", config.getSignKeystoreAlias());
		}
		
		return spStruct;
	}
	
	/**
	 * Source precedence here is URL, then RAWXML, then FILE, so a config holding both raw XML and
	 * a file path keeps only RAWXML; the refresh interval is not written.
	 */
	public static Struct toIdpStruct(IdpConfiguration config) {
		Struct idpStruct = new Struct();
		
		if (!Utils.isEmpty(config.getMetadataUrl())) {
			idpStruct.put("URL", config.getMetadataUrl());
		} else if (!Utils.isEmpty(config.getMetadataRaw())) {
			idpStruct.put("RAWXML", config.getMetadataRaw());
		} else if (!Utils.isEmpty(config.getMetadataFilePath())) {
			idpStruct.put("FILE", config.getMetadataFilePath());
		} else {
			if (!Utils.isEmpty(config.getEntityId())) {
				idpStruct.put("ENTITYID", config.getEntityId());
			}
			if (!Utils.isEmpty(config.getSsoUrl())) {
				idpStruct.put("SSOURL", config.getSsoUrl());
			}
			if (!Utils.isEmpty(config.getSsoBinding())) {
				idpStruct.put("SSOBINDING", config.getSsoBinding());
			}
			if (!Utils.isEmpty(config.getSloUrl())) {
				idpStruct.put("SLOURL", config.getSloUrl());
			}
			if (!Utils.isEmpty(config.getSloBinding())) {
				idpStruct.put("SLOBINDING", config.getSloBinding());
			}
			if (!Utils.isEmpty(config.getLogoutResponseUrl())) {
				idpStruct.put("LOGOUTRESPONSEURL", config.getLogoutResponseUrl());
			}
			idpStruct.put("SIGNREQUESTS", config.isSignRequests());
			if (!Utils.isEmpty(config.getSignCertificate())) {
				idpStruct.put("SIGNCERTIFICATE", config.getSignCertificate());
			}
		}
		
		return idpStruct;
	}
	
	/**
	 * Fills each empty string field of newConfig in place from oldConfig, leaving oldConfig
	 * unchanged; boolean signing flags are not merged.
	 */
	public static void mergeSp(SpConfiguration oldConfig, SpConfiguration newConfig) {
		if (Utils.isEmpty(newConfig.getEntityId())) {
			newConfig.setEntityId(oldConfig.getEntityId());
		}
		if (Utils.isEmpty(newConfig.getDescription())) {
			newConfig.setDescription(oldConfig.getDescription());
		}
		if (Utils.isEmpty(newConfig.getAcsUrl())) {
			newConfig.setAcsUrl(oldConfig.getAcsUrl());
		}
		if (Utils.isEmpty(newConfig.getAcsBinding())) {
			newConfig.setAcsBinding(oldConfig.getAcsBinding());
		}
		if (Utils.isEmpty(newConfig.getSloUrl())) {
			newConfig.setSloUrl(oldConfig.getSloUrl());
		}
		if (Utils.isEmpty(newConfig.getSloBinding())) {
			newConfig.setSloBinding(oldConfig.getSloBinding());
		}
		if (Utils.isEmpty(newConfig.getSignKeystorePath())) {
			newConfig.setSignKeystorePath(oldConfig.getSignKeystorePath());
		}
		if (Utils.isEmpty(newConfig.getSignKeystorePassword())) {
			newConfig.setSignKeystorePassword(oldConfig.getSignKeystorePassword());
		}
		if (Utils.isEmpty(newConfig.getSignKeystoreAlias())) {
			newConfig.setSignKeystoreAlias(oldConfig.getSignKeystoreAlias());
		}
		// The generated flag is copied only when true, so a generated config stays marked
		// generated after a merge, while newConfig's own true is never cleared.
		if (oldConfig.isGenerated()) {
			newConfig.setGenerated(oldConfig.isGenerated());
		}
	}
	
}
