/*
 * Converts a bill detail's quantity and unit price using the unit conversion rates stored on a
 * goods info record. setUnitConversion scans the record's "bdm_goods_info_item" rows and passes
 * each rate from a matching material row to setInvoiceUintPrice. That method rewrites the detail's
 * quantity, price, remaining quantity and rate in place. If the recomputed amount drifts from the
 * bill amount, the price is back-calculated from the amount, unless a configuration switch turns
 * this off.
 */
package kd.imc.sim.common.helper.goodsinfo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

public class UnitConversionHelp {

	private static final Log LOGGER = LogFactory.getLog(UnitConversionHelp.class);

	/**
	 * 单位转换
	 * @param goodByMaterial
	 * @param billDetail
	 */
	public void setUnitConversion(DynamicObject goodByMaterial, BillDetailVo billDetail) {
		DynamicObjectCollection items = goodByMaterial.getDynamicObjectCollection("bdm_goods_info_item");
		for (DynamicObject item : items) {
			// Only rows whose sourcetype equals the MATERIAL code are considered.
			if (!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(item.getString("sourcetype"))) {
				continue;
			}

			String billUnit = billDetail.getOriUnit();
			String oriGoodsName = billDetail.getOriGoodsName();
			String oriGoodsCode = billDetail.getOriGoodsCode();
			if (StringUtils.isBlank(billUnit) || null == item.getDynamicObject("baseunit")) {
				continue;
			}
			DynamicObject material = item.getDynamicObject("material_no");
			// A row qualifies when its material's name equals the original goods name or its
			// number equals the original goods code; one match is enough.
			if (null == material || (!material.getString("name").equals(oriGoodsName) && !material.getString("number").equals(oriGoodsCode))) {
				continue;
			}
			// The bill's original unit must equal the row's base unit name exactly, since
			// String.equals is case-sensitive.
			if (!billUnit.equals(item.getString("baseunit.name"))) {
				continue;
			}

			Object conversionRateObj = item.get("modelnum_rate");
			// Testing the raw value first lets a row with no rate be skipped instead of being
			// passed on.
			if (conversionRateObj == null) {
				continue;
			}
			BigDecimal conversionRate = item.getBigDecimal("modelnum_rate");
			setInvoiceUintPrice(conversionRate, billDetail);
		}
	}


    /**
     * 设置换算后的数量和单价
     * @param conversionRate
     * @param billDetail
     */
    private void setInvoiceUintPrice(BigDecimal conversionRate, BillDetailVo billDetail) {
        // The detail is left unchanged when the quantity, rate or price is blank.
        if (StringUtils.isBlank(billDetail.getQuantity()) || StringUtils.isBlank(conversionRate) || StringUtils.isBlank(billDetail.getPrice())) {
            return;
        }
        BigDecimal num = new BigDecimal(billDetail.getQuantity());
        BigDecimal unitPrice = new BigDecimal(billDetail.getPrice());
        // When BigDecimalUtil.compareZero holds for the quantity, the method returns and keeps the
        // original values.
        if (BigDecimalUtil.compareZero(num)) {
            return;
        }
        //计算经过单位转换率换算后的数量
        BigDecimal newNum = UnitPriceHelper.getValue(num.multiply(conversionRate), ResManager.loadKDString("经过单位换算率换算后的数量", "UnitConversionHelp_0", "imc-sim-service"));
        //计算单价
        BigDecimal newUnitPrice = UnitPriceHelper.calcPriceOrNum(unitPrice, conversionRate);
        BigDecimal newAmount = newUnitPrice.multiply(newNum);
        // For example, quantity 10 with rate 12 gives 120 before UnitPriceHelper.getValue; the new
        // price times that quantity is then compared with the bill amount.
        BigDecimal abs = BigDecimalUtil.abs(newAmount.subtract(billDetail.getAmount()));
        // 金额差异大于0.01且配置允许时，反算单价
        String conversionConfig = ImcConfigUtil.getValue("calculation_unit_conversion_rate", "calculation_unit_conversion_rate");
        // The comparison is strict, so a difference of exactly 0.01 keeps the converted price.
        if (abs.compareTo(new BigDecimal("0.01")) > 0 && getConversionConfig(conversionConfig)) {
            LOGGER.info("执行反算----");
            newUnitPrice = UnitPriceHelper.calcPriceOrNum(billDetail.getAmount(), newNum);
        }
        // toPlainString keeps the stored strings out of exponent notation, so a value of 1E+2 is
        // written as "100".
        String newNumStr = newNum.toPlainString();
        billDetail.setQuantity(newNumStr);
        billDetail.setPrice(newUnitPrice.toPlainString());
        // Remaining quantity is reset to the converted quantity so both fields stay in the same
        // unit.
        billDetail.setRemainQuantity(newNumStr);
        billDetail.setModelnumrate(conversionRate.toPlainString());
    }

    /**
     * 获取配置的判断标准条件配置
     *
     * @param conversionConfig conversionConfig
     * @return 判断标准条件配置
     */
    private boolean getConversionConfig(String conversionConfig) {
        // A blank setting counts as enabled; otherwise Boolean.parseBoolean applies, so "TRUE"
        // enables it and "yes" or "false" disables it.
        return StringUtils.isBlank(conversionConfig) || Boolean.parseBoolean(conversionConfig);
    }
}
