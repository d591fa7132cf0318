/*
 * Serializable holder of five public string fields, with no behaviour of its own.
 */
package root_menu.zone_view;

import java.io.Serializable;

public class Zone implements Serializable {
    public String data0, data1, data2, data3, data4;
}
