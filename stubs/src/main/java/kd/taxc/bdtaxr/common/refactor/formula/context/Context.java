// Stand-in for the base tax module's formula context: the business params shared by the cells of one fetch.
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.HashMap;
import java.util.Map;

public class Context {

    private final Map<String, Object> businessParam = new HashMap<>();

    /** Mutable: plug-ins read and add entries. */
    public Map<String, Object> getBusinessParam() {
        return businessParam;
    }
}
