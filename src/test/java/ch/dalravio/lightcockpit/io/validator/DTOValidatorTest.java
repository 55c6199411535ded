/*
 * Probes the doughnut, SLC settings, general settings and light project validators at and just
 * outside their bounds. Each test builds one DTO that isValid accepts. It then calls the
 * single-field checks directly, and these report a bad value by throwing ValidationException
 * rather than by returning false.
 */
package ch.dalravio.lightcockpit.io.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalravio.lightcockpit.io.dto.DoughnutDTO;
import ch.dalravio.lightcockpit.io.dto.GeneralSettingsDTO;
import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.ValidationException;

import org.junit.jupiter.api.Test;

class DTOValidatorTest {

    @Test
    void doughnutNeedsTwentyAmplitudesFromZeroToOneAndARotationInStepsOf18() throws Exception {
        DoughnutDTO dto = new DoughnutDTO();
        dto.amplitudeData = new ArrayList<>(Collections.nCopies(20, 0.5));
        // 342 is 19 × 18 and is accepted. The values -18 and 378 are multiples of 18 yet rejected,
        // so the range is bounded. 20 lies inside the range but is off the step.
        dto.rotation = 342;
        assertTrue(new DoughnutDTOValidator(dto).isValid());
        // A null DTO makes isValid return false rather than throw, unlike the light project
        // validator below.
        assertFalse(new DoughnutDTOValidator(null).isValid());

        DoughnutDTOValidator validator = new DoughnutDTOValidator(dto);
        // Nineteen amplitudes fail, so the list must hold exactly twenty.
        assertThrows(ValidationException.class, () -> validator.isAmplitudeDataValid(Collections.nCopies(19, 0.5)));
        List<Double> tooHigh = new ArrayList<>(Collections.nCopies(20, 0.5));
        // 1.01 and then -0.01 sit just outside 0 to 1; the same list is reused, so only index 7
        // differs from valid data.
        tooHigh.set(7, 1.01);
        assertThrows(ValidationException.class, () -> validator.isAmplitudeDataValid(tooHigh));
        tooHigh.set(7, -0.01);
        assertThrows(ValidationException.class, () -> validator.isAmplitudeDataValid(tooHigh));
        assertThrows(ValidationException.class, () -> validator.isRotationValid(-18));
        assertThrows(ValidationException.class, () -> validator.isRotationValid(378));
        assertThrows(ValidationException.class, () -> validator.isRotationValid(20));
    }

    @Test
    void slcSettingsNeedADimmLevelFrom4To32AndAKnownMeanCurrent() throws Exception {
        SLCSettingsDTO dto = new SLCSettingsDTO();
        dto.dimmLevel = 4.0;
        dto.meanValue = "560 mA";
        assertTrue(new SLCSettingsDTOValidator(dto).isValid());
        assertFalse(new SLCSettingsDTOValidator(null).isValid());

        SLCSettingsDTOValidator validator = new SLCSettingsDTOValidator(dto);
        assertThrows(ValidationException.class, () -> validator.isDimmLevelValid(null));
        // 3.9 and 32.1 lie just outside the accepted 4.0 to 32, and null fails as well, with an
        // exception.
        assertThrows(ValidationException.class, () -> validator.isDimmLevelValid(3.9));
        assertThrows(ValidationException.class, () -> validator.isDimmLevelValid(32.1));
        assertThrows(ValidationException.class, () -> validator.isMeanCurrentValueValid(null));
        // 560 mA passes and 630 mA does not, so the mean current must be one of the accepted
        // values.
        assertThrows(ValidationException.class, () -> validator.isMeanCurrentValueValid("630 mA"));
    }

    @Test
    void generalSettingsNeedKnownModesLevelsChannelsAndDelays() throws Exception {
        GeneralSettingsDTO dto = new GeneralSettingsDTO();
        dto.controlMode = "Dynamic";
        dto.uvaLevel = "14.0 V";
        dto.uvaChannel = "SLC5";
        dto.standbyTimeout = "15 min";
        assertTrue(new GeneralSettingsDTOValidator(dto).isValid());

        // The no-argument constructor is enough for the per-field checks, which take the value as
        // an argument.
        GeneralSettingsDTOValidator validator = new GeneralSettingsDTOValidator();
        assertThrows(ValidationException.class, () -> validator.isDeviceNameValid(null));
        assertThrows(ValidationException.class, () -> validator.isControllModeValid(null));
        assertThrows(ValidationException.class, () -> validator.isControllModeValid("Manual"));
        assertThrows(ValidationException.class, () -> validator.isUVALevelValid(null));
        assertThrows(ValidationException.class, () -> validator.isUVALevelValid("4.9 V"));
        // 14.0 V passes and 14.1 V fails, as 4.9 V does at the low end.
        assertThrows(ValidationException.class, () -> validator.isUVALevelValid("14.1 V"));
        assertThrows(ValidationException.class, () -> validator.isUVAChannelValid(null));
        assertThrows(ValidationException.class, () -> validator.isUVAChannelValid("SLC6"));
        assertThrows(ValidationException.class, () -> validator.isSTBDelayValid(null));
        assertThrows(ValidationException.class, () -> validator.isSTBDelayValid("1 min"));
    }

    @Test
    void aLightProjectIsNeeded() {
        // A null light project is reported by throwing, not by returning false.
        assertThrows(ValidationException.class, () -> new LightProjectDTOValidator(null).isValid());
    }
}
