/*
 * Runs configurable risk checks on business bills before an action such as issuing, stores each
 * hit as a locked risk record, and reports the outcome either to a form view or as an API result.
 * Public entry points load or receive bills and hand each one to the per-bill riskControl. That
 * method filters by bill status and returns existing records for the bill number before any rule
 * runs. Otherwise it loads the enabled configs for the bill's org and form and, under a
 * distributed lock, runs the anti-replay and buyer blacklist rules, saving new records. Every
 * result uses the JSON shape built by getRsJson; keys of middle-risk records go to the page cache,
 * so a confirmed dialog can unlock them, and unlockRiskRecordApi unlocks records by bill number.
 */
package kd.imc.sim.formplugin.risk.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.table.RiskControlConfigConstant;
import kd.imc.bdm.common.constant.table.RiskControlRangeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.NumberGenerateUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 单据风控服务类
 */
public class BillRiskControlService {

    private static final Log LOGGER = LogFactory.getLog(BillRiskControlService.class);

    /**
     * 风控校验锁key前缀
     */
    private static final String LOCK_KEY_PRE = "SIM:RISK:CONTROL:";

    /**
     * 查询字段
     */
    private static final String QUERY_FIELDS = "id,bizno,riskstatus,unlockuser,unlocktime";

    /**
     * 风控校验，中风险进行提示，高风险进行阻止，支持多条单据校验
     *
     * @param ids            数据主键数组
     * @param formId         表单标识
     * @param executeActionEnum  执行动作
     * @param that           表单插件对象
     * @param callBackKey    回调key
     * @return true-中高风险提示或阻止，false-不存在风险
     */
    public static boolean riskControl(Object[] ids, String formId, RiskControlRecordConstant.ExecuteActionEnum executeActionEnum,
                               AbstractFormPlugin that, String callBackKey) {
        // No ids means nothing to check, and that is reported as no risk.
        if (ids == null || ids.length == 0) {
            return false;
        }
        // Each id is loaded on its own as a full bill of formId; ids that load nothing are
        // dropped, so a missing bill never blocks the action.
        List<DynamicObject> list = Arrays.stream(ids)
                .map(id -> BusinessDataServiceHelper.loadSingle(id, formId))
                .filter(Objects::nonNull).collect(Collectors.toList());
        return riskControl(list, formId, executeActionEnum, that, callBackKey);
    }

    /**
     * 风控校验，中风险进行提示，高风险进行阻止，支持多条单据校验
     *
     * @param dataList       动态对象集合
     * @param formId         表单标识
     * @param executeActionEnum 执行动作
     * @param that           表单插件对象
     * @param callBackKey    回调key
     * @return true-中高风险提示或阻止，false-不存在风险
     */
    public static boolean riskControl(List<DynamicObject> dataList, String formId, RiskControlRecordConstant.ExecuteActionEnum executeActionEnum,
                                       AbstractFormPlugin that, String callBackKey) {
        // 是否阻止业务流程，true有风险，false无风险
        boolean antiReplayControlFlag = false;
        // 批量校验风控
        JSONObject checkJson = riskControl(dataList, formId, executeActionEnum);
        // The list-based riskControl always stores the high or the middle message set here, so the
        // set is empty rather than null when no bill carries risk.
        Set<String> errorMsgSet = (Set) checkJson.get("ERROR_SET");
        // The intensity is null only when no bill produced messages; whenever the set is non-empty
        // it is "high" or "middle".
        String intensity = checkJson.getString("intensity");
        if (!errorMsgSet.isEmpty()) {
            // Sorting gives the user the same message order on every call, because the messages
            // come from hash sets.
            List<String> errorMsgList = errorMsgSet.stream().sorted().collect(Collectors.toList());
            // 高风险阻止
            if ("high".equals(intensity)) {
                // High risk shows each message as its own error notification and opens no dialog,
                // so the action cannot be confirmed from here.
                errorMsgList.forEach(errorMsg -> that.getView().showErrorNotification(errorMsg));
            } else if ("middle".equals(intensity)) {
                // 中风险提示，缓存风险记录主键，确认后解锁
                Object[] primaryKeyValues = (Object[]) checkJson.get("RISK_PRIMARY_KEY_ARR");
                // The record keys are cached under the same page-cache key that
                // unlockRiskRecord(AbstractFormPlugin) reads, so confirming the dialog unlocks
                // exactly these records.
                if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                    that.getView().getPageCache().put("RISK_PRIMARY_KEY_ARR", SerializationUtils.toJsonString(primaryKeyValues));
                }
                // The confirm dialog reports back through callBackKey, and the plugin decides
                // there whether to unlock and go on; all messages are shown in one body, joined by
                // line separators.
                ViewUtil.openConfirm(callBackKey, ResManager.loadKDString("存在以下中风险控制，是否继续开票？", "BillRiskControlService_2", "imc-sim-service"),
                        that, ResManager.loadKDString("取消", "BillRiskControlService_3", "imc-sim-service"),
                        ResManager.loadKDString("确认", "BillRiskControlService_4", "imc-sim-service"),
                        errorMsgList.stream().collect(Collectors.joining(System.lineSeparator())));
            }
            // The flag is set whenever messages exist, whichever branch ran, so the caller must
            // stop the action and wait for the dialog or the error.
            antiReplayControlFlag = true;
        }
        return antiReplayControlFlag;
    }

    /**
     * 风控校验，并以API结果的形式返回
     * @param data 动态对象
     * @param formId 表单标识
     * @param executeActionEnum  执行动作
     * @return 数据已风控返回API结果，未风控无返回
     */
    public static ApiResult riskControlSingleApi(DynamicObject data, String formId, RiskControlRecordConstant.ExecuteActionEnum executeActionEnum) {
        LOGGER.info("riskControlSingleApi start ");
        // Only the bill-number-to-message map is kept; intensity and record keys are dropped for
        // the API form.
        JSONObject dataBizJson = riskControlSingle(data, formId, executeActionEnum);
        LOGGER.info("riskControlSingleApi end{}", dataBizJson);
        // getApiResult returns null when the map is null or empty, so a null ApiResult means the
        // bill may go ahead.
        return getApiResult(dataBizJson);
    }

    /**
     * 风控校验，并以API结果的形式返回，只返回第一条风控错误信息
     * @param data 动态对象
     * @param formId 表单标识
     * @param executeActionEnum 执行动作
     * @return 数据已风控返回API结果，未风控无返回
     */
    public static ApiResult riskControlSingleOpenApi(DynamicObject data, String formId, RiskControlRecordConstant.ExecuteActionEnum executeActionEnum) {
        LOGGER.info("riskControlSingleOpenApi start");
        JSONObject dataBizJson = riskControlSingle(data, formId, executeActionEnum);
        LOGGER.info("riskControlSingleOpenApi end{}", dataBizJson);
        // The map is null when the form has no risk range, the bill is skipped by status, or no
        // rule produced a message, because getRsJson nulls the map when the error set is empty.
        if (dataBizJson == null || dataBizJson.isEmpty()) {
            return null;
        }
        LOGGER.info("存在被风控的数据{}", dataBizJson);
        // Only the first entry whose message text is not blank is returned; later bill numbers are
        // not reported.
        for (Map.Entry<String, Object> entry : dataBizJson.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            // 获取风控校验错误消息
            String riskMsg = getSubstringAfterKey(value, String.valueOf('】'));
            if (StringUtils.isNotBlank(riskMsg)) {
                ApiResult fail = ResponseVo.fail(ApiErrCodeEnum.BILL_RISK_CONTROL.getCode(), riskMsg);
                // The bill number goes into the result data so the API caller can tell which bill
                // was blocked.
                fail.setData(key);
                return fail;
            }
        }
        return null;
    }
    /**
     * 风控校验，如果数据已风控返回风控结果JSON，未风控无返回
     * @param data 动态对象
     * @param formId 表单标识
     * @param executeActionEnum  执行动作
     * @return 数据已风控返回风控结果JSON，未风控无返回
     */
    private static JSONObject riskControlSingle(DynamicObject data, String formId, RiskControlRecordConstant.ExecuteActionEnum executeActionEnum) {
        // A form that maps to no risk range is never checked.
        RiskControlRangeEnum riskControlRangeEnum = RiskControlRangeEnum.getRiskControlRangeEnumByFormId(formId);
        if (riskControlRangeEnum == null) {
            return null;
        }
        JSONObject riskResult = riskControl(data, formId, riskControlRangeEnum, executeActionEnum);
        if (riskResult == null) {
            return null;
        }
        // Returns only DATA_BIZ_NO_MAP, which is null whenever the error set was empty.
        return riskResult.getJSONObject("DATA_BIZ_NO_MAP");
    }

    /**
     * 风控校验，支持多条单据校验
     *
     * @param dataList       动态对象集合
     * @param formId         表单标识
     * @param executeActionEnum  执行动作
     * @return JSON, 结构: {"intensity", "ERROR_SET", "RISK_PRIMARY_KEY_ARR", "DATA_BIZ_NO_MAP", "DATA_BIZ_KEY_ARR"}
     */
    public static JSONObject riskControl(List<DynamicObject> dataList, String formId, RiskControlRecordConstant.ExecuteActionEnum executeActionEnum) {
        // intensity stays null when no bill yields messages, and it can move from middle to high
        // but never back.
        String intensity = null;
        Set<Object> highErrorSet = new HashSet<>(8);
        Set<Object> middleErrorSet = new HashSet<>(8);
        Set<Object> dataKeySet = new HashSet<>(8);
        // 格式，单据编号为key，错误信息拼接为value
        Map<String, String> dataBizMap = new HashMap<>(8);
        // The array starts with eight null slots; the null filter in the concat below drops them
        // once any bill contributes keys.
        Object[] primaryKeyValues = new Object[8];
        for (DynamicObject dynamicObject : dataList) {
            // formId is the same on every pass, so either every bill is checked or none is.
            RiskControlRangeEnum riskControlRangeEnum = RiskControlRangeEnum.getRiskControlRangeEnumByFormId(formId);
            if (riskControlRangeEnum == null) {
                continue;
            }
            // A null result means the bill's status excludes it from checking.
            JSONObject errorMsgJson = riskControl(dynamicObject, formId, riskControlRangeEnum, executeActionEnum);
            if (errorMsgJson == null) {
                continue;
            }
            // The marker returned for a bill whose records are all unlocked carries only
            // riskstatus and no ERROR_SET, so such a bill passes here.
            Set errorStringSet = errorMsgJson.getObject("ERROR_SET", Set.class);
            if (errorStringSet == null || errorStringSet.isEmpty()) {
                continue;
            }

            // 获取单据编号
            String bizNo = dynamicObject.getString(riskControlRangeEnum.getRecordMap().get("bizno"));
            JSONObject errorMap = errorMsgJson.getJSONObject("DATA_BIZ_NO_MAP");
            // 取出风控校验错误消息，并拼接
            if (StringUtils.isNotEmpty(bizNo) && errorMap != null && !errorMap.isEmpty()) {
                String riskMsg = errorMap.getString(bizNo);
                setRiskMsg(bizNo, riskMsg, dataBizMap);
            }
            // riskControl中已经过滤空数据和empty，这里就存在有效数据
            dataKeySet.add(dynamicObject.getPkValue());
            // 获取风险特征
            String currentIntensity = errorMsgJson.getString("intensity");
            // 如果当前已是高风险，并且新的数据不是高风险则跳过
            if ("high".equals(intensity)
                    && !"high".equals(currentIntensity)) {
                continue;
            }
            intensity = currentIntensity;
            // 收集风控校验错误消息
            if ("high".equals(currentIntensity)) {
                highErrorSet.addAll(errorStringSet);
            } else {
                middleErrorSet.addAll(errorStringSet);
            }
            // 收集风控校验错误消息主键值
            Object[] currentPrimaryKeyValues = (Object[]) errorMsgJson.get("RISK_PRIMARY_KEY_ARR");
            if (currentPrimaryKeyValues != null) {
                // Arrays are concatenated rather than replaced, so keys from every bill that
                // passed the intensity test are kept.
                primaryKeyValues = Stream.concat(Arrays.stream(primaryKeyValues), Arrays.stream(currentPrimaryKeyValues))
                        .filter(Objects::nonNull).toArray(Object[]::new);
            }
        }
        // The high set wins whenever it holds anything, so middle messages collected before the
        // first high bill are left out of ERROR_SET.
        return getRsJson(intensity, highErrorSet.isEmpty() ? middleErrorSet : highErrorSet,
                primaryKeyValues, dataBizMap, dataKeySet);
    }

    /**
     * 风控校验
     * @param data 动态对象
     * @param formId 表单标识
     * @param riskControlRangeEnum 风控范围枚举
     * @param executeActionEnum 执行动作
     * @return 风控结果JSON,结构: {"intensity", "ERROR_SET", "RISK_PRIMARY_KEY_ARR", "DATA_BIZ_NO_MAP", "DATA_BIZ_KEY_ARR"}
     */
    private static JSONObject riskControl(DynamicObject data, String formId,
                                          RiskControlRangeEnum riskControlRangeEnum, RiskControlRecordConstant.ExecuteActionEnum executeActionEnum) {
        LOGGER.info("riskControl start");
        // checkDataStatus decides from status fields and the action whether this bill is checked
        // at all.
        boolean checkFlag = checkDataStatus(data, riskControlRangeEnum, executeActionEnum);
        // 此发票不允许执行风控校验，如发票状态为已开票，不进行校验
        if (!checkFlag) {
            return null;
        }
        ImmutableMap<String, String> recordMap = riskControlRangeEnum.getRecordMap();
        // 获取实际触发动作
        RiskControlRecordConstant.ExecuteActionEnum currentExecuteActionEnum = getExecuteAction(data, recordMap, executeActionEnum);
        // 获取单据业务编号
        String number = data.getString(recordMap.get("bizno"));
        // 判断是否存在高中风险数据，如存在直接返回最高风险警告
        JSONObject lockRiskRecord = getLockRiskRecord(number);
        if (lockRiskRecord != null) {
            return lockRiskRecord;
        }
        // 获取风控数据集合所属组织字段
        String orgField = recordMap.get("bizorg");
        // A null config array means no base-data filter exists for the org, and the bill is not
        // checked.
        DynamicObject[] riskControlConfigArr = getRiskControlConfigArr(data, formId, orgField);
        if (riskControlConfigArr == null) {
            return null;
        }
        DLock riskLock = null;
        // The lock is keyed on the bill number, so two checks of the same number cannot save
        // records at the same time.
        String riskLockKey = LOCK_KEY_PRE + number;
        try {
            riskLock = DLock.create(riskLockKey);
            // 若没有获取到锁则直接返回错误
            if (!riskLock.tryLock(500)) {
                // This exception is caught by the catch below and rethrown with the general error
                // message, so callers see that message rather than the busy one.
                throw new KDBizException(ResManager.loadKDString("当前单据正在风控校验，请稍候再试", "BillRiskControlService_0", "imc-sim-service"));
            }
            Set<Object> highErrorSet = new HashSet<>(8);
            Set<Object> middleErrorSet = new HashSet<>(8);
            // 格式，单据编号为key，错误信息拼接为value
            Map<String, String> dataBizMap = new HashMap<>(8);
            // 数据主键集合
            Set<Object> dataKeySet = new HashSet<>(8);
            // 风控记录动态对象集合
            List<DynamicObject> riskRecordList = new ArrayList<>(8);
            for (DynamicObject riskControlConfig : riskControlConfigArr) {
                // The config list was queried with id only, so each config is loaded in full to
                // read filter_tag, type, intensity and the blacklist entries.
                DynamicObject riskControlConfigFull = BusinessDataServiceHelper.loadSingle(riskControlConfig.getPkValue(), "bdm_risk_control_config");
                if (riskControlConfigFull == null) {
                    continue;
                }
                // 进行条件过滤
                String filterTag = riskControlConfigFull.getString("filter_tag");
                // A config applies only when its filter_tag condition matches this bill.
                boolean verify = ConditionMatchHelper.verify(filterTag, data);
                if (!verify) {
                    continue;
                }
                String riskControlType = riskControlConfigFull.getString("type");
                // Only the "antiReplay" and "buyerBlackList" types are acted on; a config of any
                // other type adds nothing.
                if ("antiReplay".equals(riskControlType)) {
                    // 只有发票开具才能进行重开校验
                    if (RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE == currentExecuteActionEnum) {
                        antiReplayControl(riskControlConfigFull, data, riskControlRangeEnum, riskRecordList,
                                highErrorSet, middleErrorSet, currentExecuteActionEnum);
                    }
                } else if ("buyerBlackList".equals(riskControlType)) {
                    buyerBlackListControl(riskControlConfigFull, data, riskControlRangeEnum, riskRecordList, highErrorSet, middleErrorSet, currentExecuteActionEnum);
                }
            }
            Object[] primaryKeyValues = null;
            // 批量保存锁定数据
            if (!riskRecordList.isEmpty()) {
                // Only records with no stored twin are saved, and only their keys come back; the
                // array stays null when no rule fired.
                primaryKeyValues = saveRiskRecordList(riskRecordList);
            }
            // 将多条风控错误信息整合为一条
            String bizNo = data.getString(recordMap.get("bizno"));
            // The stored message joins high and middle messages, while ERROR_SET below carries
            // only one of the two sets.
            Set<Object> errorMsgSet = new HashSet<>(highErrorSet);
            errorMsgSet.addAll(middleErrorSet);
            // Messages are joined with "|", the same separator setRiskMsg uses.
            String result = errorMsgSet.stream().filter(element -> StringUtils.isNotEmpty(element.toString()))
                    .map(Object::toString).collect(Collectors.joining("|"));
            dataBizMap.put(bizNo, result);
            dataKeySet.add(data.getPkValue());
            // With no high messages the result is labelled middle, even when no rule fired;
            // getRsJson then nulls the map and the key set.
            boolean middle = highErrorSet.isEmpty();
            LOGGER.info("riskControl end");
            return getRsJson(middle ? "middle" : "high",
                    middle ? middleErrorSet : highErrorSet,
                    primaryKeyValues, dataBizMap, dataKeySet);
        } catch (Exception e) {
            // Every failure, including the lock timeout above, is logged with the bill and turned
            // into the same business exception.
            LOGGER.error("antiReplayControl error:", data, e);
            throw new KDBizException(ResManager.loadKDString("当前单据风控校验出现异常，请稍候再试", "BillRiskControlService_1", "imc-sim-service"));
        } finally {
            if (riskLock != null) {
                // The lock is released in finally, so neither an exception nor an early return
                // leaves it held.
                riskLock.unlock();
            }
        }
    }

    /**
     * 获取执行动作
     * 如果是开票动作，但是金额是负数，认为是冲红
     * 其他情况都不需要进行转换
     * @param data 动态对象
     * @param recordMap 记录集合
     * @param executeActionEnum 执行动作
     * @return 变更后的结果
     */
    private static RiskControlRecordConstant.ExecuteActionEnum getExecuteAction(DynamicObject data, ImmutableMap<String, String> recordMap,
                                                                                RiskControlRecordConstant.ExecuteActionEnum executeActionEnum) {
        // Only the issue action is converted. Example: issue with totalamount -100 becomes
        // reversal, while 0 or a null total stays issue.
        if (RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE == executeActionEnum) {
            BigDecimal totalAmount = data.getBigDecimal(recordMap.get("totalamount"));
            if (totalAmount != null && totalAmount.signum() < 0) {
                executeActionEnum = RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_REVERSAL;
            }
        }
        return executeActionEnum;
    }

    /**
     * 购方自定义黑名单单据风控校验
     * @param riskControlConfigFull 风控配置动态对象
     * @param data 单据动态对象
     * @param riskControlRangeEnum 风控范围枚举
     * @param riskRecordList 风控记录动态对象集合
     * @param highErrorSet 高风险错误集合
     * @param middleErrorSet 中风险错误集合
     * @param executeActionEnum 执行动作
     */
    private static void buyerBlackListControl(DynamicObject riskControlConfigFull, DynamicObject data,
                                              RiskControlRangeEnum riskControlRangeEnum, List<DynamicObject> riskRecordList,
                                              Set<Object> highErrorSet, Set<Object> middleErrorSet, RiskControlRecordConstant.ExecuteActionEnum executeActionEnum) {
        // 风险特征
        String intensity = riskControlConfigFull.getString("intensity");
        // The config's intensity picks which set gets this rule's message; any value other than
        // "high" counts as middle.
        boolean highIntensity = "high".equals(intensity);
        Set<Object> errorMsgSet = highIntensity ? highErrorSet : middleErrorSet;
        ImmutableMap<String, String> recordMap = riskControlRangeEnum.getRecordMap();
        String buyerNameField = recordMap.get("buyername");
        String buyerNoField = recordMap.get("buyertaxno");
        String bizNoField = recordMap.get("bizno");
        // 特判，如果某条数据是空，则转化成空字符串
        String buyerName = StringUtils.defaultString(data.getString(buyerNameField));
        String buyerNo = StringUtils.defaultString(data.getString(buyerNoField));
        String bizNo = StringUtils.defaultString(data.getString(bizNoField));
        // Name and tax number must both match a row exactly, with no trimming or case folding.
        DynamicObjectCollection blackEntityCollection = riskControlConfigFull.getDynamicObjectCollection("blackentity");
        for (DynamicObject blackEntity : blackEntityCollection) {
            // 特判，如果某条数据是空，则转化成空字符串
            String blackEpName = StringUtils.defaultString(blackEntity.getString("epname"));
            String blackTaxNo = StringUtils.defaultString(blackEntity.getString("taxno"));
            if (buyerName.equals(blackEpName) && buyerNo.equals(blackTaxNo)) {
                String caseNature = StringUtils.defaultString(blackEntity.getString("casenature"));
                String errorMsg = String.format("单据【%s】购买方为自定义黑名单企业，案件类型为%s", bizNo, caseNature);
                // A new record is built only when the same message was not already collected in
                // this check, yet the message is always added to the set.
                if (!errorMsgSet.contains(errorMsg)) {
                    DynamicObject riskControlRecord = getRiskControlRecord(riskControlConfigFull, data, recordMap);
                    riskControlRecord.set("riskmsg", errorMsg);
                    // A blank origin number lines up with the defaultString lookup in
                    // saveRiskRecordList, which tells whether the record is already stored.
                    riskControlRecord.set("oribizno", "");
                    riskControlRecord.set("executeaction", executeActionEnum.getCode());
                    riskRecordList.add(riskControlRecord);
                }
                errorMsgSet.add(errorMsg);
                // Only the first matching blacklist row counts, so its case nature is the one
                // reported.
                break;
            }
        }
    }

    /**
     * 重开风控校验
     *
     * @param riskControlConfigFull 风控配置动态对象
     * @param data                  动态对象
     * @param riskControlRangeEnum  风控范围枚举
     * @param riskRecordList        风控记录动态对象集合
     * @param highErrorSet          高风险错误消息动态对象集合
     * @param middleErrorSet        中风险错误消息动态对象集合
     * @param executeActionEnum 执行动作枚举
     */
    private static void antiReplayControl(DynamicObject riskControlConfigFull, DynamicObject data, RiskControlRangeEnum riskControlRangeEnum,
                                          List<DynamicObject> riskRecordList, Set<Object> highErrorSet, Set<Object> middleErrorSet,
                                          RiskControlRecordConstant.ExecuteActionEnum executeActionEnum) {
        // Earlier bills are looked up in the same entity type as the bill being checked.
        String dataEntityTypeName = data.getDataEntityType().getName();
        // 处理起票
        boolean originalBillFlag = RiskControlRangeEnum.SIM_ORIGINAL_BILL == riskControlRangeEnum;
        // 当前开票单据编号
        String numberField = originalBillFlag ? "billno" : "billno";
        String number = data.getString(numberField);
        // 如果是起票，则创建时间为单据日期，发票则业务创建时间
        String createTimeField = originalBillFlag ? "billdate" : "createtime";
        // 如果是起票，则查询起票单分录，发票则查询发票分录
        String itemField = originalBillFlag ? "sim_original_bill_item" : "items";
        // 创建日期降序
        String orderBy = createTimeField + " desc";
        // 风险特征
        String intensity = riskControlConfigFull.getString("intensity");
        boolean highIntensity = "high".equals(intensity);
        // 字段过滤条件
        QFilter fieldQFilter = getFieldQFilter(riskControlConfigFull, data, originalBillFlag);
        // 获取时间范围条件
        QFilter dateRangeQFilter = getDateRangeQFilter(riskControlConfigFull, createTimeField);
        // Without a day or month unit there is no date bound, and every matching earlier bill
        // counts.
        if (dateRangeQFilter != null) {
            fieldQFilter.and(dateRangeQFilter);
        }
        // 按创建时间降序查询
        DynamicObject[] existDataArr = BusinessDataServiceHelper.load(dataEntityTypeName, "id," + numberField,
                fieldQFilter.toArray(), orderBy);
        // No earlier matching bill means this rule adds nothing.
        if (existDataArr == null || existDataArr.length == 0) {
            return;
        }
        // 根据风险特征分配不同的风险警告集合
        Set<Object> errorMsgSet = highIntensity ? highErrorSet : middleErrorSet;
        // 是否勾选了明细匹配，如果做了就在要请求以下数据集合
        Object itemSelectFlag = riskControlConfigFull.get("itemselectflag");
        Set<String> existNumberSet;
        // Item comparison needs the entries, and the entry field names are not known in advance,
        // so the candidates are reloaded with every field.
        if (Boolean.TRUE.equals(itemSelectFlag)) {
            Object[] ids = Arrays.stream(existDataArr).map(DataEntityBase::getPkValue).filter(Objects::nonNull).toArray();
            // 获取全字段信息，不知道明细字段在哪，全字段查询
            DynamicObject[] existDataFullArr = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(dataEntityTypeName));
            // 比较明细
            String itemFieldsStr = riskControlConfigFull.getString("itemselectkeys");
            // Returns null when the current bill has no entries, in which case the header match
            // alone raises nothing.
            existNumberSet = antiReplayControlItemMatch(data, existDataFullArr, itemFieldsStr, itemField, numberField);
        } else {
            // Without item matching, every bill that passed the header and date filters counts as
            // a repeat.
            existNumberSet = new HashSet<>(existDataArr.length);
            for (DynamicObject existData : existDataArr) {
                existNumberSet.add(existData.getString(numberField));
            }
        }
        // The current bill's own number is skipped inside, because the query can return the bill
        // itself.
        setAntiReplayControlRiskRecordList(riskRecordList, errorMsgSet, number, existNumberSet, data,
                riskControlConfigFull, riskControlRangeEnum.getRecordMap(), executeActionEnum);
    }

    /**
     * 获取风控校验的数据，如果存在，对数据是否需要进行校验作出判断
     * @param data 单据动态对象
     * @param riskControlRangeEnum 风控范围枚举
     * @param executeActionEnum 执行动作
     * @return true-执行校验, false-不执行校验
     */
    private static boolean checkDataStatus(DynamicObject data, RiskControlRangeEnum riskControlRangeEnum, RiskControlRecordConstant.ExecuteActionEnum executeActionEnum) {
        // Ranges not listed below are always checked.
        boolean flag = true;
        if (RiskControlRangeEnum.SIM_ORIGINAL_BILL == riskControlRangeEnum) {
            String closeStatus = data.getString("closestatus");
            // An original bill is checked only when validstate is "0" and closestatus is blank or
            // "0".
            flag = "0".equals(data.getString("validstate")) && (StringUtils.isEmpty(closeStatus) || "0".equals(closeStatus));
            // 只有单据来源类型为A的原始单才进行风控校验
            flag = flag && "A".equals(data.getString("billsourcetype"));
        } else if (RiskControlRangeEnum.SIM_INVOICE_WAIT == riskControlRangeEnum) {
            // Pending invoices with buyertype "4" or "11" are not checked.
            flag = !"4".equals(data.getString("buyertype")) && !"11".equals(data.getString("buyertype"));
        } else if (RiskControlRangeEnum.SIM_VAT_INVOICE == riskControlRangeEnum) {
            // Without an issuestatus field the flag stays true; with one, only blank, none or
            // failed status is checked, so an issued invoice is skipped.
            if (DynamicObjectUtil.checkDynamicObjectHasField(data, "issuestatus")) {
                flag = StringUtils.isEmpty(data.getString("issuestatus")) || IssueStatusEnum.none.getCode().equals(data.getString("issuestatus"))
                        || IssueStatusEnum.failed.getCode().equals(data.getString("issuestatus"));
            }
        }  else if (RiskControlRangeEnum.SIM_RED_CONFIRM_BILL == riskControlRangeEnum) {
            // For red confirmation bills the rule depends on the action; actions not listed, or a
            // bill without a source field, leave the flag true. Example: confirm with source "2"
            // and confirmstatus "01" gives false.
            if (DynamicObjectUtil.checkDynamicObjectHasField(data, "source")) {
                String source = data.getString("source");
                if (RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ENTRY == executeActionEnum) {
                    flag = "1".equals(source) || "4".equals(source);
                } else if (RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_CONFIRM == executeActionEnum) {
                    flag = "2".equals(source) && !"01".equals(data.getString("confirmstatus"));
                } else if (RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_REVERSAL == executeActionEnum){
                    flag = "2".equals(source) && "01".equals(data.getString("confirmstatus"));
                }
            }
        }
        return flag;
    }

    /**
     * Persists only records with no stored twin of the same config, bill number and origin number,
     * and returns the keys of the ones saved.
     */
    private static Object[] saveRiskRecordList(List<DynamicObject> riskRecordList) {
        List<DynamicObject> saveList = new ArrayList<>(riskRecordList.size());
        for (DynamicObject riskRecord : riskRecordList) {
            // riskconfig is always set by getRiskControlRecord, so every record here carries one.
            Object riskConfigPk = riskRecord.getDynamicObject("riskconfig").getPkValue();
            String bizNo = riskRecord.getString("bizno");
            String oriBizNo = StringUtils.defaultString(riskRecord.getString("oribizno"));
            QFilter queryQ = new QFilter("riskconfig", "=", riskConfigPk).and("bizno", "=", bizNo)
                    .and("oribizno", "=", oriBizNo);
            DynamicObject existData = BusinessDataServiceHelper.loadSingle("sim_risk_control_record", "id", queryQ.toArray());
            if (existData == null) {
                saveList.add(riskRecord);
            }
        }
        if (!saveList.isEmpty()) {
            ImcSaveServiceHelper.save(saveList);
        }
        // Keys are read after the save so the array holds the ids just stored; records skipped as
        // duplicates add none.
        return saveList.stream().map(DataEntityBase::getPkValue).filter(Objects::nonNull).toArray();
    }

    /**
     * 设置重开风控校验风险记录动态对象集合
     *
     * @param riskRecordList    风险记录动态对象集合
     * @param errorMsgSet       校验错误消息集合
     * @param number            开票单据编号
     * @param existNumberSet    存在的单据编号集合
     * @param data              单据动态对象
     * @param riskControlConfigFull 风控配置动态对象
     * @param recordMap         风控记录集合
     * @param executeActionEnum 执行动作枚举
     */
    private static void setAntiReplayControlRiskRecordList(List<DynamicObject> riskRecordList, Set<Object> errorMsgSet,
                                                           String number, Set<String> existNumberSet, DynamicObject data, DynamicObject riskControlConfigFull,
                                                           ImmutableMap<String, String> recordMap, RiskControlRecordConstant.ExecuteActionEnum executeActionEnum) {
        // A null set, from a bill without entries during item matching, means no repeat was found.
        if (existNumberSet == null || existNumberSet.isEmpty()) {
            return;
        }
        for (String existNumber : existNumberSet) {
            // The current bill's own number is skipped, so a bill never flags itself.
            if (existNumber.equals(number)) {
                continue;
            }
            // The message names both bills, so each earlier bill gives its own message and its own
            // record.
            String errorMsg = String.format("单据【%s】与已开票单据【%s】数据完全一致", number, existNumber);
            if (errorMsgSet.contains(errorMsg)) {
                continue;
            }
            // 收集错误信息
            errorMsgSet.add(errorMsg);
            // 收集记录数据
            DynamicObject riskControlRecord = getRiskControlRecord(riskControlConfigFull, data, recordMap);
            riskControlRecord.set("riskmsg", errorMsg);
            riskControlRecord.set("oribizno", existNumber);
            // The action code stored is the adjusted one, which can only be issue, because this
            // rule runs for that action alone.
            riskControlRecord.set("executeaction", executeActionEnum.getCode());
            riskRecordList.add(riskControlRecord);
        }
    }

    /**
     * 重开风控明细匹配
     *
     * @param data            单据动态对象
     * @param existDataArr    存在的数据数组
     * @param itemFieldsStr   明细字段过滤条件集合
     * @param itemField       分录字段
     * @param numberField     编号字段
     * @return 符合明细字段条件的开票单据
     */
    private static Set<String> antiReplayControlItemMatch(DynamicObject data, DynamicObject[] existDataArr,
                                                          String itemFieldsStr, String itemField, String numberField) {
        // 比较明细 取出要比较的明细
        DynamicObjectCollection dataItemList = data.getDynamicObjectCollection(itemField);
        // A bill with no entries cannot be matched by items, and the null return tells the caller
        // no repeat was found.
        if (dataItemList == null || dataItemList.isEmpty()) {
            return null;
        }
        int dataItemSize = dataItemList.size();
        Set<String> existNumberSet = new HashSet<>(dataItemSize);
        // 获取我们要比较的明细字段名称数组
        String[] itemFieldsArr = itemFieldsStr.split(",");
        List<String> itemList = getItemListByItemFields(dataItemList, itemFieldsArr);
        for (DynamicObject existData : existDataArr) {
            DynamicObjectCollection existDataItemList = existData.getDynamicObjectCollection(itemField);
            // 数量都不同就没必要比较了
            if (existDataItemList == null || dataItemSize != existDataItemList.size()) {
                continue;
            }
            List<String> currentItemList = getItemListByItemFields(existDataItemList, itemFieldsArr);
            // Both sides are sorted lists of per-entry strings, so entry order is ignored but
            // repeated entries still count. Example: [A,B] equals [B,A] but not [A,A].
            boolean equals = Objects.equals(itemList, currentItemList);
            if (equals) {
                String existNumber = existData.getString(numberField);
                existNumberSet.add(existNumber);
            }
        }
        return existNumberSet;
    }

    /**
     * 获取明细指定字段拼接的集合
     *
     * @param itemList      明细集合
     * @param itemFieldsArr 明细字段数组
     * @return 排序后的明细字段拼接值集合
     */
    private static List<String> getItemListByItemFields(DynamicObjectCollection itemList, String[] itemFieldsArr) {
        List<String> itemValueList = new ArrayList<>(itemList.size());
        for (DynamicObject item : itemList) {
            StringBuilder builder = new StringBuilder();
            for (String itemField : itemFieldsArr) {
                // Each listed value is followed by a comma. Example: fields "name,qty" with name X
                // and qty 2 give "X,2,".
                builder.append(item.getString(itemField)).append(',');
            }
            itemValueList.add(builder.toString());
        }
        // 集合顺序无影响 直接排序
        Collections.sort(itemValueList);
        return itemValueList;
    }

    /**
     * 获取当前业务对象的风控对照信息
     * @param data 风控数据动态对象
     * @param formId 表单标识
     * @param orgField 组织字段
     * @return 风控对照信息
     */
    private static DynamicObject[] getRiskControlConfigArr(DynamicObject data, String formId, String orgField) {
        // The org value may be a reference object or an id; DynamicObjectUtil turns it into the
        // long id the base-data filter needs.
        Object orgId = data.get(orgField);
        // 获取当前组织可用的风控配置基础资料过滤条件
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bdm_risk_control_config", DynamicObjectUtil.getDynamicObjectLongValue(orgId));
        // With no base-data filter for the org the bill is treated as having no configs.
        if (filter == null) {
            return null;
        }
        // 生效中
        filter.and("enable", "=", "1");
        // 当前业务表
        filter.and("range", "=", formId);
        return BusinessDataServiceHelper.load("bdm_risk_control_config","id", filter.toArray());
    }

    /**
     * 获取生效时间条件
     * 生效时间格式说明：
     * 1、如设置范围为近1天，相当于查询1天前到现在的数据，如1号9点校验，则查询前一天9点到1号9点。
     * 2、如设置范围为近5天~近10天，相当于查询10天前和5天前之间的数据。
     * @param riskControlConfigFull 风控配置动态对象
     * @param createTimeField 创建时间字段
     * @return 生效范围单位不是天或月时返回null，否则返回时间范围过滤条件
     */
    private static QFilter getDateRangeQFilter(DynamicObject riskControlConfigFull, String createTimeField) {
        // 生效范围
        String scopeUnit = riskControlConfigFull.getString("scopeunit");
        // 生效时间
        int scopeStartValue = riskControlConfigFull.getInt("scopestartvalue");
        // Unset values read as 0 through getInt.
        int scopeEndValue = riskControlConfigFull.getInt("scopeendvalue");
        // 如果开始时间大于结束时间，则调换
        if (scopeStartValue > scopeEndValue) {
            // The bounds are swapped so the smaller value is always the start. Example: start 10
            // and end 5 become 5 and 10.
            scopeStartValue = riskControlConfigFull.getInt("scopeendvalue");
            scopeEndValue = riskControlConfigFull.getInt("scopestartvalue");
        }
        RiskControlConfigConstant.ScopeUnitEnum scopeUnitEnum = RiskControlConfigConstant.ScopeUnitEnum.getScopeUnitEnumByCode(scopeUnit);
        Date startDate = null, endDate = null;
        Date now = new Date();
        if (RiskControlConfigConstant.ScopeUnitEnum.SCOPE_UNIT_DAY == scopeUnitEnum) {
            // The larger value gives the older bound. Example: 5 to 10 days keeps records dated
            // from now minus 10 days to now minus 5 days, both ends inclusive.
            startDate = DateUtils.addDay(now, -scopeEndValue);
            endDate = DateUtils.addDay(now, -scopeStartValue);
        } else if (RiskControlConfigConstant.ScopeUnitEnum.SCOPE_UNIT_MONTH == scopeUnitEnum) {
            startDate = DateUtils.addMonth(now, -scopeEndValue);
            endDate = DateUtils.addMonth(now, -scopeStartValue);
        }
        // startDate stays null for any unit other than day or month, and then no date filter is
        // returned.
        if (startDate != null) {
            return new QFilter(createTimeField, ">=", startDate).and(createTimeField, "<=", endDate);
        }
        return null;
    }

    /**
     * 获取字段选择生成的过滤器
     *
     * @param riskControlConfigFull 风控规则
     * @param data                  动态对象
     * @param originalBillFlag             是否起票单，否则为发票
     * @return 过滤条件
     */
    private static QFilter getFieldQFilter(DynamicObject riskControlConfigFull, DynamicObject data, boolean originalBillFlag) {
        QFilter fieldQFilter;
        // For original bills the filter combines source type A with confirmstate and validstate:
        // confirmstate 2 with validstate 2 or 0, or confirmstate 1 with validstate 0.
        if (originalBillFlag) {
            // 原始单据来源类型为A
            QFilter billSourceQFilter = new QFilter("billsourcetype", "=", "A");
            // 开票状态 已开票
            QFilter confirmedQFilter = new QFilter("confirmstate", "=", "2");
            QFilter partQFilter = new QFilter("confirmstate", "=", "1");
            // 生效状态 失效 2
            QFilter endQFilter = new QFilter("validstate", "=", "2");
            // 生效状态 正常 0
            QFilter normalQFilter = new QFilter("validstate", "=", "0");
            fieldQFilter = billSourceQFilter.and(confirmedQFilter.and(endQFilter.or(normalQFilter)).or(partQFilter.and(normalQFilter)));
        } else {
            // 处理发票，开具状态不为未开具
            fieldQFilter = new QFilter("issuestatus", "!=", IssueStatusEnum.none.getCode());
        }
        // 是否勾选了表头匹配，如果做了就加上表头字段过滤条件
        Object headSelectFlag = riskControlConfigFull.get("headselectflag");
        // Header matching is applied only when the flag is the Boolean TRUE; a null flag adds no
        // header fields.
        if (Boolean.TRUE.equals(headSelectFlag)) {
            Set<String> dataSet = new HashSet<>(8);
            // 取出要比较的表头字段
            String headFieldsStr = riskControlConfigFull.getString("headselectkeys");
            // 获取我们要比较的表头字段名称数组
            String[] headFieldArr = headFieldsStr.split(",");
            // A null filter means none of the listed fields had a value on the bill, and then only
            // status and date limit the match.
            QFilter headFieldQFilter = getFieldQFilter(data, headFieldArr, dataSet);
            if (headFieldQFilter != null) {
                fieldQFilter.and(headFieldQFilter);
            }
        }
        return fieldQFilter;
    }

    /**
     * 获取字段过滤条件集合
     *
     * @param data         数据源
     * @param fieldArr     字段名称数组
     * @param dataSet      去重用的值
     * @return 为空时返回null
     */
    private static QFilter getFieldQFilter(DynamicObject data, String[] fieldArr, Set<String> dataSet) {
        QFilter fieldQFilter = null;
        for (String fieldStr : fieldArr) {
            // Listed fields that the bill lacks are ignored rather than failing the query.
            if (!DynamicObjectUtil.checkDynamicObjectHasField(data, fieldStr)) {
                continue;
            }
            Object value = data.get(fieldStr);
            // A null field is skipped, so a blank header value widens the match instead of
            // requiring blank.
            if (value == null) {
                continue;
            }
            if (value instanceof DynamicObject) {
                // Reference fields are compared by primary key, since the stored column holds the
                // id.
                value = ((DynamicObject) value).getPkValue();
            }
            // 构建key
            String key = fieldStr + "-" + value;
            // The name-value key means a field listed twice adds only one condition.
            if (dataSet.contains(key)) {
                continue;
            }
            dataSet.add(key);
            if (fieldQFilter == null) {
                fieldQFilter = new QFilter(fieldStr, "=", value);
            } else {
                fieldQFilter.and(fieldStr, "=", value);
            }
        }
        return fieldQFilter;
    }

    /**
     * 获取新的风控记录动态对象
     *
     * @param riskControlConfigFull    风控配置动态对象
     * @param data               单据动态对象
     * @param recordMap          风控记录要赋值的数据，key是风控记录动态对象字段，value是风控记录要赋值的数据动态对象字段
     *
     * @return 风控记录动态对象
     */
    private static DynamicObject getRiskControlRecord(DynamicObject riskControlConfigFull, DynamicObject data,
                                                      ImmutableMap<String, String> recordMap) {
        // 创建风控记录单据动态对象并赋值
        String recordNumber = NumberGenerateUtil.generateByPrefixWithRandom("FKR", 3);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_risk_control_record");
        record.set("bizid", data.getPkValue());
        record.set("billno", recordNumber);
        // Records are created audited, with status "C", and locked; unlocking later changes only
        // riskstatus, unlockuser and unlocktime.
        record.set("billstatus", "C");
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("org", data.get(recordMap.get("bizorg")));
        record.set("riskstatus", "lock");
        // 给数据动态对象赋值
        recordMap.keySet().forEach(recordKey -> {
            if (DynamicObjectUtil.checkDynamicObjectHasField(record, recordKey)) {
                record.set(recordKey, data.get(recordMap.get(recordKey)));
            }

        });
        // 动态对象赋值
        record.set("riskconfig", riskControlConfigFull);
        record.set("range", riskControlConfigFull.get("range"));
        record.set("type", riskControlConfigFull.get("type"));
        record.set("intensity", riskControlConfigFull.get("intensity"));
        return record;
    }

    /**
     * 获取存在锁定的风控记录数据
     *
     * @param number 开票单据编号
     * @return 返回锁定风控数据集合信息
     */
    private static JSONObject getLockRiskRecord(String number) {
        // 先查是否有高风险未处理数据
        JSONObject highLockJson = getLockRiskRecordByNumberAndIntensity(number, "high");
        if (highLockJson != null && !highLockJson.isEmpty()) {
            return highLockJson;
        }
        // 查是否有未处理状态的中风险数据
        JSONObject middleLockJson = getLockRiskRecordByNumberAndIntensity(number, "middle");
        if (middleLockJson != null && !middleLockJson.isEmpty()) {
            return middleLockJson;
        }
        // 查询是否存在已解锁的风控记录
        QFilter qFilter = new QFilter("bizno", "=", number);
        DynamicObject existData = BusinessDataServiceHelper.loadSingle("sim_risk_control_record", "riskmsg", qFilter.toArray());
        if (existData == null) {
            // Null means the number has no records yet, and the caller goes on to run the
            // configured rules.
            return null;
        }
        JSONObject rsJson = new JSONObject(1);
        rsJson.put("riskstatus", "unlock");
        return rsJson;
    }

    /**
     * 根据开票单编号和风险特征获取锁定的风险数据
     *
     * @param number       开票单编号
     * @param riskIntensity 风险特征
     * @return 不存在锁定的风险数据时返回 null，否则返回锁定风险数据的风控结果
     */
    private static JSONObject getLockRiskRecordByNumberAndIntensity(String number, String riskIntensity) {
        // ERROR_SET and the record keys come from locked records of the requested intensity only.
        QFilter qFilter = new QFilter("bizno", "=", number)
                .and("riskstatus", "=", "lock")
                .and("intensity", "=", riskIntensity);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_risk_control_record", "riskmsg", qFilter.toArray());
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        Set<Object> errorSet = new HashSet<>(dynamicObjects.length);
        Object[] primaryKeyValues = new Object[dynamicObjects.length];
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            errorSet.add(dynamicObject.get("riskmsg"));
            primaryKeyValues[i] = dynamicObject.getPkValue();
        }

        // The message map and bill keys come from every locked record of the number, so a high
        // result still lists middle messages in DATA_BIZ_NO_MAP.
        QFilter dataQFilter = new QFilter("bizno", "=", number).and("riskstatus", "=", "lock");
        DynamicObject[] dataDynamicObjects = BusinessDataServiceHelper.load("sim_risk_control_record", "bizid,riskmsg", dataQFilter.toArray());
        // 格式，单据编号为key，错误信息拼接为value
        Map<String, String> dataBizMap = new HashMap<>(8);
        Set<Object> dataKeySet = new HashSet<>(dataDynamicObjects.length);
        Arrays.stream(dataDynamicObjects).forEach(dataDynamicObject -> {
            if (dataDynamicObject != null) {
                // 取出风控校验错误消息，并拼接
                String riskMsg = dataDynamicObject.getString("riskmsg");
                // All messages are stored under the given number and merged by setRiskMsg, so
                // repeated messages appear once.
                setRiskMsg(number, riskMsg, dataBizMap);
                dataKeySet.add(dataDynamicObject.get("bizid"));
            }
        });
        // The keys returned are those of the given intensity, so confirming a middle dialog
        // unlocks only middle records.
        return getRsJson(riskIntensity, errorSet, primaryKeyValues, dataBizMap, dataKeySet);
    }

    /**
     * 获取风控校验结果
     *
     * @param riskIntensity        风险特征
     * @param errorSet          校验错误消息集合
     * @param primaryKeyValues  风控校验错误消息主键数组
     * @param dataBizMap        单据编号错误消息Map
     * @param dataKeySet        数据主键集合
     * @return 风控结果JSON {"intensity", "ERROR_SET", "RISK_PRIMARY_KEY_ARR", "DATA_BIZ_NO_MAP", "DATA_BIZ_KEY_ARR"}
     */
    private static JSONObject getRsJson(String riskIntensity, Set<Object> errorSet, Object[] primaryKeyValues,
                                        Map<String, String> dataBizMap, Set<Object> dataKeySet) {
        // With no messages the map and the key set are nulled, so callers read DATA_BIZ_NO_MAP and
        // DATA_BIZ_KEY_ARR back as null.
        if (CollectionUtils.isEmpty(errorSet)) {
            dataBizMap = null;
            dataKeySet = null;
        }
        JSONObject rsJson = new JSONObject(3);
        rsJson.put("intensity", riskIntensity);
        rsJson.put("ERROR_SET", errorSet);
        rsJson.put("RISK_PRIMARY_KEY_ARR", primaryKeyValues);
        rsJson.put("DATA_BIZ_NO_MAP", dataBizMap);
        rsJson.put("DATA_BIZ_KEY_ARR", dataKeySet);
        return rsJson;
    }

    /**
     * 风控数据解锁
     * @param that 表单插件对象
     */
    public static void unlockRiskRecord(AbstractFormPlugin that) {
        // Reads the keys cached by riskControl when the middle-risk dialog opened; this must run
        // after that dialog, within the same page.
        String primaryKeyValuesStr = that.getView().getPageCache().get("RISK_PRIMARY_KEY_ARR");
        Object[] primaryKeyValues = (Object[]) SerializationUtils.fromJsonString(primaryKeyValuesStr, Object[].class);
        unlockRiskRecord(primaryKeyValues);
    }

    /**
     * 根据单据编号解锁风控记录
     * @param dataNumberArr 需要解锁的单据编号数组
     * @return 解锁结果
     */
    public static ApiResult unlockRiskRecordApi(JSONArray dataNumberArr) {
        LOGGER.info("unlockRiskRecordApi record data number arr:{}", dataNumberArr);
        // Records are matched by bill number, so every record of each listed number is examined.
        QFilter qFilter = new QFilter("bizno", "in", dataNumberArr);
        // 风控记录集合动态对象查询
        DynamicObject[] riskDataArr = BusinessDataServiceHelper.load("sim_risk_control_record", QUERY_FIELDS, qFilter.toArray());
        List<DynamicObject> lockList = new ArrayList<>(8);
        Set<String> lockSet = new HashSet<>(8);
        Set<String> existSet = new HashSet<>(8);
        if (riskDataArr != null && riskDataArr.length > 0) {
            // A number with several records counts as unlocked-here when any of them was locked,
            // and as already unlocked only when none was.
            Arrays.stream(riskDataArr).forEach(dynamicObject -> {
                String riskStatus = dynamicObject.getString("riskstatus");
                String bizNo = dynamicObject.getString("bizno");
                existSet.add(bizNo);
                if ("lock".equals(riskStatus)) {
                    lockSet.add(bizNo);
                    dynamicObject.set("riskstatus", "unlock");
                    dynamicObject.set("unlockuser", RequestContext.get().getCurrUserId());
                    dynamicObject.set("unlocktime", new Date());
                    lockList.add(dynamicObject);
                }
            });
        }
        // The update runs even when no record was locked; it saves only records changed above.
        ImcSaveServiceHelper.update(lockList);
        // 未锁定的数据
        Set<String> unlockSet = new HashSet<>(existSet);
        unlockSet.removeAll(lockSet);
        // 不存在数据
        Set<String> notExistSet = new HashSet<>(dataNumberArr.size());
        // A requested number with no record at all is reported as not existing.
        dataNumberArr.stream().map(Object::toString).forEach(element -> {
            if (!existSet.contains(element)) {
                notExistSet.add(element);
            }
        });
        boolean success = true;
        JSONObject returnData = new JSONObject(3);
        // 如果未锁定和不存在都为空，则为成功
        if (!unlockSet.isEmpty() || !notExistSet.isEmpty()) {
            success = false;
        }
        returnData.put("successNumber", lockSet);
        returnData.put("unlockedNumber", unlockSet);
        returnData.put("notExistNumber", notExistSet);
        LOGGER.info("unlockRiskRecordApi result:{}", returnData);
        if (success) {
            return ResponseVo.success(ApiErrCodeEnum.OK.getMsg(), returnData);
        }
        ApiResult fail = ResponseVo.fail(ApiErrCodeEnum.BILL_RISK_UNLOCK_FAIL);
        fail.setData(returnData);
        return fail;
    }

    /**
     * 风控数据解锁
     * @param primaryKeyValues 风控记录主键数组
     */
    public static void unlockRiskRecord(Object[] primaryKeyValues) {
        LOGGER.info("unlock risk control record ids:{}", Arrays.asList(primaryKeyValues));
        // Records are matched by primary key, unlike the API path, which matches by bill number.
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        unlockRiskRecord(qFilter);
        LOGGER.info("unlock risk control record success!");
    }

    /**
     * 风控数据解锁
     * @param qFilter 查询条件
     */
    private static void unlockRiskRecord(QFilter qFilter) {
        // Only locked records are loaded, so records already unlocked keep their first unlock user
        // and time.
        qFilter.and("riskstatus", "=", "lock");
        DynamicObject[] riskDataArr = BusinessDataServiceHelper.load("sim_risk_control_record", QUERY_FIELDS, qFilter.toArray());
        if (riskDataArr != null && riskDataArr.length > 0) {
            Arrays.stream(riskDataArr).forEach(dynamicObject -> {
                dynamicObject.set("riskstatus", "unlock");
                dynamicObject.set("unlockuser", RequestContext.get().getCurrUserId());
                dynamicObject.set("unlocktime", new Date());
            });
            SaveServiceHelper.update(riskDataArr);
        }
    }

    /**
     * 风控信息填入，用于多张单据校验后，返回单据信息
     *
     * @param bizNo      业务编号
     * @param riskMsg    风控校验返回信息
     * @param dataBizMap 单据信息Map集合
     */
    private static void setRiskMsg(String bizNo, String riskMsg, Map<String, String> dataBizMap) {
        // Empty messages are ignored, so a bill with no message gets no entry.
        if (StringUtils.isEmpty(riskMsg)) {
            return;
        }
        String oldRiskMsg = dataBizMap.get(bizNo);
        if (StringUtils.isEmpty(oldRiskMsg)) {
            dataBizMap.put(bizNo, riskMsg);
        } else if (!oldRiskMsg.contains(riskMsg)) {
            dataBizMap.merge(bizNo, riskMsg, (oldValue, newValue) -> oldValue + "|" + newValue);
        }
    }

    /**
     * 将单据风控信息组装为API失败结果
     * @param dataBizJson 单据编号与风控信息的JSON
     * @return 存在风控信息时返回失败结果，否则返回null
     */
    public static ApiResult getApiResult(JSONObject dataBizJson) {
        if (dataBizJson == null || dataBizJson.isEmpty()) {
            return null;
        }
        LOGGER.info("存在被风控的数据{}", dataBizJson);

        ApiResult fail = ResponseVo.fail(ApiErrCodeEnum.BILL_RISK_CONTROL);
        JSONObject returnData = new JSONObject(1);
        JSONArray riskArr = new JSONArray(dataBizJson.size());
        // One entry is built per bill number, holding the text after the first 】 of its joined
        // messages.
        for (String key : dataBizJson.keySet()) {
            // 获取风控校验错误消息
            String riskMsg = getSubstringAfterKey(dataBizJson.getString(key), String.valueOf('】'));
            // 组装返回的风控数据
            JSONObject riskJson = new JSONObject(2);
            riskJson.put("riskNumber", key);
            riskJson.put("riskMsg", riskMsg);
            riskArr.add(riskJson);
        }
        returnData.put("riskInfo", riskArr);
        fail.setData(returnData);
        return fail;
    }

    /**
     * 从字符串中获取字符串
     * @param str 包含的字符串
     * @param subKey 子字符串
     * @return 获取后的新字符串
     */
    public static String getSubstringAfterKey(String str, String subKey) {
        // 返回中括号'】'后面的字符串
        String substringAfter = StringUtils.substringAfter(str, subKey);
        // 为空时返回原字符串
        String mainSubStr = StringUtils.defaultIfBlank(substringAfter, str);
        // With no 】 or only blank text after it, the whole string is returned. Example:
        // "单据【B1】abc" gives "abc", while "abc" stays "abc".
        return mainSubStr;
    }
}
