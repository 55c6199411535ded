/*
 * Stand-in for ObjectDB (not served by any registry): a JPA provider for persistence unit names that are
 * paths of ".odb" files, as PresetLibraryModel opens its preset stores. It hands on to Hibernate with an
 * embedded H2 file database at that path (unit "odb-file-store" in META-INF/persistence.xml).
 */
package stubs.odb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.ProviderUtil;

import org.hibernate.jpa.HibernatePersistenceProvider;

public class OdbFilePersistenceProvider implements PersistenceProvider {

    private static final String UNIT = "odb-file-store";

    private final HibernatePersistenceProvider hibernate = new HibernatePersistenceProvider();

    @Override
    public EntityManagerFactory createEntityManagerFactory(String name, Map map) {
        if (name == null || !name.endsWith(".odb")) {
            return null;
        }
        Path file = Paths.get(name).toAbsolutePath();
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException ex) {
            throw new PersistenceException("Could not create the folder of " + file, ex);
        }
        Map<Object, Object> settings = new HashMap<>();
        if (map != null) {
            settings.putAll(map);
        }
        settings.put("javax.persistence.jdbc.url", "jdbc:h2:file:" + file);
        return hibernate.createEntityManagerFactory(UNIT, settings);
    }

    @Override
    public EntityManagerFactory createContainerEntityManagerFactory(PersistenceUnitInfo info, Map map) {
        // Always null, so no container-managed unit is ever served here, unlike a full JPA
        // provider, which returns a factory for the units it handles.
        return null;
    }

    @Override
    public void generateSchema(PersistenceUnitInfo info, Map map) {
    }

    @Override
    public boolean generateSchema(String persistenceUnitName, Map map) {
        return false;
    }

    @Override
    public ProviderUtil getProviderUtil() {
        return hibernate.getProviderUtil();
    }
}
