/*
 * Plain data holder for one feed article: each setter stores its argument as given, with no check
 * or copy, so a field stays null until set. Only url, heading and image can be read back, through
 * their getters.
 */
package com.pelrono.shroksnews;

import java.util.Date;

/**
 * One news item as HomeData and CategoryData read it from the feed. The adapters show its image
 * and heading, and its url forms the article address.
 */
public class NewsModal {
    private int id;
    private Date news_date;
    private String category;
    private String states;
    private String city;
    /**
     * Only the article's own path part, such as cricket-final; the tests expect the article
     * address to be the base URL plus news/api/ plus this value.
     */
    private String url;
    private String heading;
    private String image;
    private String description;

    public void setId(int id) {
        this.id = id;
    }

    public void setNews_date(Date news_date) {
        this.news_date = news_date;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setStates(String states) {
        this.states = states;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
