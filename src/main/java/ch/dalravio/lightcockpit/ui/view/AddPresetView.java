/*
 * A form for naming and describing a preset. On initialization its name and description fields are
 * filled from the view model. Save copies the edited text back and then raises the view model's
 * save flag, while cancel only raises the cancel flag.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.viewmodel.AddPresetViewModel;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class AddPresetView implements FxmlView<AddPresetViewModel>, Initializable{
	
	@FXML
	private TextField nameTextField;
	
	@FXML
	private TextArea descriptionTextArea;

	
	@InjectViewModel
	private AddPresetViewModel viewModel;
	
	@FXML
	private Label titleLabel;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		nameTextField.setText(viewModel.getName());
		descriptionTextArea.setText(viewModel.getDescription());
	}
	
	@FXML
	private void savePreset(ActionEvent event) {
		viewModel.setName(nameTextField.getText());
		viewModel.setDescription(descriptionTextArea.getText());
		// The flag is set after the name and description, so anything reacting to it already sees
		// the edited values.
		viewModel.setSavePressed(true);
	}
	
	@FXML
	private void cancelEditPreset(ActionEvent event) {
		viewModel.setCancelPressed(true);
	}
}
