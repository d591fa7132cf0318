package com.ralvevan.im.bean;

import root_menu.zone_view.Zone;

/**
 * A friend from getFriends.do: {"id","uName","uHeadImg","uSex","mobile"}. uSex 0 is female. The Zone
 * fields are filled by the friend list, not by Gson.
 */
public class Friend extends Zone {
    private String id;
    private String uName;
    private String uHeadImg;
    private int uSex;
    private String mobile;
    private boolean checked;

    public String getId() {
        return id;
    }

    public String getuName() {
        return uName;
    }

    public String getuHeadImg() {
        return uHeadImg;
    }

    public int getuSex() {
        return uSex;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
