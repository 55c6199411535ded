/*
 * Carries device-wide settings as display strings; every default here passes
 * GeneralSettingsDTOValidator, with uvaLevel at its lowest accepted value.
 */
package ch.dalravio.lightcockpit.io.dto;

public class GeneralSettingsDTO {

    public String deviceName = "";
    public String controlMode = "Static";
    public String uvaLevel = "5.0 V";
    public String uvaChannel = "SLC1";
    public String standbyTimeout = "0 sec";
    public boolean uvaEnabled;
    public boolean nightOperationEnabled;
    public boolean standbyTimeoutEnabled;

}
