/*
 * Pulls one restaurant order from an external point-of-sale system and turns it into a bill center
 * record that can be invoiced. getData checks the request, takes a distributed lock and checks the
 * configured cut-off date. It then uses canned test data, reuses a stored record, or fetches the
 * order over HTTP with an OAuth client-credentials token. Fetched data is logged, parsed, mapped
 * into header, item and payment rows, apportioned against the invoicable payment sum, saved, and
 * formatted into the returned BillVo list, where errors and warnings also travel as entries. The
 * other overrides build a receipt QR link, forward approval callbacks and relay invoice status.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.Base64Util;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.HeroGourmetDepartmentVO;
import kd.imc.sim.billcenter.domain.HeroGourmetErrorVO;
import kd.imc.sim.billcenter.domain.HeroGourmetItemsVO;
import kd.imc.sim.billcenter.domain.HeroGourmetOrderVO;
import kd.imc.sim.billcenter.domain.HeroGourmetPaymentVO;
import kd.imc.sim.billcenter.domain.HeroGourmetServiceChargeVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.billcenter.util.HttpRequestUtil;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.model.billcenter.BillWarnVo;
import kd.imc.sim.common.service.SimClassMappingService;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Hero、Gourmet系统的待申请开票账单数据取值
 */
public class HeroGourmetSysDataImpl implements ExternalSystemsDataService {

    private static final Log logger = LogFactory.getLog(HeroGourmetSysDataImpl.class);

    /**
     * Returns the rows the caller shows for one pull. Failures raised after the lock is held come
     * back as a BillErrorVo entry with failNum 1 rather than as an exception, while a missing
     * parameter or a busy lock still throws. paramContent is a JSON string that must carry
     * checkNumber, location and businessDate, and may carry opKey.
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {


        // Holds real bill rows and BillErrorVo or BillWarnVo entries side by side, so callers tell
        // them apart by their type.
        List<BillVo> applyBillList = new ArrayList<>();

        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");

        logger.info("HeroGourmetSysDataImpl, paramContent:{}, systemCode:{}",paramContent, systemCode);

        // Both values are required before anything else runs. This check sits outside the lock and
        // the catch block, so its exception reaches the caller directly.
        if (StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)) {

            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(),
                    ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }

        //加锁处理
        try (DLock dLock = DLock.create("getHeroGourmetOrderThread", "getHeroGourmetOrderLogic")) {
            // The lock name is fixed, so pulls through this class are serialised across all system
            // codes. When tryLock returns false the call fails with a retry message, and because
            // this throw happens before the inner try, it escapes to the caller rather than
            // becoming an error row.
            if (!dLock.tryLock()) {

                String errorMsg = ResManager.loadKDString("当前正在扫码拉单处理，请稍候重试!", "GalaSysDataImpl_5", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }

            // From here on any exception, including the KDBizException thrown by the helper
            // methods below, is caught and reported as one error entry in applyBillList, and the
            // lock is released in finally.
            try {

                //1、校验当前账单，所归属的渠道，是否在设置允许拉取时间点前的账单，是则提示异常，不允许拉取数据。
                String errorMsg = dealCheckNoPullBillDataMethod(systemCode, paramContent);
                // A non-empty message means the order's business date is on or before the
                // configured limit date for this system, so the pull stops before any remote call.
                if (StringUtils.isNotEmpty(errorMsg)) {

                    throw new KDBizException(errorMsg);
                }

                //2、本地查询账单中心的数据，不存在，走外部接口取值；存在，校验是否已开票，完全开票，不能再次开票。
                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                // The system configuration row supplies the test switch, the base URL and the
                // OAuth client credentials used further down.
                DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
                if (frontSystemObject == null) {

                    String tipMsg = String.format(ResManager.loadKDString("根据系统编码：%1$s，无法匹配到系统配置数据！", "HeroGourmetSysDataImpl_4", "imc-sim-service"), systemCode);
                    // Without a configuration row there is no URL, credentials or test switch to
                    // work with. Inside the try this becomes an error entry, not an exception.
                    throw new KDBizException(tipMsg);
                }

                //云平台与前端的交互服务对象
                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

                //判断是否属于测试平台
                String client_enc_key = frontSystemObject.getString("client_enc_key");
                // Computed before branching, so a request missing checkNumber, location or
                // businessDate fails with the invalid-parameter message before any token or data
                // request. The value is the composite key used for the bill center lookup and the
                // interface log.
                String billNoParam = getBillNoParamMethod(paramContent);

                boolean flag = false;
                if (StringUtils.isNotEmpty(client_enc_key)) {

                    // Boolean.parseBoolean treats only a case-insensitive "true" as true, so any
                    // other non-empty value keeps the production path.
                    flag = Boolean.parseBoolean(client_enc_key);
                }
                // The test path neither requests a token nor checks the stored record's invoice or
                // push status. It rebuilds the record from the canned order, updating an existing
                // one with the same bill number and system code.
                if (flag) {

                    //测试平台，获取静态数据，数据库创建账单中心数据。
                    String result = getTestDemo();
                    dealCommonLogicMethod(systemCode, billNoParam, paramContent, result, applyBillList);

                    return applyBillList;
                }

                //正常生产，再去调用接口，获取access_token授权码
                String accessToken = getAccessTokenMethod(frontSystemObject);
                logger.info("返回的access_token授权码是否为空:{}", StringUtils.isEmpty(accessToken));

                // The token is requested before the local lookup, so a production pull calls the
                // token endpoint even when the stored record ends up being reused.
                if (StringUtils.isEmpty(accessToken)) {

                    throw new KDBizException(ResManager.loadKDString("获取Hero、Gourmet系统的access_token授权码为空！", "HeroGourmetSysDataImpl_0", "imc-sim-service"));
                }

                // Looks up the stored bill center record by billno for this system code. Null
                // means the order has not been pulled before, so it is fetched and created.
                DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNoParam, systemCode);
                if (dynamicObject == null) {

                    //账单中心的数据不存在，走接口取值。
                    String result = doGetDataService(frontSystemObject, paramContent, accessToken);
                    dealCommonLogicMethod(systemCode, billNoParam, paramContent, result, applyBillList);
                    return applyBillList;
                }

                //账单中心的数据存在，判断是否已完全开票。
                String billno = dynamicObject.getString("billno");
                // billno, invoice_status and pushstatus of the stored record decide below whether
                // to reject the pull, reuse the stored data or fetch again.
                String invoice_status = dynamicObject.getString("invoice_status");
                String push_status = dynamicObject.getString("pushstatus");
                logger.info("HeroGourmetSysDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态:{}", billno, invoice_status, push_status);

                // Invoice status is checked before push status. Values 1 and 5 give the
                // already-invoiced error and 2 gives the partial-invoice error, and in those cases
                // nothing is fetched or reformatted.
                if ("1".equals(invoice_status) || "5".equals(invoice_status)) {

                    BillErrorVo billErrorVo = new BillErrorVo();
                    String tipMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，已经完成开票操作！", "HeroGourmetSysDataImpl_2", "imc-sim-service"), billNoParam);
                    billErrorVo.setErrorMsg(tipMsg);
                    billErrorVo.setFailNum(1);
                    applyBillList.add(billErrorVo);
                } else if ("2".equals(invoice_status)) {

                    BillErrorVo billErrorVo = new BillErrorVo();
                    String tipMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!", "HeroGourmetSysDataImpl_3", "imc-sim-service");
                    billErrorVo.setErrorMsg(tipMsg);
                    billErrorVo.setFailNum(1);
                    applyBillList.add(billErrorVo);
                } else if ("1".equals(push_status) || "2".equals(push_status)) {

                    //下推、下推中的账单，直接使用账单中心已保存的数据，不需要重新拉取前端系统的数据
                    billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);

                    //判断记录条数，大于30条，则需要提示警告
                    billCenterInvoiceCommonService.dealCheckMoreThan30Method(applyBillList);

                    //判断发票金额为0的情况，提示警告或错误
                    dealAmountIsNullMethod(dynamicObject, paramContent, billno, applyBillList);
                } else if ("-1".equals(push_status)) {

                    //未下推的账单，需要重新拉取前端系统的数据。
                    String result = doGetDataService(frontSystemObject, paramContent, accessToken);
                    // Only push status -1 triggers a fresh fetch, which overwrites the stored
                    // header, item and payment rows. A push status outside -1, 1 and 2 matches no
                    // branch, and the method returns an empty list.
                    dealCommonLogicMethod(systemCode, billNoParam, paramContent, result, applyBillList);
                }
            } catch (Exception e) {

                //异常处理，需记录显示在前端
                String errorMsg = e.getMessage();
                // Exceptions from remote calls, JSON parsing and configuration lookups all end
                // here. The caller sees them as an error row, and the lock is still released
                // below.
                logger.error("获取Hero、Gourmet系统的待申请开票数据，出现异常:{}", errorMsg);

                //显示异常信息
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setErrorMsg(errorMsg);
                billErrorVo.setFailNum(1);
                applyBillList.add(billErrorVo);
            } finally {
                // Runs on every exit from the inner try, including the early returns on the test
                // and fresh-fetch paths. The surrounding try-with-resources then closes the lock
                // object.
                dLock.unlock();
            }
        }

        // Reached after the status branches. The test and fresh-fetch paths return earlier, inside
        // the lock block.
        return applyBillList;
    }

    /**
     * Shared tail of every path that has a raw order result. The raw response is logged first, so
     * it is kept even if parsing or mapping throws later. The record is then built and saved and
     * its tax flag applied, and the more-than-30 warning check runs only when
     * dealCheckAppOpKeyMethod accepts the request.
     */
    private void dealCommonLogicMethod(String systemCode, String billNoParam, String paramContent, String result, List<BillVo> applyBillList) {

        //1、保存log表数据
        dealSaveInterfaceLogDataByType(systemCode, "1", billNoParam, paramContent, result);

        //2、生成账单中心数据
        dealCreateBillCenterDataMethod(result, systemCode, paramContent, applyBillList);

        //3、更新对应经营订单含税标志为已转换状态
        dealUpdateIncludeTaxMethod(systemCode, paramContent);

        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        boolean flag = billCenterInvoiceCommonService.dealCheckAppOpKeyMethod(paramContent);
        if (flag) {

            //判断记录条数，大于30条，则需要提示警告
            billCenterInvoiceCommonService.dealCheckMoreThan30Method(applyBillList);
        }
    }

    /**
     * 更新对应经营订单含税标志为已转换状态
     * @param systemCode
     * @param paramContent
     */
    private void dealUpdateIncludeTaxMethod(String systemCode, String paramContent) {

        // Derives the same composite bill number used when saving, so the lookup finds the record
        // that dealCreateBillCenterDataMethod has just written; if none is found nothing changes.
        // The header step already sets hsbz to 1, so for a freshly saved record this writes the
        // same value again through a separate update.
        String billNo = getBillNoParamMethod(paramContent);

        logger.info("dealUpdateIncludeTaxMethod, billNo:{}, systemSource:{}", billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemCode);
        DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
        if (dynamicObject != null) {

            dynamicObject.set("hsbz", "1");
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 校验该账单是否需要拉取
     *
     * @param systemCode 系统编码
     */
    private String dealCheckNoPullBillDataMethod(String systemCode, String paramContent) {

        //根据渠道编码，查询对应的上拉日期。
        QFilter qFilter = new QFilter("number", "=", systemCode);
        new SimClassMappingService();
        // The configuration row is matched by number equal to the system code. A missing row or an
        // empty limit_date means no cut-off applies and null is returned.
        DynamicObject simClassMappingCfg = SimClassMappingService.getInterfaceByCondition(qFilter);
        if (simClassMappingCfg != null) {

            Date limitDate = simClassMappingCfg.getDate("limit_date");
            if (limitDate == null) {

                return null;
            }

            //账单日期与上拉日期对比，不晚于上拉日期则提示异常信息，否则表示可以上拉数据
            String businessDate = getBusinessDateMethod(paramContent);
            Date business_date = DateUtils.stringToDate(businessDate);
            logger.info("HeroGourmetSysDataImpl, limitDate:{}, business_date:{}", limitDate, business_date);
            // The comparison is inclusive: a business date equal to the limit date gives compareTo
            // 0 and the pull is refused, so only strictly later business dates pass.
            if (business_date.compareTo(limitDate) <= 0) {

                String errorMsg = String.format(ResManager.loadKDString("当前日期:%1$s前的，为避免重复开票，不允许拉取数据！", "HeroGourmetSysDataImpl_1", "imc-sim-service"), DateUtils.format(limitDate));
                return errorMsg;
            }
        }

        return null;
    }

    /**
     * 根据参数特征值，获取对应的账单编码信息
     *
     * @param paramContent 前端发起拉单，传递的参数内容
     * @return
     */
    private String getBillNoParamMethod(String paramContent) {

        // Parsing runs on every call. Text that is not valid JSON makes fastjson throw, and
        // getData turns that into an error row.
        JSONObject paramObject = JSONObject.parseObject(paramContent);

        //checkNumber【订单编号】 + location【营业点编码】 + businessDate【营业日期】
        String checkNumber = paramObject.getString("checkNumber");
        String location = paramObject.getString("location");
        String businessDate = paramObject.getString("businessDate");

        String errorMsg = ResManager.loadKDString("请求参数不合法！", "HeroGourmetSysDataImpl_5", "imc-sim-service");
        // Empty values and the literal texts null and NULL all count as missing, so a parameter
        // sent as either of those two spellings is rejected like an absent one. Other spellings
        // such as Null pass.
        if (StringUtils.isEmpty(checkNumber) || StringUtils.isEmpty(location) || StringUtils.isEmpty(businessDate)) {

            throw new KDBizException(errorMsg);
        }

        if ("null".equals(checkNumber) || "null".equals(location) || "null".equals(businessDate)) {

            throw new KDBizException(errorMsg);
        }

        if ("NULL".equals(checkNumber) || "NULL".equals(location) || "NULL".equals(businessDate)) {

            throw new KDBizException(errorMsg);
        }

        // Example: checkNumber 993179 and location A1 with business date D give 993179_A1_D. This
        // string is the bill center billno, the interface log key and the key later used for
        // status updates and QR links.
        String billNo = checkNumber + "_" + location + "_" + businessDate;
        logger.info("getBillNoParamMethod, billNo:{}", billNo);

        return billNo;
    }


    /**
     * 根据参数特征值，获取对应的营业点编码
     *
     * @param paramContent 前端发起拉单，传递的参数内容
     * @return
     */
    private String getLocationParamMethod(String paramContent) {

        //location【营业点编码】
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        // Does no validation and returns null when the key is absent. Inside
        // dealCreateBillCenterDataMethod the value has already passed getBillNoParamMethod for the
        // same paramContent.
        String location = paramObject.getString("location");
        return location;
    }

    /**
     * 根据参数特征值，获取对应的营业日期
     *
     * @param paramContent 前端发起拉单，传递的参数内容
     * @return
     */
    private String getBusinessDateMethod(String paramContent) {

        //businessDate【营业日期】
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        // Returns the raw text. Its format must suit DateUtils.stringToDate on its own and, once a
        // time is appended in the header step, the explicit yyyy-MM-dd HH:mm:ss pattern.
        String businessDate = paramObject.getString("businessDate");
        return businessDate;
    }

    /**
     * 根据账单查询基础数据内容，创建账单中心数据
     *
     * @param result      返回结果信息
     * @param systemCode  系统编码
     * @param paramContent 前端输入参数内容
     * @param applyBillList 待申请开票账单集合
     */
    private void dealCreateBillCenterDataMethod(String result, String systemCode, String paramContent, List<BillVo> applyBillList) {

        // Parsing comes first, so an empty, unparsable or error response throws before any record
        // is loaded or changed.
        HeroGourmetOrderVO heroGourmetOrderVO = getHeroGourmetOrderVoMethod(result);
        //判断数据库是否已经保存，存在更新，否则新增
        boolean flag = false;

        //checkNumber【订单编号】 + location【营业点编码】 + businessDate【营业日期】
        String billNo = getBillNoParamMethod(paramContent);

        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        logger.info("dealCreateBillCenterDataMethod, billNo:{}, systemSource:{}", billNo, systemCode);
        QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemCode);
        DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
        // An existing record with the same billno and system code is reused and overwritten, which
        // keeps one bill center record per order. flag only records which case occurred, for the
        // log.
        if (dynamicObject == null) {

            dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
        } else {

            flag = true;
        }

        // The steps below depend on their order. The amount totals read the item and payment rows
        // built just before them, the zero-amount flag reads the invoicable amount those totals
        // set, and the save comes last, so a throw in any step leaves this pull unsaved.
        logger.info("dealCreateBillCenterDataMethod, HeroGourmetSysDataImpl, flag:{}", flag);

        //处理拉取的单据表头信息
        dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemCode, paramContent, heroGourmetOrderVO);

        //处理拉取的单据表体商品明细信息
        dealCreateBillItemDataMethod(dynamicObject, paramContent, systemCode, heroGourmetOrderVO);

        //处理拉取的单据支付明细信息
        dealCreateBillPayDataMethod(dynamicObject, heroGourmetOrderVO, systemCode);

        //统计当前账单的各种金额信息
        dealCountBillAmountMethod(dynamicObject);

        //标记金额为0，订单不允许开票
        billCenterInvoiceCommonService.dealSetNoCanOpenInvoiceMethod(dynamicObject);

        //保存数据到数据库中
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        // Formatting happens after the save, so the returned rows show the persisted amounts. When
        // applyBillList is null the record is saved without producing output.
        if (applyBillList != null) {

            billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);

            //判断发票金额为0的情况
            dealAmountIsNullMethod(dynamicObject, paramContent, billNo, applyBillList);
        }
    }

    /**
     * 可开票金额为0时：
     * 参数opKey=="PC"，提示告警信息，弹出显示，但是可以继续。
     * opKey！="PC"，提示异常信息，弹出显示，并且不能继续。
     * @param dynamicObject 账单中心数据
     * @param paramContent 前端输入参数内容
     * @param billNo 原始订单编号
     * @param applyBillList 待申请开票账单集合
     */
    private void dealAmountIsNullMethod(DynamicObject dynamicObject, String paramContent, String billNo, List<BillVo> applyBillList) {

        // A null invoicable_amount is treated the same as zero. Any non-zero value, positive or
        // negative, adds nothing to the list.
        BigDecimal invoicable_amount = dynamicObject.getBigDecimal("invoicable_amount");
        logger.info("dealAmountIsNullMethod, billNo:{},invoicable_amount:{}", billNo, invoicable_amount);

        boolean amountIsNull = false;
        if (invoicable_amount == null || invoicable_amount.compareTo(BigDecimal.ZERO) == 0) {

            amountIsNull = true;
        }

        // With opKey PC the zero amount becomes a BillWarnVo with warnNum 1. Any other opKey,
        // including none, produces a BillErrorVo with failNum 1 carrying the same message.
        boolean opKey = dealCheckOpKeyMethod(paramContent);
        if (opKey) {

            if (amountIsNull) {

                //操作类型为PC,则前端进行单据转换，是告警信息
                BillWarnVo billErrorVo = new BillWarnVo();
                String warnMsg = ResManager.loadKDString("当前订单可开票的金额为0！", "HeroGourmetSysDataImpl_6", "imc-sim-service");
                billErrorVo.setWarnMsg(warnMsg);
                billErrorVo.setWarnNum(1);
                applyBillList.add(billErrorVo);
            }

        } else {

            if (amountIsNull) {

                BillErrorVo billErrorVo = new BillErrorVo();
                String tipMsg = ResManager.loadKDString("当前订单可开票的金额为0！", "HeroGourmetSysDataImpl_6", "imc-sim-service");
                billErrorVo.setErrorMsg(tipMsg);
                billErrorVo.setFailNum(1);
                applyBillList.add(billErrorVo);
            }
        }
    }

    /**
     * 判断操作类型是否为PC
     * @param paramContent 前端输入参数内容
     * @return true-opKey为PC；反之为false
     */
    private boolean dealCheckOpKeyMethod(String paramContent) {

        // A missing opKey yields null and the equals check returns false, so only an exact,
        // case-sensitive PC counts.
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String opKey = jsonObject.getString("opKey");
        return "PC".equals(opKey);
    }

    /**
     * 校验账单中心商品明细区元数据是否存在
     */
    private void dealCreateBillChargeDataMethod(DynamicObject dynamicObject, String paramContent, String systemCode, HeroGourmetOrderVO heroGourmetOrderVO) {

        logger.info("dealCreateBillChargeDataMethod, paramContent:{}", paramContent);
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if (dynamicObjectCollection == null) {

            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！", "HeroGourmetSysDataImpl_7", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
    }

    /**
     * 处理账单各种金额的统计处理
     * @param dynamicObject 账单中心数据
     */
    private void dealCountBillAmountMethod(DynamicObject dynamicObject) {

        // totalAmount and canItemAmount come from the same method: the sum of product_amount over
        // rows whose invoicable_switch is 1. Each item's share below is therefore its fraction of
        // the invoicable item total.
        BigDecimal totalAmount = dealCountCanItemAmountMethod(dynamicObject);
        BigDecimal canPayAmount = dealCountCanPayAmountMethod(dynamicObject);
        BigDecimal canItemAmount = dealCountCanItemAmountMethod(dynamicObject);
        // The amount to apportion is the smaller of the invoicable payment sum and the invoicable
        // item sum. Example: invoicable payments of 400.00 against invoicable items of 446.00 give
        // 400.00 and the items are scaled down; with payments at 446.00 the result equals the item
        // total and no scaling is needed.
        BigDecimal canShareAmount = dealComparedAmountMethod(canPayAmount, canItemAmount);

        logger.info("dealCountBillAmountMethod, totalAmount:{}, canPayAmount:{}, canItemAmount:{}, canShareAmount:{}", totalAmount, canPayAmount, canItemAmount, canShareAmount);

        //设置可开票金额、剩余可开票金额
        dealUpdateOpenInvoiceAmount(dynamicObject, canShareAmount);

        // With nothing to share, the items keep the zero avg_amount set when they were built, and
        // invoicable_amount and remain_amount have just been set to zero.
        if (canShareAmount.compareTo(BigDecimal.ZERO) == 0) {

            logger.error("不满足金额分摊的处理，可开票金额为0！");
            return;
        }

        // When the payments cover all invoicable items, each row's avg_amount becomes its full
        // product_amount. unpushamount and tax_amount keep the values set when the item was
        // created.
        if (canShareAmount.compareTo(canItemAmount) == 0) {

            logger.error("可开票金额与可明细项金额相等，不用分摊处理！");
            dealSetAvgAmountMethod(dynamicObject);
        } else {

            //处理商品金额的分摊计算

            //待分摊的商品明细存储信息，最后一个商品专门计算金额
            List<DynamicObject> itemObjectList = new ArrayList<>();

            DynamicObjectCollection billItemCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
            for (DynamicObject billItemObject : billItemCollection) {

                BigDecimal productAmount = billItemObject.getBigDecimal("product_amount");
                String invoicable_switch = billItemObject.getString("invoicable_switch");
                // Rows switched off for invoicing, or with a null or zero amount, keep their zero
                // avg_amount and stay out of the tail-difference list. The last row adjusted there
                // is therefore the last shareable row.
                if ("0".equals(invoicable_switch) || productAmount == null || productAmount.compareTo(BigDecimal.ZERO) == 0) {

                    //不使用于分摊计算逻辑。
                    continue;
                }

                String productCode = billItemObject.getString("product_code");

                //当前的规则上要保留两位小数点的情况。
                BigDecimal avgAmount = countShareAmountMethod(totalAmount, canShareAmount, productAmount);
                logger.info("dealCountBillAmountMethod, productCode:{}, productAmount:{}, avgAmount:{}", productCode, productAmount, avgAmount);
                // The rounded share replaces both avg_amount and unpushamount, so the amount later
                // pushed for this row is the apportioned one, not the raw product amount.
                billItemObject.set("avg_amount", avgAmount);
                billItemObject.set("unpushamount", avgAmount);

                BigDecimal taxRate = billItemObject.getBigDecimal("tax_rate");
                // Tax is recomputed from the shared amount with the row's tax_rate, which
                // dealHeroGourmetDimensionMethod filled when the row was built. The call has the
                // same form as the one used at item creation.
                BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(avgAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
                billItemObject.set("tax_amount", taxAmount);
                billItemObject.set("unpushtax", taxAmount);
                // Only rows that received a share are collected, in item order, so the last one
                // can absorb the rounding remainder.
                itemObjectList.add(billItemObject);
            }

            //处理尾差金额
            dealTailDifferenceAmountMethod(itemObjectList, canShareAmount);
        }
    }

    /**
     * 统计商品明细的总金额
     * @param dynamicObject 账单中心数据
     */
    private BigDecimal dealCountTotalAmountMethod(DynamicObject dynamicObject) {

        // Sums product_amount over every item row regardless of invoicable_switch.
        // dealCountCanItemAmountMethod, by contrast, counts only rows switched on.
        BigDecimal totalAmount = new BigDecimal("0.00");
        DynamicObjectCollection itemDataCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        for (DynamicObject itemDataObject : itemDataCollection) {

            BigDecimal product_amount = itemDataObject.getBigDecimal("product_amount");
            totalAmount = totalAmount.add(product_amount);
        }
        return totalAmount;
    }

    /**
     * 比较可开票金额，与可明细项的金额对比，取小的值。
     *
     * @param canPayAmount  可开票金额
     * @param canItemAmount 可明细项金额
     */
    private BigDecimal dealComparedAmountMethod(BigDecimal canPayAmount, BigDecimal canItemAmount) {

        BigDecimal canShareAmount;
        // Ties go to canItemAmount. The two values are equal in that case, and
        // dealCountBillAmountMethod relies on equality with canItemAmount to skip apportioning.
        if (canPayAmount.compareTo(canItemAmount) >= 0) {

            canShareAmount = canItemAmount;
        } else {

            canShareAmount = canPayAmount;
        }

        return canShareAmount;
    }

    /**
     * 处理可开票明细的总金额
     * @param dynamicObject 账单中心数据
     * @return 可开票明细的总金额
     */
    private BigDecimal dealCountCanItemAmountMethod(DynamicObject dynamicObject) {

        // Only the exact text 1 counts; rows with 0 or no switch are left out. The dimension step
        // sets the switch from the goods record, and zero-amount rows are then forced to 0.
        // Example: the canned order's two 223.00 items, both switched on, give 446.00.
        BigDecimal canItemAmount = new BigDecimal("0.00");
        DynamicObjectCollection itemDataCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        for (DynamicObject itemDataObject : itemDataCollection) {

            //商品明细是否可开票 0:不可开票; 1:可开票
            String invoicable_switch = itemDataObject.getString("invoicable_switch");
            BigDecimal product_amount = itemDataObject.getBigDecimal("product_amount");
            if ("1".equals(invoicable_switch)) {
                canItemAmount = canItemAmount.add(product_amount);
            }
        }
        return canItemAmount;
    }

    /**
     * 处理可以支付金额处理
     *
     * @param dynamicObject 账单中心数据
     */
    private BigDecimal dealCountCanPayAmountMethod(DynamicObject dynamicObject) {

        // Only payment rows whose is_invoiced is exactly 1 count, and that flag comes from the
        // payment-method configuration read in dealCreateBillPayDataMethod. Example: a single
        // 446.00 payment whose method is configured as invoicable gives 446.00; configured
        // otherwise, it gives 0.00.
        BigDecimal canPayAmount = new BigDecimal("0.00");
        DynamicObjectCollection payDataCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        for (DynamicObject payDataObject : payDataCollection) {

            //是否可开票 0:不可开票; 1:可开票
            String is_invoiced = payDataObject.getString("is_invoiced");
            BigDecimal pay_amount = payDataObject.getBigDecimal("pay_amount");
            if ("1".equals(is_invoiced)) {

                canPayAmount = canPayAmount.add(pay_amount);
            }
        }

        return canPayAmount;
    }

    /**
     * 设置可开票金额、剩余可开票金额
     *
     * @param dynamicObject 账单中心数据
     * @param canShareAmount 可分摊金额
     */
    private void dealUpdateOpenInvoiceAmount(DynamicObject dynamicObject, BigDecimal canShareAmount) {

        // Both fields start at the apportionable amount, overwriting the payment total the header
        // step stored in them. total_amount keeps that payment total.
        dynamicObject.set("invoicable_amount", canShareAmount);
        dynamicObject.set("remain_amount", canShareAmount);
    }

    /**
     * 分摊金额赋值处理，可开票金额与明细项金额相等的情况
     *
     * @param dynamicObject 账单中心数据
     */
    private void dealSetAvgAmountMethod(DynamicObject dynamicObject) {

        // Copies product_amount into avg_amount for every row, including rows switched off for
        // invoicing, whose avg_amount would otherwise stay zero.
        DynamicObjectCollection billItemCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        for (DynamicObject billItemObject : billItemCollection) {

            BigDecimal productAmount = billItemObject.getBigDecimal("product_amount");
            billItemObject.set("avg_amount", productAmount);
        }
    }

    /**
     * 多个商品分摊，处理最后一个商品的金额尾差问题
     *
     * @param itemObjectList  待分摊的商品明细存储信息，最后一个商品专门计算金额
     * @param disTotalAmount  实际可分摊的总金额
     */
    private void dealTailDifferenceAmountMethod(List<DynamicObject> itemObjectList, BigDecimal disTotalAmount) {

        BigDecimal lastBillAmount;
        BigDecimal sumAmount = new BigDecimal("0.00");
        // Sums the already rounded shares of all rows but the last. The last row's share is then
        // forced to the remainder, so the shares add up exactly to disTotalAmount.
        for (int i = 0; i < itemObjectList.size() - 1; i++) {

            DynamicObject dynamicObject = itemObjectList.get(i);
            BigDecimal openInvoiceAmount = dynamicObject.getBigDecimal("avg_amount");
            sumAmount = sumAmount.add(openInvoiceAmount);
        }

        lastBillAmount = itemObjectList.get(itemObjectList.size() - 1).getBigDecimal("avg_amount");
        BigDecimal disAmount = disTotalAmount.subtract(sumAmount);
        logger.info("dealShareItemOpenAmountMethod, lastBillAmount:{}, disAmount:{}", lastBillAmount, disAmount);

        //当两个金额值不一致，则需要特殊处理尾差金额
        if (lastBillAmount.compareTo(disAmount) != 0) {

            // Example: three rows of 100.00 sharing 200.00 each round to 66.67. The first two
            // total 133.34, so disAmount is 66.66 and the last row drops from 66.67 to 66.66, with
            // its tax and unpushed tax recomputed to match.
            DynamicObject lastBillObject = itemObjectList.get(itemObjectList.size() - 1);
            lastBillObject.set("avg_amount", disAmount);
            lastBillObject.set("unpushamount", disAmount);

            BigDecimal taxRate = lastBillObject.getBigDecimal("tax_rate");
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(disAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
            lastBillObject.set("tax_amount", taxAmount);
            lastBillObject.set("unpushtax", taxAmount);
        }
    }


    /**
     * 处理当前商品的分摊到账单后的金额
     * @param billTotalAmount 账单总金额
     * @param canShareAmount 可分摊的总金额
     * @param productAmount 商品明细金额
     * @return
     */
    private BigDecimal countShareAmountMethod(BigDecimal billTotalAmount, BigDecimal canShareAmount, BigDecimal productAmount) {

        logger.info("countShareAmountMethod, productAmount:{}, billTotalAmount:{}, canShareAmount:{}", productAmount, billTotalAmount, canShareAmount);
        //当前的规则上要保留两位小数点的情况。
        double product_amount = productAmount.doubleValue();
        double bill_total_amount = billTotalAmount.doubleValue();
        double can_share_amount = canShareAmount.doubleValue();
        // Example: a 100.00 item in an invoicable item total of 300.00, with 200.00 to share,
        // gives 100 / 300 * 200 = 66.666..., which becomes 66.67 after rounding. The division and
        // multiplication run in double, and rounding to two places half up happens only at the
        // end.
        double avg_amount = product_amount / bill_total_amount * can_share_amount;

        BigDecimal avgAmount = BigDecimal.valueOf(avg_amount).setScale(2, BigDecimal.ROUND_HALF_UP);
        return avgAmount;
    }

    /**
     * 根据账单查询基础数据内容，创建账单中心支付信息
     * @param dynamicObject 账单中心数据
     * @param heroGourmetOrderVO 原始账单数据
     * @param systemCode  系统编码
     */
    private void dealCreateBillPayDataMethod(DynamicObject dynamicObject, HeroGourmetOrderVO heroGourmetOrderVO, String systemCode) {

        // Existing payment rows are cleared and rebuilt from the fetched payments, so a re-pull
        // replaces the rows rather than appending to them.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        if (dynamicObjectCollection == null) {

            String errorMsg = ResManager.loadKDString("当前账单中心支付明细区元数据不存在！", "HeroGourmetSysDataImpl_9", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        //默认清除支付信息的集合
        if (dynamicObjectCollection.size() > 0) {
            dynamicObjectCollection.clear();
        }

        //云平台与前端的交互服务对象
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        List<HeroGourmetPaymentVO> payments = heroGourmetOrderVO.getPayments();
        // Each fetched payment gets one row, in response order. pay_amount is stored from the
        // response's amount text.
        for (HeroGourmetPaymentVO heroGourmetPaymentVO : payments) {

            DynamicObject payObject = dynamicObjectCollection.addNew();

            //收款方式对应的编码
            String paymentMethod = heroGourmetPaymentVO.getCode();
            payObject.set("pay_code", paymentMethod);

            //付款金额
            payObject.set("pay_amount", heroGourmetPaymentVO.getAmount());

            //收款方式的名称
            payObject.set("pay_name", heroGourmetPaymentVO.getName());

            //根据支付方式配置信息表，获取支付方式描述、是否开票字段
            DynamicObject paymentObject = billCenterInvoiceCommonService.getPaymentObjectMethod(paymentMethod, null, systemCode);
            if (paymentObject != null) {

                payObject.set("pay_desc", paymentObject.getString("name"));
                String is_invoiced = paymentObject.getString("invoicable");
                if (StringUtils.isEmpty(is_invoiced)) {

                    String errorMsg = String.format(ResManager.loadKDString("当前支付编码：%1$s，对应的支付方式是否开票字段属性为空！", "HeroGourmetSysDataImpl_10", "imc-sim-service"), paymentMethod);
                    throw new KDBizException(errorMsg);
                }

                payObject.set("is_invoiced", is_invoiced);
            } else {

                String errorMsg = String.format(ResManager.loadKDString("当前支付编码：%1$s，未匹配到支付方式配置数据！", "HeroGourmetSysDataImpl_11", "imc-sim-service"), paymentMethod);
                throw new KDBizException(errorMsg);
            }
        }
    }

    /**
     * 根据账单查询基础数据内容，创建账单中心商品明细
     * @param dynamicObject 账单中心数据
     * @param paramContent 前端输入参数内容
     * @param systemCode  系统编码
     * @param heroGourmetOrderVO 原始账单数据
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, String paramContent, String systemCode, HeroGourmetOrderVO heroGourmetOrderVO) {

        logger.info("dealCreateBillItemDataMethod, paramContent:{}", paramContent);
        // Item rows are cleared and rebuilt on each call. Ordinary items are numbered from 1 and
        // service charges continue the numbering, so both kinds share one collection.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if (dynamicObjectCollection == null) {

            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！", "HeroGourmetSysDataImpl_12", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        //默认清除商品明细的集合
        if (dynamicObjectCollection.size() > 0) {
            dynamicObjectCollection.clear();
        }

        List<HeroGourmetItemsVO> items = heroGourmetOrderVO.getItems();

        //表体序号，默认从1开始
        int row = 1;

        //云平台与前端的交互服务对象
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        for (HeroGourmetItemsVO heroGourmetItemsVO : items) {

            // product_id holds the 1-based row number of the line, not a goods key.
            DynamicObject itemObject = dynamicObjectCollection.addNew();
            itemObject.set("product_id", row);

            //商品名称
            itemObject.set("product_name", heroGourmetItemsVO.getName());

            //使用产品大类，这里直接存储为产品大类+营业点。
            HeroGourmetDepartmentVO departmentObject = heroGourmetItemsVO.getDepartment();
            // A missing department aborts the pull, because the product code is built from the
            // department code.
            if (departmentObject == null) {

                String errorMsg = ResManager.loadKDString("产品大类对象为空！", "HeroGourmetSysDataImpl_13", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }

            String sourceOrgCode = getLocationParamMethod(paramContent);

            //商品编码 = 【产品大类】-【营业点编码】
            String productType = departmentObject.getCode();
            // Example: department code 01 at location A1 gives 01-A1. An enabled goods record with
            // that number must exist for the mapped organisation, or
            // dealHeroGourmetDimensionMethod throws.
            String productCode = productType + "-" + sourceOrgCode;
            itemObject.set("product_code", productCode);

            //商品类型同样使用 【产品大类】-【营业点编码】
            itemObject.set("product_type", productCode);

            //商品数量
            String quantity = heroGourmetItemsVO.getQty();
            BigDecimal productNum;
            if (StringUtils.isEmpty(quantity)) {

                productNum = BigDecimal.ZERO;
            } else {

                productNum = new BigDecimal(quantity);
            }
            itemObject.set("product_quantity", productNum);

            //商品总金额
            String total = heroGourmetItemsVO.getTotal();

            BigDecimal productAmount;
            if (StringUtils.isEmpty(total)) {

                productAmount = BigDecimal.ZERO;
            } else {

                productAmount = new BigDecimal(total);
            }
            itemObject.set("product_amount", productAmount);

            //单个商品金额
            String unitPrice = heroGourmetItemsVO.getUnitPrice();

            BigDecimal price;
            if (StringUtils.isEmpty(unitPrice)) {

                // Without a unit price, the price is total divided by qty to two places, rounded
                // half up. Example: total 223.00 with qty 2 gives 111.50.
                price = new BigDecimal(productAmount.toString()).divide(new BigDecimal(quantity), 2, BigDecimal.ROUND_HALF_UP);
            } else {

                price = new BigDecimal(unitPrice);
            }
            itemObject.set("product_price", price);

            //商品分摊金额
            itemObject.set("avg_amount", BigDecimal.ZERO);

            //处理组织结构
            logger.info("dealCreateBillItemDataMethod, systemCode:{}, sourceOrgCode:{}", systemCode, sourceOrgCode);
            QFilter qFilter = new QFilter("system_code", "=", systemCode).and("number", "=", sourceOrgCode);
            // The organisation is matched by system code and location number, and the lookup is
            // repeated for each row. An unmatched location aborts the pull here, although the
            // header step accepts it.
            DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(qFilter);
            if (orgObject == null) {

                String errorMsg = String.format(ResManager.loadKDString("当前酒餐代码：%1$s，未匹配到相关的发票云组织数据！", "HeroGourmetSysDataImpl_8", "imc-sim-service"), sourceOrgCode);
                throw new KDBizException(errorMsg);
            }

            logger.info("dealCreateBillItemDataMethod, 匹配到的组织对象是:{}", orgObject);
            // The dimension step below overwrites orgid with a plain id, which is the goods
            // record's sale_org when its sale_flag is 1.
            itemObject.set("orgid", orgObject);

            //商品明细的其他字段维度处理
            dealHeroGourmetDimensionMethod(productCode, orgObject, itemObject);

            //商品明细的税额，根据金额和税率计算得到
            BigDecimal taxRate = itemObject.getBigDecimal("tax_rate");
            // Must follow the dimension step, which is where tax_rate is filled. The tax is
            // computed on the full product amount and is recomputed later only if the row's amount
            // is apportioned.
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
            itemObject.set("tax_amount", taxAmount);

            //成交时间
            String consumeTime = getBusinessDateMethod(paramContent) + "\u0020" + heroGourmetOrderVO.getCloseTime();
            // consume_time joins the request's business date and the order's close time with a
            // space, so all rows of one order get the same timestamp.
            itemObject.set("consume_time", DateUtils.stringToDate(consumeTime));

            //房间号码
            itemObject.set("folio_no", null);
            //套餐类型
            itemObject.set("tc_group", null);

            //商户子订单编号，取营业点编码
            itemObject.set("sub_order_no", sourceOrgCode);

            //未下推金额、税额、数量
            itemObject.set("unpushamount", productAmount);
            itemObject.set("unpushtax", taxAmount);
            itemObject.set("unpushnum", quantity);

            //行明细下推状态为未下推
            itemObject.set("rowpushstatus", "-1");

            //金额为0的情况，不能开票
            if (productAmount.compareTo(BigDecimal.ZERO) == 0) {
                // A zero-amount row is switched off for invoicing and marked with row push status
                // 1, overriding both the -1 set just above and the switch taken from the goods
                // record.
                itemObject.set("invoicable_switch", "0");
                itemObject.set("rowpushstatus", "1");
            }

            //开票方式根据产品和销售组织来匹配对应的按项数据。
            dealSetItemOpenInvoiceTypeMethod(itemObject, systemCode, productCode, orgObject.getLong("id"));

            //申请单号默认为系统编号
            itemObject.set("apply_no", systemCode);

            row++;
        }

        logger.info("执行中Hero、Gourmet消费明细集合大小是:{}", dynamicObjectCollection.size());

        //将明细和Charge处理整合在一个集合内，区别来自于拉取的参数不一样。

        //表体序号，接着商品明细继续编号
        row = dynamicObjectCollection.size() + 1;

        //将Charge参数的值取出来放到集合内
        List<HeroGourmetServiceChargeVO> serviceChargeList = heroGourmetOrderVO.getServiceCharge();
        // Service charges become item rows with quantity 1, named by their code, and otherwise go
        // through the same organisation, goods and tax lookups as ordinary items. Example: the
        // canned order has two items and two charges, so the charges get product_id 3 and 4, and
        // their 0.00 amounts switch them off.
        for (HeroGourmetServiceChargeVO serviceChargeVO : serviceChargeList) {

            DynamicObject itemObject = dynamicObjectCollection.addNew();
            itemObject.set("product_id", row);

            //商品名称
            itemObject.set("product_name", serviceChargeVO.getCode());

            String sourceOrgCode = getLocationParamMethod(paramContent);

            //商品编码 = 【服务费编码】-【营业点编码】
            String productCode = serviceChargeVO.getCode() + "-"  + sourceOrgCode;
            itemObject.set("product_code", productCode);

            //商品类型同样使用 【服务费编码】-【营业点编码】
            itemObject.set("product_type", productCode);

            //商品数量，取默认值为1
            BigDecimal productNum = BigDecimal.ONE;
            itemObject.set("product_quantity", productNum);

            //商品总金额
            String total = serviceChargeVO.getAmount();

            BigDecimal productAmount;
            if (StringUtils.isEmpty(total)) {

                productAmount = BigDecimal.ZERO;
            } else {

                productAmount = new BigDecimal(total);
            }
            itemObject.set("product_amount", productAmount);

            //单个商品金额
            String unitPrice = serviceChargeVO.getAmount();

            BigDecimal price;
            if (StringUtils.isEmpty(unitPrice)) {

                // Reached only when the amount text is empty, in which case productAmount is zero
                // and the price is 0.00. Otherwise the price equals the charge amount.
                price = new BigDecimal(productAmount.toString()).divide(productNum).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {

                price = new BigDecimal(unitPrice);
            }
            itemObject.set("product_price", price);

            //商品分摊金额
            itemObject.set("avg_amount", BigDecimal.ZERO);

            //处理组织结构
            logger.info("dealCreateBillChargeDataMethod, systemCode:{}, sourceOrgCode:{}", systemCode, sourceOrgCode);
            QFilter qFilter = new QFilter("system_code", "=", systemCode).and("number", "=", sourceOrgCode);
            DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(qFilter);
            if (orgObject == null) {

                String errorMsg = String.format(ResManager.loadKDString("当前酒餐代码：%1$s，未匹配到相关的发票云组织数据！", "HeroGourmetSysDataImpl_8", "imc-sim-service"), sourceOrgCode);
                throw new KDBizException(errorMsg);
            }

            logger.info("dealCreateBillChargeDataMethod, 匹配到的组织对象是:{}", orgObject);
            itemObject.set("orgid", orgObject);

            //商品明细的其他字段维度处理
            dealHeroGourmetDimensionMethod(productCode, orgObject, itemObject);

            //商品明细的税额，根据金额和税率计算得到
            BigDecimal taxRate = itemObject.getBigDecimal("tax_rate");
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
            itemObject.set("tax_amount", taxAmount);

            //金额为0的情况，不能开票
            if (productAmount.compareTo(BigDecimal.ZERO) == 0) {
                itemObject.set("invoicable_switch", "0");
            }

            //成交时间
            String consumeTime = getBusinessDateMethod(paramContent) + "\u0020" + heroGourmetOrderVO.getCloseTime();
            itemObject.set("consume_time", DateUtils.stringToDate(consumeTime));

            //房间号码
            itemObject.set("folio_no", null);
            //套餐类型
            itemObject.set("tc_group", null);
            //商户子订单编号，取营业点编码
            itemObject.set("sub_order_no", sourceOrgCode);

            //未下推金额、税额、数量
            itemObject.set("unpushamount", productAmount);
            itemObject.set("unpushtax", taxAmount);
            itemObject.set("unpushnum", productNum);

            //行明细下推状态为未下推
            itemObject.set("rowpushstatus", "-1");

            //金额为0的情况，不能开票
            if (productAmount.compareTo(BigDecimal.ZERO) == 0) {
                // Leaves a zero-amount charge switched off and marked with row push status 1, the
                // same end state as a zero-amount ordinary item.
                itemObject.set("invoicable_switch", "0");
                itemObject.set("rowpushstatus", "1");
            }

            //开票方式根据产品和销售组织来匹配对应的按项数据。
            dealSetItemOpenInvoiceTypeMethod(itemObject, systemCode, productCode, orgObject.getLong("id"));

            //申请单号默认为系统编号
            itemObject.set("apply_no", systemCode);

            row++;
        }

        logger.info("执行完成Hero、Gourmet消费明细集合大小是:{}", dynamicObjectCollection.size());
    }

    /**
     * 根据产品和销售组织维度，匹配按项的开票方式
     *
     * @param itemObject  账单中心的商品明细
     * @param systemCode  系统编码
     * @param productCode 当前商品编码
     * @param orgId       销售组织主键ID
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String systemCode, String productCode, long orgId) {

        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        // The lookup uses the organisation mapped from the location, not the sale_org that the
        // dimension step may have put in orgid. No configuration, a blank is_special_invoice or 0
        // gives 02; any other value gives 01.
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(systemCode, orgId, productCode, null);
        if (specialInvoiceObject == null) {

            itemObject.set("openinvoicetype", "02");
        } else {

            String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");

            if (StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {

                itemObject.set("openinvoicetype", "02");
            } else {

                itemObject.set("openinvoicetype", "01");
            }
        }
    }

    /**
     * 商品明细的其他字段维度处理
     *
     * @param productCode 当前商品编码
     * @param orgObject   发票云组织数据
     * @param itemObject  账单中心的商品明细
     */
    private void dealHeroGourmetDimensionMethod(String productCode, DynamicObject orgObject, DynamicObject itemObject) {

        // Fills the row from the goods record whose number equals productCode, which is enabled
        // and which passes the organisation's goods filter. A missing record aborts the pull with
        // the final error below.
        Long orgId = orgObject.getLong("id");

        logger.info("dealHeroGourmetDimensionMethod, orgid:{}, productCode:{}", orgId, productCode);
        QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);
        QFilter qFilter2 = new QFilter("number", "=", productCode).and("enable", "=", "1");

        DynamicObject productObject = BusinessDataServiceHelper.loadSingle("bdm_goods_info", "id", new QFilter[]{orgFilter, qFilter2});
        if (productObject != null) {

            Long pkId = productObject.getLong("id");
            // The first query fetches only the id, so the record is reloaded in full before its
            // fields are read.
            productObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_goods_info");

            //销售标志
            String saleFlag = productObject.getString("sale_flag");

            //销售方纳税人识别号（销售组织不一致的情况）
            String saleTaxNo = productObject.getString("sale_tax_no");

            //税率处理，不能为空，判空提示错误信息。
            if (StringUtils.isEmpty(productObject.getString("taxrate"))) {

                String errorMsg = String.format(ResManager.loadKDString("当前产品编码：%1$s，税率不能为空！", "HeroGourmetSysDataImpl_15", "imc-sim-service"), productCode);
                throw new KDBizException(errorMsg);
            }
            // taxrate is read as text and parsed into a BigDecimal. A non-numeric value throws
            // NumberFormatException, which getData reports as an error row.
            itemObject.set("tax_rate", new BigDecimal(productObject.getString("taxrate")));

            //销售标志为是，销售组织使用代销组织，其他则不变。
            if ("1".equals(saleFlag)) {

                // With sale_flag 1 the row's organisation becomes the goods record's sale_org,
                // which is then mandatory. The tax number below still comes from the location's
                // organisation unless sale_tax_no is set.
                DynamicObject dynamicObject = productObject.getDynamicObject("sale_org");
                if (dynamicObject == null) {

                    //此时，代销组织是必录的
                    String errorMsg = String.format(ResManager.loadKDString("当前产品编码：%1$s，未配置代售组织！", "HeroGourmetSysDataImpl_16", "imc-sim-service"), productCode);
                    throw new KDBizException(errorMsg);
                }

                orgId = dynamicObject.getLong("id");
            }

            // Only isopeninvoice equal to 1 switches the row on. The caller switches zero-amount
            // rows off again afterwards.
            if ("1".equals(productObject.getString("isopeninvoice"))) {

                //单据的可开票标志与商品对象的可开票开关
                itemObject.set("invoicable_switch", "1");
            } else {

                itemObject.set("invoicable_switch", "0");
            }

            String taxNo;
            if (StringUtils.isNotEmpty(saleTaxNo)) {

                //有必要的情况下，明细的销售方纳税人识别号
                taxNo = saleTaxNo;
            } else {

                //取组织对应的纳税人识别号
                Long orgId2 = orgObject.getLong("id");
                // Falls back to the number of the enterprise record linked to the location's
                // organisation, not to the sale_org.
                taxNo = TaxUtils.getEnterpriseDynamicObjectByOrg(orgId2).getString("number");
            }

            //销售组织、纳税人识别号和分割主键
            itemObject.set("orgid", orgId);
            itemObject.set("tax_no", taxNo);
            itemObject.set("splitkey", taxNo);

            //商品规格
            itemObject.set("specification", productObject.getString("specifications"));
            //商品单位
            itemObject.set("product_unit", productObject.getString("unit"));

            //商品税码
            DynamicObject taxCodeObject = productObject.getDynamicObject("taxcode");
            if (taxCodeObject != null) {

                itemObject.set("tax_code", taxCodeObject.getString("number"));
            } else {

                itemObject.set("tax_code", null);
            }

            //商品分类(与发票分类关联)
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(productObject);
            itemObject.set("itemtype", itemTypeObject);
        } else {

            //取值失败，默认抛出错误信息。
            String errorMsg = String.format(ResManager.loadKDString("当前产品编码：%1$s，未匹配到对应开票项数据！", "HeroGourmetSysDataImpl_17", "imc-sim-service"), productCode);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 判断当前明细集合内，存在该营业点的商品，优先使用。
     *
     * @param productObjects 商品信息集合
     * @param sourceOrgCode  营业点编码
     * @param productType    集合SKU
     * @return
     */
    private DynamicObject getProductObjectMethod(DynamicObject[] productObjects, String sourceOrgCode, String productType) {

        // Walks the candidates in order and returns the first whose filter_tag makes
        // dealCheckGoodsIsNotExistMethod return false. A match clears the error message, so only a
        // search with no match throws, using the message from the last candidate; an empty array
        // returns null without error.
        String errorMsg = null;
        DynamicObject dynamicObject = null;

        for (DynamicObject productObject : productObjects) {

            //1、加载完整的商品信息对象
            Long pkId = productObject.getLong("id");
            // Each candidate is reloaded in full so that filter_tag can be read.
            productObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_goods_info");

            //2、获取到商品对象对应的归属营业点编码
            String filterStr = productObject.getString("filter_tag");
            if (StringUtils.isEmpty(filterStr)) {

                //提示商品对象不存在，这里提示配置营业点的代码
                errorMsg = String.format(ResManager.loadKDString("当前开票项：%1$s，未配置相关的营业点编码！", "HeroGourmetSysDataImpl_14", "imc-sim-service"), productType);
            } else {

                //3、存在营业点，判断当前营业点，是否包含在归属营业点编码内，包含，则不提示错误信息，使用当前商品对象。
                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                boolean flag = billCenterInvoiceCommonService.dealCheckGoodsIsNotExistMethod(filterStr, sourceOrgCode);
                if (!flag) {

                    dynamicObject = productObject;
                    errorMsg = null;

                    break;
                } else {

                    //提示商品对象不存在，这里提示拉取时候的营业点的代码
                    errorMsg = String.format(ResManager.loadKDString("当前开票项：%1$s，未配置相关的营业点编码！", "HeroGourmetSysDataImpl_14", "imc-sim-service"), productType);
                }

            }
        }

        if (StringUtils.isNotEmpty(errorMsg)) {

            throw new KDBizException(errorMsg);
        }

        return dynamicObject;
    }

    /**
     * 根据账单查询基础数据内容，处理账单中心的表头信息
     * @param dynamicObject 账单中心数据
     * @param billNo  原始账单编码
     * @param systemCode  系统编码
     * @param paramContent 前端输入参数内容
     * @param heroGourmetOrderVO 原始账单数据
     *
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemCode, String paramContent, HeroGourmetOrderVO heroGourmetOrderVO) {

        //云平台与前端的交互服务对象
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        //账单编号
        dynamicObject.set("billno", billNo);

        //原始单据数据，使用请求参数json
        dynamicObject.set("bill_json_data", paramContent);

        //账单状态（默认都是C（已经生成数据）
        dynamicObject.set("billstatus", "C");

        //下推状态（默认都是-1（未下推），需要手动下推）
        dynamicObject.set("pushstatus", "-1");

        //订单来源系统
        dynamicObject.set("system_code", systemCode);
        // System name and the system configuration object are looked up again from the system code
        // rather than passed in. Because this runs on every re-pull, it also resets billstatus to
        // C, pushstatus to -1 and invoice_status to 0 on an existing record.
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemCode);
        logger.info("dealCreateBillHeaderDataMethod, systemName:{}, systemCode:{}", systemName, systemCode);
        dynamicObject.set("system_name", systemName);
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        dynamicObject.set("system", frontSystemObject);

        //营业点代码，参数获取的location
        String orgCode = getLocationParamMethod(paramContent);

        logger.info("dealCreateBillHeaderDataMethod, orgCode:{}", orgCode);
        dynamicObject.set("org_code", orgCode);

        //营业点名称
        String orgName = billCenterInvoiceCommonService.getOrgNameMethod(orgCode, systemCode);
        logger.info("dealCreateBillHeaderDataMethod, orgName:{}", orgName);
        dynamicObject.set("org_name", orgName);

        //处理组织结构
        QFilter qFilter = new QFilter("system_code", "=", systemCode).and("number", "=", orgCode);
        // Unlike the item rows, an unmatched organisation is allowed here and stores null in org.
        DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(qFilter);
        if (orgObject != null) {

            logger.info("dealCreateBillHeaderDataMethod, orgId:{}", orgObject.getLong("id"));
        }

        dynamicObject.set("org", orgObject);

        //客户名称
        dynamicObject.set("custom_name", null);

        //账单创建时间
        dynamicObject.set("bill_create_time", new Date());

        //创建时间
        dynamicObject.set("createtime", new Date());

        //创建人ID
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());

        //营业日期，没有单独账单时间，默认用营业日期处理
        String billDate = getBusinessDateMethod(paramContent);
        // bill_date uses the business date alone, because the order carries no separate bill date.
        dynamicObject.set("bill_date", DateUtils.stringToDate(billDate));

        //客户手机号
        dynamicObject.set("user_phone", null);

        //备注内容
        dynamicObject.set("remark", null);

        //账单总金额取支付区金额的累加值
        BigDecimal totalAmount = getTotalAmountMethod(heroGourmetOrderVO);
        // total_amount, invoicable_amount and remain_amount all start at the sum of payment
        // amounts, and invoice_amount starts at zero. dealCountBillAmountMethod later replaces
        // invoicable_amount and remain_amount with the apportionable amount. Example: the canned
        // order's single 446.00 payment gives 446.00.
        dynamicObject.set("total_amount", totalAmount);
        dynamicObject.set("invoicable_amount", totalAmount);
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        dynamicObject.set("remain_amount", totalAmount);

        //发票状态为0
        dynamicObject.set("invoice_status", "0");

        //桌号
        dynamicObject.set("table_no", heroGourmetOrderVO.getTableNumber());
        // The table number and the opening employee's code and name are copied unchanged from the
        // fetched order.
        dynamicObject.set("open_emp_no", heroGourmetOrderVO.getOpenEmployeeCode());
        dynamicObject.set("open_emp_name", heroGourmetOrderVO.getOpenEmployeeName());

        //开单时间（营业日期  + openTime）
        String beginDate = getBusinessDateMethod(paramContent) + " " + heroGourmetOrderVO.getOpenTime();
        // The business date and the open time together must match yyyy-MM-dd HH:mm:ss. The canned
        // order supplies times in that form, such as 14:45:58.
        dynamicObject.set("begin_date", DateUtils.stringToDate(beginDate, "yyyy-MM-dd HH:mm:ss"));

        //结单时间（营业日期  + closeTime）
        String endDate = getBusinessDateMethod(paramContent) + " " + heroGourmetOrderVO.getCloseTime();
        dynamicObject.set("end_date", DateUtils.stringToDate(endDate, "yyyy-MM-dd HH:mm:ss"));

        //含税标志为是
        dynamicObject.set("hsbz", "1");
    }

    /**
     * 将支付区的金额累加起来作为总金额信息。
     *
     * @param heroGourmetOrderVO 原始账单数据
     *
     * @return 最终的总金额信息
     */
    private BigDecimal getTotalAmountMethod(HeroGourmetOrderVO heroGourmetOrderVO) {

        // Empty amounts are skipped, while a non-numeric amount makes new BigDecimal throw. Every
        // payment is summed whether or not its method is invoicable, so this total can exceed the
        // invoicable payment sum computed later.
        List<HeroGourmetPaymentVO> paymentList = heroGourmetOrderVO.getPayments();
        BigDecimal paymentAmount = new BigDecimal("0.00");

        for (HeroGourmetPaymentVO heroGourmetPaymentVO : paymentList) {

            String amount = heroGourmetPaymentVO.getAmount();
            if (StringUtils.isEmpty(amount)) {

                continue;
            } else {

                paymentAmount = paymentAmount.add(new BigDecimal(amount));
            }
        }

        return paymentAmount;
    }


    /**
     * 模拟测试平台的数据返回内容信息，再保存在数据库里面。
     */
    private String getTestDemo() {

        // A fixed order with two 223.00 items, two zero service charges and one 446.00 payment. It
        // passes through the same parsing and mapping as a live response, so goods records for
        // 01-location and for each charge code must exist.
        String result = "{\"tableNumber\":\"0002\",\"tableName\":\"0002\",\"checkNumber\":\"993179\",\"openEmployeeCode\":\"00001\",\"openEmployeeName\":\"00001\",\"openTime\":\"14:45:58\",\"closeTime\":\"14:46:06\",\"voidTime\":\"\",\"serviceChargeTotal\":\"0.00\",\"serviceCharge\":[{\"code\":\"FSERV_TOT1\",\"amount\":\"0.00\"},{\"code\":\"FSERV_TOT2\",\"amount\":\"0.00\"}],\"taxes\":[{\"code\":\"FTAX_TOT1\",\"name\":\"FTAX_TOT1\",\"amount\":\"0.00\"},{\"code\":\"FTAX_TOT2\",\"name\":\"FTAX_TOT2\",\"amount\":\"0.00\"},{\"code\":\"FTAX_TOT3\",\"name\":\"FTAX_TOT3\",\"amount\":\"0.00\"}],\"checkTotal\":\"446.00\",\"items\":[{\"code\":\"5630\",\"name\":\"团购午餐/平日\",\"qty\":\"1.0\",\"unitPrice\":\"223.00\",\"total\":\"223.00\",\"department\":{\"code\":\"01\",\"name\":\"团购午餐/平日\"}},{\"code\":\"5630\",\"name\":\"团购午餐/平日\",\"qty\":\"1.0\",\"unitPrice\":\"223.00\",\"total\":\"223.00\",\"department\":{\"code\":\"01\",\"name\":\"团购午餐/平日\"}}],\"payments\":[{\"code\":\"105\",\"name\":\"现金支付\",\"amount\":\"446.00\"}]}";

        return result;
    }


    /**
     * 单张开票的处理，请求的订单，若是存在道控单据的开票，需要通知道控单据。
     *
     * @param dynamicObject 账单中心数据
     * @param invoiceVo 单张开票的请求参数
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {

        //账单编码
        String billNo = invoiceVo.getBillNo();
        //前端系统编码
        String systemCode = invoiceVo.getSystemSource();

        //是否存在道控单据的推送
        dealCheckDataSourceByDaoKong(billNo, systemCode, invoiceVo);
    }


    /**
     * 判断当前请求的订单，是否存在道控单据的推送。
     * @param systemCode 系统编码
     * @param billNo  原始订单编码
     * @param invoiceVo 单张开票的请求参数
     */
    private void dealCheckDataSourceByDaoKong(String billNo, String systemCode, InvoiceVo invoiceVo) {

        // dealUpdateOpenInvoiceStatus ignores its DynamicObject argument and reaches this method
        // with the bill number and system source taken from invoiceVo. The notice is forwarded
        // only when the stored record exists and all three daokong fields are non-empty; otherwise
        // the method logs and returns without error.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billDataObject == null) {

            logger.error("dealCheckDataSourceByDaoKong, 账单编号:{}，系统编码:{}, 未匹配到账单数据。", billNo, systemCode);
            return;
        }

        String daoKongOrderNo = billDataObject.getString("daokong_order_no");
        String daoKongAreaNo = billDataObject.getString("daokong_area_no");
        String daoKongOrderSource = billDataObject.getString("daokong_order_source");

        logger.info("dealCheckDataSourceByDaoKong, daoKongOrderNo:{}, daoKongAreaNo:{}, daoKongOrderSource:{}", daoKongOrderNo, daoKongAreaNo, daoKongOrderSource);
        if (StringUtils.isEmpty(daoKongOrderNo) || StringUtils.isEmpty(daoKongAreaNo) || StringUtils.isEmpty(daoKongOrderSource)) {

            logger.error("dealCheckDataSourceByDaoKong, 当前账单不含有道控订单的参数。");
            return;
        }

        //存在道控单据的情况，需要通知道控单据。
        ExternalSystemsDataService externalSystemsDataService = new DaoKongDataImpl();
        // A new DaoKongDataImpl is created for each call and given a null record along with the
        // same invoiceVo.
        externalSystemsDataService.dealUpdateOpenInvoiceStatus(null, invoiceVo);
    }

    /**
     * 各种回调状态推送给前端，则会在这里进行判断处理，存在才处理、不存在就忽略。
     * @param paramObject
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {

        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        // The keys are tested in this order and only the first one present is handled, so a
        // payload carrying approvalResult is treated as a rejection even if other keys are
        // present. A payload with none of the three keys is ignored.
        if (paramObject.containsKey("approvalResult")) {

            //审批拒绝的情况
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
        } else if (paramObject.containsKey("approvalProcess")) {

            //审批中的情况
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        } else if (paramObject.containsKey("approvalSuccess")) {

            //审批成功的情况
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
        }
    }

    /**
     * 获取小票码打开的页面地址
     * 此时只能适合单个的二维码打印，不适合组合的二维码信息打印。
     * @param paramObject
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {

        // billNo here is the stored composite key, such as 993179_A1_D, not the bare check number.
        String billNo = paramObject.getString("billNo");
        String systemCode = paramObject.getString("systemCode");

        logger.info("HeroGourmetSysDataImpl, dealGetQrCodeMethod, billNo:{}, systemCode:{}", billNo, systemCode);

        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The bill must already be in the bill center. The link is built from its stored request
        // JSON, not from a fresh fetch.
        DynamicObject billCenterDO = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billCenterDO == null) {

            String errorMsg = String.format(ResManager.loadKDString("当前订单号：%1$s，账单中心的对象不存在！", "HeroGourmetSysDataImpl_18", "imc-sim-service"), billNo);
            throw new KDBizException(errorMsg);
        }

        BigDecimal remainAmount = billCenterDO.getBigDecimal("remain_amount");
        if (remainAmount == null || remainAmount.compareTo(BigDecimal.ZERO) == 0) {

            String errorMsg = ResManager.loadKDString("订单剩余可开票金额小于等于0的情况，不能够生成小票码!", "HeroGourmetSysDataImpl_19", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        String ddh = billCenterDO.getString("bill_json_data");
        logger.info("账单中心打印的原始订单内容:{}", ddh);

        String pushStatus = billCenterDO.getString("pushstatus");
        BigDecimal invoiceAmount = billCenterDO.getBigDecimal("invoice_amount");

        // A record with push status 1 that has both some invoiced amount and some remaining amount
        // counts as partly invoiced and gets no link.
        if ("1".equals(pushStatus) && remainAmount.compareTo(BigDecimal.ZERO) > 0 && invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {

            String errorMsg = ResManager.loadKDString("此订单已部分开票，不能够生成小票码!", "HeroGourmetSysDataImpl_20", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        //对于账单内容，进行Base64编码。
        ddh = Base64Util.encode(ddh.getBytes(StandardCharsets.UTF_8));
        // ddh carries the UTF-8 bytes of the stored request JSON, Base64-encoded.
        logger.info("账单中心打印的加密订单内容:{}", ddh);

        //组合打开的路径地址内容。
        String baseUrl;
        try {
            // Any failure while reading the configured cloud URL, even an Error, falls back to the
            // client's full context path. An empty result from either source stops the link below.
            baseUrl = (String) ImcConfigUtil.getValue("bdm_ismc_config_move")
                    .get("bdm_ismc_config_move_cloud_url");
        } catch (Throwable ignore) {
            // 取不到配置时，使用当前请求的上下文地址
            baseUrl = RequestContext.get().getClientFullContextPath();
        }
        if (StringUtils.isEmpty(baseUrl)) {

            String errorMsg = ResManager.loadKDString("打印小票码的前缀地址为空，不允许打印！", "BillCenterPrint_0", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        // Everything from the last slash onward is dropped. Example: a base of p/q/r becomes p/q,
        // and for system code S the result is
        // p/q?businessScene=5&billSource=billCenter&sysSource=S&ddh= followed by the encoded JSON.
        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        return String.format("%s?businessScene=5&billSource=billCenter&sysSource=%s&ddh=%s", baseUrl, systemCode, ddh);
    }

    /**
     * Records the interface call with the composite bill number, the request JSON and the raw
     * result; dealCommonLogicMethod calls it with opType 1 before parsing.
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result) {

        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);
    }

    /**
     * Hero、Gourmet获取到的账单信息，解析基础对象，并且异常提示。
     * @param result 查询返回对象内容
     * @return
     */
    private HeroGourmetOrderVO getHeroGourmetOrderVoMethod(String result) {

        // Non-empty text is parsed with fastjson into the order object. Empty text falls through
        // to the final throw.
        if (StringUtils.isNotEmpty(result)) {

            HeroGourmetOrderVO heroGourmetOrderVO = JSONObject.parseObject(result, HeroGourmetOrderVO.class);
            if (heroGourmetOrderVO == null) {

                String errorMsg = ResManager.loadKDString("Hero、Gourmet返回的待申请开票账单数据为空！", "HeroGourmetSysDataImpl_21", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }

            HeroGourmetErrorVO heroGourmetErrorVO = heroGourmetOrderVO.getError();
            // Only the RESERVATION_NOT_FOUND error code becomes an exception carrying the remote
            // message. Other error codes continue to the payment check.
            if (heroGourmetErrorVO != null) {

                String code = heroGourmetErrorVO.getCode();
                String message = heroGourmetErrorVO.getMessage();

                //返回RESERVATION_NOT_FOUND的情况，提示返回的异常信息。
                if ("RESERVATION_NOT_FOUND".equals(code)) {

                    throw new KDBizException(message);
                }
            }

            List<HeroGourmetPaymentVO> payments = heroGourmetOrderVO.getPayments();
            // At least one payment is required, because the total amount and the invoicable
            // payment sum are built from payments. Items and service charges are not checked here.
            if (payments == null || payments.isEmpty()) {

                String errorMsg = ResManager.loadKDString("Hero、Gourmet返回的待申请开票付款数据为空！", "HeroGourmetSysDataImpl_22", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }

            return heroGourmetOrderVO;
        }

        String errorMsg = ResManager.loadKDString("Hero、Gourmet系统获取不到相关的账单数据！", "HeroGourmetSysDataImpl_23", "imc-sim-service");
        throw new KDBizException(errorMsg);
    }

    /**
     * 获取最终的账单信息，提供账单数据
     * @param frontSystemObject 系统配置信息
     * @param paramContent 前端请求的参数内容
     * @param accessToken 前期获取的授权码
     * @return 查询返回对象内容
     */
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent, String accessToken) throws Exception {

        String systemUrl = frontSystemObject.getString("system_url");
        // The business system name sent upstream is built from the configuration's number field,
        // not from the systemCode passed to getData. The realm text serves both as a path segment
        // and, in upper case, as the name's suffix.
        String systemCode = frontSystemObject.getString("number");
        String realm = "samplerealm";

        //发起请求
        String requestUrl = systemUrl + "/"+ realm +"/api/v1/invoice-external/query-pos-original-bill";
        logger.info("doGetDataService, requestUrl值:{}", requestUrl);

        Map<String, String> headerMap = new HashMap<>();
        // The token from getAccessTokenMethod goes into a Bearer authorization header. The JSON
        // body carries only location, businessDate and checkNumber, read again from paramContent,
        // plus the system name.
        headerMap.put("Authorization", "Bearer " + accessToken);

        //请求参数处理
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String location = paramObject.getString("location");
        String businessDate = paramObject.getString("businessDate");
        String checkNumber = paramObject.getString("checkNumber");
        String businessSystemName = systemCode + "-" + "SAMPLEREALM";

        JSONObject bodyParamJson = new JSONObject();
        bodyParamJson.put("location", location);
        bodyParamJson.put("businessDate", businessDate);
        bodyParamJson.put("checkNumber", checkNumber);
        bodyParamJson.put("businessSystemName", businessSystemName);

        logger.info("HeroGourmetSysDataImpl, doGetDataService, 发起请求参数是:{}", bodyParamJson);
        // The raw response text is returned unparsed, so it can be logged before
        // dealCreateBillCenterDataMethod parses it.
        String result = HttpRequestUtil.post(bodyParamJson, requestUrl, headerMap);

        logger.info("HeroGourmetSysDataImpl, doGetDataService, 返回结果内容是:{}", result);
        return result;
    }

    /**
     * 根据配置表的客户端ID、密钥，取得access_token授权码。
     * @param frontSystemObject 前端系统配置数据内容
     *
     * @return access_token授权码
     */
    private String getAccessTokenMethod(DynamicObject frontSystemObject) throws Exception {

        // Performs an OAuth 2.0 client-credentials request. grant_type, client_id and
        // client_secret are form-encoded and posted to the realm's token path under system_url,
        // with no extra headers.
        Map<String, String> headerMap = new HashMap<>();

        String systemUrl = frontSystemObject.getString("system_url");
        String clientId = frontSystemObject.getString("client_id");
        String clientSecret = frontSystemObject.getString("client_secret");
        String grantType = "client_credentials";
        String realm = "samplerealm";

        //发起请求
        String requestUrl = systemUrl + "/"+ realm +"/api/oauth/token";

        Map<String, String> bodyParamsMap = new HashMap<>();
        bodyParamsMap.put("grant_type", grantType);
        bodyParamsMap.put("client_id", clientId);
        bodyParamsMap.put("client_secret", clientSecret);

        logger.info("HeroGourmetSysDataImpl, getAccessTokenMethod, requestUrl:{}, clientId:{}", requestUrl, clientId);

        String accessTokenResult = HttpRequestUtil.post(bodyParamsMap, requestUrl, headerMap, "application/x-www-form-urlencoded");
        logger.info("HeroGourmetSysDataImpl, getAccessTokenMethod, 响应结果accessTokenResult是否为空:{}", StringUtils.isEmpty(accessTokenResult));
        if (StringUtils.isEmpty(accessTokenResult)) {

            String errorMsg = ResManager.loadKDString("获取Hero、Gourmet系统的accessToken内容返回为空！", "HeroGourmetSysDataImpl_24", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        JSONObject jsonObject = JSONObject.parseObject(accessTokenResult);
        // fastjson's getString returns null when access_token is absent, and getData treats an
        // empty token as an error.
        return jsonObject.getString("access_token");
    }
}
