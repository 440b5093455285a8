/*
 * Builds the row maps for six VAT return sections of a general tax-assistance worksheet from
 * rule-fetch results. getExtendResultMap loads each access project's tax rate for the organization
 * as a fraction, and getDynListMapByDynRowNo reads it back under the "taxrate" key.
 * dealWithRuleFetchMainDtoExtend adds zero tax cells for fetch items that have none. Row building
 * splits the summaries into amounts and taxes by entry, derives a missing amount or tax from the
 * other through the rate, and writes the row's report item key into the matching summaries.
 */
package kd.taxc.gtcp.formplugin.fetchdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.gtcp.business.rule.GtcpDraftDynEngineBusiness;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 通用型纳税辅助表行数据取数插件
 */
@GlobalDynamicRowPluginFlag
public class GeneralVatDynamicRowListFetchPlugin extends AbstractGeneralDynamicRowListFetchPlugin {

    private static final Log logger = LogFactory.getLog(GeneralVatDynamicRowListFetchPlugin.class);


    /**
     * Keys are dynamic row numbers of the form "<prefix>#1" and values are biz type numbers; the
     * three types that getEntrytityExcludeItems lists belong to the two adjustment rows and the
     * total tax-paid row.
     */
    @Override
    protected Map<String, String> getDynRowBizTypeMap() {
        Map<String, String> dynRowBizTypeMap = new HashMap<>(8);
        dynRowBizTypeMap.put("vat_Gtc_Sales_Fatch_Item#1", "WP-00009");
        dynRowBizTypeMap.put("vat_Gtc_Purchases_Fatch_Item#1", "WP-00010");
        dynRowBizTypeMap.put("vat_Gtc_Adjustment_Fatch_Item#1", "WP-00011");
        dynRowBizTypeMap.put("vat_stc_Sales_Fatch_Item#1", "WP-00012");
        dynRowBizTypeMap.put("vat_stc_Adjustment_Fatch_Item#1", "WP-00013");
        dynRowBizTypeMap.put("vat_total_TaxPaid_Fatch_Item#1", "WP-00008");
        return dynRowBizTypeMap;
    }

    /**
     * 顺序码
     */
    private Map<String, String> getDynRowSequenceNumber() {
        Map<String, String> dynRowBizSequenceNumber = new HashMap<>(8);
        // Leading part of each row's sequence number. getDynListMapByDynRowNo appends a running index to it.
        dynRowBizSequenceNumber.put("vat_Gtc_Sales_Fatch_Item#1", "1");
        dynRowBizSequenceNumber.put("vat_Gtc_Purchases_Fatch_Item#1", "2");
        dynRowBizSequenceNumber.put("vat_Gtc_Adjustment_Fatch_Item#1", "3");
        dynRowBizSequenceNumber.put("vat_stc_Sales_Fatch_Item#1", "5");
        dynRowBizSequenceNumber.put("vat_stc_Adjustment_Fatch_Item#1", "6");
        dynRowBizSequenceNumber.put("vat_total_TaxPaid_Fatch_Item#1", "9");
        return dynRowBizSequenceNumber;
    }

    /**
     * Returns one map per fetch item, in the order of fetchItemsByBizType, with column keys
     * "<prefix>#<column>", where prefix is dynRowNo before its first "#".
     */
    @Override
    public List<Map<String, Object>> getDynListMapByDynRowNo(BussinessParamsVo bussinessParamsVo, String dynRowNo, List<DynamicObject> fetchItemsByBizType, RuleFetchMainDto ruleFetchMainDto, Map<String, Map<String, Object>> extenResultMap) {
        List<Map<String, Object>> mapList = new ArrayList<>(16);
        Map<String, Object> taxrateMap = new HashMap<>(8);
        // The rate map is keyed by access item id as a string and holds fractions at scale 5; a
        // key can map to null when the project has no rate, which counts as a missing rate below.
        if (!ObjectUtils.isEmpty(extenResultMap) && !ObjectUtils.isEmpty(extenResultMap.get("taxrate"))) {
            taxrateMap.putAll(extenResultMap.get("taxrate"));
        }
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
        Map<String, String> amountResultMap = new HashMap<>(8);
        Map<String, String> taxResultMap = new HashMap<>(8);
        // Rule items are access item ids as strings; when two cells share an item and entry, the
        // later one wins.
        ruleFetchCellSummaryList.stream().forEach(cell -> {
            //处理entryentity（报表项目：金额）
            if (!ObjectUtils.isEmpty(cell.getFetchEntryentity()) && "entryentity".equalsIgnoreCase(cell.getFetchEntryentity()) && !ObjectUtils.isEmpty(cell.getRuleFetchCardList())) {
                amountResultMap.put(cell.getRuleItem(), getAmount(cell));
            }
            //处理entryentity1（报表项目：税额）
            if (!ObjectUtils.isEmpty(cell.getFetchEntryentity()) && "entryentity1".equalsIgnoreCase(cell.getFetchEntryentity()) && !ObjectUtils.isEmpty(cell.getRuleFetchCardList())) {
                taxResultMap.put(cell.getRuleItem(), getAmount(cell));
            }
        });
        int i = 1;
        Map<String, String> dynRowSequenceNumber = getDynRowSequenceNumber();
        for (DynamicObject fetchItem : fetchItemsByBizType) {
            Long xmId = fetchItem.getLong("id");
            HashMap<String, Object> map = new HashMap<>(8);
            String prefix = dynRowNo.split("#")[0];
            // Example: the third item of "vat_Gtc_Purchases_Fatch_Item#1" gets sequence number
            // "2.3".
            map.put(prefix + "#common_levy_sequence_number", new StringBuilder(dynRowSequenceNumber.get(dynRowNo)).append(".").append(i++));
            map.put(prefix + "#vat_Item", xmId);
            Object taxrate = taxrateMap.get(String.valueOf(xmId));
            //税率存在则赋值，不存在则置空
            if (!ObjectUtils.isEmpty(taxrate)) {
                BigDecimal taxrateResult = new BigDecimal(taxrate.toString()).setScale(5, BigDecimal.ROUND_HALF_UP);
                map.put(prefix + "#vat_Tax_rate", taxrateResult);
            } else {
                // A missing rate leaves the cell blank, but the calculations below go on with
                // 0.00000, so no amount is derived from tax and a derived tax is zero.
                taxrate = new BigDecimal(0).divide(BigDecimal.valueOf(100), 5, BigDecimal.ROUND_HALF_UP);
                map.put(prefix + "#vat_Tax_rate", "");
            }
            BigDecimal taxrateResult = new BigDecimal(taxrate.toString()).setScale(5, BigDecimal.ROUND_HALF_UP);
            String xmIdString = String.valueOf(xmId);

            // Only the sales and purchases sections carry an amount column; adjustment and total
            // tax-paid rows get tax only.
            if (dynRowNo.startsWith("vat_Gtc_Sales") || dynRowNo.startsWith("vat_Gtc_Purchases") || dynRowNo.startsWith("vat_stc_Sales")) {
                //销售额
                String amountResult = "0.00";
                if(amountResultMap.containsKey(xmIdString)){
                    amountResult = amountResultMap.get(xmIdString);
                }else if(taxResultMap.containsKey(xmIdString) && new BigDecimal(taxrate.toString()).doubleValue() != 0) {
                    BigDecimal result = new BigDecimal(taxResultMap.get(xmIdString)).divide(new BigDecimal(taxrate.toString()),2,BigDecimal.ROUND_HALF_UP);
                    amountResult = result.toString();
                }
                // Must run before mapList.add below, because setReportItem numbers the row
                // as mapList.size() + 1.
                setReportItem(xmId, mapList, prefix, "#vat_Amount", "entryentity", ruleFetchMainDto);
                map.put(prefix + "#vat_Amount", amountResult);
            }
            String taxResult = "0.00";
            if (dynRowNo.startsWith("vat_Gtc_Adjustment") || dynRowNo.startsWith("vat_stc_Adjustment")) {
                //进项税额调整额取取数结果
                if (taxResultMap.containsKey(xmIdString)) {
                    taxResult = taxResultMap.get(xmIdString);
                }
            }else if(dynRowNo.startsWith("vat_total_TaxPaid")){
                if (taxResultMap.containsKey(xmIdString)) {
                    taxResult = taxResultMap.get(xmIdString);
                }
            } else {
                if (taxResultMap.containsKey(xmIdString)) {
                    taxResult = taxResultMap.get(xmIdString);
                } else if (amountResultMap.containsKey(String.valueOf(xmId))) {
                    BigDecimal result = new BigDecimal(amountResultMap.get(xmIdString)).multiply(taxrateResult);
                    taxResult =  result.toString();
                }
            }
            // Runs before mapList.add for the same reason as the amount call, so both columns of
            // one item point at the same row index.
            setReportItem(xmId, mapList, prefix, "#vat_Tax", "entryentity1", ruleFetchMainDto);
            map.put(prefix + "#vat_Tax", taxResult);
            mapList.add(map);
        }


        return mapList;
    }

    /**
     * Builds {"taxrate": {access item id -> fraction or null}} from the access configuration that
     * matches the request's organization.
     */
    @Override
    protected Map<String, Map<String, Object>> getExtendResultMap(BussinessParamsVo bussinessParamsVo, DynamicObjectCollection fetchItems) {
        Map<String, Map<String, Object>> resultMap = new HashMap<>(8);
        Map<String, Object> taxrateMap = new HashMap<>(8);
        if (CollectionUtils.isEmpty(fetchItems)) {
            // Returns null, not an empty map; getDynListMapByDynRowNo checks for emptiness before
            // reading it.
            return null;
        }
        String orgId = bussinessParamsVo.getOrgId();
        Set<Long> ids = fetchItems.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> allOrgMatchAccessConfigMap = new GtcpDraftDynEngineBusiness().getAllOrgMatchAccessConfigMap(getRuleEngineParamDto(bussinessParamsVo, ids));
        // orgId must parse as a long; when the organization has no matching configuration, the
        // rate map stays empty and every row shows a blank rate.
        List<DynamicObject> dynamicObjects = allOrgMatchAccessConfigMap.get(Long.valueOf(orgId));
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.stream().forEach(dynamicObject -> {
                long accessprojectId = dynamicObject.getLong("accessproject.id");
                BigDecimal taxrate = dynamicObject.getBigDecimal("taxrate.taxrate");
                taxrate = taxrate == null ? BigDecimal.ZERO : taxrate;
                //税率为空时置null，否则换算为小数
                if(dynamicObject.get("taxrate.taxrate") == null) {
                    taxrateMap.put(String.valueOf(accessprojectId), null);
                }else {
                    // Example: a stored rate of 13 becomes 0.13000.
                    taxrateMap.put(String.valueOf(accessprojectId), taxrate.divide(BigDecimal.valueOf(100), 5, BigDecimal.ROUND_HALF_UP));
                }
            });
        }
        resultMap.put("taxrate", taxrateMap);
        return resultMap;
    }

    /**
     * Adds an entryentity1 summary with zero values for each fetch item that has no tax cell and
     * isn't excluded, so setReportItem later finds a tax cell for every such item.
     */
    @Override
    protected void dealWithRuleFetchMainDtoExtend(RuleFetchMainDto ruleFetchMainDto, DynamicObjectCollection fetchItems) {
        List<String> fetchItemIds = fetchItems.stream().map(o -> o.getString("id")).collect(Collectors.toList());
        Map<String, String> taxResultMap = new HashMap<>(8);
        ruleFetchMainDto.getRuleFetchCellSummaryList().stream().forEach(cell -> {
            //处理entryentity1（报表项目：税额）
            if (!ObjectUtils.isEmpty(cell.getFetchEntryentity())) {
                if ("entryentity1".equalsIgnoreCase(cell.getFetchEntryentity())) {
                    taxResultMap.put(cell.getRuleItem(), getAmount(cell));
                }
            }
        });
        //排除的接入项不添加到填报对象中
        List<String> entrytity1ExcludeItems = getEntrytity1ExcludeItems(fetchItems);
        fetchItemIds.stream().forEach(access -> {
            if (!taxResultMap.containsKey(access) && !entrytity1ExcludeItems.contains(access)) {
                RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto("gtcp_accessconfig", access, access, null, BigDecimal.ZERO, BigDecimal.ZERO, "entryentity1");
                ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
            }
        });
    }
    /**
     *
     * 获取暂时不需要加工数字的项
     */
    @Override
    protected List<String> getEntrytityExcludeItems(DynamicObjectCollection fetchItems) {
        // Collects the ids of items whose biz type is an adjustment or total tax-paid type, and
        // returns them to the base class.
        List<String> excludeItemIds = new ArrayList<>(2);
        List<String> exccludetypes = Arrays.asList(new String[] {"WP-00011", "WP-00013", "WP-00008"});
        fetchItems.stream().forEach(item -> {
            if(exccludetypes.contains(item.getString("biztype.number"))) {
                excludeItemIds.add(item.getString("id"));
            }
        });
        return excludeItemIds;
    }

    /**
     *
     * 获取需要排除的税率项，即不需要带出的项
     */
    protected List<String> getEntrytity1ExcludeItems(DynamicObjectCollection fetchItems){
        // Returns an empty list, so no item is kept out of the zero tax cells here; subclasses can
        // override it to exclude ids.
        return new ArrayList<>(2);
    }


    /**
     * Writes into every summary whose rule item equals xmId and whose entry matches the given one
     * the key of the row about to be added, numbered mapList.size() + 1.
     */
    private void setReportItem(Long xmId, List<Map<String, Object>> mapList, String prefix, String suffix, String entryentity, RuleFetchMainDto fetchMainDto) {
        if(fetchMainDto == null) {
            return;
        }
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = fetchMainDto.getRuleFetchCellSummaryList();
        if(ruleFetchCellSummaryList == null) {
            return;
        }
        for(RuleFetchCellSummaryDto summaryDto : ruleFetchCellSummaryList){
            if(!EmptyCheckUtils.isEmpty(summaryDto.getRuleItem())
                && !EmptyCheckUtils.isEmpty(xmId)
                && !EmptyCheckUtils.isEmpty(summaryDto.getFetchEntryentity())
                && summaryDto.getRuleItem().equalsIgnoreCase(xmId.toString())
                && summaryDto.getFetchEntryentity().equalsIgnoreCase(entryentity)){
                // Example: for the first row of prefix "vat_Gtc_Sales_Fatch_Item" and suffix
                // "#vat_Tax", the key is "vat_Gtc_Sales_Fatch_Item#1#vat_Tax".
                summaryDto.setReportItem(prefix+ "#" + (mapList.size()+1) + suffix);
            }
        }
    }

}
