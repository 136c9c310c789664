/*
 * Validates invoices chosen for batch issuing and hands them to the message queue. checkSelectData
 * runs a per-record check, either the batch check here or the invalidation check in
 * InvalidInvoiceControl, and returns the single invoice type the selection may proceed with, or ""
 * when the types cannot be combined. checkBatchData rejects records whose status is outside the
 * allowed set and records found by checkAsyncInvoiceIssuing to be already issuing asynchronously;
 * that check may also mark an invoice as successful when its invoice file exists. doBatchInvoice
 * stamps the machine number and issue source and then submits. doBatchVehicleInvoice resets status
 * fields, saves, and then submits.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;

/**
 * @description: 批量开票控制
 */
public class BatchInvoiceControl {
    private static final Log LOGGER = LogFactory.getLog(BatchInvoiceControl.class);

    /**
     * Statuses from which issuing may start: none, underway, failed and submit. Guava's
     * ImmutableSet makes any add or remove through getInvoiceStatusSet throw instead of changing
     * the shared rule.
     */
    private static final Set<String> invoiceStatusSet = new ImmutableSet.Builder<String>()
            .add(IssueStatusEnum.none.getCode())
            .add(IssueStatusEnum.underway.getCode())
            .add(IssueStatusEnum.failed.getCode())
            .add(IssueStatusEnum.submit.getCode())
            .build();

    public static Set<String> getInvoiceStatusSet() {
        return invoiceStatusSet;
    }

    /**
     * 执行批量开票任务
     *
     * @param jqbh            机器编号
     * @param termerialNo     终端号
     * @param vatInvoiceList  批量开票蓝票
     */
    public static void doBatchInvoice(Object jqbh, Object termerialNo, DynamicObject[] vatInvoiceList) {
        long start = System.currentTimeMillis();
        LOGGER.info("开始处理发票数据" + start);
        // With a blank jqbh the invoices are submitted unchanged. Otherwise the equipment type is
        // looked up once and applied to every invoice.
        if (StringUtils.isNotBlank(jqbh)) {
            String equipmentType = EquipmentHelper.getEquipmentTypeByNo((String) jqbh);
            for (DynamicObject vatInvoiceDynamicObject : vatInvoiceList) {
                vatInvoiceDynamicObject.set("jqbh", jqbh);
                // If no equipment type is found, only jqbh is set, and terminal number and issue
                // source keep their loaded values.
                if (StringUtils.isNotBlank(equipmentType)) {
                    // The terminal number is kept only for equipment type "8" and cleared for
                    // every other type.
                    if (!"8".equals(equipmentType)) {
                        vatInvoiceDynamicObject.set("terminalno", "");
                    }
                    vatInvoiceDynamicObject.set("issuesource", equipmentType);
                }

            }
        }
        LOGGER.info("结束处理发票数据，耗时:" + (System.currentTimeMillis() - start));
        // Submission happens on both paths, and nothing is saved here before it.
        IssueInvoiceMqHelper.submitInvoice2MQ(vatInvoiceList);
    }

    /**
     * 校验选择的单据可以批量开票
     */
    public static void checkBatchData(DynamicObject dObject) {
        String issueStatus = dObject.getString("issuestatus");
        String billNo = dObject.getString("billno");
        // A status outside invoiceStatusSet (for example ok) throws with the bill number and the
        // status name, stopping the whole selection.
        if (!invoiceStatusSet.contains(issueStatus)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s],开票状态是[%2$s]，无法进行开具",
                    "BatchInvoiceControl_0", "imc-sim-service", new Object[0]), billNo, IssueStatusEnum.getName(issueStatus)));
        }
        // A record whose status is allowed (underway or submit) is still rejected when it is
        // already being issued asynchronously.
        if (checkAsyncInvoiceIssuing(dObject)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]流水号[%2$s]正在异步开票中，请重新选择",
                    "BatchInvoiceControl_1", "imc-sim-service", new Object[0]), billNo, dObject.getString("orderno")));
        }
    }

    /**
     * 选中数据校验
     */
    public static String checkSelectData(DynamicObject[] dynamicObjects, boolean checkBatch) {
        // Collects the distinct invoice types while validating each record. The first record that
        // fails throws, so later records are not checked.
        Set<String> invoiceTypeSet = new HashSet<>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            invoiceTypeSet.add(dynamicObject.getString("invoicetype"));
            if (checkBatch) {
                checkBatchData(dynamicObject);
            } else {
                InvalidInvoiceControl.checkInvalidData(dynamicObject);
            }
        }

        //  无论是什么票种，只要是纯电类的放行
        if (invoiceTypeSet.contains(InvoiceType.ALL_E_NORMAL.getTypeCode()) || invoiceTypeSet.contains(InvoiceType.ALL_E_SPECIAL.getTypeCode())) {
            return invoiceTypeSet.iterator().next();
        } else if (invoiceTypeSet.size() == 1) {
            // 6中票种，每次只能选一个票种
            return invoiceTypeSet.iterator().next();
        } else {
            // Reached when the selection has several types without an all-electric one, or when
            // the input array is empty, since the set size is then 0.
            return "";
        }
    }

    /**
     * 车辆批量开票 提交mq
     */
    public static void doBatchVehicleInvoice(String jqbh, String account, DynamicObject[] vehicleInvoices) {
        // Each vehicle invoice is reset to submit status with result and issue source cleared, and
        // the batch is saved before being queued.
        for (DynamicObject vehicle : vehicleInvoices) {
            vehicle.set("jqbh", jqbh);
            vehicle.set("account", account);
            vehicle.set("issuestatus", IssueStatusEnum.submit.getCode());
            vehicle.set("result", "");
            vehicle.set("issuesource", "");
        }
        ImcSaveServiceHelper.update(vehicleInvoices);
        IssueInvoiceMqHelper.submitVehicleInvoice2MQ(vehicleInvoices);
    }

    /**
     * 校验全电请求是否已经在开具
     */
    public static boolean checkAsyncInvoiceIssuing(DynamicObject invoice) {
        // Only underway or submit records can be in async issuing; any other status returns false
        // without a query.
        if (!IssueStatusEnum.underway.getCode().equals(invoice.getString("issuestatus")) &&
                !IssueStatusEnum.submit.getCode().equals(invoice.getString("issuestatus"))) {
            return false;
        }
        // 属于异步开票中的
        if (!(InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) &&
                !(EquipmentType.isLyServer(invoice.getString("issuesource"))) &&
                !"4".equals(invoice.getString("issuesource"))) {
            return false;
        }
        // A row in sim_async_issue_invoice with the same orderno means an async request is
        // pending.
        boolean exists = QueryServiceHelper.exists("sim_async_issue_invoice", new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
        if (exists) {
            return true;
        }

        // 只需要判断电子类
        if (!(InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")))) {
            return false;
        }

        String invoiceNo = invoice.getString("invoiceno");
        if (StringUtils.isBlank(invoiceNo)) {
            return false;
        }
        boolean invoiceFileExists = QueryServiceHelper.exists("sim_vatinvoice_file", new QFilter("invoiceno", "=", invoiceNo).toArray());
        // 已有发票文件，说明已开具成功
        if (invoiceFileExists) {
            // Validation has a side effect here: the found file causes the status to be set to ok,
            // and true is returned so the caller still rejects the record.
            updateInvoiceSuccess(invoice);
            return true;
        }

        return false;
    }

    /**
     * 全电票已成功，有文件返回，更新状态为成功
     */
    private static void updateInvoiceSuccess(DynamicObject invoice) {
        // A fresh sim_vatinvoice object carrying only the primary key and the new status is
        // updated. A failure is logged and swallowed, so the caller's result is unaffected.
        try {
            DynamicObject updateInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            updateInvoice.set("id", invoice.getPkValue());
            updateInvoice.set("issuestatus", IssueStatusEnum.ok.getCode());
            SaveServiceHelper.update(updateInvoice);
        } catch (Exception e) {
            LOGGER.error("设置开票状态失败" + e.getMessage(), e);
        }
    }
}
