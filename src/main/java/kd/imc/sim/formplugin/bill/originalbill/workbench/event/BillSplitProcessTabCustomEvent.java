/*
 * Handles the custom events raised by the bill-split processing tab of the original-bill
 * workbench, choosing a handler by event name. The next-step path flattens the split invoices sent
 * by the page, checks that each item has its required fields, compares the invoice totals with the
 * totals of the selected original bills, then caches the arguments and asks the user to confirm.
 * The check-edit path decides whether the selected bills may be edited by hand and reports success
 * or failure back to the custom control. The supplement path checks special goods-code remarks
 * before moving on to the next step.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;

public class BillSplitProcessTabCustomEvent extends AbstractBillWorkbenchCustomEvent{

    private static final Log LOGGER = LogFactory.getLog(BillSplitProcessTabCustomEvent.class);

    /**
     * 补充事件
     */
    private final static String PROCESSNEXTSTEP = "process/processnextstep";
    /**
     * 检查是否可编辑
     */
    private static final String CHECK_EDIT = "process/checkEdit";

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs eventKey) {
        String event = eventKey.getEventName();
        String args = eventKey.getEventArgs();
        // Event names that match no case fall to the empty default and are ignored.
        switch (event) {
            case PROCESSNEXTSTEP:
                chechBillDetailSpecialCodeRemark(that, args);
                break;
            case CHECK_EDIT:
                checkEdit(that, args);
                break;
            case "process/queryGoods":
                CreateInvoiceControl.queryGoods(args, that);
                break;
            case "process/nextStep":
                nextStepCheck(that, args);
                break;
            default:
        }
    }

    /**
     * Expects args shaped as
     * {"data":{key:[invoice,...],...},"billIds":[...],"treatmentHadEdit":bool}; the invoice arrays
     * under every key of data are merged, so {"a":[i1],"b":[i2,i3]} yields three invoices.
     */
    private void nextStepCheck(AbstractFormPlugin that, String args) {
        JSONObject json = JSONObject.parseObject(args);
        JSONObject invoices = json.getJSONObject("data");
        JSONArray invoiceArr = new JSONArray();
        for (String key : invoices.keySet()) {
            invoiceArr.addAll(invoices.getJSONArray(key));
        }
        try {
            // A blank required field stops the step here with a notification, before any bills are
            // loaded or anything is cached.
            checkEditInvoice(invoiceArr);
        } catch (Exception e) {
            that.getView().showErrorNotification(e.getMessage());
            return;
        }

        JSONArray array = json.getJSONArray("billIds");
        // 单据数据
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "totalamount", "totaltax"),
                new QFilter("id", "in", array.toJavaList(Long.class)).toArray());
        // Totals over all selected bills, set against the totals of the split invoices below.
        BigDecimal billTotalAmountSum = BigDecimal.ZERO;
        BigDecimal billTaxSum = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            billTotalAmountSum = billTotalAmountSum.add(bill.getBigDecimal("totalamount"));
            billTaxSum = billTaxSum.add(bill.getBigDecimal("totaltax"));
        }

        // 拆分出来的发票总额
        BigDecimal invoiceAmountSum = BigDecimal.ZERO;
        BigDecimal invoiceTaxSum = BigDecimal.ZERO;
        for (Object invoiceObject : invoiceArr) {
            JSONObject invoice = (JSONObject) invoiceObject;
            invoiceAmountSum = invoiceAmountSum.add(invoice.getBigDecimal("totalamount"));
            invoiceTaxSum = invoiceTaxSum.add(invoice.getBigDecimal("totaltax"));
        }

        // Only the price-and-tax total has to match exactly; compareTo ignores scale, so 100.0 and
        // 100.00 count as equal, while a tax difference is only reported in the confirmation text.
        if (billTotalAmountSum.compareTo(invoiceAmountSum) != 0) {
            that.getView().showErrorNotification(ResManager.loadKDString("价税合计与原值不一致，请修改后提交。", "BillSplitProcessTabCustomEvent_0", "imc-sim-service"));
            return;
        }

        Boolean treatmentHadEdit = json.getBoolean("treatmentHadEdit");
        // A missing or false flag leaves the cache untouched.
        if (treatmentHadEdit == Boolean.TRUE) {
            // 记录处理列表已被编辑
            putPageCache(that, "treatmentHadEdit", "treatmentHadEdit");
        }

        // The arguments are cached under the same key that the confirmation below uses as its
        // callback id.
        putPageCache(that, "process/nextStep", args);

        String taxChangeMsg = "";
        // The check uses the raw sums and only the message is rounded, e.g. a bill tax of 13.005
        // against an invoice tax of 13.00 differs and reads "13.01" changed to "13.00".
        if (billTaxSum.compareTo(invoiceTaxSum) != 0) {
            taxChangeMsg = String.format(ResManager.loadKDString("总税额由%1$s元变更为%2$s元。", "BillSplitProcessTabCustomEvent_1", "imc-sim-service"), billTaxSum.setScale(2, BigDecimal.ROUND_HALF_UP).toString(), invoiceTaxSum.setScale(2, BigDecimal.ROUND_HALF_UP).toString()) + System.lineSeparator();
        }
        String msg = String.format(ResManager.loadKDString("%s提交后，本次修改的数据将覆盖工作台的发票数据，是否提交？", "BillSplitProcessTabCustomEvent_11", "imc-sim-service"), taxChangeMsg);
        ViewUtil.openNormalConfirm(that, msg, "process/nextStep");
    }

    /**
     * Throws a KDBizException at the first item whose amount, tax, goods name or tax
     * classification code is blank.
     */
    private void checkEditInvoice(JSONArray invoiceArr) {
        for (Object invoiceObject : invoiceArr) {
            JSONObject invoice = (JSONObject) invoiceObject;
            JSONArray items = invoice.getJSONArray("items");
            for (Object itemObject : items) {
                JSONObject item = (JSONObject) itemObject;
                // 金额、税额、商品名称、税收分类编码
                checkValIsNull(item, "amount", "金额");
                checkValIsNull(item, "tax", "税额");
                checkValIsNull(item, "goodsname", "商品名称");
                checkValIsNull(item, "goodscode", "税收分类编码");
            }
        }
    }

    private void checkValIsNull(JSONObject item, String key, String desc) {
        // A missing key gives null, which isBlank treats the same as an empty or whitespace-only
        // value.
        String value = item.getString(key);
        if (StringUtils.isBlank(value)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空", "BillSplitProcessTabCustomEvent_12", "imc-sim-service"), desc));
        }
    }

    /**
     * args is a JSON array of bill ids; the bills pass only if every one has confirmstate "0",
     * their invoice amounts add up to more than zero, and the total does not exceed the limit for
     * the invoice type.
     */
    private void checkEdit(AbstractFormPlugin that, String args) {
        try {
            JSONArray ids = JSONArray.parseArray(args);
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    ids.stream().map(o -> Long.parseLong(o.toString())).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_original_bill"));

            // 金额不能为负数
            BigDecimal amountSum = BigDecimal.ZERO;
            for (DynamicObject bill : bills) {
                if (!"0".equals(bill.getString("confirmstate"))) {
                    throw new KDBizException(ResManager.loadKDString("仅全额开票的数据支持手动编辑，请先选取明细及对应申请金额。",
                        "BillSplitProcessTabCustomEvent_4", "imc-sim-service"));
                }
                amountSum = amountSum.add(bill.getBigDecimal("invoiceamount"));
            }
            // A zero total is rejected by the same check as a negative one.
            if (amountSum.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(ResManager.loadKDString("合计金额为负数，当前不支持开具负数发票，请重新选取单据。",
                    "BillSplitProcessTabCustomEvent_5", "imc-sim-service"));
            }

            // 金额不能超过限额
            String limitAmountStr = getPageCacheVal(that, "limitAmounts");
            // The limits come from the page cache entry "limitAmounts" and are turned into a map
            // keyed by invoice type.
            LimitAmountsDTO limitAmountsDTO = JSONObject.parseObject(limitAmountStr, LimitAmountsDTO.class);
            Map<String, BigDecimal> limitMap = AbstractBillSplitServiceImpl.getLimitMap(limitAmountsDTO);
            // bills is non-empty here, because an empty selection leaves the sum at zero and has
            // already thrown above; the first bill's invoice type decides which limit applies.
            String invoiceType = bills[0].getString("invoicetype");
            BigDecimal limitAmount = limitMap.get(invoiceType);
            // A missing or zero limit for that type is an error, not a case with no limit.
            if (MathUtils.isNullOrZero(limitAmount)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s限额不能为0",
                    "BillSplitProcessTabCustomEvent_13", "imc-sim-service"), InvoiceType.getInvoiceDescription(invoiceType)));
            }
            // The limit itself is allowed: with a limit of 100000, a total of 100000 passes and
            // 100000.01 fails.
            if (limitAmount.compareTo(amountSum) < 0) {
                throw new KDBizException(ResManager.loadKDString("合计金额已超过限额，当前不支持超额拆分开票，请重新选取单据。",
                    "BillSplitProcessTabCustomEvent_7", "imc-sim-service"));
            }
            // 可编辑
            updateCustomControl(that, new HashMap<>(1), CHECK_EDIT);
        } catch (Exception e) {
            // Every failure, whether a business rule or a parse or load error, is logged and
            // handled, and the control is then told that the check failed.
            LOGGER.error("校验是否可以编辑失败", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, CHECK_EDIT);
        }
    }

    /**
     * 检查明细的特殊商品编码备注，不满足时提示是否补充，否则进入下一步
     */
    public void chechBillDetailSpecialCodeRemark(AbstractFormPlugin that, String ars) {
        // A null result means every detail passed the check; otherwise the arguments are kept
        // under "select_bill_next_param" and a confirmation keyed "bill_process_check_remark"
        // offers to supplement the remarks or not.
        ErrorMsgDTO errorMsgDTO = BillHelper.checkSplitSpecialGoodCodeRemark(ars, "workbench");
        if (errorMsgDTO != null) {
            putPageCache(that, "select_bill_next_param", ars);
            String msgKey = "bill_process_check_remark";
            String msg = String.format(ResManager.loadKDString("%1$s,是否补充?", "BillSplitProcessTabCustomEvent_8", "imc-sim-service"), errorMsgDTO.getFailmsg());
            ViewUtil.openConfirm(msgKey,
                    msg,
                    that,
                    ResManager.loadKDString("补充", "BillSplitProcessTabCustomEvent_9", "imc-sim-service"),
                    ResManager.loadKDString("不补充", "BillSplitProcessTabCustomEvent_10", "imc-sim-service")
            );
        } else {
            // With no remark problem, the next step runs straight away without a confirmation.
            BillSplitWorkBenchUtil.processNextStep(that, ars);
        }
    }
}
