/*
 * Fills the red-info form from the custom parameters it was opened with, and returns the invoice
 * that the red info is built against. initRedInfo first copies header parameters into the view
 * model and then picks a source. With no id, it writes the own party into the model and returns a
 * blank sim_vatinvoice. With an id and a non-saler applicant, it converts a rim_inv_special record
 * through createInvoiceByRim. With a saler applicant, it loads the sim_vatinvoice by that id. The
 * inherited flags isSaler, isFind and isDeduction are set along the way, and fillInBuyerRedInfo
 * reads isSaler.
 */
package kd.imc.sim.formplugin.redinfo.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;

public class AddInitRedInfoService extends AbstractInitRedInfoService {

    @Override
    protected DynamicObjectCollection buildRedInfoItems(DynamicObject obj, AbstractFormPlugin that) {
        // Line items come from the "items" entry of the given invoice object.
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("items");

        // An empty item collection yields null rather than an empty red collection, so callers
        // must handle null.
        if (CollectionUtils.isEmpty(collection)) {
            return null;
        }
        return RedInfoHelper.convertItemsBlueToRed(obj);//手动选择发票 或选择录入红字信息表他的票
    }

    @Override
    protected DynamicObject initRedInfo(AbstractFormPlugin that, SaleInfo saleInfo) {
        // Every value read below comes from the custom parameters of the form show parameter, so
        // missing keys simply set null in the model.
        Map<String, Object> customParams = that.getView().getFormShowParameter().getCustomParams();
        String applicant = (String) customParams.get("applicant");
        //初始化信息
        that.getView().getModel().setValue("infodate", new Date());
        that.getView().getModel().setValue("applicant", applicant);
        that.getView().getModel().setValue("originalinvoicecode", customParams.get("originalinvoicecode"));
        that.getView().getModel().setValue("originalinvoiceno", customParams.get("originalinvoiceno"));
        that.getView().getModel().setValue("originalissuetime", customParams.get("originalissuetime"));
        that.getView().getModel().setValue("billno", customParams.get("billno"));
        that.getView().getModel().setValue("systemsource", customParams.get("systemsource"));
        that.getView().getModel().setValue("infotype", customParams.get("infotype"));
        // This must run before the try block, because fillInBuyerRedInfo reads isSaler to decide
        // whether to fill the saler or the buyer fields; the flag is only ever set to true here.
        if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            isSaler = true;
        }
        try {
            Object id = customParams.get("id");
            // Without an id there is no source invoice, so only the own-party fields are filled
            // and an empty invoice is returned.
            if (null == id) {
                fillInBuyerRedInfo(saleInfo, that);
                return BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            }

            if (!RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
                // This first lookup, with an empty field list, only tests whether the record
                // exists; the full record, items included, is loaded by id afterwards.
                DynamicObject rimInvoice = BusinessDataServiceHelper.loadSingle("rim_inv_special", "", new QFilter("id", "=", id).toArray());
                if (rimInvoice == null) {
                    fillInBuyerRedInfo(saleInfo, that);
                    return BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                }
                rimInvoice = BusinessDataServiceHelper.loadSingle(id, "rim_inv_special");
                DynamicObject invoiceByRim = createInvoiceByRim(rimInvoice);
                // The converted invoice's buyer is replaced with the current sale info, so the own
                // organisation appears as buyer.
                invoiceByRim.set("buyername", saleInfo.getSaleName());
                invoiceByRim.set("buyertaxno", saleInfo.getSaleTaxNo());
                RedInfoHelper.fillInOriginalInvoice(that, invoiceByRim);
                isFind = true;
                return invoiceByRim;
            }
        } catch (Exception e) {
            that.getView().showErrorNotification(e.getMessage());
            return BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        }

        // Only a saler applicant with an id reaches this point, and its source is the
        // sim_vatinvoice with that id.
        isFind = true;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(customParams.get("id"), "sim_vatinvoice");
        // isDeduction is set only when taxedtype equals the deduction value of TaxedTypeEnum.
        if (TaxedTypeEnum.deduction.getValue().equals(dynamicObject.getString("taxedtype"))) {
            isDeduction = true;
        }
        dynamicObject.set("salername", saleInfo.getSaleName());
        dynamicObject.set("salertaxno", saleInfo.getSaleTaxNo());
        RedInfoHelper.fillInOriginalInvoice(that, dynamicObject);
        return dynamicObject;
    }

    /**
     * Builds an unsaved sim_vatinvoice by mapping header fields and every item of the
     * rim_inv_special record onto the sim field names.
     */
    private DynamicObject createInvoiceByRim(DynamicObject rimInvoice) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("issuetime", rimInvoice.get("invoice_date"));
        DynamicObject invoiceType = rimInvoice.getDynamicObject("invoice_type");
        if (invoiceType != null) {
            invoice.set("invoicetype", InvoiceType.getInvoiceTypeCodeByBaseCode(invoiceType.getString("number")));
        }
        invoice.set("salertaxno", rimInvoice.get("saler_tax_no"));
        invoice.set("salername", rimInvoice.get("saler_name"));
        invoice.set("salerbank", rimInvoice.get("saler_account"));
        invoice.set("saleraddr", rimInvoice.get("saler_address_phone"));
        invoice.set("buyertaxno", rimInvoice.get("buyer_tax_no"));
        invoice.set("buyername", rimInvoice.get("buyer_name"));
        invoice.set("buyerbank", rimInvoice.get("buyer_account"));
        invoice.set("buyeraddr", rimInvoice.get("buyer_address_phone"));
        invoice.set("hsbz", "0");
        invoice.set("remark", rimInvoice.get("remark"));
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");

        DynamicObjectCollection rimItems = rimInvoice.getDynamicObjectCollection("items");
        // Starts as "00" and becomes "11" once any item's goods code starts with "1030402"; later
        // items never reset it.
        String specialType = "00";
        //拷贝明细
        for (int i = 0; i < rimItems.size(); i++) {
            DynamicObject rimItem = rimItems.get(i);
            DynamicObject item = invoiceItems.addNew();
            item.set("goodsname", rimItem.get("goods_name"));
            item.set("goodscode", rimItem.get("goods_code"));
            item.set("specification", rimItem.get("spec_model"));
            item.set("unitprice", rimItem.get("unit_price"));
            BigDecimal num = rimItem.getBigDecimal("num");
            item.set("num", num);
            // Trailing zeros are stripped before the rate is stored as text, so 0.1300 becomes
            // "0.13".
            item.set("taxrate", rimItem.getBigDecimal("tax_rate").stripTrailingZeros().toString());
            item.set("unit", rimItem.get("unit"));
            item.set("amount", rimItem.get("detail_amount"));
            item.set("tax", rimItem.get("tax_amount"));
            // The tax-inclusive amount is amount plus tax, for example 100 + 13 = 113.
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            if (!MathUtils.isNullOrZero(num)) {
                // Rounding mode 4 is HALF_UP at 8 places, so 113 / 3 gives 37.66666667; rows whose
                // quantity is null or zero get no tax-inclusive unit price.
                item.set("taxunitprice", item.getBigDecimal("taxamount").divide(num, 8, 4));
            }
            if (item.getString("goodscode").startsWith("1030402")) {
                specialType = "11";
            }
            // A positive amount marks the row "0"; a zero or negative amount marks the row "1" and
            // re-marks the row before it as "2".
            if (item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0) {
                item.set("rowtype", "0");
            } else {
                item.set("rowtype", "1");
                invoiceItems.get(i - 1).set("rowtype", "2");
            }
        }
        // More than 8 items sets the mark to "1", so 9 rows give "1" and 8 rows give "0".
        if (invoiceItems.size() > 8) {
            invoice.set("inventorymark", "1");
        } else {
            invoice.set("inventorymark", "0");
        }

        invoice.set("specialtype", specialType);
        return invoice;
    }

    /**
     * 没找票默认按申请方设置本方信息
     *
     * @param saleInfo
     * @param that
     */
    private void fillInBuyerRedInfo(SaleInfo saleInfo, AbstractFormPlugin that) {
        // Used when no source invoice is found: the current sale info fills the applicant's own
        // side of the form.
        IFormView view = that.getView();
        //从开票信息配置获取销方信息
        DynamicObject dynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);

        if (isSaler) {
            view.getModel().setValue("salername", saleInfo.getSaleName());
            view.getModel().setValue("salertaxno", saleInfo.getSaleTaxNo());
            if (dynamicObject != null) {
                view.getModel().setValue("saleraddr", dynamicObject.getString("invoiceaddr"));
                view.getModel().setValue("salerbank", dynamicObject.getString("openuserbank"));
            }
        } else {
            view.getModel().setValue("buyername", saleInfo.getSaleName());
            view.getModel().setValue("buyertaxno", saleInfo.getSaleTaxNo());
            if (dynamicObject != null) {
                view.getModel().setValue("buyeraddr", dynamicObject.getString("invoiceaddr"));
                view.getModel().setValue("buyerbank", dynamicObject.getString("openuserbank"));
            }
        }

    }


}
