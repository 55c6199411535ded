/*
 * Tracks whether edits have not yet been written to the device, and exposes connection, bootloader
 * and lock state for a toolbar. The connection and bootloader flags follow the comm manager
 * through bindings made in the constructor. Three notification topics each report the unflashed
 * state of one source. Every message stores that source's flag and recomputes the combined
 * unflashedModification property. writeModificationsToFlash broadcasts a write request and clears
 * the combined flag.
 */
package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.com.SerialCommManager;
import ch.dalravio.lightcockpit.com.UsbHidDeviceManager;

import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class ConnectionToolBarModel {

  /**
   * True while at least one of the three sources reports unflashed changes; it is recomputed by
   * verifyState and cleared by writeModificationsToFlash.
   */
  private final BooleanProperty unflashedModification = new SimpleBooleanProperty();

  private final BooleanProperty deviceConnected = new SimpleBooleanProperty();

  private final BooleanProperty bootloaderActive = new SimpleBooleanProperty();

  final private BooleanProperty toolbarLocked = new SimpleBooleanProperty(false);

  /**
   * Notification topic names; publishers are expected to send a Boolean as the first payload
   * element under these keys.
   */
  public static String UNFLASEHD_DOUGHNUT_MOD = "unflashedDoughnutModification";
  public static String UNFLASEHD_SLC_MOD = "unflashedSLCModification";
  public static String UNFLASEHD_GENERAL_SETTINGS_MOD = "unflashedGeneralSettings";

  /**
   * Last reported state for each source, kept so verifyState can combine them; only the
   * subscriptions write these.
   */
  private boolean unflashedDoughnutModification = false;
  private boolean unflashedSLCModification = false;
  private boolean unflashedGeneralSettings = false;

  private final NotificationCenter notificationCenter = MvvmFX.getNotificationCenter();

  private UsbHidDeviceManager usbHidDeviceManager = null;
  private SerialCommManager comManager = null;

  public ConnectionToolBarModel(final UsbHidDeviceManager usbHidDeviceManager,
      final SerialCommManager comManager) {
    this.usbHidDeviceManager = usbHidDeviceManager;
    this.comManager = comManager;
    // These bindings make both flags mirror the comm manager's open-port and bootloader state.
    this.deviceConnected.bind(comManager.comPortOpenProperty());
    this.bootloaderActive.bind(comManager.bootloaderActiveProperty());

    initNotificationConter();
  }

  public boolean isToolbarLocked() {
    return toolbarLocked.get();
  }

  public void setToolbarLocked(boolean value) {
    this.toolbarLocked.set(value);
  }

  public BooleanProperty toolbarLockedProperty() {
    return toolbarLocked;
  }


  public boolean isDeviceConnected() {
    return deviceConnected.get();
  }

  public void setDeviceConnected(boolean connected) {
    this.deviceConnected.set(connected);
  }

  public BooleanProperty deviceConnectedProperty() {
    return deviceConnected;
  }

  public boolean isUnflashedModification() {
    return unflashedModification.get();
  }

  public void setUnflashedModification(boolean value) {
    this.unflashedModification.set(value);
  }

  public BooleanProperty unflashedModificationProperty() {
    return unflashedModification;
  }

  public boolean isBootloaderActive() {
    return bootloaderActive.get();
  }

  public void setBootloaderActive(boolean value) {
    this.bootloaderActive.set(value);
  }

  public BooleanProperty bootloaderActiveProperty() {
    return bootloaderActive;
  }

  private void initNotificationConter() {

    // payload[0] is cast to Boolean, so a message with no payload or with another type throws
    // inside the handler.
    this.notificationCenter.subscribe(UNFLASEHD_DOUGHNUT_MOD, (key, payload) -> {
      this.unflashedDoughnutModification = (Boolean) payload[0];
      verifyState();
    });

    this.notificationCenter.subscribe(UNFLASEHD_SLC_MOD, (key, payload) -> {
      this.unflashedSLCModification = (Boolean) payload[0];
      verifyState();
    });

    this.notificationCenter.subscribe(UNFLASEHD_GENERAL_SETTINGS_MOD, (key, payload) -> {
      this.unflashedGeneralSettings = (Boolean) payload[0];
      verifyState();
    });

  }

  public void writeModificationsToFlash() {

    // A locked toolbar ignores the request. After publishing, only the combined flag is cleared
    // and the per-source flags keep their values. The next notification from any source therefore
    // recomputes the combined flag from them, so an earlier true can reappear.
    if (!this.isToolbarLocked()) {
      this.notificationCenter.publish("Write Modifications To Flash");
      this.unflashedModification.set(false);
    }

  }

  private void verifyState() {

    // Combines the three flags by OR: with doughnut false, SLC true and general false the result
    // is true; only all three false gives false.
    if (!unflashedDoughnutModification && !unflashedGeneralSettings && !unflashedSLCModification) {
      setUnflashedModification(false);
    } else {
      setUnflashedModification(true);
    }

  }



}
