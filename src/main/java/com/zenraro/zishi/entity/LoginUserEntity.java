/*
 * Carries one user's account and profile data as mutable fields behind plain getters and setters,
 * with no validation, parsing or logic between them. Text fields start as empty strings and
 * numeric ones as zero, so a new instance reads blank rather than null. Any setter accepts null,
 * and its getter then returns null. Dates, flags and heights are kept as strings exactly as set,
 * so callers own their format. The class defines no equals or hashCode, so two instances with
 * identical values compare unequal.
 */
package com.zenraro.zishi.entity;

public class LoginUserEntity {

    private String userName = "";
    /**
     * Kept exactly as set, since this class does no hashing or masking. Its form is whatever the
     * caller supplied.
     */
    private String password = "";
    private String sex = "";
    private String birthDate = "";
    private String phone = "";
    private String marriageState = "";
    private String urgentContacts = "";
    private String urgentContactsPhone = "";
    private String memberOfFamily = "";
    private String nativePlace = "";
    private String nation = "";
    private String bloodType = "";
    private String email = "";
    private String career = "";
    private String state = "";
    private String postsId = "";
    private String smWorkDescribe = "";
    private String realName = "";
    private String realNameEn = "";
    /**
     * Unlike the primitive fields, this is a boxed Long. It starts at 0 but can hold null after
     * setAreaId(null), and unboxing that into a long throws NullPointerException.
     */
    private Long areaId = 0L;
    private String height = "";
    private String evaluation = "";
    private String academicEducation = "";
    private String city = "";
    private String workExperience = "";
    private String permanentAddr = "";
    private String nowAddr = "";
    /**
     * The only int field, so it can never be null. An object that was never set and one explicitly
     * set to 0 look the same.
     */
    private int isValid = 0;
    /**
     * Times are plain strings with no parsing, so ordering or comparing them depends on the format
     * the caller chose. An unset value is the empty string.
     */
    private String createTime = "";
    private String idNumber = "";
    private String politicalOutlook = "";
    private String becomeDealerTime = "";
    /**
     * Follows the same boxed-Long rules as areaId: it defaults to 0 and can become null through
     * its setter.
     */
    private Long frameId = 0L;
    private String other = "";
    /**
     * Because the name is capitalized, the bean accessors are getId and setId while the field
     * itself is Id. See setId for why the assignment there needs no "this".
     */
    private Long Id = 0L;
    private String province = "";
    /**
     * These is-prefixed flags are strings, not booleans, so a check reads whatever text was
     * stored. The empty string is also the unset state.
     */
    private String isMedicalHistory = "";
    private String isMedicationExplain = "";
    private String isMedicalHistoryreExplain = "";
    private String isMedication = "";
    private String isBeautySalon = "";
    private String isNoArea = "";

    /**
     * Like the other fields, userType and powers are stored raw, so any splitting or lookup of
     * their contents happens outside this class.
     */
    private String userType = "";
    private String powers = "";

    public String getCareer() {
        return career;
    }

    public void setCareer(String career) {
        this.career = career;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getIsMedicalHistory() {
        return isMedicalHistory;
    }

    public void setIsMedicalHistory(String isMedicalHistory) {
        this.isMedicalHistory = isMedicalHistory;
    }

    public String getWorkExperience() {
        return workExperience;
    }

    public void setWorkExperience(String workExperience) {
        this.workExperience = workExperience;
    }

    public String getIsMedication() {
        return isMedication;
    }

    public void setIsMedication(String isMedication) {
        this.isMedication = isMedication;
    }

    public String getIsBeautySalon() {
        return isBeautySalon;
    }

    public void setIsBeautySalon(String isBeautySalon) {
        this.isBeautySalon = isBeautySalon;
    }

    public String getIsMedicationExplain() {
        return isMedicationExplain;
    }

    public void setIsMedicationExplain(String isMedicationExplain) {
        this.isMedicationExplain = isMedicationExplain;
    }

    public String getBloodType() {
        return bloodType;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrgentContactsPhone() {
        return urgentContactsPhone;
    }

    public void setUrgentContactsPhone(String urgentContactsPhone) {
        this.urgentContactsPhone = urgentContactsPhone;
    }

    public String getAcademicEducation() {
        return academicEducation;
    }

    public void setAcademicEducation(String academicEducation) {
        this.academicEducation = academicEducation;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getIsMedicalHistoryreExplain() {
        return isMedicalHistoryreExplain;
    }

    public void setIsMedicalHistoryreExplain(String isMedicalHistoryreExplain) {
        this.isMedicalHistoryreExplain = isMedicalHistoryreExplain;
    }

    public String getRealNameEn() {
        return realNameEn;
    }

    public void setRealNameEn(String realNameEn) {
        this.realNameEn = realNameEn;
    }

    public String getPoliticalOutlook() {
        return politicalOutlook;
    }

    public void setPoliticalOutlook(String politicalOutlook) {
        this.politicalOutlook = politicalOutlook;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getPostsId() {
        return postsId;
    }

    public void setPostsId(String postsId) {
        this.postsId = postsId;
    }

    public String getNowAddr() {
        return nowAddr;
    }

    public void setNowAddr(String nowAddr) {
        this.nowAddr = nowAddr;
    }

    public String getIsNoArea() {
        return isNoArea;
    }

    public void setIsNoArea(String isNoArea) {
        this.isNoArea = isNoArea;
    }

    /**
     * Returns the boxed value, so assigning it to a long unboxes it and throws if null was set.
     */
    public Long getFrameId() {
        return frameId;
    }

    public void setFrameId(Long frameId) {
        this.frameId = frameId;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getIsValid() {
        return isValid;
    }

    /**
     * Any int is accepted, including negatives, because no range is enforced here.
     */
    public void setIsValid(int isValid) {
        this.isValid = isValid;
    }

    public String getMarriageState() {
        return marriageState;
    }

    public void setMarriageState(String marriageState) {
        this.marriageState = marriageState;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMemberOfFamily() {
        return memberOfFamily;
    }

    public void setMemberOfFamily(String memberOfFamily) {
        this.memberOfFamily = memberOfFamily;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public Long getAreaId() {
        return areaId;
    }

    /**
     * Accepts null, which replaces the 0 default.
     */
    public void setAreaId(Long areaId) {
        this.areaId = areaId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUrgentContacts() {
        return urgentContacts;
    }

    public void setUrgentContacts(String urgentContacts) {
        this.urgentContacts = urgentContacts;
    }

    public String getNativePlace() {
        return nativePlace;
    }

    public void setNativePlace(String nativePlace) {
        this.nativePlace = nativePlace;
    }

    public String getBecomeDealerTime() {
        return becomeDealerTime;
    }

    public void setBecomeDealerTime(String becomeDealerTime) {
        this.becomeDealerTime = becomeDealerTime;
    }

    /**
     * Reads the capitalized Id field. It returns null only if setId(null) was called, and
     * otherwise 0 or the stored value.
     */
    public Long getId() {
        return Id;
    }

    /**
     * The parameter id differs in case from the field Id, so the bare assignment writes the field.
     * Renaming the parameter to Id would shadow the field and turn this into a self-assignment
     * that changes nothing.
     */
    public void setId(Long id) {
        Id = id;
    }

    public String getSmWorkDescribe() {
        return smWorkDescribe;
    }

    public void setSmWorkDescribe(String smWorkDescribe) {
        this.smWorkDescribe = smWorkDescribe;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getPowers() {
        return powers;
    }

    public void setPowers(String powers) {
        this.powers = powers;
    }

    public String getPermanentAddr() {
        return permanentAddr;
    }

    /**
     * Permanent address and nowAddr are independent fields, so setting one never copies into the
     * other.
     */
    public void setPermanentAddr(String permanentAddr) {
        this.permanentAddr = permanentAddr;
    }
}
