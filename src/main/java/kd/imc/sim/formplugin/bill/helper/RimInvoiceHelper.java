/*
 * Builds a new sim_vatinvoice object from a received invoice record and returns it unsaved. Header
 * fields are copied first, then each source item becomes one invoice row. While the rows are
 * built, each is marked as a normal, discount or discounted row, and the special invoice type is
 * worked out. The inventory mark is set last from the final row count.
 */
package kd.imc.sim.formplugin.bill.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.utils.MathUtils;

public class RimInvoiceHelper {

    /**
     * Compared against the source record's entity type name; records of this type skip the bank
     * and address fields.
     */
    private static final String RIM_ALL_E_BILL_KEY = "rim_inv_electric";

    public static DynamicObject createInvoiceByRim(DynamicObject rimInvoice) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        //开票时间
        invoice.set("issuetime", rimInvoice.get("invoice_date"));
        //发票类型/代码
        DynamicObject invoiceType = rimInvoice.getDynamicObject("invoice_type");
        if (invoiceType != null) {
            invoice.set("invoicetype", InvoiceType.getInvoiceTypeCodeByBaseCode(invoiceType.getString("number")));
        }

        //销方税号
        invoice.set("salertaxno", rimInvoice.get("saler_tax_no"));
        //销方名称
        invoice.set("salername", rimInvoice.get("saler_name"));


        // The type name decides which header fields exist on the source.
        String invKey = rimInvoice.getDynamicObjectType().getName();
        if (!RIM_ALL_E_BILL_KEY.equals(invKey)) {
            //销方开户行及账号
            invoice.set("salerbank", rimInvoice.get("saler_account"));
            //销方地址及电话
            invoice.set("saleraddr", rimInvoice.get("saler_address_phone"));

            //购方开户行及账号
            invoice.set("buyerbank", rimInvoice.get("buyer_account"));
            //购方地址及电话
            invoice.set("buyeraddr", rimInvoice.get("buyer_address_phone"));
        }

        //购方纳税人识别号
        invoice.set("buyertaxno", rimInvoice.get("buyer_tax_no"));
        //购方纳税人性质 默认机构
        invoice.set("buyerproperty", "0");
        //购方名称
        invoice.set("buyername", rimInvoice.get("buyer_name"));

        // 合计金额
        invoice.set("totalamount", rimInvoice.get("total_amount"));
        // 合计税额
        invoice.set("totaltax", rimInvoice.get("total_tax_amount"));
        // 价税合计
        invoice.set("invoiceamount", rimInvoice.get("invoice_amount"));
        // 发票代码
        if (DynamicObjectUtil.checkDynamicObjectHasField(rimInvoice, "invoice_code")) {
            // Copied only when the source entity defines this field, so entity types without an
            // invoice code still convert.
            invoice.set("invoicecode", rimInvoice.get("invoice_code"));
        }
        // 发票号码
        invoice.set("invoiceno", rimInvoice.get("invoice_no"));
        // 云单号
        invoice.set("billno", UUID.getBatchNumber());
        //估税组织
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(rimInvoice.getDynamicObject("org")));
        // 含税标志 不含税
        invoice.set("hsbz", "0");
        // 备注
        invoice.set("remark", rimInvoice.get("remark"));
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        DynamicObjectCollection rimItems = rimInvoice.getDynamicObjectCollection("items");

        // Starts at "00" and becomes "11" once any row's goods code starts with 1030402; later
        // rows never reset it.
        String specialType = "00";
        // A negative header total marks a red invoice, which reverses the expected sign of normal
        // rows below.
        boolean redInvoice = rimInvoice.getBigDecimal("total_amount").compareTo(BigDecimal.ZERO) < 0;
        for (int i = 0; i < rimItems.size(); i++) {
            DynamicObject rimItem = rimItems.get(i);
            DynamicObject item = invoiceItems.addNew();
            // 序号
            item.set("seq", i + 1);
            // 项目名称
            item.set("goodsname", rimItem.get("goods_name"));
            // 编码
            item.set("goodscode", rimItem.get("goods_code"));
            // 规格型号
            item.set("specification", rimItem.get("spec_model"));
            // 单价
            item.set("unitprice", rimItem.get("unit_price"));
            // 数量
            BigDecimal num = rimItem.getBigDecimal("num");
            // The quantity is kept in a local because it is also the divisor for the tax-inclusive
            // unit price.
            item.set("num", num);
            // 税率
            item.set("taxrate", rimItem.getBigDecimal("tax_rate").stripTrailingZeros().toString());
            // 单位
            item.set("unit", rimItem.get("unit"));
            // 金额
            item.set("amount", rimItem.get("detail_amount"));
            // 税额
            item.set("tax", rimItem.get("tax_amount"));
            // 价税合计
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            // 含税单价
            if (!MathUtils.isNullOrZero(num)) {
                // Tax-inclusive unit price is (amount + tax) / num, rounded half-up to 8 places;
                // for example 113 / 3 = 37.66666667. It is skipped when num is null or zero.
                item.set("taxunitprice", item.getBigDecimal("taxamount").divide(num, 8, BigDecimal.ROUND_HALF_UP));
            }

            //不动产项目
            if (item.getString("goodscode").startsWith("1030402")) {
                specialType = "11";
            }

            // 发票行性质 正数 0 负数 1
            int amountSign = item.getBigDecimal("amount").compareTo(BigDecimal.ZERO);
            // A row is normal when its amount sign matches the invoice direction: positive on a
            // normal invoice, negative on a red one. A zero amount always falls to the discount
            // branch.
            if (redInvoice ? amountSign < 0 : amountSign > 0) {
                item.set("rowtype", "0");
            } else {
                // 设置为折扣行
                item.set("rowtype", "1");
                // 设置上一行为被折扣行
                if (i > 0 && "0".equals(invoiceItems.get(i - 1).getString("rowtype"))) {
                    // Only the immediately preceding row is re-marked as discounted, and only if
                    // it is still a plain normal row.
                    invoiceItems.get(i - 1).set("rowtype", "2");
                }
            }

            // 享受优惠政策
            item.set("taxpremark", rimItem.get("preferential_policy"));
            // 增值税特殊管理(免税 不征税)
            item.set("zzstsgl", rimItem.get("vat_exception"));

        }
        // More than eight rows sets the mark to "1"; eight or fewer sets it to "0".
        if (invoiceItems.size() > 8) {
            invoice.set("inventorymark", "1");
        } else {
            invoice.set("inventorymark", "0");
        }
        invoice.set("specialtype", specialType);
        return invoice;
    }
}
