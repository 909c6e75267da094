// Stand-in for the host server: PKCS12 keystores and the key pair of a generated SP (Bouncy Castle).
package coldfusion.util;

import coldfusion.runtime.ApplicationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class KeystoreUtils {

    private static final String KEY_ALIAS = "saml";
    private static final long VALIDITY_MILLIS = 10L * 365 * 24 * 60 * 60 * 1000;

    public static void addBCProvider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static void removeBCProvider() {
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
    }

    public static KeyStore getKeyStore(String path, String password) {
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(in, password == null ? null : password.toCharArray());
            return keystore;
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public static String getKeyAlias(KeyStore keystore) throws KeyStoreException {
        for (String alias : Collections.list(keystore.aliases())) {
            if (keystore.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new KeyStoreException("The keystore holds no key");
    }

    /**
     * A PKCS12 store with a new RSA key and its self-signed certificate; null when it can't be made.
     */
    public static Map generateSAMLSPMetadataKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            String name = "sp_" + UUID.randomUUID().toString().replace("-", "");
            X500Name subject = new X500Name("CN=" + name);
            Date from = new Date();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
                    from, new Date(from.getTime() + VALIDITY_MILLIS), subject, pair.getPublic());
            X509Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            String password = UUID.randomUUID().toString();
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(null, null);
            keystore.setKeyEntry(KEY_ALIAS, pair.getPrivate(), password.toCharArray(), new X509Certificate[] {certificate});
            Map map = new HashMap();
            map.put("keystore", keystore);
            map.put("keystorename", name);
            map.put("keystorepassword", password);
            map.put("keystorealias", KEY_ALIAS);
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeKeystoreToFile(KeyStore keystore, OutputStream out, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, java.security.cert.CertificateException, IOException {
        keystore.store(out, password);
    }

    public static class CertificateException extends ApplicationException {

        public String exceptionMessage = "";

        public CertificateException(String exceptionMessage) {
            this.exceptionMessage = exceptionMessage;
        }
    }
}
