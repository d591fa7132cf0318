/*
 * Reply envelope from the server: a code and the user's mailbox list in data.
 */
package com.ralvevan.im.bean;

import java.util.List;

public class WrapMailInfo {
    private String code;
    private List<MailInfo> data;

    public String getCode() {
        return code;
    }

    public List<MailInfo> getData() {
        return data;
    }
}
