/*
 * Lets the user choose an XML light project to load or a file to save it to, and passes that file
 * to the view model, which does the work. The content box is disabled while the view model reports
 * the file handler as locked. The label shows the newest message the view model publishes.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.viewmodel.LightProjectFileHandlerViewModel;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Loads and saves light projects as XML files and shows the messages of the file handler.
 */
public class LightProjectFileHandlerView implements FxmlView<LightProjectFileHandlerViewModel>, Initializable {

    @FXML
    private VBox lightProjectContent;

    @FXML
    private Label messageLabel;

    @InjectViewModel
    private LightProjectFileHandlerViewModel viewModel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The binding keeps the box disabled for as long as fileHandlerLocked is true, so no
        // second load or save can be started in the meantime.
        lightProjectContent.disableProperty().bind(viewModel.fileHandlerLockedProperty());
        viewModel.getMessages().addListener((ListChangeListener<String>) change -> {
            while (change.next()) {
                // When one change adds several messages, each one overwrites the text in turn, so
                // only the last of them stays visible.
                change.getAddedSubList().forEach(messageLabel::setText);
            }
        });
    }

    @FXML
    void loadLightProject(ActionEvent event) {
        File file = createFileChooser("Load Light Project").showOpenDialog(lightProjectContent.getScene().getWindow());
        // The chooser returns null when the dialog is cancelled, and nothing is loaded then.
        if (file != null) {
            viewModel.load(file);
        }
    }

    @FXML
    void saveLightProject(ActionEvent event) {
        // The owner window comes from the content box's scene, so the box must be in a shown scene
        // when this runs.
        File file = createFileChooser("Save Light Project").showSaveDialog(lightProjectContent.getScene().getWindow());
        if (file != null) {
            viewModel.save(file);
        }
    }

    private FileChooser createFileChooser(String title) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        // Both dialogs use this setup, and the filter offers files ending in .xml.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Light Projects", "*.xml"));
        return fileChooser;
    }
}
