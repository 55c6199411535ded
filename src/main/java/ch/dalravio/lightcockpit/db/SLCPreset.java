package ch.dalravio.lightcockpit.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OrderColumn;

/**
 * A named light pattern of one SLC: 20 amplitudes and a rotation, kept in the preset stores.
 */
@Entity
public class SLCPreset {

    @Id
    @GeneratedValue
    private Long id;

    private String name = "";
    // presets created by the user belong to the user category
    private String category = "User";
    private String description = "";

    /**
     * Loaded together with the preset; the order column keeps the amplitudes in their list order
     * when stored and read back.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @OrderColumn
    private List<Double> amplitudeData = new ArrayList<>();

    private Double rotation = 0.0;

    public SLCPreset() {
    }

    public SLCPreset(String name, String category, String description, List<Double> amplitudeData, double rotation) {
        this.name = name;
        this.category = category;
        this.description = description;
        // Copies the list, so later changes to the caller's list leave the preset unchanged.
        this.amplitudeData = new ArrayList<>(amplitudeData);
        this.rotation = rotation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the held list itself, so changes to it change the preset.
     */
    public List<Double> getAmplitudeData() {
        return amplitudeData;
    }

    public Double getRotation() {
        return rotation;
    }

    /**
     * Presets with the same pattern (amplitudes in order and rotation) share a hash code, whatever their name.
     */
    @Override
    public int hashCode() {
        // Hashing an ArrayList copy makes the value follow the elements in order, whatever List
        // implementation the field holds.
        return Objects.hash(new ArrayList<>(amplitudeData), rotation);
    }
}
