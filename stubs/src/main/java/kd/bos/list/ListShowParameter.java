// Stand-in for the host platform's list show parameter: the bill form a list shows and how it opens.
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final OpenStyle openStyle = new OpenStyle();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
