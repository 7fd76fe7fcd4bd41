/*
 * Plain holder for one story's slug, title, link, display date and thumbnail link. Every field
 * starts as the empty string, so a getter returns null only after its setter was given null.
 */
package com.dallalor.android.source;

//A story of the headlines feed
public class NewsArticle {

    /**
     * ScreenSlideActivity matches its sid extra against this value.
     */
    private String slug = "";
    private String title = "";
    private String url = "";
    private String displayDate = "";
    private String smallImageUrl = "";

    public String getSlug() { return slug; }
    public void setSlug(String slug) { this.slug = slug; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getDisplayDate() { return displayDate; }
    public void setDisplayDate(String displayDate) { this.displayDate = displayDate; }

    public String getSmallImageUrl() { return smallImageUrl; }
    public void setSmallImageUrl(String smallImageUrl) { this.smallImageUrl = smallImageUrl; }
}
