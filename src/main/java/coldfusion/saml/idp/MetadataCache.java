package coldfusion.saml.idp;

import coldfusion.saml.IdpConfiguration;
import coldfusion.saml.util.Utils;

import com.onelogin.saml2.settings.Saml2Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one provider per metadata source, so every configuration naming the same source shares a
 * single parsed copy.
 */
public class MetadataCache {

    private static Map<String, MetadataProvider> cache = new HashMap<>();

    /**
     * The first configuration seen for a key creates the provider, and that provider keeps it.
     * Later configurations with the same key therefore use its refresh interval. Calls are
     * serialized, so threads never share the map or a provider unguarded.
     */
    public static synchronized Saml2Settings fetch(IdpConfiguration idpConfiguration) {
        String key = getKey(idpConfiguration);
        MetadataProvider provider = cache.get(key);
        if (provider == null) {
            //Create new provider
            provider = createMetadataProvider(idpConfiguration);
            cache.put(key, provider);
        }
        return provider.provide();
    }

    private static MetadataProvider createMetadataProvider(IdpConfiguration idpConfiguration) {

        if(!Utils.isEmpty(idpConfiguration.getMetadataUrl())) {
            return new HttpMetadataProvider(idpConfiguration);
        }

        if(!Utils.isEmpty(idpConfiguration.getMetadataFilePath())) {
            return new FileMetadataProvider(idpConfiguration);
        }

        return new RawMetadataProvider(idpConfiguration);
    }

    /**
     * Uses the same precedence as createMetadataProvider: URL first, then file path, then the raw
     * text itself.
     */
    private static String getKey(IdpConfiguration idpConfiguration) {
        if (!Utils.isEmpty(idpConfiguration.getMetadataUrl())) {
            return idpConfiguration.getMetadataUrl();
        } else if (!Utils.isEmpty(idpConfiguration.getMetadataFilePath())) {
            return idpConfiguration.getMetadataFilePath();
        } else {
            return idpConfiguration.getMetadataRaw();
        }
    }

}
