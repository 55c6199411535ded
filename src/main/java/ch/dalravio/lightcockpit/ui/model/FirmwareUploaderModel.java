/*
 * Backs a firmware upload view: it checks a chosen blob file's header and revision bytes, reads
 * the whole file and queues a flash task on the serial manager, and exposes progress, status
 * messages, USB connection state and the device's revision numbers as JavaFX properties. Before
 * flashing it captures the current light project as a snapshot. When a status notification reports
 * success, it queues opening the port and a firmware version query, reapplies the snapshot, then
 * queues storing all settings. setFirmware must be called before flashFirmware. Status and
 * progress reach the model only through the two notification subscriptions made in the
 * constructor.
 */
package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.LightCockpitApp;
import ch.dalravio.lightcockpit.com.SerialCommManager;
import ch.dalravio.lightcockpit.com.SerialCommTask;
import ch.dalravio.lightcockpit.com.UsbHidDeviceManager;
import ch.dalravio.lightcockpit.io.dto.DoughnutDTO;
import ch.dalravio.lightcockpit.io.dto.GeneralSettingsDTO;
import ch.dalravio.lightcockpit.io.dto.LightProjectDTO;
import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;

import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;
import de.saxsys.mvvmfx.utils.notifications.NotificationObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FirmwareUploaderModel {

    private UsbHidDeviceManager usbHidDeviceManager;
    private SerialCommManager serialCommManager = null;
    private File firmware = null;
    private final StringProperty majorRevisionNumberOnLD = new SimpleStringProperty("");
    private final StringProperty minorRevisionNumberOnLD = new SimpleStringProperty("");
    private final ListProperty<String> messages = new SimpleListProperty<>();
    private final ReadOnlyDoubleWrapper flashProgress = new ReadOnlyDoubleWrapper(0);
    /**
     * Bound to the USB manager's connection property in the constructor, so it only mirrors that
     * value; setting it directly while bound throws.
     */
    private final BooleanProperty usbDeviceConnected = new ReadOnlyBooleanWrapper(false);
    private final NotificationCenter notificationCenter = MvvmFX.getNotificationCenter();
    private LightConditionManager lightConditionManager = null;
    private GeneralSettingsModel generalSettingsModel = null;
    /**
     * Project state captured by flashFirmware and restored after a successful update; while it is
     * null, a success message restores nothing.
     */
    private LightProjectDTO snapshot = null;

    public FirmwareUploaderModel(UsbHidDeviceManager usbHidDeviceManager,
                                 SerialCommManager serialCommManager,
                                 LightConditionManager lightConditionManager,
                                 GeneralSettingsModel generalSettingsModel) {
        this.usbHidDeviceManager = usbHidDeviceManager;
        this.serialCommManager = serialCommManager;
        // The list property starts without a backing list, so give it one
        messages.set(FXCollections.observableArrayList());
        this.lightConditionManager = lightConditionManager;
        this.generalSettingsModel = generalSettingsModel;
        // usbHidDeviceManager must be non-null here, unlike serialCommManager, which is checked
        // below.
        this.usbDeviceConnected.bind(usbHidDeviceManager.deviceConnectionProperty());

        // Only clear the firmware major and minor revision numbers if serial connection is closed
        if (serialCommManager != null) {
            serialCommManager.comPortOpenProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    // A false value means the port has just closed; opening the port leaves the
                    // shown revision numbers untouched.
                    if (!newValue) {
                        // Defers the clearing to the JavaFX application thread, where properties
                        // shown by controls are meant to change.
                        Platform.runLater(
                                () -> {
                                    setMajorRevisionNumberOnLD("");
                                    setMinorRevisionNumberOnLD("");
                                }
                        );
                    }
                }
            });
        }

        // Add notification subscriptions
        notificationCenter.subscribe(SerialCommManager.FIRMWARE_UPDATE_STATUS, (key, payload) -> {
            // The message is appended right away in the callback, not on the FX thread, and
            // payload[0] must be a String or the cast throws.
            messages.add((String) payload[0]);

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // Restore only on this exact text. The queue order matters: the port is
                    // reopened and the version read before the snapshot is reapplied, and
                    // STORE_ALL_SETTINGS is queued last so the restored values get persisted.
                    if (((String) payload[0]).equals("Firmware update successful") && snapshot != null) {
                        if (serialCommManager != null) {
                            serialCommManager.addTaskToJobQueue(new SerialCommTask(SerialCommManager.LD5Command.OPEN_COM_PORT));
                            serialCommManager.addTaskToJobQueue(new SerialCommTask(SerialCommManager.LD5Command.GET_FIRMWARE_VERSION));
                            applySnapshotOfLightProject(snapshot);
                            serialCommManager.addTaskToJobQueue(new SerialCommTask(SerialCommManager.LD5Command.STORE_ALL_SETTINGS));
                        }
                    }
                }
            });
        });
        notificationCenter.subscribe(SerialCommManager.FIRMWARE_UPDATE_PROGRESS, new NotificationObserver() {
            @Override
            public void receivedNotification(String key, Object... payload) {
                // payload[0] must be a Double, and it is set directly in the callback rather than
                // through runLater.
                flashProgress.set((Double) payload[0]);
            }
        });
    }

    /**
     * Accepts the file only if bytes 4 to 7 are 'B','L','O','B'. A file too short to hold them
     * leaves the buffer partly or fully zero, so it returns false.
     */
    public boolean validateBlobFile(File file) throws FileNotFoundException, IOException {
        boolean isBlobHeaderValid = false;
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        raf.seek(4);
        byte[] readBuffer = new byte[4];
        raf.read(readBuffer, 0, 4);
        if (readBuffer[0] == 'B' && readBuffer[1] == 'L' && readBuffer[2] == 'O' && readBuffer[3] == 'B') {
            isBlobHeaderValid = true;
        }
        raf.close();
        return isBlobHeaderValid;
    }

    /**
     * Reads the single byte at offset 52; read returns -1 past the end of file, and masking turns
     * that into 255.
     */
    public int readMajorRevisionByteFromFile(File file) throws FileNotFoundException, IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        raf.seek(52);
        int readMajorRevision = raf.read();
        readMajorRevision &= 0xFF;
        raf.close();
        return readMajorRevision;
    }

    /**
     * Same as the major revision read, but at offset 56; a file shorter than 57 bytes gives 255.
     */
    public int readMinorRevisionByteFromFile(File file) throws FileNotFoundException, IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        raf.seek(56);
        int readMinorRevision = raf.read();
        readMinorRevision &= 0xFF;
        raf.close();
        return readMinorRevision;
    }

    /**
     * Sizes the array from the file length and fills it with one read call, returning the raw
     * bytes that flashFirmware sends.
     */
    public byte[] readBlobFile(File file) throws FileNotFoundException, IOException {
        FileInputStream fs = new FileInputStream(file);
        long fileByteSize = file.length();
        byte[] blobb = new byte[(int) fileByteSize];
        fs.read(blobb);
        fs.close();
        return blobb;
    }

    /**
     * Reads the file first, so an I/O failure leaves progress and the snapshot unchanged. The
     * snapshot is taken before the flash task is queued, so it holds the settings as they were
     * before the update.
     */
    public void flashFirmware() throws FileNotFoundException, IOException {
        byte[] readBlobFile = readBlobFile(firmware);
        flashProgress.set(0);
        snapshot = createSnapshotOfCurrentProject();
        serialCommManager.addTaskToJobQueue(new SerialCommTask(SerialCommManager.LD5Command.FLASH_FIRMWARE, readBlobFile));
    }

    public void setFirmware(File firmware) {
        this.firmware = firmware;
    }

    public String getMinorRevisionNumberOnLD() {
        return minorRevisionNumberOnLD.get();
    }

    public void setMinorRevisionNumberOnLD(String value) {
        minorRevisionNumberOnLD.set(value);
    }

    public StringProperty minorRevisionNumberOnLDProperty() {
        return minorRevisionNumberOnLD;
    }

    public boolean isUsbDeviceConnected() {
        return usbDeviceConnected.get();
    }

    public BooleanProperty usbDeviceConnectedProperty() {
        return usbDeviceConnected;
    }

    public String getMajorRevisionNumberOnLD() {
        return majorRevisionNumberOnLD.get();
    }

    public void setMajorRevisionNumberOnLD(String value) {
        majorRevisionNumberOnLD.set(value);
    }

    public StringProperty majorRevisionNumberOnLDProperty() {
        return majorRevisionNumberOnLD;
    }

    /**
     * Returns the list currently backing the property; if setMessages replaces it, later status
     * messages go into the new list.
     */
    public ObservableList<String> getMessages() {
        return messages.get();
    }

    public void setMessages(ObservableList<String> value) {
        messages.set(value);
    }

    public ListProperty<String> messagesProperty() {
        return messages;
    }

    public double getFlashProgress() {
        return flashProgress.get();
    }

    /**
     * Only this model can change progress; views get a read-only view of the wrapper.
     */
    public ReadOnlyDoubleProperty flashProgressProperty() {
        return flashProgress.getReadOnlyProperty();
    }

    /**
     * Compares only the major digits and returns 1 if the app's is higher, -1 if the firmware's is
     * higher, and 0 if they match; for example, app 3 with firmware 2 gives 1.
     */
    public int verifyFirmwareCompatibility(int majorRevisionDigitOfLightCockpit, int majorRevisionDigitOfFirmware) {
        if (majorRevisionDigitOfLightCockpit > majorRevisionDigitOfFirmware) {
            return 1;
        }
        if (majorRevisionDigitOfLightCockpit < majorRevisionDigitOfFirmware) {
            return -1;
        }
        // If 0 is returned all is OK, the firmware version is compatible
        return 0;
    }

    public int getMajorRevisionDigitFromLightCockpit() {
        return LightCockpitApp.majorRevisionDigit;
    }

    /**
     * Puts the managers' current DTOs and the app's revision digits into a new LightProjectDTO;
     * the lists are the ones the managers return.
     */
    public LightProjectDTO createSnapshotOfCurrentProject() {
        List<DoughnutDTO> doughnutDTOs = lightConditionManager.getListOfDoughnutDTOs();
        List<SLCSettingsDTO> slcSettingsDTOs = lightConditionManager.getListOfSLCSettingDTOs();
        GeneralSettingsDTO gsDTO = generalSettingsModel.getGeneralSettingsDTO();
        int majorVersionDigit = LightCockpitApp.majorRevisionDigit;
        int minorVersionDigit = LightCockpitApp.minorRevisionDigit;
        LightProjectDTO lightProjectDTO = new LightProjectDTO();
        lightProjectDTO.doughnutDTOs = doughnutDTOs;
        lightProjectDTO.slcSettingsDTOs = slcSettingsDTOs;
        lightProjectDTO.generalSettingsDTO = gsDTO;
        lightProjectDTO.majorVersionDigit = majorVersionDigit;
        lightProjectDTO.minorVersionDigit = minorVersionDigit;
        return lightProjectDTO;
    }

    /**
     * Applies doughnuts, then SLC settings, then general settings, and only then activates the
     * live preview of the active light condition, so the preview runs with the restored values.
     */
    public void applySnapshotOfLightProject(LightProjectDTO snapshot) {
        lightConditionManager.applyListOfDoughnutDTOs(snapshot.doughnutDTOs);
        lightConditionManager.applyListOfSLCSettingDTOs(snapshot.slcSettingsDTOs);
        generalSettingsModel.applyGeneralSettingsDTO(snapshot.generalSettingsDTO);
        lightConditionManager.getActiveLightCondition().activateLivePreview();
    }
}
