// Stand-in for the base tax module's declaration list plug-in base: opens a declaration's page with its custom params.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    /** A click on a draft's bill number opens its declaration page, with the declare status of its first entry row. */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(args.getPkId(), args.getEntityId());
        DynamicObjectCollection entries = draft.getDynamicObjectCollection("entryentity");
        String declarestatus = entries.isEmpty() ? null : entries.get(0).getString("declarestatus");
        showDeclarePage(getModelNumber(), new HashMap<>(), declarestatus, draft);
    }

    /** The declaration model whose page the list's drafts open. */
    public abstract String getModelNumber();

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
