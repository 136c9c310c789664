/*
 * Fetches the results of invoices issued asynchronously and applies them. handlerInvoice sends a
 * batch's order numbers in one request. It routes each returned entry by issue status: successes
 * go to handleTGInvoiceSuccess, failures to handleTGInvoiceFailed, and timed-out or still-running
 * entries go to addUpdateCount, whose collected records are saved together at the end. A success
 * loads the invoice and rejects an invoice code and number already held by another order. It then
 * refreshes the issuing device's stock through queryStock, getRemainder and saveStock, records the
 * result and sends SMS and email. The order number ties async records, invoices and response
 * entries together.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.HostModeInvoiceHelper;
import kd.imc.sim.common.helper.InvoiceMailTimingHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.issueinvoice.impl.AbstractTGIssueInvoiceImpl;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

import org.apache.commons.lang.StringUtils;

public class TgAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler {


    /**
     * Each async record must carry an "orderno". If two records share an order number, both are
     * sent, but the map keeps only the later record, so status updates reach that one.
     */
    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        LOGGER.info(String.format("SyncTGInvoiceTask request size: %d", asyncInvoices.size()));
        Map<String, DynamicObject> asyncInvoiceMap = new HashMap<>(asyncInvoices.size());
        JSONArray jsonArray = new JSONArray();
        for (DynamicObject asyncInvoice : asyncInvoices) {
            String orderNO = asyncInvoice.getString("orderno");
            asyncInvoiceMap.put(orderNO, asyncInvoice);
            jsonArray.add(orderNO);
        }
        MsgResponse msgResponse;
        // Under unit test no remote call is made and a fixed response with the ok error code is
        // used; otherwise the order numbers go to the "SyncTGInvoice" service under a new request
        // id.
        if (UnitTestHelper.isUnitTest()) {
            msgResponse = new MsgResponse();
            msgResponse.setErrorCode(IssueStatusEnum.ok.getCode());
            msgResponse.setRespData("[{\"orderno\":\"2722b7f913304c8d954acf106f4a4033\",\"errormsg\":\"开票失败：网络连接超时\",\"skm\":\"\",\"snapshoturl\":\"\",\"id\":\"1500769168486579200\",\"issuestatus\":\"5\",\"issuetime\":\"2022-09-02 16:00:25\",\"fileurl\":\"\",\"invoiceno\":\"\",\"jqbh\":\"661030040520\",\"checkcode\":\"\",\"invoicecode\":\"\",\"ofdstatus\":\"\"},{\"orderno\":\"e9158b387eb34025b995705a8dd865a4\",\"errormsg\":\"\",\"skm\":\"3+557<4+3*<2/*9/6>252/225*25+*+596-325/67//1-98<><018175--8+>83>4<3/<<9*0/4-6*->061/2553+596-325/67//1-9<71+\",\"snapshoturl\":\"\",\"id\":\"1504225173019037696\",\"issuestatus\":\"0\",\"issuetime\":\"2022-09-07 10:32:37\",\"fileurl\":\"\",\"invoiceno\":\"53420650\",\"jqbh\":\"661030040520\",\"checkcode\":\"80009518450170539333\",\"invoicecode\":\"033001950304\",\"ofdstatus\":\"0\"}]");
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("异步开票请求开票结果请求数据:%s", jsonArray.toJSONString()));
            }
            msgResponse = RequestUtils.doRequest(UUID.next(),
                    "SyncTGInvoice", jsonArray);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("异步开票请求开票结果返回数据:%s", JSONObject.toJSONString(msgResponse)));
            }
        }
        List<DynamicObject> updateList = new ArrayList<>(asyncInvoices.size());
        JSONArray returnDataArray = JSONArray.parseArray(msgResponse.getRespData());
        // A response with no parseable data array, such as null or empty respData, sends every
        // record in the batch to addUpdateCount. The array is then replaced with an empty one so
        // the loop below does nothing.
        if (returnDataArray == null) {
            for (DynamicObject asyncInvoice : asyncInvoices) {
                addUpdateCount(asyncInvoice, updateList);
            }
            returnDataArray = new JSONArray();
        }
        // Statuses other than ok, failed, timeout and underway are ignored, as are batch records
        // whose order number is absent from the response.
        for (Object o : returnDataArray) {
            JSONObject jsonObject = (JSONObject) o;
            if (IssueStatusEnum.ok.getCode().equals(jsonObject.getString("issuestatus"))) {
                handleTGInvoiceSuccess(jsonObject);
            } else if (IssueStatusEnum.failed.getCode().equals(jsonObject.getString("issuestatus"))) {
                handleTGInvoiceFailed(jsonObject);
            } else if (IssueStatusEnum.timeout.getCode().equals(jsonObject.getString("issuestatus"))) {
                // A timeout is stored on the invoice as underway, and its async record is also
                // passed to addUpdateCount, the same as an entry that is still running.
                updateInvoiceStatus(jsonObject, IssueStatusEnum.underway.getCode(), true);
                addUpdateCount(asyncInvoiceMap.get(jsonObject.getString("orderno")), updateList);
            } else if (IssueStatusEnum.underway.getCode().equals(jsonObject.getString("issuestatus"))) {
                addUpdateCount(asyncInvoiceMap.get(jsonObject.getString("orderno")), updateList);
            }
        }
        // Only records collected through addUpdateCount are saved here; the success and failure
        // handlers persist their own changes.
        if (!CollectionUtils.isEmpty(updateList)) {
            ImcSaveServiceHelper.save(updateList);
        }

    }


    /**
     * 开票成功处理
     */
    public void handleTGInvoiceSuccess(JSONObject jsonObject) {

        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("orderno", "=", jsonObject.getString("orderno")).toArray());

        // A missing sales invoice means the async record has nothing left to update, so it is
        // deleted by order number and processing stops.
        if (invoice == null) {
            // 主单已删除，异步单一并删除
            DeleteServiceHelper.delete("sim_async_issue_invoice",
                    new QFilter("orderno", "=", jsonObject.getString("orderno")).toArray());
            return;
        }
        String invoiceCode = jsonObject.getString("invoicecode");
        String invoiceNo = jsonObject.getString("invoiceno");
        // Before the issued code and number are recorded, any income download invoice with the
        // same code and number is removed.
        IssueInvoiceService.deleteIncomeDownloadInvoice(invoiceCode,
                invoiceNo );
        // Guards against the service returning one invoice code and number for two orders. If a
        // stored invoice already holds that pair under a different order number, this entry is
        // turned into a failure with an explanatory message. A match on the same order number
        // passes.
        DynamicObject queryInvoice = QueryServiceHelper.queryOne("sim_vatinvoice", "orderno",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
        if (null != queryInvoice) {
            if (!jsonObject.getString("orderno").equals(queryInvoice.getString("orderno"))) {
                jsonObject.put("errcode", ErrorType.FAIL.getCode());
                jsonObject.put("errormsg", String.format("开票失败，不同流水号返回相同发票号码，发票代码为:%s,发票号码为:%s", invoiceCode, invoiceNo));
                this.handleTGInvoiceFailed(jsonObject);
                return;
            }
        }
        // Stock is refreshed before the invoice is marked as issued, using the device fields of
        // the loaded invoice.
        queryStock(invoice);
        // The response fields are merged into the invoice first. The same JSON is then wrapped in
        // a SUCCESS response for the common success handling.
        AbstractTGIssueInvoiceImpl.warpIssueSuccess(invoice, jsonObject);
        MsgResponse response = new MsgResponse();
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        response.setRespData(jsonObject.toJSONString());
        IssueInvoiceService.handlerIssueSuccess(invoice, response);

        // 发送邮件短信
        try {
            // A contrast status of "10" marks a red-reversal match bill, which normally gets no
            // SMS or email. Setting the MATCH_RED_INV_SEND_MSG config to "1" clears this flag, so
            // such bills send messages too.
            boolean isRedMatchBill = "10".equals(invoice.getString("contraststatus"));
            // 系统级是否校验红冲匹配单发邮件或短信
            if ("1".equals(ImcConfigUtil.getValue(CacheKeyEnum.MATCH_RED_INV_SEND_MSG))) {
                isRedMatchBill = false;
            }
            // 生成红冲匹配单不发送邮件或短信
            if (isRedMatchBill) {
                return;
            }

            String orderNo = invoice.getString("orderno");
            // The lock is keyed per order number and waited on for at most one unit. If another
            // holder has it, this call sends nothing. Messages go out only when the OFD status is
            // "1", the push status is underway and a file URL exists.
            try (DLock lock = DLock.create("sendMsgAndEmail" + orderNo)) {
                if (lock.tryLock(1L)) {
                    // ofd生成了才发邮件
                    if ("1".equals(invoice.getString("ofdstatus"))
                            && PushStatusEnum.underway.getCode().equals(invoice.getString("pushstatus"))
                            && StringUtils.isNotBlank(invoice.getString("fileurl"))) {
                        // When the organisation's mailsendtype parameter is on, only the SMS goes
                        // out now and the email is queued for timed sending. Otherwise SMS and
                        // email go out together.
                        Boolean isTimingSendEmail = SystemParameterHelper.getBdmParameterBooleanByInt(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")), "mailsendtype");
                        if (isTimingSendEmail) {
                            // 发送短信
                            SendMsgEmailService.sendMultiMsgJson(invoice, invoice.getString("buyerphone"), null);
                            // 入邮件定时
                            InvoiceMailTimingHelper.saveInvoiceMailTimingInfo(invoice);
                        } else {
                            // 发送短信和邮件
                            SendMsgEmailService.sendMultiMsgJson(invoice, invoice.getString("buyerphone"),
                                    invoice.getString("buyeremail"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the message step is logged with the invoice code, number and order
            // number. It does not undo the issue result already saved.
            LOGGER.error(String.format("发票邮件短信异常，发票代码[%s]，号码[%s]，流水号[%s]", invoice.getString("invoicecode"),
                    invoice.getString("invoiceno"), invoice.getString("orderno")));
        }
    }

    private void queryStock(DynamicObject invoice) {
        final String equipmentNo = invoice.getString("jqbh");
        // The stock query runs as a task given to the "sim_queryStockthread" pool. An exception
        // thrown while creating the lock or submitting the task is logged with the device number
        // and not rethrown.
        try (DLock lock = DLock.create("sim_queryStock" + equipmentNo, "queryStock")) {
            ThreadPools.executeOnce("sim_queryStockthread", () -> {
                String equipmentType = invoice.getString("issuesource");
                String invoiceType = invoice.getString("invoicetype");
                String terminalNo = invoice.getString("terminalno");
                String taxNo = invoice.getString("salertaxno");
                String taxName = invoice.getString("salername");
                Long remainder = null;
                // 乐税服务查询库存
                if ("9".equals(equipmentType) || "10".equals(equipmentType) || "11".equals(equipmentType)) {
                    // Issue sources "9", "10" and "11" query stock through LyServerInvoiceHelper,
                    // and "4", "6" and "7" through HostModeInvoiceHelper. Any other source leaves
                    // remainder null, so nothing is saved.
                    MsgResponse lyResponse = LyServerInvoiceHelper.getInvoiceStock(equipmentNo, terminalNo, invoiceType,
                            equipmentNo, taxNo);
                    remainder = getRemainder(lyResponse);
                }
                // 主机走主机模式 不去乐税查询
                if ("4".equals(equipmentType) || "6".equals(equipmentType) || "7".equals(equipmentType)) {
                    MsgResponse msgResponse = HostModeInvoiceHelper.getInvoiceStock(taxNo, invoiceType, equipmentNo);
                    remainder = getRemainder(msgResponse);
                }
                if (remainder != null) {
                    saveStock(taxNo, taxName, equipmentNo, equipmentType, invoiceType, remainder);
                }
            });
        } catch (Exception e) {
            LOGGER.error("获取库存失败:" + equipmentNo, e);
        }
    }

    private Long getRemainder(MsgResponse response) {
        // A non-success response yields null, which tells queryStock to skip saving.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            return null;
        }
        JSONObject retJson = JSONObject.parseObject(response.getRespData());
        String remainder = retJson.getString("remainder");
        // The "remainder" field is read as a string and converted to a long, so a remainder of
        // "25" gives 25.
        return BigDecimalUtil.transDecimal(remainder).longValue();
    }

    private void saveStock(String taxNo, String taxName, String equipmentNo, String equipmentType, String invoiceType,
                           Long count) {
        QFilter filter = new QFilter("equipmentno", "=", equipmentNo);
        // One stock record exists per device number. A new record gets its creator and create time
        // from the current user. An existing one is reloaded in full by id so that its other stock
        // fields are kept when it is saved.
        DynamicObject stock = QueryServiceHelper.queryOne("bdm_stock_manage", "id", filter.toArray());
        if (stock == null) {
            stock = BusinessDataServiceHelper.newDynamicObject("bdm_stock_manage");
            stock.set("creator", Long.parseLong(RequestContext.get().getUserId()));
            stock.set("createtime", new Date());
        } else {
            stock = BusinessDataServiceHelper.loadSingle(stock.get("id"), "bdm_stock_manage");
        }
        stock.set("taxno", taxNo);
        stock.set("epname", taxName);
        stock.set("equipmentno", equipmentNo);
        stock.set("equipmenttype", equipmentType);
        stock.set("billstatus", "C");
        stock.set("modifytime", new Date());
        stock.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        // The invoice type picks which of the four stock fields receives the count: paper normal,
        // paper special, electronic normal or electronic special.
        String field = null;
        // 纸票普通发票
        if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            field = "invoicestock";
        }
        // 纸票专用发票
        else if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
            field = "specialinvoicestock";
        }
        // 电票普通发票
        else if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            field = "einvoicestock";
        }
        // 电票专用发票
        else if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
            field = "especialinvoicestock";
        }
        stock.set(field, count);
        SaveServiceHelper.save(new DynamicObject[]{stock});
    }


}
