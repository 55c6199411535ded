package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.com.SerialCommManager;
import ch.dalravio.lightcockpit.com.SerialCommTask;
import ch.dalravio.lightcockpit.com.UsbHidDeviceManager;

import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ViewModel of the light composer view
 */
public class ComposerModel {

  private final ReadOnlyObjectWrapper<LightCondition> activeLightCondition = new ReadOnlyObjectWrapper<>();
  private final ObjectProperty<DoughnutModel> mainDoughnutModel = new SimpleObjectProperty<>();
  private final BooleanProperty lightDriverConnected = new SimpleBooleanProperty();

  final private BooleanProperty composerLocked = new SimpleBooleanProperty(false);

  private PresetLibraryModel presetLibraryModel = null;

  private List<LightCondition> lightConditions = null;
  private LightConditionManager lightConditionManager = null;

  private UsbHidDeviceManager usbHidManager = null;
  private SerialCommManager comManager = null;

  private static final Logger logger = LogManager.getLogger(ComposerModel.class);
  

  public ComposerModel(
      final LightConditionManager lightConditionManager,
      final List<LightCondition> lightConditions,
      final UsbHidDeviceManager usbHidManager,
      final SerialCommManager comManager,
      final PresetLibraryModel presetLibraryModel) {

    this.lightConditions = lightConditions;
    this.usbHidManager = usbHidManager;
    this.comManager = comManager;
    this.presetLibraryModel = presetLibraryModel;
    this.lightConditionManager = lightConditionManager;

    // Bind to connection state
    this.lightDriverConnected.bind(usbHidManager.deviceConnectionProperty());

    // Kept bound to the manager and handed out only as a read-only view, so callers change the
    // active condition through setActiveLightCondition.
    activeLightCondition.bind(lightConditionManager.activeLightConditionProperty());

    // The listener is attached only after this, so the first activation is applied by a direct
    // call with no previous condition. Selecting index 0 requires lightConditions to be non-empty
    // in the manager.
    lightConditionManager.setActiveLightCondition(0);
    handleActiveLightConditionChange(null, lightConditionManager.getActiveLightCondition());

    lightConditionManager.activeLightConditionProperty()
        .addListener(new ChangeListener<LightCondition>() {

          @Override
          public void changed(final ObservableValue<? extends LightCondition> observable,
              final LightCondition oldValue, final LightCondition newValue) {
            // Every later change of the manager's active condition goes through the same handler,
            // which keeps exactly one condition flagged active.
            handleActiveLightConditionChange(oldValue, newValue);
          }

        });

  }

  public void setComposerLocked(boolean value) {
    this.composerLocked.set(value);
  }

  public BooleanProperty composerLockedProperty() {
    return composerLocked;
  }

  /**
   * @return Property to identify if light driver is connected
   */
  public BooleanProperty lightDriverConnectedProperty() {
    return this.lightDriverConnected;
  }

  /**
   * Handles processes needed to activate the given light condition
   * 
   * @param oldCondition Light condition which was active
   * @param newCondition Light condition which becomes active
   */
  private void handleActiveLightConditionChange(final LightCondition oldCondition,
      final LightCondition newCondition) {

    // newCondition must not be null, or this throws. The new condition is flagged before the old
    // one is cleared, so observers briefly see both flags as true.
    newCondition.activeProperty().setValue(true);

    // Null only on the first call, which comes from the constructor.
    if (oldCondition != null) {
      oldCondition.activeProperty().setValue(false);
    }

  }

  /**
   * @return The doughnut model which is currently active
   */
  public DoughnutModel getMainDoughnutModel() {
    return this.mainDoughnutModel.get();
  }

  /**
   * @return Property to identify the doughnut model which is currently active
   */
  public ObjectProperty<DoughnutModel> mainDoughnutModelProperty() {
    return this.mainDoughnutModel;
  }

  /**
   * @return Property to identify the light condition which is currently active
   */
  public ReadOnlyObjectProperty<LightCondition> activeLightConditionProperty() {
    return this.activeLightCondition.getReadOnlyProperty();
  }

  /**
   * Opens the preset library dialog
   */
  public void openPresetLibrary() {
    this.presetLibraryModel.setShowPresetLibrary(true);
  }

  /**
   * Changes the doughnut model which should be modified
   * 
   * @param model to set as active
   */
  public void setActiveDoughnutModel(DoughnutModel model) {
    // The model goes to the preset library model. The mainDoughnutModel property of this class is
    // left unchanged.
    this.presetLibraryModel.setActiveDoughnutModel(model);
  }

  /**
   * Queues the command to store all settings on the connected light driver
   */
  public void writeSLCSettings() {
    logger.debug("Store all settings on LD5");
    this.comManager.addTaskToJobQueue(
        new SerialCommTask(SerialCommManager.LD5Command.STORE_ALL_SETTINGS));
  }

  /**
   * Queues the command to read all settings from the connected light driver
   */
  public void readSLCSettings() {
    logger.debug("Read all settings from LD5");
    this.comManager.addTaskToJobQueue(
        new SerialCommTask(SerialCommManager.LD5Command.READ_ALL_DATA));
  }

  /**
   * Sets the active light condition
   * 
   * @param index Index of the light condition to activate
   */
  public void setActiveLightCondition(int index) {
    lightConditionManager.setActiveLightCondition(index);
  }

  /**
   * Propagates the source light condition to the target indexes
   * 
   * @param source Index of light condition which should be propagated
   * @param targets Indexes of the light conditions to which it should be propagated
   */
  public void propagateLightConditions(Optional<LightConditionIndex> source,
      ObservableList<LightConditionIndex> targets) {

    // An empty source or an empty target list does nothing, so the manager is only called with
    // something to propagate.
    if (source.isPresent() && !targets.isEmpty()) {
      lightConditionManager.propagateLightCondition(source.get(), targets);
    }

  }

}
