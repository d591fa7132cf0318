package app.backlog;

import java.io.Serializable;

/**
 * A bill's link or attachment. No screen reads its fields yet.
 */
public class BillLinkBean implements Serializable {
}
