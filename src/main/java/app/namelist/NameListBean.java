package app.namelist;

import java.util.List;

/**
 * One page of the roster search (searchPerson.do): the matching rows and the total count.
 */
public class NameListBean {
    private int total;
    private List<NameListCell> rows;

    public int getTotal() {
        return total;
    }

    public List<NameListCell> getRows() {
        return rows;
    }

    public static class NameListCell {
        public String personname;
        public String deptname;
        public String pk_psndoc;
    }
}
