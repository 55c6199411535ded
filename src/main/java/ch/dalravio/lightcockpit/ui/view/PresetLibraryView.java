/*
 * Shows the presets of one category as a grid of tiles and lets the user add, edit, delete and
 * apply them through PresetLibraryViewModel. initialize binds the view's visibility, builds the
 * tiles for the active category, and then listens for category changes, which rebuild the tiles.
 * Each tile gets its own PresetViewModel. Selection listeners keep one tile selected and pass its
 * PresetModel to the library view model, and a double-click applies the preset and closes the
 * library. activeCategoryLabel is shared state: it marks which category label is highlighted, and
 * the hover handlers read it so that they leave that label alone. Add and edit open a JFXDialog
 * over stackPane and react to its save and cancel flags.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.db.PresetCategory;
import ch.dalravio.lightcockpit.db.SLCPreset;
import ch.dalravio.lightcockpit.ui.model.PresetModel;
import ch.dalravio.lightcockpit.ui.viewmodel.AddPresetViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.EditPresetViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.PresetLibraryViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.PresetViewModel;

import com.jfoenix.controls.JFXDialog;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.animation.FadeTransition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class PresetLibraryView implements FxmlView<PresetLibraryViewModel>, Initializable{

    @FXML
    private FontAwesomeIconView writeSettingsIcon2;
    @FXML
    private Rectangle rectangleAdd;
    @FXML
    private FontAwesomeIconView writeSettingsIcon1;
    @FXML
    private Rectangle rectangleEdit;
    @FXML
    private FontAwesomeIconView writeSettingsIcon;
    @FXML
    private Rectangle rectangleDelete;
    @FXML
    private Rectangle rectangleClose;
    @FXML
    private Label labelPresets;
    @FXML
    private Label labelUser;
    @FXML
    private TilePane tilePane;
    @FXML
    private StackPane stackPane;
    @FXML
    private Rectangle rectangleApply;
    @FXML
    private VBox root;

    @InjectViewModel
    private PresetLibraryViewModel viewModel;

    /**
     * Tile view models of the current category, added in the same order as their views in
     * tilePane. initPresets clears and refills this list, and the selection listeners use it to
     * deselect the other tiles.
     */
    private final ObservableList<PresetViewModel> activePresetsViewModels = FXCollections.observableArrayList();
    /**
     * Label of the current category. Setting it fires the listener in initialize, which recolors
     * both the new label and the old one.
     */
    private final ObjectProperty<Label> activeCategoryLabel = new SimpleObjectProperty<>();

    public Label getActiveCategoryLabel() {
        return activeCategoryLabel.get();
    }

    public void setActiveCategoryLabel(Label value) {
        activeCategoryLabel.set(value);
    }

    /**
     * Returns the property itself so that other code can listen to it or bind to it.
     */
    public ObjectProperty activeCategoryLabelProperty(){
        return activeCategoryLabel;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Bidirectional binding, so a change to showPresetLibrary on either side shows or hides
        // root.
        root.visibleProperty().bindBidirectional(viewModel.showPresetLibraryProperty());
        // The order matters here. initPresets sets activeCategoryLabel before the label listener
        // below is attached, so the old value is not recolored on this first set. initLabels then
        // reads that label, so it must run after initPresets.
        PresetCategory category = (PresetCategory) viewModel.activeCategorieProperty().get();
        initPresets(category);
        initLabels();

        activeCategoryLabel.addListener(new ChangeListener<Label>() {
            @Override
            public void changed(ObservableValue<? extends Label> observable, Label oldValue, Label newValue) {

                // The new label gets the active color and the previous one goes back to white.
                newValue.setTextFill(Color.web("#0054ac"));
                oldValue.setTextFill(Color.web("#FFFFFF"));

            }
        });

        // Switching the category rebuilds all tiles, and initPresets also moves
        // activeCategoryLabel.
        viewModel.activeCategorieProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                PresetCategory activeCategory = (PresetCategory)newValue;
                initPresets(activeCategory);
            }
        });

        viewModel.showPresetLibraryProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Fades in only when the library becomes visible. Hiding it has no animation.
                if (newValue)
                    fadeInNode(root);
            }
        });
    }

    @FXML
    private void addPreset(MouseEvent event) {
        // The add dialog edits a fresh, empty preset. On save, only its name, category and
        // description are copied into the library view model.
        PresetModel newPreset = new PresetModel(new SLCPreset());

        //init viewModel and view
        AddPresetViewModel addViewModel = new AddPresetViewModel(newPreset);
        // Loads the AddPresetView FXML and injects the view model created above instead of letting
        // the loader create one.
        ViewTuple<AddPresetView, AddPresetViewModel> viewTuple = FluentViewLoader.fxmlView(AddPresetView.class).viewModel(addViewModel).load();
        final Region view = (Region) viewTuple.getView();

        //show as dialog
        final JFXDialog dialog = new JFXDialog();
        // stackPane is the dialog container, so the dialog overlays the library.
        dialog.setDialogContainer(stackPane);
        dialog.setContent(view);
        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
        dialog.show();

        addViewModel.cancelPressedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue)
                    dialog.close();
            }
        });

        addViewModel.savePressedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    dialog.close();
                    // The three fields are set before addPreset() runs, and addPreset() itself
                    // takes no arguments.
                    viewModel.setAddedPresetName(newPreset.getName());
                    viewModel.setAddedPresetCategory(newPreset.getCategory());
                    viewModel.setAddedPresetDescription(newPreset.getDescription());
                    viewModel.addPreset();
                }
            }
        });


    }

    @FXML
    private void editPreset(MouseEvent event) {
        // Does nothing when no preset is selected. A preset whose category equals "Presets" is not
        // opened for editing either.
        if (viewModel.getSelectedPreset() != null && !viewModel.getSelectedPreset().getCategory().equals("Presets")) {
            //init viewModel and view
            EditPresetViewModel editViewModel = new EditPresetViewModel(viewModel.getSelectedPreset());
            ViewTuple<EditPresetView, EditPresetViewModel> viewTuple = FluentViewLoader.fxmlView(EditPresetView.class).viewModel(editViewModel).load();
            final Region view = (Region) viewTuple.getView();

            //show as dialog
            final JFXDialog dialog = new JFXDialog();
            dialog.setDialogContainer(stackPane);
            dialog.setContent(view);
            dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
            dialog.show();

            editViewModel.cancelPressedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue)
                        dialog.close();
                }
            });

            editViewModel.savePressedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                        dialog.close();
                        viewModel.updatePreset();
                    }
                }
            });
        }

    }

    @FXML
    private void deletePreset(MouseEvent event) {
        // Passes the request on without checking for a selection first.
        viewModel.deletePreset();
    }

    @FXML
    private void closeLibrary(MouseEvent event) {
        viewModel.closeLibrary();
    }

    /**
     * Requires activeCategoryLabel to be set already, because its first step recolors that label.
     * The enter, press and exit handlers change the color only when their label is not the active
     * one, so the active label keeps its highlight while hovered.
     */
    private void initLabels(){
        activeCategoryLabel.get().setTextFill(Color.web("#0054ac"));


        labelPresets.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                    if (!activeCategoryLabel.get().equals(labelPresets))
                        labelPresets.setTextFill(Color.web("#454545"));

            }
        });

        labelPresets.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!activeCategoryLabel.get().equals(labelPresets))
                    labelPresets.setTextFill(Color.web("#0062bb"));
            }
        });

        labelPresets.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!activeCategoryLabel.get().equals(labelPresets))
                    labelPresets.setTextFill(Color.web("#FFFFFF"));
            }
        });

        labelUser.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!activeCategoryLabel.get().equals(labelUser))
                    labelUser.setTextFill(Color.web("#454545"));
            }
        });

        labelUser.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!activeCategoryLabel.get().equals(labelUser))
                    labelUser.setTextFill(Color.web("#0062bb"));
            }
        });

        labelUser.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!activeCategoryLabel.get().equals(labelUser))
                    labelUser.setTextFill(Color.web("#FFFFFF"));
            }
        });
    }

    /**
     * Builds one PresetView per preset in the category and keeps both lists at the same index.
     * With an empty category the grid is simply cleared. The label is then chosen by name:
     * "Presets" selects labelPresets, and any other name selects labelUser.
     */
    private void initPresets(PresetCategory category) { //init for active category
        tilePane.getChildren().clear();
        activePresetsViewModels.clear();
        category.getPresets().forEach(preset -> {
            //init preset view and viewModel
            PresetViewModel presetViewModel = new PresetViewModel(preset);
            ViewTuple<PresetView, PresetViewModel> viewTuple = FluentViewLoader.fxmlView(PresetView.class).viewModel(presetViewModel).load();
            Parent presetView = viewTuple.getView();
            activePresetsViewModels.add(presetViewModel);
            tilePane.getChildren().add(presetView);
        });
        // Must follow the loop, because it attaches listeners only to the view models that are in
        // the list at this point.
        observePresetsForSelectionChange();
        fadeInNode(tilePane);

        if(category.getName().equals("Presets")) {
            activeCategoryLabel.set(labelPresets);
        }else{
            activeCategoryLabel.set(labelUser);
        }
    }

    /**
     * Two listeners per tile. Selecting a tile deselects every other tile and publishes the tile's
     * PresetModel. For example, with tiles A, B and C and A selected, clicking C sets C to true,
     * the filter yields A and B, A goes to false, B stays false, and C becomes the selected
     * preset. A change to false does nothing here.
     */
    private void observePresetsForSelectionChange() {
        activePresetsViewModels.forEach(presetViewModel -> {
            presetViewModel.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(newValue) {
                        // A filtered view of the current list without the newly selected tile,
                        // compared with equals.
                        FilteredList<PresetViewModel> filteredList = activePresetsViewModels.filtered(new Predicate<PresetViewModel>() {
                            @Override
                            public boolean test(PresetViewModel t) {
                                return !t.equals(presetViewModel);
                            }
                        });
                        //deselect all other presets
                        filteredList.forEach(filteredViewModel -> filteredViewModel.setSelected(false));
                        // This is set after the others are deselected, so their listeners, which
                        // ignore false, cannot overwrite it.
                        viewModel.setSelectedPreset(presetViewModel.getPresetModel());
                    }
                }
            });

            // A double-click selects, applies and closes in that order. resetDoubleClick clears
            // the flag so that the next double-click is again a change the listener sees.
            presetViewModel.doubleClickedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(newValue){
                        viewModel.setSelectedPreset(presetViewModel.getPresetModel());
                        viewModel.applyPreset();
                        viewModel.closeLibrary();
                        presetViewModel.resetDoubleClick();
                    }
                }
            });
        });
    }

    @FXML
    private void selectPresetCategory(MouseEvent event) {
       // Acts only when the active category is not already "Presets". If changeCategory() changes
       // activeCategorie, the listener in initialize rebuilds the tiles.
       PresetCategory activeCategory = (PresetCategory) viewModel.activeCategorieProperty().get();
       if(!activeCategory.getName().equals("Presets")) {
           activeCategoryLabel.set(labelPresets);
           viewModel.changeCategory();
       }
    }

    @FXML
    private void selectUserCategory(MouseEvent event) {
        PresetCategory activeCategory = (PresetCategory) viewModel.activeCategorieProperty().get();

        // Same check for "User". initPresets maps every name other than "Presets" to labelUser.
        if (!activeCategory.getName().equals("User")){
            activeCategoryLabel.set(labelUser);
            viewModel.changeCategory();
        }
    }

    @FXML
    private void applyPreset(MouseEvent event) {
        // Applies whatever preset the view model currently holds as selected, then closes the
        // library.
        viewModel.applyPreset();
        viewModel.closeLibrary();
    }

    /**
     * Opacity goes from 0.5 to 1.0 over 200 ms, so the node never starts fully transparent.
     */
    private void fadeInNode(Node node){
        FadeTransition fadeIn = new FadeTransition(Duration.millis(200), node);
        fadeIn.setFromValue(0.5);
        fadeIn.setToValue(1.0);
        fadeIn.play();
    }

    /**
     * Opacity goes from 1.0 to 0.0 over 200 ms.
     */
    private void fadeOutNode(Node node){
        FadeTransition fadeIn = new FadeTransition(Duration.millis(200), node);
        fadeIn.setFromValue(1.0);
        fadeIn.setToValue(0.0);
        fadeIn.play();
    }
}
