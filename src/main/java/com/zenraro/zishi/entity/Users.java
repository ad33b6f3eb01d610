/*
 * Holds one user's profile, statistics, membership and token as separate fields with getters, plus
 * setters for every field except status. The class does no checking or conversion: each value
 * stays as it was set, and anything never set stays null.
 */
package com.zenraro.zishi.entity;

/**
 * The signed-in user as the server's user info describes it. Counters are Integer and calorie is
 * Float so that SPUtils stores them under those types; a field the reply lacks stays null, and
 * status, which no reply fills in, is always null.
 */
public class Users {

    /**
     * Has a getter but no setter, so nothing in this class can set it.
     */
    private String status;
    private String userName;
    private String userType;
    private String phoneNumber;
    private String weixinOpenId;
    private String nickName;
    private String signature;
    private String userHeadPic;
    private String sex;
    private String birthDate;
    /**
     * Integer, not int, so it can be null; unboxing a null into an int throws
     * NullPointerException, and the same holds for every Integer field here.
     */
    private Integer height;
    private Integer weight;
    private String city;
    /**
     * The four watch counters are independent; nothing here keeps week values at or below totals.
     */
    private Integer weekWatchTimes;
    private Integer totalWatchTimes;
    private Integer weekWatchMinutes;
    private Integer totalWatchMinutes;
    /**
     * Kept as one String with no splitting done here.
     */
    private String userGroupIds;
    /**
     * Kept as the text given, never parsed into a date here.
     */
    private String vipDueTime;
    /**
     * An Integer, not a boolean, so callers compare it with a number and must allow for null.
     */
    private Integer isVip;
    private Integer points;
    private Integer zsCoinNum;
    /**
     * Float, so a missing value is null rather than 0; check for null before doing arithmetic with
     * it.
     */
    private Float calorie;
    private String homePic;
    private String percenPic;
    /**
     * Stored and returned unchanged, with no expiry checked here.
     */
    private String appToken;

    /**
     * Returns null unless something outside this class sets the field.
     */
    public String getStatus() {
        return status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getWeixinOpenId() {
        return weixinOpenId;
    }

    public void setWeixinOpenId(String weixinOpenId) {
        this.weixinOpenId = weixinOpenId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getUserHeadPic() {
        return userHeadPic;
    }

    public void setUserHeadPic(String userHeadPic) {
        this.userHeadPic = userHeadPic;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Integer getWeekWatchTimes() {
        return weekWatchTimes;
    }

    public void setWeekWatchTimes(Integer weekWatchTimes) {
        this.weekWatchTimes = weekWatchTimes;
    }

    public Integer getTotalWatchTimes() {
        return totalWatchTimes;
    }

    public void setTotalWatchTimes(Integer totalWatchTimes) {
        this.totalWatchTimes = totalWatchTimes;
    }

    public Integer getWeekWatchMinutes() {
        return weekWatchMinutes;
    }

    public void setWeekWatchMinutes(Integer weekWatchMinutes) {
        this.weekWatchMinutes = weekWatchMinutes;
    }

    public Integer getTotalWatchMinutes() {
        return totalWatchMinutes;
    }

    public void setTotalWatchMinutes(Integer totalWatchMinutes) {
        this.totalWatchMinutes = totalWatchMinutes;
    }

    public String getUserGroupIds() {
        return userGroupIds;
    }

    public void setUserGroupIds(String userGroupIds) {
        this.userGroupIds = userGroupIds;
    }

    public String getVipDueTime() {
        return vipDueTime;
    }

    public void setVipDueTime(String vipDueTime) {
        this.vipDueTime = vipDueTime;
    }

    /**
     * Can be null as well as any number.
     */
    public Integer getIsVip() {
        return isVip;
    }

    public void setIsVip(Integer isVip) {
        this.isVip = isVip;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public Integer getZsCoinNum() {
        return zsCoinNum;
    }

    public void setZsCoinNum(Integer zsCoinNum) {
        this.zsCoinNum = zsCoinNum;
    }

    /**
     * Can be null; unboxing a null into a float throws.
     */
    public Float getCalorie() {
        return calorie;
    }

    public void setCalorie(Float calorie) {
        this.calorie = calorie;
    }

    public String getHomePic() {
        return homePic;
    }

    public void setHomePic(String homePic) {
        this.homePic = homePic;
    }

    public String getPercenPic() {
        return percenPic;
    }

    public void setPercenPic(String percenPic) {
        this.percenPic = percenPic;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }
}
