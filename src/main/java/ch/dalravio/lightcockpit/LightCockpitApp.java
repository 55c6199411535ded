/*
 * Starts the JavaFX desktop application by reading version data from a git.properties resource and
 * building one shared model graph: five SLCModel objects, five light conditions of five
 * DoughnutModel objects each, a light condition manager, and the serial and USB HID managers. It
 * then loads the mvvmFX views with their view models and nests them into a single main view.
 * Listeners forward model flags to the notification center and rebind view models when the active
 * light condition or the selected doughnut changes. Subscriptions turn replies published under
 * SerialCommManager keys into DTOs and presets pushed into the models, and the manager threads
 * start only after all of this is wired.
 */
package ch.dalravio.lightcockpit;

import ch.dalravio.lightcockpit.com.SerialCommManager;
import ch.dalravio.lightcockpit.com.SerialCommTask;
import ch.dalravio.lightcockpit.com.UsbHidDeviceManager;
import ch.dalravio.lightcockpit.db.SLCPreset;
import ch.dalravio.lightcockpit.io.LightProjectFileHandlerModel;
import ch.dalravio.lightcockpit.io.dto.GeneralSettingsDTO;
import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;
import ch.dalravio.lightcockpit.log.LoggerController;
import ch.dalravio.lightcockpit.ui.controller.SplashScreenController;
import ch.dalravio.lightcockpit.ui.model.ComposerModel;
import ch.dalravio.lightcockpit.ui.model.ConnectionToolBarModel;
import ch.dalravio.lightcockpit.ui.model.DoughnutModel;
import ch.dalravio.lightcockpit.ui.model.FirmwareUploaderModel;
import ch.dalravio.lightcockpit.ui.model.GeneralSettingsModel;
import ch.dalravio.lightcockpit.ui.model.LightCockpitModel;
import ch.dalravio.lightcockpit.ui.model.LightCondition;
import ch.dalravio.lightcockpit.ui.model.LightConditionManager;
import ch.dalravio.lightcockpit.ui.model.PresetLibraryModel;
import ch.dalravio.lightcockpit.ui.model.SLCModel;
import ch.dalravio.lightcockpit.ui.view.ComposerView;
import ch.dalravio.lightcockpit.ui.view.ConnectionToolBarView;
import ch.dalravio.lightcockpit.ui.view.CopyToolView;
import ch.dalravio.lightcockpit.ui.view.DoughnutChartView;
import ch.dalravio.lightcockpit.ui.view.FirmwareUpdaterView;
import ch.dalravio.lightcockpit.ui.view.GeneralSettingsView;
import ch.dalravio.lightcockpit.ui.view.LightCockpitView;
import ch.dalravio.lightcockpit.ui.view.LightProjectFileHandlerView;
import ch.dalravio.lightcockpit.ui.view.PresetLibraryView;
import ch.dalravio.lightcockpit.ui.view.SLCSettingsView;
import ch.dalravio.lightcockpit.ui.viewmodel.ComposerViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.ConnectionToolBarViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.CopyToolViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.DoughnutChartViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.FirmwareUpdaterViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.GeneralSettingsViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.LightCockpitViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.LightProjectFileHandlerViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.PresetLibraryViewModel;
import ch.dalravio.lightcockpit.ui.viewmodel.SLCSettingsViewModel;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JavaFX entry class whose start method is the only place the models, views and notification
 * handlers are created and linked, so every cross-component link lives here.
 */
public class LightCockpitApp extends Application {

	/**
	 * Index i holds the light condition built with state i + 1, which lets the device handlers map
	 * a 1-based state to an index by subtracting one.
	 */
	private List<LightCondition> lightConditions = null;
	/**
	 * Five models named SLC1 to SLC5 at indices 0 to 4, each shared by the same-index doughnut of
	 * every light condition.
	 */
	private List<SLCModel> slcModels = null;
	private GeneralSettingsModel generalSettingsModel = null;
	private ComposerModel composerModel = null;
	private LightConditionManager lightConditionManager = null;
	private PresetLibraryModel presetLibraryModel;
	private EntityManagerFactory emf = null;
	private EntityManager em = null;
	private SerialCommManager comManager = null;
	private UsbHidDeviceManager hidManager = null;
	/**
	 * Process-wide mvvmFX notification center; the listeners below publish to it and the
	 * subscriptions below receive device replies through it, keyed by string constants.
	 */
	private final NotificationCenter notificationCenter = MvvmFX.getNotificationCenter();

	/**
	 * Stays -1 until start parses the closest git tag; it is public static so other classes can
	 * read it after startup.
	 */
	public static int majorRevisionDigit = -1;
	public static int minorRevisionDigit = -1;
	/**
	 * Filled by initBuildVersion as "<build version>-<abbreviated commit id>" and reused for the
	 * window title, the general settings model and the splash screen.
	 */
	public static String buildVersion = "";

	/**
	 * Logs the shutdown steps and flash writes triggered from the handlers below.
	 */
	private static final Logger logger = LogManager.getLogger(LightCockpitApp.class);

	/**
	 * Runs on the JavaFX application thread after launch, and the creation order inside it matters
	 * because several factory methods read fields set by earlier steps.
	 */
	@Override
	public void start(Stage stage) throws IOException {
		// activate loggers at first
		new LoggerController();

		// read versioning info and resource from git prperties file
		Properties properties = new Properties();
		// try-with-resources closes the stream after loading; if the resource is missing the
		// stream is null, load fails, and start aborts before any window exists.
		try (InputStream gitProperties = this.getClass().getClassLoader().getResourceAsStream("git.properties")) {
			properties.load(gitProperties);
		}
		// The build version is read first because the title, GeneralSettingsModel and the splash
		// screen all take it.
		initBuildVersion(properties);
		initMajorRevisionDigit(properties);
		initMinorRevisionDigit(properties);

		// adjust stage settings
		stage.setTitle("dalravio's LightCockpit - v" + buildVersion);
		// The icon is loaded from the classpath root, so the image must be packaged under /images.
		stage.getIcons().add(new Image("/images/App_Icon2_300_300.png"));

		// init models
		presetLibraryModel = new PresetLibraryModel();
		// The preset library model must exist before createLightConditions, because
		// createLightCondition passes the presetLibraryModel field to every DoughnutModel.
		PresetLibraryViewModel presetViewModel = new PresetLibraryViewModel(presetLibraryModel);
		// The HID manager is created before the serial manager because createSerialComManager
		// binds to its connection property and would fail on a null field.
		hidManager = createUSBHidManager();
		comManager = createSerialComManager();
		slcModels = createSLCModels(comManager);
		// The field is assigned here, before createComposerModel, which reads the lightConditions
		// field rather than a parameter.
		lightConditions = createLightConditions(slcModels);
		lightConditionManager = createLightConditionManager(lightConditions);
		composerModel = createComposerModel(presetLibraryModel, lightConditionManager);
		ComposerViewModel composerViewModel = new ComposerViewModel(composerModel);
		// The five chart view models start bound to the doughnuts of the first light condition
		// (state 1), and later condition changes rebind them in place.
		DoughnutModel doughnutModel1 = lightConditions.get(0).getDoughnutModel(0);
		DoughnutModel doughnutModel2 = lightConditions.get(0).getDoughnutModel(1);
		DoughnutModel doughnutModel3 = lightConditions.get(0).getDoughnutModel(2);
		DoughnutModel doughnutModel4 = lightConditions.get(0).getDoughnutModel(3);
		DoughnutModel doughnutModel5 = lightConditions.get(0).getDoughnutModel(4);
		// The preset library starts pointed at SLC1 of state 1, matching the first chart.
		presetLibraryModel.setActiveDoughnutModel(doughnutModel1);

		// init view models
		DoughnutChartViewModel viewModel1 = new DoughnutChartViewModel(doughnutModel1);
		DoughnutChartViewModel viewModel2 = new DoughnutChartViewModel(doughnutModel2);
		DoughnutChartViewModel viewModel3 = new DoughnutChartViewModel(doughnutModel3);
		DoughnutChartViewModel viewModel4 = new DoughnutChartViewModel(doughnutModel4);
		DoughnutChartViewModel viewModel5 = new DoughnutChartViewModel(doughnutModel5);

		// init and link views
		ViewTuple<DoughnutChartView, DoughnutChartViewModel> viewTuple1 = FluentViewLoader
				.javaView(DoughnutChartView.class).viewModel(viewModel1).load();
		ViewTuple<DoughnutChartView, DoughnutChartViewModel> viewTuple2 = FluentViewLoader
				.javaView(DoughnutChartView.class).viewModel(viewModel2).load();
		ViewTuple<DoughnutChartView, DoughnutChartViewModel> viewTuple3 = FluentViewLoader
				.javaView(DoughnutChartView.class).viewModel(viewModel3).load();
		ViewTuple<DoughnutChartView, DoughnutChartViewModel> viewTuple4 = FluentViewLoader
				.javaView(DoughnutChartView.class).viewModel(viewModel4).load();
		ViewTuple<DoughnutChartView, DoughnutChartViewModel> viewTuple5 = FluentViewLoader
				.javaView(DoughnutChartView.class).viewModel(viewModel5).load();

		// get the root nodes of the chart views
		Parent chart1 = viewTuple1.getView();
		Parent chart2 = viewTuple2.getView();
		Parent chart3 = viewTuple3.getView();
		Parent chart4 = viewTuple4.getView();
		Parent chart5 = viewTuple5.getView();

		// init compser views, ToolBarViews, submodels and viewmodels
		ConnectionToolBarModel connectionToolBarModel = new ConnectionToolBarModel(hidManager, comManager);

		ConnectionToolBarViewModel connectionToolBarViewModel = new ConnectionToolBarViewModel(connectionToolBarModel);

		ViewTuple<ConnectionToolBarView, ConnectionToolBarViewModel> connectionToolBarViewTuple = FluentViewLoader
				.fxmlView(ConnectionToolBarView.class).viewModel(connectionToolBarViewModel).load();
		// This first toolbar instance is embedded by GeneralSettingsView.
		Parent connectionToolBarView = connectionToolBarViewTuple.getView();

		ConnectionToolBarViewModel connectionToolBarViewModel2 = new ConnectionToolBarViewModel(connectionToolBarModel);

		ViewTuple<ConnectionToolBarView, ConnectionToolBarViewModel> connectionToolBarViewTuple2 = FluentViewLoader
				.fxmlView(ConnectionToolBarView.class).viewModel(connectionToolBarViewModel2).load();
		// This second toolbar instance is embedded by ComposerView.
		Parent connectionToolBarView2 = connectionToolBarViewTuple2.getView();

		ConnectionToolBarViewModel connectionToolBarViewModel3 = new ConnectionToolBarViewModel(connectionToolBarModel);

		ViewTuple<ConnectionToolBarView, ConnectionToolBarViewModel> connectionToolBarViewTuple3 = FluentViewLoader
				.fxmlView(ConnectionToolBarView.class).viewModel(connectionToolBarViewModel3).load();
		// This third toolbar instance is embedded by FirmwareUpdaterView.
		Parent connectionToolBarView3 = connectionToolBarViewTuple3.getView();

		ViewTuple<PresetLibraryView, PresetLibraryViewModel> presetViewTuple = FluentViewLoader
				.fxmlView(PresetLibraryView.class).viewModel(presetViewModel).load();
		Parent presetView = presetViewTuple.getView();

		// The settings panel starts on the settings of the SLC behind the first doughnut and is
		// switched later by the main doughnut listener.
		SLCSettingsViewModel settingsViewModel = new SLCSettingsViewModel(
				doughnutModel1.getSlcModel().getSettings());
		ViewTuple<SLCSettingsView, SLCSettingsViewModel> settingsViewTuple = FluentViewLoader
				.fxmlView(SLCSettingsView.class).viewModel(settingsViewModel).load();

		Parent settingsView = settingsViewTuple.getView();

		CopyToolViewModel copyToolViewModel = new CopyToolViewModel(composerModel);
		// A pre-built code-behind instance is handed to the loader via codeBehind instead of
		// letting it construct one.
		CopyToolView copyToolView = new CopyToolView();
		ViewTuple<CopyToolView, CopyToolViewModel> propagationToolViewTuple = FluentViewLoader
				.fxmlView(CopyToolView.class).viewModel(copyToolViewModel).codeBehind(copyToolView).load();
		Parent propagationToolParent = propagationToolViewTuple.getView();

		generalSettingsModel = new GeneralSettingsModel(comManager, buildVersion);
		GeneralSettingsViewModel generalSettingsViewModel = new GeneralSettingsViewModel(generalSettingsModel);
		// Passing a pre-built code-behind is what lets a view take constructor arguments, here the
		// toolbar node it embeds.
		GeneralSettingsView generalSettingsView = new GeneralSettingsView(connectionToolBarView);
		ViewTuple<GeneralSettingsView, GeneralSettingsViewModel> generalSettingsViewTuple = FluentViewLoader
				.fxmlView(GeneralSettingsView.class).viewModel(generalSettingsViewModel).codeBehind(generalSettingsView)
				.load();
		Parent gSView = generalSettingsViewTuple.getView();

		// The firmware uploader model gets both managers, the light condition manager and the
		// general settings model; it is also the target of the firmware version handler near the
		// end of start.
		FirmwareUploaderModel firmwareUpdaterModel = new FirmwareUploaderModel(hidManager, comManager,
				lightConditionManager, generalSettingsModel);
		FirmwareUpdaterViewModel firmwareUpdaterViewModel = new FirmwareUpdaterViewModel(firmwareUpdaterModel);
		FirmwareUpdaterView firmwareUpdaterView = new FirmwareUpdaterView(connectionToolBarView3);
		ViewTuple<FirmwareUpdaterView, FirmwareUpdaterViewModel> firmwareUpdaterViewTuple = FluentViewLoader
				.fxmlView(FirmwareUpdaterView.class).viewModel(firmwareUpdaterViewModel).codeBehind(firmwareUpdaterView)
				.load();
		Parent fuView = firmwareUpdaterViewTuple.getView();

		// ComposerView receives all five charts, the preset, settings and copy-tool nodes and the
		// second toolbar, so every one of them must be loaded before this point.
		ComposerView composerView = new ComposerView(chart1, chart2, chart3, chart4, chart5, presetView, settingsView,
				connectionToolBarView2, propagationToolParent);
		ViewTuple<ComposerView, ComposerViewModel> composerViewTuple = FluentViewLoader.fxmlView(ComposerView.class)
				.viewModel(composerViewModel).codeBehind(composerView).load();
		Parent cpView = composerViewTuple.getView();

		// The project file handler works on the same general settings model and light condition
		// manager instances the other screens edit.
		LightProjectFileHandlerModel lightProjectFileHandler = new LightProjectFileHandlerModel(generalSettingsModel,
				lightConditionManager);
		LightProjectFileHandlerViewModel lightProjectFileHandlerViewModel = new LightProjectFileHandlerViewModel(
				lightProjectFileHandler);
		ViewTuple<LightProjectFileHandlerView, LightProjectFileHandlerViewModel> lightProjectViewTuple = FluentViewLoader
				.fxmlView(LightProjectFileHandlerView.class).viewModel(lightProjectFileHandlerViewModel).load();
		Parent lightProjectView = lightProjectViewTuple.getView();

		// create main view
		LightCockpitModel appModel = new LightCockpitModel(composerModel, firmwareUpdaterModel, generalSettingsModel,
				lightProjectFileHandler, connectionToolBarModel, lightConditionManager);
		LightCockpitViewModel lightCockpitViewModel = new LightCockpitViewModel(appModel);
		LightCockpitView lightCockpitView = new LightCockpitView(cpView, fuView, gSView, lightProjectView);
		ViewTuple<LightCockpitView, LightCockpitViewModel> lightCockpitViewTuple = FluentViewLoader
				.fxmlView(LightCockpitView.class).viewModel(lightCockpitViewModel).codeBehind(lightCockpitView).load();
		Parent lcView = lightCockpitViewTuple.getView();

		// create splashscreen and bind modelProperty to view change
		SplashScreenController splashScreen = new SplashScreenController(buildVersion);
		// The listener reacts to any change of the done property, so the main scene is set and
		// shown the first time the splash screen flips it.
		splashScreen.splashScreenDoneProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// The main window is shown only from this callback, never directly from start.
				stage.setScene(new Scene(lcView));
				stage.show();

				// shutdown task when closing application
				stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
					@Override
					public void handle(WindowEvent event) {
						logger.info("Stopping com manager");
						comManager.stopRequest();
						logger.info("Stopping USB HID manager");
						hidManager.shutdown();
						logger.info("Exiting application...");
					}
				});
			}
		});

		// setup orange label action
		generalSettingsModel.unsavedModificationProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					notificationCenter.publish(ConnectionToolBarModel.UNFLASEHD_GENERAL_SETTINGS_MOD, true);
				} else {
					notificationCenter.publish(ConnectionToolBarModel.UNFLASEHD_GENERAL_SETTINGS_MOD, false);
				}
			}
		});

		// setup orange label action for doughnut modifications
		lightConditionManager.unsavedModificationProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					notificationCenter.publish(ConnectionToolBarModel.UNFLASEHD_DOUGHNUT_MOD, true);
				} else {
					notificationCenter.publish(ConnectionToolBarModel.UNFLASEHD_DOUGHNUT_MOD, false);
				}
			}
		});

		// show the settings of the active doughnut model in the settings view
		composerModel.mainDoughnutModelProperty().addListener(new ChangeListener() {
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				DoughnutModel activeModel = (DoughnutModel) newValue;
				settingsViewModel.setSLCSettingsModel(activeModel.getSlcModel().getSettings());
			}
		});

		// Rebinds the existing five chart view models to the doughnuts of the new active condition
		// instead of reloading views; it expects a non-null new condition with at least five
		// doughnuts.
		lightConditionManager.activeLightConditionProperty().addListener(new ChangeListener<LightCondition>() {
			@Override
			public void changed(ObservableValue<? extends LightCondition> observable, LightCondition oldValue,
					LightCondition newValue) {
				viewModel1.setModel(newValue.getDoughnutModel(0));
				viewModel2.setModel(newValue.getDoughnutModel(1));
				viewModel3.setModel(newValue.getDoughnutModel(2));
				viewModel4.setModel(newValue.getDoughnutModel(3));
				viewModel5.setModel(newValue.getDoughnutModel(4));
			}
		});

		// Only a connect event (true) clears the unflashed-modification flag on the toolbar model,
		// while a disconnect leaves it unchanged.
		hidManager.deviceConnectionProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					connectionToolBarModel.setUnflashedModification(false);
				}
			}
		});

		// Nofications related code
		// write modifications to flash on request
		notificationCenter.subscribe("Write Modifications To Flash", (key, payload) -> {
			logger.debug("Writing modification to flash");
			comManager.addTaskToJobQueue(new SerialCommTask(SerialCommManager.LD5Command.STORE_ALL_SETTINGS));
		});

		// read out slc1 preset and updates preset settings model if it is
		// active model
		notificationCenter.subscribe(SerialCommManager.GET_SLC1_PATTERN, (key, payload) -> {
			SLCPreset preset = (SLCPreset) payload[0];
			int state = ((int) payload[1]) - 1;

			// Store received preset
			DoughnutModel model = lightConditions.get(state).getDoughnutModel(0);
			model.setSLCPresetReceivedFromLD(preset);

			// update data in model
			if (lightConditionManager.getActiveLightCondition() == lightConditions.get(state)) {
				model = lightConditionManager.getActiveLightCondition().getDoughnutModel(0);
				model.sendData();
			}
		});

		// read out slc2 preset
		notificationCenter.subscribe(SerialCommManager.GET_SLC2_PATTERN, (key, payload) -> {
			SLCPreset preset = (SLCPreset) payload[0];
			int state = ((int) payload[1]) - 1;

			// Store received preset
			DoughnutModel model = lightConditions.get(state).getDoughnutModel(1);
			model.setSLCPresetReceivedFromLD(preset);

			// update data in model
			if (lightConditionManager.getActiveLightCondition() == lightConditions.get(state)) {
				model = lightConditionManager.getActiveLightCondition().getDoughnutModel(1);
				model.sendData();
			}

		});

		// read out slc3 preset
		notificationCenter.subscribe(SerialCommManager.GET_SLC3_PATTERN, (key, payload) -> {
			SLCPreset preset = (SLCPreset) payload[0];
			int state = ((int) payload[1]) - 1;

			// Store received preset
			DoughnutModel model = lightConditions.get(state).getDoughnutModel(2);
			model.setSLCPresetReceivedFromLD(preset);

			// update data in model
			if (lightConditionManager.getActiveLightCondition() == lightConditions.get(state)) {
				model = lightConditionManager.getActiveLightCondition().getDoughnutModel(2);
				model.sendData();
			}

		});

		// read out slc4 preset
		notificationCenter.subscribe(SerialCommManager.GET_SLC4_PATTERN, (key, payload) -> {
			SLCPreset preset = (SLCPreset) payload[0];
			int state = ((int) payload[1]) - 1;

			// Store received preset
			DoughnutModel model = lightConditions.get(state).getDoughnutModel(3);
			model.setSLCPresetReceivedFromLD(preset);

			// update data in model
			if (lightConditionManager.getActiveLightCondition() == lightConditions.get(state)) {
				model = lightConditionManager.getActiveLightCondition().getDoughnutModel(3);
				model.sendData();
			}
		});

		// read out slc5 preset
		notificationCenter.subscribe(SerialCommManager.GET_SLC5_PATTERN, (key, payload) -> {
			SLCPreset preset = (SLCPreset) payload[0];
			int state = ((int) payload[1]) - 1;

			// Store received preset
			DoughnutModel model = lightConditions.get(state).getDoughnutModel(4);
			model.setSLCPresetReceivedFromLD(preset);

			// update data in model
			if (lightConditionManager.getActiveLightCondition() == lightConditions.get(state)) {
				model = lightConditionManager.getActiveLightCondition().getDoughnutModel(4);
				model.sendData();
			}
		});

		// read out device name
		notificationCenter.subscribe(SerialCommManager.GET_UNIT_NAME,
				(key, payload) -> generalSettingsModel.setDeviceNameFromLD(((String) payload[0])));

		// read out slc1 settings
		notificationCenter.subscribe(SerialCommManager.GET_SLC1_SETTINGS, (key, payload) -> Platform.runLater(() -> {
			slcModels.get(0).getSettings();

			// subscribe SLC1 settings to a model
			SLCModel slcModel = slcModels.get(0);
			// DimmLevel, Plug and Play, Maximum Light Tracking, Mean Value,
			int dimmLevel = (int) payload[0];
			boolean plugAndPlayEnabled = ((int) payload[1] == 0) ? false : true;
			boolean mltEnabled = ((int) payload[2] == 0) ? false : true;
			// The raw value is scaled by 17.5 and truncated, so 4 gives 70 and 3 gives 52 (from
			// 52.5); with plug and play enabled the result is forced to 70 whatever was received.
			int mAValue = (int) (((int) payload[3]) * 17.5);
			mAValue = (plugAndPlayEnabled) ? 70 : mAValue;

			SLCSettingsDTO data = new SLCSettingsDTO();
			data.dimmLevel = (double) dimmLevel;
			data.plugAndPlay = plugAndPlayEnabled;
			data.maximumLightTracking = mltEnabled;
			// The current value is stored as display text, so 70 becomes "70 mA".
			data.meanValue = mAValue + " mA";
			slcModel.setSettingsReceivedFromLD(data);
		}));

		// read out slc2 settings
		notificationCenter.subscribe(SerialCommManager.GET_SLC2_SETTINGS, (key, payload) -> Platform.runLater(() -> {
			slcModels.get(0).getSettings();

			// subscribe SLC2 settings to a model
			SLCModel slcModel = slcModels.get(1);
			// DimmLevel, Plug and Play, Maximum Light Tracking, Mean Value,
			int dimmLevel = (int) payload[0];
			boolean plugAndPlayEnabled = ((int) payload[1] == 0) ? false : true;
			boolean mltEnabled = ((int) payload[2] == 0) ? false : true;
			int mAValue = (int) (((int) payload[3]) * 17.5);
			mAValue = (plugAndPlayEnabled) ? 70 : mAValue;

			SLCSettingsDTO data = new SLCSettingsDTO();
			data.dimmLevel = (double) dimmLevel;
			data.plugAndPlay = plugAndPlayEnabled;
			data.maximumLightTracking = mltEnabled;
			data.meanValue = mAValue + " mA";
			slcModel.setSettingsReceivedFromLD(data);
		}));

		// read out slc3 settings
		notificationCenter.subscribe(SerialCommManager.GET_SLC3_SETTINGS, (key, payload) -> Platform.runLater(() -> {
			slcModels.get(2).getSettings();

			// subscribe SLC3 settings to a model
			SLCModel slcModel = slcModels.get(2);
			// DimmLevel, Plug and Play, Maximum Light Tracking, Mean Value,
			int dimmLevel = (int) payload[0];
			boolean plugAndPlayEnabled = ((int) payload[1] == 0) ? false : true;
			boolean mltEnabled = ((int) payload[2] == 0) ? false : true;
			int mAValue = (int) (((int) payload[3]) * 17.5);
			mAValue = (plugAndPlayEnabled) ? 70 : mAValue;

			SLCSettingsDTO data = new SLCSettingsDTO();
			data.dimmLevel = (double) dimmLevel;
			data.plugAndPlay = plugAndPlayEnabled;
			data.maximumLightTracking = mltEnabled;
			data.meanValue = mAValue + " mA";
			slcModel.setSettingsReceivedFromLD(data);
		}));

		// read out slc4 settings
		notificationCenter.subscribe(SerialCommManager.GET_SLC4_SETTINGS, (key, payload) -> Platform.runLater(() -> {
			slcModels.get(3).getSettings();

			// subscribe SLC4 settings to a model
			SLCModel slcModel = slcModels.get(3);
			// DimmLevel, Plug and Play, Maximum Light Tracking, Mean Value,
			int dimmLevel = (int) payload[0];
			boolean plugAndPlayEnabled = ((int) payload[1] == 0) ? false : true;
			boolean mltEnabled = ((int) payload[2] == 0) ? false : true;
			int mAValue = (int) (((int) payload[3]) * 17.5);
			mAValue = (plugAndPlayEnabled) ? 70 : mAValue;

			SLCSettingsDTO data = new SLCSettingsDTO();
			data.dimmLevel = (double) dimmLevel;
			data.plugAndPlay = plugAndPlayEnabled;
			data.maximumLightTracking = mltEnabled;
			data.meanValue = mAValue + " mA";
			slcModel.setSettingsReceivedFromLD(data);
		}));

		// read out slc5 settings
		notificationCenter.subscribe(SerialCommManager.GET_SLC5_SETTINGS, (key, payload) -> Platform.runLater(() -> {
			slcModels.get(4).getSettings();

			// subscribe SLC5 settings to a model
			SLCModel slcModel = slcModels.get(4);
			// DimmLevel, Plug and Play, Maximum Light Tracking, Mean Value,
			int dimmLevel = (int) payload[0];
			boolean plugAndPlayEnabled = ((int) payload[1] == 0) ? false : true;
			boolean mltEnabled = ((int) payload[2] == 0) ? false : true;
			int mAValue = (int) (((int) payload[3]) * 17.5);
			mAValue = (plugAndPlayEnabled) ? 70 : mAValue;

			SLCSettingsDTO data = new SLCSettingsDTO();
			data.dimmLevel = (double) dimmLevel;
			data.plugAndPlay = plugAndPlayEnabled;
			data.maximumLightTracking = mltEnabled;
			data.meanValue = mAValue + " mA";
			slcModel.setSettingsReceivedFromLD(data);
		}));

		// read out general settings
		notificationCenter.subscribe(SerialCommManager.GET_GENERAL_SETTINGS, (key, payload) -> Platform.runLater(() -> {

			// define data transfer object to be filled with info
			GeneralSettingsDTO dto = new GeneralSettingsDTO();

			// take the old device name
			dto.deviceName = generalSettingsModel.getGeneralSettingsDTO().deviceName;

			// Control Mode
			int controlMode = (int) payload[0];
			// Only 0 means "Dynamic"; every other value is shown as "Static".
			if (controlMode == 0) {
				dto.controlMode = "Dynamic";
			} else {
				dto.controlMode = "Static";
			}

			// UVA enabled
			int uvaEnabled = (int) payload[1];
			if (uvaEnabled == 0) {
				dto.uvaEnabled = false;
			} else {
				dto.uvaEnabled = true;
			}

			// UVA Level
			int uvaLevel = (int) payload[2];
			// The level is divided by 10 as a double, so 33 becomes "3.3 V" and 30 becomes "3.0
			// V".
			String uvaLevelString = ((double) uvaLevel / 10) + " V";
			dto.uvaLevel = uvaLevelString;

			// SLC for uva
			int uvaChannel = (int) payload[3];
			// The channel number is appended unchanged, so 2 becomes "SLC2" with no range check.
			String uvaChannelString = "SLC" + uvaChannel;
			dto.uvaChannel = uvaChannelString;

			// StandBy Timeout enable
			int stbEnabled = (int) payload[4];
			if (stbEnabled == 0) {
				dto.standbyTimeoutEnabled = false;
			} else {
				dto.standbyTimeoutEnabled = true;
			}

			// StandBy Timeout delay
			int stbDelay = (int) payload[5];
			// Only the codes 0, 3, 12, 30 and 90 have labels (for example 12 gives "2 min"); any
			// other code falls back to "0 sec".
			switch (stbDelay) {
			case 0:
				dto.standbyTimeout = "0 sec";
				break;
			case 3:
				dto.standbyTimeout = "30 sec";
				break;
			case 12:
				dto.standbyTimeout = "2 min";
				break;
			case 30:
				dto.standbyTimeout = "5 min";
				break;
			case 90:
				dto.standbyTimeout = "15 min";
				break;
			default:
				dto.standbyTimeout = "0 sec";
				break;
			}

			// push to the model
			generalSettingsModel.setDataOnLD(dto);
		}));

		// read out current firmware version on LD
		notificationCenter.subscribe(SerialCommManager.GET_FIRMWARE_VERSION, (key, payload) -> Platform.runLater(() -> {

			// The cast unboxes a Byte and the 0xFF mask reads it as unsigned, so a byte of -1
			// becomes "255" instead of "-1".
			String majorRevisionNumber = String.valueOf(0xFF & (byte) payload[0]);
			String minorRevisionNumber = String.valueOf(0xFF & (byte) payload[1]);

			firmwareUpdaterModel.setMajorRevisionNumberOnLD(majorRevisionNumber);
			firmwareUpdaterModel.setMinorRevisionNumberOnLD(minorRevisionNumber);

		}));

		// start com and hid manager threads
		hidManager.execute();
		comManager.start();

	}

	/**
	 * extracts the minor revision number from closest git tag resource file
	 * 
	 * @param properties
	 * @throws NumberFormatException
	 */
	private void initMinorRevisionDigit(Properties properties) throws NumberFormatException {
		String gitClosestTagName = String.valueOf(properties.get("git.closest.tag.name"));
		gitClosestTagName = gitClosestTagName.substring(2, 3);
		minorRevisionDigit = Integer.valueOf(gitClosestTagName);
	}

	/**
	 * extracts the major revision number from closest git tag resource file
	 * 
	 * @param properties
	 * @throws NumberFormatException
	 */
	private void initMajorRevisionDigit(Properties properties) throws NumberFormatException {
		String gitClosestTagName = String.valueOf(properties.get("git.closest.tag.name"));
		gitClosestTagName = gitClosestTagName.substring(0, 1);
		majorRevisionDigit = Integer.valueOf(gitClosestTagName);
	}

	/**
	 * builds the build version from the git build version and the abbreviated
	 * commit id
	 * 
	 * @param properties
	 */
	private void initBuildVersion(Properties properties) {
		String gitBuildVersion = String.valueOf(properties.get("git.build.version"));
		String gitCommitIdAbbrev = String.valueOf(properties.get("git.commit.id.abbrev"));
		buildVersion = gitBuildVersion + "-" + gitCommitIdAbbrev;
	}

	/**
	 * Instantiates a new LightConditionManager object, its context variables and
	 * methods
	 * 
	 * @param lightConditions
	 * @return the light condition manager
	 */
	public LightConditionManager createLightConditionManager(List<LightCondition> lightConditions) {
		LightConditionManager createdLightConditionManager = new LightConditionManager();
		lightConditions.forEach((lightCondition) -> {
			createdLightConditionManager.addLightCondition(lightCondition);
		});
		return createdLightConditionManager;
	}

	/**
	 * Instantiates a new SerialCommManager object, its context variables and methods
	 * 
	 * @return the serial comm manager
	 */
	public SerialCommManager createSerialComManager() {
		SerialCommManager createdComManager = new SerialCommManager();

		createdComManager.hidDeviceConnectedProperty().bind((hidManager.deviceConnectionProperty()));
		return createdComManager;
	}

	/**
	 * Instantiates a new UsbHidDeviceManager object, its context variables and
	 * methods
	 * 
	 * @return the USB HID device manager
	 */
	public UsbHidDeviceManager createUSBHidManager() {
		UsbHidDeviceManager createdHidManager = new UsbHidDeviceManager();
		return createdHidManager;
	}

	/**
	 * Instantiates a new ComposerModel object, its context variables and methods
	 * 
	 * @param presetLibraryModel
	 * @param lightConditionManager
	 * @return the composer model
	 */
	public ComposerModel createComposerModel(PresetLibraryModel presetLibraryModel,
			LightConditionManager lightConditionManager) {
		ComposerModel createdComposerModel = new ComposerModel(lightConditionManager, lightConditions, hidManager,
				comManager, presetLibraryModel);
		return createdComposerModel;
	}

	/**
	 * Instantiates a new SLCModel object, its context variables and methods
	 * 
	 * @param comManager
	 * @return list
	 */
	public List<SLCModel> createSLCModels(SerialCommManager comManager) {
		SLCModel slcOne = new SLCModel("SLC1", comManager);
		SLCModel slcTwo = new SLCModel("SLC2", comManager);
		SLCModel slcThree = new SLCModel("SLC3", comManager);
		SLCModel slcFour = new SLCModel("SLC4", comManager);
		SLCModel slcFive = new SLCModel("SLC5", comManager);

		List<SLCModel> slcModels = new ArrayList<>();
		slcModels.add(slcOne);
		slcModels.add(slcTwo);
		slcModels.add(slcThree);
		slcModels.add(slcFour);
		slcModels.add(slcFive);

		return slcModels;
	}

	/**
	 * Instantiates a new list of LightCondition objects, its context variables and
	 * methods
	 * 
	 * @param slcModels
	 * @return list
	 */
	public List<LightCondition> createLightConditions(List<SLCModel> slcModels) {
		LightCondition conditionOne = createLightCondition(slcModels, 1);

		LightCondition conditionTwo = createLightCondition(slcModels, 2);

		LightCondition conditionThree = createLightCondition(slcModels, 3);

		LightCondition conditionFour = createLightCondition(slcModels, 4);

		LightCondition conditionFive = createLightCondition(slcModels, 5);

		List<LightCondition> lightConditions = new ArrayList<>();
		lightConditions.add(conditionOne);
		lightConditions.add(conditionTwo);
		lightConditions.add(conditionThree);
		lightConditions.add(conditionFour);
		lightConditions.add(conditionFive);

		return lightConditions;
	}

	/**
	 * Instantiates a new LightCondition object, its context variables and methods
	 * 
	 * @param slcModels
	 * @param state
	 * @return condition
	 */
	public LightCondition createLightCondition(List<SLCModel> slcModels, int state) {
		LightCondition condition = new LightCondition(state);

		// Needs at least five SLC models in the list, and reads the presetLibraryModel field,
		// which must already be set.
		DoughnutModel slc1Model = new DoughnutModel("SLC1", slcModels.get(0), state, 20, presetLibraryModel);
		DoughnutModel slc2Model = new DoughnutModel("SLC2", slcModels.get(1), state, 20, presetLibraryModel);
		DoughnutModel slc3Model = new DoughnutModel("SLC3", slcModels.get(2), state, 20, presetLibraryModel);
		DoughnutModel slc4Model = new DoughnutModel("SLC4", slcModels.get(3), state, 20, presetLibraryModel);
		DoughnutModel slc5Model = new DoughnutModel("SLC5", slcModels.get(4), state, 20, presetLibraryModel);

		// The order of adding fixes the doughnut index used by getDoughnutModel, so index 0 is
		// SLC1 through index 4 for SLC5.
		condition.addDoughnutModel(slc1Model);
		condition.addDoughnutModel(slc2Model);
		condition.addDoughnutModel(slc3Model);
		condition.addDoughnutModel(slc4Model);
		condition.addDoughnutModel(slc5Model);

		return condition;
	}

	/**
	 * launch starts the JavaFX runtime, which creates this class and calls start on the
	 * application thread.
	 */
	public static void main(String[] args) {
		launch(args);
	}

}
