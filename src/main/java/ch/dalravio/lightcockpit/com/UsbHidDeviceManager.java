/*
 * Tracks whether the USB HID device with vendor ID 1240 and product ID 223 is plugged in, using
 * hid4java, and mirrors that in an observable JavaFX boolean property. execute obtains the HID
 * services, registers this object as their listener, starts them, and then runs the attach check
 * once by hand. Attach events set the property to true when the device is found; a detach of a
 * matching device sets it to false. shutdown stops the services.
 */
package ch.dalravio.lightcockpit.com;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;

/**
 * This is the Manager class for USB HID devices, which are connected
 * (plugged in and removed).
 */

public class UsbHidDeviceManager implements HidServicesListener {
    private static final Integer VENDOR_ID = 1240;
    private static final Integer PRODUCT_ID = 223;
    private static final String SERIAL_NUMBER = null;

    private static final Logger logger = LogManager.getLogger(UsbHidDeviceManager.class);

    private HidServices hidServices = null;

    /**
     * Starts false. It only becomes true after a successful lookup in hidDeviceAttached and only
     * returns to false on a matching detach.
     */
    private final BooleanProperty deviceConnection = new SimpleBooleanProperty(false);

    public boolean isDeviceConnection() {
        return deviceConnection.get();
    }

    public void setDeviceConnection(boolean value) {
        deviceConnection.set(value);
    }

    public BooleanProperty deviceConnectionProperty() {
        return deviceConnection;
    }

    public void execute() {
        // Start the HID Services listener
        this.hidServices = HidManager.getHidServices();
        logger.info("Starting HID services");

        hidServices.addHidServicesListener(this);

        // Check once manually for a device that is already attached
        hidServices.start();
        // Passing null works because hidDeviceAttached ignores its event and queries by ID
        // instead. This call must come after hidServices is assigned, since that method
        // dereferences it.
        hidDeviceAttached(null);
    }

    public void shutdown() {
        // Shut down the HID services listener
        logger.info("Shut down HID services");

        // Guards the case where shutdown runs before execute ever assigned the services.
        if (this.hidServices != null) {
            this.hidServices.shutdown();
        }

        logger.info("Shut down HID services - DONE");
    }

    @Override
    public void hidDeviceAttached(HidServicesEvent hse) {
        logger.debug("hidDeviceAttached");

        // Looks the device up by IDs instead of reading the event, so any attach event re-checks
        // for the target device. A failed lookup leaves the property unchanged rather than setting
        // it false.
        HidDevice hidDevice = hidServices.getHidDevice(VENDOR_ID, PRODUCT_ID, SERIAL_NUMBER);
        if (hidDevice != null) {
            logger.info("LD5 USB Device connected");
            this.deviceConnection.setValue(true);
        }
    }

    @Override
    public void hidDeviceDetached(HidServicesEvent hse) {
        logger.debug("hidDeviceDetached");
        // Detaches of other devices are ignored, so unplugging something else does not clear the
        // flag.
        if (hse.getHidDevice().getVendorId() == VENDOR_ID && hse.getHidDevice().getProductId() == PRODUCT_ID) {
            logger.info("LD5 USB Device disconnected");
            this.deviceConnection.setValue(false);
        }
    }

    @Override
    public void hidFailure(HidServicesEvent hse) {
        // Failures are only logged and leave the connection property as it was.
        logger.warn("hidFailure");
    }
}
