package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;

public class BillValidaterHelper {

    /**
     * 校验减免税原因
     *
     * @param invoiceDTO
     */

    public static void checkReductionTaxType(BillVo invoiceDTO) {
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            Set<String> stringSet = ImmutableSet.of("01", "02", "03", "04", "05", "51", "52", "53");
            if (!stringSet.contains(invoiceDTO.getReductionTaxType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getMsg());
            }
            if (StringUtils.isNotEmpty(invoiceDTO.getSpecialType()) && !"E06".equals(invoiceDTO.getSpecialType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getMsg());
            }
        }
    }

    public static void validSpecialType(BillVo bill) {
        String specialType = bill.getSpecialType();
        String billNo = bill.getBillNo();
        if ("18".equals(specialType)) {
            // 机动车发票
            List<BillDetailVo> details = bill.getBillDetail();
            String invoiceType = bill.getInvoiceType();
            if (!InvoiceUtils.isSpecialInvoice(invoiceType)) {
                // 不是专票
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票的发票类型必须专票", "BillValidaterHelper_121", "imc-sim-service", new Object[0]), billNo));
            }

            for (BillDetailVo detail : details) {
                int lineProperty = detail.getLineProperty();
                if (1 == lineProperty) {
                    continue;
                }
                // 数量
                String num = detail.getQuantity();
                if (!RegexUtil.isIntegerLargeZero(num)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票数量必须为正整数", "BillValidaterHelper_122", "imc-sim-service", new Object[0]), billNo));
                }

                // 单价
                String price = detail.getPrice();
                if (!RegexUtil.isFloatLargeZero(price)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票单价必须为正数", "BillValidaterHelper_123", "imc-sim-service", new Object[0]), billNo));
                }

                // 单位必须是辆
                String unit = detail.getUnits();
                if (!"辆".equals(unit)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                }
            }
        } else if ("02".equals(specialType)) {
            // 农产品收购发票
            // 发票类型必须为普票,或全电普票
            if (!InvoiceUtils.isNormalInvoice(bill.getInvoiceType()) && !InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                // 不是普票
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s, 农产品收购发票的发票类型必须为普票", "BillValidaterHelper_125", "imc-sim-service", new Object[0]),
                        billNo));
            }

            if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && StringUtils.isEmpty(bill.getCardType())) {
                // 数电票农产品收购发票证件类型必填
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据编号：%s, 数电票农产品收购发票证件类型必填", "BillValidaterHelper_126", "imc-sim-service", new Object[0]), billNo));
            }
        } else if ("E07".equals(specialType)) {
            // 代收车船税
            dealCheckVesselVehicheMethod(bill);
        }
    }

    private static void dealCheckVesselVehicheMethod(BillVo bill) {
        String billNo = bill.getBillNo();
        List<BillDetailVo> details = bill.getBillDetail();
        for (BillDetailVo detail : details) {
            // 单位必须是辆
            String unit = detail.getUnits();
            int lineProperty = detail.getLineProperty();
            if (lineProperty != 1 && !"辆".equals(unit)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
            }
        }
    }

    public static void dealCheckVessalVehicheMethod(DynamicObject originBillDynamicObject) {
        //单据编号
        String billNo = originBillDynamicObject.getString("billno");
        //发票类型
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        //特殊票种类型
        String specialType = originBillDynamicObject.getString("specialtype");

        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        //车船税信息
        DynamicObjectCollection dynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
        if (flag && "E07".equals(specialType) && dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            //开具税控发票时，不能支持代收车船税服务
            String errorMsg = ResManager.loadKDString("开具税控发票时，不能够支持代收车船税服务", "BillValidaterHelper_132", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "E07".equals(specialType)) {
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
                //代收车船税只允许开具数电普票
                String errorMsg = ResManager.loadKDString("代收车船税特殊票种只允许开具数电票（普通发票）", "BillValidaterHelper_131", "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            DynamicObjectCollection itemObjectCollection = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
            for(DynamicObject itemObject : itemObjectCollection){
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                if ("2".equals(rowtype) && !"辆".equals(unit)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                }
            }
            if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
                //代收车船税时，明细分录数据不能为空! 
                throw new KDBizException(String.format(ResManager.loadKDString("特殊票种类型为：代收车船税时，明细分录数据不能为空!", "BillValidaterHelper_134", "imc-sim-service", new Object[0]), billNo));
            }

        }
    }

    public static void dealSetPeriodDateMethod(DynamicObject originBillDynamicObject) {
        //特殊票种类型
        String specialType = originBillDynamicObject.getString("specialtype");
        if ("E07".equals(specialType)) {
            DynamicObjectCollection vesselShipCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
            for (DynamicObject vesselShipItem : vesselShipCollection) {
                Date periodStartDate = vesselShipItem.getDate("periodstartdate");
                Date peroidEndDate = vesselShipItem.getDate("periodenddate");
                if (periodStartDate != null && peroidEndDate != null) {
                    String periodDate = DateUtils.format(periodStartDate, "yyyy-MM") + " " + DateUtils.format(peroidEndDate, "yyyy-MM");
                    vesselShipItem.set("perioddate", periodDate);
                }
            }
        }
    }

    public static void dealCheckVessalShipPeriodMethod(String interfaceCode, String data) {
        //单据推送的
        if (OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(interfaceCode)) {
            JSONArray jsonArray = JSONArray.parseArray(data);
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    dealCheckVessalShipPeriodMethod(jsonObject);
                }
            }
        } else if (OpenApiInterfaceCodeEnum.ALLE_INVOICE_OPEN.getCode().equals(interfaceCode)) {
            //数电开票
            JSONObject jsonObject = JSONObject.parseObject(data);
            dealCheckVessalShipPeriodMethod(jsonObject);
        }
    }

    private static void dealCheckVessalShipPeriodMethod(JSONObject jsonObject) {
        if (jsonObject.containsKey("vehicheVesselShipList")) {
            //车船税信息
            String vehicheVesselShipList = jsonObject.getString("vehicheVesselShipList");
            if (StringUtils.isNotBlank(vehicheVesselShipList)) {
                JSONArray subArray = JSONArray.parseArray(vehicheVesselShipList);
                for (int j = 0; j < subArray.size(); j++) {
                    JSONObject subObject = subArray.getJSONObject(j);
                    //税款所属期起始日期
                    String periodStartDate = subObject.getString("periodStartDate");
                    //税款所属期结束日期
                    String periodEndDate = subObject.getString("periodEndDate");
                    boolean flag1 = InvoiceCheckService.isValidDateFormat(periodStartDate);
                    boolean flag2 = InvoiceCheckService.isValidDateFormat(periodEndDate);
                    if (!flag1 || !flag2) {
                        //税款所属期起止日期的格式必须为:yyyy-MM
                        throw new KDBizException(ResManager.loadKDString("特殊票种类型为：代收车船税时，税款所属期起止日期的格式必须为:yyyy-MM", "BillValidaterHelper_138", "imc-sim-service", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 校验长度
     */
    public static void checkLength(DataEntityPropertyCollection properties, String key, BillVo bill, String val) {
        IDataEntityProperty property = (IDataEntityProperty) properties.get(key);
        if (property instanceof TextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            if (GBKUtils.getGBKLength(val) > maxLenth) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据：%1$s的%2$s超长", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[] {}), bill.getBillNo(), property.getDisplayName().getLocaleValue()));
            }
        }
    }

    /**
     * 校验煤炭种类代码
     */
    private static void checkcoalTypeCode(BillVo bill, BillDetailVo detail, int index) {
        if (EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
            return;
        }
        if (-1 == bill.getBillProperty()) {
            // 红字不校验
            return;
        }

        if (!CoalTypeCodeEnum.coalTypeGoodsCode.contains(detail.getRevenueCode())) {
            // 只校验煤炭类税收分类编码
            return;
        }

        if (StringUtils.isEmpty(detail.getCoalTypeCode())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行煤炭种类代码必填", "BillValidaterHelper_163", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        }
        if (!CoalTypeCodeEnum.coalTypeCodeSet.contains(detail.getCoalTypeCode())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行煤炭种类代码填写有误，正确值为【0100，0201，0202，0203，0204，0300】其中之一", "BillValidaterHelper_164",
                            "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        }
    }

}
