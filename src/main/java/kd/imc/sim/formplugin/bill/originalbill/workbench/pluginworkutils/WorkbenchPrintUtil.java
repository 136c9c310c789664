/*
 * Prepares invoice printing from the workbench. It keeps only invoices that were issued
 * successfully and are paper invoices, and groups them through WorkbenchPrintInvoiceHelper. It
 * then opens the sim_inv_print_tip dialog with one group each for normal and special paper
 * invoices, a detail list and a device number. When nothing qualifies, it shows an error and, at
 * info level, logs the submitted invoices as JSON.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceDTO;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceGroupDTO;
import kd.imc.sim.common.helper.WorkbenchPrintInvoiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 工作台发票打印工具类
 *
 */
public class WorkbenchPrintUtil {

    private static Log LOGGER = LogFactory.getLog(WorkbenchPrintUtil.class);

    private static final String INV_PRINT_TIP_FORM_ID = "sim_inv_print_tip";

    public static void dealInvPrint(AbstractFormPlugin that, DynamicObject[] printInvObjs){
        // An invoice is printable only when its issuestatus equals the ok code and its invoicetype
        // is a paper type; everything else is silently dropped.
        List<DynamicObject> invoiceList = Stream.of(printInvObjs)
                .filter(invoice -> IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus")) && InvoiceUtils.isPaperInvoice(invoice.getString("invoicetype")))
                .collect(Collectors.toList());
        if(CollectionUtils.isEmpty(invoiceList)){
            that.getView().showErrorNotification(ResManager.loadKDString("没有可打印的发票","WorkbenchPrintUtil_0", "imc-sim-service"));
            if(LOGGER.isInfoEnabled()){
                LOGGER.info(String.format("发票打印数据异常，提交的发票数据是：%s",SerializationUtils.toJsonString(printInvObjs)));
            }
            return ;
        }
        Map<String, Object> paramMap = Maps.newHashMap();
        // 普通纸质，专票纸质列表
        List<WorkbenchPrintInvoiceGroupDTO> printGroups = WorkbenchPrintInvoiceHelper.groupBy(invoiceList);
        // Each entry is keyed by the invoice type code, and its value is null when no group of
        // that type exists. For example, with only special paper invoices the normal-paper key
        // maps to null.
        paramMap.put(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),getPrintGroupByInvoiceType(printGroups, InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()));
        paramMap.put(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),getPrintGroupByInvoiceType(printGroups, InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()));
        // 设置发票打印表单数据
        List<WorkbenchPrintInvoiceDTO> detailInvoiceList = WorkbenchPrintInvoiceHelper.getDetailList(invoiceList);
        paramMap.put("detailInvoiceList",detailInvoiceList);
        // The device number is taken from the first printable invoice only, even if later invoices
        // carry a different jqbh.
        paramMap.put("jqbh",invoiceList.get(0).getString("jqbh"));
        // The callback id is the form id with "CALLBACK" appended, so the close handler can
        // recognise this dialog.
        ViewUtil.openDialog(that, paramMap, INV_PRINT_TIP_FORM_ID, INV_PRINT_TIP_FORM_ID.concat("CALLBACK"));
    }

    /**
     * Returns the first group whose invoice type matches, or null if none. Any further groups of
     * the same type are ignored.
     */
    private static WorkbenchPrintInvoiceGroupDTO getPrintGroupByInvoiceType(List<WorkbenchPrintInvoiceGroupDTO> printGroups,String invoiceType){
        List<WorkbenchPrintInvoiceGroupDTO> groups = printGroups.stream()
                .filter(group -> invoiceType.equals(group.getInvoiceType()))
                .collect(Collectors.toList());
        return CollectionUtils.isEmpty(groups) ? null : groups.get(0);
    }

}
