/*
 * Static handlers behind an original-bill form. Field-change methods react to edits of the invoice
 * type, buyer contact data, applicant, red-info code, blue invoice code, number and date, and red
 * confirmation bill by resetting dependent fields, switching visibility or editability, showing
 * tips, or throwing KDBizException. Save-time checks validate a DynamicObject bill against totals
 * cached under its bill number, red-info and relation records, and the blue invoice in
 * sim_vatinvoice. systemSourceSaveDataCheck reads those cached totals and
 * removeCacheHelperEditAmount deletes them, so the save check must run before the removal. The
 * class keeps no mutable state; data moves through the form model, page cache, CacheHelper and
 * queries.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginCopyRedInfoControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

/**
 * Holds only static methods and constants, and every handler takes the calling plugin or the bill
 * as an argument.
 */
public class OriginalBillFormEditUtil {
    /**
     * Message level that is passed to OriginalBillCheckUtil.msgTips for every format error
     * reported through a tip.
     */
    private static final String ERROR = "error";
    private static final Log LOG = LogFactory.getLog(OriginalBillFormEditUtil.class);

    /**
     * 发票种类
     *
     * @param plugin
     * @param newValue
     * @param oldValue
     */
    public static void editINVOICETYPE(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        // Runs in this order: reject a special type when taxationstyle is "1", derive iselepaper
        // from the seller tax number, adjust visibility, clear fields the new type does not use,
        // then call checkInvoiceTypeInfoCode with the same new and old values.
        IDataModel model = plugin.getView().getModel();
        // For a rejected special type the model gets the electrical normal type and the return
        // skips every later step, including the field clearing and checkInvoiceTypeInfoCode, for
        // this change.
        if ("1".equals(model.getValue("taxationstyle")) && InvoiceUtils.isSpecialInvoice(String.valueOf(newValue))) {
            model.setValue("invoicetype", InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
            plugin.getView().showTipNotification(ResManager.loadKDString("专票不能减按计征，请重新选择发票种类", "OriginalBillFormEditUtil_0", "imc-sim-service"));
            return;
        }
        Object sellerTaxNo = model.getValue("salertaxno");
        // elePaperSetValue decides from the seller tax number and the new type. True sets
        // iselepaper to "1" and clears jqbh and terminalno; false sets it to "0", so the flag is
        // recomputed on every type change.
        if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, newValue)) {
            /*编辑发票种类时，根据销方税号和发票种类更新是否数电纸票字段*/
            model.setValue("iselepaper", "1");
            clearElePaperOtherData(model);
        } else {
            model.setValue("iselepaper", "0");
        }
        // Visibility is adjusted only for bills not flagged iselepaper and with billproperties
        // "-1". checkInvoiceTypeInfoCode, called last, sets the same five fields again for any
        // "-1" bill, so its choice is the one that stands.
        if (!AllEleAuthHelper.isElePaper(model.getValue("iselepaper"))) {
            // 是电票，申请方隐藏，原蓝票开票日期显示
            if ("026".equals(newValue) || "007".equals(newValue)) {
                // 冲红类型为蓝票的单据
                if ("-1".equals(model.getValue("billproperties"))) {
                    plugin.getView().setVisible(Boolean.FALSE, "applicant");
                    plugin.getView().setVisible(Boolean.FALSE, "infocode");
                    plugin.getView().setVisible(Boolean.TRUE, "originalissuetime");
                    plugin.getView().setVisible(Boolean.TRUE, "blueinvoicetype");
                    plugin.getView().setVisible(Boolean.TRUE, "redreason");
                }
            } else if ("028".equals(newValue) || "004".equals(newValue)) {
                // 冲红类型为蓝票的单据
                if ("-1".equals(model.getValue("billproperties"))) {
                    plugin.getView().setVisible(Boolean.TRUE, "applicant");
                    plugin.getView().setVisible(Boolean.TRUE, "infocode");
                    plugin.getView().setVisible(Boolean.TRUE, "originalissuetime");
                    plugin.getView().setVisible(Boolean.FALSE, "blueinvoicetype");
                    plugin.getView().setVisible(Boolean.FALSE, "redreason");
                }
            }
        }
        // 数电纸票不需要机器编号、收款人、复核人
        if (InvoiceUtils.isAllEInvoice(String.valueOf(newValue)) && AllEleAuthHelper.isElePaper(model.getValue("iselepaper"))) {
            model.setValue("jqbh", null);
            //清空收款人、复核人信息
            model.setValue("payee", null);

            model.setValue("reviewer", null);
        } else {
            model.setValue("operator", null);
            // getValue is dereferenced directly here, so billproperties must be non-null when this
            // branch is reached. Value "1" also drops reductiontaxtype.
            if (model.getValue("billproperties").equals("1")) {
                model.setValue("reductiontaxtype", null);
            }
        }
        checkInvoiceTypeInfoCode(plugin, model, newValue, oldValue);
    }


    /**
     * 电票数电切换时，清空其他的数据
     *
     * @param model
     */
    public static void clearElePaperOtherData(IDataModel model) {
        // Writes null to jqbh and terminalno only when the field holds a non-blank value, so
        // fields that are already empty get no setValue call.
        if (StringUtils.isNotBlank(model.getValue("jqbh"))) {
            model.setValue("jqbh", null);
        }
        if (StringUtils.isNotBlank(model.getValue("terminalno"))) {
            model.setValue("terminalno", null);
        }

    }

    /**
     * 清空字段以及显示隐藏字段
     *
     * @param plugin
     * @param model
     * @param newValue
     * @param oldValue
     */
    private static void checkInvoiceTypeInfoCode(AbstractFormPlugin plugin, IDataModel model, Object newValue, Object oldValue) {
        // 数电不需要处理
        if (!AllEleAuthHelper.isElePaper(model.getValue("iselepaper"))) {
            // Clears red-info and blue-invoice fields when the type crosses between normal and
            // special in either direction, or when either value is "025". For example, normal to
            // special clears all seven fields, while normal to normal keeps them. This step is
            // skipped for iselepaper bills; the visibility step below runs for every "-1" bill.
            if ((InvoiceUtils.isNormalInvoice(String.valueOf(oldValue)) && InvoiceUtils.isSpecialInvoice(String.valueOf(newValue)))
                    || (InvoiceUtils.isNormalInvoice(String.valueOf(newValue)) && InvoiceUtils.isSpecialInvoice(String.valueOf(oldValue)))
                    || (String.valueOf(newValue).equals("025") || String.valueOf(oldValue).equals("025"))) {
                plugin.getView().getModel().setValue("applicant", "");
                plugin.getView().getModel().setValue("infocode", "");
                plugin.getView().getModel().setValue("blueinvoicecode", "");
                plugin.getView().getModel().setValue("blueinvoiceno", "");
                plugin.getView().getModel().setValue("originalissuetime", "");
                plugin.getView().getModel().setValue("blueinvoicetype", "");
                plugin.getView().getModel().setValue("redreason", "");
            }
        }
        // 冲红类型为蓝票的单据
        if ("-1".equals(model.getValue("billproperties"))) {
            // 专票，申请方、红字信息表编号显示
            if (String.valueOf(newValue).equals(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode())
                    || String.valueOf(newValue).equals(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode())
            ) {
                // Only the paper and electrical special types show applicant and infocode. Any
                // other type, including a null value, which String.valueOf turns into "null",
                // takes the else branch and shows the blue type and red reason instead.
                plugin.getView().setVisible(Boolean.TRUE, "applicant");
                plugin.getView().setVisible(Boolean.TRUE, "infocode");
                plugin.getView().setVisible(Boolean.TRUE, "originalissuetime");
                plugin.getView().setVisible(Boolean.FALSE, "blueinvoicetype");
                plugin.getView().setVisible(Boolean.FALSE, "redreason");
            } else {
                plugin.getView().setVisible(Boolean.FALSE, "applicant");
                plugin.getView().setVisible(Boolean.FALSE, "infocode");
                plugin.getView().setVisible(Boolean.TRUE, "originalissuetime");
                plugin.getView().setVisible(Boolean.TRUE, "blueinvoicetype");
                plugin.getView().setVisible(Boolean.TRUE, "redreason");
            }
        }
    }

    /**
     * 电话
     *
     * @param plugin
     * @param newValue
     */
    public static void editBUYERPHONE(AbstractFormPlugin plugin, Object newValue) {
        // The phone is checked only when systemsource is not from AR, the value is non-blank, the
        // type is an ETC invoice and the value fails isMobile. Even then the error appears only if
        // the org's message setting enables phone checks.
        IDataModel model = plugin.getView().getModel();
        String invType = (String) model.getValue("invoicetype");
        String systemSource = (String) plugin.getView().getModel().getValue("systemsource");
        // 来源于应收的单据不做校验
        if (!BotpHelper.isFromAr(systemSource)) {
            if (StringUtils.isNotBlank(newValue)) {
                // Spaces are stripped only for the check. The model keeps the value as it was
                // typed.
                newValue = newValue.toString().replace(" ", "");
                // An empty orgid gives 0. It falls back to the request's org so the setting lookup
                // still has an org id.
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(plugin.getView().getModel().getValue("orgid"));
                if (0L == orgId) {
                    orgId = RequestContext.get().getOrgId();
                }
                // Etc发票且开启手机号校验时，才进行手机号格式校验
                if (InvoiceUtils.isEtcInvoice(invType) && !InvoiceValidHelper.isMobile(newValue.toString())) {
                    if (MsgAuthSettingCacheHelper.isCheckPhone(orgId)) {
                        OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("请输入正确的手机号", "OriginalBillFormEditUtil_1", "imc-sim-service"));
                    }
                }
            }
        }
    }

    /**
     * 邮箱
     *
     * @param plugin
     * @param newValue
     */
    public static void editBUYEREMAIL(AbstractFormPlugin plugin, Object newValue) {
        String systemSource = (String) plugin.getView().getModel().getValue("systemsource");
        // 来源于应收的单据不做校验
        if (!BotpHelper.isFromAr(systemSource)) {
            if (StringUtils.isNotBlank(newValue)) {
                String[] mails = newValue.toString().split(";");
                if (mails.length > 3) {
                    throw new KDBizException(ResManager.loadKDString("最多支持填写3个邮箱", "OriginalBillFormEditUtil_2", "imc-sim-service"));
                }
                for (String mail : mails) {
                    if (!RegexUtil.isEmail(mail)) {
                        throw new KDBizException(ResManager.loadKDString("请输入正确的邮箱", "OriginalBillFormEditUtil_3", "imc-sim-service"));
                    }
                }
            }
        }
    }

    /**
     * 开户行
     *
     * @param plugin
     * @param newValue
     */
    public static void editBUYERBANK(AbstractFormPlugin plugin, Object newValue) {
        // Only warns. A blank bank value for type 028 or 004 shows a tip, but the blank value
        // stays in the model.
        IDataModel model = plugin.getView().getModel();
        String invType = (String) model.getValue("invoicetype");
        if ("028".equals(invType) || "004".equals(invType)) {
            if (StringUtils.isBlank(newValue)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("'专用发票'类型时，购方开户行及账号不能为空", "OriginalBillFormEditUtil_4", "imc-sim-service"));
            }
        }
    }

    /**
     * 地址
     *
     * @param plugin
     * @param newValue
     */
    public static void editBUYERADDR(AbstractFormPlugin plugin, Object newValue) {
        // Same warn-only rule as the bank field, applied to the buyer address for types 028 and
        // 004.
        IDataModel model = plugin.getView().getModel();
        String invType = (String) model.getValue("invoicetype");
        if ("028".equals(invType) || "004".equals(invType)) {
            if (StringUtils.isBlank(newValue)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("'专用发票'类型时，购方地址、电话不能为空", "OriginalBillFormEditUtil_5", "imc-sim-service"));
            }
        }
    }

    public static void editAPPLICANT(AbstractFormPlugin plugin, Object newValue) {
        // A blank applicant or applicant "2" leaves infocode and the three blue-invoice fields
        // editable. Any other non-blank applicant keeps only infocode editable.
        if (StringUtils.isNotBlank(newValue)) {
            if (!newValue.equals("2")) {
                plugin.getView().setEnable(Boolean.TRUE, "infocode");
                plugin.getView().setEnable(Boolean.FALSE, "blueinvoicecode", "blueinvoiceno", "originalissuetime");
            } else {
                plugin.getView().setEnable(Boolean.TRUE, "infocode", "blueinvoicecode", "blueinvoiceno", "originalissuetime");
            }
        } else {
            plugin.getView().setEnable(Boolean.TRUE, "infocode", "blueinvoicecode", "blueinvoiceno", "originalissuetime");
        }
    }

    /**
     * 校验保存时的总价税合计、总金额、总税额与缓存的原值是否一致
     */
    public static void systemSourceSaveDataCheck(DynamicObject saveObject) {
        // Cached originals are stored under billno plus the field name and must exist as numeric
        // strings, since new BigDecimal parses them directly. Both sides are rounded half-up to
        // two places; for example, a cached 100.005 becomes 100.01 and matches a saved 100.01.
        BigDecimal cacheInvoiceAmount = new BigDecimal(CacheHelper.get(saveObject.getString("billno") + "invoiceamount")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal cacheTotalamount = new BigDecimal(CacheHelper.get(saveObject.getString("billno") + "totalamount")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal cacheTotaltax = new BigDecimal(CacheHelper.get(saveObject.getString("billno") + "totaltax")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal newinvoiceamount = saveObject.getBigDecimal("invoiceamount");
        BigDecimal newtotalamount = saveObject.getBigDecimal("totalamount");
        BigDecimal newtotaltax = saveObject.getBigDecimal("totaltax");

        // With taxadjust on, totalamount must match exactly, but invoiceamount may differ by up to
        // the largest per-item tax difference. For example, cached 100.00 against saved 99.98
        // passes with diff 0.03 and fails with diff 0.01. totaltax is not compared in this branch.
        boolean taxAdjust = saveObject.getBoolean("taxadjust");
        if (taxAdjust) {
            // The per-item difference is computed by BillMergeHelper from the saved bill and its
            // jqbh.
            BigDecimal diff = new BillMergeHelper().getItemsMaxTaxDiff(saveObject, saveObject.getString("jqbh"));
            if (cacheTotalamount.compareTo(newtotalamount.setScale(2, RoundingMode.HALF_UP)) != 0
                    || cacheInvoiceAmount.subtract(newinvoiceamount).abs().compareTo(diff) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前总价税合计不等于原值，请修改！原价税合计%1$s元，原总金额%2$s元",
                        "OriginalBillFormEditUtil_7", "imc-sim-service"), cacheTotalamount, cacheInvoiceAmount));
            }
        } else {
            // Without tax adjustment, all three totals must equal their cached values after
            // rounding.
            if (cacheInvoiceAmount.compareTo(newinvoiceamount.setScale(2, RoundingMode.HALF_UP)) != 0
                    || cacheTotalamount.compareTo(newtotalamount.setScale(2, RoundingMode.HALF_UP)) != 0
                    || cacheTotaltax.compareTo(newtotaltax.setScale(2, RoundingMode.HALF_UP)) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前总价税合计、总税额、总金额不等于原值，请修改！原价税合计%1$s元，总税额%2$s元，总不含税金额%3$s元",
                        "OriginalBillFormEditUtil_8", "imc-sim-service"), cacheTotalamount, cacheTotaltax, cacheInvoiceAmount));
            }
        }


    }

    /**
     * Removes the three totals read by systemSourceSaveDataCheck plus the needCheckTotalAmount key
     * for one bill number.
     */
    public static void removeCacheHelperEditAmount(String billno) {
        CacheHelper.remove(billno + "invoiceamount");
        CacheHelper.remove(billno + "totalamount");
        CacheHelper.remove(billno + "totaltax");
        CacheHelper.remove(billno + "needCheckTotalAmount");
    }

    /**
     * 检查红字信息编号是否被使用
     *
     * @param billNo 当前单据编码
     * @return
     */
    public static String checkInfoCode(String infoCode, String billNo, String billCheck, Long orgId) {
        // Returns "" when the code is usable, otherwise the first localized error, which the
        // callers throw. billNo may hold several comma-separated numbers, and all of them are
        // excluded so a bill never clashes with itself.
        QFilter qFilter = new QFilter("infocode", "=", infoCode).and("billno", "not in", billNo.split(","));
        DynamicObject[] originalBill = BusinessDataServiceHelper.load("sim_original_bill", "id,infocode,billno", qFilter.toArray());
        // A code held by another original bill is reported only when billCheck is blank. Both
        // callers in this class pass null, so the check always applies for them.
        if (originalBill.length > 0) {
            if (StringUtils.isBlank(billCheck)) {
                return String.format(ResManager.loadKDString("红字信息表/红字确认单编号%1$s已关联单据%2$s", "OriginalBillFormEditUtil_12", "imc-sim-service", new Object[0]), infoCode, originalBill[0].getString("billno"));
            }
        }
        // Red-info records with the same code are then searched within orgId. If none exist, the
        // code passes and "" is returned.
        qFilter = new QFilter("infocode", "=", infoCode);
        qFilter.and("org", "=", orgId);
        DynamicObject[] redInfoList = BusinessDataServiceHelper.load("sim_red_info", "id,infocode,infostatus,status,billstatus", qFilter.toArray());
        if (redInfoList.length > 0) {
            for (DynamicObject redInfo : redInfoList) {
                if (infoCode.equals(redInfo.getString("infocode"))) {
                    // For each matching record, a live invoice linked to it makes the code count
                    // as already used. The status checks below come after this test.
                    DynamicObject[] relations = getRelationsByTBillIdWorkBench(redInfo.getPkValue());
                    if (relations.length > 0) {
                        return String.format(ResManager.loadKDString("红字信息表编号/红字确认单编号%s已关联其他单据", "OriginalBillFormEditUtil_13", "imc-sim-service", new Object[0]), infoCode);
                    }
                }
                // The record must be audit-successful by infostatus and have status "3", then have
                // billstatus audit-success or no-approval-required. The first failing record ends
                // the loop with its message.
                if (!RedInfoConstant.isAuditSuccess(redInfo.getString("infostatus")) || !"3".equals(redInfo.getString("status"))) {
                    return String.format(ResManager.loadKDString("单据%s红字信息表状态为非'审核通过'状态，不允许开票", "OriginalBillFormEditUtil_14", "imc-sim-service", new Object[0]), billNo);
                }
                if (!BillStatusEnum.AUDIT_SUCCESS.getCode().equals(redInfo.getString("billstatus"))
                        && !BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(redInfo.getString("billstatus"))) {
                    return String.format(ResManager.loadKDString("单据%s红字信息表内部审核状态为非'已审核'或'无需审批'状态，不允许开票", "OriginalBillFormEditUtil_15", "imc-sim-service", new Object[0]), billNo);
                }
                // The query matched infocode to the input, so this in practice requires the
                // entered code to be 16 characters long.
                if (StringUtils.isBlank(redInfo.getString("infocode")) || redInfo.getString("infocode").length() != 16) {
                    return String.format(ResManager.loadKDString("单据%s红字信息表编号不合法（16位数字）", "OriginalBillFormEditUtil_16", "imc-sim-service", new Object[0]), billNo);
                }
            }
        }
        return "";
    }

    /**
     * Loads non-deleted relation rows whose tbillid is the given red-info id, drops rows whose
     * ttable is sim_red_info, then loads sim_vatinvoice rows by the kept tbillid values and keeps
     * those whose invoicestatus is not "6". A non-empty result counts as the code being in use.
     */
    private static DynamicObject[] getRelationsByTBillIdWorkBench(Object invoiceId) {
        DynamicObject[] relations = BusinessDataServiceHelper.load(
                "sim_bill_inv_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"),
                new QFilter("tbillid", "=", invoiceId).and("isdelete", "!=", "Y").toArray());
        if (relations.length < 1) {
            // Each early exit returns a new zero-length array, so the caller can test length
            // without a null check.
            return new DynamicObject[0];
        }
        // 过滤 原蓝票红字信息表
        List<DynamicObject> blueRelationList = Arrays.stream(relations).filter(o -> !"sim_red_info".equals(o.getString("ttable"))).collect(Collectors.toList());
        if (blueRelationList.size() < 1) {
            return new DynamicObject[0];
        }
        // Every kept row has the same tbillid because of the filter, so the map has one key. The
        // merge function keeps the later row on duplicates.
        Map<Object, DynamicObject> blueRelationMap = blueRelationList.stream().collect(Collectors.toMap(k -> k.getString("tbillid"), v -> v, (v1, v2) -> v2));
        // 根据关联的目标单id查出发票，过滤掉已作废的发票
        DynamicObject[] invoices = BusinessDataServiceHelper.load(blueRelationMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        List<DynamicObject> invoiceList = Arrays.stream(invoices).filter(o -> !o.getString("invoicestatus").equals("6")).collect(Collectors.toList());
        if (invoiceList.size() < 1) {
            return new DynamicObject[0];
        } else {
            return invoiceList.toArray(new DynamicObject[0]);
        }
    }

    /**
     * 红字信息表编号
     *
     * @param plugin
     * @param newValue
     * @param oldValue
     */
    public static void editINFOCODE(AbstractFormPlugin plugin, Object billNo, Object newValue, Object oldValue) {
        // 校验信息表编号是否可用（手输）
        if (StringUtils.isNotBlank(newValue)) {
            // Checks run in order: usage through checkInfoCode, then format, then either
            // verification or copying. A usage failure throws before the format check.
            String result = checkInfoCode(newValue.toString(), billNo.toString(), null, DynamicObjectUtil.getDynamicObjectLongValue(plugin.getView().getModel().getValue("orgid")));
            if (StringUtils.isNotBlank(result)) {
                throw new KDBizException(result);
            }
        }
        // 验证信息表编号格式
        if (StringUtils.isNotBlank((String) newValue) && !RegexUtil.isRedInfoCode((String) newValue) && StringUtils.isBlank(plugin.getPageCache().get("callBackRedInfo"))) {
            throw new KDBizException(ResManager.loadKDString("红字信息表编号不合法（16位数字）", "OriginalBillFormEditUtil_17", "imc-sim-service"));
        }
        plugin.getPageCache().remove("callBackRedInfo");
        DynamicObject bill = plugin.getView().getModel().getDataEntity(true);
        // 单据来源：新增
        boolean addNew = "6".equals(plugin.getView().getModel().getValue("billsource"));
        if (!addNew) {
            RedInfoHelper.checkRedInfo((String) newValue, bill);
        } else {
            OriginalBillPluginCopyRedInfoControl.copyRedInfo(plugin, (String) newValue);
        }
    }

    /**
     * 原蓝票代码
     *
     * @param plugin
     * @param newValue
     */
    public static void editBLUEINVOICECODE(AbstractFormPlugin plugin, Object newValue) {
        // Blanking the code on a bill that isFromInvoice reports as invoice-derived deletes every
        // row of sim_original_bill_item and the cached itemType, because the items came from that
        // invoice.
        if (StringUtils.isBlank(newValue) && OriginalBillPluginCopyRedInfoControl.isFromInvoice(plugin)) {
            plugin.getView().getModel().deleteEntryData("sim_original_bill_item");
            plugin.getPageCache().remove("itemType");
        }
        // A non-blank code that fails the invoice-code pattern only shows a tip; the value is
        // kept.
        if (StringUtils.isNotBlank(newValue) && !RegexUtil.isInvoiceCode(newValue.toString())) {
            OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("请输入正确的发票代码", "OriginalBillFormEditUtil_18", "imc-sim-service"));
        }
    }

    /**
     * 原蓝票号码
     *
     * @param plugin
     * @param newValue
     */
    public static void editBLUEINVOICECONO(AbstractFormPlugin plugin, Object newValue) {
        // All-electronic types, or bills flagged iselepaper, accept either the all-electronic or
        // the classic number pattern. Other types accept only the classic pattern. Blank input is
        // never reported.
        String invoiceType = String.valueOf(plugin.getView().getModel().getValue("invoicetype"));
        String isElePaper = String.valueOf(plugin.getView().getModel().getValue("iselepaper"));
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            // A null value becomes "null" here, but the blank guard below stops the tip in that
            // case.
            String invoiceNoStr = String.valueOf(newValue);
            boolean isInvoiceNoSuccess = RegexUtil.isAllEInvoiceNo(invoiceNoStr) || RegexUtil.isInvoiceNo(invoiceNoStr);
            if (!StringUtils.isBlank(newValue) && !isInvoiceNoSuccess) {
                OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("请输入正确的发票号码", "OriginalBillFormEditUtil_19", "imc-sim-service"));
            }
        } else if (!InvoiceUtils.isAllEInvoice(invoiceType) && StringUtils.isNotBlank(newValue) && !RegexUtil.isInvoiceNo(String.valueOf(newValue))) {
            OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("请输入正确的发票号码", "OriginalBillFormEditUtil_19", "imc-sim-service"));
        }
    }

    /**
     * 原蓝票开票日期
     *
     * @param plugin
     * @param newValue
     */
    public static void editORIGINALISSUETIME(AbstractFormPlugin plugin, Object newValue) {
        if (null != newValue) {
            // The value is cast to Date, so the field must hold a Date. A time later than now
            // shows a tip and leaves the value in place.
            Date issuetiem = (Date) newValue;
            if (System.currentTimeMillis() < issuetiem.getTime()) {
                OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("'待冲蓝票开票日期'不能大于当前时间，请修改", "OriginalBillFormEditUtil_20", "imc-sim-service"));
            }
        }
    }

    /**
     * 校验单据的申请方、红字信息表编号及原蓝票信息
     */
    public static void checkBillRedInfoDO(DynamicObject originalBill) {
        // Save-time rules, each of which throws on failure. A special type needs an applicant. A
        // seller applicant goes through checkOriginalInvoice, with the blue data mandatory only
        // when infocode is blank. Either buyer applicant needs an infocode. Any infocode must pass
        // checkInfoCode. A normal type needs both blue code and number, or an infocode.
        String originalInvoiceCode = originalBill.getString("blueinvoicecode");
        String originalInvoiceNo = originalBill.getString("blueinvoiceno");
        String infoCode = originalBill.getString("infocode");
        Object originalIssueTime = originalBill.get("originalissuetime");
        String applicant = originalBill.getString("applicant");
        String invType = originalBill.getString("invoicetype");
        if (StringUtils.isBlank(applicant) && InvoiceUtils.isSpecialInvoice(invType)) {
            throw new KDBizException(ResManager.loadKDString("请选择申请方。", "OriginalBillFormEditUtil_21", "imc-sim-service"));
        }

        if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            checkOriginalInvoice(originalBill, originalInvoiceCode, originalInvoiceNo,
                    originalIssueTime, StringUtils.isBlank(infoCode));
        }
        if (RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applicant) || RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applicant)) {
            if (StringUtils.isBlank(infoCode)) {
                throw new KDBizException(ResManager.loadKDString("购方申请信息表编号不能为空。", "OriginalBillFormEditUtil_22", "imc-sim-service"));
            }
        }
        if (StringUtils.isNotBlank(infoCode)) {
            // Uses the same checkInfoCode as the form edit, so a code accepted while editing is
            // checked again against current records at save.
            String result = checkInfoCode(infoCode, originalBill.getString("billno"), null, DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")));
            if (StringUtils.isNotBlank(result)) {
                throw new KDBizException(result);
            }
        }

        //校验蓝票号码是否必须录入
        if (InvoiceUtils.isNormalInvoice(invType) && (StringUtils.isBlank(originalInvoiceCode) || StringUtils.isBlank(originalInvoiceNo)) && StringUtils.isBlank(infoCode)) {
            throw new KDBizException(ResManager.loadKDString("请先补录原蓝票信息，或红字信息表编号", "OriginalBillFormEditUtil_23", "imc-sim-service"));
        }

    }

    /**
     * 校验原蓝字发票信息
     */
    public static void checkOriginalInvoice(DynamicObject obj, String originalInvoiceCode, String originalInvoiceNo, Object issueTime, boolean redIsNull) {
        // redIsNull means the bill has no red-info code; it makes code, number and issue date
        // mandatory for a seller applicant. The format checks apply to seller applicants whenever
        // a code is present. A future issue date fails for any applicant.
        String applicant = obj.getString("applicant");
        if (redIsNull) {
            if (StringUtils.isBlank(originalInvoiceCode) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
                throw new KDBizException(ResManager.loadKDString("待冲蓝票代码不能为空", "OriginalBillFormEditUtil_24", "imc-sim-service"));
            }
            if (StringUtils.isBlank(originalInvoiceNo) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
                throw new KDBizException(ResManager.loadKDString("待冲蓝票号码不能为空", "OriginalBillFormEditUtil_25", "imc-sim-service"));
            }
        }
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceCode(originalInvoiceCode) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("待冲蓝票代码格式错误", "OriginalBillFormEditUtil_26", "imc-sim-service"));
        }
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceNo(originalInvoiceNo) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("待冲蓝票号码格式错误", "OriginalBillFormEditUtil_27", "imc-sim-service"));
        }
        if (redIsNull && (issueTime == null) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("销方申请时待冲蓝票开票日期不能为空", "OriginalBillFormEditUtil_28", "imc-sim-service"));
        }
        if (issueTime != null) {
            Date issueDate = (Date) issueTime;
            if (issueDate.after(new Date())) {
                throw new KDBizException(ResManager.loadKDString("销方申请时待冲蓝票开票日期不能大于当前时间", "OriginalBillFormEditUtil_29", "imc-sim-service"));
            }
        }

        // 校验蓝票相关数值
        if (StringUtils.isBlank(originalInvoiceNo) || StringUtils.isBlank(originalInvoiceCode)) {
            return;
        }
        String confirmInvoiceType = obj.getString("invoicetype");
        // 按代码、号码查询原蓝票
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "remainredamount,canredtaxamount,buyername,buyertaxno,invoicetype,salername,salertaxno", InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray());
        if (invoice == null) {
            return;
        }
        //校验蓝票 购方名称
        if (!obj.getString("buyername").equals(invoice.getString("buyername"))) {
            throw new KDBizException(ResManager.loadKDString("单据购方名称与原蓝票购方名称不一致，无法保存", "OriginalBillFormEditUtil_30", "imc-sim-service"));
        }
        //校验蓝票 购方税号
        if (!obj.getString("buyertaxno").equals(invoice.getString("buyertaxno"))) {
            throw new KDBizException(ResManager.loadKDString("单据购方税号与原蓝票购方税号不一致，无法保存", "OriginalBillFormEditUtil_31", "imc-sim-service"));
        }
        String invoiceType = invoice.getString("invoicetype");
        //校验蓝票 发票种类
        if (InvoiceUtils.isSpecialInvoice(invoiceType) && !InvoiceUtils.isSpecialInvoice(confirmInvoiceType)) {
            throw new KDBizException(ResManager.loadKDString("单据发票种类与原蓝票发票种类不一致，无法保存", "OriginalBillFormEditUtil_32", "imc-sim-service"));
        }
        if (InvoiceUtils.isNormalInvoice(invoiceType) && !InvoiceUtils.isNormalInvoice(confirmInvoiceType)) {
            throw new KDBizException(ResManager.loadKDString("单据发票种类与原蓝票发票种类不一致，无法保存", "OriginalBillFormEditUtil_32", "imc-sim-service"));
        }
        //校验蓝票余额是否足够
        if (obj.getBigDecimal("invoiceamount").abs().compareTo(invoice.getBigDecimal("remainredamount")) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据金额超过剩余可红冲金额，无法保存，剩余可红冲金额为%s", "OriginalBillFormEditUtil_33", "imc-sim-service"),
                    invoice.getBigDecimal("remainredamount").setScale(2, BigDecimal.ROUND_HALF_UP)));
        }
        //校验蓝票 剩余可红冲 税额
        if (obj.getBigDecimal("totaltax").abs().compareTo(invoice.getBigDecimal("canredtaxamount")) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据税额超过剩余可红冲税额，无法保存，剩余可红冲税额为%s", "OriginalBillFormEditUtil_34", "imc-sim-service"),
                    invoice.getBigDecimal("canredtaxamount").setScale(2, BigDecimal.ROUND_HALF_UP)));
        }
        //校验蓝票 销方
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("orgid"));
        SaleInfo sale = TaxUtils.getSaleInfoByOrg(orgId);
        if (!invoice.getString("salername").equals(sale.getSaleName())) {
            throw new KDBizException(ResManager.loadKDString("当前组织绑定的企业销方名称与原蓝票销方名称不一致，无法保存", "OriginalBillFormEditUtil_35", "imc-sim-service"));
        }
        if (!invoice.getString("salertaxno").equals(sale.getSaleTaxNo())) {
            throw new KDBizException(ResManager.loadKDString("当前组织绑定的企业销方税号与原蓝票销方税号不一致，无法保存", "OriginalBillFormEditUtil_36", "imc-sim-service"));
        }

    }

    /**
     * 校验普票红冲单据的待冲蓝票信息及冲红原因
     *
     * @param dynamicObjects
     * @return
     */
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] dynamicObjects, Boolean isAuto, Boolean isSave) {

        // Checks a batch and collects errors instead of throwing. Special types and billproperties
        // "1" are skipped. Each other bill goes through an ordered else-if chain, so only its
        // first failing rule is reported. Bills changed in place by backfilling are also collected
        // in updateList. The caller gets both lists in a CheckResult.
        ArrayList<String> errMsgList = Lists.newArrayListWithCapacity(dynamicObjects.length);
        ArrayList<DynamicObject> updateList = Lists.newArrayListWithCapacity(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String invoiceType = dynamicObject.getString("invoicetype");
            String billno = dynamicObject.getString("billno");
            if (InvoiceUtils.isSpecialInvoice(dynamicObject.getString("invoicetype")) || "1".equals(dynamicObject.getString("billproperties"))) {
                continue;
            }
            // 判断两个都为空，则置空输入值相关字段
            if (StringUtils.isBlank(dynamicObject.getString("blueinvoicecode")) && StringUtils.isBlank(dynamicObject.getString("blueinvoiceno")) && isSave) {
                dynamicObject.set("blueinvoicetype", "");
                dynamicObject.set("originalissuetime", null);
            } else if (!isSave && StringUtils.isBlank(dynamicObject.getString("blueinvoicecode")) && StringUtils.isBlank(dynamicObject.getString("blueinvoiceno")) && !InvoiceUtils.isAllEInvoice(invoiceType)) {
                errMsgList.add(String.format(ResManager.loadKDString("单据编号[%s]待冲蓝票代码、待冲蓝票号码 不能为空", "OriginalBillFormEditUtil_37", "imc-sim-service"), billno));
            } else if ((!InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(dynamicObject.getString("iselepaper"))) && (StringUtils.isBlank(dynamicObject.getString("blueinvoicecode"))) && StringUtils.isNotBlank(dynamicObject.getString("blueinvoiceno")) || StringUtils.isNotBlank(dynamicObject.getString("blueinvoicecode")) && StringUtils.isBlank(dynamicObject.getString("blueinvoiceno"))) {
                errMsgList.add(String.format(ResManager.loadKDString("单据编号[%s]待冲蓝票代码、待冲蓝票号码 需同时不为空或同时为空", "OriginalBillFormEditUtil_38", "imc-sim-service"), billno));
            } else if (!InvoiceUtils.isAllEInvoice(invoiceType) && !RegexUtil.isInvoiceCode(dynamicObject.getString("blueinvoicecode"))) {
                errMsgList.add(String.format(ResManager.loadKDString("单据编号[%s]待冲蓝票代码格式不正确", "OriginalBillFormEditUtil_39", "imc-sim-service"), billno));
            } else if (!InvoiceUtils.isAllEInvoice(invoiceType) && !RegexUtil.isInvoiceNo(dynamicObject.getString("blueinvoiceno"))) {
                errMsgList.add(String.format(ResManager.loadKDString("单据编号[%s]待冲蓝票号码格式不正确", "OriginalBillFormEditUtil_40", "imc-sim-service"), billno));
            } else {
                // An all-electronic number must match the classic or the all-electronic pattern. A
                // failure skips every remaining rule for this bill.
                if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                    String invoiceNo = dynamicObject.getString("blueinvoiceno");
                    boolean isInvoiceNoSuccess = RegexUtil.isInvoiceNo(invoiceNo) || RegexUtil.isAllEInvoiceNo(invoiceNo);
                    if (!isInvoiceNoSuccess) {
                        errMsgList.add(String.format(ResManager.loadKDString("单据编号[%s]待冲蓝票号码格式不正确", "OriginalBillFormEditUtil_40", "imc-sim-service"), billno));
                        continue;
                    }
                }
                // Triggered when blue type, red reason or issue date is missing. Without isAuto
                // this is an error; with isAuto the blue invoice is searched for first.
                if (StringUtils.isBlank(dynamicObject.getString("blueinvoicetype")) || StringUtils.isBlank(dynamicObject.getString("redreason")) || StringUtils.isBlank(dynamicObject.getString("originalissuetime"))) {
                    if (isAuto) {
                        // 根据蓝票代码、蓝票号码，查询到符合条件条数
                        DynamicObject[] load = checkBlueInvoceIsExsit(dynamicObject);
                        // Only the first match is used. Its type, issue date and the invoice-error
                        // reason are backfilled and the bill is queued for update, even when
                        // status "6" or "3" was just reported as an error.
                        if (load.length > 0) {
                            // 存在且已红冲或已作废时报错
                            if ("6".equals(load[0].getString("invoicestatus")) || "3".equals(load[0].getString("invoicestatus"))) {
                                errMsgList.add(String.format(ResManager.loadKDString("单据编号[%s]待冲发票已红冲或已作废", "OriginalBillFormEditUtil_41", "imc-sim-service"), billno));
                            }
                            // 回填原蓝票类型、开票日期、冲红原因
                            dynamicObject.set("blueinvoicetype", load[0].getString("invoicetype"));
                            dynamicObject.set("originalissuetime", load[0].getDate("issuetime"));
                            dynamicObject.set("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
                            updateList.add(dynamicObject);
                        } else {
                            // 如果 不存在, 单据有 原蓝票类型，开票日期，则更新普票的冲红原因。
                            if (StringUtils.isBlank(dynamicObject.getString("blueinvoicetype")) || StringUtils.isBlank(dynamicObject.getString("originalissuetime"))) {
                                errMsgList.add(String.format(ResManager.loadKDString("单据编号[%s]待冲发票种类 或 待冲蓝票开票日期请补充完整", "OriginalBillFormEditUtil_42", "imc-sim-service"), billno));
                                continue;
                            } else {
                                if (StringUtils.isBlank(dynamicObject.getString("redreason")) || !RedReasonEnum.getAllTypeCode().contains(dynamicObject.getString("redreason"))) {
                                    //更新冲红普票冲红原因为开票有误
                                    dynamicObject.set("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
                                    updateList.add(dynamicObject);
                                }
                            }
                        }
                    } else {
                        errMsgList.add(String.format(ResManager.loadKDString("单据编号[%s]请将 待冲发票种类、冲红原因、待冲蓝票开票日期 补充完整", "OriginalBillFormEditUtil_43", "imc-sim-service"), billno));
                        continue;
                    }
                }
                // 校验卷票，冲红类型
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(dynamicObject.getString("invoicetype")) &&
                        !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(dynamicObject.getString("blueinvoicetype"))) {
                    errMsgList.add(String.format(ResManager.loadKDString("单据编号[%s]卷票的待冲发票种类只能是卷票", "OriginalBillFormEditUtil_44", "imc-sim-service"), billno));
                }
            }
        }
        CheckResult result = new CheckResult();
        result.setErrMsgList(errMsgList);
        result.setUpdateList(updateList);
        return result;
    }

    private static DynamicObject[] checkBlueInvoceIsExsit(DynamicObject bill) {
        // Matches the bill's blue code and number with issuestatus "0" and issuetype "0".
        // Volume-type bills are restricted to the volume type, while others exclude every special
        // type, so a normal red bill never matches a special blue invoice. Several rows may come
        // back.
        QFilter filter = new QFilter("invoicecode", "=", bill.getString("blueinvoicecode")).and("invoiceno", "=", bill.getString("blueinvoiceno")).and("issuestatus", "=", "0").and("issuetype", "=", "0");
        if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getString("invoicetype"))) {
            // 卷票
            filter.and("invoicetype", "=", InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
        } else {
            // 非卷票(过滤专票)
            filter.and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType().toArray());
        }
        return BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter[]{filter});
    }

    /**
     * 红字确认单
     *
     * @param plugin
     * @param newValue
     * @param oldValue
     */
    public static void editRedConfirmBill(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        // Compares references, so equal strings held in different objects still run the lookup. A
        // blank new value does nothing, which leaves previously copied fields in place.
        if (newValue == oldValue) {
            return;
        }
        if (!StringUtils.isBlank(newValue)) {
            IDataModel model = plugin.getView().getModel();
            Object value = model.getValue("orgid");
            Long orgId;
            // orgid may be a DynamicObject or a Long. Any other value, including null, falls back
            // to the request's org.
            if (value instanceof DynamicObject) {
                orgId = ((DynamicObject) value).getLong("id");
            } else if (value instanceof Long) {
                orgId = (Long) value;
            } else {
                orgId = RequestContext.get().getOrgId();
            }
            QFilter baseDataFilter = ImcBaseDataHelper.getRedConfirmFilter(orgId);
            QFilter numberFilter = new QFilter("number", "=", newValue);
            // The number is looked up only among confirmation bills that pass the org's
            // red-confirm filter, and loadSingle returns null when none qualifies.
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), new QFilter[]{numberFilter, baseDataFilter});
            if (redConfirm == null) {
                emptyValue(model);
                plugin.getView().showErrorNotification(ResManager.loadKDString("未查询到当前红字确认单", "OriginalBillFormEditUtil_45", "imc-sim-service"));
                return;
            }
            //发票种类
            Object viewInvoiceType = model.getValue("invoicetype");
            // Checks run in this order: uploadstatus "1", issuestatus "2" or "3", the same
            // invoicetype as the form, and a source other than "5" or "10". Each failure clears
            // the copied fields and shows its own error.
            if (!"1".equals(redConfirm.getString("uploadstatus"))) {
                emptyValue(model);
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前红字确认单非已录入", "OriginalBillFormEditUtil_46", "imc-sim-service"));
                return;
            }
            //红字确认单需为未开票状态
            String issueStatus = redConfirm.getString("issuestatus");
            if (!"2".equals(issueStatus) && !"3".equals(issueStatus)) {
                emptyValue(model);
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前红字确认单非未开票状态", "OriginalBillFormEditUtil_47", "imc-sim-service"));
                return;
            }
            // The form type goes through String.valueOf, so an empty form type becomes "null" and
            // never matches.
            if (!redConfirm.getString("invoicetype").equals(String.valueOf(viewInvoiceType))) {
                emptyValue(model);
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前红字确认单发票类型和当前单据发票类型不一致", "OriginalBillFormEditUtil_48", "imc-sim-service"));
                return;
            }
            String source = redConfirm.getString("source");
            if ("5".equals(source) || "10".equals(source)) {
                emptyValue(model);
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前红字确认单已经被占用", "OriginalBillFormEditUtil_49", "imc-sim-service"));
                return;
            }
            // Copies the issue date, number and type. blueinvoicecode is left unchanged, and the
            // confirmation reason is mapped to the bill's reason code by RedConfirmHelper.
            model.setValue("originalissuetime", redConfirm.get("originalissuetime"));
            model.setValue("blueinvoiceno", redConfirm.get("originalinvoiceno"));
            model.setValue("blueinvoicetype", redConfirm.get("originalinvoicetype"));
            model.setValue("redreason", RedConfirmHelper.matchBillRedReason(redConfirm.getString("redreason")));
        }
    }

    /**
     * 赋值null
     */
    private static void emptyValue(IDataModel model) {
        // Clears the three fields filled from the confirmation bill. redreason is not reset.
        model.setValue("originalissuetime", null);
        model.setValue("blueinvoiceno", null);
        model.setValue("blueinvoicetype", null);
    }

    /**
     * 校验数电蓝票代码与蓝票号码是否合法
     */
    public static void checkBillRedConfirmBillDO(DynamicObject bill) {
        // Applies only to all-electronic or iselepaper bills with billproperties "-1"; every other
        // bill returns at once.
        boolean isEle = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
        if (!isEle) {
            return;
        }
        String billProperties = bill.getString("billproperties");
        if (!"-1".equals(billProperties)) {
            return;
        }
        String originalInvoiceNo = bill.getString("blueinvoiceno");
        String originalInvoiceCode = bill.getString("blueinvoicecode");
        // A blank code passes both checks. A filled code must match the invoice-code pattern, and
        // the number must then match the classic number pattern; the first failure throws.
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceCode(originalInvoiceCode)) {
            throw new KDBizException(ResManager.loadKDString("待冲蓝票代码格式错误", "OriginalBillFormEditUtil_26", "imc-sim-service"));
        }
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceNo(originalInvoiceNo)) {
            throw new KDBizException(ResManager.loadKDString("待冲蓝票号码格式错误", "OriginalBillFormEditUtil_27", "imc-sim-service"));
        }

    }

}
