/*
 * Holds one mailbox's addresses, server hosts, ports and flags as strings, in Serializable form so
 * it can pass between screens. The password arrives DES-encoded and stays that way until decode()
 * runs. decode() turns it into plain text through BAdapterPassword.desDecode.
 */
package com.ralvevan.im.bean;

import com.ralvevan.comm.adapter.BAdapterPassword;

import java.io.Serializable;

/**
 * One mailbox of the user (getConfigs.do, save.do). The server keeps mailpassword DES-encoded;
 * decode() turns it back into the plain password.
 */
public class MailInfo implements Serializable {
    private String mailaddress;
    /**
     * Encoded until decode() is called and plain text afterwards. Nothing in this class records
     * which state it is in.
     */
    private String mailpassword;
    private String mailpop;
    private String popPort;
    private String popSSL;
    private String mailsmtp;
    private String smtpPort;
    private String smtpSSL;
    private String usercode;
    private String usermailconfigid;
    private String ismainmail;

    /**
     * Call it once per parsed object. A second call would try to decode the plain text and throw
     * IllegalStateException from desDecode. Null and empty passwords are left as they are.
     */
    public void decode() {
        if (mailpassword != null && !mailpassword.isEmpty()) {
            // Overwrites the field in place, so the encoded form is no longer available
            // afterwards.
            mailpassword = BAdapterPassword.desDecode(mailpassword);
        }
    }

    public String getMailaddress() {
        return mailaddress;
    }

    public void setMailaddress(String mailaddress) {
        this.mailaddress = mailaddress;
    }

    public String getMailpassword() {
        return mailpassword;
    }

    /**
     * Stores whatever is given; nothing here encodes it.
     */
    public void setMailpassword(String mailpassword) {
        this.mailpassword = mailpassword;
    }

    public String getMailpop() {
        return mailpop;
    }

    public void setMailpop(String mailpop) {
        this.mailpop = mailpop;
    }

    public String getPopPort() {
        return popPort;
    }

    public void setPopPort(String popPort) {
        this.popPort = popPort;
    }

    public void setPopSSL(String popSSL) {
        this.popSSL = popSSL;
    }

    public String getMailsmtp() {
        return mailsmtp;
    }

    public void setMailsmtp(String mailsmtp) {
        this.mailsmtp = mailsmtp;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getSmtpSSL() {
        return smtpSSL;
    }

    public void setSmtpSSL(String smtpSSL) {
        this.smtpSSL = smtpSSL;
    }

    public void setUsercode(String usercode) {
        this.usercode = usercode;
    }

    public void setUsermailconfigid(String usermailconfigid) {
        this.usermailconfigid = usermailconfigid;
    }

    public void setIsmainmail(String ismainmail) {
        this.ismainmail = ismainmail;
    }
}
