/*
 * Builds IdP settings from metadata fetched at the configured URL, fetching again only when the
 * cached settings are stale. When nothing is cached yet, errors throw IdpMetadataException.
 * Otherwise the old settings stay in place and a warning is logged.
 */
package coldfusion.saml.idp;

import coldfusion.log.CFLogs;
import coldfusion.saml.IdpConfiguration;
import coldfusion.saml.SAMLServiceImpl;
import coldfusion.util.RB;

import com.onelogin.saml2.settings.IdPMetadataParser;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpMetadataProvider extends AbstractMetadataProvider implements MetadataProvider {

    public HttpMetadataProvider(IdpConfiguration idpConfiguration) {
        super(idpConfiguration);
    }

    @Override
    public Saml2Settings provide() {

        double currentTime = System.currentTimeMillis();
        if (!isValid(idpConfiguration.getRefreshInterval())) {
            try {
                // parseRemoteXML fetches and parses the document, and the settings field is
                // replaced only if the whole chain succeeds.
                samlSettings = new SettingsBuilder().fromValues(IdPMetadataParser.parseRemoteXML(new URL(idpConfiguration.getMetadataUrl()))).build();
                super.setLastUpdated(currentTime);
            } catch (MalformedURLException e) {
                if (samlSettings == null) {
                    throw new SAMLServiceImpl.IdpMetadataException(RB.getString(SAMLServiceImpl.class, "MetadataMalformedURL", idpConfiguration.getMetadataUrl()));
                }
                CFLogs.APPLICATION_LOG.warn(RB.getString(SAMLServiceImpl.class, "URLMetadataFetchError", idpConfiguration.getMetadataUrl()));

            } catch (Exception e) {
                if (samlSettings == null) {
                    throw new SAMLServiceImpl.IdpMetadataException(RB.getString(SAMLServiceImpl.class, "MetadataURLFetchException", idpConfiguration.getMetadataUrl()));
                }
                CFLogs.APPLICATION_LOG.warn(RB.getString(SAMLServiceImpl.class, "URLMetadataFetchError", idpConfiguration.getMetadataUrl()));

            }
        }
        // Recorded even when no fetch happened or the fetch failed.
        super.setLastFetched(currentTime);
        return samlSettings;
    }

}
