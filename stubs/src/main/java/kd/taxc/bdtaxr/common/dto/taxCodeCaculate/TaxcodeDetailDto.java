// Stand-in for the base tax module's tax code detail: a tax code's number and name with one of its detail rows.
package kd.taxc.bdtaxr.common.dto.taxCodeCaculate;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxcodeDetailDto {

    private final String resultNumber;
    private final String resultName;
    private final DynamicObject resultObject;

    public TaxcodeDetailDto(String resultNumber, String resultName, DynamicObject resultObject) {
        this.resultNumber = resultNumber;
        this.resultName = resultName;
        this.resultObject = resultObject;
    }

    public String getResultNumber() {
        return resultNumber;
    }

    public String getResultName() {
        return resultName;
    }

    public DynamicObject getResultObject() {
        return resultObject;
    }
}
