/*
 * Notice read from JSON with getters only; through JsonUtil the creation date arrives as epoch
 * milliseconds, and missing fields stay null, or 0 for id.
 */
package com.garsalin.upen.model.json;

import java.util.Date;

public class Notice {

    private int id;
    private String title;
    private String summary;
    private String coverImg;
    private Date createdDate;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getCoverImg() {
        return coverImg;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
