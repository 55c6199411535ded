package ch.dalravio.lightcockpit.ui.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * FXML Controller class
 *
 */
public class SplashScreenController implements Initializable {

    /**
     * Splash screen fxml elements
     */
    @FXML
    private AnchorPane rootPane;
    @FXML
    private Label labelBuildVersion;

    /**
     * {@link ch.dalravio.lightcockpit.ui.controller.SplashScreenController} initialization
     */
    private Stage stage = null;
    /**
     * Set to false in the constructor. It becomes true on the FX thread once the splash has been
     * visible for 1000 ms, and listeners can react to it to continue start-up.
     */
    private final BooleanProperty splashScreenDone = new SimpleBooleanProperty();
    private String buildVersion = "";

    /**
     * Simple constructor for splash screen controller.
     * <p>
     * The {@link ch.dalravio.lightcockpit.ui.controller.SplashScreenController#splashScreenDone}
     * property is set to "false" and the splash screen thread
     * will be started so the splash screen Stage will be
     * shown for 1000ms.
     *
     *
     * @param  buildVersion  the local build version to display on the splash screen
     *
     */
    public SplashScreenController(String buildVersion) {
        splashScreenDoneProperty().setValue(Boolean.FALSE);
        // Must be stored before load(), because load() calls initialize(), which reads
        // buildVersion into the label.
        this.buildVersion = buildVersion;
        Parent root = null;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/SplashScreen.fxml"));
            // Makes the loader inject the @FXML fields into this instance and call initialize() on
            // it.
            loader.setController(this);
            root = loader.load();
        } catch (IOException | IllegalStateException ex) {
            Logger.getLogger(SplashScreenController.class.getName()).log(Level.SEVERE, null, ex);
            // If loading fails, an empty pane is shown instead, so the stage still hides after the
            // delay and splashScreenDone still turns true.
            root = new AnchorPane();
        }

        // A Stage is created and shown here, so the constructor has to run on the JavaFX
        // application thread.
        Scene scene = new Scene(root);
        stage = new Stage();
        stage.setScene(scene);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.centerOnScreen();

        stage.show();
        // The timer starts only after show(), so the 1000 ms are counted from when the splash is
        // displayed.
        new SplashScreen().start();
    }

    /**
     * <p>
     * Initializes the controller class. This method is automatically called
     * after the fxml file has been loaded.
     * </p>
     * <p>
     * The <i>Build Version</i> will be shown in the build version label
     * of the splash screen.
     * </p>
     * @param url URL location
     * @param rb ressource bundle
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        labelBuildVersion.setText(buildVersion);
    }
    /*
     * -----------------------------------------------------------------------
     *  Property methods
     * -----------------------------------------------------------------------
     */

    /**
     * Returns {@link ch.dalravio.lightcockpit.ui.controller.SplashScreenController#splashScreenDone} property.
     *
     * @return A boolean value that specifies if the
     * 			splash screen thread has finished.
     * @see #splashScreenDoneProperty()
     */
    public boolean isSplashScreenDone() {
        return splashScreenDone.get();
    }

    /**
     * Sets property {@link ch.dalravio.lightcockpit.ui.controller.SplashScreenController#splashScreenDone}
     *
     * @param value the new splash screen done state
     * @see #splashScreenDoneProperty()
     */
    public void setSplashScreenDone(boolean value) {
        splashScreenDone.set(value);
    }

    /**
     *  The boolean property that specifies if the
     *  splash screen thread has finished.
     *
     * @return Property that contains a boolean value that specifies if the
     * splash screen thread has finished.
     */
    public BooleanProperty splashScreenDoneProperty() {
        return splashScreenDone;
    }

    /*
     * -----------------------------------------------------------------------
     *  Nested Classes
     * -----------------------------------------------------------------------
     */
    private class SplashScreen extends Thread {
        /**
         * Waits off the FX thread so the splash keeps rendering during the delay.
         */
        @Override
        public void run() {
            try {
                sleep(1000);
                // wait 1 sec and go on...
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        splashScreenDone.setValue(Boolean.TRUE);
                        stage.hide();
                    }
                });
            } catch (InterruptedException e) {
            }
        }

    };
}
