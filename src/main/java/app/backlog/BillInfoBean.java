/*
 * Holds one bill under approval: the task, group, application system, bill type and bill
 * identifiers, header field groups, up to five named body tables, one related link and a list of
 * attachment links. It is Serializable so it can travel in an Intent, and ApprovalActivity reads
 * it back from the "billInfoBean" extra. The getters and setters do no checks, so any field may be
 * null.
 */
package app.backlog;

import java.io.Serializable;
import java.util.List;

/**
 * Serializing this object also serializes its lists and link beans, so their runtime types must be
 * Serializable or writing fails with NotSerializableException.
 */
public class BillInfoBean implements Serializable {
    private String pk_task; //任务pk
    private String pk_group; //集团pk
    /**
     * billType, asCode and billPk are what ApprovalActivity formats into the flow history URL, in
     * the order asCode, billType, billPk.
     */
    private String billType; //单据类型
    private String asCode;   //应用系统编码
    private String billPk;  //单据id
    private String billTypeName; //单据类型名称
    private List<BillHeadGroupBean> billHeadGroups;//表头信息
    private List<BillBodyBean> billBodys;//表体信息
    /**
     * Title of the billBodys table. Each bodynameN pairs with billBodysN of the same suffix,
     * giving five separately labelled body tables.
     */
    private String bodyname;
    private List<BillBodyBean> billBodys1;//表体信息
    private String bodyname1;
    private List<BillBodyBean> billBodys2;//表体信息
    private String bodyname2;
    private List<BillBodyBean> billBodys3;//表体信息
    private String bodyname3;
    private List<BillBodyBean> billBodys4;//表体信息
    private String bodyname4;
    /**
     * A single related link, while attachments can hold any number of links.
     */
    private BillLinkBean link; //关联地址
    private List<BillLinkBean> attachments; //附件地址

    /**
     * Name of the unnumbered body table, matching getBillBodys.
     */
    public String getBodyname() {
        return bodyname;
    }

    public void setBodyname(String bodyname) {
        this.bodyname = bodyname;
    }

    public List<BillBodyBean> getBillBodys1() {
        return billBodys1;
    }

    public void setBillBodys1(List<BillBodyBean> billBodys1) {
        this.billBodys1 = billBodys1;
    }

    public String getBodyname1() {
        return bodyname1;
    }

    public void setBodyname1(String bodyname1) {
        this.bodyname1 = bodyname1;
    }

    public List<BillBodyBean> getBillBodys2() {
        return billBodys2;
    }

    public void setBillBodys2(List<BillBodyBean> billBodys2) {
        this.billBodys2 = billBodys2;
    }

    public String getBodyname2() {
        return bodyname2;
    }

    public void setBodyname2(String bodyname2) {
        this.bodyname2 = bodyname2;
    }

    public List<BillBodyBean> getBillBodys3() {
        return billBodys3;
    }

    public void setBillBodys3(List<BillBodyBean> billBodys3) {
        this.billBodys3 = billBodys3;
    }

    public String getBodyname3() {
        return bodyname3;
    }

    public void setBodyname3(String bodyname3) {
        this.bodyname3 = bodyname3;
    }

    public List<BillBodyBean> getBillBodys4() {
        return billBodys4;
    }

    public void setBillBodys4(List<BillBodyBean> billBodys4) {
        this.billBodys4 = billBodys4;
    }

    public String getBodyname4() {
        return bodyname4;
    }

    public void setBodyname4(String bodyname4) {
        this.bodyname4 = bodyname4;
    }

    /**
     * Read by ApprovalActivity as the last argument of the history URL.
     */
    public String getBillPk() {
        return billPk;
    }

    public void setBillPk(String billPk) {
        this.billPk = billPk;
    }

    /**
     * Read by ApprovalActivity as the middle argument of the history URL.
     */
    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * Read by ApprovalActivity as the first argument of the history URL.
     */
    public String getAsCode() {
        return asCode;
    }

    public void setAsCode(String asCode) {
        this.asCode = asCode;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }

    public String getPk_task() {
        return pk_task;
    }

    public void setPk_task(String pk_task) {
        this.pk_task = pk_task;
    }

    public String getPk_group() {
        return pk_group;
    }

    public void setPk_group(String pk_group) {
        this.pk_group = pk_group;
    }

    public List<BillHeadGroupBean> getBillHeadGroups() {
        return billHeadGroups;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * up here; the other list setters behave the same way.
     */
    public void setBillHeadGroups(List<BillHeadGroupBean> billHeadGroups) {
        this.billHeadGroups = billHeadGroups;
    }

    public List<BillBodyBean> getBillBodys() {
        return billBodys;
    }

    public void setBillBodys(List<BillBodyBean> billBodys) {
        this.billBodys = billBodys;
    }

    public BillLinkBean getLink() {
        return link;
    }

    public void setLink(BillLinkBean link) {
        this.link = link;
    }

    public List<BillLinkBean> getAttachments() {
        return attachments;
    }

    /**
     * Like the other setters, accepts null and stores it unchanged.
     */
    public void setAttachments(List<BillLinkBean> attachments) {
        this.attachments = attachments;
    }
}
