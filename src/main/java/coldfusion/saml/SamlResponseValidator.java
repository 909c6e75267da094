package coldfusion.saml;

import coldfusion.filter.FusionContext;
import coldfusion.saml.util.Utils;

import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.servlet.ServletUtils;
import com.onelogin.saml2.util.Util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SamlResponseValidator {
    /**
     * One factory is shared by all instances. A new DocumentBuilder is created for each parse.
     */
    private static DocumentBuilderFactory dbf = Utils.createSecureDocumentFactory();     // will be used to create documents of the SamlResponse (String)
    private Document samlResponseDocument;

    public SamlResponseValidator() {
        HttpRequest httpRequest = ServletUtils.makeHttpRequest(FusionContext.getCurrent().getRequest());
        String samlResponse = httpRequest.getParameter("SAMLResponse");
        if (samlResponse != null) {
            // Bytes that fail to parse leave samlResponseDocument null, and a null document makes
            // isSamlLoginResponse return false.
            String decodedResponse = new String(Util.base64decoder(samlResponse));

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(decodedResponse));
            try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                this.samlResponseDocument = db.parse(is);

            } catch (Exception e) {
                // do nothing, a parse failure leaves the document null
            }
        }
    }

    // performing basic check of the samlResponseDocument - whether its root element is a SAML Response
    public boolean isSamlLoginResponse() {
        if (samlResponseDocument != null ) {
            try {
                Element root = samlResponseDocument.getDocumentElement();
                String elementName = root.getTagName();
                // The comparison uses the literal qualified tag name. Any other prefix, or no
                // prefix, does not count as a login response.
                if (elementName.equals("samlp:Response") || elementName.equals("saml2p:Response")) {
                    return true;
                }
            } catch (Exception e) {
                // if we can't parse, we assume it's not a valid login response
                return false;
            }
        }
        return false;
    }



}
