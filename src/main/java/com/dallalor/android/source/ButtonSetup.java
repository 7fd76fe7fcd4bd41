/*
 * Holds one drawer button as DataSource reads it from the buttons table; ActionHandler turns its
 * action, data and extra into an intent, and HomeButton extends it with an image.
 */
package com.dallalor.android.source;

//A button of the station, listed in the navigation drawer
public class ButtonSetup {

    /**
     * Fields default to an empty string, so the getters of an unfilled button return "" and not
     * null.
     */
    private String title = "";
    private String action = "";
    private String data = "";
    private String extra = "";
    private String adZone = "";

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }

    public String getAdZone() { return adZone; }
    public void setAdZone(String adZone) { this.adZone = adZone; }
}
