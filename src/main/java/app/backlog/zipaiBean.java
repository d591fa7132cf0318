package app.backlog;

import java.io.Serializable;

/**
 * A flow node a bill can be sent back to (getRejectNodes.do): {"id","name"}.
 */
public class zipaiBean implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
