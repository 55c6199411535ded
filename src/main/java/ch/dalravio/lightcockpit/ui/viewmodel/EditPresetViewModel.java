package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.ui.model.PresetModel;

/**
 * The edit dialog works like the add dialog on an existing preset.
 */
public class EditPresetViewModel extends AddPresetViewModel {

    /**
     * Edits go straight into the given preset, as in the add dialog.
     */
    public EditPresetViewModel(PresetModel model) {
        super(model);
    }
}
