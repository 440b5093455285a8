package kd.taxc.gtcp.formplugin.basedeclare;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Draft list of accrual drafts ("sjjt").
 */
public class GtcpAccrualDraftListPlugin extends AbstractGtcpNormalDeclareReportMultiListPlugin {

    @Override
    public String getDraftPurpose() {
        return "sjjt";
    }

    /**
     * Captions of the bill number and accrual period columns of the exported sheet.
     */
    @Override
    public ImmutablePair<String, String> getListNameOfBillnoAndTime() {
        return ImmutablePair.of(ResManager.loadKDString("单据编号", "GtcpAccrualDraftListPlugin_0", "taxc-gtcp", new Object[0]),
                ResManager.loadKDString("计提所属期", "GtcpAccrualDraftListPlugin_1", "taxc-gtcp", new Object[0]));
    }
}
