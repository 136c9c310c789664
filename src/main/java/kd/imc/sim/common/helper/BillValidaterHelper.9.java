package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.service.InvoiceCheckService;

public class BillValidaterHelper {

    // 明细行规格、单位
    private static void checkSpecificationAndUnit(BillVo bill, BillDetailVo detail, int lineNum, DynamicObject item) {
        String invoiceType = bill.getInvoiceType();
        if (StringUtils.isNotBlank(detail.getSpecification())) {
            if (!GBKUtils.checkValidGbk(detail.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_111", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getSpecification()));
            }
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电
                if (String.valueOf(detail.getSpecification()).length() > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(item.getString("fieldtolong"))) {
                    detail.setSpecification(detail.getSpecification().substring(0, 39));
                } else if (String.valueOf(detail.getSpecification()).length() > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(item.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                            "BillValidaterHelper_112", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getSpecification(), 40));
                }
            } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(item.getString("fieldtolong"))) {
                detail.setSpecification(GBKUtils.cutGBKString(detail.getSpecification(), 40));
            } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()
                .equals(item.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                        "BillValidaterHelper_112", "imc-sim-service"),
                    bill.getBillNo(), lineNum, detail.getSpecification(), 40));
            }
        }

        if (StringUtils.isNotBlank(detail.getUnits())) {
            if (!GBKUtils.checkValidGbk(detail.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_113", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getUnits()));
            }
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电
                if (detail.getUnits().length() > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(item.getString("fieldtolong"))) {
                    detail.setUnits(detail.getUnits().substring(0, 21));
                } else if (detail.getUnits().length() > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(item.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字符数[%4$s]",
                            "BillValidaterHelper_114", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getUnits(), 22));
                }
            } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(item.getString("fieldtolong"))) {
                detail.setUnits(GBKUtils.cutGBKString(detail.getUnits(), 22));
            } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(item.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字节数[%4$s]",
                        "BillValidaterHelper_115", "imc-sim-service"),
                    bill.getBillNo(), lineNum, detail.getUnits(), 22));
            }
        }
    }

    /**
     * 车辆明细行校验
     */
    private static void checkVehicleItem(BillVo bill, BillDetailVo detail, int lineNum) {
        String specialType = bill.getSpecialType();
        String invoiceType = bill.getInvoiceType();
        String lineProperty = String.valueOf(detail.getLineProperty());
        String num = detail.getQuantity();
        String price = detail.getPrice();
        String unit = detail.getUnits();
        try {
            InvoiceCheckService.checkVehicleItem(specialType, invoiceType, lineProperty, lineNum, num, price, unit);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), e.getMessage());
        }

    }

    /**
     * 单据规格、单位、行备注校验方法
     */
    public static void checkSpecificationAndUnitAndRemark(BillVo bill, int lineNum, DynamicObject issueInvSetting, BillDetailVo detail) {
        String invoiceType = bill.getInvoiceType();
        if (StringUtils.isNotBlank(detail.getSpecification())) {
            if (!GBKUtils.checkValidGbk(detail.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_111", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getSpecification()));
            }
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电
                if (detail.getSpecification().length() > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detail.setSpecification(detail.getSpecification().substring(0, 39));
                } else if (detail.getSpecification().length() > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字符数[%4$s]",
                            "BillValidaterHelper_116", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getSpecification(), 40));
                }
            } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(issueInvSetting.getString("fieldtolong"))) {
                detail.setSpecification(GBKUtils.cutGBKString(detail.getSpecification(), 40));
            } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                        "BillValidaterHelper_112", "imc-sim-service"),
                    bill.getBillNo(), lineNum, detail.getSpecification(), 40));
            }
        }

        if (StringUtils.isNotBlank(detail.getUnits())) {
            if (!GBKUtils.checkValidGbk(detail.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_113", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getUnits()));
            }
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电
                if (detail.getUnits().length() > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detail.setUnits(detail.getUnits().substring(0, 21));
                } else if (detail.getUnits().length() > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字符数[%4$s]",
                            "BillValidaterHelper_114", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getUnits(), 22));
                }
            } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(issueInvSetting.getString("fieldtolong"))) {
                detail.setUnits(GBKUtils.cutGBKString(detail.getUnits(), 22));
            } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字节数[%4$s]",
                        "BillValidaterHelper_115", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getUnits(), 22));
            }
        }

        // 明细行备注校验
        if (StringUtils.isNotBlank(detail.getLineRemark())) {
            if (!GBKUtils.checkValidGbk(detail.getLineRemark())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_117", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getLineRemark()));
            }
            if (GBKUtils.getGBKLength(detail.getLineRemark()) > 100
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(issueInvSetting.getString("fieldtolong"))) {
                detail.setLineRemark(GBKUtils.cutGBKString(detail.getLineRemark(), 100));
            } else if (GBKUtils.getGBKLength(detail.getLineRemark()) > 100
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]超过最大字节数[%4$s]",
                        "BillValidaterHelper_118", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getLineRemark(), 100));
            }
        }
    }

    private static void checkGoodsName(BillVo bill, BillDetailVo detail, int lineNum) {
        if (StringUtils.isBlank(detail.getGoodsName())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称不能为空",
                    "BillValidaterHelper_119", "imc-sim-service"), bill.getBillNo(), lineNum));
        }

        if (StringUtils.isNotBlank(detail.getGoodsName())) {
            if (!GBKUtils.checkValidGbk(detail.getGoodsName())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_88", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getGoodsName()));
            }
            String tempGoodsName = '*' + detail.getRevenueName() + '*' + detail.getGoodsName();
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType())
                || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                if (detail.getGoodsName() != null && detail.getGoodsName().length() > 100) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字符数[%4$s]",
                            "BillValidaterHelper_139", "imc-sim-service"),
                            bill.getBillNo(), lineNum, detail.getGoodsName(), 100));
                }
            } else {
                if (GBKUtils.getGBKLength(tempGoodsName) > 92) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细简称+商品名称[%3$s]超过最大字节数[%4$s]",
                            "BillValidaterHelper_120", "imc-sim-service"),
                            bill.getBillNo(), lineNum, tempGoodsName, 92));
                }
            }
        } else {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称不能为空",
                    "BillValidaterHelper_119", "imc-sim-service"),
                bill.getBillNo(), lineNum));
        }
    }

    private static String paddingRevenueCode(String code) {
        if (StringUtils.isBlank(code)) {
            return "";
        }
        if (code.length() >= 19) {
            return code;
        }
        return paddingRevenueCode(code + "0");
    }

    private static boolean isCheckAmountDiff001(BillVo vo) {
        if (CallbackHelperUtil.isFromArIssueBill(vo.getSystemSource())) {
            return false;
        }
        String isCheckAmountDiff = ImcConfigUtil.getValue("sim_bill_save_check_amount", vo.getSellerTaxpayerId());
        return StringUtils.isBlank(isCheckAmountDiff);
    }

    private static boolean isCheckTaxDiff006(BillVo vo) {
        String isChecksTaxDiff = ImcConfigUtil.getValue("sim_bill_save_check_tax", vo.getSellerTaxpayerId());
        return StringUtils.isNotEmpty(isChecksTaxDiff) && "1".equals(isChecksTaxDiff);
    }
}
