/*
 * Row of the "user" table as stored by LiteOrm, mapping the nick name, identity type, status,
 * update count, registration time and login tokens to snake_case columns. The integer key is
 * assigned by the caller, not generated by the ORM.
 */
package com.garsalin.upen.model.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.util.Date;

@Table("user")
public class User {

    @PrimaryKey(AssignType.BY_MYSELF)
    private int id;
    @Column("nick_name")
    private String nickName;
    @Column("identity_type")
    private String identityType;
    private int status;
    /**
     * Boxed, so "never recorded" (null) stays distinct from a count of 0; callers unboxing it must
     * handle null.
     */
    @Column("last_update_count")
    private Integer lastUpdateCount;
    @Column("register_time")
    private Date registerTime;
    @Column("access_token")
    private String accessToken;
    @Column("refresh_token")
    private String refreshToken;
    /**
     * Kept as text, while LoginSuccInfo.getExpires_in gives an Integer, so that value must be
     * turned into a String before it is set here.
     */
    @Column("expires_in")
    private String expiresIn;

    public int getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }

    public String getIdentityType() {
        return identityType;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getLastUpdateCount() {
        return lastUpdateCount;
    }

    public void setLastUpdateCount(Integer lastUpdateCount) {
        this.lastUpdateCount = lastUpdateCount;
    }

    public void setRegisterTime(Date registerTime) {
        this.registerTime = registerTime;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }
}
