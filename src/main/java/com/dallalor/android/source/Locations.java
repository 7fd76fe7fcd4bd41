package com.dallalor.android.source;

//A place the weather is fetched for, by its zip code
public class Locations {

    /**
     * Every field starts as "", and isGPS starts as the string "false". None is ever null unless a
     * setter passes null.
     */
    private String placeID = "";
    private String name = "";
    private String zip = "";
    private String isGPS = "false";

    public void setPlaceID(String placeID) { this.placeID = placeID; }

    public void setName(String name) { this.name = name; }

    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }

    public void setIsGPS(String isGPS) { this.isGPS = isGPS; }
}
