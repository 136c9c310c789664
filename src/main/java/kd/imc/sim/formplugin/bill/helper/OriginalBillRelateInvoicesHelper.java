/*
 * Gathers every invoice-related record tied to a set of original bills and fills a form's entry
 * grid and its summary fields. showRelateInvoicesEntry is the entry point: it starts with
 * written-back invoices summed per code and number. It then follows relation rows to issued VAT
 * invoices, red info records and red confirm bills, and turns each into a ConfrimBillInvoiceDTO.
 * fillInEntryEntity writes one grid row per DTO and returns counts and rounded totals as strings,
 * which become the description texts. showRedInfo, showRedConfirm and invoiceShow open the
 * matching record in view mode for a chosen row.
 */
package kd.imc.sim.formplugin.bill.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DBUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.BillIssueStatus;
import kd.imc.sim.common.constant.InvoiceSource;
import kd.imc.sim.common.dto.bill.ConfrimBillInvoiceDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 原始单据关联发票通用方法
 */
public class OriginalBillRelateInvoicesHelper {

    /**
     * 展示发票关联信息
     * @param originalPks 本单pk
     * @param model
     */
    public static void showRelateInvoicesEntry(Object[] originalPks, IDataModel model) {
        // Each pk is turned into a Long through its string form, so the later "in" filters get
        // uniform numeric ids. A pk whose text is not a whole number throws NumberFormatException
        // here.
        originalPks = Arrays.stream(originalPks).map(pk -> Long.parseLong(String.valueOf(pk))).toArray();
        // Written-back invoices are added first, so their rows come before all relation-based rows
        // in the grid.
        List<ConfrimBillInvoiceDTO> list = new ArrayList<>(queryWriteBackInvoice(originalPks));
        // Relation rows link an original bill (sbillid) to a target record, named by table
        // (ttable) and id (tbillid).
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"),
                new QFilter("sbillid", "in", originalPks).toArray());
        // Sets drop duplicate targets when several relation rows point to the same record, so each
        // target is loaded and shown once per kind.
        Set<Long> invoiceIds = new HashSet<>();
        Set<Long> redInfoIds = new HashSet<>();
        Set<Long> redConfirmIds = new HashSet<>();
        // A relation row whose ttable matches none of the three names below is ignored.
        for(DynamicObject r : relations) {
            String tableName = r.getString("ttable");
            long tBillId = r.getLong("tbillid");
            if("sim_vatinvoice".equals(tableName)) {
                invoiceIds.add(r.getLong("tbillid"));
            } else if("sim_red_info".equals(tableName)) {
                redInfoIds.add(tBillId);
            } else if("sim_red_confirm_bill".equals(tableName)) {
                redConfirmIds.add(tBillId);
            }
        }
        // Each of the three loads runs only when it has ids, which avoids an "in" query with an
        // empty set.
        if(!CollectionUtils.isEmpty(invoiceIds)) {
            QFilter qFilter = new QFilter("id", "in", invoiceIds)
                    .and("issuestatus", "=", IssueStatusEnum.ok.getCode());//只取开具成功的发票
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), qFilter.toArray());
            list.addAll(createDtoFromInvoice(invoices));
        }
        if(!CollectionUtils.isEmpty(redInfoIds)) {
            QFilter qFilter = new QFilter("id", "in", redInfoIds);
            DynamicObject[] redInfos = BusinessDataServiceHelper.load("sim_red_info",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_info"), qFilter.toArray());
            // The red info builder may also add DTOs for the invoices issued from those red infos,
            // so this can add more entries than redInfos holds.
            list.addAll(createDtoFromRedInfo(redInfos));
        }

        if(!CollectionUtils.isEmpty(redConfirmIds)) {
            QFilter qFilter = new QFilter("id", "in", redConfirmIds);
            DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"), qFilter.toArray());
            list.addAll(createDtoFromRedConfirmBill(redConfirmBills));
        }

        // These defaults are used when no DTO was found, so the summary still reads "0/0" and the
        // amounts fall back to "0.00".
        Map<String, String> skipInfo = new HashMap<>();
        skipInfo.put("issuedNum", "0");
        skipInfo.put("totalNum", "0");
        if(!CollectionUtils.isEmpty(list)) {
            skipInfo = fillInEntryEntity(model, list);
        }
        String issuedNum = skipInfo.get("issuedNum");
        String totalNum = skipInfo.get("totalNum");
        // fillInEntryEntity always fills all three amounts, so these null checks only take effect
        // for the defaults map, which lacks them.
        String invoiceAmount = null == skipInfo.get("invoiceAmount") ? "0.00" : skipInfo.get("invoiceAmount");
        String totalTax = null == skipInfo.get("totalTax") ? "0.00" : skipInfo.get("totalTax");
        String totalAmount = null == skipInfo.get("totalAmount") ? "0.00" : skipInfo.get("totalAmount");
        model.setValue("description",
            ResManager.loadKDString("已开发票/发票总数:", "OriginalBillRelateInvoicesHelper_0", "imc-sim-service"));
        // Example: three distinct bill numbers in the grid and two counted invoice rows give
        // "2/3".
        model.setValue("billdescription", issuedNum + "/" + totalNum);
        model.setValue("description1",
            ResManager.loadKDString("已开发票合计:", "OriginalBillRelateInvoicesHelper_1", "imc-sim-service"));
        // The positional placeholders take invoice amount, tax and total in that order, so a
        // translated pattern may reorder them safely.
        model.setValue("billdescription1",
                String.format(ResManager.loadKDString("发票金额:%1$s   发票税额:%2$s   价税合计:%3$s",
                        "OriginalBillRelateInvoicesHelper_2", "imc-sim-service"),
                        invoiceAmount, totalTax, totalAmount));
    }

    /**
     * Builds one TYPE_REDINFO DTO per red info. When the red info already has an invoice number,
     * it looks up that VAT invoice by code and number. If the invoice is found, its own invoice
     * DTO is added ahead of the red info DTO, so the result can hold two entries per red info.
     */
    private static List<ConfrimBillInvoiceDTO> createDtoFromRedInfo(DynamicObject[] redInfos) {
        List<ConfrimBillInvoiceDTO> result = new ArrayList<>(redInfos.length);
        for(DynamicObject redInfo : redInfos) {
            ConfrimBillInvoiceDTO dto = new ConfrimBillInvoiceDTO();
            dto.setInvoiceCode(redInfo.getString("invoicecode"));
            dto.setInvoiceNo(redInfo.getString("invoiceno"));
            if(StringUtils.isNotBlank(redInfo.getString("invoiceno"))) {
                dto.setBillIssueStatus(BillIssueStatus.ISSUE_SUCCESS);
                QFilter invoiceFilter = InvoiceUtils.getInvoiceFilter(redInfo.getString("invoicecode"), redInfo.getString("invoiceno"));

                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), invoiceFilter.toArray());
                if(invoice != null) {
                    result.addAll(createDtoFromInvoice(new DynamicObject[]{invoice}));
                    dto.setInvoiceStatus(invoice.getString("invoicestatus"));
                    dto.setIssuetime(invoice.getDate("issuetime"));
                }
            } else {
                // No invoice number means the red info has not been issued; the invoice status
                // stays unset.
                dto.setBillIssueStatus(BillIssueStatus.NOT_ISSUE);
            }
            dto.setIssuetime(redInfo.getDate("issuetime"));
            dto.setTotalAmount(redInfo.getBigDecimal("totalamount"));
            dto.setTotalTax(redInfo.getBigDecimal("totaltax"));
            dto.setInvoiceAmount(redInfo.getBigDecimal("invoiceamount"));
            dto.setInvoiceType(redInfo.getString("invoicetype"));
            dto.setIssueBillNo(redInfo.getString("billno"));
            // The red info pk is written to the row's sourceId column by fillInEntryEntity.
            dto.setBatchOrInfoId(redInfo.getPkValue());
            dto.setType(ConfrimBillInvoiceDTO.TYPE_REDINFO);
            dto.setSource(redInfo.getString("infosource"));
            // RED_INFO as invoice source keeps this row out of issuedNum, and the TYPE_REDINFO
            // type keeps its amounts out of the totals in fillInEntryEntity.
            dto.setInvoiceSource(InvoiceSource.RED_INFO);
            result.add(dto);
        }
        return result;
    }

    /**
     * Works like the red info builder, but the type is TYPE_REDCONFIRMBILL and the source is
     * RED_CONFIRM. No invoice code is read from the confirm bill. Issue time comes only from a
     * matched invoice.
     */
    private static List<ConfrimBillInvoiceDTO> createDtoFromRedConfirmBill(DynamicObject[] redConfirmBills) {
        List<ConfrimBillInvoiceDTO> result = new ArrayList<>(redConfirmBills.length);
        for(DynamicObject redConfirmBill : redConfirmBills) {
            ConfrimBillInvoiceDTO dto = new ConfrimBillInvoiceDTO();
            dto.setInvoiceNo(redConfirmBill.getString("invoiceno"));
            if(StringUtils.isNotBlank(redConfirmBill.getString("invoiceno"))) {
                dto.setBillIssueStatus(BillIssueStatus.ISSUE_SUCCESS);
                // The confirm bill supplies no invoice code, so the filter is built with an empty
                // code and the invoice number.
                QFilter invoiceFilter = InvoiceUtils.getInvoiceFilter("", redConfirmBill.getString("invoiceno"));

                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), invoiceFilter.toArray());
                if(invoice != null) {
                    result.addAll(createDtoFromInvoice(new DynamicObject[]{invoice}));
                    dto.setInvoiceStatus(invoice.getString("invoicestatus"));
                    dto.setIssuetime(invoice.getDate("issuetime"));
                }
            } else {
                dto.setBillIssueStatus(BillIssueStatus.NOT_ISSUE);
            }
            dto.setTotalAmount(redConfirmBill.getBigDecimal("totalamount"));
            dto.setTotalTax(redConfirmBill.getBigDecimal("totaltax"));
            dto.setInvoiceAmount(redConfirmBill.getBigDecimal("invoiceamount"));
            dto.setInvoiceType(redConfirmBill.getString("invoicetype"));
            dto.setIssueBillNo(redConfirmBill.getString("billno"));
            dto.setBatchOrInfoId(redConfirmBill.getPkValue());
            dto.setType(ConfrimBillInvoiceDTO.TYPE_REDCONFIRMBILL);
            dto.setSource(redConfirmBill.getString("source"));
            dto.setInvoiceSource(InvoiceSource.RED_CONFIRM);
            result.add(dto);
        }
        return result;
    }

    /**
     * Maps each VAT invoice one-to-one to a TYPE_INVOICE DTO marked as issued. Amounts are copied
     * as stored, and fillInEntryEntity adds them into the totals. invoiceSource is left unset
     * here.
     */
    private static List<ConfrimBillInvoiceDTO> createDtoFromInvoice(DynamicObject[] invoices) {
        List<ConfrimBillInvoiceDTO> result = new ArrayList<>(invoices.length);
        for(DynamicObject inv : invoices) {
            ConfrimBillInvoiceDTO dto = new ConfrimBillInvoiceDTO();
            dto.setInvoiceCode(inv.getString("invoicecode"));
            dto.setInvoiceNo(inv.getString("invoiceno"));
            dto.setInvoiceStatus(inv.getString("invoicestatus"));
            dto.setIssuetime(inv.getDate("issuetime"));
            dto.setTotalAmount(inv.getBigDecimal("totalamount"));
            dto.setTotalTax(inv.getBigDecimal("totaltax"));
            dto.setInvoiceAmount(inv.getBigDecimal("invoiceamount"));
            dto.setType(ConfrimBillInvoiceDTO.TYPE_INVOICE);
            dto.setInvoiceType(inv.getString("invoicetype"));
            dto.setBillIssueStatus(BillIssueStatus.ISSUE_SUCCESS);
            dto.setIssueBillNo(inv.getString("billno"));
            dto.setBillIssueStatus(BillIssueStatus.ISSUE_SUCCESS);
            dto.setBatchOrInfoId(inv.getPkValue());
            dto.setType(ConfrimBillInvoiceDTO.TYPE_INVOICE);
            dto.setSource(inv.getString("buyertype"));
            result.add(dto);
        }
        return result;
    }

    /**
     * Loads the non-cancelled add-invoice rows written back to the given bills and groups them by
     * invoice code plus number. The first row of each group supplies the descriptive fields, and
     * every row adds its amounts. Example: two rows for the same invoice with totaltax 6 and 4
     * give one DTO with totaltax 10.
     */
    private static List<ConfrimBillInvoiceDTO> queryWriteBackInvoice(Object[] originalPks) {
        //查询回写到原始单据的发票，按发票代码+号码汇总
        QFilter filter = new QFilter("originalbillid", "in", originalPks).and(BillHelper.notCancelFilter());
        DynamicObject[] addInvoices = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice",true), filter.toArray());
        List<ConfrimBillInvoiceDTO> result = new ArrayList<>();
        // With no written-back rows, an empty list is returned, which the caller copies and
        // extends.
        if(addInvoices.length == 0) {
            return result;
        }

        Map<String, ConfrimBillInvoiceDTO> invoiceDTOMap = new HashMap<>();
        Map<String, DynamicObject> invoiceMap = new HashMap<>();
        for(DynamicObject addInvoice : addInvoices) {
            String invoiceCode = addInvoice.getString("invoicecode");
            String invoiceNo = addInvoice.getString("invoiceno");
            // A null code or number becomes the text "null" in the key, so such rows still group
            // together with matching counterparts.
            String key = invoiceCode + invoiceNo;
            ConfrimBillInvoiceDTO dto = invoiceDTOMap.get(key);
            if(dto == null) {
                dto = new ConfrimBillInvoiceDTO();
                // The DTO is added to the result before its fields are filled. Later additions
                // change the same object, so the result reflects them, in order of first
                // appearance.
                result.add(dto);
                // The sums start at zero so that the additions below also work for the group's
                // first row.
                dto.setTotalTax(BigDecimal.ZERO);
                dto.setTotalAmount(BigDecimal.ZERO);
                dto.setInvoiceAmount(BigDecimal.ZERO);
                invoiceDTOMap.put(key, dto);
                dto.setInvoiceType(addInvoice.getString("invoicetype"));
                dto.setIssuetime(addInvoice.getDate("issuetime"));
                dto.setInvoiceCode(addInvoice.getString("invoicecode"));
                dto.setInvoiceNo(addInvoice.getString("invoiceno"));
                dto.setBillIssueStatus(BillIssueStatus.ISSUE_SUCCESS);
                dto.setType(ConfrimBillInvoiceDTO.TYPE_INVOICE);
                // invoiceMap is shared across all groups in this call, so each linked invoice id
                // is queried at most once.
                setInvoiceStatus(invoiceMap, addInvoice, dto);
                dto.setWriteBackSerialNo(addInvoice.getString("serialno"));
                dto.setIssueBillNo(addInvoice.getString("billno"));
            }
            // BigDecimal.add throws NullPointerException if a row's amount is null, so every
            // add-invoice row needs all three amounts.
            dto.setTotalTax(dto.getTotalTax().add(addInvoice.getBigDecimal("totaltax")));
            dto.setInvoiceAmount(dto.getInvoiceAmount().add(addInvoice.getBigDecimal("invoiceamount")));
            dto.setTotalAmount(dto.getTotalAmount().add(addInvoice.getBigDecimal("totalamount")));
        }
        return result;
    }

    /**
     * Resolves the displayed invoice status. A blank invoiceid gives "0". A status the DTO already
     * has is kept. Otherwise the invoice is taken from the cache or loaded by id, and "0" is used
     * when no such invoice exists.
     */
    private static void setInvoiceStatus(Map<String, DynamicObject> invoiceMap, DynamicObject addInvoice, ConfrimBillInvoiceDTO dto) {
        String invoicePk = addInvoice.getString("invoiceid");
        if(StringUtils.isBlank(invoicePk)) {
            dto.setInvoiceStatus("0");
            return;//没有关联的发票id
        }
        if(StringUtils.isBlank(dto.getInvoiceStatus())) {
            DynamicObject invoice = invoiceMap.get(invoicePk);
            if(invoice != null) {
                dto.setInvoiceStatus(invoice.getString("invoicestatus"));
            } else {
                DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice", "id,invoicestatus",
                        new QFilter("id", "=", Long.parseLong(invoicePk)).toArray());
                if(invoiceArray.length > 0) {
                    dto.setInvoiceStatus(invoiceArray[0].getString("invoicestatus"));
                    // The loaded invoice is cached so other groups linked to the same id skip the
                    // query.
                    invoiceMap.put(invoicePk, invoiceArray[0]);
                } else {
                    dto.setInvoiceStatus("0");
                }
            }
        }
    }

    /**
     * Appends one entryentity row per DTO and returns issuedNum, totalNum and the three rounded
     * totals as strings. Row indexes are counted from 0, so values land on the newly created rows
     * only if the entry starts empty.
     */
    private static Map<String, String> fillInEntryEntity(IDataModel model, List<ConfrimBillInvoiceDTO> dtos) {
        HashMap<String, String> result = new HashMap<>();
        int issuedNum = 0;
        int rowindex = -1;
        int totalNum = 0;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        HashSet<String> billNos = new HashSet<>();
        if (null != dtos && dtos.size() > 0) {
            for (ConfrimBillInvoiceDTO dto : dtos) {
                model.createNewEntryRow("entryentity");
                rowindex++;
                model.setValue("billno", dto.getIssueBillNo(), rowindex);
                // totalNum counts distinct issue bill numbers, not rows. Example: two invoices
                // sharing bill number B1 plus a red info R1 give totalNum 2. A null bill number
                // counts as one entry.
                billNos.add(dto.getIssueBillNo());
                model.setValue("invoicetype", dto.getInvoiceType(), rowindex);
                // Only invoice-type rows add to the totals. Red info and confirm bill rows are
                // shown but not summed; any invoices matched from them arrive as separate
                // TYPE_INVOICE rows and are summed there.
                if (ConfrimBillInvoiceDTO.TYPE_INVOICE.equalsIgnoreCase(dto.getType())) {
                    totalTax = totalTax.add(dto.getTotalTax());
                    totalAmount = totalAmount.add(dto.getTotalAmount());
                    invoiceAmount = invoiceAmount.add(dto.getInvoiceAmount());
                }
                model.setValue("date", dto.getIssuetime(), rowindex);
                // Each builder in this class sets a bill issue status, so getStatusCode has a
                // value to read here.
                model.setValue("issuestatus", dto.getBillIssueStatus().getStatusCode(), rowindex);
                model.setValue("invoiceno", dto.getInvoiceNo(), rowindex);
                //若发票号码不为空，且非【红字发票信息】、【红字发票确认单】来源，那么开票数量+1
                if (StringUtils.isNotBlank(dto.getInvoiceNo()) && InvoiceSource.RED_INFO != dto.getInvoiceSource() && InvoiceSource.RED_CONFIRM != dto.getInvoiceSource()) {
                    issuedNum++;
                }
                model.setValue("invoiceCode", dto.getInvoiceCode(), rowindex);
                model.setValue("invoiceamount", dto.getInvoiceAmount(), rowindex);
                model.setValue("totalamount", dto.getTotalAmount(), rowindex);
                model.setValue("totaltax", dto.getTotalTax(), rowindex);
                model.setValue("invoicestatus", dto.getInvoiceStatus(), rowindex);
                model.setValue("type", dto.getType(), rowindex);
                model.setValue("writebackno", dto.getWriteBackSerialNo(), rowindex);
                model.setValue("sourceId", dto.getBatchOrInfoId(), rowindex);
            }
        }
        totalNum = billNos.size();
        result.put("issuedNum", String.valueOf(issuedNum));
        result.put("totalNum", String.valueOf(totalNum));
        // HALF_UP to two places, for example 12.345 becomes "12.35" and 10 becomes "10.00";
        // toPlainString avoids exponent notation.
        result.put("totalTax", totalTax.setScale(2, RoundingMode.HALF_UP).toPlainString());
        result.put("totalAmount", totalAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        result.put("invoiceAmount", invoiceAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        return result;
    }

    /**
     * Opens the red info record in view mode as a modal. The close callback is keyed
     * "sim_red_info" so the calling plugin can recognise it on close. The billListHyperLinkClick
     * custom parameter is passed to the opened form.
     */
    public static void showRedInfo(Object redInfoPk, AbstractFormPlugin plugin) {
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(redInfoPk);
        listParam.setStatus(OperationStatus.VIEW);
        listParam.getOpenStyle().setShowType(ShowType.Modal);
        listParam.setFormId("sim_red_info");
        listParam.setCloseCallBack(new CloseCallBack(plugin, "sim_red_info"));
        listParam.setCustomParam("billListHyperLinkClick", "billListHyperLinkClick");
        plugin.getView().showForm(listParam);
    }

    /**
     * Same modal view as showRedInfo, keyed "sim_red_confirm_bill", without the custom parameter.
     */
    public static void showRedConfirm(Object redConfirmPk, AbstractFormPlugin plugin) {
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(redConfirmPk);
        listParam.setStatus(OperationStatus.VIEW);
        listParam.getOpenStyle().setShowType(ShowType.Modal);
        listParam.setFormId("sim_red_confirm_bill");
        listParam.setCloseCallBack(new CloseCallBack(plugin, "sim_red_confirm_bill"));
        plugin.getView().showForm(listParam);
    }

    /**
     * 链接发票超链接点击
     * @param invoiceCode 发票代码
     * @param invoiceNo 发票号码
     */
    public static void invoiceShow(Object invoiceCode, Object invoiceNo, AbstractFormPlugin plugin) {
        // The lookup needs both number and code to match. When nothing matches, the method does
        // nothing and opens no view.
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo)
                .and(new QFilter("invoicecode", "=", invoiceCode));

        // Only a few fields are loaded, just to get the id. When several invoices share code and
        // number, the first one returned is shown.
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice",
                DBUtils.getQueryFields("id", "ofdstatus",
                        "orderno", "salertaxno", "pdffileurl"),
                filter.toArray());
        if (null != invoiceArray && invoiceArray.length > 0) {
            long invoicePk = invoiceArray[0].getLong("id");
            // The full invoice is loaded by pk so the invoice view gets every field it may read.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoicePk, "sim_vatinvoice");
            InvoiceQueryControl.showInvoiceView(plugin, invoice);
        }
    }
}
