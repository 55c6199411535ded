/*
 * Starts the real program through main on its own thread, with user.home pointed at a new
 * temporary folder. Waits for the JavaFX toolkit and then for the main window. Checks the title,
 * the four sections of the content stack, one control from each area, and the database folder
 * created under the temporary home.
 */
package ch.dalravio.lightcockpit;

import static ch.dalravio.lightcockpit.TestApp.onFx;
import static ch.dalravio.lightcockpit.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class LightCockpitAppTest {

    @Test
    void startShowsTheMainWindowWithItsFourSections() throws Exception {
        Path home = Files.createTempDirectory("lightcockpit-home");
        // user.home is redirected before main runs, so the database folder is created under the
        // temporary home and not in the real user's home.
        System.setProperty("user.home", home.toString());
        Thread launcher = new Thread(() -> LightCockpitApp.main(new String[0]));
        // The thread is a daemon, so a main that keeps running while the window is open does not
        // keep the test JVM alive.
        launcher.setDaemon(true);
        launcher.start();

        boolean toolkitRunning = false;
        while (!toolkitRunning) {
            try {
                // Platform.runLater throws IllegalStateException until the toolkit is initialised,
                // so a call that succeeds shows the FX thread is up.
                Platform.runLater(() -> { });
                toolkitRunning = true;
            } catch (IllegalStateException notYet) {
                Thread.sleep(50);
            }
        }
        waitFor("the main window", () -> mainWindow().isPresent());
        Stage stage = mainWindow().get();
        assertEquals("dalravio's LightCockpit - v" + LightCockpitApp.buildVersion, stage.getTitle());
        StackPane sections = (StackPane) onFx(() -> stage.getScene().getRoot().lookup("#mainContentStack"));
        // The stack holds one child per section, and the loop below checks one control in each.
        assertEquals(4, onFx(() -> sections.getChildren().size()));
        for (String control : new String[] {"#mainSLC", "#updateFirmwareButton", "#messageLabel", "#deviceNameTextField"}) {
            assertNotNull(onFx(() -> stage.getScene().getRoot().lookup(control)), control);
        }
        assertEquals(true, Files.isDirectory(home.resolve("Library/Application Support/Dalravio/Light Cockpit/db")));
    }

    private static Optional<Stage> mainWindow() {
        // A null window list counts as no main window yet.
        if (Window.getWindows() == null) {
            return Optional.empty();
        }
        // Only a showing Stage whose title starts with the program's name counts, so any other
        // window is ignored.
        return Window.getWindows().stream().filter(window -> window instanceof Stage && window.isShowing())
                .map(Stage.class::cast).filter(stage -> stage.getScene().getRoot() instanceof Parent
                        && stage.getTitle() != null && stage.getTitle().startsWith("dalravio's LightCockpit"))
                .findFirst();
    }
}
