/*
 * Builds one library tile from a PresetModel. Name and description are copied into properties
 * once, and drawPattern renders the amplitudes and rotation into a 100 by 100 image in the
 * constructor. Later edits of the preset do not reach these properties. The view sets the selected
 * and doubleClicked flags, and observers react to them.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.ui.model.PresetModel;

import de.saxsys.mvvmfx.ViewModel;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * One tile of the preset library: name, description and a picture of the preset's pattern.
 */
public class PresetViewModel implements ViewModel {

    private static final int IMAGE_SIZE = 100;

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final ObjectProperty<Image> imageRepresentation = new SimpleObjectProperty<>();
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final BooleanProperty doubleClicked = new SimpleBooleanProperty(false);

    private PresetModel presetModel = null;

    public PresetViewModel(PresetModel presetModel) {
        this.presetModel = presetModel;
        // The value is copied, not bound: setting nameProperty does not rename the preset, and
        // renaming the preset does not update the tile.
        name.set(presetModel.getName());
        description.set(presetModel.getDescription());
        imageRepresentation.set(drawPattern(presetModel.getPreset().getAmplitudeData(),
                presetModel.getPreset().getRotation()));
    }

    public PresetModel getPresetModel() {
        return presetModel;
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public ObjectProperty<Image> imageRepresentationProperty() {
        return imageRepresentation;
    }

    public void setSelected(boolean value) {
        selected.set(value);
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public void doubleClick() {
        doubleClicked.set(true);
    }

    /**
     * doubleClick only ever sets true. Resetting the flag to false lets the next double click fire
     * a change again, because setting a BooleanProperty to its current value notifies no change
     * listener.
     */
    public void resetDoubleClick() {
        doubleClicked.set(false);
    }

    public BooleanProperty doubleClickedProperty() {
        return doubleClicked;
    }

    /**
     * Draws the pattern as a doughnut: one slot per amplitude, clockwise from the top, turned by the rotation.
     */
    private Image drawPattern(List<Double> amplitudes, double rotation) {
        WritableImage image = new WritableImage(IMAGE_SIZE, IMAGE_SIZE);
        double center = IMAGE_SIZE / 2.0;
        // With IMAGE_SIZE 100, the ring runs from radius 18 to radius 48 around the centre at 50.
        double innerRadius = IMAGE_SIZE * 0.18;
        double outerRadius = IMAGE_SIZE * 0.48;
        for (int x = 0; x < IMAGE_SIZE; x++) {
            for (int y = 0; y < IMAGE_SIZE; y++) {
                double radius = Math.hypot(x - center, y - center);
                // With no amplitudes, every pixel is skipped and nothing is written into the
                // image. Pixels outside the ring are never written either.
                if (amplitudes.isEmpty() || radius < innerRadius || radius > outerRadius) {
                    continue;
                }
                // Passing the x offset first and the upward y offset second makes atan2 give 0 at
                // the top and grow clockwise, since screen y grows downward. Subtracting the
                // rotation turns the pattern.
                double angle = Math.toDegrees(Math.atan2(x - center, center - y)) - rotation;
                // The double modulo maps negative angles into the range 0 to just under 360 before
                // dividing by the slot width. With 20 amplitudes each slot is 18 degrees wide, so
                // the pixel at x 70, y 50 (90 degrees) lands in slot 5, or in slot 3 with a
                // rotation of 36.
                int slot = (int) (((angle % 360) + 360) % 360 / (360.0 / amplitudes.size()));
                double amplitude = amplitudes.get(slot);
                // An amplitude of 0 fills nothing beyond the inner radius, and 1 fills up to the
                // outer radius. For example, 0.5 fills up to radius 18 + 0.5 × 30 = 33.
                boolean filled = radius <= innerRadius + amplitude * (outerRadius - innerRadius);
                image.getPixelWriter().setColor(x, y, filled ? Color.web("#0062bb") : Color.web("#2e2e2e"));
            }
        }
        return image;
    }
}
