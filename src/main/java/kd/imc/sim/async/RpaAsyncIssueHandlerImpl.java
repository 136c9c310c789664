/*
 * Polls the RPA channel for invoices queued for asynchronous issue and applies each answer.
 * handlerInvoice walks the batch through handlerOneInvoice, which locks the order number, lets
 * checkInvoiceIssue drop stale rows and then calls the async issue query with the queued serial
 * number. A success goes to handlerRpaIssueSuccess, which copies the issued numbers, file links
 * and credit quotas, removes the queue row and hands off to IssueInvoiceService. Three error codes
 * count as still pending and only raise the query count and refresh the invoice's result text,
 * while any other error fails the invoice through the base class. Query counts are gathered in one
 * list and saved once after the batch.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.constant.RpaErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueResponseDTO;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

import org.apache.commons.lang3.StringUtils;

/**
 * @apiNote 异步开票业务rpa处理
 */
public class RpaAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler {

    /**
     * 发票开具业务处理
     */
    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        // Holds only rows that are still pending, with their raised querycount. One save after the
        // loop writes them all, and nothing is saved when the list is empty.
        List<DynamicObject> updateList = new ArrayList<>(asyncInvoices.size());
        for (DynamicObject asyncInvoice : asyncInvoices) {
            // The boolean result is not used here. A row that was locked elsewhere, hit an
            // exception or is still pending simply stays in the queue.
            handlerOneInvoice(updateList, asyncInvoice);
        }
        if (!CollectionUtils.isEmpty(updateList)) {
            ImcSaveServiceHelper.save(updateList);
        }
    }

    /**
     * Returns true when the row was settled, meaning it was stale, the invoice was issued or the
     * invoice was failed. Returns false when the lock is busy, the issue is still pending or an
     * exception occurred.
     */
    public boolean handlerOneInvoice(List<DynamicObject> updateList, DynamicObject asyncInvoice) {
        String orderNo = asyncInvoice.getString("orderno");
        // The lock key is the class name plus the order number, so concurrent runs do not poll the
        // same order at the same time. try-with-resources releases the lock on every exit path.
        try (DLock dLock = DLock.create(RpaAsyncIssueHandlerImpl.class.getName() + orderNo)) {
            // A busy lock is not waited on, and the row is left for a later run.
            if (!dLock.tryLock()) {
                return false;
            }
            DynamicObject invoice = checkInvoiceIssue(asyncInvoice);
            if (invoice == null) {
                return true;
            }
            try {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("流水号:[%s]异步查询开票结果", asyncInvoice.getString("govorderno")));
                }

                AllEleRequestDTO request = new AllEleRequestDTO();
                request.setRequest_path(AllEleInterfaceTypeEnum.ASYNC_ISSUE_INVOICE_QUERY.getRequestPath());
                Map<String, String> queryParam = new HashMap<>(4);
                // The query is keyed by the queued record's govorderno, while the account comes
                // from the invoice that checkInvoiceIssue loaded.
                queryParam.put("serialNo", asyncInvoice.getString("govorderno"));
                request.setAccount(invoice.getString("account"));

                AllEleResponseDTO<AllEleIssueResponseDTO> response = AllEleServiceHelper.doGet(asyncInvoice.getString("salertaxno"),
                        request, AllEleIssueResponseDTO.class, queryParam);
                if (response.getSuccess()) {
                    // 开票成功
                    handlerRpaIssueSuccess(response, asyncInvoice);
                } else {
                    // 开票失败或者排队中
                    if ("1304".equals(response.getErrcode()) || "1011".equals(response.getErrcode()) ||
                            "rpa9999".equals(response.getErrcode())) {
                        // 继续排队查询
                        addUpdateCount(asyncInvoice, updateList);
                        // 同步一份结果信息
                        updateIssueingMessage(response, asyncInvoice);
                        return false;
                    } else {
                        // Known RPA codes get their description replaced with the message
                        // RpaErrorType holds for that code. Unknown codes keep the description as
                        // returned.
                        if (RpaErrorType.containError(response.getErrcode())) {
                            // 将Rpa错误转换为更易于理解的信息
                            response.setDescription(RpaErrorType.getMessageByCode(response.getErrcode()));
                        }
                        // result must be set before handleLqptInvoiceFailed, which reads it as the
                        // error message for the invoice status, the red confirmation bill and the
                        // callback. The text goes through cutGBKString with a limit of 100.
                        invoice.set("result", GBKUtils.cutGBKString(response.getDescription(), 100));
                        handleLqptInvoiceFailed(invoice, response.getErrcode());
                    }
                }
            } catch (Exception e) {
                // Errors from the query or the updates leave the queue row and its count as they
                // were, so the order stays queued.
                LOGGER.error(String.format("流水号:[%s]异步查询开票更新失败", asyncInvoice.getString("govorderno")), e);
                return false;
            }
            return true;
        } catch (Exception e) {
            // Reached on errors outside the inner try, such as lock handling or checkInvoiceIssue.
            LOGGER.error("判断发票是否开具成功异常", e);
        }
        return false;
    }

    /**
     * Loads only the result field and writes the pending description into it through cutGBKString
     * with a limit of 100.
     */
    private void updateIssueingMessage(AllEleResponseDTO<AllEleIssueResponseDTO> response, DynamicObject asyncInvoice) {
        DynamicObject invoice = null;
        if (InvoiceUtils.isAllEVehicleInv(asyncInvoice.getString("invoicetype"))) {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                    "result", new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    "result", new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        }

        if (invoice == null) {
            // 异步数据存在数据库，但发票记录不存在，则删除
            DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
            return;
        }
        invoice.set("result", GBKUtils.cutGBKString(response.getDescription(), 100));
        ImcSaveServiceHelper.update(invoice);
    }

    private void handlerRpaIssueSuccess(AllEleResponseDTO<AllEleIssueResponseDTO> response, DynamicObject asyncInvoice) {
        DynamicObject invoice;
        // Here the vehicle entity is chosen by the ALL_E_VEHICLE_NORMAL code alone, as in
        // checkInvoiceIssue, while updateIssueingMessage uses InvoiceUtils.isAllEVehicleInv.
        if (InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(asyncInvoice.getString("invoicetype"))) {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true), new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        }

        if (invoice == null) {
            // 异步数据存在数据库，但发票记录不存在，则删除
            DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
            return;

        }
        AllEleIssueResponseDTO responseData = response.getData();
        // responseJson carries the issued code, number, date, e-tax number and OFD link, and
        // becomes the response data handed to IssueInvoiceService below.
        JSONObject responseJson = new JSONObject();
        responseJson.put("invoicecode", responseData.getInvoiceCode());
        responseJson.put("invoiceno", responseData.getInvoiceNo());
        responseJson.put("issuetime", responseData.getInvoiceDate());
        responseJson.put("alletaxinvoiceno", responseData.getEtaxInvoiceNo());
        responseJson.put("fileurl", responseData.getOfdUrl());

        invoice.set("govorderno", responseData.getGovSerialNo());
        invoice.set("alletaxinvoiceno", responseData.getEtaxInvoiceNo());
        // A blank drawer in the response leaves the drawer already on the invoice.
        if(StringUtils.isNotBlank(responseData.getDrawer())) {
            invoice.set("drawer", responseData.getDrawer());
        }
        invoice.set("invoiceno", responseData.getInvoiceNo());
        invoice.set("issuetime", DateUtils.handleDate(responseData.getInvoiceDate()));

        // File links and the file record are set only for non-vehicle invoices. The record is
        // tagged "virtual" or "rpa" according to response.isVirtual().
        if(!InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(asyncInvoice.getString("invoicetype"))){
            invoice.set("fileurl", responseData.getOfdUrl());
            invoice.set("xmlfileurl", responseData.getXmlUrl());
            invoice.set("pdffileurl", responseData.getPdfUrl());
            invoice.set("snapshoturl", responseData.getSnapshotUrl());

            AllEleInvoiceFileHelper.addFileRecord(invoice, response.isVirtual() ? "virtual" : "rpa");
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票号码:[%s]更新授信额度", invoice.getString("invoiceno")));
        }

        // 更新授信额度
        if (StringUtils.isNotBlank(responseData.getAvailableVolume())) {
            CacheHelper.put("creditQuota_" + invoice.getString("salertaxno"),
                    CreditQuotaHelper.getNumberFormat(new BigDecimal(responseData.getAvailableVolume())), 14400);
        }

        // 更新总授信额度
        if (StringUtils.isNotBlank(responseData.getTotalVolume())) {
            CacheHelper.put("totalCreditQuota_" + invoice.getString("salertaxno"),
                    CreditQuotaHelper.getNumberFormat(new BigDecimal(responseData.getTotalVolume())), 14400);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票号码:[%s]更新授信额度结束", invoice.getString("invoiceno")));
        }

        // 删除异步队列中数据
        DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", invoice.getString("orderno")).toArray());

        // The queue row is already deleted at this point, so a failure in the handlers below does
        // not put the order back for polling.
        MsgResponse msgResponse = new MsgResponse();
        msgResponse.setErrorCode(ErrorType.SUCCESS.getCode());
        msgResponse.setRespData(responseJson.toJSONString());
        // Vehicle invoices go through wrapMsgResponse to the vehicle handler, and all others go to
        // handlerIssueSuccess. The invoice changes made above are not saved in this method, only
        // passed on.
        if (InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(asyncInvoice.getString("invoicetype"))) {
            IssueInvoiceService.handleVehicleInvoiceIssueResponse(IssueInvoiceService.wrapMsgResponse(msgResponse), invoice);
        } else {
            IssueInvoiceService.handlerIssueSuccess(invoice, msgResponse);
        }
    }
}
