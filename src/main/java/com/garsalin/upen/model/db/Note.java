/*
 * Maps one note row of the local database through LiteOrm annotations. Each field is a column,
 * named by @Column where it differs from the field name. The id is a String primary key that the
 * app assigns. Fields hold the note's notebook and page, sync state (status, usn, isDirty, isOld),
 * favourite and marker data, download and thumbnail flags, several dates, content hashes and a
 * place. Accessors only store or return a field, and several fields have only a setter.
 */
package com.garsalin.upen.model.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.util.Date;

/**
 * Rows are stored in the table named note.
 */
@Table("note")
public class Note {

    /**
     * BY_MYSELF leaves key creation to the app, so id must be set before a note is saved.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    private String id;
    /**
     * Holds the String id of the Notebook row the note belongs to.
     */
    @Column("notebook_id")
    private String notebookId;
    @Column("owner_id")
    private int ownerId;
    @Column("page_number")
    private int pageNumber;
    private int status;
    /**
     * An Integer rather than an int, so it can be null, while the int fields default to 0.
     */
    private Integer usn;
    /**
     * Kept as an int rather than a boolean, so callers compare numbers.
     */
    @Column("is_dirty")
    private int isDirty;
    /**
     * Its accessors are getIsOld and setIsOld, not the usual isX form.
     */
    @Column("is_old")
    private boolean isOld;
    private boolean favorite;
    @Column("favorite_desc")
    private String favoriteDesc;
    @Column("favorite_date")
    private Date favoriteDate;
    private boolean marker;
    @Column("marker_desc")
    private String markerDesc;
    /**
     * Read through isHasDownload.
     */
    @Column("has_download")
    private boolean hasDownload;
    @Column("book_name")
    private String bookName;
    @Column("note_cover_path")
    private String noteCoverPath;
    @Column("created_date")
    private Date createdDate;
    @Column("created_by")
    private int createdBy;
    @Column("last_modified_date")
    private Date lastModifiedDate;
    @Column("last_visit_leave_date")
    private Date lastVisitLeaveDate;
    /**
     * Holds an MD5 string, kept next to lastVisitLeaveDate.
     */
    @Column("last_visit_leave_md5")
    private String lastVisitLeaveMd5;
    @Column("exists_thumb")
    private boolean existsThumb;
    /**
     * The field is contentMD5, but the column is content_md5.
     */
    @Column("content_md5")
    private String contentMD5;
    /**
     * Longitude and latitude default to 0.0, so a note with no stored place reads as 0,0.
     */
    private double longitude;
    private double latitude;
    private String country;
    private String state;
    private String city;
    @Column("sub_locality")
    private String subLocality;
    private String street;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNotebookId() {
        return notebookId;
    }

    public void setNotebookId(String notebookId) {
        this.notebookId = notebookId;
    }

    /**
     * ownerId, status, createdBy, favoriteDate, marker, the dates, existsThumb and the place
     * fields have setters but no getters here.
     */
    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getUsn() {
        return usn;
    }

    public void setUsn(Integer usn) {
        this.usn = usn;
    }

    public int getIsDirty() {
        return isDirty;
    }

    public void setIsDirty(int isDirty) {
        this.isDirty = isDirty;
    }

    public boolean getIsOld() {
        return isOld;
    }

    public void setIsOld(boolean isOld) {
        this.isOld = isOld;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getFavoriteDesc() {
        return favoriteDesc;
    }

    public void setFavoriteDesc(String favoriteDesc) {
        this.favoriteDesc = favoriteDesc;
    }

    public void setFavoriteDate(Date favoriteDate) {
        this.favoriteDate = favoriteDate;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public String getMarkerDesc() {
        return markerDesc;
    }

    public void setMarkerDesc(String markerDesc) {
        this.markerDesc = markerDesc;
    }

    public boolean isHasDownload() {
        return hasDownload;
    }

    public void setHasDownload(boolean hasDownload) {
        this.hasDownload = hasDownload;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getNoteCoverPath() {
        return noteCoverPath;
    }

    public void setNoteCoverPath(String noteCoverPath) {
        this.noteCoverPath = noteCoverPath;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public void setLastVisitLeaveDate(Date lastVisitLeaveDate) {
        this.lastVisitLeaveDate = lastVisitLeaveDate;
    }

    public String getLastVisitLeaveMd5() {
        return lastVisitLeaveMd5;
    }

    public void setLastVisitLeaveMd5(String lastVisitLeaveMd5) {
        this.lastVisitLeaveMd5 = lastVisitLeaveMd5;
    }

    public void setExistsThumb(boolean existsThumb) {
        this.existsThumb = existsThumb;
    }

    public String getContentMD5() {
        return contentMD5;
    }

    public void setContentMD5(String contentMD5) {
        this.contentMD5 = contentMD5;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
