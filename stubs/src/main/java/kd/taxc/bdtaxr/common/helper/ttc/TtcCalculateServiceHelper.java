// Stand-in for the base tax module's tax calculation service: finds tax codes over the in-memory store.
package kd.taxc.bdtaxr.common.helper.ttc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TtcCalculateServiceHelper {

    /**
     * For each condition {"addressType": {areaId: typeId}}, the numbers of the bdtaxr_taxcode rows of the
     * taxation system and a listed tax type whose addressField (e.g. "taxarea") is that area, keyed by the
     * area id as a string. Areas with no code are left out.
     */
    public static TaxResult<Map<String, List<String>>> getTaxCodeAndRateByCondition(Long orgId, long countryId,
            Long taxationsysId, String addressField, Date date, List<Long> taxtypeIds,
            List<Map<String, Map<Long, Long>>> conditions) {
        Map<String, List<String>> result = new HashMap<>(16);
        QFilter filter = new QFilter("taxationsys", "=", taxationsysId).and(new QFilter("taxtype", "in", taxtypeIds));
        List<DynamicObject> codes = new ArrayList<>();
        for (DynamicObject row : InMemoryStore.rows("bdtaxr_taxcode")) {
            if (filter.test(row)) {
                codes.add(row);
            }
        }
        for (Map<String, Map<Long, Long>> condition : conditions) {
            for (Long areaId : condition.getOrDefault("addressType", new HashMap<>()).keySet()) {
                List<String> numbers = new ArrayList<>();
                for (DynamicObject code : codes) {
                    if (new QFilter(addressField, "=", areaId).test(code)) {
                        numbers.add(code.getString("number"));
                    }
                }
                if (!numbers.isEmpty()) {
                    result.put(String.valueOf(areaId), numbers);
                }
            }
        }
        return TaxResult.success(result);
    }
}
