/*
 * Checks one DoughnutDTO given at construction. isValid returns false for a null DTO; otherwise it
 * runs the amplitude and rotation checks, and each of these returns true or throws
 * ValidationException naming the bad value. The constructor is package-private, so only code in
 * this package, such as LightProjectDTOValidator, creates these validators.
 */
package ch.dalravio.lightcockpit.io.validator;

import ch.dalravio.lightcockpit.io.dto.DoughnutDTO;

import java.util.List;

import javax.xml.bind.ValidationException;

public class DoughnutDTOValidator implements DTOValidator {

    private DoughnutDTO dto = null;

    /*package*/ DoughnutDTOValidator(DoughnutDTO doughnutDTO) {
        this.dto = doughnutDTO;
    }

    @Override
    public boolean isValid() throws ValidationException {
        if (dto == null) {
            return false;
        }
        boolean isAmplitudeDataValid = isAmplitudeDataValid(dto.amplitudeData);
        boolean isRotationValid = isRotationValid(dto.rotation);

        return (isAmplitudeDataValid && isRotationValid);
    }

    /*package*/ boolean isAmplitudeDataValid(List<Double> amplitudeData) throws ValidationException {
        // Exactly 20 samples are required, so a list of 19 or 21 fails before any element is
        // inspected.
        if (amplitudeData.size() != 20) {
            throw new ValidationException("Amplitude Data size missmatch. Should be 20 but was " + amplitudeData.size());
        }
        for (Double data : amplitudeData) {
            // Bounds are inclusive, so 0.0 and 1.0 pass while -0.01 or 1.01 throw.
            if (data < 0 || data > 1) {
                throw new ValidationException("Amplitude Data Element range missmatch. Should be in range of [0,...,1] but was " + data);
            }
        }
        return true;
    }

    /*package*/ boolean isRotationValid(int rotation) throws ValidationException {
        if (rotation < 0 || rotation > 360) {
            throw new ValidationException("Rotation value missmatch. Should be in range of [0,...,360] but was " + rotation);
        }
        // Combined with the range check this allows 21 values: 0, 18, 36 and so on up to 360. For
        // example, 45 throws here because 45 % 18 is 9.
        if (rotation % 18 != 0) {
            throw new ValidationException("Rotation value missmath. Should be a multiple of 18 but was " + rotation);
        }
        return true;
    }
}
