/*
 * Prepares the invoice issue form as a copy of an existing sim_vatinvoice record.
 * initCopyIssueView loads the source, copies its values onto the form model and delegates to
 * base-class and sibling controls for tobacco labels, taxation style, custom views, the drawer and
 * all-electric data. Its call to manualViewInit clears the invoice code and number and assigns a
 * new order number and bill number. Enabled and visible fields depend on the special type, which
 * is read back from the model after being set.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 复制开票控制
 */
public class CreateInvoiceCopyControl extends CreateInvoiceBaseControl {
    /**
     * 复制开票
     */
    public static void initCopyIssueView(AbstractFormPlugin plugin, Object copyIssueId, IDataModel model) {
        DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle(copyIssueId, "sim_vatinvoice");
        // 加载烟类型，并显示
        showTobaccoLabel(plugin, invoiceDO, Boolean.FALSE);
        plugin.getView().getModel().setValue("startleasedate", invoiceDO.get("startleasedate"));
        plugin.getView().getModel().setValue("endleasedate", invoiceDO.get("endleasedate"));
        // 加载基础信息
        autoBaseInit(invoiceDO, plugin);
        // 是否是电子发票，则需要刷新一下界面状态
        if (AllEleAuthHelper.elePaperSetValue(invoiceDO.get("salertaxno"), invoiceDO.get("invoicetype"))) {
            plugin.getView().getModel().setValue("iselepaper", "1");
        } else {
            plugin.getView().getModel().setValue("iselepaper", "0");
        }
        // 特殊业务类型初始化
        initInvoiceTaxationStyle(plugin, invoiceDO.getString("invoicetype"));
        // 自定义发票表单view
        CreateInvoiceCustomViewControl.initCustomInvalidViewData(plugin, invoiceDO);

        // 页面可见性控制
        viewControl(plugin.getView());

        // 手工数据初始化
        manualViewInit(model, invoiceDO, plugin);

        plugin.getView().getModel().setValue("orgid", invoiceDO.getDynamicObject("orgid"));
        plugin.getView().getModel().setValue("buyerproperty", invoiceDO.getString("buyerproperty"));
        // 特殊业务类型
        plugin.getView().getModel().setValue("specialtype", StringUtils.isEmpty(invoiceDO.getString("specialtype")) ? "00" : invoiceDO.getString("specialtype"));

        // This compares the raw source value, so a blank special type takes the else branch. For
        // "02", the purchase view is set up, the seller tax number and invoice type are
        // re-enabled, and issuetype is locked.
        if ("02".equals(invoiceDO.get("specialtype"))) {
            CreateInvoiceWaitControl.handleViewPurchase(plugin, plugin.getView(), invoiceDO, false);
            // 台账外复制开票，需要放开票种和售票方税号
            plugin.getView().setEnable(Boolean.TRUE, new String[]{"salertaxno", "invoicetype"});
            plugin.getView().setEnable(Boolean.FALSE, new String[]{"issuetype"});
        } else {
            // buyername
            plugin.getView().setVisible(Boolean.FALSE, new String[]{"flexbuyername"});
            plugin.getView().setVisible(Boolean.TRUE, new String[]{"custombuyername"});
            // 特殊业务类型
            plugin.getView().setEnable(Boolean.TRUE, new String[]{"specialtype"});
        }

        // 设置机器编号和终端号
        setEquipmentAndTerminalNoByInvoiceDynamicObject(plugin, invoiceDO);
        model.setValue("systemsource", "");

        // 抽屉
        CreateInvoiceControl.initDrawer(plugin);

        //全电
        CreateInvoiceEInvoiceControl.warpAllEData(plugin, invoiceDO);
        CreateInvoiceEInvoiceControl.setInventoryMarkView(plugin, null);
        plugin.getView().setEnable(Boolean.TRUE, new String[]{"operatorname"});

        // This reads back the model value, so a blank source gives "00" and neither label branch
        // runs.
        String specialtype = (String) plugin.getView().getModel().getValue("specialtype");
        if ("E09".equals(specialtype)) {
            CreateInvoiceControl.changeTravelerTypeLabel(plugin);
        } else if ("E07".equals(specialtype)) {
            CreateInvoiceControl.changeVesselVehicheTypeLabel(plugin);
        }

        // The account is overwritten only when the source has a non-blank one.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(invoiceDO.getString("account"))) {
            plugin.getView().getModel().setValue("account", invoiceDO.getString("account"));
        }
        // reductiontaxtype is shown only when the source taxed type equals the all_e_reduced_tax
        // value.
        plugin.getView().setVisible(invoiceDO.get("taxedtype").equals(TaxedTypeEnum.all_e_reduced_tax.getValue()), new String[]{"reductiontaxtype"});
    }


    /**
     * 可见性控制
     */
    public static void viewControl(IFormView view) {
        // The save and red buttons are hidden on the copy form.
        view.setVisible(Boolean.FALSE, new String[]{"btnsave", "btnred"});
    }

    /**
     * 手工数据初始化
     * 加载新的开票日期
     * 置空不用的数据
     */
    public static void manualViewInit(IDataModel model, DynamicObject invoice, AbstractFormPlugin plugin) {
        // The issue time is set to now, and the invoice code and number are cleared so the copy
        // does not carry the source's identifiers.
        model.setValue("issuetime", new Date());
        model.setValue("invoicecode", null);
        model.setValue("invoiceno", null);
        String taxedType = invoice.getString("taxedtype");
        model.setValue("taxedtype", taxedType);
        // For taxed type "2", redremark is built from the deduction rounded half-up to two places.
        // For example, 12.345 becomes "差额征税：12.35。".
        if ("2".equals(taxedType)) {
            DecimalFormat format = new DecimalFormat("#0.00");
            BigDecimal deduction = invoice.getBigDecimal("deduction");
            // 添加四舍五入输出
            BigDecimal decimalValue = deduction.setScale(2, BigDecimal.ROUND_HALF_UP);
            String result = format.format(decimalValue);
            model.setValue("redremark", String.format("差额征税：%s。", result));
        }

        // A new orderno keeps the copy from sharing the source's order number, and the bill number
        // takes the form "200_<batch>_0001".
        model.setValue("orderno", UUID.next());
        model.setValue("issuesource", null);
        model.setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
        CreateInvoiceEInvoiceControl.showLandInfo(plugin);
        // 纯电非纯电全部都改掉
        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            CreateInvoiceEInvoiceControl.initAllEInvoice(plugin, true, null, null);
            // 发票类型默认改掉
            updateInvoiceTypeView(Boolean.FALSE, invoice.getString("invoicetype"), plugin.getView());
        } else {
            changeInvoiceType(invoice.getString("invoicetype"), plugin);
        }
    }
}
