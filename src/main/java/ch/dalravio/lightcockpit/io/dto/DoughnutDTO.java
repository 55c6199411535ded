/*
 * Holds one doughnut entry of a light project: amplitude samples, rotation and three texts.
 */
package ch.dalravio.lightcockpit.io.dto;

import java.util.List;

public class DoughnutDTO {

    public List<Double> amplitudeData;
    public int rotation;
    public String name;
    public String description;
    public String category;

}
