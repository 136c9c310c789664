/*
 * Guards and performs the reissue of voided invoices, and reports the outcome of a void request.
 * checkInvalidData rejects invoices that may not be reissued. getReIssueInvoice follows the
 * original's reorderno to an existing reissue invoice, or builds one through newReIssueInvoice.
 * newReIssueInvoice validates and copies the original, clears its issuance fields and gives it a
 * fresh orderno. It then saves the new invoice and the updated original in one transaction.
 * handlerInvalidSuccessOrErrorReturn parses the void result counts and opens a confirmation dialog
 * tagged with MSG_INV_ABOLISH.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.service.InvoiceCheckService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InvalidInvoiceControl {

    private static final Log logger = LogFactory.getLog(InvalidInvoiceControl.class);

    /**
     * Callback id given to both confirmation dialogs opened by handlerInvalidSuccessOrErrorReturn,
     * so the form can recognise their replies.
     */
    public static final String MSG_INV_ABOLISH = "msg_inv_abolish";
    public static final String CANCEL_OR_RED_AR_INVOICE = "cancelOrRedArInvoice";

    /**
     * 获取重开的发票
     * @param invoiceDynamicObject 要重开的发票对象
     * @param belongNo 所属批次
     */
    public static DynamicObject getReIssueInvoice( DynamicObject invoiceDynamicObject, String belongNo){

        DynamicObject newReIssueInvoice;
        // 1、原单没有reorderno，创建拷贝的新发票，并将orderno赋值给两单
        if (StringUtils.isEmpty(invoiceDynamicObject.getString("reorderno"))) {
            newReIssueInvoice = newReIssueInvoice(invoiceDynamicObject, belongNo);
        } else {
            // 2、原单有reorderno
            QFilter qFilter = new QFilter("orderno", "=", invoiceDynamicObject.get("reorderno"));
            // Only the id is loaded here, as an existence check; when a match is found, the full
            // invoice is loaded by its primary key below.
            DynamicObject reIssueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", qFilter.toArray());
            // A null here means no sim_vatinvoice carries the stored reorderno, so a new copy is
            // created and the link is overwritten with a fresh orderno.
            if (reIssueInvoice == null) {
                // 2.1、找不到新单，则创建拷贝的重开发票，并将orderno赋值给两单
                newReIssueInvoice = newReIssueInvoice(invoiceDynamicObject, belongNo);
            } else {
                // 2.2、找到新单，直接返回
                newReIssueInvoice = BusinessDataServiceHelper.loadSingle(reIssueInvoice.getPkValue(), "sim_vatinvoice");
            }
        }
        return newReIssueInvoice;
    }

    /**
     * 拷贝新的发票对象，创建并保存
     * 1、拷贝原单的数据
     * 2、生成orderno
     * 3、原单保存orderno
     * @param invoiceDynamicObject  要重开的发票对象
     * @param belongNo 所属批次
     */
    private static DynamicObject newReIssueInvoice(DynamicObject invoiceDynamicObject, String belongNo) {
        // 拷贝时先校验数据是否满足开票条件
        String errorMsg = InvoiceCheckService.checkParams(invoiceDynamicObject, true);
        // A non-empty message from checkParams aborts before anything is created or saved.
        if(!StringUtils.isEmpty(errorMsg)){
            throw new KDBizException(errorMsg);
        }
        // 新建发票对象
        DynamicObject newReIssueInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // 拷贝发票基础数据
        DynamicObjectUtil.copyDynamicObject(invoiceDynamicObject, newReIssueInvoice);
        newReIssueInvoice.set("orgid", invoiceDynamicObject.get("orgid"));
        if (logger.isInfoEnabled()) {
            logger.info("copyNewReIssueInvoice_" + newReIssueInvoice.getString("salertaxno"));
        }
        // 原单号为空时生成单据编号
        if (StringUtils.isEmpty(invoiceDynamicObject.getString("billno"))) {
            // A number is generated only when the original has no billno; the generated form is
            // "ZF_", the current org id, "_", then a batch number.
            newReIssueInvoice.set("billno", String.format("ZF_%d_%s", RequestContext.get().getOrgId(), UUID.getBatchNumber()));
        }

        // 申请orderno
        String reOrderNo = UUID.next();
        // This orderno is the link between the two invoices: it is also written to the original's
        // reorderno, which getReIssueInvoice follows on later calls.
        newReIssueInvoice.set("orderno", reOrderNo);
        // 新单重置参数设置
        newReIssueInvoice.set("invoicecode", "");
        // Issue identifiers, times and status are cleared so the copy goes through issuing as a
        // fresh, unissued invoice in the given batch.
        newReIssueInvoice.set("invoiceno", "");
        newReIssueInvoice.set("issuetime", "");
        newReIssueInvoice.set("invaliddate", "");
        newReIssueInvoice.set("issuestatus", IssueStatusEnum.none.getCode());
        newReIssueInvoice.set("batchbelong", belongNo);
        newReIssueInvoice.set("billdate", new Date());
        newReIssueInvoice.set("createtime", new Date());
        // 重置买方类型
        newReIssueInvoice.set("buyertype", "5");
        newReIssueInvoice.set("thirdserialno", "");

        // 保存发票数据和原发票数据
        try (TXHandle tx = TX.required()) {
            try {
                // The new invoice is saved first, then the original is stamped with reorderno and
                // reissuestatus "2" and saved. A failure in either save marks the shared
                // transaction for rollback and rethrows the error as a KDBizException.
                ImcSaveServiceHelper.save(newReIssueInvoice);
                invoiceDynamicObject.set("reorderno", reOrderNo);
                invoiceDynamicObject.set("reissuestatus", "2");
                ImcSaveServiceHelper.save(invoiceDynamicObject);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        return newReIssueInvoice;
    }

    /**
     * 重开前置校验
     * @param invoiceDynamicObject 发票对象
     */
    public static void checkInvalidData(DynamicObject invoiceDynamicObject) {
        // 仅作废状态的发票可重开
        if (!"6".equals(invoiceDynamicObject.getString("invoicestatus"))) {
            // The checks run in order, and the first one that fails throws, so only one reason is
            // reported.
            throw new KDBizException(ResManager.loadKDString("只能对作废状态的发票进行重开", "InvalidInvoiceControl_0", "imc-sim-service", new Object[0]));
        }
        // 空白作废的数据不可重开
        if("1".equals(invoiceDynamicObject.getString("abolishtype"))){
            throw new KDBizException(ResManager.loadKDString("请选择'数据来源'为非'空白作废'状态的数据进行重开!", "InvalidInvoiceControl_1", "imc-sim-service", new Object[0]));
        }
        // The status is read with get rather than getString, so the check matches only when the
        // stored value equals the string "1".
        if ("1".equals(invoiceDynamicObject.get("reissuestatus"))){
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码 %s 已重开，不可继续重开", "InvalidInvoiceControl_2", "imc-sim-service", new Object[0]), invoiceDynamicObject.getString("invoiceno")));
        }
        String sourcesystem = invoiceDynamicObject.getString("systemsource");
        // Invoices whose systemsource marks them as coming from an AR issue bill are refused here.
        if (CallbackHelperUtil.isFromArIssueBill(sourcesystem)){
            throw new KDBizException(ResManager.loadKDString("应收开票单开具的发票，请到应收开票单进行重开", "InvalidInvoiceControl_3", "imc-sim-service", new Object[0]));
        }

    }

    /**
     * 作废成功或失败的回调方法
     *
     * @param plugin        插件
     * @param returnData 返回结果
     */
    public static void handlerInvalidSuccessOrErrorReturn(AbstractFormPlugin plugin, Object returnData) {

        // returnData must be JSON whose success and defeat fields are numeric strings; parseInt
        // throws if either is missing or not numeric.
        JSONObject objMsg = JSONObject.parseObject(returnData.toString());
        Integer success = Integer.parseInt(objMsg.getString("success"));
        Integer defeat = Integer.parseInt(objMsg.getString("defeat"));
        // The three placeholders receive success, success - defeat and defeat; for example,
        // success 5 and defeat 2 give 5, 3 and 2. With no failures a plain confirmation opens.
        // Otherwise the dialog gets cancel and confirm buttons and the errmsg text as detail.
        if (0 == defeat) {
            // 没有失败的 直接弹信息
            ViewUtil.openNormalConfirm(plugin,
                    String.format(ResManager.loadKDString("本次共作废%1$s张发票：成功%2$s张，失败%3$s张",
                            "InvalidInvoiceControl_4", "imc-sim-service", new Object[0]), success, success - defeat, defeat),
                    MSG_INV_ABOLISH);
        } else {
            String errMsg = objMsg.getString("errmsg");
            ViewUtil.openConfirm(MSG_INV_ABOLISH,
                    String.format(ResManager.loadKDString("本次共作废%1$s张发票：成功%2$s张，失败%3$s张",
                            "InvalidInvoiceControl_4", "imc-sim-service", new Object[0]), success, success - defeat, defeat), plugin,
                    ResManager.loadKDString("取消", "InvalidInvoiceControl_5", "imc-sim-service", new Object[0]),
                    ResManager.loadKDString("确认", "InvalidInvoiceControl_6", "imc-sim-service", new Object[0]), errMsg);
        }
    }
}
