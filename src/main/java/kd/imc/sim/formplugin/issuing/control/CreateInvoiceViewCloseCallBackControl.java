/*
 * Routes the close callbacks of dialogs opened from the invoice-issuing form to a handler chosen
 * by the callback's action id. Each handler reads the dialog's return data and does one of two
 * things. It may write values straight into the form model, as for the seller address and the
 * buyer or seller title. Or it may build a map carrying an "eventkey" and push it to the custom
 * HTML control "customcontrolap" through ViewUtil.bindDataToHtml. The discount and deduction-row
 * handlers also read page-cache entries ("rowData", "deducIndex") that must already be filled when
 * the dialog closes.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;

public class CreateInvoiceViewCloseCallBackControl extends CreateInvoiceBaseControl {

    /**
     * 弹窗子界面，关闭回调时根据actionId进行页面操作
     * @param ev
     */
    public static void handleCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent ev) {
        // A null action id would make the string switch below throw a NullPointerException, so
        // every dialog routed here must be opened with an action id.
        String actionId = ev.getActionId();
        switch (actionId) {
            case "queryGoods":
                // A goods dialog closed without a choice returns no data, and the form is left
                // unchanged.
                if (ev.getReturnData() == null) {
                    return;
                }
                Map<String, Object> map = CreateInvoiceControl.handleGoodsCodeCloseCallBack(ev, plugin);
                // The special-type blanking must run before binding so that the HTML control
                // receives the already cleared fields.
                clearDataFromSpecialType(plugin, map);
                ViewUtil.bindDataToHtml(plugin, map,"customcontrolap");
                return;
            case "close_call_back_seller_bank_addr":
                handleChooseSaleAddress(ev, plugin.getView());
                return;
            case "close_call_back_discount":
                handleDiscountCloseCallBack(ev, plugin);
                return;
            case "close_call_back_buyer_name":
                // The same handler serves both buyer and seller titles; only the field keys
                // differ, and passing "buyertaxno" as the tax-number key is what switches on the
                // buyer-only fields.
                handleBuyerTitleCloseCallBack(ev, plugin, "buyertaxno","buyername", "buyeraddr", "buyerbank","querytitlediy");
                return;
            case "close_call_back_seller_name":
                handleBuyerTitleCloseCallBack(ev, plugin, "salertaxno","salername", "saleraddr", "salerbank","salernamediy");
                return;
            case "callback_sim_deduction_dialog":
                CreateInvoiceControl.confirmDeduction(ev, plugin);
                return;
            case "callback_sim_input_red_invoice":
                // Nothing follows the switch, so break and return behave the same in these cases.
                CreateInvoiceRedControl.confirmInputRedInvoice(ev, plugin, plugin.getView());
                break;
            case "callback_sim_invoice_volumn_info_dialog":
                CreateInvoiceControl.handleSelectInvoiceVolumn(ev, plugin);
                break;
            case "bdm_tax_login":
                // A null response is treated as a failed login and only produces the error
                // notification.
                AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO)ev.getReturnData();
                if (null != response) {
                    // When the login was made for the credit-quota request path, only the quota is
                    // refreshed; any other login re-runs the invoice binding with an empty map.
                    if (AllEleInterfaceTypeEnum.QUERY_CREDIT_QUOTA.getRequestPath().equals(response.getCustomParams().get("request_path"))) {
                        CreateInvoiceControl.setCreditQuota(plugin);
                        return;
                    }
                    CreateInvoiceControl.openInvoiceBindDataToHtml(plugin, Maps.newHashMap());
                }else{
                    plugin.getView().showErrorNotification(ResManager.loadKDString("登录失败，请检查数电账号", "CreateInvoiceViewCloseCallBackControl_0", "imc-sim-service", new Object[0]));
                }
                break;
            case "chooseAllEInvoice":
            // Both selection dialogs return primary keys of sim_vatinvoice rows and share one
            // row-filling handler.
            case "chooseInvoice":
                updateCezsRow(plugin, ev);
                break;
            default:
                return;
        }
    }

    /**
     * 清除特殊票种的数据
     * @param plugin
     * @param map
     */
    private static void clearDataFromSpecialType(AbstractFormPlugin plugin, Map<String, Object> map) {
        // Blanks fields in the goods map according to the form's "specialtype": "E06" and "E05"
        // clear "ggxh" and "xmdw", and "E03" also clears both unit-price keys "xmdj" and "xmdjhs".
        // Any other value leaves the map as returned.
        Object specialType = plugin.getView().getModel().getValue("specialtype");
        if ("E06".equals(specialType)) {
            map.put("ggxh", "");
            map.put("xmdw", "");
        }
        if ("E03".equals(specialType)) {
            map.put("ggxh", "");
            map.put("xmdw", "");
            map.put("xmdj", "");
            map.put("xmdjhs", "");
        }
        if ("E05".equals(specialType)) {
            map.put("ggxh", "");
            map.put("xmdw", "");
        }
    }

    /**
     * Loads the invoices picked in the dialog and sends one row of deduction data to the HTML
     * control under eventkey "setCEZSRow". The single rowData map is reused on each pass of the
     * loop, so with several invoices the values left are those of the last one loaded. An empty
     * selection still binds an empty row.
     */
    private static void updateCezsRow(AbstractFormPlugin plugin, ClosedCallBackEvent ev) {
        Object rd = ev.getReturnData();
        if(null!=rd) {
            ListSelectedRowCollection pks = (ListSelectedRowCollection) rd;
            Object[] invoicePks = pks.getPrimaryKeyValues();
            // Only the six listed fields are loaded, so any other field read from these objects
            // would not be populated.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",String.join(",", "invoiceamount", "totalamount", "issuetime", "invoicetype", "invoicecode", "invoiceno"),new QFilter("id", "in", invoicePks).toArray());
            HashMap<String, Object> rowData=new HashMap<>();
            // "deducIndex" from the page cache tells the HTML control which row to fill; it is
            // copied unchanged into the row data.
            String deducIndex=plugin.getPageCache().get("deducIndex");
            for (DynamicObject invoice : invoices) {
                // All-electronic invoices fill only "etaxinvoiceno", while other types fill the
                // code and number pair instead.
                if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                    rowData.put("etaxinvoiceno",invoice.getString("invoiceno"));
                } else {
                    rowData.put("deductioninvoicecode",invoice.getString("invoicecode"));
                    rowData.put("deductioninvoiceno",invoice.getString("invoiceno"));
                }
                rowData.put("invoicedate", DateUtils.format(invoice.getDate("issuetime"),"yyyy-MM-dd"));
                rowData.put("evidenceamount",invoice.getBigDecimal("totalamount"));
                // The deduction amount is sent as null so the row starts without one, while the
                // evidence amount takes the invoice's total amount.
                rowData.put("deductionamount",null);
                rowData.put("orievidenceamount",invoice.getBigDecimal("invoiceamount"));
                rowData.put("index",deducIndex);

            }
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put("eventkey", "setCEZSRow");
            showDataMap.put("rowData",rowData);
            ViewUtil.bindDataToHtml(plugin, showDataMap,"customcontrolap");
        }

    }

    /**
     * 选择销方地址返回处理
     * @param event
     * @param view
     */
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        // Each selected row overwrites the same two seller fields, so with several rows the last
        // one loaded decides the result.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData != null) {
            for (ListSelectedRow row : returnData) {
                Object primaryKeyValue = row.getPrimaryKeyValue();
                DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");
                updateSaleAddressView(object, view);
            }
        }
    }

    /**
     * 更新销方地址
     * @param object
     * @param view
     */
    public static void updateSaleAddressView(DynamicObject object, IFormView view) {
        // Copies "invoiceaddr" into "saleraddr" and "openuserbank" into "salerbank" on the form
        // model.
        view.getModel().setValue("saleraddr", object.getString("invoiceaddr"));
        view.getModel().setValue("salerbank", object.getString("openuserbank"));
    }

    /**
     * 折扣行处理
     * @param event
     */
    public static void handleDiscountCloseCallBack(ClosedCallBackEvent event, AbstractFormPlugin formPlugin) {
        // Turns the discount amount returned by the dialog into a negative discount row built from
        // the cached goods row. For example, with hsbz "1", discount 113 and sl 0.13, it gives
        // xmjehs = -113, xmje = -113 / 1.13 = -100.00000000 and se = -13.00. With another hsbz,
        // discount 100 and sl 0.13, it gives xmje = -100, se = -13.00 and xmjehs = -113.00.
        BigDecimal discount = (BigDecimal) event.getReturnData();
        if (discount != null) {
            // The page cache must hold the JSON of the row being discounted under "rowData",
            // because its "sl" rate drives every amount below.
            String rowData = formPlugin.getPageCache().get("rowData");
            JSONObject json = JSONObject.parseObject(rowData);
            BigDecimal xmje;
            BigDecimal xmjehs;
            Object sl = json.get("sl");
            BigDecimal one = new BigDecimal(1);
            BigDecimal slBigDecimal = null;
            if (sl instanceof BigDecimal) {
                slBigDecimal = (BigDecimal) sl;
            } else {
                // Any non-BigDecimal rate is parsed from its string form, so a missing rate
                // becomes "null" and makes the BigDecimal constructor throw NumberFormatException.
                slBigDecimal = new BigDecimal(String.valueOf(sl));
            }
            BigDecimal se;
            if ("1".equals(formPlugin.getView().getModel().getValue("hsbz"))) {
                xmjehs = discount.negate();
                // The net amount keeps 8 decimals so the tax is rounded only once, to 2 decimals,
                // on the next line.
                xmje = xmjehs.divide(one.add(slBigDecimal), 8, BigDecimal.ROUND_HALF_UP);
                se = xmje.multiply(slBigDecimal).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                xmje = discount.negate();
                se=xmje.multiply(slBigDecimal).setScale(2, BigDecimal.ROUND_HALF_UP);
                xmjehs = xmje.add(se);
            }
            // xmje is rounded to 2 decimals on output. xmjehs is sent at its own scale: the
            // negated discount as given when tax is included, or otherwise the sum of xmje and the
            // 2-decimal tax.
            json.put("xmje", xmje.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            json.put("xmjehs", xmjehs.toString());
            // The row is marked with xmlx "1", and the spec, unit, unit-price and quantity fields
            // are blanked because a discount row carries only amounts.
            json.put("xmlx", "1");
            json.put("ggxh", "");
            json.put("xmdw", "");
            json.put("xmdj", "");
            json.put("xmdjhs", "");
            json.put("xmsl", "");
            json.put("se", se.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put("eventkey", "opendiscount");
            showDataMap.put("rowData",json);
            // The invoice type and special type are sent along so the HTML control can lay out the
            // discount row for the current invoice.
            showDataMap.put("invoicetype",formPlugin.getView().getModel().getValue("invoicetype"));
            showDataMap.put("specialtype",formPlugin.getView().getModel().getValue("specialtype"));
            ViewUtil.bindDataToHtml(formPlugin, showDataMap,"customcontrolap");
        }

    }

    /**
     * Uses only the first selected title. A buyertype of "1" or "3" copies "taxno" into the
     * tax-number field, "2" copies "idcode", and for the buyer it sets buyerproperty to "0", "1"
     * or "2" in the same order. Any other buyertype leaves the tax number and buyerproperty as
     * they were. After that the name, address and bank are always written, and finally the custom
     * view's title is updated.
     */
    public static void handleBuyerTitleCloseCallBack(ClosedCallBackEvent event, AbstractFormPlugin formPlugin, String taxNo, String name, String addr, String bank,String customViewKey) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData != null) {
            ListSelectedRow row = returnData.get(0);
            boolean isBuyer = "buyertaxno".equals(taxNo);
            // Only these fields of the title record are loaded for the copy below.
            String filed="taxno,name,telephone,addr,openingbank,bankaccount,mobilephone,email,idcode,buyertype";
            DynamicObject buyerTitleDynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bdm_invice_title_strate",filed);
            if("1".equals(buyerTitleDynamicObject.getString("buyertype"))){
                formPlugin.getView().getModel().setValue(taxNo, buyerTitleDynamicObject.get("taxno"));
                if (isBuyer) {
                    formPlugin.getView().getModel().setValue("buyerproperty", "0");
                }
            }else if("2".equals(buyerTitleDynamicObject.getString("buyertype"))){
                formPlugin.getView().getModel().setValue(taxNo, buyerTitleDynamicObject.get("idcode"));
                if (isBuyer) {
                    formPlugin.getView().getModel().setValue("buyerproperty", "1");
                }
            }else if("3".equals(buyerTitleDynamicObject.getString("buyertype"))){
                formPlugin.getView().getModel().setValue(taxNo, buyerTitleDynamicObject.get("taxno"));
                if (isBuyer) {
                    formPlugin.getView().getModel().setValue("buyerproperty", "2");
                }
            }
            formPlugin.getView().getModel().setValue(name, buyerTitleDynamicObject.getString("name"));
            formPlugin.getView().getModel().setValue(addr, buyerTitleDynamicObject.get("addr"));
            formPlugin.getView().getModel().setValue(bank, buyerTitleDynamicObject.get("openingbank"));
            // Phone and email exist only on the buyer side, so the seller title skips them.
            if (isBuyer) {
                formPlugin.getView().getModel().setValue("buyerphone", buyerTitleDynamicObject.get("mobilephone"));
                formPlugin.getView().getModel().setValue("buyeremail", buyerTitleDynamicObject.get("email"));
            }
            CreateInvoiceCustomViewControl.updateTitleToCustomView(formPlugin, customViewKey, buyerTitleDynamicObject.getString("name"));
        }
    }

}
