/*
 * Exposes a composer model's state as JavaFX properties for a view and keeps them in step. When
 * the model's active light condition changes, its doughnut models at indices 0 to 4 fill five slot
 * properties, and the main doughnut is chosen from the same slot it occupied before. The main
 * doughnut flows back to the model through a binding and a direct call. Each doughnut's name
 * drives a read-only label string through per-slot name listeners, which move from the old
 * doughnut to the new one. The slot label matching the main doughnut is hidden, while the lock
 * flag is shared both ways with the model.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.db.SLCPreset;
import ch.dalravio.lightcockpit.ui.model.ComposerModel;
import ch.dalravio.lightcockpit.ui.model.DoughnutModel;
import ch.dalravio.lightcockpit.ui.model.LightCondition;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Built once around a single ComposerModel; all wiring happens in the constructor, so the
 * listeners below live as long as this instance.
 */
public class ComposerViewModel implements ViewModel{

    /**
     * Mirrors the model's active light condition through a one-way binding and is read only by its
     * change listener, so the view cannot set it directly.
     */
    private final ObjectProperty<LightCondition> activeLightCondition;

    /**
     * Slots 1 to 5 hold the active condition's doughnut models at indices 0 to 4 respectively.
     */
    private final ObjectProperty<DoughnutModel> activeSLC1DoughnutModel;
    private final ObjectProperty<DoughnutModel> activeSLC2DoughnutModel;
    private final ObjectProperty<DoughnutModel> activeSLC3DoughnutModel;
    private final ObjectProperty<DoughnutModel> activeSLC4DoughnutModel;
    private final ObjectProperty<DoughnutModel> activeSLC5DoughnutModel;
    /**
     * Doughnut shown as the main one; when filled from a condition it is one of the five slot
     * doughnuts, and the model's own main doughnut property is bound to it.
     */
    private final ObjectProperty<DoughnutModel> mainDoughnutModel;

    private final BooleanProperty lightDriverConnected;
    /**
     * Shared with the model in both directions, so a change on either side appears on the other.
     */
    private final BooleanProperty composerLocked;


    /**
     * Label texts start as fixed slot names and switch to the doughnut names once doughnuts
     * arrive; read-only wrappers let only this class write them.
     */
    private final ReadOnlyStringWrapper mainSlcNameString;
    private final ReadOnlyStringWrapper slc1NameString;
    private final ReadOnlyStringWrapper slc2NameString;
    private final ReadOnlyStringWrapper slc3NameString;
    private final ReadOnlyStringWrapper slc4NameString;
    private final ReadOnlyStringWrapper slc5NameString;

    /**
     * Exactly one slot label is hidden, the one whose doughnut is currently main; slot 1 starts
     * hidden to match the first-slot default used when no main doughnut exists yet.
     */
    private final ReadOnlyBooleanWrapper slc1NameLabelVisibility;
    private final ReadOnlyBooleanWrapper slc2NameLabelVisibility;
    private final ReadOnlyBooleanWrapper slc3NameLabelVisibility;
    private final ReadOnlyBooleanWrapper slc4NameLabelVisibility;
    private final ReadOnlyBooleanWrapper slc5NameLabelVisibility;
    /**
     * Target of every delegating call and source of the condition, connection and lock bindings.
     */
    private ComposerModel composerModel = null;

    public ComposerViewModel(ComposerModel composerModel) {
        activeLightCondition = new SimpleObjectProperty<>();

        activeSLC1DoughnutModel = new SimpleObjectProperty<>();
        activeSLC2DoughnutModel = new SimpleObjectProperty<>();
        activeSLC3DoughnutModel = new SimpleObjectProperty<>();
        activeSLC4DoughnutModel = new SimpleObjectProperty<>();
        activeSLC5DoughnutModel = new SimpleObjectProperty<>();
        mainDoughnutModel = new SimpleObjectProperty<>();

        this.lightDriverConnected = new SimpleBooleanProperty();
        this.composerLocked = new SimpleBooleanProperty();

        mainSlcNameString = new ReadOnlyStringWrapper("SLC1");
        slc1NameString = new ReadOnlyStringWrapper("SLC1");
        slc2NameString = new ReadOnlyStringWrapper("SLC2");
        slc3NameString = new ReadOnlyStringWrapper("SLC3");
        slc4NameString = new ReadOnlyStringWrapper("SLC4");
        slc5NameString = new ReadOnlyStringWrapper("SLC5");

        slc1NameLabelVisibility = new ReadOnlyBooleanWrapper(false);
        slc2NameLabelVisibility = new ReadOnlyBooleanWrapper(true);
        slc3NameLabelVisibility = new ReadOnlyBooleanWrapper(true);
        slc4NameLabelVisibility = new ReadOnlyBooleanWrapper(true);
        slc5NameLabelVisibility = new ReadOnlyBooleanWrapper(true);

        this.composerModel = composerModel;

        // Runs whenever the main doughnut is replaced, updating the main label, the name listener,
        // the hidden slot label and the model's active doughnut in that order.
        mainDoughnutModel.addListener(new ChangeListener<DoughnutModel>() {
            @Override
            public void changed(ObservableValue<? extends DoughnutModel> observable, DoughnutModel oldValue, DoughnutModel newValue) {
                // A null main keeps the previous label text rather than clearing it.
                if(newValue != null) {
                    mainSlcNameString.setValue(newValue.getName());
                }
                // The listener is moved so only the current main doughnut's renames reach the main
                // label; a doughnut that is both main and a slot carries two separate listeners,
                // so a rename updates both strings.
                if(newValue != null) newValue.nameProperty().addListener(mainModelNameListener);
                if(oldValue != null) oldValue.nameProperty().removeListener(mainModelNameListener);

                // Example: a new main doughnut with slot name "SLC4" hides only the slot 4 label
                // and shows the other four; a name outside "SLC1" to "SLC5" matches no case and
                // leaves all five visibilities unchanged.
                if(newValue != null) {
                    switch (newValue.getSlcModelName()) {
                        case "SLC1":
                            slc1NameLabelVisibility.setValue(false);
                            slc2NameLabelVisibility.setValue(true);
                            slc3NameLabelVisibility.setValue(true);
                            slc4NameLabelVisibility.setValue(true);
                            slc5NameLabelVisibility.setValue(true);
                            break;
                        case "SLC2":
                            slc1NameLabelVisibility.setValue(true);
                            slc2NameLabelVisibility.setValue(false);
                            slc3NameLabelVisibility.setValue(true);
                            slc4NameLabelVisibility.setValue(true);
                            slc5NameLabelVisibility.setValue(true);
                            break;
                        case "SLC3":
                            slc1NameLabelVisibility.setValue(true);
                            slc2NameLabelVisibility.setValue(true);
                            slc3NameLabelVisibility.setValue(false);
                            slc4NameLabelVisibility.setValue(true);
                            slc5NameLabelVisibility.setValue(true);
                            break;
                        case "SLC4":
                            slc1NameLabelVisibility.setValue(true);
                            slc2NameLabelVisibility.setValue(true);
                            slc3NameLabelVisibility.setValue(true);
                            slc4NameLabelVisibility.setValue(false);
                            slc5NameLabelVisibility.setValue(true);
                            break;
                        case "SLC5":
                            slc1NameLabelVisibility.setValue(true);
                            slc2NameLabelVisibility.setValue(true);
                            slc3NameLabelVisibility.setValue(true);
                            slc4NameLabelVisibility.setValue(true);
                            slc5NameLabelVisibility.setValue(false);
                            break;
                    }
                };
                // Called even when newValue is null, so the model also learns that no doughnut is
                // active.
                composerModel.setActiveDoughnutModel(newValue);
            }
        });

        // Same pattern for each of the five slots: copy the new doughnut's name, then move this
        // slot's name listener from the old doughnut to the new one so later renames keep the
        // label current.
        activeSLC1DoughnutModel.addListener(new ChangeListener<DoughnutModel>() {
            @Override
            public void changed(ObservableValue<? extends DoughnutModel> observable, DoughnutModel oldValue, DoughnutModel newValue) {
                if(newValue != null) slc1NameString.setValue(newValue.getName());
                if(newValue != null) newValue.nameProperty().addListener(slc1ModelNameListener);
                if(oldValue != null) oldValue.nameProperty().removeListener(slc1ModelNameListener);
            }
        });

        activeSLC2DoughnutModel.addListener(new ChangeListener<DoughnutModel>() {
            @Override
            public void changed(ObservableValue<? extends DoughnutModel> observable, DoughnutModel oldValue, DoughnutModel newValue) {
                if(newValue != null) slc2NameString.setValue(newValue.getName());
                if(newValue != null) newValue.nameProperty().addListener(slc2ModelNameListener);
                if(oldValue != null) oldValue.nameProperty().removeListener(slc2ModelNameListener);
            }
        });

        activeSLC3DoughnutModel.addListener(new ChangeListener<DoughnutModel>() {
            @Override
            public void changed(ObservableValue<? extends DoughnutModel> observable, DoughnutModel oldValue, DoughnutModel newValue) {
                if(newValue != null) slc3NameString.setValue(newValue.getName());
                if(newValue != null) newValue.nameProperty().addListener(slc3ModelNameListener);
                if(oldValue != null) oldValue.nameProperty().removeListener(slc3ModelNameListener);
            }
        });

        activeSLC4DoughnutModel.addListener(new ChangeListener<DoughnutModel>() {
            @Override
            public void changed(ObservableValue<? extends DoughnutModel> observable, DoughnutModel oldValue, DoughnutModel newValue) {
                if(newValue != null) slc4NameString.setValue(newValue.getName());
                if(newValue != null) newValue.nameProperty().addListener(slc4ModelNameListener);
                if(oldValue != null) oldValue.nameProperty().removeListener(slc4ModelNameListener);
            }
        });

        activeSLC5DoughnutModel.addListener(new ChangeListener<DoughnutModel>() {
            @Override
            public void changed(ObservableValue<? extends DoughnutModel> observable, DoughnutModel oldValue, DoughnutModel newValue) {
                if(newValue != null) slc5NameString.setValue(newValue.getName());
                if(newValue != null) newValue.nameProperty().addListener(slc5ModelNameListener);
                if(oldValue != null) oldValue.nameProperty().removeListener(slc5ModelNameListener);
            }
        });

        // Redistributes the new condition's doughnut models; every branch calls
        // newCondition.getDoughnutModel, so the condition must be non-null whenever it changes.
        activeLightCondition.addListener(new ChangeListener<LightCondition>() {
            @Override
            public void changed(ObservableValue<? extends LightCondition> observable, LightCondition oldCondition, LightCondition newCondition) {
                // The current main doughnut's slot name decides which index the new main comes
                // from, so the main view stays on the same slot across condition changes.
                if(mainDoughnutModel.getValue()!= null) {
                    String nameOfCurrentMainDoughnut = mainDoughnutModel.getValue().getSlcModelName();
                    // Example: if the main doughnut was in slot "SLC3", the new main becomes
                    // newCondition.getDoughnutModel(2), the new condition's third doughnut.
                    switch(nameOfCurrentMainDoughnut) {
                        case "SLC1":
                            mainDoughnutModel.set(newCondition.getDoughnutModel(0));
                            break;
                        case "SLC2":
                            mainDoughnutModel.set(newCondition.getDoughnutModel(1));
                            break;
                        case "SLC3":
                            mainDoughnutModel.set(newCondition.getDoughnutModel(2));
                            break;
                        case "SLC4":
                            mainDoughnutModel.set(newCondition.getDoughnutModel(3));
                            break;
                        case "SLC5":
                            mainDoughnutModel.set(newCondition.getDoughnutModel(4));
                            break;
                        // An unrecognised slot name falls back to index 0, the first slot.
                        default:
                            mainDoughnutModel.set(newCondition.getDoughnutModel(0));
                            break;
                    }
                    // The main is set before the slots, so the main listener has already updated
                    // the visibilities and the model when the slot listeners run.
                    activeSLC1DoughnutModel.set(newCondition.getDoughnutModel(0));
                    activeSLC2DoughnutModel.set(newCondition.getDoughnutModel(1));
                    activeSLC3DoughnutModel.set(newCondition.getDoughnutModel(2));
                    activeSLC4DoughnutModel.set(newCondition.getDoughnutModel(3));
                    activeSLC5DoughnutModel.set(newCondition.getDoughnutModel(4));
                } else {
                    mainDoughnutModel.set(newCondition.getDoughnutModel(0));
                    activeSLC1DoughnutModel.set(newCondition.getDoughnutModel(0));
                    activeSLC2DoughnutModel.set(newCondition.getDoughnutModel(1));
                    activeSLC3DoughnutModel.set(newCondition.getDoughnutModel(2));
                    activeSLC4DoughnutModel.set(newCondition.getDoughnutModel(3));
                    activeSLC5DoughnutModel.set(newCondition.getDoughnutModel(4));
                }
            }
        });

        // Bound only after every listener is attached: if the model already holds a condition,
        // binding changes the value from null and the listener above fills all six doughnut
        // properties immediately.
        activeLightCondition.bind(composerModel.activeLightConditionProperty());
        // Binds the model's main doughnut property to this one, so the model property follows
        // every change here and cannot be set on its own while bound.
        composerModel.mainDoughnutModelProperty().bind(this.mainDoughnutModel);
        this.lightDriverConnected.bind(composerModel.lightDriverConnectedProperty());
        // Bidirectional binding first copies the model's current lock state into this property,
        // then syncs changes in both directions.
        this.composerLocked.bindBidirectional(composerModel.composerLockedProperty());
    }

    /**
     * Field initializers run before the constructor body, so this and the other name listeners
     * already exist when the constructor's doughnut listeners attach them.
     */
    private ChangeListener<String> mainModelNameListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            // Null names are ignored, so the label keeps its last text.
            if(newValue != null) {
                mainSlcNameString.setValue(newValue);
            }

        }
    };

    /**
     * Slot 1 to 5 name listeners each forward a non-null rename to their own slot label and are
     * attached only to the doughnut currently in that slot.
     */
    private ChangeListener<String> slc1ModelNameListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if(newValue != null) slc1NameString.setValue(newValue);
        }
    };

    private ChangeListener<String> slc2ModelNameListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if(newValue != null) slc2NameString.setValue(newValue);
        }
    };

    private ChangeListener<String> slc3ModelNameListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if(newValue != null) slc3NameString.setValue(newValue);
        }
    };

    private ChangeListener<String> slc4ModelNameListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if(newValue != null) slc4NameString.setValue(newValue);
        }
    };

    private ChangeListener<String> slc5ModelNameListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if(newValue != null) slc5NameString.setValue(newValue);
        }
    };

    /**
     * Copies a non-null preset's name into the main label; the slot variants below do the same for
     * their own labels.
     */
    private ChangeListener<SLCPreset> mainModelPresetListener = new ChangeListener<SLCPreset>() {
        @Override
        public void changed(ObservableValue<? extends SLCPreset> observable, SLCPreset oldValue, SLCPreset newValue) {
            if(newValue != null) {
                mainSlcNameString.setValue(newValue.getName());
            }
        }
    };

    /**
     * Slot 1 preset variant: writes a non-null preset's name to the slot 1 label.
     */
    private ChangeListener<SLCPreset> slc1ModelPresetListener = new ChangeListener<SLCPreset>() {
        @Override
        public void changed(ObservableValue<? extends SLCPreset> observable, SLCPreset oldValue, SLCPreset newValue) {
            if(newValue != null) {
                slc1NameString.setValue(newValue.getName());
            }
        }
    };

    private ChangeListener<SLCPreset> slc2ModelPresetListener = new ChangeListener<SLCPreset>() {
        @Override
        public void changed(ObservableValue<? extends SLCPreset> observable, SLCPreset oldValue, SLCPreset newValue) {
            if(newValue != null) {
                slc2NameString.setValue(newValue.getName());
            }
        }
    };

    private ChangeListener<SLCPreset> slc3ModelPresetListener = new ChangeListener<SLCPreset>() {
        @Override
        public void changed(ObservableValue<? extends SLCPreset> observable, SLCPreset oldValue, SLCPreset newValue) {
            if(newValue != null) {
                slc3NameString.setValue(newValue.getName());
            }
        }
    };


    private ChangeListener<SLCPreset> slc4ModelPresetListener = new ChangeListener<SLCPreset>() {
        @Override
        public void changed(ObservableValue<? extends SLCPreset> observable, SLCPreset oldValue, SLCPreset newValue) {
            if(newValue != null) {
                slc4NameString.setValue(newValue.getName());
            }
        }
    };

    private ChangeListener<SLCPreset> slc5ModelPresetListener = new ChangeListener<SLCPreset>() {
        @Override
        public void changed(ObservableValue<? extends SLCPreset> observable, SLCPreset oldValue, SLCPreset newValue) {
            if(newValue != null) {
                slc5NameString.setValue(newValue.getName());
            }
        }
    };

    public boolean isComposerLocked() {
        return composerLocked.get();
    }

    /**
     * Writable property; because of the bidirectional binding, writes here reach the model as
     * well.
     */
    public BooleanProperty composerLockedProperty() {
        return composerLocked;
    }

    public void setComposerLocked(boolean composerLocked) {
        this.composerLocked.set(composerLocked);
    }

    public DoughnutModel getMainDoughnutModel() {
        return mainDoughnutModel.get();
    }

    /**
     * Not bound itself, so the view may set it; any change propagates to the model through the
     * binding and the main listener.
     */
    public ObjectProperty mainDoughnutModelProperty() {
        return mainDoughnutModel;
    }

    /**
     * Replacing the main doughnut runs the main listener, which updates the main label, the hidden
     * slot label and the model's active doughnut.
     */
    public void setMainDoughnutModel(DoughnutModel mainDoughnutModel) {
        this.mainDoughnutModel.set(mainDoughnutModel);
    }

    /**
     * Returns the doughnut in slot 5, which the condition listener takes from index 4.
     */
    public DoughnutModel getActiveSLC5DoughtnutModel() {
        return activeSLC5DoughnutModel.get();
    }

    public ObjectProperty activeSLC5DoughnutModelProperty() {
        return activeSLC5DoughnutModel;
    }

    /**
     * Setting a slot only moves that slot's name listener and label; neither the model nor the
     * main doughnut changes.
     */
    public void setActiveSLC5DoughnutModel(DoughnutModel activeSLC5DoughnutModel) {
        this.activeSLC5DoughnutModel.set(activeSLC5DoughnutModel);
    }

    public DoughnutModel getActiveSLC4DoughnutModel() {
        return activeSLC4DoughnutModel.get();
    }

    public ObjectProperty activeSLC4DoughnutModelProperty() {
        return activeSLC4DoughnutModel;
    }

    /**
     * Slot 4 takes index 3 of the condition; the next condition change overwrites a value set
     * here.
     */
    public void setActiveSLC4DoughnutModel(DoughnutModel activeSLC4DoughnutModel) {
        this.activeSLC4DoughnutModel.set(activeSLC4DoughnutModel);
    }

    public DoughnutModel getActiveSLC3DoughnutModel() {
        return activeSLC3DoughnutModel.get();
    }

    public ObjectProperty activeSLC3DoughnutModelProperty() {
        return activeSLC3DoughnutModel;
    }

    /**
     * Slot 3 takes index 2 of the condition; setting it affects only the slot 3 label.
     */
    public void setActiveSLC3DoughnutModel(DoughnutModel activeSLC3DoughnutModel) {
        this.activeSLC3DoughnutModel.set(activeSLC3DoughnutModel);
    }

    public DoughnutModel getActiveSLC2DoughnutModel() {
        return activeSLC2DoughnutModel.get();
    }

    public ObjectProperty activeSLC2DoughnutModelProperty() {
        return activeSLC2DoughnutModel;
    }

    /**
     * Slot 2 takes index 1 of the condition; setting it affects only the slot 2 label.
     */
    public void setActiveSLC2DoughnutModel(DoughnutModel activeSLC2DoughnutModel) {
        this.activeSLC2DoughnutModel.set(activeSLC2DoughnutModel);
    }

    public DoughnutModel getActiveSLC1DoughnutModel() {
        return activeSLC1DoughnutModel.get();
    }

    public ObjectProperty activeSLC1DoughnutModelProperty() {
        return activeSLC1DoughnutModel;
    }

    /**
     * Slot 1 takes index 0, which is also the main doughnut whenever no main exists or the main's
     * slot name is unrecognised.
     */
    public void setActiveSLC1DoughnutModel(DoughnutModel activeSLC1DoughnutModel) {
        this.activeSLC1DoughnutModel.set(activeSLC1DoughnutModel);
    }

    /**
     * Reflects the model's connection state through the one-way binding made in the constructor.
     */
    public boolean isLightDriverConnected() {
        return lightDriverConnected.get();
    }

    /**
     * The property is bound one-way in the constructor, and JavaFX rejects set on a bound property
     * with a RuntimeException.
     */
    public void setLightDriverConnected(boolean lightDriverConnected) {
        this.lightDriverConnected.set(lightDriverConnected);
    }

    public BooleanProperty lightDriverConnectedProperty() {
        return lightDriverConnected;
    }

    /**
     * Delegates to the model, which owns the actual transfer; this class keeps no state about it.
     */
    public void writeSLCSettings() {
        composerModel.writeSLCSettings();
    }

    /**
     * Delegates to the model; results return to the view only through the bound or listened-to
     * properties.
     */
    public void readSLCSettings() {
        composerModel.readSLCSettings();
    }

    /**
     * Delegates directly to the model; this class keeps no state for it.
     */
    public void openPresetLibrary() {
        composerModel.openPresetLibrary();
    }

    /**
     * Selects a condition by index in the model; the new condition returns here through the
     * activeLightCondition binding and redistributes all doughnuts.
     */
    public void setActiveLightCondition(int lightConditionIndex) {
        this.composerModel.setActiveLightCondition(lightConditionIndex);
    }

    public String getMainSlcNameString() {
        return mainSlcNameString.get();
    }

    /**
     * Exposes only the read-only view, so bound labels can observe but never write the name.
     */
    public ReadOnlyStringProperty mainSlcNameStringProperty() {
        return mainSlcNameString.getReadOnlyProperty();
    }

    public String getSlc1NameString() {
        return slc1NameString.get();
    }

    /**
     * Read-only view of the slot 1 label, updated by slot changes and renames of the slot 1
     * doughnut.
     */
    public ReadOnlyStringProperty slc1NameStringProperty() {
        return slc1NameString.getReadOnlyProperty();
    }

    public String getSlc2NameString() {
        return slc2NameString.get();
    }

    public ReadOnlyStringProperty slc2NameStringProperty() {
        return slc2NameString.getReadOnlyProperty();
    }

    public String getSlc3NameString() {
        return slc3NameString.get();
    }

    public ReadOnlyStringProperty slc3NameStringProperty() {
        return slc3NameString.getReadOnlyProperty();
    }

    public String getSlc4NameString() {
        return slc4NameString.get();
    }

    public ReadOnlyStringProperty slc4NameStringProperty() {
        return slc4NameString.getReadOnlyProperty();
    }

    public String getSlc5NameString() {
        return slc5NameString.get();
    }

    public ReadOnlyStringProperty slc5NameStringProperty() {
        return slc5NameString.getReadOnlyProperty();
    }

    /**
     * True when the slot 1 label should show, which is whenever slot 1 is not the main slot.
     */
    public boolean isSlc1NameLabelVisibility() {
        return slc1NameLabelVisibility.get();
    }

    /**
     * Read-only so that only the main doughnut listener decides which slot label is hidden.
     */
    public ReadOnlyBooleanProperty slc1NameLabelVisibilityProperty() {
        return slc1NameLabelVisibility.getReadOnlyProperty();
    }

    public boolean isSlc2NameLabelVisibility() {
        return slc2NameLabelVisibility.get();
    }

    public ReadOnlyBooleanProperty slc2NameLabelVisibilityProperty() {
        return slc2NameLabelVisibility.getReadOnlyProperty();
    }

    public boolean isSlc3NameLabelVisibility() {
        return slc3NameLabelVisibility.get();
    }

    public ReadOnlyBooleanProperty slc3NameLabelVisibilityProperty() {
        return slc3NameLabelVisibility.getReadOnlyProperty();
    }

    public boolean isSlc4NameLabelVisibility() {
        return slc4NameLabelVisibility.get();
    }

    public ReadOnlyBooleanProperty slc4NameLabelVisibilityProperty() {
        return slc4NameLabelVisibility.getReadOnlyProperty();
    }

    public boolean isSlc5NameLabelVisibility() {
        return slc5NameLabelVisibility.get();
    }

    /**
     * Read-only view of the slot 5 label visibility, false only while the main doughnut's slot
     * name is "SLC5".
     */
    public ReadOnlyBooleanProperty slc5NameLabelVisibilityProperty() {
        return slc5NameLabelVisibility.getReadOnlyProperty();
    }
}
