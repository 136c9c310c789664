/*
 * Keeps the goods, tax classification and tax rate fields of item rows consistent when a goods
 * record or tax class code is picked, and passes a goods pick on to a discount row directly below.
 * selectGoodsId checks the selection against the header taxation style, then calls
 * updateRowGoodsId for the row and, if the next row is a discount row, again for that row.
 * OriginalBillPluginRowControl also calls updateRowGoodsId and updateRowTaxCode when it creates a
 * discount row, passing flags that stop the tax rate from being overwritten. On purchase invoice
 * types both methods call updatePurchaseInvoiceItem instead of taking policy data from the record.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * 原始单据插件
 * 主要是处理 商品税编，折扣行 商品行相互联动
 */
public class OriginalBillPluginTaxCodeControl extends OriginalBillPluginBaseControl {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillPluginTaxCodeControl.class);

    /**
     * 选择商品编码的联动操作
     *
     * @param event
     */
    public static void selectGoodsId(AfterF7SelectEvent event, IFormView view, int selectRow) {
        // More than one selected record throws an exception. The chosen goods is then read back
        // from the row's goodsid value, not from the event.
        int count = event.getListSelectedRowCollection().size();
        if (count > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一条内容", "OriginalBillPluginTaxCodeControl_2", "imc-sim-service"));
        }
        DynamicObject goodsInfo = (DynamicObject) view.getModel().getValue("goodsid", selectRow);
        if (goodsInfo == null) {
            return;
        }

        //其他联动逻辑
        Object privilegeType = goodsInfo.get("privilegetype");
        Object zsfs = view.getModel().getValue("taxationstyle");
        // Under reduced taxation, goods whose privilege type is not reduced are cleared from the
        // row. Goods whose tax rate differs from that of another row are also refused.
        if (ReducedHelper.isReduced(zsfs)) {
            //说明是减按计征
            if (ReducedHelper.isPrivilegeTypeNotReduced(privilegeType)) {
                //减按计征不能选择非减按计征的项目。
                view.getModel().setValue("goodsid", null, selectRow);
                view.showErrorNotification(ResManager.loadKDString("减按计征只能选择优惠政策内容为简易征收的开票项", "OriginalBillPluginTaxCodeControl_3", "imc-sim-service"));
                return;
            }
            DynamicObjectCollection itemList = view.getModel().getEntryEntity("sim_original_bill_item");
            if (itemList.size() > 1) {
                String goodsInfoTaxRate = goodsInfo.getString("taxrate");
                int rowIndex = 0;
                for (DynamicObject item : itemList) {
                    if (selectRow == rowIndex++) {
                        continue;
                    }
                    String taxRate = item.getString("taxrate");
                    // Another row only counts when its tax rate string contains "0.", and the two
                    // rates are compared as exact strings.
                    if (String.valueOf(taxRate).contains("0.") && !goodsInfoTaxRate.equals(taxRate)) {
                        view.getModel().setValue("goodsid", null, selectRow);
                        view.showErrorNotification(ResManager.loadKDString("减按计征不支持开具多税率发票,请重新选择开票项", "OriginalBillPluginTaxCodeControl_4", "imc-sim-service"));
                        return;
                    }
                }
            }
        }

        //修改当前行信息
        updateRowGoodsId(view, selectRow, goodsInfo, "2", "0");

        //修改下一行的信息
        try {
            // A non-null amount on the next row is used to test whether that row exists. Any
            // exception from this follow-on update is only logged, so the change to the current
            // row stays.
            if (view.getModel().getValue("amount", selectRow + 1) != null) {
                Object nextRowType = view.getModel().getValue("rowtype", selectRow + 1);
                if ("1".equals(nextRowType)) {
                    //下一行为折扣行时同步商品信息
                    view.getModel().setValue("goodsid", goodsInfo.get("id"), selectRow + 1);
                    // Row type "1" makes updateRowGoodsId skip specification, unit and prices,
                    // while addDiscount "0" still lets it set the tax rate from the goods.
                    updateRowGoodsId(view, selectRow + 1, goodsInfo, "1", "0");
                }
            }
        } catch (Exception e) {
            LOGGER.error("更新税收分类编码失败", e);
        }
    }

    /**
     * @param view
     * @param selectRow
     * @param goodsInfo
     * @param rowType   普通行 折扣行标记
     */
    public static void updateRowGoodsId(IFormView view, int selectRow, DynamicObject goodsInfo, String rowType, String addDiscount) {
        // Looks up the goods' tax class code and throws if there is none. It then writes policy,
        // tax rate, number, name and tax class fields inside init mode and refreshes the row. For
        // ordinary rows only, it afterwards sets specification, unit and prices outside init mode.
        if (goodsInfo == null) {
            return;
        }
        // The tax class is resolved from the id of the goods' taxcode reference, and a null result
        // stands for both the missing case and the summary-item case.
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCodeById(DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.getDynamicObject("taxcode")));
        // 税收分类编码为汇总项或不存在
        if (null == taxClassCode) {
            throw new KDBizException(ResManager.loadKDString("税收分类编码为汇总项或不存在", "OriginalBillPluginTaxCodeControl_0", "imc-sim-service"));
        }
        // 开启模型更新
        view.getModel().beginInit();
        String specialType = (String) view.getModel().getValue("specialtype");
        if (TaxUtils.isPurchaseInvoice(specialType)) {
            OriginalBillPluginRowControl.updatePurchaseInvoiceItem(view, selectRow, rowType);
        } else {
            view.getModel().setValue("policylogo", goodsInfo.getString("privilegeflag"), selectRow);
            view.getModel().setValue("policycontants", goodsInfo.getString("privilegetype"), selectRow);
            // The discount-row caller has already copied taxrate from the discounted row, so the
            // value is kept here.
            if (!"addDiscountRow".equals(addDiscount)) {
                view.getModel().setValue("taxrate", goodsInfo.getBigDecimal("taxrate"), selectRow);
            }
        }
        view.getModel().setValue("spbm", goodsInfo.get("number"), selectRow);
        view.getModel().setValue("goodsname", goodsInfo.getString("name"), selectRow);
        view.getModel().setValue("taxratecodeid", taxClassCode.get("id"), selectRow);
        view.getModel().setValue("goodscode", taxClassCode.getString("mergecode"), selectRow);
        view.getModel().setValue("goodssimplename", taxClassCode.getString("simplename"), selectRow);
        // 关闭模型更新
        view.getModel().endInit();
        view.updateView("sim_original_bill_item", selectRow);
        // 普通行还需填写规格、单位和单价，折扣行不需要
        if ("2".equals(rowType)) {
            view.getModel().setValue("specification", goodsInfo.get("specifications"), selectRow);
            view.getModel().setValue("unit", goodsInfo.get("unit"), selectRow);
            String isInclusive = goodsInfo.getString("isinclusive");
            // When the price is reported as zero, the row's unit prices are left unchanged.
            boolean isZero = BigDecimalUtil.compareZero(goodsInfo.getBigDecimal("price"));
            if (!isZero) {
                if ("1".equals(isInclusive)) {
                    // 含税
                    // 不含税单价 = 含税单价/(1+税率)
                    BigDecimal unitPrice = goodsInfo.getBigDecimal("price").divide(goodsInfo.getBigDecimal("taxrate").add(BigDecimal.ONE), 8, RoundingMode.HALF_UP);
                    view.getModel().setValue("unitprice", unitPrice, selectRow);
                    view.getModel().setValue("taxunitprice", goodsInfo.get("price"), selectRow);
                } else {
                    // 不含税
                    // 含税单价 = 不含税单价*(1+税率)
                    BigDecimal taxunitPrice = goodsInfo.getBigDecimal("price").multiply(goodsInfo.getBigDecimal("taxrate")).add(goodsInfo.getBigDecimal("price"));
                    view.getModel().setValue("unitprice", goodsInfo.get("price"), selectRow);
                    view.getModel().setValue("taxunitprice", taxunitPrice, selectRow);
                }
            }


        }


    }


    /**
     * 手动选择税收分类编码、商品简称
     *
     * @param view
     * @param selectRow
     * @param taxClassCode
     */
    public static void updateRowTaxCode(IFormView view, int selectRow, DynamicObject taxClassCode, boolean isAddDiscount) {
        // Sets the row's simple name and merged code from the chosen tax class code. On purchase
        // invoices it then applies the exempt settings with rowType "1", meaning tax rate 0 and
        // policy logo only. Otherwise it sets the tax rate from the code, unless the bill source
        // is "2" or "3" or the call comes from discount row creation. A null code clears the
        // simple name and throws.
        if (taxClassCode != null) {
            view.getModel().setValue("goodssimplename", taxClassCode.get("simplename"), selectRow);
            view.getModel().setValue("goodscode", taxClassCode.getString("mergecode"), selectRow);
            String specialType = (String) view.getModel().getValue("specialtype");
            if (TaxUtils.isPurchaseInvoice(specialType)) {
                OriginalBillPluginRowControl.updatePurchaseInvoiceItem(view, selectRow, "1");

            } else {
                // For bill sources "2" and "3" the early return skips only the tax rate, since the
                // names are already written.
                boolean isBillPush = "3".equals(view.getModel().getValue("billsource")) || "2".equals(view.getModel().getValue("billsource"));
                if (isBillPush) {
                    return;
                }
                if (!isAddDiscount) {
                    // stripTrailingZeros normalises the scale, so "0.1300" becomes 0.13. A
                    // non-numeric taxrate string makes the BigDecimal constructor throw
                    // NumberFormatException.
                    view.getModel().setValue("taxrate", new BigDecimal(taxClassCode.getString("taxrate")).stripTrailingZeros(), selectRow);
                }
            }
        } else {
            view.getModel().setValue("goodssimplename", "", selectRow);
            throw new KDBizException(ResManager.loadKDString("税收分类编码不能为空", "OriginalBillPluginTaxCodeControl_1", "imc-sim-service"));
        }
    }


}
