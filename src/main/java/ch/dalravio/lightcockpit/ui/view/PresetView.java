/*
 * Displays one preset tile and turns mouse input on its selection rectangle into selection and
 * double-click signals on PresetViewModel. The name, description and image are bound one way from
 * the view model. The rectangle's stroke shows the tile's state: hover and press draw an outline
 * only on an unselected tile, while a listener on selectedProperty draws or removes the selected
 * outline. That listener also reacts when other code deselects the tile.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.viewmodel.PresetViewModel;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class PresetView implements FxmlView<PresetViewModel>, Initializable {


    @FXML
    private Label nameLabel;
    @FXML
    private ImageView slcImage;
    @FXML
    private TextArea descriptionTextArea;
    @FXML
    private Rectangle selectionRectangle;


    @InjectViewModel
    private PresetViewModel presetViewModel;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // One-way bindings, so these controls only display the view model's values and cannot be
        // set directly.
        nameLabel.textProperty().bind(presetViewModel.nameProperty());
        descriptionTextArea.textProperty().bind(presetViewModel.descriptionProperty());
        slcImage.imageProperty().bind(presetViewModel.imageRepresentationProperty());
        selectionRectangle.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Selection happens on release. Setting true on a tile that is already selected is
                // not a change, so listeners do not fire again.
                presetViewModel.setSelected(true);
            }
        });

        selectionRectangle.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The check keeps the hover outline from replacing the selected outline.
                if (!presetViewModel.selectedProperty().get()) {
                    selectionRectangle.setStroke(Color.web("#2e2e2e"));
                    selectionRectangle.setStrokeWidth(1);
                }
            }
        });

        selectionRectangle.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!presetViewModel.selectedProperty().get()) {
                    selectionRectangle.setStroke(Color.web("#454545"));
                    selectionRectangle.setStrokeWidth(1);
                }
            }
        });
        selectionRectangle.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Stroke width 0 hides the outline, but only on an unselected tile.
                if (!presetViewModel.selectedProperty().get())
                    selectionRectangle.setStrokeWidth(0);
            }
        });

        selectionRectangle.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Only a primary-button click with a click count of exactly 2 counts, so a third
                // rapid click does not repeat it. The release handler has already selected the
                // tile by then.
                if(event.getButton().equals(MouseButton.PRIMARY)){
                    if(event.getClickCount() == 2){
                        presetViewModel.doubleClick();
                    }
                }
            }
        });

        // The selected look is driven from the property, not from clicks.
        presetViewModel.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue){
                    selectionRectangle.setStroke(Color.web("#0054ac"));
                    selectionRectangle.setStrokeWidth(1);
                }else {
                    selectionRectangle.setStrokeWidth(0);
                }
            }
        });
    }


}
