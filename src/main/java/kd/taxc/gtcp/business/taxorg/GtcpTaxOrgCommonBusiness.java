/*
 * Wraps tax data-service helpers to fetch group tax organisations, their declaring-subject
 * settings and overseas income configuration, unwrapping each TaxResult into plain lists, maps or
 * strings. Success is judged either by comparing the result code with TAXC_SUCCESS_CODE or by
 * isSuccess plus non-empty data; on failure most methods fall back to an empty list or null. The
 * organisation query taking a taxation system id feeds the tax-type filter, which prunes the
 * returned entities in place, and that filter in turn feeds the id-only variant. Period methods
 * reduce comma-separated period strings to the finest one by testing month, season, halfyear and
 * year in that order.
 */
package kd.taxc.gtcp.business.taxorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineBusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

//税务组织底层业务方法
public class GtcpTaxOrgCommonBusiness {

    //获取是否纳税人为 是,税务组织状态为 有效 的集团税务组织信息
    public static List<DynamicObject> queryValidTaxOrg(Long taxationSysId) {
        // Fallback returned when the service code is not the success code.
        List<DynamicObject> resultList = new ArrayList<>();

        TaxResult<List<DynamicObject>> taxResult = TaxcCombineDataServiceHelper
                .queryTaxcOrgByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(),taxationSysId);
        // The code comparison ignores case; on success the service data is returned as is.
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return resultList;
    }

    //是否纳税人为 是,税务组织状态为 有效 && 税种认定包含申报税种 查询相关集团税务组织信息
    public static List<DynamicObject> queryBastaxTaxOrgByTaxType(Long taxationSysId,Long applyTaxType) {
        // The list obtained here is the one returned, so the pruning below changes both the
        // entities and the list seen by the caller.
        List<DynamicObject> resultList = queryValidTaxOrg(taxationSysId);

        for (DynamicObject mainObject : resultList) {
            DynamicObjectCollection subCollection = mainObject.getDynamicObjectCollection("entryentity");
            if (ObjectUtils.isNotEmpty(subCollection)) {
                // An explicit iterator is used so tax-type rows can be removed while walking the
                // collection.
                Iterator<DynamicObject> iterator = subCollection.iterator();
                while (iterator.hasNext()) {
                    DynamicObject subRow = iterator.next();
                    //取税种认定中的适用税种id
                    DynamicObjectCollection applyTaxTypeCol = subRow.getDynamicObjectCollection("entry_applytaxtype");
                    // Only non-empty fbasedataid.id values are collected from the row's applicable
                    // tax types.
                    List<Long> applyTaxTypeList = applyTaxTypeCol.stream().filter(a->ObjectUtils.isNotEmpty(a.get("fbasedataid.id"))).map(b->b.getLong("fbasedataid.id")).collect(Collectors.toList());
                    // Rows whose applicable-type list is empty are kept; only a non-empty list
                    // lacking applyTaxType is dropped. Example: applicable types [10, 20] with
                    // applyTaxType 30 removes the row, while an empty list keeps it.
                    if (ObjectUtils.isNotEmpty(applyTaxTypeList)){
                        //税种认定不包含当前申报税种,移除
                        if (!applyTaxTypeList.contains(applyTaxType)) {
                            // Removal goes through the iterator, so the organisation's own
                            // entryentity collection loses the row.
                            iterator.remove();
                        }
                    }
                }
            }
        }
        // This second pass must follow the pruning: an organisation whose entries were all
        // removed, or that had none, is dropped from the result.
        if (ObjectUtils.isNotEmpty(resultList)) {
            Iterator<DynamicObject> iterator = resultList.iterator();
            while (iterator.hasNext()) {
                DynamicObject mainObject = iterator.next();
                DynamicObjectCollection subCollection = mainObject.getDynamicObjectCollection("entryentity");
                if (ObjectUtils.isEmpty(subCollection)) {
                    iterator.remove();
                }
            }
        }
        return resultList;
    }

    //是否纳税人为 是,税务组织状态为 有效 && 税种认定包含申报税种 查询相关集团税务组织id
    public static List<Long> queryTaxOrgIdByTaxType(Long taxationSysId,Long applyTaxType) {
        List<Long> list = new ArrayList<>();
        List<DynamicObject> resultList = queryBastaxTaxOrgByTaxType(taxationSysId,applyTaxType);
        if (ObjectUtils.isNotEmpty(resultList)) {
            // One org.id per remaining organisation, in list order; duplicates are not removed.
            list = resultList.stream().map(row -> row.getLong("org.id")).collect(Collectors.toList());
        }
        return list;
    }

    //获取是否纳税人为 是,税务组织状态为 有效 的集团税务组织id
    public static List<Long> queryValidTaxOrg() {
        // Same service call as the taxpayer-id query further down with fixed arguments 1L and
        // false, but success is judged only by the result code.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper
                .queryTaxcOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), 1L, false);
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    //查询默认申报周期
    public static String queryDefaultTaxPeriod(Long orgId, Long taxationsysId, Long categoryId) {
        // Missing ids return null without calling the service.
        if (orgId == null || taxationsysId == null || categoryId == null) {
            return null;
        }
        TaxResult<String> taxResult = TaxcMainDataServiceHelper.queryTaxcMainCategoryByOrgId(orgId, taxationsysId, categoryId);
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            String data = taxResult.getData();
            if (StringUtils.isEmpty(data)) {
                return null;
            }
            // The order of checks decides the result: "month,year" returns month, and "halfyear"
            // returns halfyear rather than year even though it contains "year", because halfyear
            // is tested first.
            if (data.contains("month")) {
                return "month";
            }
            if (data.contains("season")) {
                return "season";
            }
            if (data.contains("halfyear")) {
                return "halfyear";
            }
            if (data.contains("year")) {
                return "year";
            }
        }
        return null;
    }

    //查询海外所得申报周期
    public static List<String> queryHwsTaxlimit(Long orgId, Long taxationsysId, Long categoryId, Long taxAreaId) {
        //元素中存在仅有的4种申报周期
        List<String> resultList = new ArrayList<>(4);

        // Null or failed results, and empty data, leave the list empty.
        TaxResult<List<String>> listTaxResult = TaxcMainDataServiceHelper.queryHwsTaxlimitByOrgId(orgId, taxationsysId, categoryId, taxAreaId, true);
        if (ObjectUtils.isNotEmpty(listTaxResult) && listTaxResult.isSuccess() && ObjectUtils.isNotEmpty(listTaxResult.getData())) {
            //存在,则为申报周期字符串,使用逗号分割
            String[] splits = listTaxResult.getData().get(0).split(",");
            Arrays.stream(splits).forEach(s -> {
                if (ObjectUtils.isNotEmpty(s)) {
                    resultList.add(s);
                }
            });
        }
        return resultList;
    }

    //查询集团层当前组织下海外所得离岸公司最小申报周期(申报周期粒度：年-半年-季-月)
    public static String queryMinHwsTaxlimitByOrgId(Long orgId, Long taxationsysId, Long categoryId, Long taxAreaId) {
        List<String> taxlimitList = queryHwsTaxlimit(orgId, taxationsysId, categoryId, taxAreaId);
        if (ObjectUtils.isNotEmpty(taxlimitList)) {
            // Finest period wins. Example: [year, season] returns season; a list with none of the
            // four values returns null.
            if (taxlimitList.contains("month")) {
                return "month";
            }
            if (taxlimitList.contains("season")) {
                return "season";
            }
            if (taxlimitList.contains("halfyear")) {
                return "halfyear";
            }
            if (taxlimitList.contains("year")) {
                return "year";
            }
        }
        return null;
    }

    //获取是否纳税人为 是的集团税务组织id
    public static List<Long> queryTaxcOrgIdByIsTaxpayerWithPerm() {
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper
                .queryTaxcOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), 1L, false);
        // Returns the service data only when the result is non-null, successful and non-empty;
        // otherwise an empty list.
        if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(taxResult) && taxResult.isSuccess() && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(taxResult.getData())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    //根据集团层税务组织id获取其关联集团层申报主体维度下的税制id
    public static List<Long> queryTaxcMainByOrgIds(Long orgIds,Long taxationsysId,boolean isIncludeTaxationsys) {
        List<Long> resultList = new ArrayList<>(12);
        // The single org id is wrapped in a one-element list to fit the multi-org service call.
        TaxResult<List<Long>> listTaxResult = TaxcCombineBusinessDataServiceHelper.queryTaxcMaintaxationsysIdsByOrgIds(Collections.singletonList(orgIds));
        if (!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            List<Long> sysIds = listTaxResult.getData();
            //是否包含传入的税制
            if(!isIncludeTaxationsys){
                // Because taxationsysId is a Long, remove resolves to remove(Object) and deletes
                // the first equal element, not an index; this changes the list the service
                // returned.
                sysIds.remove(taxationsysId);
            }
            return sysIds;
        }
        return resultList;
    }

    //根据集团层税务组织id获取其关联的集团层申报主体维度下的税制id & 海外所得
    public static Map<String, Map<String, Map<String, Map<String,List<String>>>>> queryTaxcMainByOrgIds(List<Long> orgIds,Long taxationsysId) {
        // Shape: org id, then taxation system id, then overseas tax type id, then overseas area
        // id, mapping to a list of period strings; every key is a string.
        Map<String, Map<String, Map<String, Map<String,List<String>>>>> resultMap = new HashMap<>(12);

        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHws(orgIds, taxationsysId,null);
        if (!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            List<DynamicObject> dynamicObjectList = listTaxResult.getData();
            if(ObjectUtils.isNotEmpty(dynamicObjectList)){
                for (DynamicObject dynamicObject : dynamicObjectList) {
                    //税制
                    String taxsysId = dynamicObject.getString("taxationsys.id");
                    //剔除id为1的税制
                    if("1".equals(taxsysId)){
                        continue;
                    }
                    //集团税务组织
                    String orgId = dynamicObject.getString("orgid.id");
                    // Organisation and taxation-system maps are created on first sight, so they
                    // appear even when no enabled overseas row follows.
                    if(!resultMap.containsKey(orgId)){
                        resultMap.put(orgId,new HashMap<>(12));
                    }
                    if(!resultMap.get(orgId).containsKey(taxsysId)){
                        resultMap.get(orgId).put(taxsysId,new HashMap<>(12));
                    }
                    //申报主体实体明细
                    DynamicObjectCollection hwsentryentity = dynamicObject.getDynamicObjectCollection("hwsentryentity");
                    if(ObjectUtils.isNotEmpty(hwsentryentity)){
                        for (DynamicObject obj : hwsentryentity) {
                            //海外所得启用标识
                            if(obj.getBoolean("hwsenable")){
                                //海外所得税种
                                String hwstaxtypeId = obj.getString("hwstaxtype.id");
                                // Tax-type and area levels are likewise created lazily, only for
                                // enabled rows.
                                if(!resultMap.get(orgId).get(taxsysId).containsKey(hwstaxtypeId)){
                                    resultMap.get(orgId).get(taxsysId).put(hwstaxtypeId,new HashMap<>(2));
                                }
                                //海外地区
                                String hwstaxareaId = obj.getString("hwstaxarea.id");
                                if(!resultMap.get(orgId).get(taxsysId).get(hwstaxtypeId).containsKey(hwstaxareaId)){
                                    resultMap.get(orgId).get(taxsysId).get(hwstaxtypeId).put(hwstaxareaId,new ArrayList<>(2));
                                }
                                //海外申报周期
                                String hwsdeadline = obj.getString("hwsdeadline");
                                if(ObjectUtils.isNotEmpty(hwsdeadline)){
                                    String[] split = hwsdeadline.split(",");
                                    List<String> list = new ArrayList<>(4);
                                    for (String s : split) {
                                        if(ObjectUtils.isNotEmpty(s)){
                                            list.add(s);
                                        }
                                    }
                                    // Periods are appended, so rows sharing a type and area
                                    // accumulate. Example: "month" and then "month,year" give
                                    // [month, month, year].
                                    resultMap.get(orgId).get(taxsysId).get(hwstaxtypeId).get(hwstaxareaId).addAll(list);
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    //根据集团层税务组织id获取相关集团税务组织entity
    public static List<DynamicObject> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        TaxResult<List<DynamicObject>> listTaxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds);
        // Any null, failed or empty result yields a new empty list.
        if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess()
                && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(listTaxResult.getData())) {
            return listTaxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 根据申报组织获取申报主体下开启的海外所得品目id
     */
    public static List<Long> queryHwsCategoryByOrgId(Long orgId, Long taxationsysId) {
        // A zero id is treated the same as null and yields an empty list.
        if (orgId == null || orgId == 0 || taxationsysId == null || taxationsysId == 0) {
            return new ArrayList<>();
        }
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryHwsCategoryByOrgId(orgId, taxationsysId);
        if (ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess() && ObjectUtils.isNotEmpty(taxResult.getData())) {
            DynamicObject tctbTaxMain = taxResult.getData();
            DynamicObjectCollection hwsentryentity = tctbTaxMain.getDynamicObjectCollection("hwsentryentity");
            // Only enabled rows count; the set removes duplicate tax-type ids, and the returned
            // list's order is not defined.
            Set<Long> hwsTaxTypeIds = hwsentryentity.stream().filter(o -> o.getBoolean("hwsenable")).map(o -> o.getLong("hwstaxtype.id")).collect(Collectors.toSet());
            return new ArrayList<>(hwsTaxTypeIds);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 根据申报组织获取申报主体下指定海外所得品目已开启的海外地区id
     */
    public static List<Long> queryHwsTaxAreaByOrgId(Long orgId, Long taxationsysId, Long taxTypeId) {
        // Zero or null for any of the three ids returns an empty list without a service call.
        if (orgId == null || orgId == 0 || taxationsysId == null || taxationsysId == 0 || taxTypeId == null || taxTypeId == 0) {
            return new ArrayList<>();
        }
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryHwsCategoryByOrgId(orgId, taxationsysId);
        if (ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess() && ObjectUtils.isNotEmpty(taxResult.getData())) {
            DynamicObject tctbTaxMain = taxResult.getData();
            Set<Long> ids = new HashSet<>();
            DynamicObjectCollection hwsentryentity = tctbTaxMain.getDynamicObjectCollection("hwsentryentity");
            // Areas from enabled rows matching the requested tax type are collected into a set, so
            // an area listed twice appears once.
            for (DynamicObject entity : hwsentryentity) {
                boolean status = entity.getBoolean("hwsenable");
                Long value = entity.getLong("hwstaxarea.id");
                Long hwsTaxTypeId = entity.getLong("hwstaxtype.id");
                // compareTo compares the Long values, while == would compare object identity.
                if (status && hwsTaxTypeId.compareTo(taxTypeId) == 0) {
                    ids.add(value);
                }
            }
            return new ArrayList<>(ids);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 查询是否纳税人为 是, 是否启用海外所得集团税务组织(有效)的申报主体
     */
    public static List<DynamicObject> queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHwsWithPerm(Long userId,
                                                                                                String appId, String entityNum,
                                                                                                String permItemId,Long taxationsysId,Long categoryId) {
        List<DynamicObject> resultList = new ArrayList<>();

        TaxResult<List<DynamicObject>> taxResult = TaxcCombineDataServiceHelper
                .queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHwsWithPerm(userId, appId, entityNum, permItemId,taxationsysId,categoryId);
        // The result code is compared case-insensitively; any other code returns the empty list.
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return resultList;
    }

    /**
     * 查询是否纳税人为 是, 是否启用海外所得集团税务组织(有效)的申报主体的组织id
     */
    public static List<Long> queryTaxcMainOrgIdsByIsTaxpayerForHwsWithPerm(Long userId,
                                                                                                String appId, String entityNum,
                                                                                                String permItemId,Long taxationsysId,Long categoryId) {
        List<Long> resultList = new ArrayList<>();

        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper
                .queryTaxcMainOrgIdsByIsTaxpayerForHwsWithPerm(userId, appId, entityNum, permItemId,taxationsysId,categoryId);
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return resultList;
    }

    /**
     * 获取集团层纳税人id
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayer() {
        List<Long> list = new ArrayList<>();
        // Passes null as the only argument, and success is judged with a case-sensitive code
        // comparison.
        TaxResult<List<Long>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgIdByIsTaxpayer(null);
        if (EmptyCheckUtils.isNotEmpty(taxResult) && kd.bos.dataentity.utils.StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            list = taxResult.getData();
        }
        return list;
    }

    /**
     * 根据集团层组织获取关联的纳税人
     */
    public static List<Long> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        // orgIds must be non-null because its size sets the initial list capacity.
        List<Long> list = new ArrayList<>(orgIds.size());
        TaxResult<List<DynamicObject>>  taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndIsTaxpayerForHws(orgIds);
        if (EmptyCheckUtils.isNotEmpty(taxResult) && kd.bos.dataentity.utils.StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            // Each returned row is mapped to its own id field, in service order.
            list = taxResult.getData().stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        }
        return list;
    }
}
