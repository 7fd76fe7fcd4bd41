package com.dallalor.android.source;

//A tile of the home screen, as the station settings list it
public class HomeButton {

    private String title = "";
    private String action = "";
    private String data = "";
    private String extra = "";
    private String image = "";
    private String adzone = "";

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public String getAdzone() { return adzone; }
    public void setAdzone(String adzone) { this.adzone = adzone; }
}
