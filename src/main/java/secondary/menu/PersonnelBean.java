package secondary.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bean.TreeNode;

/**
 * One node of a folder's app tree, built from the module maps (keys text, url, nativeHead,
 * screenStatus, id, isFolder, Children).
 */
public class PersonnelBean extends TreeNode<PersonnelBean> {
    private String text;
    private String url;
    private String nativeHead;
    private String screenStatus;
    private String id;
    private boolean folder;

    /**
     * A nameless root over the given module maps.
     */
    public PersonnelBean(List modules) {
        children = build(modules);
    }

    private PersonnelBean(Map module) {
        text = str(module.get("text"));
        url = str(module.get("url"));
        nativeHead = str(module.get("nativeHead"));
        screenStatus = str(module.get("screenStatus"));
        id = str(module.get("id"));
        folder = Boolean.TRUE.equals(module.get("isFolder"));
        children = build((List) module.get("Children"));
    }

    private static List<PersonnelBean> build(List modules) {
        if (modules == null) {
            return null;
        }
        List<PersonnelBean> list = new ArrayList<PersonnelBean>();
        for (Object m : modules) {
            list.add(new PersonnelBean((Map) m));
        }
        return list;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getNativeHead() {
        return nativeHead;
    }

    public String getScreenStatus() {
        return screenStatus;
    }

    public String getId() {
        return id;
    }

    public boolean isFolder() {
        return folder;
    }

    /**
     * Unlike the other trees, null when the module map has no Children list.
     */
    @Override
    public List<PersonnelBean> getChildren() {
        return children;
    }
}
