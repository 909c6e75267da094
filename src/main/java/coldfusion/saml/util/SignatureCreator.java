package coldfusion.saml.util;

import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.util.Util;

/**
 * Signs requests sent by the POST binding, where the signature travels inside the XML.
 */
public class SignatureCreator {

    /**
     * Returns the request with an enveloped signature on its root element, whose reference is
     * "#" + id, the root's ID. The SP key and certificate and the signature and digest algorithms
     * come from the settings.
     */
    public String signRequest(String requestXml, Saml2Settings settings, String id) throws Exception {
        return Util.addSign(Util.convertStringToDocument(requestXml), settings.getSPkey(), settings.getSPcert(),
                settings.getSignatureAlgorithm(), settings.getDigestAlgorithm());
    }
}
