/*
 * Shows USB link state and unflashed-modification state as icon colors and tooltips on two toolbar
 * rectangles. A click on the download rectangle is forwarded to the view model's flash write.
 * initialize first paints both icons from the current view model values, then attaches listeners
 * that repaint on each later change. The download rectangle is disabled while the toolbar is
 * locked. The bootloader and connection listeners paint the same USB icon and tooltip, so
 * whichever of those properties changed last decides what is shown.
 */
package ch.dalravio.lightcockpit.ui.view;

import ch.dalravio.lightcockpit.ui.viewmodel.ConnectionToolBarViewModel;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ConnectionToolBarView implements FxmlView<ConnectionToolBarViewModel>, Initializable {

	@FXML
	private FontAwesomeIconView usbIcon;
	
	@FXML
	private Rectangle downloadRectangle;

	@FXML
	private FontAwesomeIconView downloadIcon;

	@FXML
	private Rectangle usbRectangle;

	@InjectViewModel
	private ConnectionToolBarViewModel viewModel;
	
	private NotificationCenter notificationCenter=null;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		// A disabled node receives no mouse events, so while the toolbar is locked
		// writeModificationsToFlash cannot be reached through this rectangle.
		this.downloadRectangle.disableProperty().bind(viewModel.toolbarLockedProperty());
		
		// The listeners fire only on changes, so the current values are painted once here first.
		initUSBConnectionStatus();
		
		initUnflashedModificationStatus();
		
		this.notificationCenter=MvvmFX.getNotificationCenter();
		
		// A false bootloader value paints the disconnected state even if deviceConnected is still
		// true.
		viewModel.bootloaderActiveProperty().addListener((observable, oldValue, newValue) -> {
			
			if(newValue) {
			
				usbIcon.setFill(Color.DEEPSKYBLUE);
				Tooltip usbTooltip=new Tooltip("Bootloader active");
				Tooltip.install(usbRectangle, usbTooltip);
			
			}else {
			
				usbIcon.setFill(Color.RED);
				Tooltip usbTooltip=new Tooltip("No device connected");
				Tooltip.install(usbRectangle, usbTooltip);
			}
		});
		
		viewModel.deviceConnectedProperty().addListener((observable, oldValue, newValue) -> {
			
			if(newValue) {
			
				usbIcon.setFill(Color.GREENYELLOW);
				Tooltip usbTooltip=new Tooltip("Device connected");
				Tooltip.install(usbRectangle, usbTooltip);
			
			}else {
			
				usbIcon.setFill(Color.RED);
				Tooltip usbTooltip=new Tooltip("No device connected");
				Tooltip.install(usbRectangle, usbTooltip);
			}
		});
		
		viewModel.unflashedModificationProperty().addListener((observable, oldValue, newValue) -> {
			
			if(newValue) {
			
				// The amber icon and tooltip flag parameters that have not been written to flash
				// yet; false restores a white icon.
				downloadIcon.setFill(Color.web("#ffb830"));
				Tooltip usbTooltip=new Tooltip("Unsaved parameters");
				Tooltip.install(downloadRectangle, usbTooltip);
			
			}else {
			
				downloadIcon.setFill(Color.WHITE);
				Tooltip usbTooltip=new Tooltip("No unsaved parameters");
				Tooltip.install(downloadRectangle, usbTooltip);
			}
		});
	}
	
	/**
	 * At startup only deviceConnected is read, so bootloader state appears only after that
	 * property changes.
	 */
	private void initUSBConnectionStatus() {
		if(viewModel.deviceConnectedProperty().getValue()) {
			
			usbIcon.setFill(Color.GREENYELLOW);
			Tooltip usbTooltip=new Tooltip("Device connected");
			Tooltip.install(usbRectangle, usbTooltip);
		
		}else {
		
			usbIcon.setFill(Color.RED);
			Tooltip usbTooltip=new Tooltip("No device connected");
			Tooltip.install(usbRectangle, usbTooltip);
		}
	}
	
	/**
	 * Uses the same colors and texts as the unflashedModification listener, applied to the value
	 * present at startup.
	 */
	private void initUnflashedModificationStatus() {
		if(viewModel.unflashedModificationProperty().getValue()) {
			
			downloadIcon.setFill(Color.web("#ffb830"));
			Tooltip usbTooltip=new Tooltip("Unsaved parameters");
			Tooltip.install(downloadRectangle, usbTooltip);
		
		}else {
		
			downloadIcon.setFill(Color.WHITE);
			Tooltip usbTooltip=new Tooltip("No unsaved parameters");
			Tooltip.install(downloadRectangle, usbTooltip);
		}
	}
	
	@FXML
	void writeModificationsToFlash(MouseEvent event) {
		viewModel.writeModificationsToFlash();
	}
}
