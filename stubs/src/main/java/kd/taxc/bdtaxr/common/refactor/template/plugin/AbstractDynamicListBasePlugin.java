// Stand-in for the base tax module's dynamic-row fetch plug-in base: the declaration form asks it for a row list.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {

    /** The rows of the one dynamic row named by the "dynRowNo" extend param. */
    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);

    /** The rows of every dynamic row the plug-in fills. */
    public abstract List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo);
}
