package app.notification;

import java.util.List;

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

    public static class InfoBean {
        private String title;
        private String sendtime;
        private String detailUrl;
        private boolean newflag;

        public String getTitle() {
            return title;
        }

        public String getSendtime() {
            return sendtime;
        }

        public String getDetailUrl() {
            return detailUrl;
        }

        public boolean isNewflag() {
            return newflag;
        }

        public void setNewflag(boolean newflag) {
            this.newflag = newflag;
        }
    }
}
