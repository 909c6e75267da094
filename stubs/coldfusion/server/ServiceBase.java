// Stand-in for the host server: a service that loads its settings once and stores them as XML.
package coldfusion.server;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ServiceBase {

    protected Map rb;
    private boolean loaded;
    private boolean firstLoad;

    public abstract void load() throws ServiceException;

    public void start() throws ServiceException {
        firstLoad = !loaded;
        if (!loaded) {
            load();
            loaded = true;
        }
    }

    public boolean isFirstLoad() {
        return firstLoad;
    }

    public void serialize(ConfigMap settings, File file) {
        // Settings are written with java.beans XMLEncoder, whereas ColdFusion keeps its service
        // settings files as WDDX packets.
        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            encoder.writeObject(new HashMap<>(settings));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // With no cluster, a broadcast goes nowhere.
    public void serialize(ConfigMap settings, File file, boolean broadcast, Object key, Object value, Object oldValue) {
        serialize(settings, file);
    }

    public Object deserialize(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, null,
                getClass().getClassLoader())) {
            ConfigMap settings = new ConfigMap(this, file.getName());
            settings.putAll((Map) decoder.readObject());
            return settings;
        }
    }
}
