/*
 * Holds one editable light pattern for a light condition: a list of amplitude values plus a
 * rotation, and pushes it to the device whenever it changes. JavaFX properties hold the current
 * values. Listeners on the preset, the rotation and the amplitude list check sync, look up a
 * library name and call sendData, which rotates the values and hands them to the SLCModel. The
 * snapshot dataOnLD records what the device is believed to hold. validateState compares that
 * snapshot with the live values and the SLC's own flag to drive unsavedModification.
 */
package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.db.SLCPreset;
import ch.dalravio.lightcockpit.io.dto.DoughnutDTO;

import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;
import de.saxsys.mvvmfx.utils.notifications.NotificationObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DoughnutModel {

	
	/**
	 * Listeners are created here but attached only near the end, so the initial values set during
	 * construction neither send data nor revalidate.
	 */
	public DoughnutModel (String name, SLCModel slc, Integer lightConditionIndex, Integer numberOfDataElements,PresetLibraryModel presetLibraryModel) {
		this.numberOfDataElements = numberOfDataElements;
		this.lightConditionIndex  = lightConditionIndex;
		this.name.set(name);
		this.slcModel             = slc; 
		this.presetLibraryModel = presetLibraryModel;

		this.slcPresetChangeListener = new SLCPresetChangeListener();
		this.rotationChangeListener  = new RotationChangeListener();
		this.amplitudeDataListChangeListener = new AmplitudeDataListChangeListener();
		
		// The device snapshot starts as twenty 1.0 values at rotation 0. A model built with twenty
		// elements therefore starts with matching data.
		dataOnLD.amplitudeData = creatData(20);
		dataOnLD.rotation = 0;

		// One list instance backs both amplitudeDataList and amplitudeData, so later in-place
		// edits through updateAmplitudeData show up in both.
		ObservableList<Double> createdData = creatData(numberOfDataElements);
		amplitudeDataList.set(createdData);
		amplitudeData.set(createdData);

		lookUpName();

		// Activating the model pushes the current pattern once; deactivating only logs.
		active.addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				logger.debug("Doughnutmodel: " + name + " has been activated");
				sendData();
			} else {
				logger.debug("Doughnutmodel: " + name + " has been deactivated");
			}
		});

		addPropertyChangeListeners();

		// The SLC's own unsaved flag is one of the three sync conditions, so any change to it
		// re-runs the check.
		slcModel.unsavedModificationProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(
					ObservableValue<? extends Boolean> observable,
					Boolean oldValue,
					Boolean newValue) {
				validateState();
			}
		});

		// After a flash write the live values become the new snapshot. They are copied so later
		// edits to the live list cannot alter the snapshot.
		notificationCenter.subscribe("Write Modifications To Flash", new NotificationObserver() {
			@Override
			public void receivedNotification(String key, Object... payload) {
				unsavedModification.set(false);
				dataOnLD.amplitudeData = new ArrayList<>(getAmplitudeData());
				dataOnLD.rotation = getRotation();
			}
		});



		// A successful connect resets the snapshot the same way as a flash write.
		notificationCenter.subscribe("LD5 connected OK!", new NotificationObserver() {
			@Override
			public void receivedNotification(String key, Object... payload) {
				unsavedModification.set(false);
				dataOnLD.amplitudeData = new ArrayList<>(getAmplitudeData());
				dataOnLD.rotation = getRotation();
			}
		});
		
		// Read-only mirror of the owning SLC's name, exposed through slcModelNameProperty.
		slcModelName.bind(slcModel.nameProperty());
	}

	/**
	 * Names the pattern from the library by searching with a preset built from the current
	 * amplitudes and rotation, using empty text fields. The name is left unchanged when no library
	 * was given.
	 */
	private void lookUpName() {

		if (presetLibraryModel != null) {
			SLCPreset preset = new SLCPreset("","","",amplitudeData.get(),Double.valueOf(rotation.get()));
			String name = presetLibraryModel.searchLibraryForName(preset);
			setName(name);
		}

	}


	public boolean isUnsavedModification() {
		return unsavedModification.get();
	}

	public ReadOnlyBooleanProperty unsavedModificationProperty() {
		return unsavedModification.getReadOnlyProperty();
	}

	public int getRotation() {
		return rotation.get();
	}

	public void setRotation(int value) {
		rotation.set(value);
	}

	public IntegerProperty rotationProperty() {
		return rotation;
	}


	public String getName() {
		return name.get();
	}

	public void setName(String value) {
		name.set(value);
	}

	public StringProperty nameProperty() {
		return name;
	}


	public ObservableList getAmplitudeDataList() {
		return amplitudeDataList.get();
	}

	public void setAmplitudeDataList(ObservableList value) {
		amplitudeDataList.set(value);
	}

	public ListProperty amplitudeDataListProperty() {
		return amplitudeDataList;
	}

	/**
	 * Copies the given values into a new observable list, so edits to the model's list leave the
	 * source list untouched.
	 */
	private ObservableList<Double> creatData(int slots, List<Double> amplitudeDataList) {
		ObservableList<Double> data = FXCollections.observableArrayList(new ArrayList<Double>());
		data.addAll(amplitudeDataList);
		return data;
	}

	/**
	 * Fills a new list with `slots` values of 1.0. For example, 3 gives [1.0, 1.0, 1.0].
	 */
	private ObservableList<Double> creatData(int slots) {
		ObservableList<Double> newDataList = FXCollections.observableArrayList(new ArrayList<Double>());
		for (int i = 0; i < slots; i++) {

			newDataList.add(Double.valueOf(1));

		}
		return newDataList;
	}	

	/**
	 * Returns a rotated copy of the amplitude list, shifted by one slot per 18 units of rotation,
	 * modulo numberOfDataElements. With 20 elements and rotation 54, 54/18 = 3, so
	 * Collections.rotate moves index 0 to index 3. With rotation -36, -2 becomes 20 - 2 = 18,
	 * which is the same rotation as a positive shift.
	 */
	private List<Double> createDataToTransmit() {
		List<Double> rotatedAmplitudeDataList = new ArrayList<>();
		Collection<Double> values = getAmplitudeDataList();
		values.stream().forEach(data -> rotatedAmplitudeDataList.add(data));

		double numberOfRotation = rotation.doubleValue() ;
		// With numberOfDataElements at 0 the double remainder is NaN, and the int cast below turns
		// it into a shift of 0.
		double numberOfShifts = (numberOfRotation/18.0) % numberOfDataElements;
		double signum = Math.signum(numberOfShifts);
		switch((int) signum) {
		case -1:
			numberOfShifts = values.size() + numberOfShifts;
			break;
		}
		Collections.rotate(rotatedAmplitudeDataList, (int)numberOfShifts);
		return rotatedAmplitudeDataList;
	}
	/**
	 * Replaces the contents of the shared list in place. Once listeners are attached, this
	 * triggers validation, a name lookup and a send.
	 */
	public void updateAmplitudeData (Collection<Double> data) {
		amplitudeDataList.setAll(data);
	}

	public SLCModel getSlcModel() {
		return slcModel;
	}


	public boolean isActive() {
		return active.get();
	}

	public void setActive(boolean value) {
		active.set(value);
	}

	public BooleanProperty activeProperty() {
		return active;
	}

	public List getAmplitudeData() {
		return amplitudeData.get();
	}

	public void setAmplitudeData(List value) {
		amplitudeData.set(value);
	}

	public ObjectProperty amplitudeDataProperty() {
		return amplitudeData;
	}

	public SLCPreset getSlcPreset() {
		return slcPreset.get();
	}

	public void setSlcPreset(SLCPreset value) {
		slcPreset.set(value);
	}

	public ObjectProperty slcPresetProperty() {
		return slcPreset;
	}

	/**
	 * Sends the rotated values, the light condition index and the shift count. The count is
	 * computed the same way as in createDataToTransmit but truncated to int before the sign
	 * correction. For example, rotation 36 gives 2 and rotation -36 gives 20 - 2 = 18.
	 */
	public void sendData() {
		logger.debug("Data element modification has finished...");

		List<Double> createDataToTransmit = createDataToTransmit();

		double numberOfRotation = rotation.doubleValue();
		int numberOfShifts = (int)((numberOfRotation/18.0) % numberOfDataElements);
		double signum = Math.signum(numberOfShifts);
		switch((int) signum) {
		case -1:
			numberOfShifts = createDataToTransmit.size() + numberOfShifts ;
			break;
		}

		slcModel.sendDataPatternToLD(createDataToTransmit, lightConditionIndex, numberOfShifts);
	}	


	/**
	 * Setting the preset fires SLCPresetChangeListener, which loads the preset's rotation and
	 * amplitudes and sends them. The state is then rechecked.
	 */
	public void applyDoughnutDTO(DoughnutDTO dto) {
		SLCPreset preset = new SLCPreset(dto.name,dto.category,dto.description,dto.amplitudeData,Double.valueOf(dto.rotation));
		String name = presetLibraryModel.searchLibraryForName(preset);

		setName(name);
		setSlcPreset(preset);

		validateState();
	}
	/**
	 * Loads a preset read from the device without echoing it back. Listeners are detached first,
	 * so none of the setters below trigger a send. The snapshot is updated before the live values,
	 * so the model ends in sync with the device.
	 */
	public void setSLCPresetReceivedFromLD (SLCPreset preset) {
		removePropertyChangeListeners();
		dataOnLD.amplitudeData = new ArrayList<>(preset.getAmplitudeData());
		dataOnLD.rotation = preset.getRotation().intValue();

		String name = presetLibraryModel.searchLibraryForName(preset);
		setName(name);
		setSlcPreset(preset);
		logger.debug("Doughnut Model: slcPreset changed: setting rotation to " + preset.getRotation().intValue());
		setRotation(preset.getRotation().intValue());

		ObservableList<Double> creatdData = creatData(20, preset.getAmplitudeData());
		// JavaFX change listeners compare old and new values with equals, and lists compare by
		// content. Setting a list equal to the current one would therefore notify no observers.
		// Passing through twenty -1 placeholders makes sure observers see a change.
		ObservableList<Double> testData = FXCollections.<Double>observableArrayList();
		for (int i = 0; i < 20 ; i++) {
			testData.add(Double.valueOf(-1));
		}

		amplitudeDataList.set(testData);
		amplitudeData.set(testData);

		amplitudeDataList.set(creatdData);
		amplitudeData.set(creatdData); 

		addPropertyChangeListeners();
	}

	/**
	 * Must stay paired with removePropertyChangeListeners. Adding the same listener twice would
	 * make it fire twice per change.
	 */
	private void addPropertyChangeListeners() {
		slcPreset.addListener(slcPresetChangeListener); 
		rotation.addListener(rotationChangeListener); 
		amplitudeDataList.addListener(amplitudeDataListChangeListener);
	}
	
	private void removePropertyChangeListeners() {
		slcPreset.removeListener(slcPresetChangeListener);
		rotation.removeListener(rotationChangeListener);
		amplitudeDataList.removeListener(amplitudeDataListChangeListener);
	}

	/**
	 * The pattern counts as in sync only when the amplitudes equal the snapshot element by
	 * element, the rotation matches, and the SLC reports no unsaved change. Any mismatch marks it
	 * modified.
	 */
	private void validateState() {
		boolean amplitudeDataEquals = dataOnLD.amplitudeData.equals(amplitudeDataList.getValue());
		boolean rotationEquals = dataOnLD.rotation == rotation.getValue().intValue();
		boolean unsavedModificationEquals = !slcModel.isUnsavedModification();
		
		if (amplitudeDataEquals && rotationEquals && unsavedModificationEquals) {
			logger.debug("DoughnutModel: " + name + " : validationg state --> IN SYNC");
			unsavedModification.set(false);

		} else {
			logger.debug("DoughnutModel: " + name + " : validationg state --> OUT OF SYNC");
			unsavedModification.set(true);

		}
	}

	/**
	 * Amplitudes are copied so the DTO does not follow later edits. The name comes from the preset
	 * when one is set, otherwise from the model's looked-up name.
	 */
	public DoughnutDTO getCurrentDoughnutDTO() {
		DoughnutDTO dto = new DoughnutDTO();
		dto.amplitudeData = new ArrayList<>(getAmplitudeData());
		dto.rotation = getRotation();
		dto.name = getPresetName();
		dto.category = getCategory();
		dto.description = getDescription();
		return dto;
	}

	/**
	 * Returns an empty string when no preset has been applied.
	 */
	private String getDescription() {
		if (slcPreset.get() != null) {
			return getSlcPreset().getDescription();
		}

		return "";
	}

	private String getCategory() {
		if (slcPreset.get() != null) {
			return getSlcPreset().getCategory();
		}

		return "";
	}

	private String getPresetName() {
		if (slcPreset.get() != null) {
			return getSlcPreset().getName();
		}
		
		return getName();
	}
	
	
	public String getSlcModelName() {
		return slcModelName.get();
	}
	


	public ReadOnlyStringProperty slcModelNameProperty() {
		return slcModelName.getReadOnlyProperty();
	}
	
	/**
	 * Rotation and list listeners are detached while the preset is loaded, so the new values are
	 * sent only once, by the explicit sendData below, rather than once per setter.
	 */
	class SLCPresetChangeListener implements ChangeListener<SLCPreset> {
		@Override
		public void changed(ObservableValue<? extends SLCPreset> observable, SLCPreset oldValue, SLCPreset newValue) {
			rotation.removeListener(rotationChangeListener);
			amplitudeDataList.removeListener(amplitudeDataListChangeListener);

			String name = presetLibraryModel.searchLibraryForName(newValue);
			setName(name);
			logger.debug("Doughnut Model: slcPreset changed: setting rotation to " + newValue.getRotation().intValue());
			setRotation(newValue.getRotation().intValue());

			ObservableList<Double> creatdData = creatData(20, newValue.getAmplitudeData());
			ObservableList<Double> testData = FXCollections.<Double>observableArrayList();
			for (int i = 0; i < 20 ; i++) {
				testData.add(Double.valueOf(-1));
			}

			amplitudeDataList.set(testData);
			amplitudeData.set(testData);

			amplitudeDataList.set(creatdData);
			amplitudeData.set(creatdData); 

			// Revalidation runs after both rotation and amplitudes are replaced, so the comparison
			// sees the complete new pattern.
			validateState();

			sendData();
			rotation.addListener(rotationChangeListener);
			amplitudeDataList.addListener(amplitudeDataListChangeListener);
		}
	}

	/**
	 * Each rotation change rechecks sync, sends the newly rotated pattern, and renames the
	 * pattern. The name becomes empty when no library is available.
	 */
	class RotationChangeListener implements ChangeListener<Number> {
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			logger.debug("Old ROTATION: " + oldValue + " New ROTATION: " + newValue);
			validateState();
			sendData();
			SLCPreset preset = new SLCPreset("","","",amplitudeData.get(),Double.valueOf(rotation.get()));
			String name = "";
			if (presetLibraryModel != null) {
				name = presetLibraryModel.searchLibraryForName(preset);
			}
			
			setName(name);
		}

	}

	/**
	 * Only add or replace changes act. Permutations and in-place updates pass through without
	 * validation or sending.
	 */
	class AmplitudeDataListChangeListener implements ListChangeListener<Double> {
		@Override
		public void onChanged(javafx.collections.ListChangeListener.Change<? extends Double> c) {
			while(c.next()) {
				if (c.wasPermutated()) {
					for (int i = c.getFrom(); i < c.getTo(); ++i) {
					}
				} else if (c.wasUpdated()) {
				} else {
					for (Number remitem : c.getRemoved()) {

					}
					// The body runs for each added element of a change. Each pass revalidates,
					// renames from the library and sends the pattern.
					for (Number additem : c.getAddedSubList()) {
						logger.debug("Amplitude Data modified: " + c.toString());
						validateState();
						if (presetLibraryModel != null) {
							SLCPreset preset = new SLCPreset("","","",amplitudeData.get(),Double.valueOf(rotation.get()));
							String name = presetLibraryModel.searchLibraryForName(preset);
							setName(name);
						}
						sendData();
					}
				}
			}
		}
	}	



	private PresetLibraryModel presetLibraryModel;
	private final ListProperty<Double>            amplitudeDataList  = new SimpleListProperty<>();
	/**
	 * Holds the same list instance as amplitudeDataList wherever both are set together. It is the
	 * source for DTOs and library lookups.
	 */
	private final ObjectProperty<List<Double>>                  amplitudeData      = new SimpleObjectProperty<>();
	private final IntegerProperty                 rotation          = new SimpleIntegerProperty();
	private final StringProperty                  name              = new SimpleStringProperty();
	/**
	 * Writable only inside this class. Outside code gets the read-only view.
	 */
	private final ReadOnlyBooleanWrapper          unsavedModification  = new ReadOnlyBooleanWrapper();
	private final BooleanProperty                 active            = new SimpleBooleanProperty();
	private final ObjectProperty<SLCPreset>       slcPreset         = new SimpleObjectProperty<>();
	private final NotificationCenter notificationCenter = MvvmFX.getNotificationCenter();


	/**
	 * Passed to the SLC with each send, to select which light condition the pattern belongs to.
	 */
	private Integer                               lightConditionIndex         = -1;
	/**
	 * Modulus for the rotation-to-shift conversion, and the size of the initial amplitude list.
	 */
	private Integer                               numberOfDataElements        =  0;
	private SLCModel                              slcModel                    = null;
	private ReadOnlyStringWrapper                 slcModelName                = new ReadOnlyStringWrapper();
	
	
	/**
	 * Last pattern believed to be on the device. It is updated on flash write, on connect and when
	 * a preset arrives from the device.
	 */
	private final DoughnutDTO dataOnLD = new DoughnutDTO();
	private SLCPresetChangeListener slcPresetChangeListener = null;
	private RotationChangeListener   rotationChangeListener  = null;	
	private AmplitudeDataListChangeListener amplitudeDataListChangeListener = null;

	private static final Logger logger = LogManager.getLogger(DoughnutModel.class);





}
