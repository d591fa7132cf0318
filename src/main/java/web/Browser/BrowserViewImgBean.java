package web.Browser;

/**
 * Argument of the page command viewImg: {"srcs":[image urls],"index":first shown}.
 */
public class BrowserViewImgBean {
    private String[] srcs;
    private int index;

    public String[] getSrcs() {
        return srcs;
    }

    public int getIndex() {
        return index;
    }
}
