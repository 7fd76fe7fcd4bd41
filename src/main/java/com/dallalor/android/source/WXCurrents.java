/*
 * Plain holder for one location's current reading: its name, the temperature in two forms, an icon
 * code, and the 24-hour high and low, all kept as text. Every field starts as the empty string, so
 * a value never set reads as empty rather than null.
 */
package com.dallalor.android.source;

//The current conditions of one location, as the weather tile shows them
public class WXCurrents {

    private String location = "";
    private String temperature = "";
    /**
     * The Celsius reading is stored beside the other temperature, not converted from it here.
     */
    private String temperatureC = "";
    private String icon_code = "";
    private String twenty_four_hour_max = "";
    private String twenty_four_hour_min = "";

    public String get_location() { return location; }
    public void set_location(String location) { this.location = location; }

    public String get_temperature() { return temperature; }
    public void set_temperature(String temperature) { this.temperature = temperature; }

    public String get_temperatureC() { return temperatureC; }
    public void set_temperatureC(String temperatureC) { this.temperatureC = temperatureC; }

    public String get_icon_code() { return icon_code; }
    public void set_icon_code(String icon_code) { this.icon_code = icon_code; }

    public String get_twenty_four_hour_max() { return twenty_four_hour_max; }
    public void set_twenty_four_hour_max(String twenty_four_hour_max) { this.twenty_four_hour_max = twenty_four_hour_max; }

    public String get_twenty_four_hour_min() { return twenty_four_hour_min; }
    public void set_twenty_four_hour_min(String twenty_four_hour_min) { this.twenty_four_hour_min = twenty_four_hour_min; }
}
