/*
 * Gson-style fields mirror the reply keys; code is kept as a string.
 */
package com.ralvevan.comm.bean;

/**
 * Plain server reply: {"code":200,"msg":"..."}.
 */
public class BaseJsonBean {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
