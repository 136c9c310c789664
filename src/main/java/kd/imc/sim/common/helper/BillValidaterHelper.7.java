package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.BillMatchHelper;

public class BillValidaterHelper {
    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    /**
     * 按销方税号取开票配置，匹配销方地址电话及银行账号
     * @param bill 单据实体
     */
    public static void setSaleInfo(DynamicObject bill) {
        Set<String> taxNoSet = new HashSet<>(1);
        taxNoSet.add(bill.getString("salertaxno"));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
        List<DynamicObject> settings = settingByTaxNo.getOrDefault(bill.getString("salertaxno"), new ArrayList<>(1));
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
    }

    /**
     * 从商品信息中取税收分类编码、优惠政策及规格型号填入明细
     */
    private static void setDetailGoods(BillDetailVo detailGoods, DynamicObject goods) {
        // 税收分类编码
        if (null != goods.get("taxcode.number")) {
            detailGoods.setRevenueCode(goods.getString("taxcode.number"));
        }

        //优惠政策标志
        if (null != goods.get("privilegeflag")) {
            detailGoods.setPrivilegeFlag(goods.getInt("privilegeflag"));
        }

        // 优惠政策类型
        if (null != goods.get("privilegetype")) {
            detailGoods.setPrivilegeContent(goods.getString("privilegetype"));
        }

        //规格型号
        if (null != goods.get("specifications")) {
            detailGoods.setSpecification(goods.getString("specifications"));
        }
    }


    /**
     * 开具页面、外部接口，校验明细
     * 根据规则推测明细特殊字段
     *
     * @param bill 单据
     * @param detail 明细
     * @param detailIdx 明细序号
     * @param index 明细行号
     * @param validType 校验类型
     * @param issueInvSetting 开票配置
     * @return 校验结果
     */
    public static ApiResult validBillDetail(BillVo bill, BillDetailVo detail, int detailIdx, int index, ValidTypeEnum validType, DynamicObject issueInvSetting) {

        try {
            if (detail == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细不能为空", "BillValidaterHelper_78", "imc-sim-service"), bill.getBillNo(), index));
            }
            if (detail.getLineProperty() == 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行性质不支持", "BillValidaterHelper_79", "imc-sim-service"), bill.getBillNo(), index));
            }
            if (StringUtils.isNotBlank(detail.getBillSourceId())
                    && (detail.getBillSourceId().length() > 50 || !detail.getBillSourceId().matches("^[0-9a-zA-Z_\\-]+$"))) {
                if (detail.getBillSourceId().length() > 50) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细编号超过最大长度[%3$s]", "BillValidaterHelper_80", "imc-sim-service"), bill.getBillNo(), index, 50));
                }

                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细编号传入不合法，只能包含数字、字符及下划线", "BillValidaterHelper_81", "imc-sim-service"), bill.getBillNo(), index));
            }
            if (StringUtils.isNotBlank(detail.getLineRemark())
                    && (!GBKUtils.checkValidGbk(detail.getLineRemark()) || GBKUtils.getGBKLength(detail.getLineRemark()) > 200)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]包含非GBK编码或超过最大字节长度[%4$s]", "BillValidaterHelper_82",
                                "imc-sim-service"), bill.getBillNo(), index, detail.getLineRemark(), 200));
            }

            checkGoodsName(bill, detail, index);
            checkSpecificationAndUnit(bill, detail, index, issueInvSetting);

            checkVehicleItem(bill, detail, detailIdx);
            checkTaxRate(bill, detail, index);
            checkPrivilegeFlag(bill, detail, index);

            if (validType == ValidTypeEnum.BILL) {
                if (!MathUtils.isNullOrZero(detail.getAmount())) {
                    detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getTaxAmount())) {
                    detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getDiscountAmount())) {
                    detail.setDiscountAmount(detail.getDiscountAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }

            }

            if (detail.getLineProperty() == 1) {
                try {
                    checkDiscountRow(bill, detail, detailIdx, index, validType);
                } catch (KDBizException e) {
                    LOGGER.error(e.getMessage(), e);
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                }
                BillPushSetValueHelper.clearAndFillDiscountData(bill, detail, detailIdx);
            }
            checkAmountPriceQuanlity(bill, detail, index);

            if (validType == ValidTypeEnum.BILL) {
                if ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                        || (StringUtils.isNotBlank(detail.getDiscountRate()) && !"0E-10".equals(detail.getDiscountRate())
                                && !"0".equals(detail.getDiscountRate()))) {
                    if ((null == detail.getDiscountAmount() || detail.getDiscountAmount().compareTo(BigDecimal.ZERO) == 0)
                            && !"0E-10".equals(detail.getDiscountRate()) && !"0".equals(detail.getDiscountRate())) {
                        if (!RegexUtil.isFloatLargeZero(detail.getDiscountRate().replaceAll("%", ""))) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细折扣率[%3$s]不合法", "BillValidaterHelper_83",
                                        "imc-sim-service"), bill.getBillNo(), index, detail.getDiscountRate()));
                        }
                        BigDecimal discountAmount;
                        if (detail.getDiscountRate().contains("%") || RegexUtil.isInteger(detail.getDiscountRate())) {
                            discountAmount =
                                    detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate().replaceAll("%", ""))).divide(
                                            new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            discountAmount = detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate())).setScale(2,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                        detail.setDiscountRate("");
                        detail.setDiscountAmount(discountAmount);
                    }
                    if (detail.getAmount().compareTo(detail.getDiscountAmount().abs()) < 0) {
                        if (MathUtils.isZero(detail.getAmount())) {
                            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额为0时，不能填写折扣", "BillValidaterHelper_84", "imc-sim-service"),
                                            bill.getBillNo(), index));
                        }
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细折扣金额大于商品金额", "BillValidaterHelper_85", "imc-sim-service"),
                                        bill.getBillNo(), index));
                    }
                }
            }

            if (StringUtils.isNotBlank(detail.getRevenueCode())) {
                if (detail.getRevenueCode().length() <= 19) {
                    detail.setRevenueCode(paddingRevenueCode(detail.getRevenueCode()));
                }
                //设置分类名称
                DynamicObject revenueCode = TaxClassCodeCheckHelper.geTaxCode(detail.getRevenueCode());
                if (null == revenueCode) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细分类编码[%3$s]不正确", "BillValidaterHelper_86", "imc-sim-service"),
                                    bill.getBillNo(), index, detail.getRevenueCode()));
                }
                detail.setRevenueName(revenueCode.getString("simplename"));
                detail.setTaxCodeId(DynamicObjectUtil.getDynamicObjectLongValue(revenueCode));
            } else if (validType == ValidTypeEnum.INVOICE) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细分类编码未传入或不正确", "BillValidaterHelper_87", "imc-sim-service"),
                                bill.getBillNo(), index));
            }

            // 商品名称
            if (validType == ValidTypeEnum.INVOICE || bill.getIncludeTaxFlag() == 1) {
                if (!GBKUtils.checkValidGbk("*" + detail.getRevenueName() + "*" + detail.getGoodsName())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]包含非GBK编码字符", "BillValidaterHelper_88",
                                "imc-sim-service"), bill.getBillNo(), index, "*" + detail.getRevenueName() + "*" + detail.getGoodsName()));
                }
                String gName = "*" + detail.getRevenueName() + "*" + detail.getGoodsName();
                if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType()) || InvoiceType.ALL_E_NORMAL.getTypeCode()
                        .equals(bill.getInvoiceType())){
                    if (detail.getGoodsName() != null && detail.getGoodsName().length() > 100 ){
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字符数[%4$s]",
                                                "BillValidaterHelper_139",
                                                "imc-sim-service"),
                                        bill.getBillNo(), index, gName, 100));
                    }
                } else if (GBKUtils.getGBKLength(gName) > 92
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detail.setGoodsName(GBKUtils.cutGBKString(gName, 92));
                } else if (GBKUtils.getGBKLength(gName) > 92
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字节数[%4$s]", "BillValidaterHelper_89",
                                    "imc-sim-service"), bill.getBillNo(), index, gName, 92));
                }
            }

            if (TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) && !"KINGDEE_FI".equals(bill.getSystemSource()) && (index > 2
                    || (index == 2 && detail.getLineProperty() != 1))) {

                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]差额发票明细只能有一行", "BillValidaterHelper_90", "imc-sim-service"), bill.getBillNo()));
            }

            if (detail.getLineProperty() != 1 && detail.getLineProperty() != 2) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行性质不合法[1-折扣行，2-正常商品行]",
                                "BillValidaterHelper_91", "imc-sim-service"), bill.getBillNo(), index));
            }

            // 折扣行不能为首行，且其上一行须为正常商品行
            if (bill.isNormalRowCheck() && validType == ValidTypeEnum.INVOICE && detail.getLineProperty() == 1) {
                if (index <= 1) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%s]首行明细不能为折扣行",
                                    "BillValidaterHelper_92", "imc-sim-service"), bill.getBillNo()));
                }
                if (bill.getBillDetail().get(index - 2).getLineProperty() != 2) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%s]为折扣行对应的被折扣行行性质不正确",
                                    "BillValidaterHelper_93", "imc-sim-service"), bill.getBillNo()));
                }
            }

            if (validType == ValidTypeEnum.BILL) {
                detail.setOriUnitPrice(detail.getPrice());
                if (bill.getIncludeTaxFlag() == 1) {
                    BillPushSetValueHelper.setDetailHS(bill, detail, index);
                } else {
                    BillPushSetValueHelper.setDetailBHS(bill, detail, index);
                }
            } else {
                if (null == detail.getTaxAmount()) {
                    detail.setTaxAmount(BigDecimal.ZERO);
                }
                if (detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()).setScale(2, RoundingMode.HALF_UP).compareTo(detail.getAmount()) != 0
                ) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额+税额与价税合计不一致", "BillValidaterHelper_94",
                                    "imc-sim-service"), bill.getBillNo(), index));
                }
            }

            if (bill.getBillProperty() == -1 && ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                    || detail.getLineProperty() == 0 || detail.getLineProperty() == 1)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]为负数单据，不允许有折扣行", "BillValidaterHelper_95", "imc-sim-service"), bill.getBillNo()));
            }
            detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            detail.setIncludeTaxAmount(detail.getIncludeTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            checkZSFS(bill, detail, index);
            checkcoalTypeCode(bill, detail, index);
            if (bill.getIncludeTaxFlag() == 1) {
                BillPushSetValueHelper.setRemainAmount(detail, detail.getIncludeTaxAmount());
            } else {
                BillPushSetValueHelper.setRemainAmount(detail, detail.getAmount());
            }
        } catch (MsgException msgException) {
            LOGGER.error(msgException.getErrorMsg(), msgException);
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        }
        return ResponseVo.success("");
    }

}
