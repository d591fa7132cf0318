package bean;

import java.io.Serializable;

/**
 * A chat group: id, owner usercode (userId), name, comma-separated member usercodes, and whether
 * it is enabled (the shield switch).
 */
public class Group implements Serializable {
    private String id;
    private String userId;
    private String gName;
    private String members;
    public boolean enabled;

    public Group(String id, String userId, String gName, String members, boolean enabled) {
        this.id = id;
        this.userId = userId;
        this.gName = gName;
        this.members = members;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getgName() {
        return gName;
    }

    public void setgName(String gName) {
        this.gName = gName;
    }

    public String getMembers() {
        return members;
    }
}
