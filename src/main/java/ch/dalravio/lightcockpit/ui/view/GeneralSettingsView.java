/*
 * Builds a settings screen that combines fixed choice lists, a device section and an about
 * section, an externally supplied connection toolbar, and a static chart of five RC channel
 * ranges. initialize runs after FXML injection and view model injection. It fills the combo boxes,
 * binds each control to a view model property, and wires the two labels that switch between the
 * device and about sections. The view model owns all settings state. The view only mirrors it,
 * updates toggle and label text and colours, and fades in whichever section becomes visible. The
 * toolbar node must be passed to the constructor, because initialize inserts it.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.viewmodel.GeneralSettingsViewModel;

import com.jfoenix.controls.JFXToggleButton;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.Chart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class GeneralSettingsView implements FxmlView<GeneralSettingsViewModel>, Initializable
{
	@FXML
	private ComboBox<String> controllModeComboBox;
	@FXML
	private JFXToggleButton nightOperationToggle;
	@FXML
	private JFXToggleButton standbyTimeoutToggle;
	@FXML
	private JFXToggleButton uvaModeToggle;
	
	@FXML
	private ComboBox<String> uvaLevelComboBox;
	@FXML
	private ComboBox<String> uvaChannelComboBox;
	@FXML
	private ComboBox<String> standbyTimeoutComboBox;
	@FXML
	private Label deviceLabel;
	@FXML
	private Label aboutLabel;
	@FXML
	private TextField deviceNameTextField;
	@FXML
	private HBox aboutContentHBox;
	@FXML
	private HBox deviceContentHBox;
	
	@FXML
	private VBox connectionToolBarVBox;
	@FXML
	private GridPane gridePane;
	@FXML
	private TextArea textAreaBuildVersion;
	
	@InjectViewModel
	private GeneralSettingsViewModel viewModel;
	
	/**
	 * Set by the constructor and added to connectionToolBarVBox in initialize. A JavaFX node has
	 * one parent, so adding it here silently removes it from any parent it had before.
	 */
	private Parent connectionToolBarView = null;
	
	public GeneralSettingsView(Parent connectionToolBarView)
	{
		this.connectionToolBarView = connectionToolBarView;
	}
	
	private Chart staticRCChart; 
	
	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		
		// Setting min, pref and max to the same 700x150 size stops the grid from stretching or
		// shrinking the chart in column 0, row 6.
		staticRCChart = createStaticRCInformationChart();
		staticRCChart.setMaxSize(700, 150);
		staticRCChart.setPrefSize(700, 150);
		staticRCChart.setMinSize(700, 150);
		gridePane.add(staticRCChart, 0, 6);
		
		
		
		// The combo box values below are bound bidirectionally to view model strings, so view
		// model values should match these entries exactly to appear as a selection.
		ObservableList<String> controlModes = FXCollections.observableArrayList();
		controlModes.add("Static");
		controlModes.add("Dynamic");
		controllModeComboBox.getItems().addAll(controlModes);
		
		ObservableList<String> channels = FXCollections.observableArrayList();
		channels.add("SLC1");
		channels.add("SLC2");
		channels.add("SLC3");
		channels.add("SLC4");
		channels.add("SLC5");
		uvaChannelComboBox.getItems().addAll(channels);
		
		ObservableList<String> timeOuts = FXCollections.observableArrayList();
		timeOuts.add("0 sec");
		timeOuts.add("30 sec");
		timeOuts.add("2 min");
		timeOuts.add("5 min");
		timeOuts.add("15 min");
		standbyTimeoutComboBox.getItems().addAll(timeOuts);
		
		ObservableList<String> uvaLevels = FXCollections.observableArrayList();

		// voltage levels from 5.0 V to 14.0 V in 0.1 V steps
		for(int i=50; i<=140; i++)
		{
			// i runs from 50 to 140 inclusive, giving 91 entries. Scaling by 0.1 and flooring to
			// two decimals keeps at most two decimal places; for example, i = 50 gives 5.0 and the
			// entry "5.0 V".
			double voltage = i * 0.1;
			double roundedVoltage =  Math.floor(voltage * 100) / 100;
			uvaLevels.add(roundedVoltage+" V");
		}


		uvaLevelComboBox.getItems().addAll(uvaLevels);
		
		
		// The three toggle listeners only switch the On/Off text. They are registered before the
		// bidirectional bindings, so when binding copies a different view model value into a
		// toggle, the text updates too. If the value is unchanged, the text stays as the FXML set
		// it.
		nightOperationToggle.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				if(newValue)
				{
					nightOperationToggle.setText("On");
				}
				
				else
				{
					nightOperationToggle.setText("Off");
				}
					
			}
		});
		
		uvaModeToggle.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
					Boolean newValue)
			{
				if(newValue)
				{
					uvaModeToggle.setText("On");
				}
				
				else
				{
					uvaModeToggle.setText("Off");
				}
			}
		});
		
		standbyTimeoutToggle.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
					Boolean newValue)
			{
				if(newValue)
				{
					standbyTimeoutToggle.setText("On");
				}
				
				else
				{
					standbyTimeoutToggle.setText("Off");
				}
			}
		});
		
		// Places the injected toolbar node inside this view's container.
		connectionToolBarVBox.getChildren().add(connectionToolBarView);
		
		// bindBidirectional first copies the view model value into the control, so the view model
		// decides each control's initial state.
		controllModeComboBox.valueProperty().bindBidirectional(viewModel.controllModeProperty());
		nightOperationToggle.selectedProperty().bindBidirectional(viewModel.nightOperationToggleEnabledProperty());
		uvaModeToggle.selectedProperty().bindBidirectional(viewModel.uvaToggleEnabledProperty());
		// These combo boxes are disabled while their view model enabled flag is false. Because
		// disableProperty is now bound, setting it directly later would throw.
		uvaLevelComboBox.disableProperty().bind(viewModel.uvaLevelComboBoxEnabledProperty().not());
		uvaChannelComboBox.disableProperty().bind(viewModel.uvaChannelComboBoxEnabledProperty().not());
		uvaLevelComboBox.valueProperty().bindBidirectional(viewModel.uvaLevelProperty());
		uvaChannelComboBox.valueProperty().bindBidirectional(viewModel.uvaChannelProperty());
		
		standbyTimeoutToggle.selectedProperty().bindBidirectional(viewModel.standbyTimoeoutEnabledProperty());
		standbyTimeoutComboBox.disableProperty().bind(viewModel.standbyTimeoutComboBoxEnabledProperty().not());
		standbyTimeoutComboBox.valueProperty().bindBidirectional(viewModel.standbyTimeoutProperty());
		// The view model decides which section is visible. The label handlers below only ask it to
		// switch.
		deviceContentHBox.visibleProperty().bind(viewModel.deviceTabEnabledProperty());
		aboutContentHBox.visibleProperty().bind(viewModel.aboutTabEnabledProperty());
		deviceNameTextField.textProperty().bindBidirectional(viewModel.deviceNameProperty());
		textAreaBuildVersion.textProperty().bind(viewModel.buildVersionProperty());
		// While general settings are locked, the device section stays visible but is disabled.
		deviceContentHBox.disableProperty().bind(viewModel.generalSettingsLockedProperty());
		
		addEventHandlingToAboutLabel();
		addEventHandlingToDeviceLabel();
		
		// This call comes before the deviceTabEnabled listener is registered, so the device
		// section appears without a fade. That is why the label colour is set by hand on the next
		// line.
		viewModel.enableDeviceTab();
		
		deviceLabel.setTextFill(Color.web("#0062bb"));
		// An active section's label gets the highlight colour and its content fades in; an
		// inactive one turns white. The mouse handlers check the same flag, so hover colours never
		// override the active label.
		viewModel.deviceTabEnabledProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				if(newValue)
				{
					deviceLabel.setTextFill(Color.web("#0062bb"));
					fadeInNode(deviceContentHBox);
				}
				else
				{
					deviceLabel.setTextFill(Color.web("#FFFFFF"));
				}
				
			}
		});
		
		viewModel.aboutTabEnabledProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				if(newValue)
				{
					aboutLabel.setTextFill(Color.web("#0062bb"));
					fadeInNode(aboutContentHBox);
				}
				else
				{
					aboutLabel.setTextFill(Color.web("#FFFFFF"));
				}
				
			}
		});
	}
	
	
	/**
	 * FXML event handler that asks the view model to show the about section.
	 */
	@FXML
    void enableAboutTab(MouseEvent event) 
    {
		viewModel.enableAboutTab();
    }

    /**
     * FXML event handler that asks the view model to show the device section.
     */
    @FXML
    void enableDeviceTab(MouseEvent event)
    {
    	viewModel.enableDeviceTab();
    }
    
    private void fadeInNode(Node node)
    {
        // Opacity is set to 0 before play so the node does not show at full opacity for a frame
        // before the 200 ms fade starts.
        node.setOpacity(0);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(200), node);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.play();
    }
    
    
    /**
     * Hover, press and exit colours apply only while the device section is inactive, so the active
     * label keeps its highlight. Exit restores white, the inactive colour. Release switches
     * sections only when the device section is not already shown.
     */
    private void addEventHandlingToDeviceLabel()
	{
		deviceLabel.setOnMouseEntered(event ->
		{
			if(!viewModel.isDeviceTabEnabled())
			deviceLabel.setTextFill(Color.web("#2e2e2e"));
		});

		deviceLabel.setOnMousePressed(event ->
		{
			if(!viewModel.isDeviceTabEnabled())
			deviceLabel.setTextFill(Color.web("#454545"));
		});

		deviceLabel.setOnMouseExited(event ->
		{
			if(!viewModel.isDeviceTabEnabled())
			deviceLabel.setTextFill(Color.web("#FFFFFF"));
		});

		deviceLabel.addEventHandler(MouseEvent.MOUSE_RELEASED, event ->
		{
			if(!viewModel.isDeviceTabEnabled())
			viewModel.enableDeviceTab();
		});
	}

    /**
     * Mirrors the device label handling for the about label, using the about section flag.
     */
    private void addEventHandlingToAboutLabel()
	{
		aboutLabel.setOnMouseEntered(event ->
		{
			if(!viewModel.isAboutTabEnabled())
			aboutLabel.setTextFill(Color.web("#2e2e2e"));
		});

		aboutLabel.setOnMousePressed(event ->
		{
			if(!viewModel.isAboutTabEnabled())
			aboutLabel.setTextFill(Color.web("#454545"));
		});

		aboutLabel.setOnMouseExited(event ->
		{
			if(!viewModel.isAboutTabEnabled())
			aboutLabel.setTextFill(Color.web("#FFFFFF"));

		});

		aboutLabel.addEventHandler(MouseEvent.MOUSE_RELEASED, event ->
		{
			if(!viewModel.isAboutTabEnabled())
			viewModel.enableAboutTab();

		});
	}


	private Chart createStaticRCInformationChart() 
	{


		// The x axis spans -100 to 100 with 40-unit ticks, so tick marks fall at each range
		// boundary: -100, -60, -20, 20, 60, 100.
		final NumberAxis xAxis = new NumberAxis("RC channel [%]", -100, 100, 40);
		// The y axis is only a frame from 0 to 20. It is hidden by opacity but still takes layout
		// space, and it gives the bands a fixed height of 10.
		final NumberAxis yAxis = new NumberAxis(0, 20, 20);

		xAxis.setForceZeroInRange(true);
		yAxis.setOpacity(0);

		ObservableList<XYChart.Series<Double,Double>> lineChartData = FXCollections.observableArrayList();

		// Each series is a flat segment at y = 10 covering 40 units of the x axis. Neighbouring
		// series share an endpoint, for example -60 for the first and second, so the five filled
		// areas touch without gaps.
		XYChart.Series<Double,Double> serie1 = 
				new XYChart.Series<Double,Double>("LightCondition 1", FXCollections.observableArrayList(
						new XYChart.Data<Double,Double>(-100.0, 10.0),
						new XYChart.Data<Double,Double>(-60.0, 10.0)
						));

		XYChart.Series<Double,Double> serie2 = 
				new XYChart.Series<Double,Double>("LightCondition 2", FXCollections.observableArrayList(
						new XYChart.Data<Double,Double>(-60.0, 10.0),
						new XYChart.Data<Double,Double>(-20.0, 10.0)
						));

		XYChart.Series<Double,Double> serie3 = 
				new XYChart.Series<Double,Double>("LightCondition 3", FXCollections.observableArrayList(
						new XYChart.Data<Double,Double>(-20.0, 10.0),
						new XYChart.Data<Double,Double>(20.0, 10.0)
						));

		XYChart.Series<Double,Double> serie4 = 
				new XYChart.Series<Double,Double>("LightCondition 4", FXCollections.observableArrayList(
						new XYChart.Data<Double,Double>(20.0, 10.0),
						new XYChart.Data<Double,Double>(60.0, 10.0)
						));

		XYChart.Series<Double,Double> serie5 = 
				new XYChart.Series<Double,Double>("LightCondition 5", FXCollections.observableArrayList(
						new XYChart.Data<Double,Double>(60.0, 10.0),
						new XYChart.Data<Double,Double>(100.0, 10.0)
						));



		lineChartData.addAll(serie1,serie2,serie3,serie4,serie5);

		AreaChart chart = new AreaChart(xAxis,yAxis,lineChartData);

		// The stylesheet is looked up next to this class in the same package. If it is missing,
		// getResource returns null and toExternalForm throws a NullPointerException while the view
		// is being built.
		String css = GeneralSettingsView.class.getResource("chart.css").toExternalForm(); 
		chart.getStylesheets().add(css);

		return chart;
	}
}
