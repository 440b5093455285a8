package kd.taxc.gtcp.business.rule;

/**
 * 动态行取数计算: the same rule fetch for a draft's dynamic rows. The row plug-in sets each cell's report item
 * from the row it lands in.
 */
public class GtcpDraftDynCalculateBusiness extends GtcpDraftCalculateBusiness {
}
