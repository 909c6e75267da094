/*
 * Builds IdP settings from metadata XML held inline in the configuration, parsing it again only
 * when the refresh interval has passed. If no settings exist yet, parse failures throw
 * IdpMetadataException. Otherwise the earlier settings are kept and a warning is logged.
 */
package coldfusion.saml.idp;

import coldfusion.log.CFLogs;
import coldfusion.saml.IdpConfiguration;
import coldfusion.saml.SAMLServiceImpl;
import coldfusion.util.RB;

import com.onelogin.saml2.settings.IdPMetadataParser;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.onelogin.saml2.util.Util;

import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class RawMetadataProvider extends AbstractMetadataProvider implements MetadataProvider {

	public RawMetadataProvider( IdpConfiguration idpConfiguration) {
		super( idpConfiguration);
	}

	@Override
	public Saml2Settings provide() {
		double currentTime = System.currentTimeMillis();
		// The configuration is held by reference, so a parse after the interval yields new
		// settings only if the configuration's raw metadata has changed.
		if (!isValid(idpConfiguration.getRefreshInterval())) {
			try {
				Document xmlDocument = Util.parseXML(new InputSource(new StringReader(idpConfiguration.getMetadataRaw())));
				samlSettings = new SettingsBuilder().fromValues(IdPMetadataParser.parseXML(xmlDocument)).build();
				super.setLastUpdated(currentTime);
			}catch (ParserConfigurationException e) {
				if (samlSettings == null) {
					throw new SAMLServiceImpl.IdpMetadataException(RB.getString(SAMLServiceImpl.class, "ParserConfigError"));
				}
				CFLogs.APPLICATION_LOG.warn(RB.getString(SAMLServiceImpl.class, "RawMetadataFetchError"));
			} catch (Exception e) {
				if (samlSettings == null) {
					throw new SAMLServiceImpl.IdpMetadataException(RB.getString(SAMLServiceImpl.class, "ParsingError"));
				}
				CFLogs.APPLICATION_LOG.warn(RB.getString(SAMLServiceImpl.class, "RawMetadataFetchError"));
			}
		}
		// Refreshed on every call, including cached and failed ones.
		super.setLastFetched(currentTime);
		return samlSettings;
	}

}
