/*
 * Settings for one SLC entry: mean current, dimming level, two flags.
 */
package ch.dalravio.lightcockpit.io.dto;

public class SLCSettingsDTO {

    public String meanValue;
    public Double dimmLevel;
    public boolean plugAndPlay;
    public boolean maximumLightTracking;
}
