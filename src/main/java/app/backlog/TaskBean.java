/*
 * A Serializable holder of text fields that describe one pending workflow task, so it can be
 * passed between screens as an intent extra. Each field is read and written only through its plain
 * getter and setter, and stays null until set. No serialVersionUID is declared, so Java derives
 * one from the class structure. Adding, removing or retyping a field therefore makes previously
 * serialized instances unreadable.
 */
package app.backlog;

import java.io.Serializable;

public class TaskBean implements Serializable{
	/**
	 * Every field here, as in the rest of the class, is a String; values such as sendtime are kept
	 * as text and never parsed.
	 */
	private String billPk,billType,billTypeName,asCode,title,sendtime,senderman,taskHeadPreview,taskBodyPreview;
	/**
	 * The pk_task, pk_group and pk_taskuser fields mirror the values that RejectActivity places
	 * into its request URL through the bill info and intent extras.
	 */
	private String senderdept,pk_task,pk_group,pk_taskuser,murl;
	private String preUser,preProcess,taskTag;
	private String asCodeName;//工作流编码名称

	public String getBillPk() {
		return billPk;
	}

	public void setBillPk(String billPk) {
		this.billPk = billPk;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getBillTypeName() {
		return billTypeName;
	}

	public void setBillTypeName(String billTypeName) {
		this.billTypeName = billTypeName;
	}

	public String getAsCode() {
		return asCode;
	}

	public void setAsCode(String asCode) {
		this.asCode = asCode;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSendtime() {
		return sendtime;
	}

	public void setSendtime(String sendtime) {
		this.sendtime = sendtime;
	}

	public String getSenderman() {
		return senderman;
	}

	public void setSenderman(String senderman) {
		this.senderman = senderman;
	}

	public String getSenderdept() {
		return senderdept;
	}

	public void setSenderdept(String senderdept) {
		this.senderdept = senderdept;
	}

	public String getTaskHeadPreview() {
		return taskHeadPreview;
	}

	public void setTaskHeadPreview(String taskHeadPreview) {
		this.taskHeadPreview = taskHeadPreview;
	}

	public String getTaskBodyPreview() {
		return taskBodyPreview;
	}

	public void setTaskBodyPreview(String taskBodyPreview) {
		this.taskBodyPreview = taskBodyPreview;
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

	public String getPk_taskuser() {
		return pk_taskuser;
	}

	public void setPk_taskuser(String pk_taskuser) {
		this.pk_taskuser = pk_taskuser;
	}

	public String getMurl() {
		return murl;
	}

	public void setMurl(String murl) {
		this.murl = murl;
	}

	public String getPreUser() {
		return preUser;
	}

	public void setPreUser(String preUser) {
		this.preUser = preUser;
	}

	public String getPreProcess() {
		return preProcess;
	}

	public void setPreProcess(String preProcess) {
		this.preProcess = preProcess;
	}

	public String getTaskTag() {
		return taskTag;
	}

	public void setTaskTag(String taskTag) {
		this.taskTag = taskTag;
	}

	/**
	 * Declared after the earlier accessors but serialized the same way as the other fields.
	 */
	private String userCode;

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	/**
	 * Like userCode, this field has only a plain getter and setter and no default value.
	 */
	private String targetType;

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getAsCodeName() {
		return asCodeName;
	}

	public void setAsCodeName(String asCodeName) {
		this.asCodeName = asCodeName;
	}
}
