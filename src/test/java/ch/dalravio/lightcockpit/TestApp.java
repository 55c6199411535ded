/*
 * Boots the real program once on the JavaFX thread and gives tests its private fields, its scene
 * nodes and a blocking way to run code on that thread. start must run before part or lookup,
 * because it creates the stage and starts LightCockpitApp. onFx and runOnFx carry every call that
 * touches the program.
 */
package ch.dalravio.lightcockpit;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * Starts the program as its launcher does (LightCockpitApp.start on a new stage, the preset stores under a
 * temporary user.home) and gives the tests its parts.
 */
final class TestApp {

    final LightCockpitApp app = new LightCockpitApp();
    Stage stage;

    static TestApp start() throws Exception {
        // user.home is set before the toolkit and the program start, so every store the program
        // opens lands in the new temporary folder.
        System.setProperty("user.home", Files.createTempDirectory("lightcockpit-home").toString());
        startToolkit();
        TestApp testApp = new TestApp();
        testApp.stage = onFx(() -> {
            Stage stage = new Stage();
            testApp.app.start(stage);
            return stage;
        });
        waitFor("the main window", () -> testApp.stage.isShowing());
        return testApp;
    }

    static void startToolkit() throws InterruptedException {
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, for
            // example when another test class started it first; the join is then skipped.
            Platform.startup(() -> started.complete(null));
            started.join();
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // Without this, closing the last window would end the FX thread, and every later onFx
        // would time out.
        Platform.setImplicitExit(false);
    }

    @SuppressWarnings("unchecked")
    <T> T part(String fieldName) throws ReflectiveOperationException {
        Field field = LightCockpitApp.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        // The unchecked cast is checked only where the caller assigns the result, so a wrong type
        // shows up there as ClassCastException.
        return (T) field.get(app);
    }

    Node lookup(String selector) throws Exception {
        return onFx(() -> stage.getScene().getRoot().lookup(selector));
    }

    static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        // Waits at most 30 seconds. An exception from the action comes back wrapped in
        // ExecutionException, and a late result raises TimeoutException.
        return result.get(30, TimeUnit.SECONDS);
    }

    static void runOnFx(Runnable action) throws Exception {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        // The condition is evaluated on the FX thread every 50 ms until it is true or 30 seconds
        // have passed.
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
