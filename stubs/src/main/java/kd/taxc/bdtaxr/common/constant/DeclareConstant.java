// Stand-in for the base tax module's declaration constants.
package kd.taxc.bdtaxr.common.constant;

public class DeclareConstant {

    /** The custom event of a re-fetch. */
    public static final String REGETDATA_KEY = "regetdata";
}
