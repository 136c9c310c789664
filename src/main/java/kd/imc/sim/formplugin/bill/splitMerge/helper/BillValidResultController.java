/*
 * Decides what happens when a bill is pushed again with a bill number and org already stored as an
 * original bill. The handler validates the account, the buyer, the invoice type and the remark
 * length. If a stored record exists, it then rejects the push or deletes the stored record,
 * caching its pk. It can also update the stored record's buyer and detail fields, or resend its
 * pending and failed invoices to the message queue. After a delete, setOldPk reads the cached pk
 * and gives the stored bill its old id back, then removes the cache entry.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.CheckBillService;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.collections.CollectionUtils;

public class BillValidResultController {

    public static final String SIM_REPEAT_PUSH_BILL_ID = "sim_repeat_push_bill_id";

    /**
     * Relations are matched by source bill id. An empty array means no invoice has been generated
     * from this bill yet.
     */
    public static DynamicObject[] loadRelationByBill(DynamicObject bill) {
        QFilter filter = new QFilter("sbillid", "=", bill.getPkValue());
        return BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,tbillid", filter.toArray());
    }


    /**
     * 单据校验
     *
     * @param bill
     * @return
     */
    public static ApiResult handleValidResult(BillVo bill) {
        // The same billno-plus-orgid filter is reused later to delete the stored bill, so the
        // delete hits exactly the record loaded here.
        QFilter qFilter = new QFilter("billno", "=", bill.getBillNo());
        qFilter.and("orgid", "=", bill.getOrgId());
        DynamicObject billDB = BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill",true), qFilter.toArray());
        // Runs before the existence check, so new pushes are also checked. For invoice types that
        // are neither fully electronic nor electronic-paper, the supplied account is dropped
        // instead.
        if (StringUtils.isNotBlank(bill.getAccount())) {
            if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper())) {
                String specialType = bill.getSpecialType();
                String taxNo = bill.getSellerTaxpayerId();
                // For purchase special types and E16, the account is checked against the buyer's
                // tax number rather than the seller's.
                if (TaxUtils.isPurchaseInvoice(specialType) || "E16".equals(specialType)) {
                    taxNo = bill.getBuyerTaxpayerId();
                }
                //验证全电开票账号
                String errorMsg = AllEleAuthHelper.checkIssueAccount(taxNo, bill.getAccount());
                if (StringUtils.isNotBlank(errorMsg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), errorMsg);
                }
            } else {
                bill.setAccount(null);
            }
        }


        // No stored bill means a first push: nothing further is checked here and success carries
        // an empty string.
        if (null == billDB) {
            return ApiResult.success("");
        }

        //重复推单
        if ("2".equals(billDB.getString("validstate"))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]已存在", "BillValidResultController_0", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }

        // 取发票抬头设置
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(bill.getOrgId());
        // 是否开启开票方抬头映射
        boolean isOpenTitleMapping = invTitleSetting != null && invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
        // The helpers work on lists, so the single bill is wrapped; any changes they make land on
        // the bill object itself.
        List<BillVo> billVos = Collections.singletonList(bill);
        InvTitleMatchHelper.setAsstactInfo(billVos, isOpenTitleMapping);
        InvTitleMatchHelper.matchInvTitle(billVos, isOpenTitleMapping, invTitleSetting);
        // The validation type comes from the bill's autoInvoice code.
        ApiResult apiResult = BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.getValidTypeByCode(bill.getAutoInvoice()));
        if (!apiResult.getSuccess()) {
            return apiResult;
        }

        try {
            // 校验票种核定
            new CheckBillService(bill).checkInvoiceType(new BillCheckProcessDto(1 == bill.getAutoInvoice()));
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }

        String invoiceType = bill.getInvoiceType();
        // Fully electronic invoices allow 200 characters, and other types allow 230 GBK bytes. For
        // example, a 120-character Chinese remark passes the 200 limit but is 240 bytes, so it
        // fails the 230 limit. String.valueOf turns a null remark into "null", which passes.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            if (String.valueOf(bill.getRemark()).length() > 200) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]发票备注超过发票可开具最大长度[%2$s]字符", "BillValidResultController_1", "imc-sim-service", new Object[0]), bill.getBillNo(), 200));
            }
        } else {
            if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]发票备注超过发票可开具最大长度[%2$s]字节", "BillValidResultController_2", "imc-sim-service", new Object[0]), bill.getBillNo(), 230));
            }
        }

        // Either cache entry means the bill is currently being issued or is open in the workbench.
        // That case returns the withdraw-process error before any state changes.
        String issueCacheKey = CacheHelper.get(DynamicObjectUtil.getDynamicObjectLongValue(billDB.get("orgid")) + "!!!" + billDB.getString("billno"));
        String processCacheKey = CacheHelper.get(billDB.getPkValue() + "workbench");
        if (StringUtils.isNotBlank(issueCacheKey) || StringUtils.isNotBlank(processCacheKey)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_WITHDRAW_PROCESS_NULL);
        }

        // confirmstate "0" is the only branch that can delete the stored bill or update its
        // fields.
        if ("0".equals(billDB.getString("confirmstate"))) {
            //查询关系表
            DynamicObject[] relationObjs = loadRelationByBill(billDB);
            // Without relations, the stored bill is deleted and its pk is cached under the bill
            // number. When the new bill is saved, setOldPk gives it the old id back.
            if (relationObjs.length == 0) {
                //未生成发票，将原单据id移到缓存，在入库时取出覆盖
                Object pkValue = billDB.getPkValue();
                CacheHelper.put(SIM_REPEAT_PUSH_BILL_ID + "_" + bill.getBillNo(), pkValue.toString());
                //删除原始数据
                DeleteServiceHelper.delete("sim_original_bill", qFilter.toArray());
                return ApiResult.success("");
            } else {
                //查询发票关联信息
                DynamicObject[] invObjList = RelationHelper.loadInvoiceByRelation(relationObjs);
                //筛选待开票和开票失败的发票
                List<DynamicObject> invList = checkInvObjList(invObjList);

                //没有待开票或开票失败的发票
                if (CollectionUtils.isEmpty(invList)) {
                    // A non-null result from the phone and email check is a failure, and it stops
                    // the update.
                    ApiResult checkPhoneResult = BillValidaterHelper.checkPhoneAndEmail(bill, ValidTypeEnum.BILL);
                    if (checkPhoneResult != null) {
                        return checkPhoneResult;
                    }

                    // Both updates only change billDB in memory; nothing here saves them, and the
                    // changed object is returned in the success result.
                    updateBill(bill, billDB);
                    updateDetail(bill, billDB);
                    return ApiResult.success(billDB);
                } else {
                    //如果选择自动开票
                    if (1 == bill.getAutoInvoice()) {
                        return pushAutoInvoice(billDB, invList);
                    } else {
                        ImcSaveServiceHelper.update(billDB);
                        return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillValidResultController_3", "imc-sim-service", new Object[0]), null);
                    }
                }

            }
        } else {
            // For a confirmed bill, only an auto-invoice push that still has pending or failed
            // invoices is accepted. Manual pushes, bills without relations and bills with no
            // retryable invoices all get the already-exists failure.
            if (0 == bill.getAutoInvoice()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]已存在", "BillValidResultController_0", "imc-sim-service", new Object[0]), bill.getBillNo()));
            } else {
                DynamicObject[] relationObjs = loadRelationByBill(billDB);
                if (relationObjs.length == 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]已存在", "BillValidResultController_0", "imc-sim-service", new Object[0]), bill.getBillNo()));
                } else {
                    DynamicObject[] invObjList = RelationHelper.loadInvoiceByRelation(relationObjs);
                    List<DynamicObject> invList = checkInvObjList(invObjList);
                    if (CollectionUtils.isEmpty(invList)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]已存在", "BillValidResultController_0", "imc-sim-service", new Object[0]), bill.getBillNo()));

                    } else {
                        return pushAutoInvoice(billDB, invList);
                    }
                }
            }
        }

    }

    /**
     * 更新单据明细，只更新规格型号，单位，备注
     *
     * @param bill
     * @param billDB
     */
    private static void updateDetail(BillVo bill, DynamicObject billDB) {
        // Details are keyed by billsourceid, and the first one wins when ids repeat. Incoming
        // lines with a blank or unknown source id are skipped.
        DynamicObjectCollection dynamicObjectCollection = billDB.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, DynamicObject> detailMap = dynamicObjectCollection.stream().collect(Collectors.toMap(k -> k.getString("billsourceid"), v -> v, (v1, v2) -> v1));
        List<BillDetailVo> billDetail = bill.getBillDetail();
        for (int i = 0; i < billDetail.size(); i++) {
            BillDetailVo detailVo = billDetail.get(i);
            if (StringUtils.isNotBlank(detailVo.getBillSourceId())) {
                DynamicObject detail = detailMap.get(detailVo.getBillSourceId());
                if (null != detail) {
                    // The issue setting is loaded once for each matched line. Validation runs with
                    // the line index before the unit, specification and remark are copied over.
                    DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId());
                    BillValidaterHelper.checkSpecificationAndUnitAndRemark(bill, i, issueInvSetting, detailVo);
                    detail.set("unit", detailVo.getUnits());
                    detail.set("specification", detailVo.getSpecification());
                    detail.set("remark", detailVo.getLineRemark());
                }
            }
        }
    }


    /**
     * 更新单据，只更新购方信息等允许更新的信息
     *
     * @param bill
     * @param billDB
     */
    private static void updateBill(BillVo bill, DynamicObject billDB) {
        // Only buyer contact, bank, address, tax number, invoice type and remark fields are
        // overwritten; the caller decides whether to save.
        billDB.set("buyername", bill.getBuyerName());
        billDB.set("buyeremail", bill.getBuyerRecipientMail());
        billDB.set("buyerphone", bill.getBuyerRecipientPhone());
        billDB.set("buyerbank", bill.getBuyerBankAndAccount());
        billDB.set("buyeraddr", bill.getBuyerAddressAndTel());
        billDB.set("billremark", bill.getNote());
        billDB.set("buyertaxno", bill.getBuyerTaxpayerId());
        billDB.set("invoicetype", bill.getInvoiceType());
        billDB.set("invoiceremark", bill.getRemark());
    }

    /**
     * 自动开票直接推到mq
     *
     * @param billDB
     * @param invList
     * @return
     */
    private static ApiResult pushAutoInvoice(DynamicObject billDB, List<DynamicObject> invList) {
        // All invoices are sent before confirmstate becomes "2" and the bill is saved. A later
        // repeat push then takes the confirmed-bill branch.
        IssueInvoiceMqHelper.submitInvoice2MQ(invList.toArray(new DynamicObject[0]));
        billDB.set("confirmstate", "2");
        SaveServiceHelper.update(billDB);
        return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillValidResultController_3", "imc-sim-service", new Object[0]), null);
    }

    /**
     * 保留待开票、开票失败的发票
     *
     * @param invObjList
     * @return
     */
    private static List<DynamicObject> checkInvObjList(DynamicObject[] invObjList) {
        // Keeps only invoices whose issue status is none or failed, in their original order; an
        // empty input gives an empty list.
        List<DynamicObject> invoiceList = new ArrayList<>(8);
        for (DynamicObject invoiceDynamicObject : invObjList) {
            if (IssueStatusEnum.none.getCode().equals(invoiceDynamicObject.getString("issuestatus"))
                    || IssueStatusEnum.failed.getCode().equals(invoiceDynamicObject.getString("issuestatus"))) {
                invoiceList.add(invoiceDynamicObject);
            }
        }
        return invoiceList;
    }

    public static void setOldPk(DynamicObject dynamicBill) {
        String billNO = dynamicBill.getString("billno");
        // The key is the same prefix-plus-bill-number key written when a stored bill is deleted
        // for a repeat push.
        String oldPk = CacheHelper.get(SIM_REPEAT_PUSH_BILL_ID + "_" + billNO);
        //命中缓存，设置id为原始pk，做重复推单回退功能
        if (StringUtils.isNotBlank(oldPk)) {
            // The cached value came from the pk's toString, so it parses back to the old id.
            // Removing the entry makes the restore happen only once per delete.
            dynamicBill.set("id", Long.parseLong(oldPk));
            CacheHelper.remove(SIM_REPEAT_PUSH_BILL_ID + "_" + billNO);
        }
    }

}
