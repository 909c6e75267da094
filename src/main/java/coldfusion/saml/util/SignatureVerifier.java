/*
 * Checks the XML signature on a SAML logout response taken from the current request.
 * validateLogoutSignature reads the SAMLResponse parameter and gets its XML through
 * LogoutResponse. It parses that XML with the shared factory and keeps only a Signature placed
 * directly under a samlp LogoutResponse element. It then checks that signature against IdP
 * certificate public keys, each supplied through X509KeySelector, until one validates.
 */
package coldfusion.saml.util;

import coldfusion.filter.FusionContext;

import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.logout.LogoutResponse;
import com.onelogin.saml2.servlet.ServletUtils;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.util.Constants;

import java.io.StringReader;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignatureVerifier {

	/**
	 * Shared by all instances; each call builds its own DocumentBuilder from it rather than
	 * sharing one parser.
	 */
	private static DocumentBuilderFactory dbf = Utils.createSecureDocumentFactory();
	
	/**
	 * Returns false when the request has no SAMLResponse parameter. Throws when no Signature
	 * element exists, when none sits directly under LogoutResponse, or when no certificate is
	 * configured.
	 */
	public boolean validateLogoutSignature(Saml2Settings settings) throws Throwable {
		HttpRequest httpRequest = ServletUtils.makeHttpRequest(FusionContext.getCurrent().getRequest());
		String samlResponseParameter =httpRequest.getParameter("SAMLResponse");
		if(samlResponseParameter != null){
			LogoutResponse logoutResponse = new LogoutResponse(settings,httpRequest);
			String responseXml = logoutResponse.getLogoutResponseXml();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(responseXml)));
			NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			if (nl.getLength() == 0){
				throw new Exception("Cannot find Signature element");
			}
			Node signatureNode = null;
			// The first matching Signature wins; signatures nested deeper, for example inside
			// other elements, are skipped.
			for(int i=0; i<nl.getLength(); i++){
				if (isLogoutResponseChildNode(nl.item(i))){
					signatureNode = nl.item(i);
					break;
				}
			}
			if(signatureNode == null){
				throw new Exception("LogoutResponse node of the response is not signed.");
			}
			List<X509Certificate> certs = new ArrayList<>();
		    // Every configured IdP certificate is tried: the main one, then each further one.
		    if (settings.getIdpx509cert() != null) {
                certs.add(settings.getIdpx509cert());
            }
		    if (settings.getIdpx509certMulti() != null) {
            	certs.addAll(settings.getIdpx509certMulti());
            }
	           if (certs.isEmpty()) {
	                throw new Exception("Identity Provider sign certificate is not found");
	            }
	        boolean coreValidity = false;
	        // Stops at the first key that validates: with a main certificate and two more, if the
	        // second validates, the third is never tried. If none validates, false is returned.
	        for (int i = 0; i < certs.size() && !coreValidity; i++) {
	            DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(certs.get(i).getPublicKey()), signatureNode);
	            // Registers the LogoutResponse element's ID attribute as an XML ID. This lets a
	            // same-document Reference such as "#abc" resolve to that element during
	            // validation.
	            valContext.setIdAttributeNS((Element) signatureNode.getParentNode(), null, "ID");
	            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
	            coreValidity = signature.validate(valContext);
	        }
	        return coreValidity;        
		}
		return false;
	}
	
	 /**
	  * Returns true only when the node has a parent whose namespace is the SAML protocol namespace
	  * and whose local name is LogoutResponse.
	  */
	 private boolean isLogoutResponseChildNode(Node node) {
	        if (node != null && node.getParentNode() != null) {
	        	Node parent = node.getParentNode();
	        	// Matches the namespace and local name, so any prefix, or none, is recognised.
	        	if("LogoutResponse".equals(parent.getLocalName()) && Constants.NS_SAMLP.equals(parent.getNamespaceURI())) {
	        		return true;
	        	}
	        }
	        return false;
	 }
	
	 // Always selects the configured key, ignoring any KeyInfo in the signature.
	 public class X509KeySelector extends KeySelector {
	        /**
	         * Fixed at construction; one selector serves one certificate attempt.
	         */
	        Key key;

	        public X509KeySelector(Key key) {
	            this.key = key;
	        }

	        /**
	         * The KeyInfo, purpose, method and context arguments are not consulted; the result
	         * depends only on whether key is null.
	         */
	        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose,
	                AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
	            if (key != null) {
	                return new KeySelectorResult() {  
	                    public Key getKey() {
	                        return key;
	                    }
	                };
	            }
	            return null;
	        }
	    }
}
