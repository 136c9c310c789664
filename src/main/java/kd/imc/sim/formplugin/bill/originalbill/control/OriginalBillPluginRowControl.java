/*
 * Manages the item rows of the original bill form: loading a collection of rows into the grid,
 * appending a blank ordinary row, copying a selected row to the end, and inserting a discount row
 * directly below a selected ordinary row. Row type "2" marks an ordinary row and "1" a discount
 * row, and these values decide which operations are allowed. Every insertion first has to pass
 * beforeAddRowCheck from the base control. Bulk writes run between beginInit and endInit on the
 * model, and then updateView is called to refresh the grid. Discount rows take goods and tax class
 * data from the row above through OriginalBillPluginTaxCodeControl, and then their quantity and
 * money fields are reset to zero.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 原始单据行信息插件
 * 包括添加行、复制行、添加折扣行、折扣信息内容复制等
 */
public class OriginalBillPluginRowControl extends OriginalBillPluginBaseControl {

    /**
     * 折扣行信息复制字段
     */
    public static final List<String> FIELDS = Lists.newArrayList("goodsname", "goodsid", "spbm", "materialtype", "goodssimplename",
            "specification", "unit", "taxrate", "tax", "num", "unitprice", "taxunitprice", "amount", "taxamount", "materielfield", "expenseitem");

    /**
     * 将行数据写入界面分录
     *
     * @param items
     */
    public static void warpRow(DynamicObjectCollection items, AbstractFormPlugin formPlugin, IFormView view) {
        // Rows are created in item order, and index i is passed to copyDynamicObject2View, so item
        // i is written into row i of the entry.
        view.getModel().beginInit();
        for (int i = 0; i < items.size(); i++) {
            // 创建一行
            view.getModel().createNewEntryRow("sim_original_bill_item");
            DynamicObjectUtil.copyDynamicObject2View(items.get(i), formPlugin, true, i);
        }
        view.getModel().endInit();
        // 更新视图
        view.updateView("sim_original_bill_item");
        view.updateView("billproperties");
    }


    /**
     * Copies the first selected row by appending a new row at the end of the entry and copying the
     * source data entity into it. Discount rows are refused, and nothing happens if
     * beforeAddRowCheck rejects the new index. Example: with 3 rows and row 1 selected, the copy
     * becomes row 3, and row 1 is selected again afterwards.
     */
    public static void copyRow(AbstractFormPlugin formPlugin, IFormView view) {
        EntryGrid entryGrid = (EntryGrid) view.getControl("sim_original_bill_item");
        Map<String, Object> data = entryGrid.getEntryData().getData();
        // The grid's rowcount is used as the index the appended row will occupy, and it is later
        // cast directly to int.
        Object rowCount = data.get("rowcount");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请先选中一行进行操作", "OriginalBillPluginRowControl_0", "imc-sim-service"));
            return;
        }
        Integer selectIndex = selectRows[0];
        Object rowType = view.getModel().getValue("rowtype", selectIndex);
        if ("1".equals(rowType)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("不允许复制折扣行", "OriginalBillPluginRowControl_1", "imc-sim-service"));
            return;
        }
        int newRowIndex = (int) rowCount;
        // 数据校验
        if (beforeAddRowCheck(view, newRowIndex, 0)) {
            view.getModel().beginInit();
            int copyIndex = selectIndex;
            Integer currentIndex = newRowIndex;
            // 创建一行
            view.getModel().createNewEntryRow("sim_original_bill_item");
            // The data entities are read after createNewEntryRow, so the array already includes
            // the new row, while copyIndex still points to the selected source row.
            DynamicObject[] dataEntryList = entryGrid.getEntryData().getDataEntitys();
            DynamicObjectUtil.copyDynamicObject2View(dataEntryList[copyIndex], formPlugin, true, currentIndex);
            view.getModel().endInit();
            // 更新视图
            view.updateView("sim_original_bill_item", currentIndex);
            entryGrid.selectRows(selectIndex);
        }
    }

    /**
     * Fills discount row zkItemIndex from ordinary row bzkItemIndex in this order: the listed
     * fields, then goods and tax class relinking, then name and policy fields, and finally
     * clearing of quantities, prices, amounts, tax, specification, unit and the ori fields. A
     * negative index or an empty field list throws KDBizException. Name and policy fields are
     * copied after the helpers run, so the discount row ends up with the source row's values even
     * if the helpers rewrote them.
     */
    private static void addDiscountRowCopy(IFormView view, int bzkItemIndex, Integer zkItemIndex, List<String> fields) {
        if (bzkItemIndex >= 0 && zkItemIndex >= 0) {
            if (CollectionUtils.isEmpty(fields)) {
                throw new KDBizException(ResManager.loadKDString("复制字段不能为空", "OriginalBillPluginRowControl_3", "imc-sim-service"));
            }

            for (String field : fields) {
                view.getModel().setValue(field, view.getModel().getValue(field, bzkItemIndex), zkItemIndex);
            }

            // 税率和商品行更新关联项。
            DynamicObject taxRateObj = (DynamicObject) view.getModel().getValue("taxratecodeid", bzkItemIndex);
            // The id of each reference is written to the discount row, and then the helper fills
            // the dependent fields. The "addDiscountRow" flag and isAddDiscount=true keep the
            // helpers from replacing taxrate, which was already copied through FIELDS.
            DynamicObject goodsIdObj = (DynamicObject) view.getModel().getValue("goodsid", bzkItemIndex);
            if (goodsIdObj != null) {
                view.getModel().setValue("goodsid", goodsIdObj.get("id"), zkItemIndex);
                OriginalBillPluginTaxCodeControl.updateRowGoodsId(view, zkItemIndex, goodsIdObj, "1", "addDiscountRow");
            }
            if (taxRateObj != null) {
                view.getModel().setValue("taxratecodeid", taxRateObj.get("id"), zkItemIndex);
                OriginalBillPluginTaxCodeControl.updateRowTaxCode(view, zkItemIndex, taxRateObj, true);
            }
            // When neither reference is set, no helper fills the short name or merged code, so
            // they are copied here as plain values.
            if (taxRateObj == null && goodsIdObj == null) {
                view.getModel().setValue("goodssimplename", view.getModel().getValue("goodssimplename", bzkItemIndex), zkItemIndex);
                view.getModel().setValue("goodscode", view.getModel().getValue("goodscode", bzkItemIndex), zkItemIndex);
            }
            view.getModel().setValue("goodsname", view.getModel().getValue("goodsname", bzkItemIndex), zkItemIndex);
            view.getModel().setValue("policylogo", view.getModel().getValue("policylogo", bzkItemIndex), zkItemIndex);
            view.getModel().setValue("policycontants", view.getModel().getValue("policycontants", bzkItemIndex), zkItemIndex);
            //除以上列,其他无需和被折扣行一致.需要置0的置0
            view.getModel().setValue("num", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("unitprice", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("taxamount", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("amount", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("tax", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("taxunitprice", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("specification", "", zkItemIndex);
            view.getModel().setValue("unit", "", zkItemIndex);
            view.getModel().setValue("orinum", "", zkItemIndex);
            view.getModel().setValue("orinum", "", zkItemIndex);
            view.getModel().setValue("oritaxamount", "", zkItemIndex);
        } else {
            throw new KDBizException(ResManager.loadKDString("行数不能小于0", "OriginalBillPluginRowControl_2", "imc-sim-service"));
        }
    }

    /**
     * Appends an ordinary row (rowtype 2). Values are written at newRowIndex, so the caller must
     * pass the index the appended row receives, that is, the current row count. On purchase
     * invoice types the row then gets the exempt settings.
     */
    public static void addRow(IFormView view, int newRowIndex) {
        // 数据校验
        if (beforeAddRowCheck(view, newRowIndex, 0)) {
            // 创建一行
            view.getModel().createNewEntryRow("sim_original_bill_item");
            view.getModel().setValue("rowtype", 2, newRowIndex);
            String specialType = (String) view.getModel().getValue("specialtype");
            if (TaxUtils.isPurchaseInvoice(specialType)) {
                updatePurchaseInvoiceItem(view, newRowIndex, "2");
            }
        }
    }


    /**
     * 扭转为进项发票
     */
    public static void updatePurchaseInvoiceItem(IFormView view, int rowIndex, String rowType) {
        // On purchase invoices, sets tax rate 0 and policy logo "1". Only ordinary rows (rowType
        // "2") also receive the exempt policy text. Discount rows keep their existing policy
        // content.
        view.getModel().setValue("taxrate", 0, rowIndex);
        view.getModel().setValue("policylogo", "1", rowIndex);
        // 行类型是普通行,则赋值为免税
        if ("2".equals(rowType)) {
            view.getModel().setValue("policycontants", "免税", rowIndex);
        }
    }



    /**
     * 原始单据界面,添加折扣行，如果原行不是普通行，则不能添加
     * 折扣行时 需要复制的字段field: FIELDS
     *
     * @param formPlugin
     * @param view
     */
    public static void addDiscountRow(AbstractFormPlugin formPlugin, IFormView view) {
        //添加行不可重复点击保护
        if (!StringUtils.isEmpty((String) formPlugin.getPageCache().get("original_bill_add_row"))) {
            // A non-empty original_bill_add_row page cache entry means an add is already in
            // progress, so repeated clicks are ignored without a message.
            return;
        }
        // 负数发票不能添加折扣行
        if ("-1".equals(view.getModel().getValue("billproperties"))) {
            view.showTipNotification(ResManager.loadKDString("负数发票不能添加折扣行", "OriginalBillPluginRowControl_4", "imc-sim-service"), 3000);
            return;
        }
        // 获取行数
        EntryGrid grid = (EntryGrid) formPlugin.getControl("sim_original_bill_item");
        Map<String, Object> data = grid.getEntryData().getData();
        // 新增行的rowIndex
        int newRowIndex = Integer.parseInt(String.valueOf(data.get("rowcount")));
        // 没有数据 添加失败
        if (newRowIndex == 0) {
            // An empty entry has no row that could be discounted. The rowcount is used only for
            // this check, because the insert index is recomputed from the selection.
            view.showTipNotification(ResManager.loadKDString("折扣行必须跟在普通商品行后面且每一行普通行后面只能跟一行折扣行", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }
        // 必须选中一行
        if (grid.getSelectRows().length <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一行商品行添加扣行", "OriginalBillPluginRowControl_6", "imc-sim-service"), 3000);
            return;
        }
        // 只能选择普通行，折扣行添加在所选行的下一行
        int rIndex = grid.getSelectRows()[0];
        // The discount row goes right after the selected row. For example, selecting row 2 inserts
        // at index 3 and pushes the later rows down.
        newRowIndex = rIndex + 1;

        if (!"2".equals(view.getModel().getValue("rowtype", rIndex))) {
            view.showTipNotification(ResManager.loadKDString("折扣行必须跟在普通商品行后面且每一行普通行后面只能跟一行折扣行", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }

        // 折扣行不跟在赠品行后面
        if ((Boolean) view.getModel().getValue("gift", rIndex)) {
            view.showTipNotification(ResManager.loadKDString("折扣行不跟在赠品行后面", "OriginalBillPluginRowControl_7", "imc-sim-service"), 3000);
            return;
        }

        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // 下一行不是普通行，不能添加
        if (rIndex + 1 < items.getRowCount() && !"2".equals(view.getModel().getValue("rowtype", rIndex + 1))) {
            view.showTipNotification(ResManager.loadKDString("折扣行必须跟在普通商品行后面且每一行普通行后面只能跟一行折扣行", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }

        // newRowIndex - 1 equals rIndex, the selected row. A null amount passes and only an exact
        // zero blocks. The message shows newRowIndex, which is the selected row's 1-based number:
        // for example, index 2 is shown as row 3.
        BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", (newRowIndex - 1));
        if (amount != null && MathUtils.isZero(amount)) {
            //当被折扣行的明细金额为0时，不能添加折扣行
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行明细金额为0时，不能添加折扣行", "OriginalBillPluginRowControl_8", "imc-sim-service"), newRowIndex), 3000);
            return;
        }

        // The argument 1 marks this as a discount insertion, while the plain add paths pass 0.
        if (beforeAddRowCheck(view, newRowIndex, 1)) {
            // createNewEntryRow with an index inserts at that position instead of appending. Only
            // the new row is refreshed after endInit.
            view.getModel().beginInit();
            // 创建一行
            view.getModel().createNewEntryRow("sim_original_bill_item", newRowIndex, null);
            // 标记为折扣行
            view.getModel().setValue("rowtype", 1, newRowIndex);
            // 复制新增的折扣信息
            addDiscountRowCopy(view, rIndex, newRowIndex, FIELDS);

            view.getModel().endInit();
            // 更新视图
            view.updateView("sim_original_bill_item", newRowIndex);
        }
    }

}
