// Stand-in for the base tax module's cell fetch plug-in base: the declaration form asks it for one cell's value.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public abstract class AbstractCodeGetValueBasePlugin {

    /** The fetch context shared by the cells of one declaration. */
    protected Context context;

    public abstract String query(Map<String, Object> param);

    public abstract String queryByFormulaVo(Map<String, Object> param, FormulaVo formulaVo);
}
