/*
 * Common contract for validators that check the DTO each one wraps.
 */
package ch.dalravio.lightcockpit.io.validator;

import javax.xml.bind.ValidationException;

public interface DTOValidator {

    boolean isValid() throws ValidationException;

}
