/*
 * Drives paper printing from a dialog. On bind, it loads the invoices named in the custom params
 * and fills the list. It then asks the device given by the first invoice's jqbh for its printers.
 * On the print click, it caches the chosen printer under a key built from type and jqbh, then
 * sends one print request per invoice in list order. The first failure stops the loop, records
 * where it failed in the page cache and opens the result page in failure mode. If no request
 * fails, the page opens in success mode.
 */
package kd.imc.sim.formplugin.issuing.paperprint;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.PaperPrintHelper;
import kd.imc.sim.formplugin.issuing.paperprint.control.PrintInvoiceControl;

import org.apache.commons.lang3.StringUtils;

/**
 * 纸票打印、套打对话框（sim_labelape_print、sim_labelape_print_select，参数 keys 发票主键、type 打印类型）：
 * 打开时列出待打印发票（分录 entryentity）并向开票设备取打印机列表（下拉 printmer）；打印按钮 print 逐张送设备打印，
 * 打完或失败时打开结果页。失败信息存页面缓存 printErr（{printseq, invoicecode, invoiceno}）与 printErrorMsg。
 */
public class InvoicePrintPlugin extends AbstractFormPlugin {

    /**
     * Page cache key for the first failed invoice. The same key is passed to the result page.
     */
    private static final String PRINT_ERR = "printErr";

    @Override
    public void afterBindData(EventObject e) {
        String type = printType();
        DynamicObject[] invoices = invoices(type);
        PrintInvoiceControl.initListViewAndShowSummation(this, type, invoices);
        // Needs at least one invoice, because the device number and org come from element 0 only.
        String jqbh = invoices[0].getString("jqbh");
        JSONObject printers = PrintInvoiceControl.sendGetPrintMachineRequest(jqbh,
                DynamicObjectUtil.getDynamicObjectLongValue(invoices[0].get("orgid")));
        // Uses the same cache key that click writes the chosen printer under.
        PrintInvoiceControl.handleGetPrinterMachineResponse(this, printers, PrintInvoiceControl.getPrinterNameCacheKey(type, jqbh));
    }

    @Override
    public void registerListener(EventObject e) {
        getView().getControl("print").addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        if (!"print".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String type = printType();
        DynamicObject[] invoices = invoices(type);
        // The plugin keeps no field for the invoices, so each click reloads them from the keys and
        // again takes the device from the first one.
        String jqbh = invoices[0].getString("jqbh");
        String printer = (String) getModel().getValue("printmer");
        CacheHelper.put(PrintInvoiceControl.getPrinterNameCacheKey(type, jqbh), printer);
        for (int i = 0; i < invoices.length; i++) {
            DynamicObject invoice = invoices[i];
            String request = PrintInvoiceControl.makeComponentReqJSON(invoice, type, printer).toJSONString();
            String errorMsg = PrintInvoiceControl.sendPrintInvoiceRequest(request, ComponentServiceHelper.getComponentRequestUrl(jqbh), invoice);
            if (StringUtils.isNotBlank(errorMsg)) {
                JSONObject printErr = new JSONObject();
                // printseq is 1-based: a failure on the third invoice, where i = 2, records 3.
                printErr.put("printseq", i + 1);
                printErr.put("invoicecode", invoice.getString("invoicecode"));
                printErr.put("invoiceno", invoice.getString("invoiceno"));
                getPageCache().put(PRINT_ERR, printErr.toJSONString());
                getPageCache().put("printErrorMsg", errorMsg);
                PrintInvoiceControl.jumpShowPrintSuccessOrErrorPage(this, PRINT_ERR, false);
                return;
            }
        }
        PrintInvoiceControl.jumpShowPrintSuccessOrErrorPage(this, PRINT_ERR, true);
    }

    private String printType() {
        return String.valueOf(PaperPrintHelper.getCustomParams(this).get("type"));
    }

    /**
     * The entity type follows the print type through PrintInvoiceControl.getFormId, so the same
     * keys are loaded against the form that matches type.
     */
    private DynamicObject[] invoices(String type) {
        Map<String, Object> params = PaperPrintHelper.getCustomParams(this);
        return BusinessDataServiceHelper.load(((List<?>) params.get("keys")).toArray(),
                EntityMetadataCache.getDataEntityType(PrintInvoiceControl.getFormId(type)));
    }
}
