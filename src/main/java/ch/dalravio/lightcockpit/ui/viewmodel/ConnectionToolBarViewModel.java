/*
 * Mirrors four boolean states of a ConnectionToolBarModel for a toolbar view and forwards the
 * flash-write command to it. The connection, bootloader and unflashed-change flags flow one way
 * from the model into wrappers, and only their read-only views are exposed. The lock flag is bound
 * both ways, so a change on either side reaches the other. The model is fixed at construction,
 * where all four bindings are made.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.ui.model.ConnectionToolBarModel;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

public class ConnectionToolBarViewModel implements ViewModel {

    private final ReadOnlyBooleanWrapper unflashedModification = new ReadOnlyBooleanWrapper();

    private final ReadOnlyBooleanWrapper deviceConnected = new ReadOnlyBooleanWrapper();

    private final ReadOnlyBooleanWrapper bootloaderActive = new ReadOnlyBooleanWrapper();

    private final ReadOnlyBooleanWrapper toolbarLocked = new ReadOnlyBooleanWrapper();

    private ConnectionToolBarModel model = null;

    /**
     * The model must be non-null, because the first bind dereferences it. Binding bidirectionally
     * copies the model's current lock value into toolbarLocked.
     */
    public ConnectionToolBarViewModel(ConnectionToolBarModel model) {
        this.model = model;
        this.unflashedModification.bind(this.model.unflashedModificationProperty());
        this.deviceConnected.bind(this.model.deviceConnectedProperty());
        this.bootloaderActive.bind(this.model.bootloaderActiveProperty());
        this.toolbarLocked.bindBidirectional(this.model.toolbarLockedProperty());
    }

    public boolean isToolbarLocked() {
        return this.toolbarLocked.get();
    }

    /**
     * The bidirectional binding carries this write through to the model's toolbarLockedProperty.
     */
    public void setToolbarLocked(boolean value) {
        this.toolbarLocked.set(value);
    }

    /**
     * Returns the writable wrapper itself, unlike the other property accessors, so writes made
     * through it also reach the model.
     */
    public ReadOnlyBooleanWrapper toolbarLockedProperty() {
        return this.toolbarLocked;
    }

    public boolean isDeviceConnected() {
        return deviceConnected.get();
    }

    public ReadOnlyBooleanProperty deviceConnectedProperty() {
        return deviceConnected.getReadOnlyProperty();
    }

    public boolean isUnflashedModification() {
        return unflashedModification.get();
    }

    public ReadOnlyBooleanProperty unflashedModificationProperty() {
        return unflashedModification.getReadOnlyProperty();
    }

    public void writeModificationsToFlash() {
        this.model.writeModificationsToFlash();
    }

    public boolean isBootloaderActive() {
        return bootloaderActive.get();
    }

    public ReadOnlyBooleanProperty bootloaderActiveProperty() {
        return bootloaderActive.getReadOnlyProperty();
    }

}
