/*
 * Accepts a batch of pushed invoicing application bills and processes them one at a time, keeping
 * a result for each bill instead of stopping at the first failure. doCustomService parses the data
 * array into BillVo objects and calls push for each one, turning message and business exceptions
 * into failed results. push lets the duplicate handler update an existing bill first; otherwise it
 * runs the checks, maps the buyer title and goods, saves a new bill and may issue it. The set of
 * bill numbers seen so far is shared across iterations.
 */
package kd.imc.sim.openapi.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * 开票申请单推送（开放接口，imc-sim-webapi）：外部系统推送开票申请单，请求 {data: [单据]}，单据的键为 {@link BillVo} 的字段名
 * （与开票申请单 sim_original_bill 的字段标识一致，明细为 sim_original_bill_item）。
 * 逐张单据：重复推单处理（BillValidResultController），校验（BillValidaterHelper），购方抬头映射（InvTitleMatchHelper），
 * 商品映射（OriginalBillHelper.setGoodsInfoMapping）后保存；autoInvoice 为 1 的单据经开票队列开具。
 * 返回每张单据的结果 {billNo, success, errorCode, message}，全部成功时成功
 */
public class BillPushServiceImpl implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The data node is serialised again and parsed into BillVo with non-public fields filled
        // and smart field-name matching off, so keys must equal field names exactly.
        List<BillVo> bills = JSON.parseObject(JSON.toJSONString(params.get("data")), new TypeReference<List<BillVo>>() {
        }.getType(), Feature.SupportNonPublicField, Feature.DisableFieldSmartMatch);
        // Holds the numbers of bills earlier in this request, handed to the common check for each
        // later bill.
        Set<String> billNos = new HashSet<>(bills.size());
        List<Map<String, Object>> results = new ArrayList<>(bills.size());
        boolean success = true;
        for (BillVo bill : bills) {
            ApiResult result;
            // Only MsgException and KDBizException become failures for a single bill; any other
            // exception ends the whole request.
            try {
                result = push(bill, billNos);
            } catch (MsgException e) {
                result = ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
            } catch (KDBizException e) {
                result = ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), e.getMessage());
            }
            // The number is recorded whether the bill succeeded or failed, so a later bill with
            // the same number is checked against it.
            billNos.add(bill.getBillNo());
            // One failed bill makes the whole response a failure, but every bill is still
            // processed; with three bills and the second failing, the response fails and its data
            // lists all three results.
            success = success && result.getSuccess();
            Map<String, Object> billResult = new LinkedHashMap<>(4);
            billResult.put("billNo", bill.getBillNo());
            billResult.put("success", result.getSuccess());
            billResult.put("errorCode", result.getErrorCode());
            billResult.put("message", result.getMessage());
            results.add(billResult);
        }
        if (success) {
            return ResponseVo.success(ApiErrCodeEnum.OK.getMsg(), results);
        }
        // The failure response carries the per-bill list as data, so callers can see which bills
        // failed.
        ApiResult fail = ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR);
        fail.setData(results);
        return fail;
    }

    /**
     * Builds the result for one bill; exceptions from the helpers propagate to the caller. The
     * order is duplicate handling, validation, title mapping, goods mapping, then save and
     * optional issue.
     */
    private static ApiResult push(BillVo bill, Set<String> billNos) {
        // 重复推单：已有单据时更新或直接开票
        ApiResult result = BillValidResultController.handleValidResult(bill);
        // A failed duplicate check, or a success that carries no data, ends here with that result
        // unchanged.
        if (!result.getSuccess() || result.getData() == null) {
            return result;
        }
        // A DynamicObject as data means an existing bill was prepared for update; it is updated
        // and counts as done, with no validation and no new save.
        if (result.getData() instanceof DynamicObject) {
            ImcSaveServiceHelper.update((DynamicObject) result.getData());
            return ResponseVo.success(ApiErrCodeEnum.OK.getMsg(), null);
        }
        // The four checks run in order, each only while the previous one succeeded, so the first
        // failure is returned; the process dto is told whether autoInvoice equals 1.
        result = BillValidaterHelper.validBillCommon(bill, billNos, ValidTypeEnum.BILL, true, new BillCheckProcessDto(1 == bill.getAutoInvoice()));
        if (result.getSuccess()) {
            result = BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.BILL);
        }
        if (result.getSuccess()) {
            result = BillValidaterHelper.validBillSeller(bill, null, null, ValidTypeEnum.BILL);
        }
        if (result.getSuccess()) {
            result = BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL);
        }
        if (!result.getSuccess()) {
            return result;
        }
        // Called for its effect on the bill; nothing is read back from it here.
        BillValidaterHelper.validSpecialType(bill);
        // 购方抬头映射
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(bill.getOrgId());
        // Title mapping for pushed bills is on only when the organisation has a title setting
        // whose bill-push mapping flag is true.
        boolean isOpenTitleMapping = invTitleSetting != null && invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
        // The title helpers take lists, so the single bill is wrapped in a one-element list.
        List<BillVo> billVos = Collections.singletonList(bill);
        InvTitleMatchHelper.setAsstactInfo(billVos, isOpenTitleMapping);
        InvTitleMatchHelper.matchInvTitle(billVos, isOpenTitleMapping, invTitleSetting);

        // Copies the validated BillVo into a new sim_original_bill object; the status fields are
        // then forced, replacing any pushed values.
        DynamicObject billObj = DynamicObjectUtil.bean2DynamicObject(bill, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
        // 推送的单据：未开票、有效的原始单据（来源类型 A）
        billObj.set("confirmstate", "0");
        billObj.set("validstate", "0");
        billObj.set("billsourcetype", "A");
        // 商品映射
        Map<String, Object> mapping = OriginalBillHelper.setGoodsInfoMapping(Collections.singletonList(billObj), bill.getPushMatchRules());
        // The goods mapping returns its bills under data; the only entry is copied back onto
        // billObj, so the fields it sets overwrite the earlier copy.
        DynamicObjectUtil.bean2DynamicObject(((List<?>) mapping.get("data")).get(0), billObj);
        // These steps run after goods mapping and before the save, so they see the mapped values.
        BillValidaterHelper.dealCheckVessalVehicheMethod(billObj);
        BillValidaterHelper.dealSetPeriodDateMethod(billObj);
        BillValidResultController.setOldPk(billObj);
        ImcSaveServiceHelper.save(billObj);
        // With autoInvoice 1 the saved bill is issued at once on the organisation's default
        // device, using the terminal and account stored on the bill.
        if (1 == bill.getAutoInvoice()) {
            Map<String, Object> issueResult = IssueInvoiceControlHelper.issueInvoice(new DynamicObject[]{billObj}, EquipmentUtil.getDefaultDevNoByOrg(bill.getOrgId()),
                    billObj.getString("terminalno"), billObj.getString("account"), 1, false, false);
            // The first entry in failedInfo fails the push with its message; by this point the
            // bill has already been saved.
            Map<?, ?> failedInfo = (Map<?, ?>) issueResult.get("failedInfo");
            if (!failedInfo.isEmpty()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.valueOf(failedInfo.values().iterator().next()));
            }
        }
        return ResponseVo.success(ApiErrCodeEnum.OK.getMsg(), null);
    }
}
