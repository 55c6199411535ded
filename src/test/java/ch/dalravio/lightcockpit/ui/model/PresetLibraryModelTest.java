/*
 * Exercises the preset library against real stores on disk. User presets are created, survive a
 * reopen, are edited, applied to another doughnut and deleted. Factory presets resist both edit
 * and delete, and a doughnut's name follows whichever stored preset matches its data. A reopen is
 * done by building a new PresetLibraryModel, so each check after it reads what was stored, not
 * what was held in memory.
 */
package ch.dalravio.lightcockpit.ui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalravio.lightcockpit.com.SerialCommManager;
import ch.dalravio.lightcockpit.db.PresetCategory;
import ch.dalravio.lightcockpit.db.SLCPreset;
import ch.dalravio.lightcockpit.ui.viewmodel.EditPresetViewModel;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The preset library over its two stores, kept under a temporary user.home.
 */
class PresetLibraryModelTest {

    /**
     * One serial manager is shared by every SLC model the doughnut helper makes.
     */
    private final SerialCommManager comManager = new SerialCommManager();
    private PresetLibraryModel library;

    @BeforeEach
    void emptyStores() throws Exception {
        // Set before the library is built, so the stores it opens live in a folder no other test
        // has used and start empty.
        System.setProperty("user.home", Files.createTempDirectory("lightcockpit-home").toString());
        library = new PresetLibraryModel();
    }

    @Test
    void userPresetsAreAddedKeptEditedAppliedAndDeleted() {
        DoughnutModel source = doughnut("SLC1");
        library.setActiveDoughnutModel(source);
        source.getAmplitudeDataList().set(2, 0.5);
        source.setRotation(54);
        library.createNewPreset(source, "Wave", "soft wave", "User");

        // a restart opens the stores anew
        library = new PresetLibraryModel();
        PresetModel stored = presets("User").get(0);
        assertEquals("Wave", stored.getName());
        assertEquals(source.getAmplitudeDataList(), stored.getPreset().getAmplitudeData());
        assertEquals(54, stored.getPreset().getRotation().intValue());

        // Editing goes through the view model on the stored preset. updatePreset then writes the
        // selected preset, so the preset must be selected first.
        EditPresetViewModel edit = new EditPresetViewModel(stored);
        edit.setName("Big wave");
        edit.setDescription("stronger");
        library.setSelectedPreset(stored);
        library.updatePreset();
        library = new PresetLibraryModel();
        PresetModel edited = presets("User").get(0);
        assertEquals("Big wave", edited.getName());
        assertEquals("stronger", edited.getDescription());

        DoughnutModel target = doughnut("SLC2");
        library.setActiveDoughnutModel(target);
        library.setSelectedPreset(edited);
        // Applying copies the amplitudes, the rotation and the preset name onto the active
        // doughnut, which is now the SLC2 one, not the source.
        library.apllyPreset();
        assertEquals(source.getAmplitudeDataList(), target.getAmplitudeDataList());
        assertEquals(54, target.getRotation());
        assertEquals("Big wave", target.getName());

        library.setSelectedPreset(edited);
        library.deletePreset();
        library = new PresetLibraryModel();
        assertTrue(presets("User").isEmpty());
    }

    @Test
    void factoryPresetsCanNeitherBeEditedNorDeleted() {
        // Installed before the library is rebuilt, so the new library finds the preset in the
        // Presets category.
        install(new SLCPreset("Factory", "Presets", "", Collections.nCopies(20, 0.5), 0));
        library = new PresetLibraryModel();
        PresetModel factory = presets("Presets").get(0);

        // Both delete and update are attempted on the factory preset. After the reopen it must
        // still be there, under its first name.
        library.setSelectedPreset(factory);
        library.deletePreset();
        new EditPresetViewModel(factory).setName("Renamed");
        library.setSelectedPreset(factory);
        library.updatePreset();

        library = new PresetLibraryModel();
        assertEquals(List.of("Factory"), names("Presets"));
    }

    @Test
    void doughnutsShowTheUserPresetBeforeTheFactoryPresetElseCustom() {
        List<Double> pattern = Collections.nCopies(20, 0.25);
        install(new SLCPreset("Factory quarter", "Presets", "", pattern, 18));
        library = new PresetLibraryModel();
        DoughnutModel doughnut = doughnut("SLC1");
        library.setActiveDoughnutModel(doughnut);
        // The pattern and rotation 18 together match the factory preset, so the doughnut takes
        // that preset's name.
        doughnut.updateAmplitudeData(pattern);
        doughnut.setRotation(18);
        assertEquals("Factory quarter", doughnut.getName());

        library.createNewPreset(doughnut, "My quarter", "", "User");
        // Rotation 0 matches neither preset, which gives Custom. Back at 18, the user preset wins
        // over the factory one with identical data.
        doughnut.setRotation(0);
        assertEquals("Custom", doughnut.getName());
        doughnut.setRotation(18);
        assertEquals("My quarter", doughnut.getName());
    }

    private DoughnutModel doughnut(String slc) {
        return new DoughnutModel(slc, new SLCModel(slc, comManager), 1, 20, library);
    }

    private List<PresetModel> presets(String category) {
        List<PresetCategory> categories = library.getCategories();
        // findFirst().get() throws NoSuchElementException if the library has no category of that
        // name.
        return categories.stream().filter(c -> c.getName().equals(category)).findFirst().get().getPresets();
    }

    private List<String> names(String category) {
        return presets(category).stream().map(PresetModel::getName).collect(Collectors.toList());
    }

    // fills the factory store as an installer would
    private void install(SLCPreset preset) {
        // Opens the factory store file in the library's working directory through JPA and commits
        // the preset before closing. Each caller then builds a new library, which reads it.
        EntityManagerFactory factory = Persistence.createEntityManagerFactory(
                library.getWorkingDirectory() + "slcpresets.odb");
        EntityManager em = factory.createEntityManager();
        em.getTransaction().begin();
        em.persist(preset);
        em.getTransaction().commit();
        factory.close();
    }
}
