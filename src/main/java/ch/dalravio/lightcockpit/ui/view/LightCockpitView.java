/*
 * Builds the main window: the four tool views passed to the constructor are stacked in one
 * StackPane, and a left navigation bar of four rectangles switches between them. Releasing a
 * rectangle sets that tool's enabled flag in the view model. A listener on each flag then gives
 * the rectangle the highlight fill and fades the view in unless it is already the last child of
 * the stack. The @FXML open handlers move a view to the top with toFront. A separate bar rectangle
 * toggles the navigation between 50 and 225 pixels wide. A JFXDialog shows the view model's alert
 * text, opening and closing as the showAlertDialog flag changes.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.viewmodel.LightCockpitViewModel;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.events.JFXDialogEvent;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Controller of the MainWindow, which represents the top container of the application. This controller also controls which Tool is displayed or hidden.
 */
public class LightCockpitView implements FxmlView<LightCockpitViewModel>, Initializable {

    @FXML
    private VBox navigationLeft;

    @FXML
    private Rectangle navigationRectangleBar;

    @FXML
    private Label labelComposer;

    @FXML
    private Rectangle navigationRectangleBrush;

    @FXML
    private Label labelFirmware;

    @FXML
    private Rectangle navigationRectangleFirmware;

    @FXML
    private Label labelDisk;

    @FXML
    private Rectangle navigationRectangleArchive;

    @FXML
    private Label labelSettings;

    @FXML
    private Rectangle navigationRectangleCog;

    @FXML
    private StackPane mainContentStack;

    @FXML
    private JFXDialog alertDialog;

    @InjectViewModel
    private LightCockpitViewModel viewModel;

    /**
     * The four tool views are set by the constructor and used in initialize, which adds each to
     * the stack, so all four must be given.
     */
    private Parent composerView = null;
    private Parent firmwareUpdaterView = null;
    private Parent generalSettingsView = null;
    private Parent lightProjectFileHandlerView = null;

    /**
     * Tracks the navigation width state: false means the next release on the bar extends to 225,
     * true means it shrinks to 50.
     */
    private boolean isNavigationBig = false;

    /**
     * Body of the alert dialog; it lives outside the FXML so initialize can bind its text before
     * initAlertDialog places it in the dialog layout.
     */
    private Label labelAlertDialog = new Label();

    public LightCockpitView(Parent composerView, Parent firmwareUpdaterView, Parent generalSettingsView,
            Parent lightProjectFileHandlerView) {
        this.composerView = composerView;
        this.firmwareUpdaterView = firmwareUpdaterView;
        this.generalSettingsView = generalSettingsView;
        this.lightProjectFileHandlerView = lightProjectFileHandlerView;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // A bound text property cannot be set directly, so alert text must be changed through the
        // view model's property.
        labelAlertDialog.textProperty().bind(viewModel.alertDialogTextProperty());

        // initially add all the parent-views into stack
        mainContentStack.getChildren().add(generalSettingsView);
        // Children added later are drawn above earlier ones, so after these adds the composer view
        // is the last child and is on top.
        mainContentStack.getChildren().add(lightProjectFileHandlerView);
        mainContentStack.getChildren().add(firmwareUpdaterView);
        mainContentStack.getChildren().add(composerView);

        // The start state matches the composer being shown: its rectangle gets the highlight fill
        // used by the enabled listeners.
        navigationRectangleBrush.setFill(Color.web("#00457c"));

        // The composer view is already last after the adds, so this call keeps the same order.
        composerView.toFront();

        // Handlers go on before the listeners below; a release only calls a view model setter, and
        // the change reaches the listeners when the value changes.
        addEventHandlingToNavigationBar();
        addEventHandlingToNavigationComposerTool();
        addEventHandlingToNavigationFirmwareTool();
        addEventHandlingToNavigationFileTool();
        addEventHandlingToNavigationGeneralSettingsTool();

        viewModel.composerToolEnabledProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    navigationRectangleBrush.setFill(Color.web("#00457c"));

                    // get the last node from the stack to check if the requested parent-view to display is already on top
                    Node top = mainContentStack.getChildren().size() > 0 ? mainContentStack.getChildren().get(mainContentStack.getChildren().size() - 1) : null;

                    // if it's not on top -> display it
                    if (top == null || top != composerView) {
                        // fadeInNode only animates opacity and does not reorder the stack; toFront
                        // is called in the @FXML open handlers.
                        fadeInNode(composerView);
                    }
                } else {
                    // When the flag turns false the rectangle goes back to the idle fill, which
                    // the hover handlers also restore on mouse exit.
                    navigationRectangleBrush.setFill(Color.web("#171717"));
                }
            }
        });

        // Tooltips are installed here, between listener setups; they do not depend on the order.
        initToolTips();


        viewModel.firmwareToolEnabledProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    navigationRectangleFirmware.setFill(Color.web("#00457c"));

                    // Same top-of-stack check as for the composer: fade in only when the firmware
                    // updater is not already the last child.
                    Node top = mainContentStack.getChildren().size() > 0 ? mainContentStack.getChildren().get(mainContentStack.getChildren().size() - 1) : null;
                    if (top == null || top != firmwareUpdaterView) {
                        fadeInNode(firmwareUpdaterView);
                    }
                } else {
                    navigationRectangleFirmware.setFill(Color.web("#171717"));
                }
            }
        });

        viewModel.fileToolEnabledProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    navigationRectangleArchive.setFill(Color.web("#00457c"));

                    // Same check for the light project file view.
                    Node top = mainContentStack.getChildren().size() > 0 ? mainContentStack.getChildren().get(mainContentStack.getChildren().size() - 1) : null;
                    if (top == null || top != lightProjectFileHandlerView) {
                        fadeInNode(lightProjectFileHandlerView);
                    }
                } else {
                    navigationRectangleArchive.setFill(Color.web("#171717"));
                }
            }
        });

        viewModel.generalSettingsToolEnabledProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    navigationRectangleCog.setFill(Color.web("#00457c"));

                    // Same check for the general settings view.
                    Node top = mainContentStack.getChildren().size() > 0 ? mainContentStack.getChildren().get(mainContentStack.getChildren().size() - 1) : null;
                    if (top == null || top != generalSettingsView) {
                        fadeInNode(generalSettingsView);
                    }
                } else {
                    navigationRectangleCog.setFill(Color.web("#171717"));
                }
            }
        });

        viewModel.showAlertDialogProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // The listener reads the alertDialog field when it fires, so it uses the
                    // dialog that initAlertDialog builds below, not the instance injected from
                    // FXML.
                    alertDialog.show();
                } else {
                    alertDialog.close();
                }
            }
        });
        // Called after the listener is registered; the listener only needs the field filled in by
        // the time the flag changes.
        initAlertDialog();

    }

    /**
     * Moves the composer view to the end of the stack's child list so it is drawn above the other
     * three.
     */
    @FXML
    private void openComposer(MouseEvent event) {
        composerView.toFront();
    }

    @FXML
    private void openFirmwareUpdater(MouseEvent event) {
        firmwareUpdaterView.toFront();
    }

    @FXML
    private void openFileHandler(MouseEvent event) {
        lightProjectFileHandlerView.toFront();
    }

    @FXML
    private void openGeneralSettings(MouseEvent event) {
        generalSettingsView.toFront();
    }

    @FXML
    private void adjustBarSize(MouseEvent event) {

    }

    private void addEventHandlingToNavigationBar() {
        navigationRectangleBar.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Each release flips between the two widths, and the called method updates
                // isNavigationBig to match.
                if (isNavigationBig) {
                    shrinkLeftNavigation();
                } else {
                    extendLeftNavigation();
                }
            }
        });
    }

    private void shrinkLeftNavigation() {
        // Labels are hidden before the width drops so they are not drawn in the 50 pixel strip.
        hideLeftNavigationLabels();

        navigationRectangleBrush.setWidth(50);
        navigationRectangleFirmware.setWidth(50);
        navigationRectangleArchive.setWidth(50);
        navigationRectangleCog.setWidth(50);

        // Max and pref width are both set, so the VBox is held at 50 pixels rather than growing
        // into spare space.
        navigationLeft.setMaxWidth(50);
        navigationLeft.setPrefWidth(50);

        isNavigationBig = false;
    }

    private void extendLeftNavigation() {
        // Extending widens the VBox first, then the rectangles, and shows the labels last, the
        // reverse of shrinkLeftNavigation.
        navigationLeft.setMaxWidth(225);
        navigationLeft.setPrefWidth(225);

        navigationRectangleBrush.setWidth(225);
        navigationRectangleFirmware.setWidth(225);
        navigationRectangleArchive.setWidth(225);
        navigationRectangleCog.setWidth(225);

        showLeftNavigationLabels();

        isNavigationBig = true;
    }

    private void hideLeftNavigationLabels() {
        labelComposer.visibleProperty().setValue(false);
        labelFirmware.visibleProperty().setValue(false);
        labelDisk.visibleProperty().setValue(false);
        labelSettings.visibleProperty().setValue(false);
    }

    private void showLeftNavigationLabels() {
        labelComposer.visibleProperty().setValue(true);
        labelFirmware.visibleProperty().setValue(true);
        labelDisk.visibleProperty().setValue(true);
        labelSettings.visibleProperty().setValue(true);
    }

    /**
     * Adds event-handlers to the navigationRectangleBrush, which displays the Composer-Tool
     */
    private void addEventHandlingToNavigationComposerTool() {
        // The hover, press and exit fills apply only while the tool is not enabled, so the
        // highlight fill of the active tool is never overwritten by mouse movement.
        navigationRectangleBrush.setOnMouseEntered(event -> {
            if (!viewModel.isComposerToolEnabled()) {
                navigationRectangleBrush.setFill(Color.web("#2e2e2e"));
            }
        });
        // Pressed fill: gives feedback between press and release before the tool is enabled.
        navigationRectangleBrush.setOnMousePressed(event -> {
            if (!viewModel.isComposerToolEnabled()) {
                navigationRectangleBrush.setFill(Color.web("#454545"));
            }
        });
        // Restores the idle fill when the pointer leaves without a release, or after a press that
        // was dragged off.
        navigationRectangleBrush.setOnMouseExited(event -> {
            if (!viewModel.isComposerToolEnabled()) {
                navigationRectangleBrush.setFill(Color.web("#171717"));
            }
        });
        // addEventHandler is used instead of setOnMouseReleased, so this handler runs alongside
        // any onMouseReleased handler set on the same rectangle. Setting the flag to true starts
        // the listener in initialize, which applies the highlight fill and the fade.
        navigationRectangleBrush.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if (!viewModel.isComposerToolEnabled()) {
                viewModel.setComposerToolEnabled(true);
            }
        });
    }

    /**
     * Adds event-handlers to the navigationRectangleFirmware, which displays the Firmware-Updater-Tool
     */
    private void addEventHandlingToNavigationFirmwareTool() {
        // Same hover, press, exit and release pattern as the composer rectangle, keyed on the
        // firmware tool flag.
        navigationRectangleFirmware.setOnMouseEntered(event -> {
            if (!viewModel.isFirmwareToolEnabled()) {
                navigationRectangleFirmware.setFill(Color.web("#2e2e2e"));
            }
        });
        navigationRectangleFirmware.setOnMousePressed(event -> {
            if (!viewModel.isFirmwareToolEnabled()) {
                navigationRectangleFirmware.setFill(Color.web("#454545"));
            }
        });
        navigationRectangleFirmware.setOnMouseExited(event -> {
            if (!viewModel.isFirmwareToolEnabled()) {
                navigationRectangleFirmware.setFill(Color.web("#171717"));
            }
        });
        // A release while the firmware tool is already enabled does nothing, so a second click
        // does not start the fade again.
        navigationRectangleFirmware.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if (!viewModel.isFirmwareToolEnabled()) {
                viewModel.setFirmwareToolEnabled(true);
            }
        });
    }

    /**
     * Adds event-handlers to the navigationRectangleArchive, which displays the light project file tool
     */
    private void addEventHandlingToNavigationFileTool() {
        // Same pattern for the archive rectangle, keyed on the file tool flag.
        navigationRectangleArchive.setOnMouseEntered(event -> {
            if (!viewModel.isFileToolEnabled()) {
                navigationRectangleArchive.setFill(Color.web("#2e2e2e"));
            }
        });
        navigationRectangleArchive.setOnMousePressed(event -> {
            if (!viewModel.isFileToolEnabled()) {
                navigationRectangleArchive.setFill(Color.web("#454545"));
            }
        });
        navigationRectangleArchive.setOnMouseExited(event -> {
            if (!viewModel.isFileToolEnabled()) {
                navigationRectangleArchive.setFill(Color.web("#171717"));
            }
        });
        // Enables the file tool only when it is off; the listener on fileToolEnabledProperty then
        // highlights the rectangle and fades the view in.
        navigationRectangleArchive.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if (!viewModel.isFileToolEnabled()) {
                viewModel.setFileToolEnabled(true);
            }
        });
    }

    /**
     * Adds event-handlers to the navigationRectangleCog, which displays the general settings tool
     */
    private void addEventHandlingToNavigationGeneralSettingsTool() {
        // Same pattern for the cog rectangle, keyed on the general settings flag.
        navigationRectangleCog.setOnMouseEntered(event -> {
            if (!viewModel.isGeneralSettingsToolEnabled()) {
                navigationRectangleCog.setFill(Color.web("#2e2e2e"));
            }
        });
        navigationRectangleCog.setOnMousePressed(event -> {
            if (!viewModel.isGeneralSettingsToolEnabled()) {
                navigationRectangleCog.setFill(Color.web("#454545"));
            }
        });
        navigationRectangleCog.setOnMouseExited(event -> {
            if (!viewModel.isGeneralSettingsToolEnabled()) {
                navigationRectangleCog.setFill(Color.web("#171717"));
            }
        });
        // Enables general settings only when it is off; the listener on
        // generalSettingsToolEnabledProperty then does the visual switch.
        navigationRectangleCog.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if (!viewModel.isGeneralSettingsToolEnabled()) {
                viewModel.setGeneralSettingsToolEnabled(true);
            }
        });
    }

    private void initToolTips() {

        // Each tooltip is installed on the rectangle, not the label, so it still shows when the
        // labels are hidden in the narrow 50 pixel state.
        Tooltip barTooltip = new Tooltip("Extend/Shrink");
        Tooltip.install(navigationRectangleBar, barTooltip);

        Tooltip composerTooltip = new Tooltip("Composer");
        Tooltip.install(navigationRectangleBrush, composerTooltip);

        Tooltip firmwareTooltip = new Tooltip("Firmware Updater");
        Tooltip.install(navigationRectangleFirmware, firmwareTooltip);

        Tooltip lightProjectTooltip = new Tooltip("Load/Save Light Project");
        Tooltip.install(navigationRectangleArchive, lightProjectTooltip);

        Tooltip settingsTooltip = new Tooltip("General Settings");
        Tooltip.install(navigationRectangleCog, settingsTooltip);
    }

    private void fadeInNode(Node node) {
        // Opacity is set to 0 before the transition starts so the node does not show at full
        // opacity for a frame before the animation takes over. With 200 ms from 0 to 1, the node
        // is half visible after about 100 ms.
        node.setOpacity(0);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(200), node);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.play();
    }

    /**
     * Initializes the AlertDialog, whose text is bound to the alert text of the view model
     */
    private void initAlertDialog() {
        // The layout holds a fixed "Warning" heading, the bound label as its body, and one action
        // button.
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Label("Warning"));
        content.setBody(labelAlertDialog);
        content.autosize();

        JFXButton button = new JFXButton("Okay");
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Closes the dialog directly and brings the content stack to the front, so the
                // dialog goes away even if the view model's showAlertDialog flag is still true.
                alertDialog.close();
                mainContentStack.toFront();
            }
        });
        content.setActions(button);

        // Replaces the FXML-injected dialog with a new one whose container is mainContentStack and
        // which opens with the CENTER transition.
        alertDialog = new JFXDialog(mainContentStack, content, JFXDialog.DialogTransition.CENTER);
        // The stylesheet is added by a relative path string, which JavaFX resolves as a classpath
        // resource.
        alertDialog.getStylesheets().add("styles/additionalsettings.css");
        // This runs on every close, whether from the button or from the view model flag turning
        // false, so the content stack returns to the front either way.
        alertDialog.setOnDialogClosed(new EventHandler<JFXDialogEvent>() {
            @Override
            public void handle(JFXDialogEvent event) {
                mainContentStack.toFront();
            }
        });
    }

}
