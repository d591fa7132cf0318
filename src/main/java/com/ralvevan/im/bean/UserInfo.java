/*
 * Holds one user's profile strings and module tree, and groups the modules into category maps. The
 * constructor assigns the profile fields by position from its varargs and then calls setmoderData.
 * setmoderData empties the lists in allAppList and newmoduleList and puts the result of
 * getCommonApp under "常用" in newmoduleList. It then files each top-level module not marked "常用"
 * under its category. getCommonApp walks the tree recursively and returns the "常用" leaves; along
 * the way it adds the other non-folder leaves to allAppList by category.
 */
package com.ralvevan.im.bean;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {
	
	private String pk_psndoc;
	private String usercode;
	private String name;
	private String shortname;
	private String code;
	private String mobile;
	private String officePhone;  
	private String email;
	private String sex;
	private String pk_dept;
	private String deptname;
	private String zhiwu;
	private String gangwei;
	private String pk_org;
	private String orgname;
	private String isFriend;
	private String uHeadImg;
	private String largeAvatar;
	private String cardid;//身份证号码
	private String imid;
	private String pk_company;
	private String homePhone;
	private String glbdef3;
	private String postalcode;
	private String isUploadHeadImg;
	private String resumeurl;
	/**
	 * encodePwd, deviceId, pwd and loginId are set only through setters; the constructor leaves
	 * them null.
	 */
	private String encodePwd;
	private String deviceId;
	private String pwd;
	private String loginId;
	public String getLoginId() {
		return loginId;
	}
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	/**
	 * The grouping code reads the keys "commonly", "category", "Children" and "isFolder" from each
	 * entry.
	 */
	List<LinkedTreeMap<String, Object>> moduleList;  //应用信息
	//在这个是放的是目录，目录下面挂的是应用
	public LinkedTreeMap<String,List<LinkedTreeMap<String, Object>>> allAppList;
	//新应用信息，按目录放置
	public LinkedTreeMap<String,List<LinkedTreeMap<String, Object>>> newmoduleList;
	/**
	 * data needs at least 26 entries, read by index 0 to 25 in the order of the assignments below;
	 * fewer throws ArrayIndexOutOfBoundsException, and extra entries are ignored.
	 */
	public UserInfo(List<LinkedTreeMap<String, Object>> moduleList,
			String... data) {
		this.moduleList = moduleList;
		this.pk_psndoc=data[0];
		this.usercode=data[1];
		this.name=data[2];
		this.shortname=data[3];
		this.code=data[4];
		this.mobile=data[5];
		this.officePhone=data[6];
		this.email=data[7];
		this.sex=data[8];
		this.pk_dept=data[9];
		this.deptname=data[10];
		this.zhiwu=data[11];
		this.gangwei=data[12];
		this.pk_org=data[13];
		this.orgname=data[14];
		this.isFriend=data[15];
		this.uHeadImg=data[16];
		this.largeAvatar=data[17];
		this.cardid=data[18];
		this.imid=data[19];
		this.pk_company=data[20];
		this.homePhone=data[21];
		this.glbdef3=data[22];
		this.postalcode=data[23];
		this.isUploadHeadImg=data[24];
		this.resumeurl=data[25];
		//处理下模块信息
		setmoderData();
	}
	public void setmoderData(){
		// On a rerun the lists are cleared in place rather than replaced, so their keys remain and
		// anyone holding a list sees it refilled.
		if(allAppList==null){
			allAppList=new LinkedTreeMap<String, List<LinkedTreeMap<String,Object>>>();
		}else{
			for (List<LinkedTreeMap<String, Object>> list : allAppList.values()) {
				list.clear();
			}
		}
		//处理新的
		if(newmoduleList==null){
			newmoduleList=new LinkedTreeMap<String, List<LinkedTreeMap<String,Object>>>();
		}else{
			for (List<LinkedTreeMap<String, Object>> list : newmoduleList.values()) {
				list.clear();
			}
		}
		// In a new map "常用" is inserted first, so it leads the insertion order; getCommonApp also
		// fills allAppList, which is why that map is prepared above.
		List<LinkedTreeMap<String, Object>> lists = newmoduleList.get("常用");
		if(lists==null)
			newmoduleList.put("常用", getCommonApp(moduleList));
		else
			lists.addAll(getCommonApp(moduleList));//遍历常用的model

		// Only top-level entries are grouped here. For example, A{commonly "常用"} and B{category
		// "Y", isFolder false} give newmoduleList {"常用":[A], "Y":[B]} and allAppList {"Y":[B]}.
		for (LinkedTreeMap<String, Object> nodule:moduleList) {
			if(!"常用".equals(nodule.get("commonly"))){
				// The category becomes a key by string concatenation, so an entry with no category
				// is filed under "null".
				List<LinkedTreeMap<String, Object>> keylist = newmoduleList.get(nodule.get("category") +"");
				if(keylist==null){
					keylist=new ArrayList<LinkedTreeMap<String,Object>>();
					newmoduleList.put(nodule.get("category") +"",keylist);
				}
				keylist.add(nodule);
			}
		}
	}
	public List<LinkedTreeMap<String, Object>> getCommonApp(List<LinkedTreeMap<String, Object>> datalist){
		List<LinkedTreeMap<String, Object>> resultlist=new ArrayList<LinkedTreeMap<String,Object>>();
		for (LinkedTreeMap<String, Object> nodule:datalist) {
			// A node with a non-empty "Children" list is only descended into and is never added
			// itself.
			List<LinkedTreeMap<String, Object>> list = (List<LinkedTreeMap<String, Object>>) nodule.get("Children");
			if(list!=null&&list.size()>0){
				resultlist.addAll(getCommonApp(list));
			}else{
				if("常用".equals(nodule.get("commonly"))){
					resultlist.add(nodule);
				}else{
					// Leaves not marked "常用" need a Boolean "isFolder"; those with true go into
					// neither the result nor allAppList.
					if(!(Boolean)nodule.get("isFolder")){
						//将普通应用按照目录分组
						List<LinkedTreeMap<String, Object>> alllist = allAppList.get(nodule.get("category") +"");
						if(alllist==null){
							alllist=new ArrayList<LinkedTreeMap<String,Object>>();
							allAppList.put(nodule.get("category") +"",alllist);
						}
						alllist.add(nodule);
					}
				}
			}
		}
		// Holds only "常用" leaves, in depth-first order.
		return resultlist;
	}
	
	public String getHomePhone() {
		return homePhone;
	}
	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}
	public String getGlbdef3() {
		return glbdef3;
	}
	public void setGlbdef3(String glbdef3) {
		this.glbdef3 = glbdef3;
	}
	public String getPostalcode() {
		return postalcode;
	}
	public void setPostalcode(String postalcode) {
		this.postalcode = postalcode;
	}
	public String getCardid() {
		return cardid;
	}
	public void setCardid(String cardid) {
		this.cardid = cardid;
	}
	public String getImid() {
		return imid;
	}
	public void setImid(String imid) {
		this.imid = imid;
	}
	public String getPk_company() {
		return pk_company;
	}
	public void setPk_company(String pk_company) {
		this.pk_company = pk_company;
	}
	/**
	 * 这个是用户主键
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * 是否是好友-true是   false否
	 */
	public String getIsFriend() {
		return isFriend;
	}
	public void setIsFriend(String isFriend) {
		this.isFriend = isFriend;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrgname() {
		return orgname;
	}

	public void setOrgname(String orgname) {
		this.orgname = orgname;
	}

	public String getPk_dept() {
		return pk_dept;
	}

	public void setPk_dept(String pk_dept) {
		this.pk_dept = pk_dept;
	}

	public String getPk_org() {
		return pk_org;
	}

	public void setPk_org(String pk_org) {
		this.pk_org = pk_org;
	}

	public String getPk_psndoc() {
		return pk_psndoc;
	}

	public void setPk_psndoc(String pk_psndoc) {
		this.pk_psndoc = pk_psndoc;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getShortname() {
		return shortname;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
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
	public String getZhiwu() {
		return zhiwu;
	}
	public void setZhiwu(String zhiwu) {
		this.zhiwu = zhiwu;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getOfficePhone() {
		return officePhone;
	}
	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getuHeadImg() {
		return uHeadImg;
	}
	public void setuHeadImg(String uHeadImg) {
		this.uHeadImg = uHeadImg;
	}
	public String getIsUploadHeadImg() {
		return isUploadHeadImg;
	}
	public void setIsUploadHeadImg(String isUploadHeadImg) {
		this.isUploadHeadImg = isUploadHeadImg;
	}
	public List<LinkedTreeMap<String, Object>> getModuleList() {
		return moduleList;
	}
	/**
	 * Does not regroup; call setmoderData afterwards to rebuild allAppList and newmoduleList.
	 */
	public void setModuleList(List<LinkedTreeMap<String, Object>> moduleList) {
		this.moduleList = moduleList;
	}
	public String getLargeAvatar() {
		return largeAvatar;
	}
	public void setLargeAvatar(String largeAvatar) {
		this.largeAvatar = largeAvatar;
	}
	public String getResumeurl() {
		return resumeurl;
	}
	public void setResumeurl(String resumeurl) {
		this.resumeurl = resumeurl;
	}
	public String getEncodePwd() {
		return encodePwd;
	}
	public void setEncodePwd(String encodePwd) {
		this.encodePwd = encodePwd;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	
	
	
}
