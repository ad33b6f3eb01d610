/*
 * Holds one banner entry as plain mutable fields with getters and setters and no logic. Every
 * field starts as an empty string or zero, so a fresh instance never returns null until a setter
 * is given null.
 */
package com.zenraro.zishi.entity;

public class BannerData {

    private String imgPath = "";
    private String linkType = "";
    /**
     * This is a primitive long, so it cannot hold null and reads 0 until set.
     */
    private long typeId = 0L;
    private String carouselAddress = "";
    private String carouselName = "";

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public String getCarouselAddress() {
        return carouselAddress;
    }

    public void setCarouselAddress(String carouselAddress) {
        this.carouselAddress = carouselAddress;
    }

    public String getCarouselName() {
        return carouselName;
    }

    public void setCarouselName(String carouselName) {
        this.carouselName = carouselName;
    }
}
