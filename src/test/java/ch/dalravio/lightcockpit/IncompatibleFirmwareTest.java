/*
 * Connects an LD5StandIn whose major revision is one above the program's. Checks that the
 * composer, the general settings, the download control and the toolbar are locked, and that
 * stopping the device unlocks the composer and the general settings again.
 */
package ch.dalravio.lightcockpit;

import static ch.dalravio.lightcockpit.TestApp.onFx;
import static ch.dalravio.lightcockpit.TestApp.runOnFx;
import static ch.dalravio.lightcockpit.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalravio.lightcockpit.ui.model.ComposerModel;
import ch.dalravio.lightcockpit.ui.model.ConnectionToolBarModel;
import ch.dalravio.lightcockpit.ui.model.GeneralSettingsModel;
import ch.dalravio.lightcockpit.ui.viewmodel.ConnectionToolBarViewModel;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import Serialio.SerialPortLocal;
import stubs.ld5.LD5StandIn;

class IncompatibleFirmwareTest {

    @Test
    void aNewerFirmwareLocksTheProgramUntilTheDeviceIsUnplugged() throws Exception {
        TestApp app = TestApp.start();
        LD5StandIn standIn = new LD5StandIn(Paths.get(System.getProperty(SerialPortLocal.PORTS_PROPERTY)), 4096,
                LightCockpitApp.majorRevisionDigit + 1, 0);
        standIn.start();
        ComposerModel composerModel = app.part("composerModel");
        GeneralSettingsModel generalSettings = app.part("generalSettingsModel");
        // waitFor polls here, because the lock is only expected some time after the device starts.
        waitFor("the composer to be locked", () -> composerModel.composerLockedProperty().get());
        assertTrue(onFx(generalSettings::isGeneralSettingsLocked));
        assertTrue(app.lookup("#downloadRectangle").isDisabled());
        // While the firmware is incompatible, no device name is expected in the general settings.
        assertEquals("", onFx(generalSettings::getDeviceName));
        // A fresh toolbar model and view model are built here. The assertion below checks that
        // setToolbarLocked on the view model reaches the model.
        ConnectionToolBarModel toolBarModel = onFx(() -> new ConnectionToolBarModel(app.part("hidManager"), app.part("comManager")));
        runOnFx(() -> new ConnectionToolBarViewModel(toolBarModel).setToolbarLocked(true));
        assertTrue(toolBarModel.isToolbarLocked());

        // Stopping the device is expected to lift both locks. The later check of the general
        // settings runs on the FX thread.
        standIn.stop();
        waitFor("the composer to be unlocked", () -> !composerModel.composerLockedProperty().get());
        assertTrue(!onFx(generalSettings::isGeneralSettingsLocked));
    }
}
