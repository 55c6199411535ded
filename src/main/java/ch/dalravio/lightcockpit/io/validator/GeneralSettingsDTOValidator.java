/*
 * Checks the general settings field by field. Each check takes its value as a parameter and either
 * returns true or throws ValidationException with the offending value in the message. isValid runs
 * all five checks on the wrapped DTO in a fixed order, so the first failing field ends validation
 * with an exception. A successful call always returns true. Several fields are accepted only as
 * exact display strings, such as "30 sec" or "5.0 V", not as numbers.
 */
package ch.dalravio.lightcockpit.io.validator;

import ch.dalravio.lightcockpit.io.dto.GeneralSettingsDTO;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.ValidationException;

public class GeneralSettingsDTOValidator implements DTOValidator {

    private GeneralSettingsDTO dto = null;

    /**
     * Leaves the DTO unset, so only the individual check methods, which take their value as a
     * parameter, can be used with this instance.
     */
    public GeneralSettingsDTOValidator() {

    }

    public GeneralSettingsDTOValidator(GeneralSettingsDTO dto) {
        this.dto = dto;
    }

    @Override
    public boolean isValid() throws ValidationException {
        // The DTO must be non-null here. The checks run in this order, and a failure in an earlier
        // one throws before any later one runs.
        boolean isDeviceNameValid = isDeviceNameValid(dto.deviceName);
        boolean isControllModeValid = isControllModeValid(dto.controlMode);
        boolean isUVALevelValid = isUVALevelValid(dto.uvaLevel);
        boolean isUVAChannelValid = isUVAChannelValid(dto.uvaChannel);
        boolean isSTBDelayValid = isSTBDelayValid(dto.standbyTimeout);

        return (isDeviceNameValid && isControllModeValid && isUVALevelValid && isUVAChannelValid && isSTBDelayValid);
    }

    /*package*/ boolean isDeviceNameValid(String deviceName) throws ValidationException
    {
        if(deviceName == null) {
            throw new ValidationException("Device name can not be NULL");
        }
        return true;
    }

    /*package*/ boolean isControllModeValid(String controllMode) throws ValidationException
    {
        if (controllMode == null) {
            throw new ValidationException("Controll mode can not be NULL");
        }
        // Comparison is exact and case-sensitive, so "static" or "Dynamic " fail.
        if (!controllMode.equals("Static") && !controllMode.equals("Dynamic")) {
            throw new ValidationException("Controll mode must be \"Static\" or \"Dynamic\" but was: " + controllMode);
        }
        return true;
    }

    /*package*/ boolean isUVALevelValid(String uvaLevel) throws ValidationException
    {
        if (uvaLevel == null) {
            throw new ValidationException("UVA level can not be NULL");
        }
        // matches requires the whole string to fit: one decimal digit, a single space and V, from
        // 5.0 V through 13.9 V plus 14.0 V. So "14.5 V", "4.9 V" and "5 V" all throw.
        boolean matchesRegex = uvaLevel.matches("([5-9]\\.\\d V|1[0-3]\\.\\d V|14\\.0 V)");
        if (!matchesRegex) {
            throw new ValidationException("UVA level was not in range of 5.0 V and 14.0 V but was: " + uvaLevel);
        }
        return true;
    }

    /*package*/ boolean isUVAChannelValid(String uvaChannel) throws ValidationException
    {
        if (uvaChannel == null) {
            throw new ValidationException("UVA channel can not be NULL");
        }
        // Whole-string match, so "SLC0", "SLC6" and "slc1" throw.
        boolean matchesRegex = uvaChannel.matches("SLC[1-5]");
        if (!matchesRegex) {
            throw new ValidationException("UVA channel must be SLC1 - SLC5 but was: " + uvaChannel);
        }
        return true;
    }

    /*package*/ boolean isSTBDelayValid(String stbDelay) throws ValidationException
    {
        if (stbDelay == null) {
            throw new ValidationException("STB delay can not be NULL");
        }
        // Only these exact strings pass, so "30 s" or "0.5 min" fail, and the same list is printed
        // in the error message.
        List<String> validStrings = new ArrayList<String>();
        validStrings.add("0 sec");
        validStrings.add("30 sec");
        validStrings.add("2 min");
        validStrings.add("5 min");
        validStrings.add("15 min");

        if (!validStrings.contains(stbDelay)) {
            throw new ValidationException("STB delay must be one of " + validStrings.toString() + " - but was: " + stbDelay);
        }
        return true;
    }

}
