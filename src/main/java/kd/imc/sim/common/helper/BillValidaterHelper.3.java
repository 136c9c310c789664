package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.CheckBillService;
import kd.imc.sim.common.vo.openapi.ResponseVo;

public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    /**
     * 单据公共校验
     *
     * @param bill
     */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum validType, boolean needCheckRed, BillCheckProcessDto process) {
        // 校验单据编号、发票类型、金额及购方属性
        try {
            new CheckBillService(bill).checkBillNO().checkInvoiceType(process).checkTotalAmount().checkBuyerProperty();
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }

        //正红冲处理
        int billProperty = bill.getTotalAmount().compareTo(BigDecimal.ZERO);
        if (billProperty >= 0) {
            bill.setBillProperty(1);
        } else {
            bill.setBillProperty(-1);
        }
        // 处理默认值
        if (bill.getAutoInvoice() != 1) {
            bill.setAutoInvoice(0);
        }
        if (bill.getIncludeTaxFlag() != 1) {
            bill.setIncludeTaxFlag(0);
        }
        if (bill.getPriority() != 1) {
            bill.setPriority(0);
        }

        ApiResult apiResult;
        if (needCheckRed) {
            apiResult = checkRedNormalInfo(bill);
            if (apiResult != null) {
                return apiResult;
            }
        }

        // 校验手机号、邮箱
        apiResult = checkPhoneAndEmail(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }
        // 发票金额和扣除额校验
        apiResult = checkDeduction(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }
        // 校验单据开票日期
        apiResult = checkBillDate(bill);
        if (apiResult != null) {
            return apiResult;
        }

        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u9500\u65b9\u7eb3\u7a0e\u4eba\u8bc6\u522b\u53f7\u672a\u4f20\u5165",
                    "BillValidaterHelper_9", "imc-sim-service"),
                    bill.getBillNo()));
        }

        if (null == bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u660e\u7ec6\u6570\u636e\u672a\u4f20\u5165",
                    "BillValidaterHelper_10", "imc-sim-service"),
                    bill.getBillNo()));
        }
        // 校验编码唯一 (发票接口不需要判断重复单据)
        if (validType == ValidTypeEnum.BILL) {
            // 编号去重校验
            if (null != billNos && billNos.contains(bill.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u91cd\u590d\u63a8\u9001",
                        "BillValidaterHelper_11", "imc-sim-service"),
                        bill.getBillNo()));
            }
            // 查询当前推送的单据编号是否存在
            QFilter qfilter = new QFilter("billno", "=", bill.getBillNo())
                    .and("salertaxno", "=", bill.getSellerTaxpayerId());
            boolean exists = QueryServiceHelper.exists("sim_original_bill",
                    qfilter.toArray());
            if (exists) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5df2\u5b58\u5728",
                        "BillValidaterHelper_12", "imc-sim-service"),
                        bill.getBillNo()));
            }
        } else if(validType == ValidTypeEnum.INVOICE){
            //票面金额校验
            BigDecimal extra = bill.getOriginalIncludeTaxAmount().subtract(bill.getIncludeTaxAmount()).setScale(2, BigDecimal.ROUND_HALF_UP).abs();
            if(extra.compareTo(new BigDecimal("10")) > 0){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u539f\u59cb\u4ef7\u7a0e\u5408\u8ba1\u4e0e\u4ef7\u7a0e\u5408\u8ba1\u76f8\u5dee\u4e0d\u80fd\u8d85\u8fc710",
                        "BillValidaterHelper_13", "imc-sim-service"), bill.getBillNo()));
            }

        }
        // 校验抬头和备注
        apiResult = drawerAndRemarkCheck(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }

        //校验扩展字段是否过长
        apiResult = checkExtNoUseField(bill);
        if (apiResult != null) {
            return apiResult;
        }

        // 减按征税校验
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())){
            if (StringUtils.isEmpty(bill.getReductionTaxType()) && !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), "\u5355\u636e\u7f16\u53f7" + bill.getBillNo() +"\u5f81\u7a0e\u65b9\u5f0f\u4e3a\u51cf\u6309\u5f81\u7a0e-\u6570\u7535\u65f6\uff0c\u51cf\u6309\u5f81\u7a0e\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a");
            }
            if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), "\u5355\u636e\u7f16\u53f7" + bill.getBillNo() +"\u5f81\u7a0e\u65b9\u5f0f\u4e3a\u51cf\u6309\u5f81\u7a0e-\u6570\u7535\u65f6\uff0c\u53d1\u7968\u7c7b\u578b\u9700\u4e3a\u6570\u7535");
            }
        }
        if (StringUtils.isNotEmpty(bill.getReductionTaxType()) && !"3".equals(bill.getTaxationStyle())){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), "\u5355\u636e\u7f16\u53f7" + bill.getBillNo() +"\u51cf\u6309\u5f81\u7a0e\u7c7b\u578b\u4e0d\u4e3a\u7a7a\u65f6\uff0c\u5f81\u7a0e\u65b9\u5f0f\u9700\u586b\u51cf\u6309\u5f81\u7a0e 3");
        }

        return ResponseVo.success("");
    }

    /**
     * 校验扩展字段长度是否过长
     * @param bill
     * @return
     */
    private static ApiResult checkExtNoUseField(BillVo bill) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        DataEntityPropertyCollection properties = entityType.getProperties();
        try {
            //合同
            String key = "contractno";
            String val = bill.getContractNo();
            checkLength(properties, key, bill, val);

            //客户名称
            key = "purchasername";
            val = bill.getPurchaserName();
            checkLength(properties, key, bill, val);

            // 客户联系方式
            key = "purchasercontact";
            val = bill.getPurchaserContact();
            checkLength(properties, key, bill, val);

            key = "purchaserphone";
            val = bill.getPurchaserPhone();
            checkLength(properties, key, bill, val);

            //发票备注
            key = "billremark";
            val = bill.getNote();
            checkLength(properties, key, bill, val);


            return null;
        } catch (KDBizException e) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), e.getMessage());
        }
    }

    public static ApiResult checkRedNormalInfo(BillVo bill){
        if (!InvoiceUtils.isNormalInvoice(bill.getInvoiceType())){
            return null;
        }

        if (-1 == bill.getBillProperty()) {
            // 待冲发票代码
            if (StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
                //校验待冲发票代码
                if (!RegexUtil.isInvoiceCode(bill.getBlueinvoiceCode())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%1$s]\u7684\u5f85\u51b2\u84dd\u7968\u4ee3\u7801[%2$s]\u683c\u5f0f\u4e0d\u6b63\u786e",
                            "BillValidaterHelper_14", "imc-sim-service"),
                            bill.getBillNo(), bill.getBlueinvoiceCode()));
                }
                //校验待冲发票号码
                if (!RegexUtil.isInvoiceNo(bill.getBlueinvoiceNo())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%1$s]\u7684\u5f85\u51b2\u84dd\u7968\u53f7\u7801[%2$s]\u683c\u5f0f\u4e0d\u6b63\u786e",
                            "BillValidaterHelper_15", "imc-sim-service"),
                            bill.getBillNo(), bill.getBlueinvoiceNo()));
                }
                //校验是否存在sim_vatinvoice
                QFilter filter1 = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode())
                        .and("invoiceno", "=", bill.getBlueinvoiceNo())
                        .and("issuestatus", "=", "0")
                        .and("issuetype", "=", "0");
                // 卷票只查卷票，其他发票类型排除专票
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())){
                    filter1.and("invoicetype", "=", InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
                } else {
                    filter1.and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType().toArray());
                }
                DynamicObject[] vatArray = BusinessDataServiceHelper.load("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter[]{filter1});
                if (vatArray.length > 0) {
                    if ("6".equals(vatArray[0].getString("invoicestatus")) || "3".equals(vatArray[0].getString("invoicestatus"))) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u53d1\u7968\u5df2\u7ea2\u51b2\u6216\u5df2\u4f5c\u5e9f",
                                "BillValidaterHelper_16", "imc-sim-service"),
                                bill.getBillNo()));
                    }
                    // 发票冲负取发票表的数据
                    bill.setBlueInvoiceType(vatArray[0].getString("invoicetype"));
                    // 取原蓝字票代码、号码的发票数据，自动填充蓝票开票日期
                    bill.setOriginalIssueTime(new SimpleDateFormat("yyyy-MM-dd").format(vatArray[0].getDate("issuetime")));
                } else {
                    //是否自动寻源
                    if (bill.getAutoInvoice() == 0) {
                        //指定待冲蓝票
                        return checkUnAutoInvoiceNormalRed(bill);
                    } else {
                        //自动寻源，待冲票种与时间必填
                        if (StringUtils.isBlank(bill.getBlueInvoiceType()) || StringUtils.isBlank(bill.getOriginalIssueTime())) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b \u6216 \u5f85\u51b2\u84dd\u7968\u5f00\u7968\u65e5\u671f\u8bf7\u8865\u5145\u5b8c\u6574",
                                    "BillValidaterHelper_17", "imc-sim-service"),
                                    bill.getBillNo()));
                        }
                    }
                }
                // 红冲原因为空或不在标准集时取默认值
                if (StringUtils.isBlank(bill.getRedReason()) || !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
                    bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
                }

                if (!InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType())) {
                    if (!InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b\u53ea\u80fd\u662f\u666e\u7968\u6216\u5377\u7968",
                                "BillValidaterHelper_18", "imc-sim-service"),
                                bill.getBillNo()));
                    }
                }
                // 正数发票的发票类型是卷票时
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                    if (!InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5377\u7968\u7684\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b\u53ea\u80fd\u662f\u5377\u7968",
                                "BillValidaterHelper_19", "imc-sim-service"),
                                bill.getBillNo()));
                    }
                }
            } else {
                if ((StringUtils.isBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) || (StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isBlank(bill.getBlueinvoiceNo()))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u7684\u5f85\u51b2\u84dd\u7968\u4ee3\u7801\u548c\u5f85\u51b2\u84dd\u7968\u53f7\u7801\u9700\u540c\u65f6\u586b\u6216\u8005\u4e0d\u586b",
                            "BillValidaterHelper_20", "imc-sim-service"),
                            bill.getBillNo()));
                }
                //原发票开票时间、原发票类型、蓝字发票冲红原因置空
                bill.setOriginalIssueTime(null);
                bill.setBlueInvoiceType("");
                bill.setRedReason("");
            }
        }
        return null;
    }

    private static ApiResult checkUnAutoInvoiceNormalRed(BillVo bill){
        //红冲原因不在标准集时取默认值
        if (StringUtils.isNotBlank(bill.getRedReason()) && !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
            bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
        }
        //普票
        if(StringUtils.isNotBlank(bill.getBlueInvoiceType())
                && !InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType())
                && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b\u53ea\u80fd\u662f\u666e\u7968\u6216\u5377\u7968",
                            "BillValidaterHelper_18", "imc-sim-service"), bill.getBillNo()));

        }
        //卷票
        if (StringUtils.isNotBlank(bill.getBlueInvoiceType())
                && InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())
                && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5377\u7968\u7684\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b\u53ea\u80fd\u662f\u5377\u7968",
                            "BillValidaterHelper_19", "imc-sim-service"), bill.getBillNo()));
        }
        return null;
    }

}
