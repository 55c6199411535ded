/*
 * Validates a whole project by delegating, in order, to a validator for each doughnut, then each
 * SLC entry, then the general settings. It stops at the first nested validator that returns false
 * or throws. A null project throws ValidationException instead of returning false. The version
 * digits are not checked.
 */
package ch.dalravio.lightcockpit.io.validator;

import ch.dalravio.lightcockpit.io.dto.DoughnutDTO;
import ch.dalravio.lightcockpit.io.dto.LightProjectDTO;
import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;

import java.util.List;

import javax.xml.bind.ValidationException;

public class LightProjectDTOValidator implements DTOValidator{

    private LightProjectDTO dto = null;

    public LightProjectDTOValidator(LightProjectDTO dto) {
        this.dto = dto;
    }

    @Override
    public boolean isValid() throws ValidationException {
        if (dto == null) {
            throw new ValidationException("No Light Project Data aviable");
        }

        List<DoughnutDTO> doughnutDTOs = dto.doughnutDTOs;
        for (DoughnutDTO doughnutDTO : doughnutDTOs) {
            DoughnutDTOValidator validator = new DoughnutDTOValidator(doughnutDTO);
            // A nested validator returns false only for a null list entry, so one null doughnut
            // makes the project invalid without an exception.
            if (!validator.isValid()) {
                return false;
            }
        }

        List<SLCSettingsDTO> slcSettingsDTOs = dto.slcSettingsDTOs;
        for (SLCSettingsDTO slcSettingsDTO : slcSettingsDTOs) {
            SLCSettingsDTOValidator validator = new SLCSettingsDTOValidator(slcSettingsDTO);
            if (!validator.isValid()) {
                return false;
            }
        }

        // Runs only after every list entry passed. Since this check returns true or throws,
        // reaching the final return means every part passed.
        GeneralSettingsDTOValidator generalSettingsValidator = new GeneralSettingsDTOValidator(dto.generalSettingsDTO);
        if (!generalSettingsValidator.isValid()) {
            return false;
        }


        return true;
    }
}
