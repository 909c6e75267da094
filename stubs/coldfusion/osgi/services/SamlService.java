// Stand-in for the host server: the interface under which the SAML bundle's service is registered.
package coldfusion.osgi.services;

import java.io.IOException;
import java.util.Map;

public interface SamlService {

    String getRootDir();

    Object getIdpMetadata(String alias);

    Object getSpMetadata(String alias);

    void addSpMetadata(String alias, Object config);

    String decryptPassword(String password);

    void addPasswordObserver();

    void addIdpMetadata(String alias, Object config);

    void modifyIdpMetadata(String oldAlias, String newAlias, Object config);

    void deleteIdpMetadata(String alias);

    Map getAllIdpConfig();

    Map getIdpMetadataData(String alias);

    void modifySpMetadata(String oldAlias, String newAlias, Object config) throws CloneNotSupportedException;

    void modifySpMetadata(String oldAlias, String newAlias, Object config, boolean adminApi) throws CloneNotSupportedException;

    void deleteSpMetadata(String alias);

    Map getAllSpConfig();

    Map getSpMetadataData(String alias);

    Object getSpMetadataForAdmin(String alias);

    String exportSpMetadata(String alias) throws CloneNotSupportedException, IOException;

    String generateDefaultSpMetadata();

    String reEncryptPasswordForMigration(String password, String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion);

    Map GenerateSAMLSPMetadata(Map struct);

    String GetSAMLAuthRequest(Map struct);

    String GetSAMLLogoutRequest(Map struct);

    void InitSAMLAuthRequest(Map struct);

    void InitSAMLLogoutRequest(Map struct);

    Map ProcessSAMLResponse(String idpName, String spName);

    Map ProcessSAMLLogoutRequest(String idpName, String spName);

    void SendSAMLLogoutResponse(String sessionIndex, String idpName, String spName);

    boolean IsSAMLLogoutRequest();

    boolean IsSAMLLogoutResponse();
}
