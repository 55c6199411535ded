/*
 * Screen for loading a firmware file and flashing it to a connected device, with a connection
 * toolbar passed in from outside. The view model drives the state: labels, the update button, the
 * progress bar and the alert text are bound to its properties. New entries in its message list are
 * word-wrapped and shown as snackbar notifications. Two code-built dialogs, an alert and a
 * flash-progress dialog, open and close when their view-model flags change. Closing either dialog
 * from the UI sets the flag back to false.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.viewmodel.FirmwareUpdaterViewModel;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXSnackbar;
import com.jfoenix.controls.JFXSnackbarLayout;
import com.jfoenix.controls.events.JFXDialogEvent;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Has no no-argument constructor, so whatever creates this view must pass in the toolbar node.
 */
public class FirmwareUpdaterView implements FxmlView<FirmwareUpdaterViewModel>, Initializable {

    @FXML private StackPane firmwareUpdaterStackContent;
    @FXML private StackPane dialogStack;
    @FXML private VBox connectionToolBarVBox;
    @FXML private Label deviceLabel;
    @FXML private Label aboutLabel;
    @FXML private Label fileNameLabel;
    @FXML private Label firmwareVersionOfFileLabel;
    @FXML private Label firmwareVersionOnDeviceLabel;
    @FXML private Label firmwareUpdateWarningLabel;
    @FXML private JFXButton updateFirmwareButton;
    @FXML private VBox firmwareUpdaterContent;
    @FXML private HBox snackbarContainer;
    @FXML private StackPane mainContentBox;
    /**
     * Reassigned in initAlertDialog to a dialog built in code.
     */
    @FXML private JFXDialog alertDialog;

    /**
     * Added to connectionToolBarVBox once the FXML controls exist in initialize.
     */
    private Parent connectionToolBarView = null;
    /**
     * Body of the alert dialog; its text is bound to the view model's alert message.
     */
    private Label labelAlertDialog = new Label();
    /**
     * Built in initFlashDialog and used by its Close button and by the showFlashDialog listener.
     */
    private JFXDialog flashingFirmwareDialog = null;

    @InjectViewModel private FirmwareUpdaterViewModel viewModel;

    /**
     * Created in initialize because snackbarContainer is injected only after construction.
     */
    private JFXSnackbar snackbar = null;
    /**
     * Created at construction so that initFlashDialog can place it in the dialog before initialize
     * binds its progress.
     */
    private ProgressBar progressBar = new ProgressBar(0.0f);

    private static final Logger logger = LogManager.getLogger(FirmwareUpdaterView.class);

    public FirmwareUpdaterView(Parent connectionToolBarView) {
        this.connectionToolBarView = connectionToolBarView;
    }

    @Override public void initialize(URL location, ResourceBundle resources) {
        // FXML fields are injected before initialize, so snackbarContainer and the other controls
        // are non-null from here on.
        snackbar = new JFXSnackbar(snackbarContainer);
        connectionToolBarVBox.getChildren().add(connectionToolBarView);
        // Both dialogs are built before the listeners below, which call show and close on them.
        initFlashDialog();
        initAlertDialog();

        fileNameLabel.textProperty().bind(viewModel.fileNameProperty());
        firmwareVersionOfFileLabel.textProperty().bind(viewModel.fileVersionProperty());
        firmwareVersionOnDeviceLabel.textProperty().bind(viewModel.deviceVersionProperty());
        firmwareUpdateWarningLabel.visibleProperty().bind(viewModel.showFlashWarningProperty());
        // The button is disabled exactly when updateButtonEnabled is false.
        updateFirmwareButton.disableProperty().bind(viewModel.updateButtonEnabledProperty().not());
        progressBar.progressProperty().bind(viewModel.flashProgressProperty());
        labelAlertDialog.textProperty().bind(viewModel.alertDialogMessageProperty());
        // Raw listener: each added element is cast to String, so a non-String entry would throw
        // ClassCastException. Only additions produce output, and each one is shown for 5000 ms.
        viewModel.messagesProperty().addListener(new ListChangeListener() {
            @Override
            public void onChanged(Change c) {
                while (c.next()) {
                    if (c.wasPermutated()) {
                        for (int i = c.getFrom(); i < c.getTo(); ++i) {
                            //permutate
                        }
                    } else if (c.wasUpdated()) {
                        //update item
                    } else {
                        for (Object remitem : c.getRemoved()) {
                        }
                        for (Object addedString : c.getAddedSubList()) {
                            String message = (String)addedString;
                            // Messages are wrapped to lines of about 30 characters so that long
                            // text fits the snackbar.
                            String addLinebreaks = addLinebreaks(message, 30);
                            snackbar.enqueue(new JFXSnackbar.SnackbarEvent(new JFXSnackbarLayout(addLinebreaks), Duration.millis(5000)));
                        }
                    }
                }
            }
        });

        // Reacts only to changes, so a value that is already true when the view initializes does
        // not open the dialog.
        viewModel.showAlertDialogProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue) {
                    alertDialog.show();
                } else {
                    alertDialog.close();
                }
            }
        });

        viewModel.showFlashDialogProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue) {
                    flashingFirmwareDialog.show();
                } else {
                    flashingFirmwareDialog.close();
                }
            }
        });
    }

    @FXML void loadFile(ActionEvent event) {
        logger.debug("Load button pressed...");
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Light Driver Firmware");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware Files", "*.blob"));
        // showOpenDialog returns null when the user cancels, and in that case nothing is loaded.
        File selectedFile = fileChooser.showOpenDialog(null);
        if(selectedFile != null) {
            viewModel.loadFile(selectedFile);
        }

    }

    @FXML void updateFirmware(ActionEvent event) {
        logger.debug("Update button pressed...");
        // The flash dialog's container is brought to the front before flashing starts, so the
        // progress dialog shows on top of the content.
        dialogStack.toFront();
        viewModel.updateFirmware();
    }

    /**
     * Splits the text on spaces, which also merges runs of spaces, and fills lines greedily.
     * lineLen also counts the trailing space, while the check adds only the word. With max 10,
     * "aaaa bbbb cccc" gives "aaaa bbbb \ncccc ": after bbbb lineLen is 10, and 10+4 > 10 breaks
     * the line. Words longer than the limit stay whole; as the first word, such a word puts a
     * newline at the start. The result always ends with a space when the text has any words.
     */
    private String addLinebreaks(String input, int maxLineLength) {
        StringTokenizer tok = new StringTokenizer(input, " ");
        StringBuilder output = new StringBuilder(input.length());
        int lineLen = 0;
        while (tok.hasMoreTokens()) {
            String word = tok.nextToken();

            if (lineLen + word.length() > maxLineLength) {
                output.append("\n");
                lineLen = 0;
            }
            output.append(word).append(" ");
            lineLen += word.length() + 1;
        }
        return output.toString();
    }

    private void initFlashDialog() {
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Label("Warning"));
        AnchorPane anchorPane = new AnchorPane();
        VBox verticalBox = new VBox();
        Label message = new Label("Firmware update is in progress. Please don't close this dialog \nnor unplug the device until the update process has finished.");
        // Resets the bar before the binding in initialize takes control of its progress.
        progressBar.setProgress(0.0f);
        verticalBox.getChildren().add(message);
        verticalBox.getChildren().add(progressBar);
        VBox.setMargin(progressBar, new Insets(20,0,0,5));
        anchorPane.getChildren().add(verticalBox);
        content.setBody(anchorPane);
        content.autosize();
        JFXButton button = new JFXButton("Close");
        // Brings the normal content back to the front and clears the view-model flag; the flag
        // change then reaches the showFlashDialog listener, which calls close.
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                flashingFirmwareDialog.close();
                firmwareUpdaterContent.toFront();
                viewModel.setShowFlashDialog(false);
            }
        });
        content.setActions(button);
        // The dialog is placed on dialogStack, which updateFirmware brings to the front.
        flashingFirmwareDialog = new JFXDialog(dialogStack, content, JFXDialog.DialogTransition.CENTER);
        flashingFirmwareDialog.getStylesheets().add("styles/additionalsettings.css");

        // Runs on every close, not just the button, so the content and the flag are restored
        // however the dialog is dismissed.
        flashingFirmwareDialog.setOnDialogClosed(new EventHandler<JFXDialogEvent>() {
            @Override public void handle(JFXDialogEvent event) {
                firmwareUpdaterContent.toFront();
                viewModel.setShowFlashDialog(false);
            }
        });
    }

    /**
     * Same layout as the flash dialog, but its body is the bound alert label and it is placed on
     * firmwareUpdaterStackContent.
     */
    private void initAlertDialog() {
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Label("Warning"));
        content.setBody(labelAlertDialog);
        content.autosize();
        JFXButton button = new JFXButton("Okay");
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                alertDialog.close();
                firmwareUpdaterStackContent.toFront();
                viewModel.setShowAlertDialog(false);
            }
        });
        content.setActions(button);
        alertDialog = new JFXDialog(firmwareUpdaterStackContent, content, JFXDialog.DialogTransition.CENTER);
        alertDialog.getStylesheets().add("styles/additionalsettings.css");

        // Resets showAlertDialog on any close, so a later change back to true opens the dialog
        // again.
        alertDialog.setOnDialogClosed(new EventHandler<JFXDialogEvent>() {
            @Override public void handle(JFXDialogEvent event) {
                firmwareUpdaterStackContent.toFront();
                viewModel.setShowAlertDialog(false);
            }
        });
    }
}
