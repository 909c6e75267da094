/*
 * Builds IdP settings from a metadata file, reading and parsing it again only when the cached
 * settings are stale. A failed reload keeps the previous settings and logs a warning. A failure
 * throws IdpMetadataException only when nothing is cached yet.
 */
package coldfusion.saml.idp;

import coldfusion.log.CFLogs;
import coldfusion.saml.IdpConfiguration;
import coldfusion.saml.SAMLServiceImpl;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.RB;

import com.onelogin.saml2.settings.IdPMetadataParser;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.onelogin.saml2.util.Util;

import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FileMetadataProvider extends AbstractMetadataProvider implements MetadataProvider {

	public FileMetadataProvider(IdpConfiguration idpConfiguration) {
		super(idpConfiguration);
	}

	@Override
	public Saml2Settings provide() {
		// One timestamp serves as both lastUpdated and lastFetched for this call.
		double currentTime = System.currentTimeMillis();
        if(!isValid(idpConfiguration.getRefreshInterval())){
            try {
                Document xmlDocument = Util.parseXML(new InputSource(new StringReader(FileUtils.readFile(idpConfiguration.getMetadataFilePath(), null))));
                samlSettings = new SettingsBuilder().fromValues(IdPMetadataParser.parseXML(xmlDocument)).build();
                // Set only after a successful build, so a failed reload leaves the settings stale
                // and the next call tries again.
                super.setLastUpdated(currentTime);
            } catch (ParserConfigurationException e) {
            	if(samlSettings == null) {
            		throw new SAMLServiceImpl.IdpMetadataException(RB.getString(SAMLServiceImpl.class, "ParserConfigError"));
            	}
            	CFLogs.APPLICATION_LOG.warn(RB.getString(SAMLServiceImpl.class, "FileMetadataFetchError", idpConfiguration.getMetadataFilePath()));
            }
            catch (Exception e) {
                if(samlSettings == null) {
            		throw new SAMLServiceImpl.IdpMetadataException(RB.getString(SAMLServiceImpl.class, "ParsingError"));
            	}
                CFLogs.APPLICATION_LOG.warn(RB.getString(SAMLServiceImpl.class, "FileMetadataFetchError", idpConfiguration.getMetadataFilePath()));
            }
        }

        // Updated on every call, whether the settings were rebuilt, served from cache or kept
        // after a failure.
        super.setLastFetched(currentTime);
        return samlSettings;
	}

}
