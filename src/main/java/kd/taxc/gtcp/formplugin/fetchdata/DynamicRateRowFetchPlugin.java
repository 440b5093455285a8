/*
 * Computes the text of one tax-rate report cell while holding a distributed lock. Request values
 * and per-cell plugin parameters build a key prefix that selects cached tax code details from the
 * shared formula context. A strategy chosen by rate type filters those rows and calculates the
 * cell text. The context's business params also hold state shared across calls: the processed cell
 * keys and the rows to save. When no details are found, the result is the strategy's default value
 * or "0.00"; any exception gives the same fallback.
 */
package kd.taxc.gtcp.formplugin.fetchdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.gtcp.formplugin.fetchdata.raterowstrategy.AbstractGtcpDynamicRateStrategy;
import kd.taxc.gtcp.formplugin.fetchdata.raterowstrategy.GtcpDynamicRateStrategyFactory;

import org.apache.commons.lang3.ObjectUtils;

public class DynamicRateRowFetchPlugin extends AbstractCodeGetValueBasePlugin {

    private static final Log logger = LogFactory.getLog(DynamicRateRowFetchPlugin.class);

    private static final String BDTAXR_TAX_DETAILS = "bdtaxr_tax_details";

    /**
     * Starts as the base class's context captured at construction; setContext replaces it, and
     * every later read in queryByFormulaVo uses this field.
     */
    private Context context = super.context;

    public void setContext(Context context) {
        this.context = context;
    }
    
    @Override
    public String query(Map<String, Object> param) {
        // Always returns null; cell values come only from queryByFormulaVo.
        return null;
    }

    @Override
    public String queryByFormulaVo(Map<String, Object> param,FormulaVo formulaVo) {
        long timeMillis = System.currentTimeMillis();
        String reportkey = formulaVo.getFormulaKey();
        DLock lock = null;
        // Returned unchanged if the lock is not acquired.
        String combineName = "0.0%";
        // Kept when the cell's _2 plugin parameter is empty; the catch block also uses it to pick
        // a fallback strategy.
        String taxrateType = "rate";
        try {
            long orgid = 0L;
            long taxationsys = 0L;
            long taxtype = 0L;
            long taxareagroup = 0L;
            long templateid = 0L;
            String draftpurpose = "";
            String ttctag = "";
            long tabtaxareagroup = 0L;
            BigDecimal tabynssde = BigDecimal.ZERO;
            Date skssqq = new Date();
            Date skssqz = new Date();
            // With a null or empty param, every value keeps its default above: zero ids, empty
            // strings, the current date and zero income.
            if (param != null && param.size() > 0) {
                orgid = Long.parseLong((String) param.get("orgid"));
                taxationsys = Long.parseLong((String) param.get("taxationsys"));
                taxtype = Long.parseLong((String) param.get("taxtype"));
                // templateId is cast to a Long object rather than parsed from a string, so a null
                // or String value throws here and the catch fallback runs.
                templateid = (Long) param.get("templateId");
                taxareagroup = Long.parseLong((String) param.get("taxareagroup"));
                skssqq = DateUtils.stringToDate((String) param.get("skssqq"));
                skssqz = DateUtils.stringToDate((String) param.get("skssqz"));
                ttctag = (String) param.get("ttctag");
                draftpurpose = (String) param.get("draftpurpose");
                // 取插件参数：_0 应纳税所得额，_1 税区组，_2 税率类型
                tabynssde = new BigDecimal((String)param.get("codePluginParam_"+ reportkey+"_0"));
                // An empty tax area group parameter becomes 0, which makes the key prefix fall
                // back to the request's taxareagroup.
                tabtaxareagroup = EmptyCheckUtils.isEmpty(param.get("codePluginParam_"+ reportkey+"_1")) ? 0L : Long.parseLong((String)param.get("codePluginParam_"+ reportkey+"_1"));
                taxrateType = EmptyCheckUtils.isEmpty(param.get("codePluginParam_"+ reportkey+"_2")) ? "rate" : (String)param.get("codePluginParam_"+ reportkey+"_2");
            }
            logger.info("DynamicRateRowFetchPlugin: tabtaxareagroup: " + tabtaxareagroup);

            // 用于匹配code
            String taxcodekeyprefix = taxationsys+"_"+taxtype+"_" + (0L == tabtaxareagroup ? taxareagroup : tabtaxareagroup);

            logger.info("DynamicRateRowFetchPlugin: 开始条用计税服务找税码等");
            // Joins every request value with the cell key, so concurrent requests for the same
            // cell run one at a time while other cells proceed. It uses the request's
            // taxareagroup, not the cell's, and formats the dates with Date.toString.
            String key = String.format("%s_%s_%s_%s_%s_%s_%s_%s_%s", orgid, taxationsys, taxtype, reportkey, taxareagroup, templateid, draftpurpose, skssqq, skssqz);
            logger.info(timeMillis + "tabtaxareagroup: {}, DynamicRateRowFetchPluginkey: {}", tabtaxareagroup,
                key);

            lock = DLock.create(key);

            // Waits up to 10000 for the lock; if it fails, the whole block is skipped and the
            // method returns "0.0%".
            if (lock.tryLock(10000)) {
                // 拿到锁后处理业务
                System.out.println("获取锁的信息" + DLock.getLockInfo(key));
                logger.info("DynamicRateRowFetchPlugin  lock start");

                // 1、组装过滤条件
                logger.info("DynamicRateRowFetchPlugin: 组装过滤条件");
                List<TaxcodeDetailDto> taxcodeResult = null;
                // Details are cached under the prefix plus "_minimumtaxdetail". For example,
                // taxationsys 1, taxtype 2, tabtaxareagroup 0 and taxareagroup 5 give
                // "1_2_5_minimumtaxdetail", while tabtaxareagroup 7 gives
                // "1_2_7_minimumtaxdetail". Without that entry, taxcodeResult stays null and the
                // default path runs.
                if(ObjectUtils.isNotEmpty(context) && context.getBusinessParam().containsKey(taxcodekeyprefix +"_minimumtaxdetail")) {
                    taxcodeResult = (List<TaxcodeDetailDto>) context.getBusinessParam().get(taxcodekeyprefix +"_minimumtaxdetail");
                }
                // 记录已处理的单元格key
                List<String> deleteCellkeyList = new ArrayList<String>(12);
                // The first call creates the shared list and later calls append to the same
                // instance, so every handled cell key accumulates in the context, including cells
                // that end on the default path.
                if(!context.getBusinessParam().containsKey("deleteCellkeyList")){
                    context.getBusinessParam().put("deleteCellkeyList", deleteCellkeyList);
                } else {
                    deleteCellkeyList = (List<String>) context.getBusinessParam().get("deleteCellkeyList");
                }
                deleteCellkeyList.add(reportkey);

                if (EmptyCheckUtils.isEmpty(taxcodeResult)) {
                    logger.info(timeMillis+"DynamicRateRowFetchPluginkey-结果: 结果为空.tabtaxareagroup: {}", tabtaxareagroup);
                    // 无税码结果时取策略默认值
                    AbstractGtcpDynamicRateStrategy gtcpDynamicRateStrategyByType = GtcpDynamicRateStrategyFactory.getGtcpDynamicRateStrategyByType(taxrateType);
                    if(ObjectUtils.isNotEmpty(gtcpDynamicRateStrategyByType)) {
                        return gtcpDynamicRateStrategyByType.setDefaultValue(context, reportkey);
                    }
                    // Without a strategy for the rate type, both this branch and the catch block
                    // return "0.00".
                    return "0.00";
                }
                // 单选情况，取第一条
                String codenumber = taxcodeResult.get(0).getResultNumber();
                String taxcodeName = taxcodeResult.get(0).getResultName();

                logger.info("DynamicRateRowFetchPlugin: 返回税码编号:tabtaxareagroup: {}, data: {}", tabtaxareagroup, codenumber);

                //名称|编码
                combineName = taxcodeName +"|"+ codenumber;
                logger.info("DynamicRateRowFetchPlugin: combineName 得到的税码编码: {}, tabtaxareagroup: {}", combineName, tabtaxareagroup);

                // 用于存储能计算的值
                List<DynamicObject> objectList = new ArrayList<DynamicObject>(12);
                for (TaxcodeDetailDto taxcodeDetailDto : taxcodeResult) {
                    objectList.add(taxcodeDetailDto.getResultObject());
                }

                //获取策略服务
                AbstractGtcpDynamicRateStrategy gtcpDynamicRateStrategyByType = GtcpDynamicRateStrategyFactory.getGtcpDynamicRateStrategyByType(taxrateType);
                if(ObjectUtils.isEmpty(gtcpDynamicRateStrategyByType)) {
                    // 返回默认值 0.00
                    return "0.00";
                }
                // 过滤值 存储值
                List<DynamicObject> dynamicObjectList = gtcpDynamicRateStrategyByType.delFilterTaxrateRow(objectList);
                // 调用计算集合
                List<DynamicObject> dataDynamicList = new ArrayList<DynamicObject>(16);
                // The returned text replaces the name|number value. dataDynamicList starts empty,
                // and whatever it holds afterwards is appended to the shared saveTaxcodeTempList,
                // which is created on first use like deleteCellkeyList.
                combineName = gtcpDynamicRateStrategyByType.calculateResult(context,param, dynamicObjectList , dataDynamicList, tabynssde,reportkey, codenumber,taxcodeName);
                List<DynamicObject> saveTaxcodeTempList = new ArrayList<DynamicObject>(12);
                if(!context.getBusinessParam().containsKey("saveTaxcodeTempList")){
                    context.getBusinessParam().put("saveTaxcodeTempList", saveTaxcodeTempList);
                } else {
                    saveTaxcodeTempList =  (List<DynamicObject>) context.getBusinessParam().get("saveTaxcodeTempList");
                }
                saveTaxcodeTempList.addAll(dataDynamicList);

                logger.info(timeMillis+"DynamicRateRowFetchPluginkey-结果,tabtaxareagroup: {} ,: {}", tabtaxareagroup,combineName + "\r");
            }
        } catch (Exception e) {
            // Logs the cell's raw tax area group parameter, then falls back to the strategy
            // default for the rate type known so far.
            logger.info(timeMillis+"DynamicRateRowFetchPluginkey-结果: 报异常, tabtaxareagroup: {}", (String)param.get("codePluginParam_" + reportkey + "_1"));
            logger.info("throw exception : " + e.getMessage());

            // 异常时取策略默认值
            AbstractGtcpDynamicRateStrategy gtcpDynamicRateStrategyByType = GtcpDynamicRateStrategyFactory.getGtcpDynamicRateStrategyByType(taxrateType);
            if(ObjectUtils.isNotEmpty(gtcpDynamicRateStrategyByType)) {
                return gtcpDynamicRateStrategyByType.setDefaultValue(context, reportkey);
            }
            return "0.00";
        } finally {
            // Runs on every exit, including the early returns inside the try; lock is null only
            // when an exception occurred before DLock.create.
            if (lock != null) {
                lock.unlock();
                logger.info("DynamicRateRowFetchPlugin  lock end.tabtaxareagroup:{}", (String)param.get("codePluginParam_"+ reportkey+"_1"));
            }
        }
        // Reached either after the strategy has calculated the text or when the lock was not
        // obtained.
        return combineName;
    }

}
