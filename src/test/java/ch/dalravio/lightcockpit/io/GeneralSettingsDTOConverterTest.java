/*
 * Writes a general settings DTO to XML through the registered converter and reads it back,
 * checking that every text field and flag returns equal.
 */
package ch.dalravio.lightcockpit.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalravio.lightcockpit.io.dto.GeneralSettingsDTO;

import com.thoughtworks.xstream.XStream;

import org.junit.jupiter.api.Test;

class GeneralSettingsDTOConverterTest {

    @Test
    void everySettingSurvivesTheRoundTrip() {
        XStream xstream = new XStream();
        // XStream's security framework refuses to read types that are not allowed, so fromXML
        // would fail without this.
        xstream.allowTypes(new Class[] {GeneralSettingsDTO.class});
        // Registered on the same instance, the converter handles both the write and the read.
        xstream.registerConverter(new GeneralSettingsDTOConverter());
        GeneralSettingsDTO settings = new GeneralSettingsDTO();
        settings.deviceName = "Stage Left";
        settings.controlMode = "Dynamic";
        settings.uvaLevel = "12.5 V";
        settings.uvaChannel = "SLC4";
        settings.standbyTimeout = "2 min";
        // All three flags are true, so a converter that dropped them would read back the default
        // false and fail the last check.
        settings.uvaEnabled = true;
        settings.nightOperationEnabled = true;
        settings.standbyTimeoutEnabled = true;

        GeneralSettingsDTO read = (GeneralSettingsDTO) xstream.fromXML(xstream.toXML(settings));

        assertEquals(settings.deviceName, read.deviceName);
        assertEquals(settings.controlMode, read.controlMode);
        assertEquals(settings.uvaLevel, read.uvaLevel);
        assertEquals(settings.uvaChannel, read.uvaChannel);
        assertEquals(settings.standbyTimeout, read.standbyTimeout);
        assertTrue(read.uvaEnabled && read.nightOperationEnabled && read.standbyTimeoutEnabled);
    }
}
