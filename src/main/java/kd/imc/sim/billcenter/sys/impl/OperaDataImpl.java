/*
 * Serves bill-center data for Opera systems. getData parses a JSON parameter string and picks an
 * operation type from its opKey. It then either returns matching bill-center orders for the mobile
 * page, or runs the per-system sync of OperaCommonLogicService for each configured system and
 * reports counts and errors, or hands block synchronization to a background task. Results and
 * failures both come back as BillVo entries, with failures wrapped in BillErrorVo. In the PC path
 * the success and error lists are shared: the sync fills them, the limit-date check moves too-old
 * bills out of the success list and deletes them, and the formatter turns what remains into one
 * count entry and one message entry. The other overrides update callback flags, route approval
 * notices to the log service, and build a QR code URL after checking the order's amounts.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.Base64Util;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceCoreService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.billcenter.sys.OperaBlockDataLogicService;
import kd.imc.sim.billcenter.sys.OperaCommonLogicService;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.service.SimClassMappingService;

import org.apache.commons.lang3.StringUtils;

/**
 * Purpose: Opera数据源获取待开票数据的处理逻辑实现类
 */
public class OperaDataImpl implements ExternalSystemsDataService {

    private static final Log logger = LogFactory.getLog(OperaDataImpl.class);


    // 获取外围系统计费单数据
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        // Every outcome of getData, including errors caught below, is reported through this list,
        // so callers read counts and messages from BillErrorVo entries rather than catching
        // exceptions.
        List<BillVo> applyBillList = new ArrayList<>();

        //获取相关的参数对象
        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");
        logger.info("OperaDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        // This check sits outside the try block, so a missing paramContent or systemCode
        // propagates as a KDBizException instead of being turned into an error entry.
        if (StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }
        // Any exception inside this block is caught and returned as a single BillErrorVo with
        // failNum 1 and the exception message as text. That includes malformed JSON in
        // paramContent, the invalid-parameter error of doGetDataService and the unknown-operation
        // error below.
        try {
            // 获取相关的数据操作的类型: APP(移动端)，PC：拉取数据，PC_BLOCK：按团队拉取数据
            String opKey = getOpKeyMethod(paramContent);
            logger.info("OperaDataImpl, opKey:{}", opKey);

            // In the PC path these lists carry per-bill results: successes must be bill-center
            // DynamicObjects and errors must be maps from an error key to a set of values, the
            // shapes later cast by dealCheckBillCenterMoreThanDate and
            // dealFormatBillErrorDataMethod.
            List<Object> successMsgList = new ArrayList<>(16);
            List<Object> errorMsgList = new ArrayList<>(16);
            if ("APP".equals(opKey)) { //移动端的查询处理
                // 查询所有符合条件的订单数据
                DynamicObjectCollection dynamicObjectCollection = doGetDataService(paramContent, systemCode);

                // 是否扫码的标识
                boolean isScanFlag = dealCheckIsScanMethod(paramContent);

                // 校验订单信息是否符合条件
                List<String> tipMsgList = new ArrayList<>(8);
                // The collection is replaced by the filtered one. In scan mode old orders are kept
                // but leave a tip message; otherwise they are dropped without a message.
                dynamicObjectCollection = dealRecentlyOrderDataMethod(dynamicObjectCollection, isScanFlag, tipMsgList);
                logger.info("OperaDataImpl， 移动端查询到数据大小是:{}, isScanFlag:{}, tipMsgList大小:{}", dynamicObjectCollection.size(), isScanFlag,
                        tipMsgList.size());
                // For a scan (bill number without phone number), a single order older than the
                // limit is enough to return only the first tip as an error, with no bill data at
                // all.
                if (isScanFlag && !tipMsgList.isEmpty()) {
                    BillErrorVo billErrorVo = new BillErrorVo();
                    billErrorVo.setErrorMsg(tipMsgList.get(0));
                    billErrorVo.setFailNum(1);
                    applyBillList.add(billErrorVo);
                    return applyBillList;
                }
                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                // Each remaining order is converted by the common service, which appends its
                // result to applyBillList.
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
                }
            } else if ("PC".equals(opKey)) {//PC端编号查询处理
                // The order of these three calls matters. The sync fills both lists first. The
                // date check then moves too-old bills from success to error and deletes them. Only
                // then are the lists turned into result entries, so the reported counts already
                // exclude the deleted bills.
                dealSyncOperaDataByDBConnect(systemCode, paramContent, successMsgList, errorMsgList);
                // 校验本次拉取的数据的结束日期是否满足大于limitDate的标准
                dealCheckBillCenterMoreThanDate(systemCode, successMsgList, errorMsgList);
                logger.info("当前执行成功的数量是:{}，错误的数量是:{}", successMsgList.size(), errorMsgList.size());
                // 封装错误信息和成功的数据
                dealFormatBillErrorDataMethod(successMsgList, errorMsgList, applyBillList);
            } else if ("PC_BLOCK".equals(opKey)) {//PC端按团队拉取数据，异步执行
                long startTime = System.currentTimeMillis();
                // The task runs on a thread pool carrying the current request context, so getData
                // returns without waiting. No entry is added to applyBillList for this operation
                // type, and the logged time difference covers only handing off the task.
                ThreadPools.executeOnceIncludeRequestContext("sync_block_opera_bill_data", () -> {
                    OperaBlockDataLogicService simGetBillDataService = new OperaBlockDataLogicService();
                    simGetBillDataService.dealSyncOperaBlockBillDataMethod(systemCode, paramContent, successMsgList, errorMsgList);
                });
                long endTime = System.currentTimeMillis();
                logger.info("执行的时间差是:{}", (endTime - startTime));
            } else {
                // A null opKey, meaning the JSON has no opKey field, also ends up here. The
                // exception thrown is caught by the block below and returned as an error entry.
                String errorMsg = ResManager.loadKDString("当前操作类型不存在！", "OperaDataImpl_1", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error("获取Opera业务系统的待申请开票数据出现异常:{}", errorMsg);
            BillErrorVo billErrorVo = new BillErrorVo();
            billErrorVo.setErrorMsg(errorMsg);
            billErrorVo.setFailNum(1);
            applyBillList.add(billErrorVo);
        }
        return applyBillList;
    }

    /**
     * 是否是扫码开票的标识
     * @param paramContent: 查询对接订单参数
     * @return 是否扫码（有订单编号且无手机号码）
     */
    private boolean dealCheckIsScanMethod(String paramContent) {
        // Example: {"billNo":"A1"} gives true, while {"billNo":"A1","phoneNumber":"x"} or
        // {"phoneNumber":"x"} gives false.
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        // 订单编号
        String billNo = jsonObject.getString("billNo");
        // 手机号码
        String phoneNumber = jsonObject.getString("phoneNumber");
        return StringUtils.isNotEmpty(billNo) && StringUtils.isEmpty(phoneNumber);
    }

    /**
     * 校验本次拉取的数据的结束日期是否满足大于limitDate的标准
     */
    public void dealCheckBillCenterMoreThanDate(String systemCode,List<Object> successMsgList, List<Object> errorMsgList) {
        // Without a mapping configuration or a limit date for the system code, nothing is checked
        // and both lists are left unchanged.
        DynamicObject simClassMappingCfg = SimClassMappingService.getInterfaceByCode(systemCode);
        if (simClassMappingCfg == null) {
            return;
        }
        // 业务系统对接开票数据月份分割日期
        Date limitDate = simClassMappingCfg.getDate("limit_date");
        if (limitDate == null) {
            return;
        }
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Too-old bills are gathered first and handled after the loop, so successMsgList is not
        // modified during its own iteration.
        List<Object> subList = new ArrayList<>(successMsgList.size());
        for (Object object : successMsgList) {
            DynamicObject billCenterObject = (DynamicObject) object;
            String billNo = billCenterObject.getString("billno");
            Date endDate = billCenterObject.getDate("end_date");
            // A bill without an end date is measured by its creation time, the same fallback as in
            // dealRecentlyOrderDataMethod.
            if (endDate == null) {
                endDate = billCenterObject.getDate("createtime");
            }
            logger.info("dealCheckBillCenterMoreThanDate, billNo:{}, limitDate:{}, endDate:{}", billNo, limitDate, endDate);
            // A bill ending exactly on the limit date counts as too old, because compareTo returns
            // 0 and the test is <= 0. A bill with neither date stays a success.
            if (endDate != null && endDate.compareTo(limitDate) <= 0) {
                Map<String, Set<String>> subErrorMsgMap = new HashMap<>(8);
                // Each too-old bill adds its own map under the key billNo with the formatted limit
                // date. Three old bills therefore give three error entries with the same text,
                // which dealFormatBillErrorDataMethod renders with the limit-date message.
                billCenterInvoiceCommonService.dealAddErrorMsgMethod("billNo", DateUtils.format(limitDate), subErrorMsgMap);
                errorMsgList.add(subErrorMsgMap);
                // 收集满足条件的数组
                subList.add(object);
            }
        }
        if (subList.size() > 0) {
            for (Object object : subList) {
                DynamicObject billCenterObject = (DynamicObject) object;
                String billNo = billCenterObject.getString("billno");
                // 数据删除处理
                DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
                Long pkId = dynamicObject.getLong("id");
                DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), new Object[]{pkId});
            }
            // Removing the old bills here keeps them out of the success count reported later.
            successMsgList.removeAll(subList);
        }
        logger.info("dealCheckBillCenterMoreThanDate， subList大小:{}, successMsgList大小:{}", subList.size(), successMsgList.size());
    }

    /**
     * 处理一个月内的订单数
     */
    private DynamicObjectCollection dealRecentlyOrderDataMethod(DynamicObjectCollection dynamicObjectCollection, boolean isScanFlag,
                                                                List<String> tipMsgList) {
        DynamicObjectCollection recentlyOrderCollection = new DynamicObjectCollection();
        // Null or empty input yields a new empty collection rather than null, so the caller's
        // size() call always has an object to work on.
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            return recentlyOrderCollection;
        }
        // The current time is read once, so every order in the batch is measured against the same
        // moment.
        Date nowDate = new Date();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String billNo = dynamicObject.getString("billno");
            Date end_date = dynamicObject.getDate("end_date");
            if (end_date == null) {
                end_date = dynamicObject.getDate("createtime");
            }
            // The day count comes from DateUtils, between the order's end date (or creation time)
            // and now.
            int disDays = DateUtils.timeDifferenceDay(end_date, nowDate);
            logger.info("dealRecentlyOrderDataMethod, billNo:{}, disDays:{}", billNo, disDays);
            // Only a gap above 31 days counts as old. A gap of 31 keeps the order. A gap of 32
            // with isScanFlag false skips it. A gap of 32 with isScanFlag true keeps it and
            // records a tip naming its bill number.
            if (disDays > 31) {
                if (!isScanFlag) {
                    continue;
                }
                String tipMsg = String.format(ResManager.loadKDString("当前订单号:%1$s，已超过30天，不能够自助开票，请联系管理员完成开票！",
                                "OperaDataImpl_20", "imc-sim-service"),
                        billNo);
                tipMsgList.add(tipMsg);
            }
            // Recent orders reach this line, and in scan mode old ones do too, so scan mode never
            // drops an order here; getData decides from tipMsgList instead.
            recentlyOrderCollection.add(dynamicObject);
        }
        logger.info("dealRecentlyOrderDataMethod, 满足情况的数据量:{}", recentlyOrderCollection.size());
        return recentlyOrderCollection;
    }

    /**
     * 处理返回给页面的错误消息的封装
     */
    private void dealFormatBillErrorDataMethod(List<Object> successMsgList, List<Object> errorMsgList,
                                                      List<BillVo> applyBillList) {
        // 1.封装同步成功的数据
        if (successMsgList.size() > 0) {
            // Successes are reported as one entry carrying only their count, not the bills
            // themselves.
            BillErrorVo billErrorVo = new BillErrorVo();
            billErrorVo.setSuccessNum(successMsgList.size());
            billErrorVo.setFailNum(0);
            applyBillList.add(billErrorVo);
        }
        // 2.封装错误的提示消息
        if (errorMsgList.size() > 0) {
            // All error maps are rendered into a single text, with one line per key, and returned
            // as one entry.
            StringBuilder builder = new StringBuilder();
            for (Object object : errorMsgList) {
                Map<String, Set<String>> errorMsgMap = (Map<String, Set<String>>) object;
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, Set<String>> entryObject : errorMsgMap.entrySet()) {
                    String key = entryObject.getKey();
                    Set<String> subErrorMsgSet = entryObject.getValue();
                    Iterator<String> iterator = subErrorMsgSet.iterator();
                    // The set's values are joined with commas in its iteration order. For example,
                    // P1 and P2 become "P1,P2", and a single value stays as it is.
                    String errorMsg = "";
                    while (iterator.hasNext()) {
                        String value = iterator.next();
                        if (StringUtils.isEmpty(errorMsg)) {
                            errorMsg = value;
                        } else {
                            errorMsg += "," + value;
                        }
                    }
                    String tipMsg = null;
                    // Each known key selects a localized template whose %1$s placeholder receives
                    // the joined values. For example, key orgCode with values P1 and P2 yields one
                    // line naming both product codes as lacking an organization mapping.
                    if ("systemCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前系统编码（%1$s），未匹配外围系统配置数据！",
                                "OperaDataImpl_2", "imc-sim-service"),
                                errorMsg);
                    } else if ("orgCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前产品编码（%1$s），未匹配到组织映射关系配置数据！",
                                "OperaDataImpl_3", "imc-sim-service"),
                                errorMsg);
                    } else if ("taxRate".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前产品编码（%1$s），未匹配产品的税率配置数据！",
                                "OperaDataImpl_4", "imc-sim-service"),
                                errorMsg);
                    } else if ("productCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前产品编码（%1$s），未匹配到开票项配置数据！",
                                "OperaDataImpl_6", "imc-sim-service"),
                                errorMsg);
                    } else if ("payCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前支付编码（%1$s），未匹配到支付方式配置数据！",
                                "OperaDataImpl_7", "imc-sim-service"),
                                errorMsg);
                    } else if ("saleOrg".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前产品编码（%1$s），未匹配到代售组织配置数据！",
                                "OperaDataImpl_8", "imc-sim-service"),
                                errorMsg);
                    } else if ("disableCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前支付编码（%1$s），对应配置数据是禁用状态！",
                                "OperaDataImpl_9", "imc-sim-service"),
                                errorMsg);
                    } else if ("approvalCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前支付编码（%1$s），对应配置数据是未审核状态！",
                                "OperaDataImpl_10", "imc-sim-service"),
                                errorMsg);
                    } else if ("exceptionDataCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前账单编号（%1$s），明细项总额与支付项总额不相等！",
                                "OperaDataImpl_11", "imc-sim-service"),
                                errorMsg);
                    } else if ("itemType".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前产品编码（%1$s），未匹配到相关账单中心分类配置！",
                                "OperaDataImpl_19", "imc-sim-service"),
                                errorMsg);
                    } else if ("billNo".equals(key)){
                        tipMsg = String.format(ResManager.loadKDString("当前日期:%1$s前的，为避免重复开票，不允许拉取数据！",
                                "HeroGourmetSysDataImpl_1", "imc-sim-service"),
                                errorMsg);
                    } else if ("dbUser".equals(key)){
                        tipMsg = String.format(ResManager.loadKDString("当前数据库用户:%1$s，没有权限访问此视图！",
                                "OperaCommonLogicService_5", "imc-sim-service"),
                                errorMsg);
                    } else if ("billPush".equals(key)){
                        tipMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，已下推开票申请单，不允许重复下推！",
                                "OperaCommonLogicService_7", "imc-sim-service"),
                                errorMsg);
                    }
                    // Every key of a map adds one line ending in a newline, so a map with two keys
                    // adds two lines.
                    stringBuilder.append(tipMsg).append("\n");
                }
                builder.append(stringBuilder);
            }
            logger.info("错误内容是:{}", builder.toString());
            BillErrorVo billErrorVo = new BillErrorVo();
            billErrorVo.setErrorMsg(builder.toString());
            // failNum counts error maps, not lines. Two maps with two keys each give failNum 2 and
            // four lines of text.
            billErrorVo.setFailNum(errorMsgList.size());
            billErrorVo.setSuccessNum(0);
            applyBillList.add(billErrorVo);
        }
    }

    /**
     * 获取相关的操作类型编码
     * @param paramContent： 参数说明
     * @return 操作类型
     */
    private String getOpKeyMethod(String paramContent) {
        // fastjson throws on malformed JSON, and getData's catch turns that into an error entry.
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        // A missing opKey returns null, which matches none of the operation types tested in
        // getData.
        if (jsonObject.containsKey("opKey")) {
            return jsonObject.getString("opKey");
        }
        return null;
    }

    /**
     * 通过外围系统的数据库连接同步Opera账单数据
     */
    private void dealSyncOperaDataByDBConnect(String systemCode, String paramContent, List<Object> successMsgList, List<Object> errorMsgList) {
        logger.info("dealSyncOperaDataByDBConnect, systemCode:{}, paramContent:{}", systemCode, paramContent);

        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        QFilter qFilter;
        // The code Opera acts as a wildcard for every system code listed by the org mapping
        // service. Any other code selects only its own configuration.
        if ("Opera".equals(systemCode)) {
            List<String> systemCodeList = orgMappingService.getSystemCodeListMethod();
            qFilter = new QFilter("number", "in", systemCodeList);
        } else {
            qFilter = new QFilter("number", "=", systemCode);
        }

        // 获取外围系统的相关信息
        DynamicObjectCollection dynamicObjectCollection = orgMappingService.loadSystemCfgDataByCondition(qFilter);
        // Finding no configuration aborts the whole sync with an exception before any system is
        // processed or any log is saved.
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            String errorMsg = String.format(ResManager.loadKDString("当前系统编码：%1$s，未匹配相关的系统配置数据！",
                            "OperaDataImpl_0", "imc-sim-service"),
                    systemCode);
            throw new KDBizException(errorMsg);
        }
        logger.info("dealSyncOperaDataByDBConnect, 读取的Opera数据源共有：{}", dynamicObjectCollection.size());
        OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();
        // 订单编号，手机号码，团队编码
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String billNo = jsonObject.getString("billNo");
        String phoneNumber = jsonObject.getString("phoneNumber");
        String blockCode = jsonObject.getString("blockCode");
        logger.info("dealSyncOperaDataByDBConnect, billNo:{}, phoneNumber:{}, blockCode:{}", billNo, phoneNumber, blockCode);
        // The array has five slots, and the last two stay null here. The same array is passed to
        // every per-system call and then to the interface log.
        String[] paramArray = new String[]{billNo, phoneNumber, blockCode, null, null};
        // Each configured system is processed in turn with the same success and error lists, so
        // results from all systems accumulate together.
        for (DynamicObject frontSystemObject : dynamicObjectCollection) {
            operaCommonLogicService.dealCreateDBConnMethod(frontSystemObject, paramArray, successMsgList, errorMsgList);
        }
        String billNoParam = ResManager.loadKDString("手工同步账单数据——散客团", "OperaDataImpl_12", "imc-sim-service");
        // The log records totals over all systems, read after the loop has finished.
        operaCommonLogicService.dealSaveInterfaceLogMethod(systemCode, paramArray, billNoParam, successMsgList.size(), errorMsgList.size());
    }

    /**
     * 处理查询单据信息的过程
     * @param paramContent: 参数消息
     * @return 待开票明细的数据
     */
    private DynamicObjectCollection doGetDataService(String paramContent, String systemCode){
        // 订单编号，手机号码
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String billNo = jsonObject.getString("billNo");
        String phoneNumber = jsonObject.getString("phoneNumber");
        QFilter qFilter = null;
        // Bill number and phone number together give an AND match. Either one alone gives a match
        // on that field only. Neither leaves the filter null and raises the invalid-parameter
        // exception below.
        if (StringUtils.isNotEmpty(billNo) && StringUtils.isNotEmpty(phoneNumber)) {
            qFilter = new QFilter("billno", "=", billNo).and("user_phone", "=", phoneNumber);
        } else if (StringUtils.isNotEmpty(billNo)) {
            qFilter = new QFilter("billno", "=", billNo);
        } else if (StringUtils.isNotEmpty(phoneNumber)) {
            qFilter = new QFilter("user_phone", "=", phoneNumber);
        }
        if (qFilter == null) {
            throw new KDBizException(ResManager.loadKDString("当前查询条件参数不合法！", "OperaDataImpl_5", "imc-sim-service"));
        }
        // The same wildcard rule as in dealSyncOperaDataByDBConnect applies here: Opera matches
        // any listed system code.
        if ("Opera".equals(systemCode)) {
            BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
            List<String> systemCodeList = billCenterOrgMappingService.getSystemCodeListMethod();
            qFilter = qFilter.and("system_code", "in", systemCodeList);
        } else {
            qFilter = qFilter.and("system_code", "=", systemCode);
        }
        DynamicObjectCollection receiveBillCollection = new DynamicObjectCollection();
        DynamicObjectCollection dynamicObjectCollection = BillCenterInvoiceCoreService.loadDynamicObjectCollection(qFilter);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // 推送状态为1或2的数据不返回给页面
            String push_status = dynamicObject.getString("pushstatus");
            if ("1".equals(push_status) || "2".equals(push_status)) {
                continue;
            }
            // 总金额
            BigDecimal totalAmount = dynamicObject.getBigDecimal("total_amount");
            // 如果总金额为0的也不进行返回给页面
            if (totalAmount == null || totalAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // An order reaches the result only if its push status is neither 1 nor 2 and its total
            // is non-null and not equal to zero. Because only equality with zero is tested, a
            // negative total passes.
            receiveBillCollection.add(dynamicObject);
        }
        return receiveBillCollection;
    }

    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // The record is identified by the invoice's bill number and source system. The same call
        // with 0 and "-1" is made in dealNoticeCallBackStatusToFrontSystem.
        String billNo = invoiceVo.getBillNo();
        String systemCode = invoiceVo.getSystemSource();
        // 更新申请单据的回调失败的标识
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 0, "-1");
    }

    /**
     * 通知外围系统的回调处理逻辑
     * @param paramObject: 相关的参数说明
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        // The keys are tested in this order and only the first one present is acted on. A message
        // with both approvalResult and approvalSuccess goes to the reject handler, and a message
        // with none of the three falls through to the callback-flag update.
        if (paramObject.containsKey("approvalResult")) { // 通知驳回的消息
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
        } else if (paramObject.containsKey("approvalProcess")) { // 通知审批中或提交的消息
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        } else if (paramObject.containsKey("approvalSuccess")) { // 通知审批通过的消息
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
        } else {
            dealNoticeCallBackStatusToFrontSystem(paramObject);
        }
    }

    /**
     * 通知外围系统的回调处理逻辑
     * @param paramObject: 相关的参数说明
     */
    private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
        // 1.更新申请单据的回调失败的标识
        String billNo = paramObject.getString("billNo");
        // Bill number and system code are taken from the message itself, and the update uses the
        // same arguments as dealUpdateOpenInvoiceStatus.
        String systemCode = paramObject.getString("systemCode");

        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 0, "-1");
    }

    // 获取二维码的信息
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        String billNo = paramObject.getString("billNo");
        String systemCode = paramObject.getString("systemCode");
        logger.info("OperaDataImpl, dealGetQrCodeMethod, billNo:{}, systemCode:{}", billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 获取订单号信息的核心逻辑项的订单信息
        DynamicObject billCenterDO = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billCenterDO == null) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单号:%1$s，账单中心的对象不存在！",
                    "OperaDataImpl_13", "imc-sim-service"), billNo);
            throw new KDBizException(errorMsg);
        }
        // 开票剩余可的发票的金额
        BigDecimal remainAmount = billCenterDO.getBigDecimal("remain_amount");
        // Only a null or exactly zero remaining amount is rejected here.
        if (remainAmount == null || remainAmount.compareTo(BigDecimal.ZERO) == 0) {
            String errorMsg = ResManager.loadKDString("订单剩余可开票金额小于等于0的情况，不能够生成小票码!", "OperaDataImpl_14", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        String ddh = billCenterDO.getString("billno");
        //校验消费项的总金额与支付项的总金额是否一致
        OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();
        // Two separate amount checks must both pass before a code is produced, and each failure
        // throws with its own message naming the bill number.
        boolean isEqualFlag = operaCommonLogicService.dealCheckItemPaymentAmountMethod(billCenterDO);
        if (!isEqualFlag) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，对应的消费项总金额与支付项总金额不相等，不支持自助开票，请联系客服手工开票！",
                    "OperaDataImpl_15", "imc-sim-service"), ddh);
            throw new KDBizException(errorMsg);
        }
        //小票码页面打印编码
        boolean canOpenFlag = operaCommonLogicService.dealComparedAmountIsEqualMethod(billCenterDO);
        logger.info("BillCenterPrintPlugin, ddh:{}, canOpenFlag:{}", ddh, canOpenFlag);
        if (!canOpenFlag) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s中明细项总额和支付项总额不等，不支持自助开票，请手工处理开票！", "OperaDataImpl_16", "imc-sim-service"), ddh);
            throw new KDBizException(errorMsg);
        }


        logger.info("允许打印二维码的功能！");
        logger.info("账单中心打印的原始订单内容:{}", ddh);
        // 推送状态: 1_部分开票
        String pushStatus = billCenterDO.getString("pushstatus");
        // 原发票金额 > 0
        BigDecimal invoiceAmount = billCenterDO.getBigDecimal("invoice_amount");
        // An order already partly invoiced is refused: push status 1, with both the remaining
        // amount and the invoiced amount above zero.
        if ("1".equals(pushStatus)
                && remainAmount.compareTo(BigDecimal.ZERO) > 0
                && invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
            String errorMsg = ResManager.loadKDString("此订单已部分开票，不能够生成小票码！",
                    "OperaDataImpl_17", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // The bill number goes into the URL as the Base64 text of its UTF-8 bytes rather than in
        // plain form.
        ddh = Base64Util.encode(ddh.getBytes(StandardCharsets.UTF_8));
        logger.info("账单中心打印的加密订单内容:{}", ddh);

        String baseUrl;
        try {
            // The configured cloud URL is preferred. Any Throwable while reading it falls back to
            // the client's full context path from the current request.
            baseUrl = (String) (ImcConfigUtil.getValue("bdm_ismc_config_move")
                    .get("bdm_ismc_config_move_cloud_url"));
        } catch (Throwable ignore) {
            baseUrl = RequestContext.get().getClientFullContextPath();
        }
        // An empty URL from either source stops here with an exception.
        if (StringUtils.isEmpty(baseUrl)) {
            String errorMsg = ResManager.loadKDString("打印小票码的前缀地址为空，不允许打印！", "BillCenterPrint_0", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // Everything from the last slash onward is cut, so a base of a/b/c keeps a/b. The system
        // code and the encoded ddh are then appended as query parameters after the fixed
        // businessScene and billSource values.
        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        return String.format("%s?businessScene=5&billSource=billCenter&sysSource=%s&ddh=%s", baseUrl, systemCode, ddh);
    }
}
