// Stand-in for the base tax module's declaration list plug-in base: opens a declaration's page with its custom params.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    /** Opens the declare page of the given form type for the row, with the custom params and its declare status. */
    protected void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object) {
        setExtendCustomParams(customParams, object);
        customParams.put("declarestatus", declarestatus);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(type);
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }

    /** Subclasses add their own params here. */
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }
}
