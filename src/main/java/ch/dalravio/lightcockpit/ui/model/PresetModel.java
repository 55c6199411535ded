package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.db.SLCPreset;

/**
 * A preset of the library; name and description are written through to its {@link SLCPreset}.
 */
public class PresetModel {

    /**
     * Keeps no copy: the setters change this preset at once, so anyone holding the same preset
     * sees the edits.
     */
    private final SLCPreset preset;

    public PresetModel(SLCPreset preset) {
        this.preset = preset;
    }

    public SLCPreset getPreset() {
        return preset;
    }

    public String getName() {
        return preset.getName();
    }

    public void setName(String value) {
        preset.setName(value);
    }

    public String getCategory() {
        return preset.getCategory();
    }

    public String getDescription() {
        return preset.getDescription();
    }

    public void setDescription(String value) {
        preset.setDescription(value);
    }
}
