package app.backlog;

import java.io.Serializable;

/**
 * One name/value line of a bill.
 */
public class BillHeadBean implements Serializable {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
