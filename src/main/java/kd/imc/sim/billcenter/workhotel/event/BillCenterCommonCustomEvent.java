/*
 * Handles custom events from the hotel invoice workbench page. "common/tip" shows the event
 * argument as a tip, and "init" builds the page's starting data. initData loads the selected
 * source bills and keeps only item rows that can still be invoiced. convertBill turns those bills
 * into maps and sums unpushed amounts per item category and per bill. Machine numbers, merchant
 * accounts and bound terminal numbers are then added to the same map, which is sent to the custom
 * control. The workbench type, selected keys and current organization are written to the page
 * cache for later events.
 */
package kd.imc.sim.billcenter.workhotel.event;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelApplyAmountDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;

public class BillCenterCommonCustomEvent extends AbstractBillWorkbenchCustomEvent {
    private static final Log LOGGER = LogFactory.getLog(BillCenterCommonCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin formPlugin, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();

        // Event names other than these two are ignored.
        switch (event) {
            case ("common/tip"):
                formPlugin.getView().showTipNotification(param);
                break;
            case ("init"):
                initData(formPlugin);
                break;
            default:
                break;
        }
    }

    /**
     * Header and item-entry fields loaded for each bill; initData and convertBill read only these.
     */
    private static final String QUERY_FIELDS = String.join(",",
            "id",
            "org",
            "billno",//原始单据编号
            "invoicable_amount",
            "pushamount",
            "invoicetype",
            "total_amount",
            "sim_isomerism_item_data.seq",
            "sim_isomerism_item_data.itemtype",
            "sim_isomerism_item_data.product_name",
            "sim_isomerism_item_data.product_amount",
            "sim_isomerism_item_data.avg_amount",
            "sim_isomerism_item_data.tax_amount",
            "sim_isomerism_item_data.sub_order_no",
            "sim_isomerism_item_data.unpushamount",
            "sim_isomerism_item_data.unpushtax",
            "sim_isomerism_item_data.unpushnum",
            "sim_isomerism_item_data.product_price",
            "sim_isomerism_item_data.tax_rate",
            "sim_isomerism_item_data.product_unit",
            "sim_isomerism_item_data.specification",
            "sim_isomerism_item_data.tax_code",
            "sim_isomerism_item_data.invoicable_switch",
            "sim_isomerism_item_data.rowpushstatus"
    );

    /**
     * 数据聚合
     */
    private void initData(AbstractFormPlugin formPlugin) {
        try {
            putPageCache(formPlugin, "workbenchtype", "invoiceworkhotel");
            Map<String, Object> map = new HashMap<>(5);
            Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();

            //页面缓存清单数据主键列表
            JSONArray pkValues = (JSONArray) customParams.get("pks");
            putPageCache(formPlugin, "pks", pkValues.toJSONString());

            // The query filter works on entry fields; the removeIf below applies the row
            // conditions again on the loaded entries and adds the positive unpushed amount check.
            QFilter qFilter = new QFilter("id", "in", pkValues)
                    .and("sim_isomerism_item_data.rowpushstatus", "!=", "1")
                    .and("sim_isomerism_item_data.invoicable_switch", "=", "1");
            DynamicObject[] bills = BusinessDataServiceHelper
                    .load("sim_isomerism_bill_data", QUERY_FIELDS, qFilter.toArray());
            for (DynamicObject bill : bills) {
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_isomerism_item_data");
                // Example: a row with invoicable_switch "1", rowpushstatus "0" and unpushamount
                // 0.00 is removed, while the same row with 12.50 is kept.
                items.removeIf(item -> !"1".equals(item.getString("invoicable_switch"))
                        || "1".equals(item.getString("rowpushstatus"))
                        || item.getBigDecimal("unpushamount").compareTo(BigDecimal.ZERO) <= 0);//明细可开票、未下推且未下推金额大于0才保留
            }
            // convertBill runs after the filtering, so category and bill amounts count only the
            // rows that were kept.
            convertBill(map, bills);

            // The organization of the first loaded bill is taken as the current organization for
            // the whole page.
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("org"));

            //更新页面缓存
            putPageCache(formPlugin, "currentOrg", String.valueOf(orgId));
            DynamicObject org = BusinessDataServiceHelper
                    .loadSingle("bdm_org", "epinfo", new QFilter("id", "=", orgId).toArray());

            BillCommonCustomEvent commonCustomEvent = new BillCommonCustomEvent();

            DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObject(orgId);
            //查询系统下全部机器编号
            commonCustomEvent.initJqbh(orgDynamicObject, "", "", map);
            //查询企业下全部商家账号
            commonCustomEvent.initAccount(org.getDynamicObject("epinfo").getString("number"), map);
            //查询企业下全部所有机器编号绑定电子门店
            initTerminalNo(orgDynamicObject, map);
            //lqpt渠道或已配置账号时全部开具全电发票
            boolean lqptChannel = EnterpriseHelper.isLqptChannel(org.getDynamicObject("epinfo").getString("number"));
            Map<String, String> accountMap = (Map<String, String>) map.get("accountMap");
            // Example: a non-lqpt channel with one configured account gives isAllE true, while a
            // missing or empty accountMap gives false.
            map.put("isAllE", lqptChannel || (accountMap != null && !accountMap.isEmpty()));

            updateCustomControl(formPlugin, map, "init");
        } catch (Exception e) {
            LOGGER.error("进入酒店工作台初始化失败", e);
            handleExcepiton(formPlugin, e);
            // On failure the control still receives an "init" update, with no data, after the
            // error has been logged and handled.
            updateCustomControlError(formPlugin, null, "init");
        }
    }

    /**
     * Each machine number is looked up under the organization's tax number. Only equipment whose
     * equipmenttype is "8" has its bound terminals queried, and only non-empty terminal lists are
     * stored, keyed by machine number. When that machine number equals currentJqbh, its first
     * terminal becomes "terminalNo". "terminalNos" is always put, even when empty.
     */
    private void initTerminalNo(DynamicObject orgDynamicObject, Map<String, Object> map) {
        String taxNo = orgDynamicObject.getDynamicObject("epinfo").getString("number");
        Map<String, String> jqbhMap = (Map<String, String>) map.get("jqbhs");
        String currentJqbh = (String) map.get("currentJqbh");
        Map<String, List<String>> terminalNos = new HashMap<>(4);
        Collection<String> jqbhs = jqbhMap.values();
        for (String jqbh : jqbhs) {
            DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(jqbh, taxNo);
            List<String> bindTerminalList = new ArrayList<>(1);
            if ((equipment != null) && ("8".equals(equipment.getString("equipmenttype")))) {
                bindTerminalList = EquipmentUtil.getTerminanMapListByDevNo(jqbh, taxNo);
            }
            if ((bindTerminalList != null) && (bindTerminalList.size() > 0)) {
                terminalNos.put(jqbh, bindTerminalList);
                if (jqbh.equals(currentJqbh)) {
                    map.put("terminalNo", bindTerminalList.get(0));
                }
            }
        }
        map.put("terminalNos", terminalNos);
    }

    private void convertBill(Map<String, Object> map, DynamicObject[] bills) {
        Map<String, BillCenterHotelApplyAmountDTO> applyAmountMap = new HashMap<>(8);
        // Audited and enabled categories are loaded in ascending id order, which is also the order
        // of the applyAmounts list built below.
        DynamicObject[] categorys = BusinessDataServiceHelper.load("sim_bill_center_category", String.join(",", "name", "number"), new QFilter("status", "=", BillStatusEnum.AUDIT_SUCCESS.getCode()).and("enable", "=", "1").toArray(), "id asc");

        // The category whose primary key is 4 is the fallback for rows with no item type; if it
        // was not loaded, an unsaved in-memory category numbered "other" is used instead.
        DynamicObject otherItemType = Arrays.stream(categorys).filter(category -> category.getPkValue().equals(4L)).findFirst().orElse(null);
        if (otherItemType == null) {
            otherItemType = BusinessDataServiceHelper.newDynamicObject("sim_bill_center_category");
            otherItemType.set("name", ResManager.loadKDString("其他服务", "BillCenterCommonCustomEvent_0", "imc-sim-service", new Object[0]));
            otherItemType.set("number", "other");
        }
        List<Map<String, Object>> billList = new ArrayList<>(bills.length);
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            Map<String, Object> billMap = DynamicObjectUtil.dynamicObjectToMap(bill, true);
            billMap.remove("org_id");
            billMap.remove("tableName");

            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_isomerism_item_data");
            // itemList is walked by index alongside items, so the i-th map is paired with the i-th
            // entry row.
            List<Map<String, Object>> itemList = (List<Map<String, Object>>) billMap.get("sim_isomerism_item_data");

            for (int i = 0; i < itemList.size(); i++) {
                Map<String, Object> itemMap = itemList.get(i);
                itemMap.remove("itemtype");
                itemMap.remove("itemtype_id");
                itemMap.remove("tableName");
                DynamicObject item = (DynamicObject) items.get(i);
                DynamicObject itemType = item.getDynamicObject("itemtype");
                if (itemType == null) {
                    itemType = otherItemType;
                }
                itemMap.put("itemtypenumber", itemType.getString("number"));
                itemMap.put("itemtypename", itemType.getString("name"));

                //收集可开票金额
                BillCenterHotelApplyAmountDTO applyAmountDto = applyAmountMap.computeIfAbsent(itemType.getString("number"), k -> new BillCenterHotelApplyAmountDTO());
                applyAmountDto.setCanApplyAmount(applyAmountDto.getCanApplyAmount().add(item.getBigDecimal("unpushamount")));
            }

            //单据可开票金额(去除已推送金额)
            BigDecimal unPushAmount = bill.getBigDecimal("invoicable_amount").subtract(bill.getBigDecimal("pushamount")).setScale(2, 4);
            totalAmount = totalAmount.add(unPushAmount);
            billMap.put("invoicable_amount", unPushAmount);
            billList.add(billMap);
        }
        map.put("bills", billList);

        // One entry is made per loaded category, including categories with no rows. Sums keyed by
        // a number that is not among the loaded categories do not appear in this list.
        List<BillCenterHotelApplyAmountDTO> applyAmounts = new ArrayList<>(categorys.length);
        for (DynamicObject category : categorys) {
            BillCenterHotelApplyAmountDTO applyAmount = new BillCenterHotelApplyAmountDTO();
            applyAmount.setName(category.getString("name"));
            String number = category.getString("number");
            applyAmount.setNumber(number);
            BillCenterHotelApplyAmountDTO applyAmountDTO = applyAmountMap.get(number);
            if (applyAmountDTO != null) {
                applyAmount.setCanApplyAmount(applyAmountDTO.getCanApplyAmount().setScale(2, 4));
            }
            applyAmounts.add(applyAmount);
        }
        map.put("applyAmounts", applyAmounts);
        // Each bill amount was already rounded to two places, so the total only keeps that scale.
        map.put("totalAmount", totalAmount.setScale(2, 4));
    }
}
