/*
 * Runs firmware updates against an LD5StandIn with a flash size of 120 and minor version 0. The
 * FirmwareUploaderModel and FirmwareUpdaterViewModel are built here on the FX thread from the
 * running program's parts. The tests run in order on shared static state: first two refusals,
 * which must leave the device at minor version 0, then a successful flash to minor version 7.
 * After that flash, earlier settings changes must reach the device's flash. The image helper
 * writes the firmware files into the temporary folder.
 */
package ch.dalravio.lightcockpit;

import static ch.dalravio.lightcockpit.TestApp.onFx;
import static ch.dalravio.lightcockpit.TestApp.runOnFx;
import static ch.dalravio.lightcockpit.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalravio.lightcockpit.com.SerialCommManager;
import ch.dalravio.lightcockpit.com.UsbHidDeviceManager;
import ch.dalravio.lightcockpit.ui.model.FirmwareUploaderModel;
import ch.dalravio.lightcockpit.ui.model.GeneralSettingsModel;
import ch.dalravio.lightcockpit.ui.model.LightConditionManager;
import ch.dalravio.lightcockpit.ui.model.SLCModel;
import ch.dalravio.lightcockpit.ui.viewmodel.FirmwareUpdaterViewModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import Serialio.SerialPortLocal;
import stubs.ld5.LD5StandIn;

/**
 * Firmware update through the stand-in's bootloader, with the firmware model joined as the program joins it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirmwareUpdateTest {

    // one chunk: the program gives the device 10 ms to ask for each further chunk, which a busy machine can miss
    private static final int FLASH_SIZE = 120;

    private static TestApp app;
    private static LD5StandIn standIn;
    private static FirmwareUploaderModel model;
    private static FirmwareUpdaterViewModel viewModel;

    @TempDir
    static Path folder;

    @BeforeAll
    static void connect() throws Exception {
        app = TestApp.start();
        // The device starts with the program's own major revision and minor version 0, so any
        // later change of the minor version can only come from a flash.
        standIn = new LD5StandIn(Paths.get(System.getProperty(SerialPortLocal.PORTS_PROPERTY)), FLASH_SIZE,
                LightCockpitApp.majorRevisionDigit, 0);
        // This value is set before start so that the value read back is known. The wait for "7.5
        // V" below shows that the connection and the first read are complete.
        standIn.getLiveState().generalSettings[2] = 75;
        standIn.start();
        SerialCommManager comManager = app.part("comManager");
        UsbHidDeviceManager hidManager = app.part("hidManager");
        LightConditionManager lightConditionManager = app.part("lightConditionManager");
        GeneralSettingsModel generalSettings = app.part("generalSettingsModel");
        // Both objects are built on the FX thread through onFx, because the tests call them there.
        model = onFx(() -> new FirmwareUploaderModel(hidManager, comManager, lightConditionManager, generalSettings));
        viewModel = onFx(() -> new FirmwareUpdaterViewModel(model));
        waitFor("the settings of the light driver", () -> "7.5 V".equals(generalSettings.getUvaLevel()));
    }

    @AfterAll
    static void unplug() throws Exception {
        standIn.stop();
    }

    @Test
    @Order(1)
    void imagesOfAnotherMajorVersionOrWithoutTheHeaderAreRefused() throws Exception {
        // An image whose major revision is one above the program's is expected to raise the alert
        // and leave the update button disabled.
        File otherMajor = image("other.blob", LightCockpitApp.majorRevisionDigit + 1, 0);
        runOnFx(() -> viewModel.loadFile(otherMajor));
        assertTrue(viewModel.isShowAlertDialog());
        assertFalse(viewModel.isUpdateButtonEnabled());
        assertEquals(0, standIn.getMinorVersion());

        byte[] noHeader = Files.readAllBytes(image("noheader.blob", LightCockpitApp.majorRevisionDigit, 0).toPath());
        // This overwrites the first byte of the "BLOB" marker that image puts at offset 4, so the
        // header is the only thing that differs from a valid image.
        noHeader[4] = 'X';
        File notFirmware = Files.write(folder.resolve("noheader.blob"), noHeader).toFile();
        runOnFx(() -> {
            // The alert flag is cleared first, so the assertTrue that follows proves this load
            // raised a new alert and is not seeing the one left by the previous case.
            viewModel.setShowAlertDialog(false);
            viewModel.loadFile(notFirmware);
        });
        assertTrue(viewModel.isShowAlertDialog());
        assertFalse(viewModel.isUpdateButtonEnabled());
    }

    @Test
    @Order(2)
    void anImageThatCanNoLongerBeReadIsReportedAndNotFlashed() throws Exception {
        File firmware = image("gone.blob", LightCockpitApp.majorRevisionDigit, 3);
        runOnFx(() -> {
            viewModel.setShowAlertDialog(false);
            viewModel.loadFile(firmware);
        });
        // The file passes loadFile and is deleted afterwards, so the failure can only come when
        // updateFirmware reads it. Neither the flash dialog nor a version change may follow.
        Files.delete(firmware.toPath());
        runOnFx(viewModel::updateFirmware);
        assertTrue(viewModel.isShowAlertDialog());
        assertFalse(viewModel.isShowFlashDialog());
        assertEquals(0, standIn.getMinorVersion());
    }

    @Test
    @Order(3)
    void firmwareIsFlashedAndTheSettingsAreReapplied() throws Exception {
        List<SLCModel> slcModels = app.part("slcModels");
        GeneralSettingsModel generalSettings = app.part("generalSettingsModel");
        runOnFx(() -> {
            // These changes are made before the flash so that the last wait can check they were
            // written into the device's flash after the update.
            slcModels.get(1).getSettings().setDimmLevel(12);
            generalSettings.setUvaLevel("6.5 V");
        });
        File firmware = image("ld5.blob", LightCockpitApp.majorRevisionDigit, 7);
        runOnFx(() -> viewModel.loadFile(firmware));
        assertEquals("v" + LightCockpitApp.majorRevisionDigit + ".7", viewModel.getFileVersion());
        assertTrue(viewModel.isUpdateButtonEnabled());

        runOnFx(viewModel::updateFirmware);
        waitFor("the update to finish", () -> model.getMessages().contains("Firmware update successful"));
        assertEquals(2.0, model.getFlashProgress());
        assertEquals(7, standIn.getMinorVersion());
        Label deviceVersion = (Label) app.lookup("#firmwareVersionOnDeviceLabel");
        waitFor("the new version on the Firmware screen",
                () -> deviceVersion.getText().equals("v" + LightCockpitApp.majorRevisionDigit + ".7"));
        // The general setting is expected as 65 for "6.5 V", matching the 75 read as "7.5 V" in
        // connect.
        waitFor("the re-applied settings in flash", () -> standIn.getFlashState().slcSettings[1][0] == 12
                && standIn.getFlashState().generalSettings[2] == 65);
    }

    private static File image(String name, int major, int minor) throws Exception {
        // The image is 10 bytes shorter than FLASH_SIZE, which makes it 110 bytes, so it fits the
        // device's flash.
        byte[] image = new byte[FLASH_SIZE - 10];
        for (int i = 0; i < image.length; i++) {
            // The product i * 7 wraps in the byte cast; it fills the image with varied content
            // that is the same on every run.
            image[i] = (byte) (i * 7);
        }
        System.arraycopy("BLOB".getBytes(), 0, image, 4, 4);
        // The major and minor revision bytes sit at offsets 52 and 56. loadFile is expected to
        // report them as the file version, for example "v" + major + ".7" for minor 7.
        image[52] = (byte) major;
        image[56] = (byte) minor;
        return Files.write(folder.resolve(name), image).toFile();
    }
}
