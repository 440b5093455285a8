package kd.taxc.gtcp.formplugin.basedeclare;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Draft list of declaration drafts ("nssb").
 */
public class GtcpDeclareDraftListPlugin extends AbstractGtcpNormalDeclareReportMultiListPlugin {

    @Override
    public String getDraftPurpose() {
        return "nssb";
    }

    /**
     * Captions of the bill number and tax period columns of the exported sheet.
     */
    @Override
    public ImmutablePair<String, String> getListNameOfBillnoAndTime() {
        return ImmutablePair.of(ResManager.loadKDString("单据编号", "GtcpDeclareDraftListPlugin_0", "taxc-gtcp", new Object[0]),
                ResManager.loadKDString("税款所属期", "GtcpDeclareDraftListPlugin_1", "taxc-gtcp", new Object[0]));
    }
}
