/*
 * Connects the light project file screen to its model. load and save pass the chosen file straight
 * to the model's import and export, while the message list and the locked flag are one-way mirrors
 * of the model for the view to bind to.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.io.LightProjectFileHandlerModel;

import de.saxsys.mvvmfx.ViewModel;

import java.io.File;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.ObservableList;

public class LightProjectFileHandlerViewModel implements ViewModel {

	private final ListProperty<String> messages = new SimpleListProperty<>();


	/**
	 * Read-only to the view and bound to the model's lock, so only the model can change it.
	 */
	private final ReadOnlyBooleanWrapper fileHandlerLocked = new ReadOnlyBooleanWrapper();

	private LightProjectFileHandlerModel model = null;

	public LightProjectFileHandlerViewModel(LightProjectFileHandlerModel model){
		this.model = model;

		messages.bind(model.messagesProperty());

		fileHandlerLocked.bind(model.fileHandlerLockedProperty());
	}




	public ObservableList getMessages() {
		return messages.get();
	}

	public void setMessages(ObservableList value) {
		messages.set(value);
	}

	public ListProperty messagesProperty() {
		return messages;
	}

	/**
	 * Returns nothing and adds no checks: the file, as given, goes straight to the model, as it
	 * also does in save.
	 */
	public void load(File file){
		model.importLightProject(file);
	}
	
	public void save(File file){
		model.exportToXML(file);
	}
	

	public boolean isFileHandlerLocked() {
		return fileHandlerLocked.get();
	}

	public ReadOnlyBooleanProperty fileHandlerLockedProperty() {
		return fileHandlerLocked.getReadOnlyProperty();
	}

 }
