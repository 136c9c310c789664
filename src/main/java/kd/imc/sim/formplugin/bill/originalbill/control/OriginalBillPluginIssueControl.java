/*
 * Turns original bills into pending invoices and reports the outcome. issuePush loads the bills by
 * primary key and validates each one. It stamps the device, terminal and account onto the bills
 * that pass and hands them to IssueInvoiceControlHelper.issueInvoice. It then maps the returned
 * failedInfo back to one result row per bill and opens the sim_issue_result dialog with a summary.
 * genWaitInvoice builds, or reuses, a pending invoice from a red info record, while checkBillDev
 * and checkOnlyType are batch pre-checks; the class holds no mutable state, only constant strings.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * @description: 单据控制层--提交开票
 */
public class OriginalBillPluginIssueControl {
    private static final Log LOGGER = LogFactory.getLog(OriginalBillPluginIssueControl.class);
    /**
     * Summary template whose three placeholders are filled in order with the total submitted, the
     * successes and the failures.
     */
    private static final String LABEL_TITLE_STR = ResManager.loadKDString("本次共提交%1$s张单据，提交成功%2$s张，失败%3$s张。",
            "OriginalBillPluginIssueControl_14", "imc-sim-service", new Object[0]);

    /**
     * Same three placeholders as LABEL_TITLE_STR, used by issuePush when the first loaded bill is
     * red info.
     */
    private static final String LABEL_RED_INFO_TITLE_STR = ResManager.loadKDString(
            "本次共提交%1$s张单据，提交成功%2$s张，失败%3$s张。请前往红字信息表列表操作红冲。",
            "OriginalBillPluginIssueControl_15", "imc-sim-service", new Object[0]);

    private static final String LABEL_USER_ADD_RED_INFO_TITLE_STR = ResManager.loadKDString(
            "本次共提交%1$s张单据，提交成功%2$s张，失败%3$s张。请前往待开列表查看提交成功的负数单据。",
            "OriginalBillPluginIssueControl_16", "imc-sim-service", new Object[0]);

    /**
     * Form key of the result dialog that issuePush opens at the end of a run.
     */
    private static final String SIM_ISSUE_RESULT = "sim_issue_result";

    /**
     * 根据红字信息生成对应待开的发票数据
     * @param redInfo 红字信息单据
     * @return 待开的发票数据
     */
    public static DynamicObject genWaitInvoice(DynamicObject redInfo) {
        // Passing false makes the overload first look for an existing pending invoice before
        // building one.
        return OriginalBillPluginIssueControl.genWaitInvoice(redInfo, false);
    }

    /**
     * 根据红字信息生成对应待开的发票数据
     * @param redInfo 红字信息单据
     * @param isNew true 直接生成新的待开发票数据；false 先查询对应的待开发票，不存在时才生成。
     * @return 待开的发票数据
     */
    public static DynamicObject genWaitInvoice(DynamicObject redInfo, boolean isNew) {
        DynamicObject waitInvoice = null;
        if (!isNew) {
            // The lookup loads every property of sim_vatinvoice and matches on the red info's
            // infocode, skipping records whose invoicestatus is "6".
            String properties = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);
            // 检查待开发票是否存在
            waitInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", properties,
                    new QFilter("infocode", "=", redInfo.getString("infocode")).
                            and("invoicestatus", "!=", "6").
                            toArray());
        }
        // Reached when isNew is true or when the lookup found no matching record.
        if(waitInvoice == null){
            // 不存在生成
            waitInvoice = RedInfoHelper.redInfoToInvoice(redInfo);
            AbstractBillSplitServiceImpl.buildMainInvoiceData(waitInvoice);
            // buyertype becomes "11" when infosource equals "6" ignoring case, otherwise "4". For
            // example, infosource "6" gives "11" and "1" gives "4". A null infosource would throw
            // here.
            waitInvoice.set("buyertype", redInfo.getString("infosource").equalsIgnoreCase("6") ? "11" : "4");
            waitInvoice.set("billdate", new Date());
            // Invoice code and number are reset to empty strings, so the generated record carries
            // neither.
            waitInvoice.set("invoicecode", "");
            waitInvoice.set("invoiceno", "");
            waitInvoice.set("orderno", redInfo.getString("orderno"));
            waitInvoice.set("taxedtype", TaxedTypeEnum.normal.getValue());
        }

        return  waitInvoice;
    }

    /**
     * 单据提交推送到待开发票
     */
    public static void issuePush(AbstractFormPlugin plugin, Object[] pks, Map<String, Object> returnData) {
        //拼接开票失败信息，用作开票触发后，验证信息前端显示
        StringBuilder msg = new StringBuilder();
        // Bills come back sorted by originbillseq descending, and bills[0] later picks the dialog
        // title, so at least one bill must be loaded.
        DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pks, "originbillseq desc");
        int sum = bills.length;
        int success = 0;
        int error = 0;
        // String.valueOf turns a missing key into "null", which parseBoolean reads as false, so
        // absent flags default to false.
        boolean is2MQ = Boolean.parseBoolean(String.valueOf(returnData.get("is2MQ")));
        final String deviceNo = (String) returnData.get("deviceNo");
        final String terminalNo = (String) returnData.get("terminalNo");
        final String account = (String) returnData.get("account");
        final boolean isMergeBill = Boolean.parseBoolean(String.valueOf(returnData.get("isMergeBill")));
        final boolean isMergeBillDetail = Boolean.parseBoolean(String.valueOf(returnData.get("isMergeBillDetail")));
        if (isMergeBill) {
            // With merging on, the whole loaded set is checked before any per-bill validation
            // runs.
            BotpHelper.checkBillsComplete(bills);
        }
        List<Map<String, Object>> handleList = new ArrayList<>(bills.length);
        List<DynamicObject> verificationBills = Lists.newArrayList();
        // One process object is shared by every validation call in the loop below.
        BillCheckProcessDto process = new BillCheckProcessDto(Boolean.TRUE);
        for (final DynamicObject bill : bills) {
            final Map<String, Object> handleMap = Maps.newHashMap();
            // Failing bills get their row and message right away and are counted in error. Their
            // rows carry no billno, and only passing bills reach verificationBills.
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, process);
            if (!apiResult.getSuccess()) {
                handleMap.put("status", ResManager.loadKDString("失败", "OriginalBillPluginIssueControl_0", "imc-sim-service", new Object[0]));
                handleMap.put("message", apiResult.getMessage());
                msg.append(String.format("%s:%s。<br>", bill.getString("billno"), apiResult.getMessage()));
                error++;
                handleList.add(handleMap);
                continue;
            }
            verificationBills.add(bill);
        }
        if (verificationBills.size() > 0) {
            final DynamicObject[] billArr = new DynamicObject[verificationBills.size()];
            // The channel is decided from the first verified bill's seller tax number and then
            // applied to every verified bill.
            final boolean isLqptChannel = EnterpriseHelper.isLqptChannel(verificationBills.get(0).getString("salertaxno"));
            for (int i = 0; i < verificationBills.size(); i++) {
                billArr[i] = verificationBills.get(i);
                billArr[i].set("jqbh", deviceNo);
                billArr[i].set("terminalno", terminalNo);
                billArr[i].set("account", account);
                //根据账号查询获取开票人
                if (Handle.isNotEmpty(account) && !isLqptChannel) {
                    // The drawer is looked up from the account only when an account is given and
                    // the channel is not the lqpt one; otherwise the existing drawer stays.
                    billArr[i].set("drawer", AllEleAuthHelper.getDrawerByAccount(billArr[i].getString("salertaxno"),account));
                }
            }

            //验证通过的单据进行开票
            try {
                // is2MQ is passed as 1 or 0. Any MsgException or other exception from this call is
                // handled by the catch blocks below.
                final Map<String, Object> map = IssueInvoiceControlHelper.issueInvoice(billArr, deviceNo, terminalNo, account, is2MQ ? 1 : 0, isMergeBill,isMergeBillDetail);
                Map failedInfo = ((Map) map.get("failedInfo"));
                // Every verified bill not in failedInfo counts as a success. For example, 5
                // verified bills with 2 failedInfo entries gives success 3 and adds 2 to error.
                success = billArr.length - failedInfo.size();
                error += failedInfo.size();
                for (DynamicObject verificationBill : verificationBills) {
                    // failedInfo may be keyed by primary key string or by bill number, so the
                    // primary key is tried first and the bill number is the fallback.
                    Object message = failedInfo.get(verificationBill.getPkValue().toString());
                    if(null==message) {
                        message=failedInfo.get(verificationBill.getString("billno"));
                    }
                    final String billNo = verificationBill.getString("billno");
                    final Map<String, Object> handleMap = Maps.newHashMap();
                    handleMap.put("billno", billNo);
                    // A failure keyed by primary key gets a bill number prefix in msg. A failure
                    // keyed by bill number is appended as it is.
                    if (failedInfo.containsKey(verificationBill.getPkValue().toString())) {
                        msg.append(String.format(ResManager.loadKDString("%1$s:单据提交失败。%2$s", "OriginalBillPluginIssueControl_1", "imc-sim-service", new Object[0]), billNo, message));
                        handleMap.put("status", ResManager.loadKDString("失败", "OriginalBillPluginIssueControl_0", "imc-sim-service", new Object[0]));
                        handleMap.put("message", message);
                    }else if (failedInfo.containsKey(verificationBill.getString("billno"))) {
                        msg.append(message);
                        handleMap.put("status", ResManager.loadKDString("失败", "OriginalBillPluginIssueControl_0", "imc-sim-service", new Object[0]));
                        handleMap.put("message", message);
                    } else {
                        // Successful red info bills that are not electronic paper are reported as
                        // sent to the red info list; all other successes are reported as sent to
                        // the pending invoice list.
                        if (BillHelper.isRedInfo(verificationBill) && !AllEleAuthHelper.isElePaper(verificationBill.getString("iselepaper"))) {
                            handleMap.put("message", ResManager.loadKDString("已提交至红字表列表", "OriginalBillPluginIssueControl_2", "imc-sim-service", new Object[0]));
                        } else {
                            handleMap.put("message", ResManager.loadKDString("已提交至待开发票列表", "OriginalBillPluginIssueControl_3", "imc-sim-service", new Object[0]));
                        }
                        handleMap.put("status", ResManager.loadKDString("成功", "OriginalBillPluginIssueControl_4", "imc-sim-service", new Object[0]));
                    }
                    handleList.add(handleMap);
                }
            } catch (MsgException e) {
                LOGGER.error("提交失败：", e);
                String message =
                    ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。", "OriginalBillPluginIssueControl_5", "imc-sim-service", new Object[0]);
                // The default text reports details beyond the tax control tail difference. The
                // mergeMoreThanTaxControl error code switches it to the merge specific text.
                if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                    message = ResManager.loadKDString(
                        "单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。",
                        "OriginalBillPluginIssueControl_6", "imc-sim-service", new Object[0]);
                }
                // Returning here means no result dialog is opened and the rows and counts gathered
                // so far are not shown.
                plugin.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                return;
            } catch (Exception e) {
                LOGGER.error("提交失败：", e);
                // Any other failure is rethrown as a business exception that carries the original
                // message.
                throw new KDBizException(String.format(ResManager.loadKDString("提交失败,%s", "OriginalBillPluginIssueControl_7", "imc-sim-service", new Object[0]), e.getMessage()));
            }
        }
        String labelTitleStr;
        // The first bill in originbillseq descending order decides whether the red info wording is
        // used for the whole batch.
        if (BillHelper.isRedInfo(bills[0])) {
            labelTitleStr = String.format(LABEL_RED_INFO_TITLE_STR, sum, success, error);
        } else {
            // The hint about issued and pending invoice lists is appended only when at least one
            // bill succeeded.
            if (success > 0) {
                labelTitleStr =
                    String.format(
                        LABEL_TITLE_STR.concat(ResManager.loadKDString(
                            "请前往已开发票查询开具成功的发票，待开发票列表查看开具中的发票。",
                            "OriginalBillPluginIssueControl_8", "imc-sim-service", new Object[0])),
                        sum, success, error);
            } else {
                labelTitleStr = String.format(LABEL_TITLE_STR, sum, success, error);
            }
        }
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("title", labelTitleStr);
        customParams.put("msg", msg.toString());
        // hasMore is true when more than five bills were submitted, e.g. 6 bills gives true and 5
        // gives false.
        customParams.put("hasMore", sum > 5);
        customParams.put("listdata", handleList);
        ViewUtil.openDialog(plugin, customParams, SIM_ISSUE_RESULT, "quick_issue");
    }

    /**
     * Returns true when the bills that are neither all-electronic nor electronic paper share at
     * most one jqbh value. A null jqbh counts as one distinct value, and a batch with no such
     * bills returns true. For example, two paper bills on devices A and B return false.
     */
    public static boolean checkBillDev(final DynamicObject[] dynamicObjects) {
        Set<String> devSet = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!InvoiceUtils.isAllEInvoice(dynamicObject.getString("invoicetype"))
                    && !AllEleAuthHelper.isElePaper(dynamicObject.getString("iselepaper"))) {
                devSet.add(dynamicObject.getString("jqbh"));
            }
        }
        return devSet.size() <= 1;
    }

    /**
     * 须校验数电与非数电是否存在一起开具情形
     */
    public static void checkOnlyType(final DynamicObject[] dynamicObjects) {
        // Sorts each bill into one of two buckets, all-electronic (including electronic paper) or
        // other. An exception is thrown only when both buckets occur, so an empty array passes.
        Set<String> invoiceTypeSet = Sets.newHashSet();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!InvoiceUtils.isAllEInvoice(dynamicObject.getString("invoicetype"))
                    && !AllEleAuthHelper.isElePaper(dynamicObject.getString("iselepaper"))) {
                invoiceTypeSet.add("APPRECIATION_INVOICE");
            } else {
                invoiceTypeSet.add("ALL_E_INVOICE");
            }
        }
        if (invoiceTypeSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("数电票不能与增值税发票同时操作", "OriginalBillPluginIssueControl_9", "imc-sim-service", new Object[0]));
        }
    }

}
