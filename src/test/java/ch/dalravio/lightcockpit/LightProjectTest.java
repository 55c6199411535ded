/*
 * Checks that a light project written to XML by the file handler view model restores the settings
 * on load. It also checks that a file failing validation, or one that is not a project at all,
 * leaves the running state untouched. The program is started once for the class, and both tests
 * share its general settings, one doughnut and the first SLC model. Each test sets five probe
 * values through change, saves or prepares a file, then loads it and compares the probes with
 * assertState and the last message.
 */
package ch.dalravio.lightcockpit;

import static ch.dalravio.lightcockpit.TestApp.onFx;
import static ch.dalravio.lightcockpit.TestApp.runOnFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalravio.lightcockpit.io.LightProjectFileHandlerModel;
import ch.dalravio.lightcockpit.ui.model.DoughnutModel;
import ch.dalravio.lightcockpit.ui.model.GeneralSettingsModel;
import ch.dalravio.lightcockpit.ui.model.LightCondition;
import ch.dalravio.lightcockpit.ui.model.LightConditionManager;
import ch.dalravio.lightcockpit.ui.model.SLCModel;
import ch.dalravio.lightcockpit.ui.viewmodel.LightProjectFileHandlerViewModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Light projects saved to XML and loaded back, with the file handler joined as the program joins it.
 */
class LightProjectTest {

    /**
     * These are shared by both tests, whose order is not fixed, so each test writes all five probe
     * values itself before it asserts anything.
     */
    private static TestApp app;
    private static LightProjectFileHandlerViewModel viewModel;
    private static DoughnutModel doughnut;
    private static GeneralSettingsModel generalSettings;
    private static SLCModel slc1;

    @TempDir
    static Path folder;

    @BeforeAll
    static void startProgram() throws Exception {
        app = TestApp.start();
        generalSettings = app.part("generalSettingsModel");
        LightConditionManager lightConditionManager = app.part("lightConditionManager");
        List<LightCondition> lightConditions = app.part("lightConditions");
        List<SLCModel> slcModels = app.part("slcModels");
        // Only this doughnut's amplitude at index 4 and its rotation are probed for the light
        // conditions.
        doughnut = lightConditions.get(1).getDoughnutModel(2);
        slc1 = slcModels.get(0);
        // The view model is built on the FX thread and given the program's own settings and light
        // condition manager, so a load changes the very objects the probes read.
        viewModel = onFx(() -> new LightProjectFileHandlerViewModel(
                new LightProjectFileHandlerModel(generalSettings, lightConditionManager)));
    }

    @Test
    void savedProjectIsLoadedBack() throws Exception {
        File file = folder.resolve("saved.xml").toFile();
        change(0.25, 54, "8.0 V", "Saved", "210 mA");
        runOnFx(() -> viewModel.save(file));
        // Every probe is changed after saving, so the later assertion can only pass if load writes
        // the saved values back.
        change(0.75, 90, "9.5 V", "Changed", "70 mA");

        runOnFx(() -> viewModel.load(file));
        assertEquals("Succesfully loaded Light Project", lastMessage());
        assertState(0.25, 54, "8.0 V", "Saved", "210 mA");
    }

    @Test
    void projectThatFailsValidationIsRefusedAndChangesNothing() throws Exception {
        File saved = folder.resolve("valid.xml").toFile();
        change(0.5, 36, "7.0 V", "Valid", "140 mA");
        runOnFx(() -> viewModel.save(saved));
        // Rotation 36 is 2 × 18; writing 40 gives a file that still parses but breaks the
        // step-of-18 rule, as the expected message shows.
        String broken = Files.readString(saved.toPath()).replace("<rotation>36</rotation>", "<rotation>40</rotation>");
        File file = Files.writeString(folder.resolve("broken.xml"), broken).toFile();
        // These values all differ from the file's, so any partial load would show in assertState.
        change(1.0, 0, "6.0 V", "Current", "70 mA");

        runOnFx(() -> viewModel.load(file));
        assertTrue(lastMessage().startsWith("Error loading Light Project"), lastMessage());
        assertTrue(lastMessage().contains("multiple of 18 but was 40"), lastMessage());
        assertState(1.0, 0, "6.0 V", "Current", "70 mA");

        // A well-formed XML file of another kind must also be refused without touching the state.
        File notAProject = Files.writeString(folder.resolve("notes.xml"), "<notes>light</notes>").toFile();
        runOnFx(() -> viewModel.load(notAProject));
        assertTrue(lastMessage().startsWith("Error loading Light Project"), lastMessage());
        assertState(1.0, 0, "6.0 V", "Current", "70 mA");
    }

    private static void change(double amplitude, int rotation, String uvaLevel, String deviceName, String meanValue)
            throws Exception {
        runOnFx(() -> {
            doughnut.getAmplitudeDataList().set(4, amplitude);
            doughnut.setRotation(rotation);
            generalSettings.setUvaLevel(uvaLevel);
            generalSettings.setDeviceName(deviceName);
            slc1.getSettings().setMeanValue(meanValue);
        });
    }

    private static void assertState(double amplitude, int rotation, String uvaLevel, String deviceName, String meanValue)
            throws Exception {
        assertEquals(amplitude, onFx(() -> doughnut.getAmplitudeDataList().get(4)));
        assertEquals(rotation, onFx(doughnut::getRotation));
        assertEquals(uvaLevel, onFx(generalSettings::getUvaLevel));
        assertEquals(deviceName, onFx(generalSettings::getDeviceName));
        assertEquals(meanValue, onFx(() -> slc1.getSettings().getMeanValue()));
    }

    private static String lastMessage() throws Exception {
        // Reads the last entry of the message list on the FX thread; an empty list would make the
        // index -1 and throw.
        return onFx(() -> (String) viewModel.getMessages().get(viewModel.getMessages().size() - 1));
    }
}
