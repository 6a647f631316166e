/*
 * Entity subclass whose only added state is a public text label.
 */
package com.renvezo.radiobox.station;

public class StationInfo extends data.base.model.Entity {
    public String label;
}
