/*
 * NewsInfo holds one item of the list, and the notice item type extends it with the same fields.
 * newflag is the only field that can be changed after parsing.
 */
package app.news;

import java.util.List;

/**
 * Reply of the news list calls: {"code","data":[{"title","sendtime","detailUrl","newflag"}]}.
 */
public class WrapNewsInfo {
    private String code;
    private List<NewsInfo> data;

    public String getCode() {
        return code;
    }

    public List<NewsInfo> getData() {
        return data;
    }

    public static class NewsInfo {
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

        /**
         * Lets a caller clear the new mark on the item it holds, without another request.
         */
        public void setNewflag(boolean newflag) {
            this.newflag = newflag;
        }
    }
}
