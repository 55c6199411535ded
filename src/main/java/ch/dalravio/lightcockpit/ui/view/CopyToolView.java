/*
 * Binds five source and five target rectangles to a copy-tool view model, so the view model can
 * choose which light condition to copy from and which to copy to. Each rectangle's fill follows a
 * colour property of the view model, and its mouse events are forwarded as hover, press, exit and
 * click calls. Changes to the selected source and to the list of selected targets come back
 * through listeners, which call the matching selected or deselected handler. The view keeps no
 * state of its own beyond the injected controls and view model.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.model.LightConditionIndex;
import ch.dalravio.lightcockpit.ui.viewmodel.CopyToolViewModel;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.shape.Rectangle;

public class CopyToolView implements FxmlView<CopyToolViewModel>, Initializable {
    /**
     * Source selectors, one for each light condition; rectangle N is wired to index N in
     * initialize.
     */
    @FXML private Rectangle sourceNavigationRectangleLightCondition1;
    @FXML private Rectangle sourceNavigationRectangleLightCondition2;
    @FXML private Rectangle sourceNavigationRectangleLightCondition3;
    @FXML private Rectangle sourceNavigationRectangleLightCondition4;
    @FXML private Rectangle sourceNavigationRectangleLightCondition5;

    /**
     * Target selectors, numbered and wired the same way as the source ones.
     */
    @FXML private Rectangle targetNavigationRectangleLightCondition1;
    @FXML private Rectangle targetNavigationRectangleLightCondition2;
    @FXML private Rectangle targetNavigationRectangleLightCondition3;
    @FXML private Rectangle targetNavigationRectangleLightCondition4;
    @FXML private Rectangle targetNavigationRectangleLightCondition5;

    /**
     * Injected by mvvmFX before initialize runs, so every helper below may use it.
     */
    @InjectViewModel
    private CopyToolViewModel viewModel;

    @FXML
    void propagate(ActionEvent event) {
        viewModel.propagate();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Fills are bound first, then listeners are added, then the startup state is applied, and
        // only then are mouse handlers attached.
        initBindings();
        initListeners();
        // Runs after the source listener is registered but does not change the property, so that
        // listener is not triggered by it.
        initUIElements();
        // Mapping is fixed and one to one: rectangle 1 to ONE up to rectangle 5 to FIVE.
        addEventHandlingToSourceSelector(sourceNavigationRectangleLightCondition1, LightConditionIndex.ONE);
        addEventHandlingToSourceSelector(sourceNavigationRectangleLightCondition2, LightConditionIndex.TWO);
        addEventHandlingToSourceSelector(sourceNavigationRectangleLightCondition3, LightConditionIndex.THREE);
        addEventHandlingToSourceSelector(sourceNavigationRectangleLightCondition4, LightConditionIndex.FOUR);
        addEventHandlingToSourceSelector(sourceNavigationRectangleLightCondition5, LightConditionIndex.FIVE);

        addEventHandlingToTargetSelector(targetNavigationRectangleLightCondition1, LightConditionIndex.ONE);
        addEventHandlingToTargetSelector(targetNavigationRectangleLightCondition2, LightConditionIndex.TWO);
        addEventHandlingToTargetSelector(targetNavigationRectangleLightCondition3, LightConditionIndex.THREE);
        addEventHandlingToTargetSelector(targetNavigationRectangleLightCondition4, LightConditionIndex.FOUR);
        addEventHandlingToTargetSelector(targetNavigationRectangleLightCondition5, LightConditionIndex.FIVE);
    }

    private void initUIElements() {
        // If a source is already selected when the view opens, its index is passed to
        // handleSourceSelectorDeselected; with no source selected nothing is called.
        if(viewModel.getSelectedSourceLightCondition().isPresent()) {
            viewModel.handleSourceSelectorDeselected(viewModel.getSelectedSourceLightCondition().get());
        }
    }

    /**
     * Every handler does nothing when no source is selected or when this rectangle is the current
     * source. For example, with TWO selected, entering rectangle 2 does nothing, while entering
     * rectangle 4 calls mouseEnteredOnSourceSelector(FOUR).
     */
    private void addEventHandlingToSourceSelector(Rectangle rectangle, LightConditionIndex index) {
        rectangle.setOnMouseEntered(event -> {
            if (viewModel.getSelectedSourceLightCondition().isPresent() && !viewModel.getSelectedSourceLightCondition().get().equals(index)) {
                viewModel.mouseEnteredOnSourceSelector(index);
            }
        });

        rectangle.setOnMousePressed(event -> {
            if (viewModel.getSelectedSourceLightCondition().isPresent() && !viewModel.getSelectedSourceLightCondition().get().equals(index)) {
                viewModel.mousePressedOnSourceSelector(index);
            }
        });
        rectangle.setOnMouseExited(event -> {
            if (viewModel.getSelectedSourceLightCondition().isPresent() && !viewModel.getSelectedSourceLightCondition().get().equals(index)) {
                viewModel.mouseExitedOnSourceSelector(index);
            }
        });
        // Selection happens on release, not on press; press only reaches
        // mousePressedOnSourceSelector.
        rectangle.setOnMouseReleased(event -> {
            if (viewModel.getSelectedSourceLightCondition().isPresent() && !viewModel.getSelectedSourceLightCondition().get().equals(index)) {
                viewModel.sourceLightConditionClicked(index);
            }
        });
    }

    /**
     * Hover, press and exit are skipped for indices already in the selected target list, so a
     * selected target keeps its look while the pointer moves over it.
     */
    private void addEventHandlingToTargetSelector(Rectangle rectangle, LightConditionIndex index) {
        rectangle.setOnMouseEntered(event -> {
            if (!viewModel.selectedTargetLightConditionsProperty().get().contains(index)) {
                viewModel.mouseEnteredOnTargetSelector(index);
            }
        });
        rectangle.setOnMousePressed(event -> {
            if (!viewModel.selectedTargetLightConditionsProperty().get().contains(index)) {
                viewModel.mousePressedOnTargetSelector(index);
            }
        });
        rectangle.setOnMouseExited(event -> {
            if (!viewModel.selectedTargetLightConditionsProperty().get().contains(index)) {
                viewModel.mouseExitedOnTargetSelector(index);
            }
        });
        // Unlike the other three handlers, release is passed on even when this index is already a
        // selected target.
        rectangle.setOnMouseReleased(event -> {
            viewModel.targetLightConditionClicked(index);
        });
    }

    /**
     * Bound fills cannot be set directly; calling setFill on these rectangles would throw, so
     * colour changes must go through the view model properties.
     */
    private void initBindings() {
        sourceNavigationRectangleLightCondition1.fillProperty().bind(viewModel.sourceLightConditionOneColorProperty());
        sourceNavigationRectangleLightCondition2.fillProperty().bind(viewModel.sourceLightConditionTwoColorProperty());
        sourceNavigationRectangleLightCondition3.fillProperty().bind(viewModel.sourceLightConditionThreeColorProperty());
        sourceNavigationRectangleLightCondition4.fillProperty().bind(viewModel.sourceLightConditionFourColorProperty());
        sourceNavigationRectangleLightCondition5.fillProperty().bind(viewModel.sourceLightConditionFiveColorProperty());

        targetNavigationRectangleLightCondition1.fillProperty().bind(viewModel.targetLightConditionOneColorProperty());
        targetNavigationRectangleLightCondition2.fillProperty().bind(viewModel.targetLightConditionTwoColorProperty());
        targetNavigationRectangleLightCondition3.fillProperty().bind(viewModel.targetLightConditionThreeColorProperty());
        targetNavigationRectangleLightCondition4.fillProperty().bind(viewModel.targetLightConditionFourColorProperty());
        targetNavigationRectangleLightCondition5.fillProperty().bind(viewModel.targetLightConditionFiveColorProperty());
    }

    private void initListeners() {
        // Both values are Optionals. The new selection is handled before the old one is released:
        // switching from ONE to THREE calls handleSourceSelectorSelected(THREE) and then
        // handleSourceSelectorDeselected(ONE). Clearing the selection only triggers the deselect
        // call.
        viewModel.selectedSourceLightConditionProperty().addListener((observable, oldValue, newValue) -> {
            newValue.ifPresent((lightConditionIndex -> viewModel.handleSourceSelectorSelected(lightConditionIndex)));
            oldValue.ifPresent((lightConditionIndex -> viewModel.handleSourceSelectorDeselected(lightConditionIndex)));
        });

        viewModel.selectedTargetLightConditionsProperty().addListener(new ListChangeListener<LightConditionIndex>() {
            @Override public void onChanged(Change<? extends LightConditionIndex> c) {
                // One change event can hold several sub-changes, and each is visited in turn.
                while (c.next()) {
                    if (c.wasPermutated()) {
                        for (int i = c.getFrom(); i < c.getTo(); ++i) {
                            //permutate
                        }
                    } else if (c.wasUpdated()) {
                        //update item
                    } else {
                        // For every sub-change, removals are handled before additions, so
                        // replacing ONE with TWO in the list deselects ONE and then selects TWO.
                        for (LightConditionIndex remitem : c.getRemoved()) {
                            viewModel.handleTargetSelectorDeselected(remitem);
                        }
                        for (LightConditionIndex additem : c.getAddedSubList()) {
                            viewModel.handleTargetSelectorSelected(additem);
                        }
                    }
                }
            }
        });
    }
}
