/*
 * Names the five light conditions by position, with NONE meaning no condition.
 */
package ch.dalravio.lightcockpit.ui.model;

public enum LightConditionIndex {
    NONE,ONE, TWO, THREE, FOUR, FIVE
}
