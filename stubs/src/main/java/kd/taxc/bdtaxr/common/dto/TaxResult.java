// Stand-in for the base tax module's service result: a code, a message and the data.
package kd.taxc.bdtaxr.common.dto;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class TaxResult<T> {

    private final String code;
    private final String message;
    private final T data;

    public TaxResult(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), "", data);
    }

    public static <T> TaxResult<T> fail(String message) {
        return new TaxResult<>(TaxcErrorCode.TAXC_FAIL_CODE.getCode(), message, null);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return TaxcErrorCode.TAXC_SUCCESS_CODE.getCode().equals(code);
    }

    public T getData() {
        return data;
    }
}
