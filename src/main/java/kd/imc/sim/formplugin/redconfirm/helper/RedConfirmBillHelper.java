/*
 * Builds, submits, downloads and issues red confirmation bills (sim_red_confirm_bill) for original
 * blue invoices kept in sim_vatinvoice. A bill is filled onto a form model by
 * initRedConfirmBillFromInvoice, or built unsaved by formatRedConfirm or formatBillVoConfirm for
 * createRedConfirmByBlue. In both cases amounts are negated and discount rows are folded into the
 * row they discount. submit runs risk control, sends the bill through the Lqpt channel or the
 * all-electronic platform, and saves the returned identifiers. download merges remote records into
 * local bills and shares them with counterpart organisations. createWaitInvoice turns a bill into
 * a pending red invoice under a distributed lock.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillItem;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailItemResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueItemRequestDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadResponseDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.allele.RedConfirmOriginalSeqHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Most members are static. download, assignRedConfirm and their private helpers are instance
 * methods, so the download path needs an instance. They keep no instance fields and share only the
 * static logger and validConfirmStatus.
 */
public class RedConfirmBillHelper {

    private static final Log logger = LogFactory.getLog(RedConfirmBillHelper.class);

    /**
     * 打开原发票列表
     *
     * @param that
     * @param qFilter
     * @param formId
     * @param callBackKey
     * @param customParam
     * @param caption
     */
    public static void openListPage(AbstractFormPlugin that,
                                    QFilter qFilter,
                                    String formId,
                                    String callBackKey,
                                    Map<String, Object> customParam,
                                    String caption) {

        // Opens formId as a lookup list, so the chosen rows go back to the calling plugin instead
        // of opening a detail form.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, false);
        parameter.setLookUp(true);
        if (qFilter != null) {
            // The filter is appended to the list's existing filter parameters rather than
            // replacing them. A null qFilter leaves the list unfiltered.
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            filters.add(qFilter);
        }
        // The close callback is registered only for a non-blank key. Without a key, the selection
        // is not routed back to `that` through a callback.
        if (StringUtils.isNotBlank(callBackKey)) {
            parameter.setCloseCallBack(new CloseCallBack(that, callBackKey));
        }
        parameter.setCaption(caption);
        // A null customParam leaves the parameter's own custom params untouched instead of
        // overwriting them with null.
        if (customParam != null) {
            parameter.setCustomParams(customParam);
        }
        that.getView().showForm(parameter);
    }

    /**
     * 从原发票中带入红字确认单信息
     *
     * @param that
     * @param invoice 原发票
     */
    public static void initRedConfirmBillFromInvoice(AbstractFormPlugin that, DynamicObject invoice, String billKey) {

        // Writes everything onto the open form's model. The header fields are copied from the
        // invoice first. Each invoice line that is not a discount row then becomes one negative
        // entry row, with any following discount row merged into it. The totals and invoice type
        // come last, and the totals depend on whether the applicant is the buyer.
        IDataModel model = that.getView().getModel();

        // 携带发票基本信息
        model.setValue("ctrlstrategy", "7");
        model.setValue("issuestatus", "2");
        model.setValue("invoicetype", invoice.get("invoicetype"));
        model.setValue("originalinvoicecode", invoice.get("invoicecode"));
        model.setValue("originalinvoiceno", invoice.get("invoiceno"));
        model.setValue("originalinvoiceamount", invoice.get("invoiceamount"));
        model.setValue("originaltotaltax", invoice.get("totaltax"));

        model.setValue("originalissuetime", invoice.get("issuetime"));
        model.setValue("originalinvoicetype", invoice.get("invoicetype"));
        model.setValue("originalEtaxInvoiceNo", invoice.get("alletaxinvoiceno"));
        // The new bill gets a fresh serial instead of the invoice's own. getInvoiceFromRedConfirm
        // later finds the pending red invoice first by this orderno.
        model.setValue("orderno", UUID.next());

        model.setValue("billno", invoice.get("billno"));
        model.setValue("buyerproperty", invoice.get("buyerproperty"));
        model.setValue("saleraddr", invoice.get("saleraddr"));
        model.setValue("salerbank", invoice.get("salerbank"));
        model.setValue("buyeraddr", invoice.get("buyeraddr"));
        model.setValue("buyerbank", invoice.get("buyerbank"));

        // 特定业务类型为02时购销方互换
        if ("02".equals(invoice.getString("specialtype"))) {
            // When specialtype is "02", the invoice's buyer becomes the bill's seller and the
            // reverse. Code further down reads salertaxno from the model after this swap, so in
            // that case it sees the original buyer's tax number.
            model.setValue("salername", invoice.get("buyername"));
            model.setValue("salertaxno", invoice.get("buyertaxno"));
            model.setValue("buyername", invoice.get("salername"));
            model.setValue("buyertaxno", invoice.get("salertaxno"));
        } else {
            model.setValue("buyername", invoice.get("buyername"));
            model.setValue("buyertaxno", invoice.get("buyertaxno"));
            model.setValue("salername", invoice.get("salername"));
            model.setValue("salertaxno", invoice.get("salertaxno"));
        }

        model.setValue("hsbz", invoice.get("hsbz"));

        // 创建单据，默认状态是已新建
        model.setValue("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));
        // Status is looked up from BillHelper for the bill table with the key "1", not hard-coded.
        model.setValue("iselepaper", invoice.getString("iselepaper"));
        model.setValue("buyerphone", invoice.getString("buyerphone"));
        model.setValue("buyeremail", invoice.getString("buyeremail"));
        // 从发票带入时同时带入特定业务信息
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(invoice.getString("specialtype"));
        // specialType is the converted code from InvoiceSpecialTypeEnum. It is written to the
        // model only when the source is sim_vatinvoice, together with the property fields. The
        // E04, E07 and E09 entry copies further down test this local value whatever billKey is.
        if ("sim_vatinvoice".equals(billKey)) {
            model.setValue("specialtype", specialType);
            model.setValue("landtaxno", invoice.get("landtaxno"));
            model.setValue("simpleaddress", invoice.get("simpleaddress"));
            model.setValue("detailaddress", invoice.get("detailaddress"));
            model.setValue("startleasedate", invoice.get("startleasedate"));
            model.setValue("endleasedate", invoice.get("endleasedate"));
            model.setValue("buildingname", invoice.get("buildingname"));
            model.setValue("crosscitysign", invoice.get("crosscitysign"));
            model.setValue("estateid", invoice.get("estateid"));
            model.setValue("areaunit", invoice.get("areaunit"));

            model.setValue("approvedprice", invoice.get("approvedprice"));
            model.setValue("actualturnover", invoice.get("actualturnover"));
            model.setValue("estatecode", invoice.get("estatecode"));
            model.setValue("crosscitytaxverifyno", invoice.get("crosscitytaxverifyno"));
        }
        model.setValue("drawer", invoice.get("drawer"));
        model.setValue("payee", invoice.get("payee"));
        model.setValue("reviewer", invoice.get("reviewer"));

        //乐企渠道的特殊设置
        if (EnterpriseHelper.isLqptChannel(model.getValue("salertaxno").toString())) {
            // On the Lqpt channel, the drawer copied from the invoice is replaced by the one from
            // the organisation's drawer strategy, but only when that strategy yields a non-empty
            // drawer. Any exception, including a missing orgid value, is logged and swallowed, so
            // the copied drawer stays.
            try {
                // 获取开票人员信息，赋值到红确单
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
                if (null != orgId) {
                    DrawerInfo drawerInfo = DrawerStrategyHelper.getLeQiRedDrawerInfo(orgId);
                    if (StringUtils.isNotEmpty(drawerInfo.getDrawer())) {
                        model.setValue("drawer", drawerInfo.getDrawer());
                    }
                }
            } catch (Exception e) {
                logger.error("LeQi Set Drawer Error", e);
            }
        }

        model.setValue("systemsource", invoice.getString("systemsource"));

        //是否存在已上传的销售折让红字确认单
        boolean saleDiscounts = checkSalesDiscounts(invoice.getString("invoicecode"), invoice.getString("invoiceno"));

        //申请方是否为购方
        Object applicant = model.getValue("applicant");
        // saleDiscounts, computed just above, is true when this invoice already has an uploaded
        // sales-discount bill whose confirmstatus is 01 to 04; it later forces unit prices to be
        // recomputed from the red amounts. applicant is read from the model, not set here, and any
        // value other than the SALER code, null included, counts as buyer.
        boolean buyer = !RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant);

        //录入方身份-录入方身份:0-销售方,1-购买方
        model.setValue("enteridentity", buyer ? "1" : "0");

        // These sums only matter on the seller path. For a buyer they are overwritten with the
        // invoice header totals after the loop.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;

        // 原发票明细序号从0开始时，原序号需加1
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // size is read once, and the loop indexes rows directly because the merge step looks ahead
        // at i + 1.
        int size = items.size();
        // The zero-based sequence check only runs for sim_vatinvoice sources. For any other
        // billKey, originseq keeps the invoice's seq unchanged.
        boolean startZero = "sim_vatinvoice".equals(billKey) && checkOriginalInvoiceStartZero(invoice.getString("invoicecode"), invoice.getString("invoiceno"));
        for (int i = 0; i < size; i++) {
            DynamicObject item = (DynamicObject) items.get(i);
            String rowType = item.getString("rowtype");
            // Rows of type "1" never get their own entry row. The step below folds them into the
            // preceding type "2" row.
            if ("1".equals(rowType)) {
                continue;
            } else {
                BigDecimal unitPrice = item.getBigDecimal("unitprice");
                BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
                BigDecimal oriNum = item.getBigDecimal("num");
                // The seller red-flushes what is still left, so it takes the negated remaining red
                // tax and amount. The buyer replaces these with the full line tax and amount.
                BigDecimal tax = item.getBigDecimal("itemremainredtax").negate();
                BigDecimal amount = item.getBigDecimal("itemremainredamount").negate();
                if (buyer) {
                    tax = item.getBigDecimal("tax").negate();
                    amount = item.getBigDecimal("amount").negate();
                }
                // A type "2" row followed by a type "1" row is merged by subtracting absolute
                // values. For example, amount 100 with a discount row of -10 gives amountT = 100 -
                // 10 = 90. A buyer's amount then becomes -90, and its tax is netted the same way.
                // A seller keeps its remaining-red amount and tax; only the unit prices are
                // recomputed from the net values and the original quantity. The i + 1 < size guard
                // stops a type "2" last row from reading past the end.
                if ("2".equals(rowType) && i + 1 < size) {
                    DynamicObject disItem = (DynamicObject) items.get(i + 1);
                    if ("1".equals(disItem.getString("rowtype"))) {
                        BigDecimal amountT = item.getBigDecimal("amount")
                                .abs()
                                .subtract(disItem.getBigDecimal("amount").abs());
                        BigDecimal taxAmountT = item.getBigDecimal("taxamount")
                                .abs()
                                .subtract(disItem.getBigDecimal("taxamount").abs());
                        if (buyer) {
                            amount = amountT.negate();
                            tax = item.getBigDecimal("tax")
                                    .abs()
                                    .subtract(disItem.getBigDecimal("tax").abs())
                                    .negate();
                        }
                        unitPrice = UnitPriceHelper.calcPriceOrNum(amountT, oriNum);
                        taxUnitPrice = UnitPriceHelper.calcPriceOrNum(taxAmountT, oriNum);
                    }
                }
                // Price plus tax. A row whose total comes to zero, such as a seller line whose
                // remaining red amount and tax are both 0 because it was already fully flushed,
                // produces no entry row.
                BigDecimal taxAmount = amount.add(tax);
                if (MathUtils.isZero(taxAmount))
                    continue;
                // 购方取发票数量，销方取剩余可红冲数量
                BigDecimal num = buyer ? item.getBigDecimal("num") : item.getBigDecimal("itemremainrednum");
                // A seller takes the remaining red quantity and a buyer the invoice quantity. If
                // the chosen value is null or 0, the full invoice quantity is used instead.
                if (MathUtils.isNullOrZero(num)) {
                    // 剩余数量为空或0时，直接用发票数量
                    num = item.getBigDecimal("num");
                }
                // The quantity is negated only when non-zero. When saleDiscounts holds, both unit
                // prices are recalculated from the negative amount and quantity, so they follow
                // what is being flushed rather than the original prices.
                if (MathUtils.isNotZero(num)) {
                    num = num.negate();
                    if (saleDiscounts) {
                        unitPrice = UnitPriceHelper.calcPriceOrNum(amount, num);
                        taxUnitPrice = UnitPriceHelper.calcPriceOrNum(taxAmount, num);
                    }
                }

                // The new row index ties every following setValue to that row. When the invoice
                // numbers its lines from 0, originseq is seq + 1, so seq 0 is stored as 1.
                int index = that.getView().getModel().createNewEntryRow("items");
                model.setValue("originseq", startZero ? item.getInt("seq") + 1 : item.getInt("seq"), index);
                model.setValue("goodsname", item.get("goodsname"), index);
                model.setValue("specification", item.get("specification"), index);
                model.setValue("unit", item.get("unit"), index);
                model.setValue("num", num, index);
                model.setValue("unitprice", unitPrice, index);
                model.setValue("taxunitprice", taxUnitPrice, index);
                model.setValue("amount", amount, index);
                model.setValue("tax", tax, index);
                model.setValue("taxamount", taxAmount, index);
                model.setValue("taxrate", item.get("taxrate"), index);
                model.setValue("goodscode", item.get("goodscode"), index);
                // 行性质
                model.setValue("rowtype", "0", index);
                // 引用到原发票ID
                model.setValue("billsourceid", item.get("billsourceid"), index);
                // Keeps the link to the invoice line's id. The row type was forced to "0" just
                // above because any discount row is already folded in.
                model.setValue("originalinvoiceitemid", item.get("id"), index);
                model.setValue("taxpremark", item.get("taxpremark"), index);
                model.setValue("zzstsgl", item.get("zzstsgl"), index);
                // The running sums add the negative values, so the header totals end up negative
                // on the seller path as well.
                totalAmount = totalAmount.add(amount);
                totalTax = totalTax.add(tax);
                totalTaxAmount = totalTaxAmount.add(taxAmount);
            }
        }
        // 总金额
        if (buyer) {
            // For a buyer the header is the negated invoice header, not the sum of the rows. Rows
            // skipped for a zero total therefore do not change a buyer's totals.
            totalAmount = invoice.getBigDecimal("invoiceamount").negate();
            totalTax = invoice.getBigDecimal("totaltax").negate();
            totalTaxAmount = invoice.getBigDecimal("totalamount").negate();
        }
        model.setValue("invoiceamount", totalAmount);
        model.setValue("totaltax", totalTax);
        model.setValue("totalamount", totalTaxAmount);

        // Only E04 copies the freights entry, E09 the travelers entry and E07 the vehicle and
        // vessel entry. Other types get no child rows.
        if (StringUtils.equals(specialType, "E04")) {
            DynamicObjectCollection freights = invoice.getDynamicObjectCollection("freights");
            setFreightsForView(that, model, freights);
        }

        // 旅客运输服务时，确认单需要带出旅客出行信息
        if (StringUtils.equals(specialType, "E09")) {
            DynamicObjectCollection travelerCollection = invoice.getDynamicObjectCollection("travelers");
            setTravelersForView(that, model, travelerCollection);
        }

        if (StringUtils.equals(specialType, "E07")) {
            DynamicObjectCollection vesselVehicheCollection = invoice.getDynamicObjectCollection("vehichevesselships");
            setVesselVehicheShipForView(that, model, vesselVehicheCollection);
        }

        //发票类型
        String invoiceType = (String) invoice.get("invoicetype");
        // Replaces the raw invoice type copied at the top with the matching all-electronic normal
        // or special type. A type that is neither normal nor special keeps the copied value.
        if (InvoiceUtils.isNormalInvoice(invoiceType)) {
            model.setValue("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            model.setValue("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        }
    }

    /**
     * Appends one travelers row per source row. It writes between beginInit and endInit and then
     * calls updateView("travelers") so the new rows are shown. A null or empty collection leaves
     * the entry unchanged.
     */
    private static void setTravelersForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection travelerCollection) {
        if (null == travelerCollection || travelerCollection.isEmpty())
            return;

        that.getView().getModel().beginInit();
        travelerCollection.forEach(travelerObject -> {
            // 新建行
            int index = that.getView().getModel().createNewEntryRow("travelers");
            model.setValue("traveler", travelerObject.get("traveler"), index);
            model.setValue("travelercardtype", travelerObject.get("travelercardtype"), index);
            model.setValue("travelercardno", travelerObject.get("travelercardno"), index);
            model.setValue("traveldate", travelerObject.get("traveldate"), index);
            model.setValue("travelerstartplace", travelerObject.get("travelerstartplace"), index);
            model.setValue("travelerendplace", travelerObject.get("travelerendplace"), index);
            model.setValue("travelertransporttype", travelerObject.get("travelertransporttype"), index);
            model.setValue("travelerseatclass", travelerObject.get("travelerseatclass"), index);
        });
        that.getView().getModel().endInit();
        that.getView().updateView("travelers");
    }


    /**
     * Same pattern as setTravelersForView for the vehichevesselships entry: it returns early when
     * the source is null or empty, and it refreshes that entry's view after writing.
     */
    private static void setVesselVehicheShipForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection vesselVehicheCollection) {
        if (null == vesselVehicheCollection || vesselVehicheCollection.isEmpty()) {
            return;
        }

        that.getView().getModel().beginInit();

        vesselVehicheCollection.forEach(vesselShipObject -> {
            // 新建行
            int index = that.getView().getModel().createNewEntryRow("vehichevesselships");
            model.setValue("policyno", vesselShipObject.get("policyno"), index);
            model.setValue("vehiclecode", vesselShipObject.get("vehiclecode"), index);
            model.setValue("periodstartdate", vesselShipObject.get("periodstartdate"), index);
            model.setValue("periodenddate", vesselShipObject.get("periodenddate"), index);
            model.setValue("perioddate", vesselShipObject.get("perioddate"), index);
            model.setValue("shipsno", vesselShipObject.get("shipsno"), index);
            model.setValue("vehiclelateamount", vesselShipObject.get("vehiclelateamount"), index);
            model.setValue("vehiclevesselamount", vesselShipObject.get("vehiclevesselamount"), index);
            model.setValue("vehicletotalamount", vesselShipObject.get("vehicletotalamount"), index);
        });
        that.getView().getModel().endInit();
        that.getView().updateView("vehichevesselships");
    }


    /**
     * Appends one freights row per source row. Unlike the two sibling methods, it does not wrap
     * the writes in beginInit/endInit or call updateView.
     */
    private static void setFreightsForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection freights) {
        if (null == freights || freights.isEmpty()) {
            return;
        }
        freights.forEach(freightObj -> {
            // 新建行
            int index = that.getView().getModel().createNewEntryRow("freights");
            model.setValue("transporttype", freightObj.get("transporttype"), index);
            model.setValue("licenseplate", freightObj.get("licenseplate"), index);
            model.setValue("startplace", freightObj.get("startplace"), index);
            model.setValue("endplace", freightObj.get("endplace"), index);
            model.setValue("transportgoods", freightObj.get("transportgoods"), index);
        });
    }

    /**
     * 创建待开票数据
     *
     * @param redConfirmBill
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirmBill) {

        // The lock and cache keys join the seller tax number and the bill number, so two bills
        // with the same number but different sellers do not block each other.
        String redConfirmNumber = redConfirmBill.getString("number");
        String sellerTaxNo = redConfirmBill.getString("salertaxno");
        String lockKey = sellerTaxNo + redConfirmNumber;
        // try-with-resources closes the DLock on every exit path, including the exceptions thrown
        // inside. If tryLock(20) fails, the caller is told the bill is being issued.
        try (DLock dLock = DLock.create(lockKey)) {
            if (!dLock.tryLock(20)) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%s在开票中，请稍后重试", "RedConfirmBillHelper_17", "imc-sim-service", new Object[0]), redConfirmNumber));
            }

            //防止同时下推开红字发票生成重复待开票
            if (StringUtils.isNotBlank(CacheHelper.get("issueRedConfirmCache" + lockKey))) {
                // A second guard on top of the lock. The cache entry written next is not removed
                // in this method, so a repeat call for the same key fails with the same message
                // until the entry expires. This holds even after the lock has been released.
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%s在开票中，请稍后重试", "RedConfirmBillHelper_17", "imc-sim-service", new Object[0]), redConfirmNumber));
            }
            CacheHelper.put("issueRedConfirmCache" + lockKey, lockKey, 20);

            // An existing pending invoice is reloaded in full because the lookup loads it with an
            // empty field list. It may be reused only if its issue status is none or failed. One
            // that already has an invoice number is returned as is. One without a number is
            // deleted, and a fresh one is built below.
            DynamicObject waitInvoice = RedConfirmBillHelper.getInvoiceFromRedConfirm(redConfirmBill);
            if (waitInvoice != null) {
                waitInvoice = BusinessDataServiceHelper.loadSingle(waitInvoice.getPkValue(), "sim_vatinvoice");
                logger.info(String.format("redConfirmBillNo:%s,govuuid:%s,orderNo:%s",
                        redConfirmBill.getString("number"),
                        redConfirmBill.getString("govuuid"),
                        waitInvoice.getString("orderno")));
                String issueStatus = waitInvoice.getString("issuestatus");
                if (!IssueStatusEnum.none.getCode().equals(issueStatus) && !IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("发票状态为%s，不允许提交开票",
                                            "RedConfirmBillHelper_0", "imc-sim-service", new Object[0]),
                                    IssueStatusEnum.getName(issueStatus)));
                }
                if (StringUtils.isNotBlank(waitInvoice.getString("invoiceno"))) {
                    return waitInvoice;
                } else {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"), new Object[]{waitInvoice.getPkValue()});
                }
            }

            DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            // The new invoice starts as a copy of the bill, including its items. The lines that
            // follow override only the fields that must differ for a red invoice.
            DynamicObjectUtil.copyDynamicObject(redConfirmBill, invoiceObj, false, true, true);

            // cardtype comes from a sim_vatinvoice matched by invoice number alone. If none is
            // found, the copied value stays.
            QFilter qFilter = new QFilter("invoiceno", "=", invoiceObj.getString("originalinvoiceno"));
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "cardtype", qFilter.toArray());
            if (blueInvoice != null) {
                invoiceObj.set("cardtype", blueInvoice.get("cardtype"));
            }

            // 开票时间，状态
            invoiceObj.set("issuetime", null);
            invoiceObj.set("issuestatus", IssueStatusEnum.none.getCode());
            // 处理零税率标识、 简化的商品名称
            DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
            // Item seq is renumbered from 0 in list order, so three items get 0, 1 and 2 whatever
            // seq they had on the bill.
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = items.get(i);
                item.set("seq", i);
                ZeroTaxMarkUtil.handlerZeroTaxMark(item);
                // A simplified goods name is set only for names starting with "*" when the regex
                // finds a match. Otherwise simplegoodsname keeps the copied value.
                if (item.getString("goodsname").startsWith("*")) {
                    Matcher matcher = SimpleGoodsNameUtil.REGEX_GOODS_NAME.matcher(item.getString("goodsname"));
                    if (matcher.find()) {
                        item.set("simplegoodsname", matcher.group());
                    }
                }
            }

            // contraststatus is "10" only when the bill's source is "10", and blank otherwise.
            invoiceObj.set("contraststatus", "10".equals(redConfirmBill.getString("source")) ? "10" : "");
            invoiceObj.set("infocode", redConfirmBill.getString("number"));
            invoiceObj.set("createtime", new Date());

            String source = redConfirmBill.getString("source");
            // buyertype is "4" when the source is "5" or "10", and "0" for any other source, null
            // included.
            invoiceObj.set("buyertype", "5".equals(source) || "10".equals(source) ? "4" : "0");
            invoiceObj.set("issuesource", "");
            // 冲红
            invoiceObj.set("issuetype", IssueTypeEnum.red.getValue());
            // The invoice's organisation is the bill's creating organisation, read as a long id.
            invoiceObj.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("createorg")));
            invoiceObj.set("taxedtype", TaxedTypeEnum.normal.getValue());
            invoiceObj.set("inventorymark", "0");
            invoiceObj.set("issuewritebackstatus", "0");
            invoiceObj.set("abolishwritebackstatus", "2");

            String interfaceCode = redConfirmBill.getString("interfacecode");
            // Only bills raised through the ALLE_INVOICE_RED interface get that code written into
            // datahash. For other bills the copied value stays.
            if (OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode().equals(interfaceCode)) {
                invoiceObj.set("datahash", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
            }
            // The operator is the current user, parsed as a long from the request context.
            invoiceObj.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
            // 发票号码置空
            invoiceObj.set("invoiceno", "");

            // The returned object has not been saved. The invoice number was blanked just above so
            // it starts as pending, and the caller issues it.
            return invoiceObj;

        }
    }

    /**
     * 申请开票的纳税人税号，申请人为"2"时取销售方税号，否则取购方税号
     *
     * @param redConfirmBill 红字确认单
     * @return
     */
    public static String getApplyTaxNo(DynamicObject redConfirmBill) {
        // An applicant of "2" selects the seller tax number. Any other value, including null,
        // selects the buyer's.
        String taxNo;
        if ("2".equals(redConfirmBill.getString("applicant"))) {
            taxNo = redConfirmBill.getString("salertaxno");
        } else {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        return taxNo;
    }

    public static DynamicObject getInvoiceFromRedConfirm(DynamicObject redConfirm) {

        // 按流水号查询待开发票是否存在
        String orderNo = redConfirm.getString("orderno");
        // First try: a sim_vatinvoice with the same orderno. A hit is returned at once, so the
        // fallback below runs only when no invoice shares the serial.
        DynamicObject wait = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", new QFilter("orderno", "=", orderNo).toArray());
        if (wait != null) {
            return wait;
        }

        // 按销方税号对应组织与确认单uuid或编号查询待开发票
        QFilter orgFilter = new QFilter("orgid", "in", new OrgHelper().getOrgIdsByTaxNo(redConfirm.getString("salertaxno")));
        // Fallback: limit the search to organisations linked to the seller tax number. When an
        // upload date exists, also require invoices created no earlier than one hour before it; an
        // upload at 10:30 allows createtime from 09:30.
        Date uploadDate = redConfirm.getDate("uploaddate");
        if (uploadDate != null)
            orgFilter.and("createtime", ">=", DateUtils.addHour(redConfirm.getDate("uploaddate"), -1));
        String govUuid = redConfirm.getString("govuuid");
        // govuuid is preferred. Only a bill without one is matched through the invoice's infocode
        // against the bill number, which createWaitInvoice writes into infocode.
        if (StringUtils.isNotBlank(govUuid)) {
            orgFilter.and("govuuid", "=", govUuid);
        } else {
            orgFilter.and("infocode", "=", redConfirm.getString("number"));
        }
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", orgFilter.toArray());
    }

    public static void setFailReason(DynamicObject redConfirm, String description) {
        // A null description becomes "", and anything over 80 characters is cut to its first 80.
        String failReason = StringUtils.defaultIfEmpty(description, "");
        redConfirm.set("failreason", failReason.length() > 80 ? failReason.substring(0, 80) : failReason);
    }

    /**
     * Confirm status codes that, when a download newly moves a bill into one of them, put its id
     * on the list for the afterconfimstatusupdate operation.
     */
    private static final ImmutableSet<String> validConfirmStatus = new ImmutableSet.Builder<String>()
            .add("05", "06", "07", "08", "09", "10").build();


    public static DynamicObject formatRedConfirm(String billNo,
                                                 String orderNo,
                                                 String redReason,
                                                 DynamicObject invoice, String account) {

        // Three checks run before anything is built. The invoice must exist, its status must count
        // as normal (partly red included), and its amount must be above zero. All failures use
        // NON_INV_CODE_NUM.
        if (invoice == null) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("原发票不存在","RedConfirmBillHelper_4","imc-sim-service", new Object[0]));
        }

        if (!InvoiceStatus.isNormalInvIncludePartRed(invoice.getString("invoicestatus"))) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("发票状态非正常，无法申请红字确认单","RedConfirmBillHelper_5","imc-sim-service", new Object[0]));
        }

        if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("发票金额小于等于0，无法申请红字确认单","RedConfirmBillHelper_6","imc-sim-service", new Object[0]));
        }

        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // The whole invoice is copied, including its items. Those items are then cleared and
        // rebuilt from the invoice rows below.
        DynamicObjectUtil.copyDynamicObject(invoice, redConfirm);
        redConfirm.set("remark", null);
        redConfirm.set("issuetime", null);
        // A blank account is stored as "" rather than left with whatever the copy brought across.
        if (StringUtils.isNotBlank(account)) {
            redConfirm.set("account", account);
        } else {
            redConfirm.set("account", "");
        }

        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        items.clear();

        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        // Found once per invoice. When true, every originseq below is the invoice seq + 1.
        boolean startZero = checkOriginalInvoiceStartZero(invoice.getString("invoicecode"), invoice.getString("invoiceno"));
        for (int i = 0; i < invoiceItems.size(); i++) {

            DynamicObject invoiceItem = invoiceItems.get(i);
            String rowType = invoiceItem.getString("rowtype");
            DynamicObject discountItem;
            // 被折扣行金额与折扣行金额相加为0时跳过
            if ("2".equals(rowType)
                    && (discountItem = invoiceItems.get(i + 1)).getBigDecimal("amount")
                    .add(invoiceItem.getBigDecimal("amount"))
                    .compareTo(BigDecimal.ZERO)
                    == 0) {
                // A discounted row whose discount cancels it exactly (100 + -100 = 0) produces no
                // row. The following discount row is then dropped by the type "1" check, so the
                // pair vanishes.
                continue;
            }
            if ("1".equals(rowType)) {
                continue;
            }
            // Each kept row starts as a copy of the invoice row, then gets its own seq, link and
            // negated figures.
            DynamicObject item = items.addNew();
            DynamicObjectUtil.copyDynamicObject(invoiceItem, item);

            // seq follows the invoice row index plus one, so skipped rows leave gaps. Invoice rows
            // normal, discounted and discount give seqs 1 and 2, and nothing for the third.
            item.set("seq", i + 1);
            item.set("originalinvoiceitemid", invoiceItem.get("id"));
            // 原发票明细序号从0开始时，原序号需加1
            item.set("originseq", startZero ? invoiceItem.getInt("seq") + 1 : invoiceItem.getInt("seq"));
            // num, amount, tax and taxamount are all negated before any discount merge, so the
            // merge below works on negative values.
            item.set("num", item.getBigDecimal("num").negate());
            item.set("amount", item.getBigDecimal("amount").negate());
            item.set("tax", item.getBigDecimal("tax").negate());
            item.set("taxamount", item.getBigDecimal("taxamount").negate());

            // 红冲原因为04时，数量、单价字段均置零
            if ("04".equals(redReason)) {
                // Under red reason "04" the quantity becomes zero, which also makes the discount
                // merge below skip recalculating unit prices.
                item.set("num", BigDecimal.ZERO);
                item.set("unitprice", BigDecimal.ZERO);
                item.set("taxunitprice", BigDecimal.ZERO);
            }

            //被折扣行合并下一行的折扣金额
            if ("2".equals(rowType)) {
                // The merged row becomes an ordinary row. The discount row's raw values are
                // subtracted from the already-negated ones. For example, -100 minus a discount
                // amount of -10 gives -90, and tax and total are netted the same way.
                item.set("rowtype", "0");
                //取折扣行的值
                DynamicObject discountItem1 = invoiceItems.get(i + 1);
                //金额=（折前金额-折扣金额）的负数
                item.set("amount", item.getBigDecimal("amount").subtract(discountItem1.getBigDecimal("amount")));
                //税额=（折前税额-折扣税额）的负数
                item.set("tax", item.getBigDecimal("tax").subtract(discountItem1.getBigDecimal("tax")));
                //价税合计=（折前价税合计-折扣价税合计）的负数
                item.set("taxamount", item.getBigDecimal("taxamount").subtract(discountItem1.getBigDecimal("taxamount")));
                // Unit prices are recalculated from the net amount and total only when the
                // quantity is non-zero, so a zero or null quantity keeps the copied prices.
                if (!MathUtils.isNullOrZero(item.getBigDecimal("num"))) {
                    //不含税单价=不含税金额/数量
                    item.set("unitprice", UnitPriceHelper.calcPriceOrNum(item.getBigDecimal("amount"), item.getBigDecimal("num")));
                    //含税单价=价税合计/数量
                    item.set("taxunitprice", UnitPriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), item.getBigDecimal("num")));
                }
            }
        }

        // The header totals copied from the invoice are negated to match the negative rows. They
        // are not re-summed from the rows, so a skipped zero pair does not change them.
        redConfirm.set("invoiceamount", redConfirm.getBigDecimal("invoiceamount").negate());
        redConfirm.set("totaltax", redConfirm.getBigDecimal("totaltax").negate());
        redConfirm.set("totalamount", redConfirm.getBigDecimal("totalamount").negate());
        // All three organisation fields take the invoice's orgid. The original-invoice fields are
        // filled from the invoice's own values.
        redConfirm.set("org", invoice.get("orgid"));
        redConfirm.set("useorg", invoice.get("orgid"));
        redConfirm.set("createorg", invoice.get("orgid"));
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        redConfirm.set("originalinvoiceno", invoice.get("invoiceno"));
        redConfirm.set("originalinvoicecode", invoice.get("invoicecode"));
        redConfirm.set("invoiceno", "");
        redConfirm.set("originalissuetime", invoice.get("issuetime"));
        String originalInvoiceType = invoice.getString("invoicetype");
        redConfirm.set("originalinvoicetype", originalInvoiceType);
        redConfirm.set("originalinvoiceamount", invoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", invoice.get("totaltax"));
        // The bill's type is the all-electronic type that blueTypeToAllEType maps the blue type
        // to.
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        // orderno and billno are written only when the caller passes non-empty values. Otherwise
        // the values copied from the invoice stay.
        if (StringUtils.isNotEmpty(orderNo)) {
            redConfirm.set("orderno", orderNo);
        }

        if (StringUtils.isNotEmpty(billNo)) {
            redConfirm.set("billno", billNo);
        }
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(invoice.getString("specialtype"));
        redConfirm.set("specialtype", specialType);
        redConfirm.set("systemsource", invoice.getString("systemsource"));
        redConfirm.set("uploadstatus", "0");
        // Bills built here are always raised by the seller, entered as identity "0", and given
        // source "4". Their status is taken from BillHelper for that source.
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        redConfirm.set("enteridentity", "0");
        redConfirm.set("redreason", redReason);
        redConfirm.set("source", "4");
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("hsbz", "0");
        // The bill is returned unsaved. createRedConfirmByBlue saves it through the save operation
        // before submitting.
        return redConfirm;
    }


    /**
     * 根据原蓝票创建红字确认单
     *
     * @param bill        单据VO
     * @param orderNo     订单号
     * @param blueInvoiceObj 原发票
     * @param isPartRed   是否部分红冲
     * @return
     */
    public static DynamicObject createRedConfirmByBlue(BillVo bill, String orderNo, DynamicObject blueInvoiceObj, Boolean isPartRed) {

        // Validates the business bill against the blue invoice, builds a red confirm bill for the
        // full or partial case, saves it and submits it. If the submission fails, the saved bill
        // is deleted again, so a failed call leaves no bill behind.
        if (null == blueInvoiceObj) {
            String msg = ResManager.loadKDString("未查询到原蓝票信息","RedConfirmBillHelper_16","imc-sim-service", new Object[0]);
            throw new MsgException(ErrorType.FAIL.getCode(), msg);
        }
        //明细序号
        List<BillDetailVo> billDetailVos = bill.getBillDetail();
        // This map stays empty in the full case. The partial branch fills it from the blue invoice
        // so formatBillVoConfirm can look up original rows by sequence number.
        Map<Integer, DynamicObject> invoiceDetailSeqMap = new HashMap<>(billDetailVos.size());
        // Hint appended to the mismatch messages. It is cleared when the blue invoice is smaller
        // than the bill, so the message does not suggest raising a confirm bill then.
        String errMsg = ResManager.loadKDString("请先生成红字确认单，再将红字确认单编号关联填写到开票申请单再下推开票。","RedConfirmBillHelper_9","imc-sim-service", new Object[0]);
        // A full red flush must match the blue invoice exactly, comparing against the absolute
        // bill totals. A bill total of -100 against a blue amount of 120 fails with the hint.
        // Against a blue amount of 80 it fails without it, because 80 < 100.
        if (!isPartRed) {
            //全票生成
            if (blueInvoiceObj.getBigDecimal("invoiceamount").compareTo(bill.getTotalAmount().abs()) != 0) {
                //如果原蓝票金额比单据金额小，提示语中不要提示开红字确认单
                if (blueInvoiceObj.getBigDecimal("invoiceamount").compareTo(bill.getTotalAmount().abs()) < 0) {
                    errMsg = "";
                }
                throw new MsgException(ErrorType.FAIL.getCode(), String.format(ResManager.loadKDString("原蓝票生成红字确认单失败，单据金额与原蓝票金额不一致，单据金额[%1$s]，原蓝票金额[%2$s]。%3$s",
                                "RedConfirmBillHelper_10", "imc-sim-service",
                                new Object[0]),
                        bill.getTotalAmount().setScale(2, RoundingMode.HALF_UP),
                        blueInvoiceObj.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP),
                        errMsg));
            }
            // Same check on tax. errMsg may already be "" only if the amount check had failed, and
            // that check would have thrown, so here the hint depends on the tax comparison alone.
            if (blueInvoiceObj.getBigDecimal("totaltax").compareTo(bill.getTotalTaxAmount().abs()) != 0) {
                //如果原蓝票税额比单据税额小，提示语中不要提示开红字确认单
                if (blueInvoiceObj.getBigDecimal("totaltax").compareTo(bill.getTotalTaxAmount().abs()) < 0) {
                    errMsg = "";
                }
                throw new MsgException(ErrorType.FAIL.getCode(), String.format(ResManager.loadKDString("原蓝票生成红字确认单失败，单据金额与原蓝票税额不一致，单据税额[%1$s]，原蓝票税额[%2$s]。%3$s",
                                "RedConfirmBillHelper_11", "imc-sim-service",
                                new Object[0]),
                        bill.getTotalTaxAmount().setScale(2, RoundingMode.HALF_UP),
                        blueInvoiceObj.getBigDecimal("totaltax").setScale(2, RoundingMode.HALF_UP),
                        errMsg));
            }
        } else {
            // Partial flush. Each detail must name an original sequence of 1 or more that exists
            // in the shifted sequence map. Its absolute amount and price-plus-tax total must not
            // exceed the amount and taxamount of that blue line.
            invoiceDetailSeqMap = getInvoiceDetailSeqMap(blueInvoiceObj);

            for (BillDetailVo billDetailVo : billDetailVos) {
                Integer originalSeq = billDetailVo.getOriginalSeq();
                if (null == originalSeq || originalSeq < 1) {
                    throw new MsgException(ErrorType.FAIL.getCode(), ResManager.loadKDString("原蓝票明细行序号从1开始","RedConfirmBillHelper_13","imc-sim-service",
                            new Object[0]));
                }
                DynamicObject invoiceItem = invoiceDetailSeqMap.get(originalSeq);
                if (null == invoiceItem) {
                    throw new MsgException(ErrorType.FAIL.getCode(), ResManager.loadKDString("原蓝票不存在序号为[%s]的明细行","RedConfirmBillHelper_14","imc-sim-service",
                            new Object[]{originalSeq}));
                }
                if (billDetailVo.getAmount().abs().compareTo(invoiceItem.getBigDecimal("amount")) > 0
                        || billDetailVo.getTaxAmount().abs().compareTo(invoiceItem.getBigDecimal("taxamount")) > 0) {
                    throw new MsgException(ErrorType.FAIL.getCode(), ResManager.loadKDString("明细行[%s]的红冲金额大于原蓝票明细行金额","RedConfirmBillHelper_15","imc-sim-service",
                            new Object[]{originalSeq}));
                }
            }
        }
        if (StringUtils.isBlank(bill.getRedReason())) {
            // A blank red reason defaults to INVOICE_ERR. Any other value must match one of the
            // enum's bill codes, or the call fails.
            bill.setRedReason(RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
        }
        if (Arrays.stream(RedConfirmBillRedReasonEnum.values()).noneMatch(reason -> reason.getBillCode().equals(bill.getRedReason()))) {
            throw new MsgException(ErrorType.FAIL.getCode(), ResManager.loadKDString("红冲原因填写错误","RedConfirmBillHelper_12","imc-sim-service",
                    new Object[0]));
        }

        logger.info(String.format("红冲原因为：%s", bill.getRedReason()));
        //生成红字确认单
        DynamicObject redConfirmObj;
        if (isPartRed) {
            // The partial path builds the bill from the BillVo rows. The full path rebuilds it
            // from the blue invoice and converts the bill code to the red-reason code.
            redConfirmObj = RedConfirmBillHelper.formatBillVoConfirm(bill, orderNo, blueInvoiceObj, invoiceDetailSeqMap);
        } else {
            redConfirmObj = RedConfirmBillHelper.formatRedConfirm(bill.getBillNo(), orderNo, RedConfirmBillRedReasonEnum.getCodeByBillCode(bill.getRedReason()), blueInvoiceObj, bill.getAccount());
        }

        // Saved through the save operation so the bill has a primary key before submit. submit
        // then calls update rather than save, and the delete on failure can find it.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirmObj}, null);
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }

        //发起申请
        ApiResult submitResult = RedConfirmBillHelper.submit(redConfirmObj);
        // submit returns null on success. Any non-null result is a failure, whose error code is
        // passed on in the thrown exception after the just-saved bill is deleted.
        if (submitResult != null) {
            //申请失败，直接删除
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"), new Object[]{redConfirmObj.getPkValue()});
            logger.info(String.format("申请红字确认单返回：%s", JSON.toJSONString(submitResult)));
            throw new MsgException(submitResult.getErrorCode(), String.format(ResManager.loadKDString("原蓝票红冲生成红字确认单出错：%s","RedConfirmBillHelper_8","imc-sim-service",
                    new Object[0]), submitResult.getMessage()));
        }
        return redConfirmObj;
    }

    /**
     * 原蓝票明细序号MAP
     *
     * @param blueInvoiceObj 原蓝票
     * @return
     */
    public static Map<Integer, DynamicObject> getInvoiceDetailSeqMap(DynamicObject blueInvoiceObj) {
        // Keys blue invoice rows by sequence number. When any row of this invoice has seq 0, every
        // key is seq + 1, so seqs 0, 1, 2 become keys 1, 2, 3. Rows with a repeated key overwrite
        // earlier ones.
        DynamicObjectCollection invoiceItems = blueInvoiceObj.getDynamicObjectCollection("items");
        Map<Integer, DynamicObject> invoiceDetailSeqMap = new HashMap<>(invoiceItems.size());
        // 原发票明细序号从0开始时，序号需加1
        QFilter qFilter = new QFilter("id", "=", blueInvoiceObj.getLong("id"));
        qFilter.and("items.seq", "=", 0);
        boolean startZero = QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
        for (DynamicObject invoiceItem : invoiceItems) {
            if (startZero) {
                invoiceDetailSeqMap.put(invoiceItem.getInt("seq") + 1, invoiceItem);
            } else {
                invoiceDetailSeqMap.put(invoiceItem.getInt("seq"), invoiceItem);
            }
        }
        return invoiceDetailSeqMap;
    }

    private void invokeConfirmBillStatusUpdate(List<Long> confirmStatusUpdateConfirmList) {
        try{
            // Runs the afterconfimstatusupdate operation for the collected ids only when there are
            // any. Exceptions are logged and swallowed, so a failure here does not fail the
            // download.
            if (confirmStatusUpdateConfirmList.size() > 0) {
                OperationServiceHelper.executeOperate("afterconfimstatusupdate",
                        "sim_vatinvoice", confirmStatusUpdateConfirmList.toArray(),
                        null);
            }
        }catch (Exception e){
            logger.error("afterconfimstatusupdateFail:" + e.getMessage(), e);
        }
    }

    /**
     * 将请求中的销方信息设为购方，确认单的购方信息设为销方
     *
     * @param redConfirmBill
     * @param request
     */
    private static void reverseBuyer(DynamicObject redConfirmBill, RedConfirmBillApplyRequest request) {

        // Order matters: the request's seller values are copied into the buyer fields before they
        // are overwritten. The new seller comes from the bill's stored buyer.
        request.setGmfmc(request.getXsfmc());
        request.setGmfnsrsbh(request.getXsfnsrsbh());
        request.setXsfmc(redConfirmBill.getString("buyername"));
        request.setXsfnsrsbh(redConfirmBill.getString("buyertaxno"));

    }


    /**
     * Builds an unsaved local bill from one downloaded record. It maps the request identity,
     * converts the dates, and sets the issue state from the red invoice number. It recomputes
     * totals and row figures and links rows back to the original invoice lines.
     */
    private DynamicObject buildRedConfirmMainData(AllEleRedConfirmDownLoadRequestDTO request, AllEleRedConfirmDownLoadResponseDTO datum, DynamicObject org1) {
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // Identity "0" maps to the SALER applicant and every other value to BUYERNODEDUCTED. The
        // DTO itself is changed before being copied into the bill.
        if ("0".equals(request.getIdentity())) {
            datum.setIdentity(RedInfoConstant.ApplicantEnum.SALER.getCode());
        } else {
            datum.setIdentity(RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
        }
        DynamicObjectUtil.bean2DynamicObject(datum, redConfirm);
        // 处理日期字段类型
        if (StringUtils.isNotBlank(datum.getRedConfirmEnterDate())) {
            // The date strings are converted only when non-blank. Blank ones leave whatever
            // bean2DynamicObject wrote.
            redConfirm.set("uploaddate", DateUtils.handleDate(datum.getRedConfirmEnterDate()));
        }
        if (StringUtils.isNotBlank(datum.getBlueInvoiceDate())) {
            redConfirm.set("originalissuetime", DateUtils.handleDate(datum.getBlueInvoiceDate()));
        }
        redConfirm.set("ctrlstrategy", "7");
        String invoiceNo = redConfirm.getString("invoiceno");
        // A blank red invoice number gives issue status "2". A number that is present gives "0",
        // and the issue time is then taken from the red invoice date.
        if (StringUtils.isBlank(invoiceNo)) {
            redConfirm.set("issuestatus", "2");
        } else {
            redConfirm.set("issuestatus", "0");
            redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));
        }

        redConfirm.set("salertaxno", datum.getSalerTaxNo());
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("source", "2");
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());

        // 获取开票人员信息，赋值到红确单
        if (EnterpriseHelper.isLqptChannel(datum.getSalerTaxNo())) {
            try {
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org1);
                if (null != orgId) {
                    DrawerInfo drawerInfo = DrawerStrategyHelper.getLeQiRedDrawerInfo(orgId);
                    if (StringUtils.isNotEmpty(drawerInfo.getDrawer())) {
                        redConfirm.set("drawer", drawerInfo.getDrawer());
                    }
                }
            } catch (Exception e) {
                logger.error("LeQi Set Drawer Error", e);
            }
        }

        redConfirm.set("org", org1);
        redConfirm.set("createorg", org1);
        redConfirm.set("useorg", org1);
        // The downloaded original type is a base code and is converted to the internal type code.
        // The bill's own type is all-electronic special for special or all-electronic special
        // originals, and all-electronic normal for everything else.
        String originalInvoiceType = InvoiceType.getInvoiceTypeCodeByBaseCode(redConfirm.getString("originalinvoicetype"));
        redConfirm.set("originalinvoicetype", originalInvoiceType);

        if (InvoiceUtils.isSpecialInvoice(originalInvoiceType) || InvoiceUtils.isAllESpecialInvoice(originalInvoiceType)) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }
        redConfirm.set("orderno", UUID.next());
        redConfirm.set("hsbz", "0");
        // The header total is the sum of amount and tax. For example, -100 and -13 give -113.
        redConfirm.set("totalamount", redConfirm.getBigDecimal("invoiceamount").add(redConfirm.getBigDecimal("totaltax")));
        String billStatus = BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "2");
        redConfirm.set("status", billStatus);
        // Only an exact "Y" gives "Y". Null or any other value gives "N".
        if ("Y".equals(datum.getGoodsNameIsSame())) {
            redConfirm.set("goodsnamesame", "Y");
        } else {
            redConfirm.set("goodsnamesame", "N");
        }
        // Map from original line number to blue invoice line id. It is empty when the original
        // invoice is missing or the lookup failed, so rows then stay unlinked.
        Map<Integer, Long> originalSeqItemIdMap = this.getOriginalSeqItemIdMap(redConfirm);
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        for (DynamicObject item : items) {
            item.set("rowtype", "0");
            // Each row's total is amount + tax, and its tax-inclusive unit price is derived from
            // the unit price and rate. Rows with originseq 0, or with no mapped id, keep no
            // original-line link.
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            item.set("taxunitprice", UnitPriceHelper.calTaxUnitPrice(item.getBigDecimal("unitprice"), item.getBigDecimal("taxrate")));
            int originalSeq = item.getInt("originseq");
            if (originalSeq == 0) {
                continue;
            }
            Long originalInvoiceItemId = originalSeqItemIdMap.get(originalSeq);
            if (originalInvoiceItemId == null || originalInvoiceItemId == 0) {
                continue;
            }
            item.set("originalinvoiceitemid", originalInvoiceItemId);
        }
        return redConfirm;
    }

    private Map<Integer, Long> getOriginalSeqItemIdMap(DynamicObject redConfirm) {
        // Any failure, a blank original number, or an original invoice with no rows gives an empty
        // map instead of an error. Exceptions are logged.
        try {
            String originalInvoiceCode = redConfirm.getString("originalinvoicecode");
            String originalInvoiceNo = redConfirm.getString("originalinvoiceno");
            if (StringUtils.isBlank(originalInvoiceNo)) {
                return new HashMap<>(1);
            }
            DynamicObjectCollection invoiceItems = QueryServiceHelper.query("sim_vatinvoice",
                    String.join(",", "items.seq as seq", "items.id as id"),
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray());
            if (CollectionUtils.isEmpty(invoiceItems)) {
                return new HashMap<>(1);
            }
            return RedConfirmOriginalSeqHelper.getOriginalSeqItemIdMap(invoiceItems);
        } catch (Exception e) {
            logger.error("获取发票原蓝票明细序号失败" + e.getMessage(), e);
        }
        return new HashMap<>(1);
    }


    private static void buildSpecialType(DynamicObject redConfirmBill, RedConfirmBillApplyRequest request) {
        // Assumes the request has at least one item, since the first item receives the unit for
        // E05 and E06.
        RedConfirmBillItem firstItem = request.getHzqrdmxList().get(0);
        String specialType = redConfirmBill.getString("specialtype");
        switch (specialType) {
            // 不动产销售，取原蓝票的不动产信息单位
            case "E05":
                // For E05 the bill's area unit goes on the first item when non-empty. When the
                // blue invoice is found and has estatesales rows, each item in order then takes
                // the saleunit of the same-position estatesales row, if that unit is non-empty.
                DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        InvoiceQueryUtil.getInvoiceByCodeAndNo(request.getLzfpdm(), request.getLzfphm()).toArray());
                if (StringUtils.isNotEmpty(redConfirmBill.getString("areaunit"))){
                    firstItem.setDw(redConfirmBill.getString("areaunit"));
                }
                // 校验blueInvoice是否为空
                if (blueInvoice != null){
                    DynamicObjectCollection estatesales = blueInvoice.getDynamicObjectCollection("estatesales");
                    if (!estatesales.isEmpty()){
                        int estateXh = 0;
                        for (int i = 0; i < request.getHzqrdmxList().size(); i++) {
                            //获取单位的值
                            if (StringUtils.isNotEmpty(estatesales.get(estateXh).getString("saleunit"))){
                                request.getHzqrdmxList().get(i).setDw(estatesales.get(estateXh).getString("saleunit"));
                            }
                            estateXh++;
                        }
                    }
                }
                break;
            // 面积单位
            case "E06":
                // For E06 the first item's unit is the area unit even when blank. "02" and every
                // other type leave units unchanged.
                firstItem.setDw(redConfirmBill.getString("areaunit"));
                break;
            case "02":
            default:
                break;
        }

    }

    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        // A successful Lqpt response is cast to the list response and returned. A failed one
        // throws MsgException carrying the response description.
        LqptResponse response = new LqptService().send(request);
        if (response.success()) {
            RedConfirmDownloadHeadResponse data = (RedConfirmDownloadHeadResponse) response.getData();
            logger.info("乐企返回查询的红字确认单信息为：{}", JSON.toJSONString(data));
            return data;
        } else {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("查询数电票红字确认单列表信息失败，%s","RedConfirmBillHelper_1","imc-sim-service", new Object[0]), response.getDescription()));
        }
    }

    public static RedConfirmDetailResponse queryRedConfirmDetailByLq(RedConfirmDetailRequest request) {
        // Same pattern as the list query, for one bill's detail.
        LqptResponse response = new LqptService().send(request);
        if (response.success()) {
            RedConfirmDetailResponse data = (RedConfirmDetailResponse) response.getData();
            logger.info("乐企返回查询的红字确认单信息为：{}", JSON.toJSONString(data));
            return data;
        } else {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("查询数电票红字确认单明细信息失败，%s","RedConfirmBillHelper_2","imc-sim-service", new Object[0]), response.getDescription()));
        }
    }

    public static RedConfirmDownloadHeadRequest formatLqRequest(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        RedConfirmDownloadHeadRequest lqRequest = new RedConfirmDownloadHeadRequest();

        // 设置纳税人识别号
        lqRequest.setNsrsbh(saleInfo.getSaleTaxNo());
        // Identity "1" puts the current party in the buyer fields and the other side in the seller
        // fields, and sets Yhjslx to "1". Any other identity, null included, does the reverse with
        // "0".
        if (StringUtils.equals(request.getIdentity(), "1")) {
            // 购买方为当前登录方
            lqRequest.setYhjslx("1");
            lqRequest.setGmfmc(saleInfo.getSaleName());
            lqRequest.setGmfnsrsbh(saleInfo.getSaleTaxNo());

            lqRequest.setXsfmc(request.getOtherSideName());
            lqRequest.setXsfnsrsbh(request.getOtherSideTaxNo());
        } else {
            // 销售方为当前登录方
            lqRequest.setYhjslx("0");
            lqRequest.setXsfmc(saleInfo.getSaleName());
            lqRequest.setXsfnsrsbh(saleInfo.getSaleTaxNo());

            lqRequest.setGmfmc(request.getOtherSideName());
            lqRequest.setGmfnsrsbh(request.getOtherSideTaxNo());
        }

        // The date range is sent only for non-empty dates. The status, original invoice, bill
        // number and paging fields are passed through unchanged.
        lqRequest.setHzqrxxztDm(request.getRedConfirmBillStatus());
        if (StringUtils.isNotEmpty(request.getStartDate())) {
            lqRequest.setLrrqq(DateUtils.handleDate(request.getStartDate()));
        }
        if (StringUtils.isNotEmpty(request.getEndDate())) {
            lqRequest.setLrrqz(DateUtils.handleDate(request.getEndDate()));
        }
        lqRequest.setLzfpdm(request.getOriginalInvoiceCode());
        lqRequest.setLzfphm(request.getOriginalInvoiceNo());
        lqRequest.setHzfpxxqrdbh(request.getRedConfirmBillNo());
        lqRequest.setPageNumber(request.getPage());
        lqRequest.setPageSize(request.getPageSize());

        return lqRequest;
    }

    /**
     * 解析下载的红字确认单详情数据
     *
     * @param data 乐企响应
     * @return ...
     */
    public static AllEleRedConfirmDownLoadResponseDTO parseDownloadResponse(RedConfirmDetailResponse data) {
        // Maps one Lqpt detail response onto the download DTO field by field. It also converts the
        // special type and the original invoice type, and flags whether any row's item name equals
        // its goods name.
        AllEleRedConfirmDownLoadResponseDTO result = new AllEleRedConfirmDownLoadResponseDTO();
        result.setGovRedConfirmBillUuid(data.getUuid());
        result.setRedConfirmBillNo(data.getHzfpxxqrdbh());
        result.setEnterIdentity(data.getLrfsf());
        result.setSalerTaxNo(data.getXsfnsrsbh());
        result.setSalerName(data.getXsfmc());
        result.setBuyerName(data.getGmfmc());
        result.setBuyerTaxNo(data.getGmfnsrsbh());
        result.setBlueInvoiceCode(data.getLzfpdm());
        result.setBlueInvoiceNo(data.getLzfphm());
        result.setBlueInvoiceDate(data.getLzkprq());
        result.setBlueInvoiceAmount(data.getLzhjje());
        result.setBlueTaxAmount(data.getLzhjse());
        result.setRedInvoiceAmount(data.getHzcxje());
        result.setRedTaxAmount(data.getHzcxse());
        result.setRedReason(data.getChyyDm());
        result.setRedConfirmBillStatus(data.getHzqrxxztDm());
        result.setRedConfirmEnterDate(data.getLrrq());
        result.setRedInvoiceNo(data.getHzfphm());
        result.setRedInvoiceDate(data.getHzkprq());
        // The converted special type fills both specialType and originalSpecialType.
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(data.getLzfpTdyslxDm());
        result.setSpecialType(specialType);
        result.setOriginalSpecialType(specialType);
        result.setComfirmDate(data.getQrrq());
        result.setPaperFlag(data.getYkjhzfpbz());
        // The blue invoice type is stored as its base code, so buildRedConfirmMainData later
        // converts it back with getInvoiceTypeByLq's counterpart lookup.
        InvoiceType invoiceType = getInvoiceTypeByLq(data.getLzfphm(), data.getLzfppzDm(), data.getSfzzfpbz());
        result.setBlueInvoiceType(invoiceType.getBaseCode());
        //任一明细项目名称与货物名称相同时标记为Y
        boolean goodsNamsIsSame = false;
        List<AllEleRedConfirmItemDownLoadResponseDTO> detailList = new ArrayList<>(data.getHzqrxxmxList().size());
        for (RedConfirmDetailItemResponse detail : data.getHzqrxxmxList()) {
            AllEleRedConfirmItemDownLoadResponseDTO resultDetail = new AllEleRedConfirmItemDownLoadResponseDTO();
            resultDetail.setBlueInvoiceItemIndex(detail.getLzmxxh());
            resultDetail.setIndex(detail.getXh());
            resultDetail.setGoodsCode(detail.getSphfwssflhbbm());
            resultDetail.setGoodsName(detail.getHwhyslwfwmc());
            resultDetail.setSpecModel(detail.getGgxh());
            resultDetail.setUnitPrice(detail.getFpspdj());
            resultDetail.setNum(detail.getFpspsl());
            resultDetail.setDetailAmount(detail.getJe());
            resultDetail.setTaxAmount(detail.getSe());
            resultDetail.setTaxRate(detail.getSl1());
            resultDetail.setUnit(detail.getDw());

            if (detail.getXmmc().equals(detail.getHwhyslwfwmc())) {
                goodsNamsIsSame = true;
            }

            detailList.add(resultDetail);
        }
        result.setItems(detailList);
        result.setGoodsNameIsSame(goodsNamsIsSame ? "Y" : "N");
        return result;
    }


    /**
     * 通过乐企发票种类代码换算发票类型
     *
     * @param lzfphm      票号
     * @param lzfppzDm    发票票种代码
     * @param sfzzfpbz    是否是纸质发票
     * @return 发票类型
     */
    public static InvoiceType getInvoiceTypeByLq(String lzfphm, String lzfppzDm, String sfzzfpbz) {
        // A non-blank number shorter than 20 characters selects the paper or electronic special
        // and normal types. It uses the paper flag "Y" and the kind codes "01" and "02", so an
        // 8-character number with flag "N" and code "02" gives ELECTRICAL_NORMAL_INVOICE. Longer
        // or blank numbers are matched against the all-electronic Lqpt codes. Any combination
        // matched nowhere falls through to ALL_E_NORMAL.
        if (StringUtils.isNotBlank(lzfphm) && lzfphm.length() < 20) {
            if ("Y".equals(sfzzfpbz)) {
                // 纸质发票
                if ("01".equals(lzfppzDm)) {
                    return InvoiceType.PAPER_SPECIAL_INVOICE;
                } else if ("02".equals(lzfppzDm)) {
                    return InvoiceType.PAPER_NOMAL_INVOICE;
                }
            } else {
                // 非纸质发票
                if ("01".equals(lzfppzDm)) {
                    return InvoiceType.ELECTRICAL_SPECIAL_INVOICE;
                } else if ("02".equals(lzfppzDm)) {
                    return InvoiceType.ELECTRICAL_NORMAL_INVOICE;
                }
            }
        } else {
            if (StringUtils.equals(lzfppzDm, InvoiceType.ALL_E_NORMAL.getLqptCode())) {
                return InvoiceType.ALL_E_NORMAL;
            } else if (StringUtils.equals(lzfppzDm, InvoiceType.ALL_E_SPECIAL.getLqptCode())) {
                return InvoiceType.ALL_E_SPECIAL;
            }
        }
        return InvoiceType.ALL_E_NORMAL;
    }

    /**
     * 判断原蓝票是否存在已上传的销售折让类型红字确认单
     *
     * @param originalInvoiceCode
     * @param originalInvoiceNo
     * @return
     */
    private static boolean checkSalesDiscounts(String originalInvoiceCode, String originalInvoiceNo) {

        // A null invoice code is matched as "". The result is true when at least one uploaded bill
        // for this invoice has the sales-discount red reason and confirm status 01, 02, 03 or 04.
        QFilter qFilter = new QFilter("originalinvoicecode", "=", ObjectUtils.defaultIfNull(originalInvoiceCode, ""))
                .and("originalinvoiceno", "=", originalInvoiceNo)
                .and("uploadstatus", "=", "1")
                .and("redreason", "=", RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode())
                .and("confirmstatus", "in", new String[]{"01", "02", "03", "04"});

        DynamicObject[] arrays = BusinessDataServiceHelper.load("sim_red_confirm_bill", "id", qFilter.toArray());

        boolean flag = false;
        if (arrays != null && arrays.length > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * 批量开红确单，失败抛错，中断开票
     */
    public static void batchIssueRedConfirm(DynamicObject[] redConfirms, String account) {

        // 遍历红确单，创建待开发票，进行开票
        for (DynamicObject redConfirmBill : redConfirms) {
            // 创建待开票数据
            DynamicObject invoiceObj = RedConfirmBillHelper.createWaitInvoice(redConfirmBill);
            // Bills are processed one at a time. Each gets a pending invoice from
            // createWaitInvoice, under its lock, and is issued immediately. A non-blank account
            // overrides the one copied from the bill.
            if (StringUtils.isNotBlank(account)) {
                invoiceObj.set("account", account);
            }
            // 开票
            MsgResponse response = IssueInvoiceService.doIssueInvoice(invoiceObj);
            // 开票成功/提交开票成功
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())
                    || ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
                // Both SUCCESS and SUBMITED count as success. Only SUBMITED marks the bill as
                // underway, and only on the passed object; nothing in this method saves it.
                if (ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
                    redConfirmBill.set("issuestatus", IssueStatusEnum.underway.getCode());
                }
            } else {
                // The first failure throws and stops the batch. Bills earlier in the array have
                // already been issued and are not rolled back.
                String message = String.format(
                        ResManager.loadKDString("红字确认单：%1$s，提交开票失败,%2$s",
                                "RedConfirmBillHelper_3", "imc-sim-service", new Object[0]),
                        redConfirmBill.getString("number"),
                        response.getErrorMsg());
                throw new KDBizException(message);
            }

        }
    }

    /**
     * Copies the blue invoice's vehicle and vessel rows onto the bill, appending to its
     * collection. It does nothing unless the blue invoice's raw specialtype is E07, its rows
     * exist, and the bill has the collection.
     */
    public static void dealGetVesselShipDataMethod(DynamicObject redConfirm, DynamicObject blueInvoiceDO) {

        String specialType = blueInvoiceDO.getString("specialtype");
        if (!"E07".equals(specialType)) {
            return;
        }
        DynamicObjectCollection vesselVehichCollection = blueInvoiceDO.getDynamicObjectCollection("vehichevesselships");
        // 校验是否为空
        if (null == vesselVehichCollection || vesselVehichCollection.isEmpty()) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = redConfirm.getDynamicObjectCollection("vehichevesselships");
        if (dynamicObjectCollection == null) {
            return;
        }
        for (DynamicObject vesselVehicheObject : vesselVehichCollection) {
            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            dynamicObject.set("policyno", vesselVehicheObject.getString("policyno"));// 保单号;
            dynamicObject.set("shipsno", vesselVehicheObject.getString("shipsno"));// 航次号
            dynamicObject.set("vehiclecode", vesselVehicheObject.getString("vehiclecode"));// 车牌号/船舶号码
            dynamicObject.set("perioddate", vesselVehicheObject.getString("perioddate"));// 车船期限
            dynamicObject.set("periodstartdate", vesselVehicheObject.getDate("periodstartdate"));// 车船期限开始日期
            dynamicObject.set("periodenddate", vesselVehicheObject.getDate("periodenddate"));// 车船期限结束日期
            dynamicObject.set("vehiclevesselamount", vesselVehicheObject.getBigDecimal("vehiclevesselamount"));// 车船税额
            dynamicObject.set("vehiclelateamount", vesselVehicheObject.getBigDecimal("vehiclelateamount"));// 滞纳金金额
            dynamicObject.set("vehicletotalamount", vesselVehicheObject.getBigDecimal("vehicletotalamount"));// 合计金额
        }
    }

    /**
     * 提交申请开票
     *
     * @param redConfirmBill 红字确认单
     * @return
     */
    public static ApiResult submit(DynamicObject redConfirmBill) {
        // A non-null risk-control result stops the submission and is returned as the failure.
        // Callers such as createRedConfirmByBlue treat any non-null return as failure.
        ApiResult riskControlResult = BillRiskControlService.riskControlSingleApi(redConfirmBill, "sim_red_confirm_bill", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ENTRY);
        if (riskControlResult != null) {
            return riskControlResult;
        }

        String taxNo = redConfirmBill.getString("salertaxno");

        // The channel is chosen by the seller tax number. The Lqpt branch converts the bill into
        // an apply request and lets buildRedConfirmApply adjust it, which can also rewrite the
        // bill's buyer name. The all-electronic branch needs a login check first.
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            // 乐企请求
            RedConfirmBillApplyRequest request = (RedConfirmBillApplyRequest) DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillApplyRequest.class, redConfirmBill);
            request.setNsrsbh(redConfirmBill.getString("salertaxno"));
            // 重置申请参数
            RedConfirmBillHelper.buildRedConfirmApply(request, redConfirmBill);
            LqptResponse response = new LqptService().send(request);
            if (!response.success()) {
                // On failure the bill is marked upload status "2" with a truncated reason. That
                // reason is written straight to the stored bill when it has an id, and the
                // returned failure carries the serial number and the response's error code.
                redConfirmBill.set("uploadstatus", "2");
                // 将原因保存在字段里，方便查看失败原因
                RedConfirmBillHelper.setFailReason(redConfirmBill, response.getDescription());
                updateRedConfirmFailReason(redConfirmBill);
                return ApiResult.fail(String.format(
                        ResManager.loadKDString("流水号%1$s上传失败，%2$s","RedConfirmBillHelper_7","imc-sim-service", new Object[0]),
                        redConfirmBill.getString("orderno"), response.getDescription()), response.getErrcode());
            }
            // On success the bill takes the platform's uuid, bill number and confirm status, the
            // upload date becomes now, and the fail reason is cleared.
            redConfirmBill.set("uploadstatus", "1");
            RedConfirmBillApplyResponse data = (RedConfirmBillApplyResponse) response.getData();
            redConfirmBill.set("uploaddate", new Date());
            redConfirmBill.set("govuuid", data.getUuid());
            redConfirmBill.set("number", data.getHzfpxxqrdbh());
            redConfirmBill.set("confirmstatus", data.getHzqrxxztDm());
            redConfirmBill.set("failreason", "");
        } else {
            // 全电平台请求
            ApiResult result = ApiAllEHelper.alleLoginCheck(redConfirmBill.getString("salertaxno"), redConfirmBill.getString("account"));
            // A non-null login check result is returned unchanged as the failure, before any
            // request is built.
            if (result != null) {
                return result;
            }
            // 构建请求对象
            AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl.buildIssueInvoide(redConfirmBill);
            // The request is built like an issue request, its line numbers are shifted by one when
            // the original invoice needs it, and it is then pointed at the red confirm apply path.
            RedConfirmBillHelper.addOriginalSeq(allEleIssueRequestDTO);
            allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());
            // 数电发票调用
            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = AllEleServiceHelper.doPost(redConfirmBill.getString("salertaxno"), allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
            // 调用结果判断，错误放到单据的失败原因存下
            if (!response.getSuccess()) {
                // Same failure handling as the Lqpt branch, except the returned error code is
                // always ERROR.
                redConfirmBill.set("uploadstatus", "2");
                // 将原因保存在字段里，方便查看失败原因
                RedConfirmBillHelper.setFailReason(redConfirmBill, response.getDescription());
                updateRedConfirmFailReason(redConfirmBill);
                return ApiResult.fail(String.format(
                        ResManager.loadKDString("流水号%1$s上传失败，%2$s","RedConfirmBillHelper_7","imc-sim-service", new Object[0]),
                        redConfirmBill.getString("orderno"), response.getDescription()), ApiErrCodeEnum.ERROR.getCode());
            }
            redConfirmBill.set("uploadstatus", "1");
            AllEleRedConfirmBillUploadResponseDTO uploadResponse = response.getData();
            // Unlike the Lqpt branch, the upload date comes from the platform's entry date string
            // in yyyy-MM-dd HH:mm:ss form.
            redConfirmBill.set("uploaddate", DateUtils.stringToDate(uploadResponse.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
            redConfirmBill.set("govuuid", uploadResponse.getGovRedConfirmBillUuid());
            redConfirmBill.set("number", uploadResponse.getRedConfirmBillNo());
            redConfirmBill.set("confirmstatus", uploadResponse.getRedConfirmBillStatus());
            redConfirmBill.set("failreason", "");
        }

        // 没有id的时候执行save,有id执行update
        if (redConfirmBill.getPkValue() == null || (Long) redConfirmBill.getPkValue() == 0) {
            // A null or 0 primary key means the bill was never stored, so it is saved; otherwise
            // it is updated. The cast assumes the key is a Long.
            ImcSaveServiceHelper.save(redConfirmBill);
        } else {
            ImcSaveServiceHelper.update(redConfirmBill);
        }

        // Returning null is the success signal every caller checks.
        return null;
    }

    private static void updateRedConfirmFailReason(DynamicObject redConfirmBill) {
        // Bills without a primary key are skipped, since there is no stored row to update. Their
        // reason stays only on the in-memory object.
        if (redConfirmBill.getPkValue() == null) {
            return;
        }
        // A new object carrying only the id, upload status "2" and the fail reason is passed to
        // SaveServiceHelper.update, instead of the whole bill.
        DynamicObject updateRedConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        updateRedConfirm.set("id", redConfirmBill.getPkValue());
        updateRedConfirm.set("uploadstatus", "2");
        updateRedConfirm.set("failreason", redConfirmBill.getString("failreason"));
        SaveServiceHelper.update(updateRedConfirm);
    }


    /**
     * 保存下载的红字确认单，已存在的更新，不存在的新增
     *
     * @param request
     * @param data
     */
    public void download(AllEleRedConfirmDownLoadRequestDTO request, List<AllEleRedConfirmDownLoadResponseDTO> data) {
        // 创建企业信息
        BasedataProp orgProp = (BasedataProp) EntityMetadataCache.getDataEntityType("sim_red_confirm_bill")
                .getProperties().get("org");
        // An organisation object of the org property's base entity, holding only the request's org
        // id. It is reused as the org, createorg and useorg of every bill built here.
        DynamicObject org1 = BusinessDataServiceHelper.newDynamicObject(orgProp.getBaseEntityId());
        org1.set("id", request.getOrgId());
        List<DynamicObject> redConfirmList = new ArrayList<>(data.size());

        List<DynamicObject> insertConfirmList = new ArrayList<>(10);
        List<DynamicObject> updateConfirmList = new ArrayList<>(10);
        List<Long> confirmStatusUpdateConfirmList = new ArrayList<>(10);

        logger.info("下载的红字确认单数据为：{}", JSON.toJSONString(data));
        // onlyUpdate is true only when the request sets it to true; null counts as false.
        boolean isOnlyUpdate = null != request.getOnlyUpdate() && request.getOnlyUpdate();
        Set<String> confirmBillNos = data.stream().map(AllEleRedConfirmDownLoadResponseDTO::getRedConfirmBillNo).collect(Collectors.toSet());
        // Local bills for all downloaded numbers are loaded in one query. When two share a number,
        // the first loaded wins.
        DynamicObject[] redConfirmBillArr = BusinessDataServiceHelper.load("sim_red_confirm_bill", "number", new QFilter("number", "in", confirmBillNos).toArray());
        Map<String, DynamicObject> redConfirmBillNoMap = Arrays.stream(redConfirmBillArr)
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v1));
        for (Iterator<AllEleRedConfirmDownLoadResponseDTO> iterator = data.iterator(); iterator.hasNext(); ) {
            AllEleRedConfirmDownLoadResponseDTO datum = iterator.next();

            // 查询单据是否存在
            DynamicObject redConfirm = redConfirmBillNoMap.get(datum.getRedConfirmBillNo());
            // Known numbers are updated. Unknown ones are skipped in only-update mode; otherwise
            // they are matched against an unsent local bill and created if still unmatched.
            if (redConfirm == null && isOnlyUpdate) {
                continue;
            }
            if (redConfirm == null) {
                // A local bill whose upload has not succeeded is tried when it has the same
                // original invoice and the same red amount and tax. matchRedConfirm must then also
                // agree on the rows. A null original code is compared as "".
                QFilter qFilter = new QFilter("originalinvoicecode", "=", ObjectUtils.defaultIfNull(datum.getBlueInvoiceCode(), ""))
                        .and("originalinvoiceno", "=", datum.getBlueInvoiceNo())
                        .and("invoiceamount", "=", datum.getRedInvoiceAmount())
                        .and("totaltax", "=", datum.getRedTaxAmount())
                        .and("uploadstatus", "!=", "1");

                DynamicObject redConfirmOriInvoice = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                        String.join(",", "items.goodsname", "items.originseq", "items.specification", "items.unit",
                                "items.amount", "items.tax")
                        , qFilter.toArray());
                if (redConfirmOriInvoice != null) {
                    redConfirm = this.matchRedConfirm(redConfirmOriInvoice, datum);
                }
            }
            if (redConfirm != null) {
                // 重新加载完整数据
                redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
                String oldConfirmStatus = redConfirm.getString("confirmstatus");
                // 更新数据
                this.updateExistRedConfirm(redConfirm, datum);
                // 存在的更新
                updateConfirmList.add(redConfirm);
                // The id is queued only when the new status is in validConfirmStatus and differs
                // from the old one. Re-downloading a bill already in that status queues nothing.
                if (RedConfirmBillHelper.validConfirmStatus.contains(datum.getRedConfirmBillStatus())) {
                    //确认状态变化时需要触发后续处理
                    if (!datum.getRedConfirmBillStatus().equals(oldConfirmStatus)) {
                        confirmStatusUpdateConfirmList.add(redConfirm.getLong("id"));
                    }
                }
            } else {
                // With updateHead set, an unmatched record is also removed from the caller's data
                // list through the iterator, so the caller sees only records that matched a local
                // bill.
                if (request.getUpdateHead()) {
                    // 如果是更新的时候，不新增主数据
                    iterator.remove();
                    continue;
                }
                redConfirm = this.buildRedConfirmMainData(request, datum, org1);
                insertConfirmList.add(redConfirm);
            }
            redConfirmList.add(redConfirm);
        }
        // Updates are saved before inserts. If the insert below fails, these updates are already
        // stored.
        if (!updateConfirmList.isEmpty()) {
            // 更新
            ImcSaveServiceHelper.update(updateConfirmList);
        }

        // In only-update mode the status-change operation runs and the method returns, so no
        // inserts, repairs or assignment happen. The status-change operation runs only in this
        // mode.
        if (isOnlyUpdate) {
            this.invokeConfirmBillStatusUpdate(confirmStatusUpdateConfirmList);
            return;
        }
        // New bills go through the save operation, and a failed result throws. Original-invoice
        // remaining amounts are repaired only after a successful insert.
        if (!insertConfirmList.isEmpty()) {
            OperationResult operationResult = ImcSaveServiceHelper.saveOperate("sim_red_confirm_bill",
                    insertConfirmList.toArray(new DynamicObject[0]), null);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
            }
            // 修复原发票剩余金额
            repairInvoicesRemainAmount(insertConfirmList);
        }
        // Both updated and new bills are shared with counterpart organisations. The applicant code
        // is derived from the request identity the same way buildRedConfirmMainData does it.
        assignRedConfirm(request.getOrgId(),
                "0".equals(request.getIdentity()) ?
                        RedInfoConstant.ApplicantEnum.SALER.getCode() :
                        RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode(),
                redConfirmList);
    }

    private void repairInvoicesRemainAmount(List<DynamicObject> insertConfirmList) {
        // Collects the ids of the original invoices of new bills that have an original invoice
        // number and are found locally. These ids are passed to the repairInvoiceRemainAmount
        // service. Any exception is swallowed so the download result stands.
        try {
            List<Long> ids = new ArrayList<>(insertConfirmList.size());
            for (DynamicObject redConfirm : insertConfirmList) {
                if (StringUtils.isBlank(redConfirm.getString("originalinvoiceno"))) {
                    continue;
                }
                DynamicObject invoice = QueryServiceHelper.queryOne(
                        "sim_vatinvoice",
                        "id",
                        InvoiceQFilterUtil.getInvoiceByCodeAndNo(redConfirm.getString("originalinvoicecode"),
                                redConfirm.getString("originalinvoiceno")).toArray());
                if (invoice != null) {
                    ids.add(invoice.getLong("id"));
                }
            }
            if (CollectionUtils.isNotEmpty(ids)) {
                DispatchServiceHelper.invokeBizService("imc",
                        "sim", "RedConfirmAndInvoiceRepairServiceImpl",
                        "repairInvoiceRemainAmount", new Object[]{ids});
            }

        } catch (Exception e) {
            // 修复失败不影响下载结果
        }
    }


    /**
     * 构建申请参数
     */
    public static void buildRedConfirmApply(RedConfirmBillApplyRequest request, DynamicObject redConfirmBill) {
        // 录入方身份
        request.setLrfsf(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(redConfirmBill.getString("applicant")) ? "0" : "1");
        // 原蓝票金额、税额为空或0时取红冲金额、税额的相反数
        BigDecimal originalTotalTax = redConfirmBill.getBigDecimal("originaltotaltax");
        // A missing or zero original tax or amount is replaced by the negated red value. For
        // example, originaltotaltax 0 with hzcxse -13 gives 13. Both values are then rounded to 2
        // decimals HALF_UP.
        if (originalTotalTax == null || originalTotalTax.compareTo(BigDecimal.ZERO) == 0) {
            originalTotalTax = request.getHzcxse().negate();
        }
        BigDecimal originalInvoiceAmount = redConfirmBill.getBigDecimal("originalinvoiceamount");
        if (originalInvoiceAmount == null || originalInvoiceAmount.compareTo(BigDecimal.ZERO) == 0) {
            originalInvoiceAmount = request.getHzcxje().negate();
        }
        request.setLzhjje(originalInvoiceAmount == null ? BigDecimal.ZERO : originalInvoiceAmount.setScale(2, RoundingMode.HALF_UP));
        request.setLzhjse(originalTotalTax == null ? BigDecimal.ZERO : originalTotalTax.setScale(2, RoundingMode.HALF_UP));

        // 票种类型 01: 专用发票 02: 普通发票
        String originInvoiceType = redConfirmBill.getString("originalinvoicetype");

        // The paper flag is "N" for the types isEtcInvoice accepts and "Y" for all others.
        request.setSfzzfpbz(InvoiceUtils.isEtcInvoice(originInvoiceType) ? "N" : "Y");

        // Special and all-electronic special originals send kind "01", and normal and
        // all-electronic normal send "02". Any other type leaves the kind unset.
        if (InvoiceUtils.isSpecialInvoice(originInvoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(originInvoiceType)) {
            request.setLzfppzDm("01");
        } else if (InvoiceUtils.isNormalInvoice(originInvoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(originInvoiceType)) {
            request.setLzfppzDm("02");
        }

        // 设置特定业务类型
        request.setLzfpTdyslxDm(InvoiceSpecialType.InvoiceSpecialTypeEnum.getLqCodeBySpecialType(redConfirmBill.getString("specialtype")));

        // 原发票明细序号需要加1时，蓝字明细序号统一加1
        boolean addOne = RedConfirmOriginalSeqHelper.checkAddOne(redConfirmBill.getString("originalinvoicecode"), redConfirmBill.getString("originalinvoiceno"));
        // 设置明细
        List<RedConfirmBillItem> hzqrdmxList = request.getHzqrdmxList();
        // Rows are renumbered from 1 in list order. When checkAddOne holds, each original line
        // number is shifted by one, so 0 becomes 1.
        for (int i = 0; i < hzqrdmxList.size(); i++) {
            RedConfirmBillItem item = hzqrdmxList.get(i);
            item.setXh(i + 1);

            if (addOne) {
                item.setLzmxxh(item.getLzmxxh() + 1);
            }

            // 若单价或数量为0，则数量、单价均传空字符串
            if (StringUtils.isNotBlank(item.getFpspdj()) && BigDecimal.ZERO.compareTo(new BigDecimal(item.getFpspdj())) == 0) {
                // A zero unit price or a zero quantity clears both, so the pair is always sent
                // empty together. For example, fpspdj "0.00" blanks both values.
                item.setFpspdj("");
                item.setFpspsl("");
            }

            if (StringUtils.isNotBlank(item.getFpspsl()) && BigDecimal.ZERO.compareTo(new BigDecimal(item.getFpspsl())) == 0) {
                item.setFpspdj("");
                item.setFpspsl("");
            }

            String goodsName = item.getHwhyslwfwmc();
            // For names starting with "*", the regex match with its first and last character
            // removed becomes the short name, so a match of "*abc*" gives "abc".
            if (goodsName.startsWith("*")) {
                Matcher matcher = SimpleGoodsNameUtil.REGEX_GOODS_NAME.matcher(goodsName);
                if (matcher.find()) {
                    String simpleGoodsName = matcher.group();
                    // 去除首尾的*号作为简化商品名称
                    item.setSpfwjc(simpleGoodsName.substring(1, simpleGoodsName.length() - 1));
                }
            }
            // With no short name from the goods name, the short name comes from the simplename of
            // the tax class code, looked up by the item's goods code.
            if (StringUtils.isBlank(item.getSpfwjc())) {
                // 查询商品服务分类编码对应的简称
                DynamicObject taxCode = TaxClassCodeCheckHelper.geTaxCode(item.getSphfwssflhbbm());
                // 商品服务分类简称
                item.setSpfwjc(taxCode.getString("simplename"));
            }
            // 添加首尾的*号
            String simpleGoodsName = item.getSpfwjc().startsWith("*") ? item.getSpfwjc() : '*' + item.getSpfwjc() + '*';
            // The short name is wrapped in "*" unless it already starts with one. A goods name
            // already starting with it keeps its name, and the item name is the goods name with
            // "*abc*" removed, so "*abc*pen" gives "pen". Otherwise the goods name is prefixed, so
            // "pen" becomes "*abc*pen".
            if (goodsName.startsWith(simpleGoodsName)) {
                item.setXmmc(goodsName.replace('*' + item.getSpfwjc() + '*', ""));
            } else {
                item.setHwhyslwfwmc(String.format("*%s*%s", item.getSpfwjc(), goodsName));
            }
        }
        // 特定业务类型补充明细单位
        if (InvoiceSpecialType.allEleSpecialType(redConfirmBill.getString("specialtype"))) {
            // Units for special business types are filled only after the item loop, so they
            // replace units the loop left in place.
            RedConfirmBillHelper.buildSpecialType(redConfirmBill, request);
        }

        // 购买方为个人时补充个人标识
        setBuyerPerson(request, redConfirmBill);

        // The buyer and seller reversal for "02" runs last. Its buyer fields replace any written
        // earlier, including a name suffixed by setBuyerPerson.
        if ("02".equals(redConfirmBill.getString("specialtype"))) {
            RedConfirmBillHelper.reverseBuyer(redConfirmBill, request);
        }

    }

    /**
     * 用下发的明细数据匹配未上传成功的红字确认单明细(不比较货物名称)
     *
     * @param redConfirmOriInvoice 本地红字确认单
     * @param datum                下发明细信息
     * @return 匹配上的红字确认单
     */
    private DynamicObject matchRedConfirm(DynamicObject redConfirmOriInvoice, AllEleRedConfirmDownLoadResponseDTO datum) {
        // A local bill matches only if the downloaded record has items and the counts are equal.
        // Every downloaded row must name an original line number present among the local rows'
        // originseq values, and each must agree on specification, unit, amount and tax. Any
        // missing value, mismatch or exception gives null.
        try {
            if (datum.getItems() == null) {
                return null;
            }
            DynamicObjectCollection items = redConfirmOriInvoice.getDynamicObjectCollection("items");
            if (items.size() != datum.getItems().size()) {
                return null;
            }
            // Local rows are keyed by originseq. When two rows share one, the first is kept.
            Map<Integer, DynamicObject> itemMap = items.stream().collect(
                    Collectors.toMap(k -> k.getInt("originseq"), v -> v, (v1, v2) -> v1));
            List<AllEleRedConfirmItemDownLoadResponseDTO> downItems = datum.getItems();
            for (AllEleRedConfirmItemDownLoadResponseDTO downItem : downItems) {
                Integer blueInvoiceItemIndex = downItem.getBlueInvoiceItemIndex();
                if (blueInvoiceItemIndex == null) {
                    return null;
                }
                DynamicObject item = itemMap.get(blueInvoiceItemIndex);
                if (item == null) {
                    return null;
                }
                // 规格型号 单位 金额 税额
                if (!StringUtils.trimToEmpty(item.getString("specification")).equals(StringUtils.trimToEmpty(downItem.getSpecModel()))) {
                    return null;
                }
                if (!StringUtils.trimToEmpty(item.getString("unit")).equals(StringUtils.trimToEmpty(downItem.getUnit()))) {
                    return null;
                }
                // Local amount and tax are rounded to 2 decimals HALF_UP before comparing. For
                // example, -99.995 rounds to -100.00 and matches a downloaded -100.00.
                if (item.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).compareTo(downItem.getDetailAmount()) != 0) {
                    return null;
                }
                if (item.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP)
                        .compareTo(downItem.getTaxAmount()) != 0) {
                    return null;
                }
            }
            return redConfirmOriInvoice;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * 购买方为个人且原蓝票为数电票时，购买方名称补充个人标识
     *
     * @param request
     * @param redConfirmBill
     */
    private static void setBuyerPerson(RedConfirmBillApplyRequest request, DynamicObject redConfirmBill) {

        // 非个人票，不用补充个人标识
        String buyerProperty = redConfirmBill.getString("buyerproperty");
        // Only buyerproperty "1" counts as a person buyer. Anything else, blank included, is only
        // logged.
        if (StringUtils.isBlank(buyerProperty) || !"1".equals(buyerProperty)) {
            logger.info("非个人票，不用补充个人");
        } else {
            // 判断原发票是不是数电票
            String originalInvoiceType = redConfirmBill.getString("originalinvoicetype");
            // The suffix is added only when the original invoice type is all-electronic. A blank
            // or other type is only logged.
            if (StringUtils.isBlank(originalInvoiceType) || !InvoiceUtils.isAllEInvoice(originalInvoiceType)) {
                logger.info("原蓝票非数电票，不用补充个人");
            } else {
                // 名称末尾没有（个人）时补充
                if (StringUtils.isNotBlank(request.getGmfmc()) && !request.getGmfmc().endsWith("（个人）")) {
                    // Both the full-width and half-width forms of the suffix are stripped before
                    // the full-width form is appended once. For example, "ABC(个人)" becomes
                    // "ABC（个人）". The same name is written back to the bill's buyername.
                    String gmfmc = request.getGmfmc().replaceAll("（个人）", "");
                    gmfmc = gmfmc.replaceAll("\\(个人\\)", "") + "（个人）";
                    request.setGmfmc(gmfmc);
                    //处理数据在红确单中
                    redConfirmBill.set("buyername", gmfmc);
                }
            }
        }
    }

    /**
     * 将红字确认单分配至对方组织
     *
     * @param orgId
     * @param applicant
     * @param redConfirmList
     */
    public void assignRedConfirm(Long orgId, String applicant, List<DynamicObject> redConfirmList) {
        // Shares each bill with the local organisations registered under the counterpart tax
        // number and with orgId. It skips the organisation that already owns the bill when that is
        // orgId. Counterparts with no local organisation are skipped.
        if (CollectionUtils.isEmpty(redConfirmList)) {
            return;
        }
        Set<String> taxNoSet = new HashSet<>(redConfirmList.size());
        for (DynamicObject redConfirm : redConfirmList) {
            taxNoSet.add(redConfirm.getString("salertaxno"));
            taxNoSet.add(redConfirm.getString("buyertaxno"));
        }
        // Organisations are grouped by their epinfo.number, which is the tax number looked up from
        // both sides of every bill.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "epinfo.number",
                new QFilter("epinfo.number", "in", taxNoSet).toArray());
        Map<String, List<DynamicObject>> orgGroup = Arrays.stream(orgs).collect(Collectors.groupingBy(k -> k.getDynamicObject("epinfo").getString("number")));
        // The counterpart side is the buyer when the applicant is the seller, and the seller
        // otherwise.
        Map<String, List<DynamicObject>> redConfirmGroup = redConfirmList.stream()
                .collect(Collectors.groupingBy(k -> k.getString(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant) ? "buyertaxno" : "salertaxno")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = redConfirmGroup.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            List<DynamicObject> othersideOrgList = orgGroup.get(entry.getKey());
            if (CollectionUtils.isEmpty(othersideOrgList)) {
                continue;
            }
            List<DynamicObject> redConfirms = entry.getValue();
            Map<Long, List<DynamicObject>> redConfirmOrg = redConfirms.stream()
                    .collect(Collectors.groupingBy(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.get("org"))));
            Set<Map.Entry<Long, List<DynamicObject>>> redConfirmOrgEntries = redConfirmOrg.entrySet();
            for (Map.Entry<Long, List<DynamicObject>> redConfirmOrgEntry : redConfirmOrgEntries) {
                // The targets are the counterpart organisations plus orgId, with orgId dropped
                // only when it owns the bills. With orgId 1 and counterparts {5, 6}, a bill owned
                // by 1 goes to {5, 6}. One owned by 9 goes to {1, 5, 6}.
                Set<Long> orgIds = othersideOrgList.stream()
                        .map(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.getPkValue()))
                        .collect(Collectors.toSet());
                orgIds.add(orgId);
                Long confirmOrgId = redConfirmOrgEntry.getKey();
                if (orgId.equals(confirmOrgId)) {
                    orgIds.remove(confirmOrgId);
                }
                // Nothing is assigned when the target set is empty.
                if (orgIds.size() == 0) {
                    continue;
                }
                // Each bill in the counterpart group gets control strategy "2" and the base-data
                // add-new handling before the batch assignment. The bills are saved afterwards.
                for (DynamicObject redConfirm : redConfirms) {
                    // 设置控制策略
                    redConfirm.set("ctrlstrategy", "2");
                }
                BaseDataServiceHelper.baseDataAddnewHandler(redConfirms.toArray(new DynamicObject[0]));
                BaseDataServiceHelper.batchAssignWithDetail("sim_red_confirm_bill", redConfirmOrgEntry.getKey(),
                        redConfirms.stream().map(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.getPkValue())).collect(Collectors.toList()), new ArrayList<>(orgIds));

                ImcSaveServiceHelper.save(redConfirms);
            }
        }
    }

    /**
     * Tells whether the original invoice, found by code and number with a null code treated as "",
     * has any line with seq 0. Callers then add 1 to every original sequence.
     */
    public static boolean checkOriginalInvoiceStartZero(String originalInvoiceCode, String originalInvoiceNo) {
        // 校验原发票明细序号是否从0开始
        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode == null ? "" : originalInvoiceCode, originalInvoiceNo);
        qFilter.and("items.seq", "=", 0);
        return QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
    }

    /**
     * 原发票明细序号需加1时，明细行号统一加1
     *
     * @param allEleIssueRequestDTO
     */
    public static void addOriginalSeq(AllEleIssueRequestDTO allEleIssueRequestDTO) {
        // 校验是否加1
        if (!RedConfirmOriginalSeqHelper.checkAddOne(allEleIssueRequestDTO.getOriginalInvoiceCode(), allEleIssueRequestDTO.getOriginalInvoiceNo())) {
            // Nothing changes unless checkAddOne holds for the request's original invoice. Then
            // each non-empty line number is raised by one, so "3" becomes "4", and empty ones are
            // left as they are.
            return;
        }

        for (AllEleIssueItemRequestDTO item : allEleIssueRequestDTO.getItems()) {
            if (StringUtils.isEmpty(item.getLineNumber()))
                continue;
            int i = Integer.parseInt(item.getLineNumber()) + 1;
            item.setLineNumber(i + "");
        }
    }

    /**
     * Copies the blue invoice's traveler rows onto the bill, appending one row per source row. It
     * does nothing unless the blue invoice's raw specialtype is E09 and it has travelers.
     */
    public static void dealGetTravlerDataMethod(DynamicObject redConfirm, DynamicObject blueInvoiceDO) {
        String specialType = blueInvoiceDO.getString("specialtype");
        if (!"E09".equals(specialType)) {
            return;
        }
        DynamicObjectCollection travlerCollection = blueInvoiceDO.getDynamicObjectCollection("travelers");

        // 校验是否为空
        if (null == travlerCollection || travlerCollection.isEmpty())
            return;

        DynamicObjectCollection dynamicObjectCollection = redConfirm.getDynamicObjectCollection("travelers");

        for (DynamicObject travelObject : travlerCollection) {
            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            dynamicObject.set("traveler", travelObject.getString("traveler"));
            dynamicObject.set("travelercardno", travelObject.getString("travelercardno"));
            dynamicObject.set("travelercardtype", travelObject.getString("travelercardtype"));
            dynamicObject.set("travelertransporttype", travelObject.getString("travelertransporttype"));
            dynamicObject.set("travelerstartplace", travelObject.getString("travelerstartplace"));
            dynamicObject.set("travelerendplace", travelObject.getString("travelerendplace"));
            dynamicObject.set("traveldate", travelObject.getDate("traveldate"));
            dynamicObject.set("travelerseatclass", travelObject.getString("travelerseatclass"));
        }

    }

    private void updateExistRedConfirm(DynamicObject redConfirm, AllEleRedConfirmDownLoadResponseDTO datum) {
        // The entry identity, upload date, original issue time, special type and red issue time
        // are overwritten only when the download supplies a non-blank value. Confirm status, uuid
        // and number are always overwritten, and upload status becomes "1".
        if (StringUtils.isNotBlank(datum.getEnterIdentity())) {
            redConfirm.set("enteridentity", datum.getEnterIdentity());
        }
        redConfirm.set("confirmstatus", datum.getRedConfirmBillStatus());
        redConfirm.set("uploadstatus", "1");
        if (StringUtils.isNotBlank(datum.getRedConfirmEnterDate())) {
            redConfirm.set("uploaddate", DateUtils.handleDate(datum.getRedConfirmEnterDate()));
        }
        redConfirm.set("govuuid", datum.getGovRedConfirmBillUuid());
        redConfirm.set("number", datum.getRedConfirmBillNo());
        if (StringUtils.isNotBlank(datum.getBlueInvoiceDate())) {
            redConfirm.set("originalissuetime", DateUtils.handleDate(datum.getBlueInvoiceDate()));
        }
        if (StringUtils.isNotBlank(datum.getSpecialType())) {
            redConfirm.set("specialtype", datum.getSpecialType());
        }

        if (StringUtils.isNotBlank(datum.getRedInvoiceDate())) {
            redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));
        }
        // Once a bill is "Y" it stays "Y". Otherwise it follows the download, with anything but
        // "Y" giving "N".
        if (!"Y".equals(redConfirm.getString("goodsnamesame"))) {
            if ("Y".equals(datum.getGoodsNameIsSame())) {
                redConfirm.set("goodsnamesame", "Y");
            } else {
                redConfirm.set("goodsnamesame", "N");
            }
        }

        // 购方录入且开启明细更新开关，或开启存量数据处理开关时，按下发明细更新
        if ("1".equals(datum.getEnterIdentity())
                && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.UPDATE_REDCONFIRM_BILL_ITEM))
                || "1".equals(ImcConfigUtil.getValue("dealHonorData", "dealHonorData"))) {
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            List<AllEleRedConfirmItemDownLoadResponseDTO> datumItems = datum.getItems();
            // Replacement is abandoned when either side has no rows or the counts differ. It is
            // also abandoned when the first downloaded row has no original line number or 0, since
            // then its rows cannot be lined up with local ones.
            if (null == datumItems || datumItems.size() == 0 || null == items) {
                return;
            }
            if (null == datumItems.get(0).getBlueInvoiceItemIndex() ||
                    0 == datumItems.get(0).getBlueInvoiceItemIndex()) {
                return;
            }

            if (items.size() != datumItems.size()) {
                return;
            }
            boolean isEquals = true;
            // Rows are compared by position, not by key. Goods name, specification (blank treated
            // as null), amount (null treated as 0) and original line number as text must all
            // agree. For example, originseq 3 and index 3 compare as "3" and "3".
            for (int i = 0; i < items.size(); i++) {
                DynamicObject dbRow = (DynamicObject) items.get(i);
                String dbGoodsName = dbRow.getString("goodsname");
                String dbSpecification = StringUtils.isBlank(dbRow.getString("specification")) ? null : dbRow.getString("specification");
                BigDecimal dbAmount = dbRow.getBigDecimal("amount");
                Long dbBlueSeq = dbRow.getLong("originseq");


                AllEleRedConfirmItemDownLoadResponseDTO dto = datumItems.get(i);
                String goodsName = dto.getGoodsName();
                BigDecimal amount = null == dto.getDetailAmount() ? BigDecimal.ZERO : dto.getDetailAmount();
                String specification = StringUtils.isBlank(dto.getSpecModel()) ? null : dto.getSpecModel();
                if (!Objects.equals(dbGoodsName, goodsName)) {
                    isEquals = false;
                }
                if (!Objects.equals(dbSpecification, specification)) {
                    isEquals = false;
                }
                if (dbAmount.compareTo(amount) != 0) {
                    isEquals = false;
                }
                if (!Objects.equals(String.valueOf(dbBlueSeq), String.valueOf(dto.getBlueInvoiceItemIndex()))) {
                    isEquals = false;
                }
            }

            // On any difference, every local row is overwritten from the same-position downloaded
            // row. Its source and original-line links are cleared, the row becomes type "0", and
            // the total and tax-inclusive unit price are recalculated.
            if (!isEquals) {
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject dbRow = (DynamicObject) items.get(i);
                    AllEleRedConfirmItemDownLoadResponseDTO dto = datumItems.get(i);
                    DynamicObjectUtil.bean2DynamicObject(dto, dbRow);
                    dbRow.set("billsourceid", null);
                    dbRow.set("originalinvoiceitemid", null);
                    dbRow.set("rowtype", "0");
                    dbRow.set("taxamount", dbRow.getBigDecimal("amount").add(dbRow.getBigDecimal("tax")));
                    dbRow.set("taxunitprice", UnitPriceHelper.calTaxUnitPrice(dbRow.getBigDecimal("unitprice"), dbRow.getBigDecimal("taxrate")));
                }
            }
        }
    }


    /**
     * 请求乐企, 下载红确单
     * @param request
     * @param saleInfo
     * @return
     */
    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLq(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        // The result starts as SUCCESS and is changed to ERROR only if an exception escapes. That
        // includes the MsgException queryRedConfirmListByLq throws on a failed response, whose
        // message becomes the description.
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> responseListDTO = new AllEleResponseListDTO<>();
        responseListDTO.setErrcode(ErrorType.SUCCESS.getCode());
        RedConfirmDownloadHeadRequest lqRequest = RedConfirmBillHelper.formatLqRequest(request, saleInfo);
        try {
            RedConfirmDownloadHeadResponse lqResponse = RedConfirmBillHelper.queryRedConfirmListByLq(lqRequest);
            List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
            // An empty or missing list returns an empty data list with no paging values set.
            if (lqList == null || lqList.isEmpty()) {
                responseListDTO.setData(new ArrayList<>(1));
                return responseListDTO;
            }
            List<AllEleRedConfirmDownLoadResponseDTO> downloadList = new ArrayList<>(lqList.size());
            // Only header fields are mapped; the rows stay empty here and are filled by a separate
            // detail download.
            lqList.forEach(head -> {
                AllEleRedConfirmDownLoadResponseDTO downloadInvoice = new AllEleRedConfirmDownLoadResponseDTO();
                downloadInvoice.setSalerTaxNo(head.getXsfnsrsbh());
                downloadInvoice.setSalerName(head.getXsfmc());
                downloadInvoice.setGovRedConfirmBillUuid(head.getUuid());
                downloadInvoice.setRedConfirmBillNo(head.getHzfpxxqrdbh());
                downloadInvoice.setRedConfirmBillStatus(head.getHzqrxxztDm());
                downloadInvoice.setEnterIdentity(head.getLrfsf());
                downloadInvoice.setRedInvoiceNo(head.getHzfphm());
                downloadInvoice.setRedConfirmEnterDate(head.getLrrq());
                downloadInvoice.setBlueInvoiceDate(head.getLzkprq());
                downloadList.add(downloadInvoice);
            });
            responseListDTO.setPageNo(lqResponse.getPageNumber());
            responseListDTO.setPageSize(lqResponse.getPageSize());
            responseListDTO.setTotalElement(lqResponse.getTotal());
            responseListDTO.setData(downloadList);
        } catch (Exception e) {
            responseListDTO.setErrcode(ApiErrCodeEnum.ERROR.getCode());
            responseListDTO.setDescription(e.getMessage());
        }
        return responseListDTO;
    }


    public static DynamicObject formatBillVoConfirm(BillVo bill,
                                                    String orderNo,
                                                    DynamicObject invoice, Map<Integer, DynamicObject> invoiceDetailSeqMap) {

        // Builds a partial-red bill from the business bill rather than from the invoice. Header
        // and rows are copied from the BillVo as given, without negation, and the original invoice
        // supplies the organisation, original-invoice fields, type and special type.
        String billNo = bill.getBillNo();
        String redReason = RedConfirmBillRedReasonEnum.getCodeByBillCode(bill.getRedReason());
        String account = bill.getAccount();

        DynamicObject redConfirm = DynamicObjectUtil.bean2DynamicObject(bill,
                BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill"));
        redConfirm.set("issuetime", null);
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        items.clear();

        // As in formatRedConfirm, a blank account is stored as "".
        if (StringUtils.isNotBlank(account)) {
            redConfirm.set("account", account);
        } else {
            redConfirm.set("account", "");
        }

        List<BillDetailVo> billDetailVos = bill.getBillDetail();
        for (int i = 0; i < billDetailVos.size(); i++) {
            BillDetailVo billDetailVo = billDetailVos.get(i);
            DynamicObject item = items.addNew();
            item = DynamicObjectUtil.bean2DynamicObject(billDetailVo, item);

            // The flag is joined with "" so a null flag becomes "null" and fails the "1" test.
            // Only flag "1" marks the row as privileged and copies the privilege content.
            String privilegeFlag = billDetailVo.getPrivilegeFlag() + "";
            String privilegeContent = billDetailVo.getPrivilegeContent();
            if (StringUtils.isNotEmpty(privilegeFlag)
                    && "1".equals(privilegeFlag)) {
                item.set("taxpremark", "1");
                item.set("zzstsgl", privilegeContent);
            }

            item.set("seq", i + 1);
            // The goods name and original-line id come from the blue row under the detail's
            // original sequence. createRedConfirmByBlue has already checked that every such
            // sequence exists in the map.
            item.set("goodsname", invoiceDetailSeqMap.get(billDetailVo.getOriginalSeq()).get(
                    "goodsname"));
            item.set("rowtype", "0");
            item.set("originalinvoiceitemid", invoiceDetailSeqMap.get(billDetailVo.getOriginalSeq()).get(
                    "id"));
            item.set("originseq", billDetailVo.getOriginalSeq());

            // 红冲原因为04时，数量、单价字段均置零
            if ("04".equals(redReason)) {
                item.set("num", BigDecimal.ZERO);
                item.set("unitprice", BigDecimal.ZERO);
                item.set("taxunitprice", BigDecimal.ZERO);
            }
        }

        // From here the header is filled the same way as formatRedConfirm. It differs in not
        // negating the header totals and not setting hsbz.
        redConfirm.set("org", invoice.get("orgid"));
        redConfirm.set("useorg", invoice.get("orgid"));
        redConfirm.set("createorg", invoice.get("orgid"));
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        redConfirm.set("originalinvoiceno", invoice.get("invoiceno"));
        redConfirm.set("originalinvoicecode", invoice.get("invoicecode"));
        redConfirm.set("invoiceno", "");
        redConfirm.set("originalissuetime", invoice.get("issuetime"));
        String originalInvoiceType = invoice.getString("invoicetype");
        redConfirm.set("originalinvoicetype", originalInvoiceType);
        redConfirm.set("originalinvoiceamount", invoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", invoice.get("totaltax"));
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        if (StringUtils.isNotEmpty(orderNo)) {
            redConfirm.set("orderno", orderNo);
        }

        if (StringUtils.isNotEmpty(billNo)) {
            redConfirm.set("billno", billNo);
        }
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(invoice.getString("specialtype"));
        redConfirm.set("specialtype", specialType);
        redConfirm.set("systemsource", invoice.getString("systemsource"));
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        redConfirm.set("enteridentity", "0");
        redConfirm.set("redreason", redReason);
        redConfirm.set("source", "4");
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        // The bill is returned unsaved. createRedConfirmByBlue saves and submits it.
        return redConfirm;
    }


}
