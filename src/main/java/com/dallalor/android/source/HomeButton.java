package com.dallalor.android.source;

//A tile of the home screen, as the station settings list it: a button with an image
public class HomeButton extends ButtonSetup {

    private String image = "";

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    /**
     * Reads the same field as getAdZone.
     */
    public String getAdzone() { return getAdZone(); }
}
