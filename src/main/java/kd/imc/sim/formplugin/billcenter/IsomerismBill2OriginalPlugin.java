/*
 * Customizes the conversion of bill-center data into original bills for the hotel workbench.
 * Before rows are built, it limits the source details to invoiceable rows that are not fully
 * pushed and still have an unpushed amount. After conversion, every target bill gets the invoice
 * type, device, account and buyer fields from the one group passed in the bills variable, and its
 * seller name and tax number come from the bill's own organization.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelProcessDTO;

/**
 * 酒店工作台默认转换规则（账单中心 sim_isomerism_bill_data 下推开票申请单 sim_original_bill）的转换插件：
 * 自定义参数 bills 为页面的一个分组，只取可开票、未下推完的明细（下推的已是分组的账单），发票类型、设备、账号、购方取自分组，销方取自组织
 */
public class IsomerismBill2OriginalPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // Three conditions apply together: the invoiceable switch must be on, the row push status
        // must differ from "1", and the unpushed amount must be above zero.
        e.getCustQFilters().add(new QFilter("sim_isomerism_item_data.invoicable_switch", "=", "1")
                .and("sim_isomerism_item_data.rowpushstatus", "!=", "1")
                .and("sim_isomerism_item_data.unpushamount", ">", BigDecimal.ZERO));
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // The group is parsed once, and the same values are written to every target bill produced
        // by this conversion.
        BillCenterHotelProcessDTO bills = getBills();
        for (ExtendedDataEntity dataEntity : e.getTargetExtDataEntitySet().FindByEntityKey("sim_original_bill")) {
            DynamicObject bill = dataEntity.getDataEntity();
            bill.set("invoicetype", bills.getInvoicetype());
            bill.set("jqbh", bills.getJqbh());
            bill.set("terminalno", bills.getTerminalno());
            bill.set("account", bills.getAccount());
            bill.set("buyername", bills.getBuyername());
            bill.set("buyertaxno", bills.getBuyertaxno());
            bill.set("buyeraddr", bills.getBuyeraddr());
            bill.set("buyerbank", bills.getBuyerbank());
            bill.set("buyeremail", bills.getBuyeremail());
            bill.set("buyerphone", bills.getBuyerphone());
            bill.set("buyerproperty", bills.getBuyerproperty());
            // Seller data is looked up per bill from that bill's orgid, so bills from different
            // organizations can get different sellers.
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
            bill.set("salername", saleInfo.getSaleName());
            bill.set("salertaxno", saleInfo.getSaleTaxNo());
        }
    }

    private BillCenterHotelProcessDTO getBills() {
        // The bills variable is a JSON string set by the caller of the conversion and is parsed
        // again on every call.
        return JSONObject.parseObject(getOption().getVariableValue("bills"), BillCenterHotelProcessDTO.class);
    }
}
