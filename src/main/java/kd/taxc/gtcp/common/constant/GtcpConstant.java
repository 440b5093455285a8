package kd.taxc.gtcp.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Tax category constants of the module.
 */
public class GtcpConstant {

    /** 所得税 (income tax) category numbers. */
    public static final List<String> SDS = Collections.unmodifiableList(Arrays.asList("CIT", "USA-CIT", "USA-FT"));

    /** 增值税 (VAT) category ids. */
    public static final List<Long> ZZS_ID = Collections.unmodifiableList(Arrays.asList(1L));

    /** 所得税 (income tax) template types. */
    public static final List<String> CIT_TEMPLATE_TEMPLATE_TYPE = Collections.unmodifiableList(Arrays.asList("Overseas_CIT", "USA_CIT"));
}
