/*
 * Exposes serial light controller settings to a view, mirroring four model properties through
 * bidirectional bindings and deriving UI state from the plug-and-play toggle. Two enabled flags
 * are bound to that toggle or its inverse. Listeners keep the On/Off labels and the alert flag in
 * step with the toggles. Switching plug-and-play off also forces maximum light tracking off, and
 * that change reaches the model through the binding. setSLCSettingsModel moves every binding from
 * the current model to a new one, so the model field must always be the one the properties are
 * bound to.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.ui.model.SLCSettingsModel;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SLCSettingsViewModel implements ViewModel
{
    /**
     * plugAndPlayToggleOn is the controlling value: the combo box flag, the tracker enabled flag,
     * the plug-and-play label and showAlertDialog all follow it.
     */
    private final BooleanProperty plugAndPlayToggleOn = new SimpleBooleanProperty();
    private final BooleanProperty maximumLighTrackerToggleOn = new SimpleBooleanProperty();
    private final BooleanProperty maximumLightTrackerToggleEnabled = new SimpleBooleanProperty();
    private final DoubleProperty dimmLevelValue = new SimpleDoubleProperty();
    private final StringProperty averageCurrent = new SimpleStringProperty();
    /**
     * comboBoxEnabled and maximumLightTrackerToggleEnabled are read-only in practice: while bound,
     * calling set on them throws a RuntimeException in JavaFX.
     */
    private final BooleanProperty comboBoxEnabled = new SimpleBooleanProperty();
    private final BooleanProperty showAlertDialog = new SimpleBooleanProperty();
    
    /**
     * The labels start from these fixed strings, and the listeners below change them only when a
     * toggle value changes.
     */
    private final ReadOnlyStringWrapper dimmLevelToggleText = new ReadOnlyStringWrapper("Off");
    private final ReadOnlyStringWrapper plugAndPlayToggleText = new ReadOnlyStringWrapper("On");
    private final ReadOnlyStringWrapper maximumLightTrackerToggleText = new ReadOnlyStringWrapper("On");

    private SLCSettingsModel model = null;

    public SLCSettingsViewModel(SLCSettingsModel model)
    {
        this.model = model;

        // The bindings are made before the listeners are added, so copying the model's initial
        // values does not run the listener logic.
        plugAndPlayToggleOn.bindBidirectional(model.plugAndPlayProperty());
        maximumLighTrackerToggleOn.bindBidirectional(model.maximumLighTrackingProperty());
        dimmLevelValue.bindBidirectional(model.dimmLevelProperty());
        averageCurrent.bindBidirectional(model.meanValueProperty());
        // Example: plug-and-play true gives comboBoxEnabled false and
        // maximumLightTrackerToggleEnabled true; false gives the reverse.
        comboBoxEnabled.bind(plugAndPlayToggleOn.not());
        maximumLightTrackerToggleEnabled.bind(plugAndPlayToggleOn);

        // Turning off clears maximum tracking, which writes through to the model and makes the
        // second listener set its label to Off, then raises the alert. Turning on hides the alert
        // but leaves maximum tracking off.
        plugAndPlayToggleOn.addListener(((observable, oldValue, newValue) -> {
            if(!newValue){
                maximumLighTrackerToggleOn.set(false);
                plugAndPlayToggleText.set("Off");
                showAlertDialog.set(true);
            } else {
                showAlertDialog.set(false);
                plugAndPlayToggleText.set("On");
            }
        }));

        // The label follows the value whether it changes from the view, from the model, or from
        // the plug-and-play listener above.
        maximumLighTrackerToggleOn.addListener(((observable, oldValue, newValue) -> {
            if(newValue){
                maximumLightTrackerToggleText.set("On");
            }else{
                maximumLightTrackerToggleText.set("Off");
            }
        }));
    }

    public String getMaximumLightTrackerToggleText()
    {
        return maximumLightTrackerToggleText.get();
    }

    public ReadOnlyStringProperty maximumLightTrackerToggleTextProperty()
    {
        return maximumLightTrackerToggleText.getReadOnlyProperty();
    }

    public String getPlugAndPlayToggleText()
    {
        return plugAndPlayToggleText.get();
    }

    public ReadOnlyStringProperty plugAndPlayToggleTextProperty()
    {
        return plugAndPlayToggleText.getReadOnlyProperty();
    }

    public String getDimmLevelToggleText()
    {
        return dimmLevelToggleText.get();
    }

    public ReadOnlyStringProperty dimmLevelToggleTextProperty()
    {
        return dimmLevelToggleText.getReadOnlyProperty();
    }

    public double getDimmLevelValue()
    {
        return dimmLevelValue.get();
    }

    public void setDimmLevelValue(double value)
    {
        dimmLevelValue.set(value);
    }

    public DoubleProperty dimmLevelValueProperty()
    {
        return dimmLevelValue;
    }

    public boolean isPlugAndPlayToggleOn()
    {
        return plugAndPlayToggleOn.get();
    }

    public void setPlugAndPlayToggleOn(boolean value)
    {
        plugAndPlayToggleOn.set(value);
    }

    public BooleanProperty plugAndPlayToggleOnProperty()
    {
        return plugAndPlayToggleOn;
    }

    public boolean isMaximumLighTrackerToggleOn()
    {
        return maximumLighTrackerToggleOn.get();
    }

    public void setMaximumLighTrackerToggleOn(boolean value)
    {
        maximumLighTrackerToggleOn.set(value);
    }

    public BooleanProperty maximumLighTrackerToggleOnProperty()
    {
        return maximumLighTrackerToggleOn;
    }

    public String getAverageCurrent()
    {
        return averageCurrent.get();
    }

    public void setAverageCurrent(String value)
    {
        averageCurrent.set(value);
    }

    public StringProperty averageCurrentProperty()
    {
        return averageCurrent;
    }

    public boolean isShowAlertDialog()
    {
        return showAlertDialog.get();
    }

    public void setShowAlertDialog(boolean value)
    {
        showAlertDialog.set(value);
    }

    public BooleanProperty showAlertDialogProperty()
    {
        return showAlertDialog;
    }

    public boolean isComboBoxEnabled()
    {
        return comboBoxEnabled.get();
    }

    public void setComboBoxEnabled(boolean value)
    {
        comboBoxEnabled.set(value);
    }

    public BooleanProperty comboBoxEnabledProperty()
    {
        return comboBoxEnabled;
    }

    public boolean isMaximumLightTrackerToggleEnabled()
    {
        return maximumLightTrackerToggleEnabled.get();
    }

    public void setMaximumLightTrackerToggleEnabled(boolean value)
    {
        maximumLightTrackerToggleEnabled.set(value);
    }

    public BooleanProperty maximumLightTrackerToggleEnabledProperty()
    {
        return maximumLightTrackerToggleEnabled;
    }

    /**
     * Unbinding has to run while the field still holds the old model, because unbindBidirectional
     * needs the same property instances that were bound. Rebinding then copies the new model's
     * values in, which can fire the listeners: a new model with plug-and-play false raises the
     * alert.
     */
    public void setSLCSettingsModel(SLCSettingsModel model)
    {
        doUnbinding();
        this.model = model;
        doBinding();
    }

    /**
     * After unbind, the two derived flags keep their last computed values until doBinding binds
     * them again.
     */
    private void doUnbinding()
    {
        plugAndPlayToggleOn.unbindBidirectional(model.plugAndPlayProperty());
        maximumLighTrackerToggleOn.unbindBidirectional(model.maximumLighTrackingProperty());
        dimmLevelValue.unbindBidirectional(model.dimmLevelProperty());
        averageCurrent.unbindBidirectional(model.meanValueProperty());
        comboBoxEnabled.unbind();
        maximumLightTrackerToggleEnabled.unbind();
    }

    /**
     * Sets up the same bindings as the constructor against whatever model is in the field now.
     */
    private void doBinding()
    {
        plugAndPlayToggleOn.bindBidirectional(model.plugAndPlayProperty());
        maximumLighTrackerToggleOn.bindBidirectional(model.maximumLighTrackingProperty());
        dimmLevelValue.bindBidirectional(model.dimmLevelProperty());
        averageCurrent.bindBidirectional(model.meanValueProperty());
        comboBoxEnabled.bind(plugAndPlayToggleOn.not());
        maximumLightTrackerToggleEnabled.bind(plugAndPlayToggleOn);
    }
}
