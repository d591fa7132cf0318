/*
 * Serializable holder for one directory person. It is passed between screens as an intent extra
 * and filled either by Gson from a reply or by hand, as the scan screen does with usercode, name,
 * sex and imid. Every field is a String, including flags such as isFriend and isSeeContacts.
 * orgshortname, isFriend and resumeurl have only getters, so outside code cannot set them. zhiwu
 * has only a setter, so nothing outside the class can read it.
 */
package bean;

import java.io.Serializable;

/**
 * A person of the directory (getPsnList.do, queryPsn.do). imid equals usercode for IM users.
 */
public class Colleagues implements Serializable {
    private String usercode;
    private String name;
    private String sex;
    private String mobile;
    private String email;
    private String uHeadImg;
    private String largeAvatar;
    private String orgname;
    private String orgshortname;
    private String deptname;
    private String gangwei;
    private String zhiwu;
    /**
     * The scan screen sets this to the user code when it builds a person from a card.
     */
    private String imid;
    /**
     * Kept as text rather than a boolean, so its value is whatever string the reply holds.
     */
    private String isFriend;
    private String isSeeContacts;
    private String resumeurl;

    public String getUsercode() {
        return usercode;
    }

    public void setUsercode(String usercode) {
        this.usercode = usercode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The accessor names keep the field's lowercase u, as getuHeadImg and setuHeadImg.
     */
    public String getuHeadImg() {
        return uHeadImg;
    }

    public void setuHeadImg(String uHeadImg) {
        this.uHeadImg = uHeadImg;
    }

    public String getLargeAvatar() {
        return largeAvatar;
    }

    public void setLargeAvatar(String largeAvatar) {
        this.largeAvatar = largeAvatar;
    }

    public String getOrgname() {
        return orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public String getOrgshortname() {
        return orgshortname;
    }

    public String getDeptname() {
        return deptname;
    }

    public void setDeptname(String deptname) {
        this.deptname = deptname;
    }

    public String getGangwei() {
        return gangwei;
    }

    public void setGangwei(String gangwei) {
        this.gangwei = gangwei;
    }

    public void setZhiwu(String zhiwu) {
        this.zhiwu = zhiwu;
    }

    public String getImid() {
        return imid;
    }

    public void setImid(String imid) {
        this.imid = imid;
    }

    public String getIsFriend() {
        return isFriend;
    }

    public String getIsSeeContacts() {
        return isSeeContacts;
    }

    public void setIsSeeContacts(String isSeeContacts) {
        this.isSeeContacts = isSeeContacts;
    }

    public String getResumeurl() {
        return resumeurl;
    }
}
