/*
 * Holds one banner row as DataSource.getAllBanners reads it: image, module, link, type and a
 * schedule of dates, times and days, all kept as text.
 */
package com.dallalor.android.source;

//A home screen banner; cid 101010 marks the closings banner
public class Banner {

    /**
     * Every field starts as an empty string, so a Banner that is never filled returns "" rather
     * than null from each getter; a setter given null does store null.
     */
    private String cid = "";
    private String image2x = "";
    private String module = "";
    private String link = "";
    private String type = "";
    /**
     * The schedule fields hold exactly the text the database holds; nothing here parses or checks
     * them.
     */
    private String startDate = "";
    private String endDate = "";
    private String startTime = "";
    private String endTime = "";
    private String days = "";

    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = cid; }

    public String getImage2x() { return image2x; }
    public void setImage2x(String image2x) { this.image2x = image2x; }

    public String getModule() { return module; }
    public void setModule(String module) { this.module = module; }

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }

    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }

    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }

    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }

    public String getDays() { return days; }
    public void setDays(String days) { this.days = days; }
}
