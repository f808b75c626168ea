/*
 * Registration details assembled through setters. When serialised with JsonUtil each field becomes
 * a JSON key of the same name, and Gson leaves out fields that are still null because
 * serializeNulls is not set. The identity type, identifier and credential are the only fields that
 * can also be read back; the rest are write-only here.
 */
package com.garsalin.upen.model.json;

public class RegisterInfor {

    private String identityType;
    private String identifier;
    private String credential;
    private String openid;
    private String nickName;
    private String headImg;
    /**
     * A primitive, so it is always written, as 0 when never set.
     */
    private int gender;
    /**
     * Platform, version, brand and model of the phone go out as four separate text fields.
     */
    private String mobilePlatform;
    private String mobilePlatformVersion;
    private String mobileBrand;
    private String mobileModel;
    /**
     * Location fields are independent strings; any of them left null is simply absent from the
     * JSON.
     */
    private String country;
    private String province;
    private String city;

    public String getIdentityType() {
        return identityType;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setMobilePlatform(String mobilePlatform) {
        this.mobilePlatform = mobilePlatform;
    }

    public void setMobilePlatformVersion(String mobilePlatformVersion) {
        this.mobilePlatformVersion = mobilePlatformVersion;
    }

    public void setMobileBrand(String mobileBrand) {
        this.mobileBrand = mobileBrand;
    }

    public void setMobileModel(String mobileModel) {
        this.mobileModel = mobileModel;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
