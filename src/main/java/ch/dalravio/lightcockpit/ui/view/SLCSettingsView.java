/*
 * Connects the settings controls to SLCSettingsViewModel. Toggle states, the slider and the combo
 * box value are bound both ways, while the toggle texts and the disabled states are bound one way
 * from the view model. A change to the view model's alert flag is forwarded as a
 * notification-center message. The combo box is filled with eight current values in steps of 70
 * mA.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.viewmodel.SLCSettingsViewModel;

import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXSlider;
import com.jfoenix.controls.JFXToggleButton;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.StackPane;

public class SLCSettingsView implements FxmlView<SLCSettingsViewModel>, Initializable {


    @FXML
    private JFXToggleButton plugAndPlayToggel;
    @FXML
    private ComboBox<String> aMeanComboBox;
    @FXML
    private JFXSlider dimmLevelSlider;
    @FXML
    private StackPane stackPane;
    @FXML
    private JFXToggleButton mltToggle;
    @FXML
    private JFXDialog alertDialog;

    @InjectViewModel
    private SLCSettingsViewModel settingsViewModel;

    private NotificationCenter notificationCenter;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        plugAndPlayToggel.selectedProperty().bindBidirectional(settingsViewModel.plugAndPlayToggleOnProperty());
        plugAndPlayToggel.textProperty().bind(settingsViewModel.plugAndPlayToggleTextProperty());

        mltToggle.selectedProperty().bindBidirectional(settingsViewModel.maximumLighTrackerToggleOnProperty());
        mltToggle.textProperty().bind(settingsViewModel.maximumLightTrackerToggleTextProperty());
        // not() inverts the flag, so the toggle is disabled whenever the view model reports it as
        // not enabled.
        mltToggle.disableProperty().bind(settingsViewModel.maximumLightTrackerToggleEnabledProperty().not());

        dimmLevelSlider.valueProperty().bindBidirectional(settingsViewModel.dimmLevelValueProperty());

        // The combo items are strings such as "140 mA", so the bound property holds that text form
        // rather than a number.
        aMeanComboBox.valueProperty().bindBidirectional(settingsViewModel.averageCurrentProperty());
        aMeanComboBox.disableProperty().bind(settingsViewModel.comboBoxEnabledProperty().not());

        initListeners();
        initAverageCurrentComboBox();
        notificationCenter = MvvmFX.getNotificationCenter();

    }

    private void initListeners() {
        // Each change publishes one of two message names. Subscribers must use exactly these
        // strings to receive them.
        settingsViewModel.showAlertDialogProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue){
                    notificationCenter.publish("Show Alert Dialog");
                }else{
                    notificationCenter.publish("Close Alert Dialog");
                }
            }
        });
    }

    /**
     * Builds the labels 70 mA through 560 mA, one for each multiplier from 1 to 8.
     */
    private void initAverageCurrentComboBox(){
        ArrayList<Integer> values = new ArrayList<Integer>();
        values.add(1);
        values.add(2);
        values.add(3);
        values.add(4);
        values.add(5);
        values.add(6);
        values.add(7);
        values.add(8);

        ArrayList<String> stringValues = new ArrayList<String>();

        // each step is 70 mA
        values.forEach(value -> {
            // Multiplication binds tighter than concatenation, so 3 yields "210 mA" and not "370
            // mA".
            stringValues.add(""+value*70+" mA");
        });

        // Wraps stringValues as an ObservableList for the combo box.
        ObservableList<String> observableList = FXCollections.observableList(stringValues);

        aMeanComboBox.setItems(observableList);
    }

}
