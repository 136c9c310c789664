/*
 * Writes invoice records received as a JSON array into sim_vatinvoice, one record per non-null
 * element. Each element is first looked up by invoice code and number. A match has its status and
 * a few fields updated in place; otherwise a new object is built from the JSON with a generated
 * bill number and default values. Both paths then set buyertype "2", refresh the base invoice type
 * and tax organization, save, and pass the existing-or-new flag to
 * InvoiceSyncControl.afterSaveInvoice.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.DeviceUtil;

public class InvoiceSyncResponseControl {

    /**
     * Returns the localized "no data to sync" text only for a null or empty array; otherwise it
     * returns the success text, even when every element was null and skipped.
     */
    public static String singleResponse(JSONArray invoiceArr, long orgId) {
        if (!CollectionUtils.isEmpty(invoiceArr)) {
            for (int i = 0; i < invoiceArr.size(); i++) {
                JSONObject resultObj = invoiceArr.getJSONObject(i);
                 if(resultObj!=null) {
                     //判断是否存在
                     String invoiceCode = resultObj.getString("invoicecode");
                     String invoiceNo = resultObj.getString("invoiceno");
                     // The lookup is by the code and number pair, so an incoming record whose pair
                     // is already stored updates that record instead of adding a second one.
                     DynamicObject vatObj = checkExist(invoiceCode, invoiceNo);
                     boolean invoiceExist = false;
                     if (vatObj != null) {
                         invoiceExist = true;
                     }
                     //存在
                     if (invoiceExist) {
                         invoiceExist(resultObj, vatObj);
                     } else {
                         //不存在
                         vatObj = transObj(resultObj);
                         // New records get a bill number of the form "300_" + batch number +
                         // "_0001".
                         vatObj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
                         // The issue source comes from the device type derived from "jqbh", which
                         // is also stored as given.
                         vatObj.set("issuesource", DeviceUtil.getDevType(resultObj.getString("jqbh")));
                         vatObj.set("jqbh", resultObj.getString("jqbh"));
                         vatObj.set("orgid", orgId);
                         vatObj.set("ofdstatus", "0");
                         //折扣信息更新
                         IssueInvoiceService.updateDiscountInfo(vatObj);
                     }
                     // Set again on both paths so that existing records also end up with buyertype
                     // "2" before saving.
                     vatObj.set("buyertype", "2");
                     IssueInvoiceService.updateBaseInvoiceType(vatObj);
                     IssueInvoiceService.updateTaxOrg(vatObj);
                     ImcSaveServiceHelper.save(vatObj);
                     // The flag tells the after-save step whether the record was updated or newly
                     // created.
                     InvoiceSyncControl.afterSaveInvoice(invoiceExist, vatObj);
                 }
            }
        }else {
            return ResManager.loadKDString("没有找到可同步数据","InvoiceSyncResponseControl_1", "imc-sim-service", new Object[0]);
        }
        return ResManager.loadKDString("发票同步成功","InvoiceSyncResponseControl_0", "imc-sim-service", new Object[0]);
    }

    /**
     * 发票已存在处理
     */
    public static void invoiceExist(JSONObject resultObj, DynamicObject vatObj) {
        // Updates an existing record from the incoming JSON. The bill status is filled only when
        // it is blank, and the org id only when it is null, taken then from the current request
        // context. The "result" field is cleared.
        String invoiceStatus = resultObj.getString("invoicestatus");
        vatObj.set("invoicestatus", invoiceStatus);
        if(StringUtils.isBlank(vatObj.getString("billstatus"))){
            vatObj.set("billstatus",BillHelper.getBillStatusByTableName("sim_invoice_valid_list","2"));
        }
        String issueType = resultObj.getString("issuetype");
        vatObj.set("issuetype", issueType);
        vatObj.set("buyeraddr", resultObj.getString("buyeraddr"));
        vatObj.set("buyerbank", resultObj.getString("buyerbank"));
        vatObj.set("remark", resultObj.getString("remark"));
        if (vatObj.get("orgid") == null) {
            vatObj.set("orgid", RequestContext.get().getOrgId());
        }
        vatObj.set("skm", resultObj.getString("skm"));
        vatObj.set("checkcode", resultObj.getString("checkcode"));
        vatObj.set("result", "");
    }

    /**
     * 检查是否存在
     */
    private static DynamicObject checkExist(String invoice_code, String invoice_no) {
        // Matches on both invoice code and invoice number and loads every property of
        // sim_vatinvoice, so the existing record can be saved back in full.
        QFilter filter = new QFilter("invoicecode", "=", invoice_code);
        filter.and("invoiceno", "=", invoice_no);
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray());
    }

    /**
     * json转动态对象
     */
    public static DynamicObject transObj(JSONObject resultObj) {
        // Builds a new sim_vatinvoice object from the JSON and then overrides buyertype, issue
        // status, create time and bill status with fixed values. A blank "orderno" is replaced by
        // a random UUID. The issue and invalid dates are set again straight from the JSON, and the
        // remaining red-flush amount is set last.
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.json2DynamicObjectContainItems(resultObj, invoiceObj, false);
        invoiceObj.set("buyertype", "2");
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("createtime", new Date());
        invoiceObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list","2"));
        String ddh = StringUtils.isBlank(resultObj.getString("orderno")) ? UUID.randomUUID() : resultObj.getString("orderno");
        invoiceObj.set("orderno", ddh);
        invoiceObj.set("issuetime", resultObj.get("issuetime"));
        invoiceObj.set("invaliddate", resultObj.get("invaliddate"));
        //初始化蓝票剩余红冲金额
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
        return invoiceObj;
    }

}
