/*
 * Adapts a replaceable DoughnutModel for a chart view by binding four local properties to it. The
 * name and amplitude data follow the model one way, while the phase shift and the amplitude list
 * are bound both ways to the model's rotation and list properties. The current model is held in
 * its own property. Switching it through setModel detaches the old bindings before attaching the
 * new ones, and sendData delegates to whichever model is current.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.ui.model.DoughnutModel;

import de.saxsys.mvvmfx.ViewModel;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class DoughnutChartViewModel implements ViewModel {

    private final ListProperty<Double> amplitudeDataList = new SimpleListProperty<>();
    private final IntegerProperty phaseShift = new SimpleIntegerProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final ObjectProperty<List<Double>> amplitudeData = new SimpleObjectProperty<>();

    private final ObjectProperty<DoughnutModel> model = new SimpleObjectProperty<>();

    /**
     * The bindings are made before the model is stored; a null model throws from doBinding.
     */
    public DoughnutChartViewModel(DoughnutModel model) {
        doBinding(model);
        this.model.set(model);
    }


    public String getName() {
        return name.get();
    }

    /**
     * The name is bound one way from construction on, and JavaFX rejects set on a bound property
     * with a RuntimeException. The same holds for setAmplitudeData.
     */
    public void setName(String value) {
        name.set(value);
    }

    public StringProperty nameProperty() {
        return name;
    }


    public int getPhaseShift() {
        return phaseShift.get();
    }

    /**
     * The write passes through the bidirectional binding to the model's rotation property.
     */
    public void setPhaseShift(int value) {
        phaseShift.set(value);
    }

    public IntegerProperty phaseShiftProperty() {
        return phaseShift;
    }


    public ObservableList<Double> getAmplitudeDataList() {
        return amplitudeDataList.get();
    }

    public void setAmplitudeDataList(ObservableList<Double> value) {
        amplitudeDataList.set(value);
    }

    public ListProperty<Double> amplitudeDataListProperty() {
        return amplitudeDataList;
    }


    public List<Double> getAmplitudeData() {
        return amplitudeData.get();
    }

    public void setAmplitudeData(List<Double> value) {
        amplitudeData.set(value);
    }

    public ObjectProperty amplitudeDataProperty() {
        return amplitudeData;
    }


    public DoughnutModel getModel() {
        return model.get();
    }

    public void setModel(DoughnutModel value) {
        // Order matters: doUnbinding reads the old model from the property, so it must run before
        // model.set. A null value fails in doBinding after the old bindings are removed, which
        // leaves the old model stored but unbound.
        doUnbinding();
        doBinding(value);
        model.set(value);
    }

    public ObjectProperty modelProperty() {
        return model;
    }


    private void doBinding(DoughnutModel value) {
        name.bind(value.slcModelNameProperty());
        // bindBidirectional first copies the model's value into the local property, so phaseShift
        // takes the model's rotation and drops its own prior value.
        phaseShift.bindBidirectional(value.rotationProperty());
        amplitudeDataList.bindBidirectional(value.amplitudeDataListProperty());
        amplitudeData.bind(value.amplitudeDataProperty());
    }

    private void doUnbinding() {
        if (model.get() == null) {
            return;
        }
        amplitudeDataList.unbindBidirectional(this.getModel().amplitudeDataListProperty());
        amplitudeData.unbind();
        phaseShift.unbindBidirectional(this.getModel().rotationProperty());
        name.unbind();
    }

    public void sendData() {
     this.model.getValue().sendData();
    }
}
