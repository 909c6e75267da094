/*
 * Common contract for the file, URL and raw metadata sources.
 */
package coldfusion.saml.idp;

import com.onelogin.saml2.settings.Saml2Settings;

public interface MetadataProvider {

	Saml2Settings provide();
}
