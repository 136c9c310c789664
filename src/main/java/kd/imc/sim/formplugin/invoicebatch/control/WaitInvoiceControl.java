/*
 * Runs the delete action for pending VAT invoice rows (sim_vatinvoice) and offers checks that
 * other list actions can reuse. checkOrg loads the selected rows, checks the permission item and
 * rejects a mix of machine numbers. deleteWaitInvoice then checks each row's status. It deletes
 * rows that are not failed directly. Failed rows first go through getIssuedInvoiceList, which asks
 * the issuing channel (all-electronic service, component device or Ly server) whether they were
 * issued after all. Order numbers found to be issued pass through the page cache key
 * "issuedInvoiceListDelete" to submitIssueMQ, which reads and clears that key in the same call,
 * and a confirm dialog is opened instead of deleting.
 */
package kd.imc.sim.formplugin.invoicebatch.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance state besides the shared static logger, so one instance can serve repeated
 * calls.
 */
public class WaitInvoiceControl {

    private static final Log LOG = LogFactory.getLog(WaitInvoiceControl.class);

    /**
     * 回退，删除，重推的权限校验
     *  @param plugin        页面插件
     * @param selectedRowCollection 当前选中的待开发票
     * @param perm            权限项
     */
    public DynamicObject[] checkOrg(AbstractFormPlugin plugin, ListSelectedRowCollection selectedRowCollection,
                                    ImcPermItemEnum perm) {
        // An empty selection shows a tip and returns null, and every caller must stop on null
        // instead of using the array.
        if (selectedRowCollection.size() == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择数据", "WaitInvoiceControl_0",
                    "imc-sim-service", new Object[]{}));
            return null;
        }
        // Only the listed fields are loaded, so any field read later from these objects
        // (issuestatus, jqbh, orderno, issuetype, originalinvoiceno and so on) has to stay in this
        // list.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", String.join(",",
                "issuestatus",
                "orderno",
                "buyertype",
                "orgid",
                "invoicecode",
                "thirdserialno",
                "issuebillstatus",
                "invoiceno",
                "billno",
                "mergelable",
                "jqbh",
                "issuesource",
                "invoicetype",
                "issuetype",
                "originalinvoiceno",
                "salertaxno",
                "invoicetype",
                "result",
                "buyertaxno",
                "invoiceamount",
                "totaltax",
                "totalamount",
                "issuetime",
                "createtime",
                "originalinvoicecode",
                "originalinvoiceno",
                "invoicecode",
                "infocode"), new QFilter("id", "in",
                selectedRowCollection.getPrimaryKeyValues()).toArray());
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, perm, invoices);
        // Counts the distinct machine numbers among the selected rows; for example jqbh values A,
        // A, B give 2, so a tip is shown and null returned. Rows whose jqbh is null count as one
        // shared value, so an all-null selection passes.
        long count = Stream.of(invoices).map(invoice -> invoice.getString("jqbh")).distinct().count();
        if (count > 1) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("不同设备开票的数据不允许回退！", "WaitInvoiceControl_1", "imc-sim" +
                            "-service", new Object[]{}));
            return null;
        }
        // The returned array shares one machine number, which getIssuedInvoiceList relies on when
        // it reads only the first row.
        return invoices;
    }

    /**
     * 查询已开发票列表
     *
     * @param invoices 当前选中送开发的发票
     * @return 已开发票列表
     */
    public List<JSONObject> getIssuedInvoiceList(DynamicObject[] invoices) {
        // Precondition: invoices is not empty, because the first row alone decides the invoice
        // kind and device for the whole batch.
        List<JSONObject> issuedInvoiceList = new ArrayList<>();
        // Stays empty for all-electronic invoices, since checkInvoiceIsIssue routes those by
        // invoice type before it looks at the device type.
        String equipmentType = "";
        if (!InvoiceUtils.isAllEInvoice(invoices[0].getString("invoicetype"))) {
            equipmentType = EquipmentHelper.getEquipmentTypeByNo(invoices[0].getString("jqbh"));
            boolean isComponentDevice = EquipmentHelper.isComponentDevice(equipmentType);
            // A component device that is offline cannot be queried, so the whole check fails with
            // an exception before any request is sent.
            if (isComponentDevice && !EquipmentHelper.isDevOnline(invoices[0].getString("jqbh"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("未获取到税盘【%s】的信息，无法校验，请先连接税盘，并启动开票组件。",
                        "WaitInvoiceControl_2", "imc-sim-service", new Object[0]), invoices[0].getString("jqbh")));
            }
        }
        // Only rows in failed status are queried; if none are failed, the filtered array is empty
        // and the result is an empty list.
        JSONArray invoiceJsonArray = checkInvoiceIsIssue(equipmentType, Stream.of(invoices)
                .filter(invoice -> IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus")))
                .toArray(DynamicObject[]::new));
        for (Object invoiceJsonObj : invoiceJsonArray) {
            JSONObject invoiceJson = (JSONObject) invoiceJsonObj;
            // Only replies with a non-blank fphm (invoice number) are taken as issued invoices;
            // other replies are dropped.
            if (StringUtils.isNotBlank(invoiceJson.getString("fphm"))) {
                issuedInvoiceList.add(invoiceJson);
            }
        }
        return issuedInvoiceList;
    }

    /**
     * 查询发票是否存在开发
     *
     * @param equipmentType 设备类型
     * @param invoices      待查询的发票
     * @return 已开发发票
     */
    private JSONArray checkInvoiceIsIssue(String equipmentType, DynamicObject[] invoices) {
        // The order of checks matters: invoice type comes first, so all-electronic invoices never
        // reach the device-type branches. An empty input returns at once without reading
        // invoices[0].
        if (invoices.length == 0) {
            return new JSONArray();
        } else if (InvoiceUtils.isAllEInvoice(invoices[0].getString("invoicetype"))) {
            return checkAllEInvoiceIssue(invoices);
        } else if (EquipmentHelper.isComponentDevice(equipmentType)) {
            return checkComponentInvoiceIssue(invoices);
        } else if (EquipmentType.isLyServer(equipmentType)) {
            return checkLyInvoiceIssue(invoices);
        }
        // A device type that matches no branch yields an empty array, which the caller reads as
        // "nothing issued".
        return new JSONArray();
    }

    /**
     * Builds one {fplsh, fphm} entry per invoice found to be issued, with fplsh taken from
     * orderno. Any failure throws, which aborts the whole batch.
     */
    public JSONArray checkAllEInvoiceIssue(DynamicObject[] invoices) {
        JSONArray jsonArray = new JSONArray();
        for (DynamicObject invoice : invoices) {
            // For this channel the local invoiceno is trusted as the answer and no remote query is
            // made; a blank number means the invoice is not issued.
            if (EnterpriseHelper.isLqptChannel(invoice.getString("salertaxno"))) {
                if (StringUtils.isNotBlank(invoice.getString("invoiceno"))) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("fplsh", invoice.getString("orderno"));
                    jsonObject.put("fphm", invoice.getString("invoiceno"));
                    jsonArray.add(jsonObject);
                }
            } else {
                String orderNo = invoice.getString("orderno");
                AllEleQueryInvoiceRequestDTO request = new AllEleQueryInvoiceRequestDTO();
                request.setSerialNo(orderNo);
                request.setRequest_path(AllEleInterfaceTypeEnum.QUERY_INVOICE_BY_ORDERNO.getRequestPath());
                AllEleResponseDTO<AllEleUpdateInvoiceStatusRequestDTO> response =
                        AllEleServiceHelper.doPost(invoice.getString("salertaxno"), request, AllEleUpdateInvoiceStatusRequestDTO.class);
                // An unsuccessful reply throws with the service description and the order number,
                // so later invoices are not queried.
                if (!response.getSuccess()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("回退失败，失败信息[%1$s]，发票流水号为:[%2$s]",
                            "WaitInvoiceControl_4", "imc-sim-service", new Object[0]), response.getDescription(), orderNo));
                }
                AllEleUpdateInvoiceStatusRequestDTO data = response.getData();
                // An empty data payload is reported as "still being issued" rather than as not
                // issued.
                if (data == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前发票正在开票中，发票流水号为:[%s]",
                            "WaitInvoiceControl_3", "imc-sim-service", new Object[0]), orderNo));
                }
                // Replies with status 6 add nothing and raise no error. Any other status must
                // carry an invoice number, otherwise the invoice is treated as still in progress
                // and an exception is thrown.
                if (data.getStatus() != 6) {
                    if (StringUtils.isNotBlank(data.getInvoiceNo())) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("fplsh", orderNo);
                        jsonObject.put("fphm", data.getInvoiceNo());
                        jsonArray.add(jsonObject);
                    } else {
                        throw new KDBizException(String.format(ResManager.loadKDString("当前发票正在开票中，发票流水号为:[%s]",
                                "WaitInvoiceControl_3", "imc-sim-service", new Object[0]), orderNo));
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * Sends one request per machine number, listing the order numbers of that group, and joins all
     * reply data arrays into one result.
     */
    private JSONArray checkComponentInvoiceIssue(DynamicObject[] invoices) {
        JSONArray returnData = new JSONArray();
        Map<String, List<DynamicObject>> jqbhGroup =
                Stream.of(invoices).collect(Collectors.groupingBy(invoice -> invoice.getString("jqbh")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = jqbhGroup.entrySet();
        // One request object is reused for every group. Each pass overwrites czlx, hxbzdh and
        // data, so no order numbers carry over from the previous device.
        JSONObject requestJson = new JSONObject();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            requestJson.put("czlx", "505");
            requestJson.put("hxbzdh", "");
            JSONArray jsonArray = new JSONArray();
            List<DynamicObject> invoiceList = entry.getValue();
            for (DynamicObject invoice : invoiceList) {
                JSONObject json = new JSONObject();
                json.put("fplsh", invoice.getString("orderno"));
                jsonArray.add(json);
            }
            requestJson.put("data", jsonArray);
            // The target URL is resolved from the group's machine number, so each device is asked
            // only about its own invoices.
            JSONObject responseJson = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(entry.getKey()),
                    requestJson.toJSONString());
            String errcode = responseJson.getString("errcode");
            // The error codes "0000", "0" and "0001" are all accepted as success and their data
            // entries are appended. Any other code throws with the reply's description, and the
            // rest of the groups are skipped.
            if ("0000".equals(errcode) || "0".equals(errcode) || "0001".equals(errcode)) {
                JSONArray array = responseJson.getJSONArray("data");
                returnData.addAll(array);
            } else {
                throw new KDBizException(responseJson.getString("description"));
            }
        }
        return returnData;
    }

    /**
     * Queries the Ly server one invoice at a time by order number and keeps only non-empty
     * replies, so not-found invoices simply drop out.
     */
    private JSONArray checkLyInvoiceIssue(DynamicObject[] invoices) {
        JSONArray returnData = new JSONArray();
        for (DynamicObject invoice : invoices) {
            JSONObject invoiceJson = LyServerInvoiceHelper.getInvoiceByOrderNo(invoice);
            if (!CollectionUtils.isEmpty(invoiceJson)) {
                returnData.add(invoiceJson);
            }
        }
        return returnData;
    }

    public void submitIssueMQ(AbstractFormPlugin plugin, String cacheKey) {
        // The cached value is a comma-joined list of order numbers, as written by
        // deleteWaitInvoice.
        String issuedOrderNos = plugin.getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(issuedOrderNos)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("当前提交已开票数据，发票流水号：[%s]", issuedOrderNos));
            }
            // The key is removed before loading, so a second call with the same key finds nothing
            // and does not submit the invoices again.
            plugin.getPageCache().remove(cacheKey);
            // Splits on commas; for example "A001,A002" becomes an in-filter over the two order
            // numbers A001 and A002.
            QFilter qFilter = new QFilter("orderno", "in", issuedOrderNos.split(","));
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", String.join(",",
                    "salertaxno",
                    "jqbh",
                    "orderno",
                    "issuestatus",
                    "result",
                    "issuesource"), qFilter.toArray());
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices);
        }
    }

    /**
     * 删除发票数据 (只能删除待开发票状态的)
     *
     * @param plugin 列表插件
     */
    public void deleteWaitInvoice(AbstractListPlugin plugin) {
        BillList list = plugin.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Null means checkOrg already told the user why nothing can be done.
        DynamicObject[] waitInvoiceList = checkOrg(plugin, selectedRows, ImcPermItemEnum.ITEM_DELETE);
        if (waitInvoiceList == null) {
            return;
        }
        List<DynamicObject> failDeleteList =
                new ArrayList<>(waitInvoiceList.length);
        List<Object> needDeleteList = new ArrayList<>(waitInvoiceList.length);
        // Every row is checked before anything is deleted, so one rejected row throws and leaves
        // the whole selection untouched.
        for (DynamicObject waitInvoice : waitInvoiceList) {
            String issueStatus = waitInvoice.getString("issuestatus");
            String buyerType = waitInvoice.getString("buyertype");
            // Rows that are issued, issuing, submitted or timed out cannot be deleted; the message
            // names the bill number and the status name.
            if (IssueStatusEnum.ok.getCode().equals(issueStatus)
                    || IssueStatusEnum.underway.getCode().equals(issueStatus)
                    || IssueStatusEnum.submit.getCode().equals(issueStatus)
                    || IssueStatusEnum.timeout.getCode().equals(issueStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s%2$s,不允许删除",
                        "WaitInvoiceControl_5", "imc-sim-service", new Object[0]), waitInvoice.getString("billno"), IssueStatusEnum.getName(waitInvoice.getString("issuestatus"))));
            }
            // Buyer types 4 and 11 are refused as linked to an invoice application, and type 12 is
            // refused further down as a receipt-code invoice.
            if ("4".equals(buyerType) || "11".equals(buyerType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s " +
                                "已关联开票申请单,不允许删除",
                        "WaitInvoiceControl_6", "imc-sim-service", new Object[0]), waitInvoice.getString("billno")));
            }
            if ("12".equals(buyerType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s " +
                                "为小票码开票,不允许删除",
                        "WaitInvoiceControl_7", "imc-sim-service", new Object[0]), waitInvoice.getString("billno")));
            }
            // Approval status B or C (submitted or audited, per the message) blocks deletion.
            if ("B".equals(waitInvoice.getString("issuebillstatus"))
                    || "C".equals(waitInvoice.getString("issuebillstatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s " +
                                "开票审批状态是已提交或已审核的,不允许删除",
                        "WaitInvoiceControl_8", "imc-sim-service", new Object[0]), waitInvoice.getString("billno")));
            }
            if (BotpHelper.isSrcCancelRedMarked(waitInvoice)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s " +
                                "关联的财务应收单已经被冲销,不允许删除",
                        "WaitInvoiceControl_9", "imc-sim-service", new Object[0]), waitInvoice.getString(
                        "billno")));
            }
            // Failed rows are held back because they may have been issued remotely after all; all
            // other rows are queued by primary key for direct deletion.
            if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                failDeleteList.add(waitInvoice);
            } else {
                needDeleteList.add(waitInvoice.getPkValue());
            }
        }
        // Set once issued invoices are found among the failed rows; it then stops the direct
        // deletion of the other rows in this same call.
        boolean deleteSingle = false;
        if (!failDeleteList.isEmpty()) {
            List<JSONObject> issuedInvoiceList = getIssuedInvoiceList(failDeleteList.toArray(new DynamicObject[0]));
            // When no failed row turns out to be issued, the failed rows are deleted here. The
            // other rows are then deleted further down, so the success tip can show twice.
            if (CollectionUtils.isEmpty(issuedInvoiceList)) {
                LOG.info(String.format("单张开票待开，执行删除：%s", failDeleteList.toArray()));
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"),
                        failDeleteList.stream().map(DynamicObject::getPkValue).toArray());
                plugin.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "WaitInvoiceControl_10",
                        "imc-sim-service", new Object[0]));
            } else {
                List<String> showContent = new ArrayList<>(issuedInvoiceList.size());
                List<String> showRedContent = new ArrayList<>(issuedInvoiceList.size());
                List<String> issuedOrderNo = new ArrayList<>(issuedInvoiceList.size());
                HashMap<String, JSONObject> redMap = new HashMap<>();
                // Each issued reply adds one line to the dialog text and is indexed by its order
                // number so that red rows can find it; a repeated order number keeps the last
                // reply.
                for (JSONObject invoiceJson : issuedInvoiceList) {
                    issuedOrderNo.add(invoiceJson.getString("fplsh"));
                    showContent.add(String.format(ResManager.loadKDString("发票流水号%1$s存在已开发票，发票代码%2$s，发票号码%3$s；",
                            "WaitInvoiceControl_11", "imc-sim-service", new Object[0]), invoiceJson.getString("fplsh"), invoiceJson.getString("fpdm"), invoiceJson.getString("fphm")));
                    redMap.put(invoiceJson.getString("fplsh"), invoiceJson);
                }
                // Put and submitIssueMQ run back to back, so the cache key only carries the order
                // numbers into that call and is cleared again before this method returns.
                plugin.getPageCache().put("issuedInvoiceListDelete", String.join(",", issuedOrderNo));
                submitIssueMQ(plugin, "issuedInvoiceListDelete");
                boolean hasBlue = false;
                for (DynamicObject dynamicObject : failDeleteList) {
                    // Blue-invoice rows only set the flag. Other rows add a red-reversal line
                    // built from their originalinvoiceno and the matched reply's number, and rows
                    // without a matching reply are skipped.
                    if (IssueType.BLUE_INVOICE.getTypeCode().equals(dynamicObject.getString("issuetype"))) {
                        hasBlue = true;
                        continue;
                    }
                    JSONObject invoiceJson = redMap.get(dynamicObject.getString("orderno"));
                    if (invoiceJson == null) {
                        continue;
                    }
                    showRedContent.add(String.format(ResManager.loadKDString("蓝票发票号码【%1$s】：发票已被红冲，红票号码【%2$s】；",
                            "WaitInvoiceControl_12", "imc-sim-service", new Object[0]), dynamicObject.getString("originalinvoiceno"), invoiceJson.getString("fphm")));
                }
                // If any failed row is a blue invoice, the dialog lists every issued invoice.
                // Otherwise it shows the red-reversal lines under the red-reversal message.
                if (hasBlue) {
                    ViewUtil.openConfirm("issuedInvoiceListDelete", ResManager.loadKDString("以下发票已开出，您可进入销项全票池->发票查询页面查看。",
                            "WaitInvoiceControl_13", "imc-sim-service", new Object[0]), plugin,
                            ResManager.loadKDString("取消", "WaitInvoiceControl_14", "imc-sim-service",
                                    new Object[0]),
                            ResManager.loadKDString("确认", "WaitInvoiceControl_15", "imc-sim-service",
                                    new Object[0]),
                            showContent.stream().collect(
                                    Collectors.joining(System.lineSeparator())));
                } else {
                    ViewUtil.openConfirm("issuedInvoiceListDelete", ResManager.loadKDString("以下发票已被红冲，本次将自动更新原蓝票状态，保存红票数据。您可进入销项全票池->发票查询页面查看。",
                            "WaitInvoiceControl_16", "imc-sim-service", new Object[0]), plugin,
                            ResManager.loadKDString("取消", "WaitInvoiceControl_14", "imc-sim-service",
                                    new Object[0]),
                            ResManager.loadKDString("确认", "WaitInvoiceControl_15", "imc-sim-service",
                                    new Object[0])
                            , showRedContent.stream().collect(Collectors.joining(System.lineSeparator())));
                }
                deleteSingle = true;
            }
        }
        // Example: two failed rows, one of them found issued, plus three other rows lead to the
        // dialog only; none of the five rows is deleted in this call.
        if (!needDeleteList.isEmpty() && !deleteSingle) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"), needDeleteList.toArray());
            plugin.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "WaitInvoiceControl_10",
                    "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 查询一表结构赋值
     *
     * @param params  参数
     * @param invoice 需要查询的主表
     */
    public void createAllEleRequest(Map<String, Object> params, DynamicObject invoice) {
        // Copies the invoice values into the caller's map under the same field names, with id
        // taken from the primary key.
        params.put("orderno", invoice.getString("orderno"));
        params.put("id", invoice.getPkValue());
        params.put("salertaxno", invoice.get("salertaxno"));
        params.put("invoicetype", invoice.get("invoicetype"));
        params.put("buyertaxno", invoice.get("buyertaxno"));
        params.put("invoiceamount", invoice.get("invoiceamount"));
        params.put("totaltax", invoice.get("totaltax"));
        params.put("totalamount", invoice.get("totalamount"));
        params.put("result", invoice.get("result"));
        // When the issue time is null, the creation time is used instead, so the formatted
        // issuetime is still filled for invoices that were never issued.
        Date issueTime = invoice.getDate("issuetime");
        if(issueTime == null){
            issueTime = invoice.getDate("createtime");
        }
        params.put("issuetime",DateUtils.format(issueTime));
    }

}
