/*
 * Drives the running program against an LD5StandIn with the program's own revision; the tests set
 * and read its live and flash state directly. plugInLightDriver sets a name, one pattern, a UVA
 * level and an SLC dim level before starting the device, and waits until the program has read
 * them. The tests run in order on shared static state and build on each other. The rotation set in
 * the second test is expected after the copy in the fourth, and the settings from the third and
 * fifth tests are checked in flash in the sixth. The eighth test stops the device, and the ninth
 * starts it again.
 */
package ch.dalravio.lightcockpit;

import static ch.dalravio.lightcockpit.TestApp.onFx;
import static ch.dalravio.lightcockpit.TestApp.runOnFx;
import static ch.dalravio.lightcockpit.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.dalravio.lightcockpit.com.SerialCommManager;
import ch.dalravio.lightcockpit.ui.model.ComposerModel;
import ch.dalravio.lightcockpit.ui.model.DoughnutModel;
import ch.dalravio.lightcockpit.ui.model.GeneralSettingsModel;
import ch.dalravio.lightcockpit.ui.model.LightCondition;
import ch.dalravio.lightcockpit.ui.model.LightConditionIndex;
import ch.dalravio.lightcockpit.ui.model.LightConditionManager;
import ch.dalravio.lightcockpit.ui.model.PresetLibraryModel;
import ch.dalravio.lightcockpit.ui.model.SLCModel;
import ch.dalravio.lightcockpit.ui.view.DoughnutChartView;
import ch.dalravio.lightcockpit.ui.viewmodel.CopyToolViewModel;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import Serialio.SerialPortLocal;
import stubs.ld5.LD5StandIn;

/**
 * The program with the LD5 stand-in plugged in: reading, live preview, settings, copy, flash, reading again, unplugging, a quick unplug.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LightDriverTest {

    private static TestApp app;
    private static LD5StandIn standIn;
    private static List<LightCondition> lightConditions;

    @BeforeAll
    static void plugInLightDriver() throws Exception {
        app = TestApp.start();
        lightConditions = app.part("lightConditions");
        standIn = new LD5StandIn(Paths.get(System.getProperty(SerialPortLocal.PORTS_PROPERTY)), 4096,
                LightCockpitApp.majorRevisionDigit, LightCockpitApp.minorRevisionDigit);
        // setName writes into the live state, so it is called before start for the name to be
        // there on the first read.
        setName("Bench LD5");
        LD5StandIn.State device = standIn.getLiveState();
        // This is the pattern of SLC index 1 in light condition index 2. The first test expects
        // its first five amplitudes back as 1.0, 0.5, 0.0, 0.25 and 1.0.
        device.patterns[1][2] = new byte[] {32, 16, 0, 8, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 27, 3, 0};
        device.generalSettings[2] = 75;
        device.slcSettings[3][0] = 16;
        standIn.start();
        GeneralSettingsModel generalSettings = app.part("generalSettingsModel");
        // All tests start only after the program has read the device, which shows as the 75 set
        // above turning into "7.5 V".
        waitFor("the general settings of the light driver", () -> "7.5 V".equals(generalSettings.getUvaLevel()));
    }

    @AfterAll
    static void unplug() throws Exception {
        standIn.stop();
    }

    @Test
    @Order(1)
    void connectingReadsTheLightDriverIntoTheModels() throws Exception {
        GeneralSettingsModel generalSettings = app.part("generalSettingsModel");
        List<SLCModel> slcModels = app.part("slcModels");
        assertEquals("Bench LD5", onFx(generalSettings::getDeviceName));
        assertEquals(Arrays.asList(1.0, 0.5, 0.0, 0.25, 1.0), onFx(() ->
                lightConditions.get(2).getDoughnutModel(1).getAmplitudeDataList().subList(0, 5)));
        assertEquals(16.0, onFx(() -> slcModels.get(3).getSettings().getDimmLevel()));
        // A connected device shows the USB icon in GREENYELLOW; after the device stops, the eighth
        // test expects RED.
        assertEquals(Color.GREENYELLOW, ((FontAwesomeIconView) app.lookup("#usbIcon")).getFill());
    }

    @Test
    @Order(2)
    void composerChangesAreSentAsLivePreview() throws Exception {
        DoughnutModel slc2 = lightConditions.get(0).getDoughnutModel(1);
        // The device is expected to receive 16 for 0.5, the same byte the first test reads back as
        // 0.5.
        runOnFx(() -> slc2.getAmplitudeDataList().set(5, 0.5));
        waitFor("the changed amplitude on the light driver", () -> standIn.getLiveState().patterns[1][0][5] == 16);
        runOnFx(() -> slc2.setRotation(36));
        // After a rotation of 36, byte 22 is expected to read 2, and the 16 written at index 5 is
        // expected two places further on, at index 7.
        waitFor("the rotation on the light driver", () -> standIn.getLiveState().patterns[1][0][22] == 2
                && standIn.getLiveState().patterns[1][0][7] == 16);

        // pick SLC3 as main channel, then switch to light condition 3
        DoughnutChartView slc3Chart = onFx(() -> app.stage.getScene().getRoot().lookupAll(".chart").stream()
                .filter(node -> node instanceof DoughnutChartView && "SLC3".equals(((DoughnutChartView) node).getName()))
                .map(DoughnutChartView.class::cast).findFirst().get());
        for (Node innerCircle : onFx(() -> slc3Chart.lookupAll(".inner-circle"))) {
            release(innerCircle);
        }
        PresetLibraryModel presetLibrary = app.part("presetLibraryModel");
        // The library's active doughnut model is SLC index 2 of the active light condition, and it
        // follows the switch to condition index 2 below.
        assertSame(lightConditions.get(0).getDoughnutModel(2), onFx(presetLibrary::getActiveDoughnutModel));
        release(app.lookup("#navigationRectangleLightContion3"));
        LightConditionManager manager = app.part("lightConditionManager");
        assertSame(lightConditions.get(2), onFx(manager::getActiveLightCondition));
        assertSame(lightConditions.get(2).getDoughnutModel(2), onFx(presetLibrary::getActiveDoughnutModel));
    }

    @Test
    @Order(3)
    void slcSettingsAreSentToTheLightDriver() throws Exception {
        List<SLCModel> slcModels = app.part("slcModels");
        runOnFx(() -> {
            slcModels.get(0).getSettings().setDimmLevel(20);
            slcModels.get(0).getSettings().setMeanValue("140 mA");
        });
        // Both SLC1 changes must be on the device, as these four bytes, before the wait ends.
        waitFor("the SLC1 settings on the light driver",
                () -> Arrays.equals(new byte[] {20, 1, 1, 8}, standIn.getLiveState().slcSettings[0]));
    }

    @Test
    @Order(4)
    void copyToolCopiesTheSourceConditionToTheTargets() throws Exception {
        ComposerModel composerModel = app.part("composerModel");
        CopyToolViewModel copyTool = new CopyToolViewModel(composerModel);
        // List.copyOf takes a snapshot before propagate runs, so the comparison is not made
        // against a list that propagate itself could change.
        List<Double> source = onFx(() -> List.copyOf(lightConditions.get(0).getDoughnutModel(1).getAmplitudeDataList()));
        runOnFx(() -> {
            copyTool.sourceLightConditionClicked(LightConditionIndex.ONE);
            copyTool.targetLightConditionClicked(LightConditionIndex.TWO);
            // Only TWO and FOUR are clicked as targets; THREE is neither a target nor checked.
            copyTool.targetLightConditionClicked(LightConditionIndex.FOUR);
            copyTool.propagate();
        });
        assertEquals(source, onFx(() -> lightConditions.get(1).getDoughnutModel(1).getAmplitudeDataList()));
        assertEquals(source, onFx(() -> lightConditions.get(3).getDoughnutModel(1).getAmplitudeDataList()));
        // The rotation of 36 set in composerChangesAreSentAsLivePreview is carried over by the
        // copy.
        assertEquals(36, onFx(() -> lightConditions.get(3).getDoughnutModel(1).getRotation()));
        // The live patterns of conditions one and four are expected to differ only in byte 21.
        // withState sets that byte to 1 in a copy of condition four's pattern before the
        // comparison.
        waitFor("the copied pattern on the light driver",
                () -> Arrays.equals(standIn.getLiveState().patterns[1][0], withState(standIn.getLiveState().patterns[1][3], 1)));
    }

    @Test
    @Order(5)
    void generalSettingsAreSentAndMarkedUnflashed() throws Exception {
        GeneralSettingsModel generalSettings = app.part("generalSettingsModel");
        runOnFx(() -> {
            generalSettings.setDeviceName("Stage Left");
            generalSettings.setControllMode("Dynamic");
            generalSettings.setUvaToggleEnabled(true);
            generalSettings.setUvaLevel("9.0 V");
            generalSettings.setUvaChannel("SLC3");
            generalSettings.setNightOperationEnabled(true);
            generalSettings.setStandbyTimeoutEnabled(true);
            generalSettings.setStandbyTimeout("5 min");
        });
        // The wait ends only when all eight changes are on the device as these seven bytes and the
        // device name matches.
        waitFor("the general settings on the light driver",
                () -> Arrays.equals(new byte[] {0, 1, 90, 3, 1, 1, 30}, standIn.getLiveState().generalSettings)
                        && "Stage Left".equals(standIn.getLiveState().nameText()));
        // In this colour, the download icon marks live changes not yet written to flash. The next
        // test expects it to turn WHITE again after flashing.
        assertEquals(Color.web("#ffb830"), ((FontAwesomeIconView) app.lookup("#downloadIcon")).getFill());
    }

    @Test
    @Order(6)
    void downloadIconWritesEverythingToFlash() throws Exception {
        // Releasing the download rectangle writes the live state to flash. The wait is on the name
        // first, and the other values are compared after it.
        release(app.lookup("#downloadRectangle"));
        LD5StandIn.State flash = standIn.getFlashState();
        waitFor("the settings in flash", () -> "Stage Left".equals(flash.nameText()));
        assertArrayEquals(new byte[] {0, 1, 90, 3, 1, 1, 30}, flash.generalSettings);
        assertArrayEquals(new byte[] {20, 1, 1, 8}, flash.slcSettings[0]);
        // Flash is compared with the live state rather than with a fixed array, so the check holds
        // whatever the earlier tests left in this pattern.
        assertArrayEquals(standIn.getLiveState().patterns[1][0], flash.patterns[1][0]);
        assertEquals(Color.WHITE, ((FontAwesomeIconView) app.lookup("#downloadIcon")).getFill());
    }

    @Test
    @Order(7)
    void uploadIconReadsTheLightDriverAgain() throws Exception {
        GeneralSettingsModel generalSettings = app.part("generalSettingsModel");
        // Both changes go straight into the device, so only a new read through the upload control
        // can bring them into the models.
        setName("Stage Right");
        standIn.getLiveState().patterns[4][1][0] = 8;
        release(app.lookup("#navigationRectangleUpload"));
        waitFor("the device name read again", () -> "Stage Right".equals(generalSettings.getDeviceName()));
        // The byte 8 is expected back as 0.25, as in the first test.
        waitFor("the pattern read again", () -> lightConditions.get(1).getDoughnutModel(4).getAmplitudeDataList().get(0).equals(0.25));
    }

    @Test
    @Order(8)
    void unpluggingClosesThePort() throws Exception {
        SerialCommManager comManager = app.part("comManager");
        standIn.stop();
        // Stopping the device is expected to make the program close its serial port and turn the
        // USB icon red.
        waitFor("the port to close", () -> !comManager.isComPortOpen());
        assertEquals(Color.RED, ((FontAwesomeIconView) app.lookup("#usbIcon")).getFill());
    }

    @Test
    @Order(9)
    void aQuickUnplugLeavesTheNextPlugInWorking() throws Exception {
        SerialCommManager comManager = app.part("comManager");
        GeneralSettingsModel generalSettings = app.part("generalSettingsModel");
        standIn.start();
        // This plug-in lasts only until the HID device is seen, and the device is gone again by
        // the time the port would be opened.
        waitFor("the light driver to be plugged in", comManager::isHidDeviceConnected);
        standIn.stop();
        waitFor("the light driver to be unplugged", () -> !comManager.isHidDeviceConnected());
        Thread.sleep(1500); // the serial thread opens the port a second after the plug-in: now it finds none
        // A new name shows that the final plug-in leads to a full read and not to values left from
        // before.
        setName("Replugged");
        standIn.start();
        waitFor("the light driver read again", () -> "Replugged".equals(generalSettings.getDeviceName()));
        assertEquals(Color.GREENYELLOW, ((FontAwesomeIconView) app.lookup("#usbIcon")).getFill());
    }

    private static void setName(String name) {
        byte[] deviceName = standIn.getLiveState().name;
        Arrays.fill(deviceName, (byte) 0xFF);
        // The buffer is padded with 0xFF first. name.length() counts chars, which matches the byte
        // count only for single-byte text such as these ASCII names. A name longer than the buffer
        // makes arraycopy throw.
        System.arraycopy(name.getBytes(), 0, deviceName, 0, name.length());
    }

    private static byte[] withState(byte[] pattern, int state) {
        byte[] copy = pattern.clone();
        // Byte 21 is replaced by the given value in a clone, so the original pattern in the device
        // state is left as it is.
        copy[21] = (byte) state;
        return copy;
    }

    private static void release(Node node) throws Exception {
        // This fires a MOUSE_RELEASED of the primary button on the FX thread, with a click count
        // of 1. The last boolean, still-since-press, is true and the pick result is null.
        runOnFx(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null)));
    }
}
