package app.notification;

import java.util.List;

import app.news.WrapNewsInfo;

/**
 * Reply of getInfoList.do (notices): {"code","data":[{"title","sendtime","detailUrl","newflag"}]}.
 */
public class WrapInfoBean {
    private String code;
    private List<InfoBean> data;

    public String getCode() {
        return code;
    }

    public List<InfoBean> getData() {
        return data;
    }

    /**
     * The same fields as a news item.
     */
    public static class InfoBean extends WrapNewsInfo.NewsInfo {
    }
}
