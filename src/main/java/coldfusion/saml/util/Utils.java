/*
 * Offers two small helpers for the SAML code: a null-or-empty string test, and a
 * DocumentBuilderFactory set up so that parsed XML can neither declare a DOCTYPE nor load external
 * entities, DTDs or XIncludes.
 */
package coldfusion.saml.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class Utils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Namespace aware; a DOCTYPE is refused and no external entity or DTD is ever loaded.
     */
    public static DocumentBuilderFactory createSecureDocumentFactory() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // setFeature throws ParserConfigurationException when the factory's parser does not
        // support a feature; it is rethrown unchecked so callers get no half-configured factory.
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        return dbf;
    }
}
