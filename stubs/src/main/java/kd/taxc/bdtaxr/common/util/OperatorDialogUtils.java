// Stand-in for the base tax module's operation log: each call writes a bos_operatelog row.
package kd.taxc.bdtaxr.common.util;

import kd.bos.orm.InMemoryStore;

public class OperatorDialogUtils {

    public static void operateDialog(String templateType, String entityName, String operateName, String description) {
        InMemoryStore.insert("bos_operatelog", "templatetype", templateType, "entity", entityName,
                "opname", operateName, "description", description);
    }
}
