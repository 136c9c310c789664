/*
 * Polls the e-invoicing platform for the issuing result of each queued record in
 * sim_async_issue_invoice and settles the matching sim_vatinvoice. handlerInvoice passes every
 * queued record to handOneleLqptInvoice, which holds a distributed lock per order number, calls
 * uploadResult and branches on the returned error code: success marks the invoice issued, "01"
 * keeps polling until a deadline, "02" fails the invoice unless a used red confirmation form can
 * repair it, and "03" checks for a duplicate number and then falls back to a verification query
 * compared field by field. Success paths meet in the private handleLqptInvoiceSuccess, which fills
 * in the invoice, saves it, updates the red confirmation bill and deletes the queue row. The
 * querycount field of the queue record is shared state: each retry adds one to it, and
 * checkInvoice stops at 720.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.request.check.CheckRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckInvoiceItemResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckInvoiceResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckResponse;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.bdm.lqpt.service.SxedService;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 同步开票结果
 * 三级查验
 *
 */
public class LqAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler {

    /***
     * 查询开票结果
     * @param asyncInvoices 未同步的发票
     */
    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        // asyncInvoices must not be null, because size() is called on it before the loop.
        LOGGER.info(String.format("SyncLqptInvoiceTask request size: %d", asyncInvoices.size()));
        // One upload service and one number service serve the whole batch and are passed into
        // every per-invoice call.
        ElectInvoiceUploadService uploadService = new ElectInvoiceUploadService();
        InvoiceNoService invoiceNoService = new InvoiceNoService();
        for (DynamicObject asyncInvoice : asyncInvoices) {
            // The boolean result is discarded here; a record that is still pending stays queued
            // and is picked up on a later run.
            handOneleLqptInvoice(uploadService, invoiceNoService, asyncInvoice);
        }
    }

    /**
     * 处理单张票
     *
     * @param uploadService
     * @param invoiceNoService
     * @param asyncInvoice
     * @return
     */
    public boolean handOneleLqptInvoice(ElectInvoiceUploadService uploadService, InvoiceNoService invoiceNoService, DynamicObject asyncInvoice) {
        // The lock name is the Class's toString plus the order number, so two workers never settle
        // the same order at the same time; try-with-resources releases the lock on every return
        // path and after a caught exception.
        try(DLock lock = DLock.create(LqAsyncIssueHandlerImpl.class + asyncInvoice.getString("orderno"))) {
            // Another worker already holds this order, so the record is skipped untouched.
            if (!lock.tryLock()) {
                return true;
            }
            // checkInvoiceIssue is inherited; a null result means there is no invoice to settle
            // for this queue record.
            DynamicObject invoice = checkInvoiceIssue(asyncInvoice);
            if (invoice == null) {
                return true;
            }
            try {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("查询开票结果参数[%s]", SerializationUtils.toJsonString(asyncInvoice)));
                }
                LqptResponse lqptResponse = uploadService.uploadResult(invoice, asyncInvoice);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("查询开票结果返回[%s]", JSONObject.toJSONString(lqptResponse)));
                }
                // On success the invoice is saved as issued and its queue row is removed.
                if (lqptResponse.success()) {
                    handleLqptInvoiceSuccess(invoice, asyncInvoice);
                    return true;
                } else if ("01".equals(lqptResponse.getErrcode())) {
                    // With no createdate the deadline never applies, and the record keeps being
                    // polled.
                    Date uploadTime = asyncInvoice.getDate("createdate");
                    if (uploadTime != null) {
                        Date date = DateUtils.addMinute(DateUtils.addHour(uploadTime, 12), 10);
                        if (new Date().after(date)) {
                            invoice.set("result", lqptResponse.getDescription());
                            JSONObject json = new JSONObject();
                            json.put("orderno", invoice.getString("orderno"));
                            json.put("errormsg", invoice.getString("result"));
                            json.put("errcode", lqptResponse.getErrcode());
                            // The red confirmation bill is set to failed before the invoice
                            // status, using the same failed code.
                            updateRedConfirmBillStatus(invoice, IssueStatusEnum.failed.getCode());
                            updateInvoiceStatus(json, IssueStatusEnum.failed.getCode(), false);
                            // Deleting every queue row for this order number stops any further
                            // polling.
                            DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", json.getString("orderno")).toArray());
                            return true;
                        }
                    }
                    invoice.set("result", ResManager.loadKDString("乐企查询发票结果返回[发票上传处理中]", "LqAsyncIssueHandlerImpl_0", "imc-sim-service", new Object[0]));
                    ImcSaveServiceHelper.update(invoice);
                    // After counting the attempt, control falls out of the if-chain and the method
                    // returns false, so the record stays queued.
                    updateQueryCount(asyncInvoice);
                } else if ("02".equals(lqptResponse.getErrcode())) {
                    // True means the invoice was repaired as issued from the red confirmation
                    // form, so no failure is recorded.
                    if (getRedConfirmUsed(invoice, asyncInvoice, lqptResponse)) {
                        return true;
                    }
                    // handleFailed returns an all-electronic invoice number to the pool before
                    // marking the invoice failed.
                    handleFailed(invoice, invoiceNoService, lqptResponse);
                    return true;
                } else if ("03".equals(lqptResponse.getErrcode())) {
                    //防止发票号码被重复使用
                    String invoiceNo = invoice.getString("invoiceno");
                    // Looks for a different invoice that already holds this number, is issued and
                    // has issue source "13"; an empty string is passed as the invoice code.
                    QFilter invoiceFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", invoiceNo).and("issuestatus", "=", IssueStatusEnum.ok.getCode()).and("issuesource", "=", "13").and("id", "!=", invoice.getPkValue());
                    if (QueryServiceHelper.exists("sim_vatinvoice", invoiceFilter.toArray())) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("数据库已存在发票号码为[%s]的发票", invoice.getString("invoiceno")));
                        }
                        // handleFailed sets the result and status on the object, and the explicit
                        // update then persists it.
                        handleFailed(invoice, invoiceNoService, lqptResponse);
                        ImcSaveServiceHelper.update(invoice);
                        // 写入MQ，方便mq定时任务补偿处理
                        repeatEnter2Mq(lqptResponse, invoice);
                        return true;
                    }
                    // The attempt is counted before verification, so the 720 cap in checkInvoice
                    // includes this call.
                    updateQueryCount(asyncInvoice);
                    // The result is true only when verification matched and the invoice was saved
                    // as issued.
                    return checkInvoice(asyncInvoice, invoice);
                }
            } catch (Exception ex) {
                // The exception is logged with the queue record and the method falls through to
                // return false, leaving the record queued.
                LOGGER.error(String.format("查询开票结果异常[%s]", SerializationUtils.toJsonString(asyncInvoice)), ex);
            }
        }
        // False covers still pending, errors and any error code not handled above.
        return false;
    }

    /**
     * 写入MQ
     * @param lqptResponse
     * @param invoice
     */
    private void repeatEnter2Mq(LqptResponse lqptResponse, DynamicObject invoice) {
        // Every exception is swallowed, so publishing never disturbs the failure handling already
        // done by the caller.
        try {
            // Publishing happens only when the config value is exactly "1".
            if ("1".equals(ImcConfigUtil.getValue("invoiceRepeatEnterMq", "invoiceRepeatEnterMq"))) {
               // 同一张发票只记录200次
                String lockKey = "invoiceRepeatLock" + invoice.getString("orderno");
                // String.valueOf turns a null description into the text "null" instead of
                // throwing; only a description containing this duplicate-record text is published.
                if (String.valueOf(lqptResponse.getDescription()).contains("数据库中已存在")) {
                    String repeatNum = (StringUtils.isBlank(CacheHelper.get(lockKey))) ? "0" : CacheHelper.get(lockKey);
                    // Caps messages per order at 200: a counter of 199 becomes 200 and is
                    // published, and at 200 nothing more is sent. Each increment is stored with a
                    // 3600 timeout.
                    if (Integer.parseInt(repeatNum) < 200) {
                        repeatNum = String.valueOf(Integer.parseInt(repeatNum) + 1);
                        CacheHelper.put(lockKey, repeatNum, 3600);
                        List<String> message = new ArrayList<>();
                        message.add(invoice.getString("orderno"));
                        // The message is a one-element list holding the order number, sent to the
                        // sim queue for later compensation.
                        MqPublishUtils.publish("imc", "imc.sim.sim_queue", message);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.info("invoiceRepeatEnterMqError:" + e.getMessage(), e);
        }
    }

    /**
     * 处理红字确认单已使用的情况
     *
     * @param invoice
     * @param asyncInvoice
     * @param lqptResponse
     * @return
     */
    private boolean getRedConfirmUsed(DynamicObject invoice, DynamicObject asyncInvoice, LqptResponse lqptResponse) {
        // Only red invoices (negative amount) qualify; zero or positive amounts return false at
        // once.
        if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) >= 0) {
            return false;
        }
        // A configured message replaces the default text; the platform description must equal it
        // exactly, otherwise the invoice is not repaired.
        String errorMsg = ImcConfigUtil.getValue("bdm_lqpt", "redconfirm_used_msg");
        if (StringUtils.isBlank(errorMsg)) {
            errorMsg = ResManager.loadKDString("红字确认单已使用，不可开具。请先申请新的红字确认单。", "LqAsyncIssueHandlerImpl_1", "imc-sim-service", new Object[0]);
        }
        if (!errorMsg.equals(lqptResponse.getDescription())) {
            return false;
        }
        try {
            String redConfirmBillNo = invoice.getString("infocode");
            String taxNo = invoice.getString("salertaxno");
            // 先查下红字确认单, 回写正确的发票号码
            RedConfirmDownloadHeadRequest lqRequest = new RedConfirmDownloadHeadRequest();
            lqRequest.setNsrsbh(taxNo);
            lqRequest.setYhjslx("0"); // 销货方
            lqRequest.setXsfmc(invoice.getString("salername"));
            lqRequest.setXsfnsrsbh(taxNo);
            lqRequest.setHzfpxxqrdbh(redConfirmBillNo);
            // Page 1 with size 1 means only the first matching form is inspected.
            lqRequest.setPageNumber(1);
            lqRequest.setPageSize(1);
            // Only uploaddate is loaded from the local bill; it is used just to narrow the
            // platform search.
            DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "uploaddate", new QFilter("number", "=", redConfirmBillNo).toArray());
            if (null != redConfirmBill && redConfirmBill.getDate("uploaddate") != null) {
                // An upload on day D gives a search window from the start of D-1 to the start of
                // D+1.
                Date lrrq = DateUtils.getDayStart(redConfirmBill.getDate("uploaddate"));
                lqRequest.setLrrqq(DateUtils.addDay(lrrq, -1));
                lqRequest.setLrrqz(DateUtils.addDay(lrrq, 1));
            }
            RedConfirmDownloadHeadResponse lqResponse = RedConfirmBillHelper.queryRedConfirmListByLq(lqRequest);
            List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
            // With no form found, the caller goes on to the normal failure path.
            if (CollectionUtils.isEmpty(lqList)) {
                return false;
            }
            RedConfirmDownloadHeadItem redConfirmDownloadHeadItem = lqList.get(0);
            // The returned form must carry the same number as the invoice's infocode.
            if (!redConfirmDownloadHeadItem.getHzfpxxqrdbh().equals(invoice.getString("infocode"))) {
                return false;
            }
            // Both the red invoice number and its issue date are needed to write the invoice back
            // as issued.
            if (StringUtils.isBlank(redConfirmDownloadHeadItem.getHzfphm()) || StringUtils.isBlank(redConfirmDownloadHeadItem.getHzkprq())) {
                return false;
            }
            // 退回发票号码
            InvoiceNoService invoiceNoService = new InvoiceNoService();
            String invoiceNo = asyncInvoice.getString("invoiceno");
            // The pre-assigned number differs from the one actually used, so it is returned to the
            // pool; a blank number is not sent back.
            if (StringUtils.isNotBlank(invoiceNo) && !redConfirmDownloadHeadItem.getHzfphm().equals(invoiceNo)) {
                invoiceNoService.sendBack(taxNo, invoiceNo);
            }
            // 回写发票成功
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
            String redInvoiceNo = redConfirmDownloadHeadItem.getHzfphm();
            QFilter qFilter = new QFilter("nsrsbh", "=", taxNo)
                    .and("fpqshm", "<=", redInvoiceNo).and("fpzzhm", ">=", redInvoiceNo);
            // If the red number lies in no pre-assigned range (fpqshm to fpzzhm) for this tax
            // number, issue source is set to "12".
            if (!QueryServiceHelper.exists("bdm_lqpt_yfm", qFilter.toArray())) {
                invoice.set("issuesource", "12");
            }
            invoice.set("invoiceno", redInvoiceNo);
            invoice.set("issuetime", DateUtils.handleDate(redConfirmDownloadHeadItem.getHzkprq()));
            asyncInvoice.set("invoiceno", redInvoiceNo);
            asyncInvoice.set("issuetime", DateUtils.handleDate(redConfirmDownloadHeadItem.getHzkprq()));
            // false stops the private success method from reloading the invoice, which would drop
            // the number and time just set.
            handleLqptInvoiceSuccess(invoice, asyncInvoice, false);
            invoiceNoService.invoiceSuccess(taxNo, redInvoiceNo);
            return true;
        } catch (Exception e) {
            LOGGER.error("红字确认单编号" + invoice.getString("infocode") + "修复失败，失败原因：" + e.getMessage(), e);
            // Any failure returns false, so the caller treats the response as a plain failure.
            return false;
        }
    }

    /**
     * 三级查验
     *
     * @param asyncInvoice
     * @param invoice
     * @return
     */
    private boolean checkInvoice(DynamicObject asyncInvoice, DynamicObject invoice) {
        try {
            // 乐企关闭查验能力
            if ("1".equals(ImcConfigUtil.getValue("bdm_lqpt", "close_fpcy"))){
                // A config value of "1" turns verification off, and the record just stays queued.
                return false;
            }
            // 开票日期为空不能查验
            if (invoice.getDate("issuetime") == null) {
                LOGGER.info("开票日期为空，不调用查验能力");
                return false;
            }
            // Once 720 queries are reached, verification is no longer called.
            if (asyncInvoice.getInt("querycount") >= 720) {
                LOGGER.info("查询超过720次，不调用查验能力");
                return false;
            }
            CheckRequest checkRequest = new CheckRequest();
            checkRequest.setNsrsbh(invoice.getString("salertaxno"));
            checkRequest.setFplx(InvoiceType.getRimLqptCodeByTypeCode(invoice.getString("invoicetype")));
            checkRequest.setFphm(invoice.getString("invoiceno"));
            checkRequest.setKprq(DateUtils.format(invoice.getDate("issuetime"), "yyyyMMdd"));
            // The amount sent is totalamount rounded half-up to 2 places, for example 100.005
            // becomes 100.01.
            checkRequest.setKpje(invoice.getBigDecimal("totalamount").setScale(2, BigDecimal.ROUND_HALF_UP));
            LqptResponse lqptResponse = new RimLqptQueryHelper().allEInvoiceInspection(checkRequest);
            CheckResponse checkResponse = (CheckResponse) lqptResponse.getData();
            if (checkResponse == null) {
                //查验不可用
                if ("694049".equals(lqptResponse.getErrcode()) || "694033".equals(lqptResponse.getErrcode()) || "694032".equals(lqptResponse.getErrcode())) {
                    asyncInvoice.set("querycount", 720);
                    updateQueryCount(asyncInvoice);
                    LOGGER.info("无查验能力");
                    return false;
                }
                // Other errors without data return false and are retried on the next run.
                return false;
            }
            CheckInvoiceResponse checkInvoice = checkResponse.getInvoice();
            if (checkInvoice == null) {
                // 没有发票
                if ("03".equals(checkResponse.getReturncode()) || "04".equals(checkResponse.getReturncode())) {
                    deleteAsyncInvoiceAndUpdateInvoiceFail(asyncInvoice, invoice, checkResponse.getReturnmsg());
                }
            } else {
                // A blank compare message means every checked field matched the platform copy.
                String compareMsg = compareInvoice(invoice.getPkValue(), checkInvoice);
                if (StringUtils.isBlank(compareMsg)) {
                    handleLqptInvoiceSuccess(invoice, asyncInvoice);
                    return true;
                } else {
                    deleteAsyncInvoiceAndUpdateInvoiceFail(asyncInvoice, invoice, compareMsg);
                }
            }
        } catch (Exception e) {
            LOGGER.error("查验报错" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Removes the queue row by primary key, then saves a new object carrying only the invoice id,
     * the message as result and the failed status, instead of the loaded invoice.
     */
    private void deleteAsyncInvoiceAndUpdateInvoiceFail(DynamicObject asyncInvoice, DynamicObject invoice, String compareMsg) {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_async_issue_invoice"), new Object[]{asyncInvoice.getPkValue()});
        DynamicObject updateInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        updateInvoice.set("id", invoice.getPkValue());
        updateInvoice.set("result", compareMsg);
        updateInvoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        ImcSaveServiceHelper.update(updateInvoice);
    }

    /***
     * 比较发票
     * @param invoiceId
     * @param checkInvoice
     * @return
     */
    private String compareInvoice(Object invoiceId, CheckInvoiceResponse checkInvoice) {
        // Reloads by id, so the comparison uses stored values rather than the caller's in-memory
        // copy.
        DynamicObject compareInvoice = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
        LOGGER.info(String.format("开始比对发票，发票号码[%s]", compareInvoice.getString("invoiceno")));
        // Both half-width and full-width "(个人)" markers are stripped from both buyer names; only
        // the platform name is trimmed and null-safe.
        String checkBuyerName = StringUtils.trimToEmpty(checkInvoice.getGmfmc()).replaceAll("\\(个人\\)", "")
                .replaceAll("（个人）", "");
        String buyerName = compareInvoice.getString("buyername").replaceAll("\\(个人\\)", "")
                .replaceAll("（个人）", "");
        if (!buyerName.equals(checkBuyerName)) {
            return ResManager.loadKDString("购方名称比对不一致", "LqAsyncIssueHandlerImpl_2", "imc-sim-service", new Object[0]);
        }
        if (!StringUtils.trimToEmpty(checkInvoice.getGmfnsrsbh()).equals(compareInvoice.getString("buyertaxno"))) {
            return ResManager.loadKDString("购方税号比对不一致", "LqAsyncIssueHandlerImpl_3", "imc-sim-service", new Object[0]);
        }
        // The platform date string must equal the local issue time formatted as yyyy-MM-dd
        // HH:mm:ss.
        if (!StringUtils.trimToEmpty(checkInvoice.getKprq()).equals(DateUtils.format(compareInvoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"))) {
            return ResManager.loadKDString("开票日期比对不一致", "LqAsyncIssueHandlerImpl_4", "imc-sim-service", new Object[0]);
        }
        if (!StringUtils.trimToEmpty(checkInvoice.getFphm()).equals(compareInvoice.getString("invoiceno"))) {
            return ResManager.loadKDString("发票号码比对不一致", "LqAsyncIssueHandlerImpl_5", "imc-sim-service", new Object[0]);
        }
        // Amounts are rounded half-up to 2 places and compared with compareTo, which ignores
        // scale; a null platform amount counts as a mismatch.
        if (checkInvoice.getHjje() == null || compareInvoice.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(checkInvoice.getHjje()) != 0) {
            return ResManager.loadKDString("开票金额比对不一致", "LqAsyncIssueHandlerImpl_6", "imc-sim-service", new Object[0]);
        }
        if (checkInvoice.getHjse() == null || compareInvoice.getBigDecimal("totaltax").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(checkInvoice.getHjse()) != 0) {
            return ResManager.loadKDString("开票税额比对不一致", "LqAsyncIssueHandlerImpl_7", "imc-sim-service", new Object[0]);
        }
        if (checkInvoice.getJshj() == null || compareInvoice.getBigDecimal("totalamount").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(checkInvoice.getJshj()) != 0) {
            return ResManager.loadKDString("价税合计比对不一致", "LqAsyncIssueHandlerImpl_8", "imc-sim-service", new Object[0]);
        }
        DynamicObjectCollection invoiceItems = compareInvoice.getDynamicObjectCollection("items");
        List<CheckInvoiceItemResponse> checkItemList = checkInvoice.getHwxx();
        // A missing platform line list, or a different number of lines, fails; lines are then
        // paired by position.
        if (checkItemList == null || invoiceItems.size() != checkItemList.size()) {
            return ResManager.loadKDString("明细行数比对不一致", "LqAsyncIssueHandlerImpl_9", "imc-sim-service", new Object[0]);
        }
        for (int i = 0; i < invoiceItems.size(); i++) {
            DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(i);
            CheckInvoiceItemResponse checkItem = checkItemList.get(i);
            // The line number shown in messages is 1-based.
            int index = i + 1;
            if (invoiceItem.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(checkItem.getJe()) != 0) {
                return String.format(ResManager.loadKDString("明细第%s行金额比对不一致", "LqAsyncIssueHandlerImpl_10", "imc-sim-service", new Object[0]), index);
            }
            if (invoiceItem.getBigDecimal("tax").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(checkItem.getSe()) != 0) {
                return String.format(ResManager.loadKDString("明细第%s行税额比对不一致", "LqAsyncIssueHandlerImpl_11", "imc-sim-service", new Object[0]), index);
            }
            if (!StringUtils.trimToEmpty(invoiceItem.getString("specification")).equals(StringUtils.trimToEmpty(checkItem.getGgxh()))) {
                return String.format(ResManager.loadKDString("明细第%s行规格型号比对不一致", "LqAsyncIssueHandlerImpl_12", "imc-sim-service", new Object[0]), index);
            }
            String specialType = compareInvoice.getString("specialtype");
            // For special types E05 and E06 the unit is not compared.
            if (!"E06".equals(specialType) && !"E05".equals(specialType) &&!StringUtils.trimToEmpty(invoiceItem.getString("unit")).equals(StringUtils.trimToEmpty(checkItem.getDw()))) {
                return String.format(ResManager.loadKDString("明细第%s行单位比对不一致", "LqAsyncIssueHandlerImpl_13", "imc-sim-service", new Object[0]), index);
            }
            // The local goods name only has to contain the platform name, so an empty platform
            // name always passes.
            if (!StringUtils.trimToEmpty(invoiceItem.getString("goodsname")).contains(StringUtils.trimToEmpty(checkItem.getXmmc()))) {
                return String.format(ResManager.loadKDString("明细第%s行商品名称比对不一致", "LqAsyncIssueHandlerImpl_14", "imc-sim-service", new Object[0]), index);
            }
        }
        // Null signals a full match, and checkInvoice treats a blank result as success.
        return null;
    }

    /***
     * 更新查询次数
     * @param asyncInvoice
     */
    private void updateQueryCount(DynamicObject asyncInvoice) {
        // Reads, increments and saves the counter right away, for example 5 is stored as 6.
        int queryCount = asyncInvoice.getInt("querycount");
        queryCount++;
        asyncInvoice.set("querycount", queryCount);
        ImcSaveServiceHelper.update(asyncInvoice);
    }

    /***
     * 处理查询发票失败场景
     * @param invoice
     * @param invoiceNoService
     * @param lqptResponse
     */
    public void handleFailed(DynamicObject invoice, InvoiceNoService invoiceNoService, LqptResponse lqptResponse) {
        // The platform description becomes the invoice's result text.
        invoice.set("result", lqptResponse.getDescription());
        // 退回发票
        String invoiceNo = invoice.getString("invoiceno");
        // The number is returned, and the issue time cleared, only for all-electronic invoice
        // types that have a number.
        if (StringUtils.isNotBlank(invoiceNo) && InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            invoiceNoService.sendBack(invoice.getString("salertaxno"), invoiceNo);
            invoice.set("issuetime", null);
        }
        // handleLqptInvoiceFailed is inherited and receives the platform error code.
        handleLqptInvoiceFailed(invoice, lqptResponse.getErrcode());
    }

    /***
     * 处理开票成功场景
     * @param invoice
     * @param asyncInvoice
     */
    public void handleLqptInvoiceSuccess(DynamicObject invoice, DynamicObject asyncInvoice) {
        // The number marked as used is taken from the queue record, which matches the number
        // copied into the invoice when that was blank.
        handleLqptInvoiceSuccess(invoice, asyncInvoice, true);
        // 开具成功，预赋码号码标记为已使用
        new InvoiceNoService().invoiceSuccess(invoice.getString("salertaxno"), asyncInvoice.getString("invoiceno"));
    }

    /**
     * @param invoice
     * @param asyncInvoice
     * @param queryInvoice 是否需要查询发票，false的场景是修复发票，查询到的发票号码已经回写到invoice
     */
    private void handleLqptInvoiceSuccess(DynamicObject invoice, DynamicObject asyncInvoice, boolean queryInvoice) {
        // true reloads the stored invoice; the repair path passes false to keep the values it has
        // just set.
        if (queryInvoice) {
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
        }
        // The queue record fills in the invoice number and issue time only when the invoice's own
        // values are blank.
        if (StringUtils.isBlank(invoice.getString("invoiceno")) && StringUtils.isNotBlank(asyncInvoice.getString("invoiceno"))) {
            invoice.set("invoiceno", asyncInvoice.get("invoiceno"));
        }
        if (invoice.getDate("issuetime") == null && asyncInvoice.getDate("issuetime") != null) {
            invoice.set("issuetime", asyncInvoice.get("issuetime"));
        }
        if (StringUtils.isNotBlank(invoice.getString("invoiceno"))) {
            // Any income-side downloaded invoice with the same number is deleted, with an empty
            // invoice code.
            IssueInvoiceService.deleteIncomeDownloadInvoice("", invoice.getString("invoiceno"));
        }
        // Order matters: fields are prepared, the invoice is saved, after-save work runs, and only
        // then is the queue row deleted, so a save that throws leaves the record queued.
        beforeDoSaveInvoice(invoice);
        IssueInvoiceService.saveInvoice(invoice);
        IssueInvoiceService.afterSaveInvoiceOperation(invoice);
        afterDoSaveInvoie(invoice);
    }

    private void afterDoSaveInvoie(DynamicObject invoice) {
        // The red confirmation bill is updated with the issued code.
        updateRedConfirmBillStatus(invoice, IssueStatusEnum.ok.getCode());
        // Deletes every queue row with this order number, not only the record being handled.
        DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
    }

    private void beforeDoSaveInvoice(DynamicObject invoice) {
        IssueInvoiceService.updateBaseInvoiceType(invoice);
        AllEleInvoiceFileHelper.addFileRecord(invoice, "lqpt");
        IssueInvoiceService.warpPushStatus(invoice);
        // Resets status, copy, print, download and reissue flags and clears the previous result
        // before saving as issued.
        invoice.set("invoicestatus", "0");
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicecopy", "-1");
        invoice.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        invoice.set("result", StringUtils.EMPTY);
        invoice.set("downloadflag", "0");
        invoice.set("printflag", "0");
        invoice.set("reissuestatus", "0");
        String taxNo = invoice.getString("salertaxno");
        // A failed credit quota query is logged and does not stop the invoice from being saved.
        try {
            SxedService sxedService = new SxedService();
            CreditQuotaHelper.setCreditQuota(taxNo, sxedService.querySxed(taxNo));
        } catch (Exception e) {
            LOGGER.error(String.format("查询授信额度失败，税号[%s]", taxNo), e);
        }
    }

}
