/*
 * Lays out the composer screen around five doughnut charts passed to the constructor: one is shown
 * large in mainSLC and the others in the mini slots. Clicking a mini chart's inner circle swaps it
 * with the main one and points the view model's main doughnut model at that chart's model.
 * Numbered light condition labels act as tabs that select the active light condition. One drawer
 * alternates between the settings and propagation panes. An alert dialog is shown and closed
 * through notification center messages, with dialogStack or chartStack brought to the front. Name
 * labels and the lock state follow view model properties.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.viewmodel.ComposerViewModel;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXDrawer;
import com.jfoenix.controls.JFXSnackbar;
import com.jfoenix.controls.events.JFXDialogEvent;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;
import de.saxsys.mvvmfx.utils.notifications.NotificationObserver;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class ComposerView implements FxmlView<ComposerViewModel>, Initializable {

	@FXML
	private VBox connectionToolBarVBox;

	@FXML
	private StackPane composerStackContent;
	
	@FXML
	private VBox composerContent;

	@FXML
	private HBox titleBarBox;

	@FXML
	private BorderPane borderPaneMessage;

	@FXML
	private Rectangle navigationRectangleUpload;

	@FXML
	private Rectangle navigationRectangleLibrary;

	@FXML
	private FontAwesomeIconView usbIcon;

	@FXML
	private Rectangle navigationRectangleUSB;

	@FXML
	private HBox subTitleBarBox;

	@FXML
	private Label lightCondition1Label;

	@FXML
	private Rectangle navigationRectangleLightContion1;

	@FXML
	private Label lightCondition2Label;

	@FXML
	private Rectangle navigationRectangleLightContion2;

	@FXML
	private Label lightCondition3Label;

	@FXML
	private Rectangle navigationRectangleLightContion3;

	@FXML
	private Label lightCondition4Label;

	@FXML
	private Rectangle navigationRectangleLightContion4;

	@FXML
	private Label lightCondition5Label;

	@FXML
	private Rectangle navigationRectangleLightContion5;

	@FXML
	private Rectangle navigationRectangleSLCSettings;
	
	@FXML
	private Rectangle navigationRectanglePropagationTool;

	@FXML
	private VBox mainContentBox;

	@FXML
	private BorderPane mainSLC;

	@FXML
	private HBox miniChartBox;

	@FXML
	private StackPane mainSLCStack;

	@FXML
	private StackPane dialogStack;

	@FXML
	private StackPane chartStack;
	
	@FXML
	private BorderPane miniSLC1;

	@FXML
	private BorderPane miniSLC2;

	@FXML
	private BorderPane miniSLC3;

	@FXML
	private BorderPane miniSLC4;

	@FXML
	private BorderPane miniSLC5;

	@FXML
	private AnchorPane snackBar;
	
	@FXML
	private JFXDrawer channelSettingsDrawer;

	@FXML
	private Label mainSlcNameLable;

	@FXML
	private Label slc1NameLable;

	@FXML
	private Label slc2NameLable;

	@FXML
	private Label slc3NameLable;

	@FXML
	private Label slc4NameLable;	

	@FXML
	private Label slc5NameLable;

	@InjectViewModel
	private ComposerViewModel viewModel;

	/**
	 * The five charts stay fixed for the view's life, and only their slots change. Each chart's
	 * name, SLC1 to SLC5, decides which mini slot it returns to.
	 */
	private DoughnutChartView slc1Chart = null;

	private DoughnutChartView slc2Chart = null;

	private DoughnutChartView slc3Chart = null;

	private DoughnutChartView slc4Chart = null;

	private DoughnutChartView slc5Chart = null;
	
	private Parent presetLibraryView = null;
	
	private Parent settingsView = null;
	
	private Parent connectionToolBarView = null;
	
	private Parent propagateView;

	JFXSnackbar snackbar = null;
	
	@FXML
	private StackPane stackPane;
	
	@FXML
	private JFXDialog alertDialog;

	private NotificationCenter notificationCenter;
	

	/**
	 * Receives the sub-views before FXML injection and attaches none of them until initialize
	 * runs. Each chart argument must be a DoughnutChartView, or the cast throws
	 * ClassCastException.
	 */
	public ComposerView(Parent slc1Chart, Parent slc2Chart, Parent slc3Chart, Parent slc4Chart, Parent slc5Chart, Parent presetView, Parent settingsView, Parent connectionToolBarView, Parent propagateToolView) {
		this.slc1Chart = (DoughnutChartView) slc1Chart;
		this.slc2Chart = (DoughnutChartView) slc2Chart;
		this.slc3Chart = (DoughnutChartView) slc3Chart;
		this.slc4Chart = (DoughnutChartView) slc4Chart;
		this.slc5Chart = (DoughnutChartView) slc5Chart;		
		presetLibraryView = presetView;
		this.settingsView = settingsView;
		this.connectionToolBarView = connectionToolBarView;
		this.propagateView = propagateToolView;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Disabling the stack also disables every child added to it, including the preset library
		// view added below.
		composerStackContent.disableProperty().bind(viewModel.composerLockedProperty());
		mainSlcNameLable.textProperty().bind(viewModel.mainSlcNameStringProperty());
		slc1NameLable.textProperty().bind(viewModel.slc1NameStringProperty());
		slc2NameLable.textProperty().bind(viewModel.slc2NameStringProperty());
		slc3NameLable.textProperty().bind(viewModel.slc3NameStringProperty());
		slc4NameLable.textProperty().bind(viewModel.slc4NameStringProperty());
		slc5NameLable.textProperty().bind(viewModel.slc5NameStringProperty());
		
		slc1NameLable.visibleProperty().bind(viewModel.slc1NameLabelVisibilityProperty());
		slc2NameLable.visibleProperty().bind(viewModel.slc2NameLabelVisibilityProperty());
		slc3NameLable.visibleProperty().bind(viewModel.slc3NameLabelVisibilityProperty());
		slc4NameLable.visibleProperty().bind(viewModel.slc4NameLabelVisibilityProperty());
		slc5NameLable.visibleProperty().bind(viewModel.slc5NameLabelVisibilityProperty());
		
		
		// At start SLC1 is the main chart and miniSLC1 stays empty, so every mini slot holds
		// either its own chart or nothing.
		mainSLC.setCenter(slc1Chart);
		// -1 is Region.USE_COMPUTED_SIZE, so the main chart takes its size from its content and
		// the BorderPane center rather than from a fixed preference.
		slc1Chart.setPrefWidth(-1);
		slc1Chart.setPrefHeight(-1);

		miniSLC2.setCenter(slc2Chart);
		miniSLC3.setCenter(slc3Chart);
		miniSLC4.setCenter(slc4Chart);
		miniSLC5.setCenter(slc5Chart);

		composerStackContent.getChildren().add(presetLibraryView);
		channelSettingsDrawer.setResizableOnDrag(false);
		
		connectionToolBarVBox.getChildren().add(connectionToolBarView);
		
		initToolTips();

		initSnackBar();

		initLightConditionControls();
		
		handleMouseOnInnerCircles();
		
		// The alert dialog is built right after this and before the subscriptions, so alertDialog
		// already exists when either notification arrives.
		this.notificationCenter = MvvmFX.getNotificationCenter();
		
		initAlertDialog();
		
		notificationCenter.subscribe("Show Alert Dialog", new NotificationObserver() {
			
			@Override
			public void receivedNotification(String key, Object... payload) {
				// The dialog is built on dialogStack, so that container is brought to the front of
				// its parent before the dialog is shown.
				dialogStack.toFront();
				
				alertDialog.show();
			}
		});
		
		notificationCenter.subscribe("Close Alert Dialog", new NotificationObserver() {
			
			@Override
			public void receivedNotification(String key, Object... payload) {
				// Closing reverses the show order: the dialog closes first, then chartStack is
				// raised again.
				alertDialog.close();
				chartStack.toFront();
			}
		});
	}

	/**
	 * These mouse handlers only forward to the view model or the drawer, and none of them reads
	 * the event.
	 */
	@FXML
	private void readSettings(MouseEvent event) {
		viewModel.readSLCSettings();
	}

	@FXML
	private void openPresetLibrary(MouseEvent event) {
		viewModel.openPresetLibrary();
	}

	@FXML
	void openSLCSettings(MouseEvent event) {
		
		// Switching from the other pane keeps the drawer open and shows the new pane, while
		// pressing the same button again toggles it. Example: with the propagation tool open,
		// clicking settings shows settings and the drawer stays open; clicking settings again
		// closes it.
		if(channelSettingsDrawer.getSidePane().contains(this.propagateView)) {
			channelSettingsDrawer.setSidePane(this.settingsView);
			if(!channelSettingsDrawer.isOpened()) {
				channelSettingsDrawer.open();
			}
		}else {
			channelSettingsDrawer.setSidePane(this.settingsView);
			if (channelSettingsDrawer.isOpened()) {
				channelSettingsDrawer.close();
			} else {
				channelSettingsDrawer.open();
			}
		}		
	}
	
	@FXML
	void openPropagationTool(MouseEvent event) {
		// Same logic as openSLCSettings, with the two panes exchanged.
		if(channelSettingsDrawer.getSidePane().contains(this.settingsView)) {
			channelSettingsDrawer.setSidePane(this.propagateView);
			if(!channelSettingsDrawer.isOpened()) {
				channelSettingsDrawer.open();
			}
		}else {
			channelSettingsDrawer.setSidePane(this.propagateView);
			if (channelSettingsDrawer.isOpened()) {
				channelSettingsDrawer.close();
			} else {
				channelSettingsDrawer.open();
			}
		}		
	}
	
	/**
	 * Moves the clicked mini chart into the main slot and the old main chart into the mini slot
	 * named after it. Example: with SLC1 as main, clicking SLC3 removes SLC3 from miniSLC3 and
	 * sets mainDoughnutModel to the active SLC3 model. SLC3 then goes to mainSLC and SLC1 to
	 * miniSLC1, and both fade in.
	 */
	private void swapMainChart(DoughnutChartView newMainChart) {
		// Read before the center is removed, because it is needed afterwards to put the old chart
		// back.
		DoughnutChartView oldMainSLC = (DoughnutChartView) mainSLC.getCenter();

		mainSLC.getChildren().remove(mainSLC.getCenter());

		// Only the names SLC1 to SLC5 are handled, and any other name leaves the main doughnut
		// model unchanged.
		switch (newMainChart.getName()) {
		case "SLC1":
			miniSLC1.getChildren().remove(miniSLC1.getCenter());
			
			this.viewModel.mainDoughnutModelProperty().set(this.viewModel.activeSLC1DoughnutModelProperty().get());
			
			break;

		case "SLC2":
			miniSLC2.getChildren().remove(miniSLC2.getCenter());

			this.viewModel.mainDoughnutModelProperty().set(this.viewModel.activeSLC2DoughnutModelProperty().get());
			
			break;

		case "SLC3":
			miniSLC3.getChildren().remove(miniSLC3.getCenter());
			
			this.viewModel.mainDoughnutModelProperty().set(this.viewModel.activeSLC3DoughnutModelProperty().get());
			
			break;

		case "SLC4":
			miniSLC4.getChildren().remove(miniSLC4.getCenter());
			
			this.viewModel.mainDoughnutModelProperty().set(this.viewModel.activeSLC4DoughnutModelProperty().get());
			
			break;

		case "SLC5":
			miniSLC5.getChildren().remove(miniSLC5.getCenter());
			
			this.viewModel.mainDoughnutModelProperty().set(this.viewModel.activeSLC5DoughnutModelProperty().get());
			
			break;
		}
		
		mainSLC.setCenter(newMainChart);
		fadeInNode(newMainChart);

		// The old main chart's own name picks its home slot. That slot is empty, either because
		// the chart left it when it became main or, for SLC1 at start, because it was never
		// filled.
		switch (oldMainSLC.getName()) {
		case "SLC1":
			miniSLC1.setCenter(oldMainSLC);
			break;

		case "SLC2":
			miniSLC2.setCenter(oldMainSLC);
			break;

		case "SLC3":
			miniSLC3.setCenter(oldMainSLC);
			break;

		case "SLC4":
			miniSLC4.setCenter(oldMainSLC);
			break;

		case "SLC5":
			miniSLC5.setCenter(oldMainSLC);
			break;
		}
		
		fadeInNode(oldMainSLC);
	}

	private void handleMouseOnInnerCircles() {
		// The guard ignores clicks on the chart already in the main slot, so only mini charts
		// trigger a swap.
		slc1Chart.addEventHandlerToInnerCircle(event -> {
			if (mainSLC.getCenter() != slc1Chart) {
				swapMainChart(slc1Chart);
			}
		});

		slc2Chart.addEventHandlerToInnerCircle(event -> {
			if (mainSLC.getCenter() != slc2Chart) {
				swapMainChart(slc2Chart);
			}
		});

		slc3Chart.addEventHandlerToInnerCircle(event -> {
			if (mainSLC.getCenter() != slc3Chart) {
				swapMainChart(slc3Chart);
			}
		});

		slc4Chart.addEventHandlerToInnerCircle(event -> {
			if (mainSLC.getCenter() != slc4Chart) {
				swapMainChart(slc4Chart);
			}
		});

		slc5Chart.addEventHandlerToInnerCircle(event -> {
			if (mainSLC.getCenter() != slc5Chart) {
				swapMainChart(slc5Chart);
			}
		});
	}

	private void fadeInNode(Node node) {
		// Starts at half opacity rather than zero, so the chart never fully vanishes, and ends
		// fully opaque after 200 ms.
		FadeTransition fadeIn = new FadeTransition(Duration.millis(200), node);
	    fadeIn.setFromValue(0.5);
	    fadeIn.setToValue(1.0);    
	    fadeIn.play();
	}

	private void initSnackBar() {
		// Wraps the snackBar pane in a JFXSnackbar kept in the snackbar field.
		snackbar = new JFXSnackbar(snackBar);
	}

	private void addEventHandlingToLightConditionInSubNavigations() {
		addEventHandlingToLightConditionInSubNavigation(navigationRectangleLightContion1, lightCondition1Label);
		addEventHandlingToLightConditionInSubNavigation(navigationRectangleLightContion2, lightCondition2Label);
		addEventHandlingToLightConditionInSubNavigation(navigationRectangleLightContion3, lightCondition3Label);
		addEventHandlingToLightConditionInSubNavigation(navigationRectangleLightContion4, lightCondition4Label);
		addEventHandlingToLightConditionInSubNavigation(navigationRectangleLightContion5, lightCondition5Label);
	}

	/**
	 * The color #0062bb marks the selected light condition. The hover, press and exit colors apply
	 * only to labels without it, so the selection highlight survives mouse movement.
	 */
	private void addEventHandlingToLightConditionInSubNavigation(Rectangle navigationRectangleLightCondition,
			Label label) {
		navigationRectangleLightCondition.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (!label.getTextFill().equals(Color.web("#0062bb"))) {
					label.setTextFill(Color.web("#2e2e2e"));
				}
			}
		});

		navigationRectangleLightCondition.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (!label.getTextFill().equals(Color.web("#0062bb"))) {
					label.setTextFill(Color.web("#454545"));
				}
			}
		});

		navigationRectangleLightCondition.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Release selects the label: it turns blue, all others reset to white, and its
				// text is read as a 1-based number. Example: label "3" gives index 2. Label text
				// that is not an integer throws NumberFormatException.
				label.setTextFill(Color.web("#0062bb"));
				resetColorOfAllOtherLightConditionLabels(label);
				int index = Integer.valueOf(label.getText()) - 1;
				viewModel.setActiveLightCondition(index);
				
				// All five charts fade in after the light condition changes, whichever slot each
				// one sits in.
				fadeInNode(slc1Chart);
				fadeInNode(slc2Chart);
				fadeInNode(slc3Chart);
				fadeInNode(slc4Chart);
				fadeInNode(slc5Chart);
				
			}
		});
		navigationRectangleLightCondition.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (!label.getTextFill().equals(Color.web("#0062bb"))) {
					label.setTextFill(Color.web("#FFFFFF"));
				}
			}
		});
	}

	/**
	 * Compares by identity, so only the given label keeps its color.
	 */
	private void resetColorOfAllOtherLightConditionLabels(Label label) {
		if (label != lightCondition1Label) {
			lightCondition1Label.setTextFill(Color.WHITE);
		}
		if (label != lightCondition2Label) {
			lightCondition2Label.setTextFill(Color.WHITE);
		}
		if (label != lightCondition3Label) {
			lightCondition3Label.setTextFill(Color.WHITE);
		}
		if (label != lightCondition4Label) {
			lightCondition4Label.setTextFill(Color.WHITE);
		}
		if (label != lightCondition5Label) {
			lightCondition5Label.setTextFill(Color.WHITE);
		}
	}

	private void initLightConditionControls() {
		// Label 1 starts highlighted, but the view model is not told of any selection here.
		lightCondition1Label.setTextFill(Color.web("#0062bb"));
		addEventHandlingToLightConditionInSubNavigations();
	}
	
	/**
	 * Tooltips are installed on the clickable rectangles rather than on the icons or labels inside
	 * them.
	 */
	private void initToolTips() {
		Tooltip libraryTooltip=new Tooltip("Open preset library");
		Tooltip.install(navigationRectangleLibrary, libraryTooltip);
		
		Tooltip slcSettingsTooltip=new Tooltip("Show SLC Settings");
		Tooltip.install(navigationRectangleSLCSettings, slcSettingsTooltip);
		
		Tooltip usbTooltip=new Tooltip("No device connected");
		Tooltip.install(navigationRectangleUSB, usbTooltip);
		
		Tooltip copyToolTip=new Tooltip("Show copy tool");
		Tooltip.install(navigationRectanglePropagationTool, copyToolTip);
	}
	
	/**
	 * Builds the dialog in code on dialogStack and replaces any alertDialog injected from FXML.
	 */
	private void initAlertDialog() {
		JFXDialogLayout content=new JFXDialogLayout();
		content.setHeading(new Label("Warning"));
		Label message=new Label("Set average LED current adequate for \nthe connected LED");
		
		content.setBody(message);
		content.autosize();

		JFXButton button=new JFXButton("Okay");
		// The Okay button repeats the close notification's steps: close the dialog, then raise
		// chartStack.
		button.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				alertDialog.close();
				chartStack.toFront();
			}
		});
		
		content.setActions(button);
		

		alertDialog=new JFXDialog(dialogStack, content, JFXDialog.DialogTransition.CENTER);
		
		alertDialog.getStylesheets().add("styles/additionalsettings.css");
	
		
		// Raises chartStack after any close, including closes not made through the Okay button or
		// the close notification.
		alertDialog.setOnDialogClosed(new EventHandler<JFXDialogEvent>() {
			@Override
			public void handle(JFXDialogEvent event) {
				chartStack.toFront();
			}
		});
			
	}
}
