/*
 * Top-level project record holding a version digit pair, lists of doughnut and SLC settings, and
 * the general settings.
 */
package ch.dalravio.lightcockpit.io.dto;

import java.util.List;

public class LightProjectDTO {

    public int majorVersionDigit;
    public int minorVersionDigit;
    public List<DoughnutDTO> doughnutDTOs;
    public List<SLCSettingsDTO> slcSettingsDTOs;
    public GeneralSettingsDTO generalSettingsDTO;

}
