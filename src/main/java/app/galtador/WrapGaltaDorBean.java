/*
 * Holds the status code, the message and one Page. Page carries the total match count as a number,
 * while rows holds only the Colleagues on this page.
 */
package app.galtador;

import bean.Colleagues;

import java.util.List;

/**
 * Reply of queryPsn.do: one page of people and the total count.
 */
public class WrapGaltaDorBean {
    private String code;
    private String msg;
    private Page data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Page getData() {
        return data;
    }

    public static class Page {
        private int total;
        private List<Colleagues> rows;

        public int getTotal() {
            return total;
        }

        public List<Colleagues> getRows() {
            return rows;
        }
    }
}
