/*
 * Checks one SLC settings entry; the class is package-private, so it is created only from this
 * package, as LightProjectDTOValidator does. isValid returns false only for a null DTO. Otherwise
 * the dimming level and mean current checks throw ValidationException on a bad value, and both
 * flag checks accept any boolean, so a non-null DTO either passes or throws.
 */
package ch.dalravio.lightcockpit.io.validator;

import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.ValidationException;

/*package*/ class SLCSettingsDTOValidator implements DTOValidator {

    private SLCSettingsDTO dto = null;

    public SLCSettingsDTOValidator(SLCSettingsDTO dto)
    {
        this.dto = dto;
    }

    @Override
    public boolean isValid() throws ValidationException {
        if (dto == null) {
            return false;
        }

        boolean isDimmLevelValid = isDimmLevelValid(dto.dimmLevel);
        boolean isMeanCurrenValueValid = isMeanCurrentValueValid(dto.meanValue);
        boolean isPlugAndPlayFlagValid = isPlugAndPlayFlagValid(dto.plugAndPlay);
        boolean isMLTFlagValid = isMLTFlagValid(dto.maximumLightTracking);

        if (isDimmLevelValid && isMeanCurrenValueValid && isPlugAndPlayFlagValid && isMLTFlagValid) {
            return true;
        }
        return false;
    }

    /*package*/ boolean isDimmLevelValid(Double dimmLevel) throws ValidationException
    {
        if (dimmLevel == null) {
            throw new ValidationException("DimmLevel value missmatch. Should be in range of [4,...,32] but was NULL");
        }
        // Inclusive range: 4.0 and 32.0 pass, while 3.9 and 32.5 throw.
        if (dimmLevel < 4 || dimmLevel > 32) {
            throw new ValidationException("DimmLevel value missmatch. Should be in range of [4,...,32] but was " + dimmLevel);
        }
        return true;
    }

    /*package*/ boolean isMeanCurrentValueValid(String meanValue) throws ValidationException
    {
        // Accepted values are the empty string or multiples of 70 mA from 70 to 560, matched
        // exactly, so "70mA" or "630 mA" throw.
        List<String> validValues = new ArrayList<String>();
        validValues.add("");
        validValues.add("70 mA");
        validValues.add("140 mA");
        validValues.add("210 mA");
        validValues.add("280 mA");
        validValues.add("350 mA");
        validValues.add("420 mA");
        validValues.add("490 mA");
        validValues.add("560 mA");

        // The null check comes after the list is built so its message can name the accepted
        // values.
        if (meanValue == null) {
            throw new ValidationException("MeanCurrent value missmatch. Should be one of " + validValues.toString() + " but was NULL");
        }

        if (!validValues.contains(meanValue)) {
            throw new ValidationException("MeanCurrent value missmatch. Should be one of " + validValues.toString() + " but was " + meanValue);
        }
        return true;
    }

    /*package*/ boolean isPlugAndPlayFlagValid(boolean plugAndPlayFlag)
    {
        // Any value passes, so neither flag can make isValid fail.
        return true;
    }

    /*package*/ boolean isMLTFlagValid(boolean mltFlag)
    {
        return true;
    }
}
