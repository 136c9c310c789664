/*
 * Groups bill items by a key and splits each group separately through SplitByRuleServiceImpl's
 * build, split and result-handling steps. The key is either the fields listed in the rule's
 * itemsplitkey or, by default, goods name and code. The invoices and relations from every group
 * are concatenated. A running invoice index carries the numbering on from one group to the next.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeMethod;
import kd.imc.sim.formplugin.bill.splitMerge.split.dto.SplitAisinoDTO;
import kd.imc.sim.split.dto.SmsResultDto;

import org.apache.commons.lang3.StringUtils;

public class SplitBySameTypeServiceImpl {

    /**
     * 拆分单据
     *
     * @param request 拆分请求
     * @return 结果
     */
    public SplitResponseDTO split(SplitRequestDTO request) {
        Collection<DynamicObjectCollection> splitBillItemList = groupByItemMerge(request);
        List<DynamicObject> invoices = Lists.newArrayList();
        List<BillRelationDTO> relationDTOS = Lists.newArrayList();
        // The index starts at 1 and grows by each group's invoice count; groups giving 2 and then
        // 3 invoices start at 1 and at 3.
        int invoiceIndex = 1;
        SplitByRuleServiceImpl splitByRule = new SplitByRuleServiceImpl();
        for (DynamicObjectCollection billItems : splitBillItemList) {
            SplitAisinoDTO splitAisinoDTO = splitByRule.buildSplitDto(request, billItems);
            SmsResultDto resultDto = splitByRule.doSplitBill(splitAisinoDTO);
            SplitResponseDTO splitResponseDTO = splitByRule.handlerSplitResult(resultDto, request, invoiceIndex);
            invoices.addAll(splitResponseDTO.getInvoices());
            relationDTOS.addAll(splitResponseDTO.getRelations());
            invoiceIndex += splitResponseDTO.getInvoices().size();
        }
        return new SplitResponseDTO(invoices, relationDTOS);
    }
    //按票面明细相同项分组
    private Collection<DynamicObjectCollection> groupByItemMerge(SplitRequestDTO request) {
        DynamicObject bill = request.getBill();
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        boolean isTax = "1".equals(bill.getString("hsbz"));
        // An empty key means getGroupKey falls back to goods name and code.
        String itemSplitKey = "";
        DynamicObject rule = request.getRuleObj();
        if (rule != null) {
            // 票面明细相同项来合并字段
            itemSplitKey = rule.getString("itemsplitkey");
        }
        // LinkedHashMap keeps groups in order of first appearance, so the output invoices follow
        // the bill item order.
        Map<String, DynamicObjectCollection> returnMap = new LinkedHashMap<>(items.size());
        // 遍历
        for (int i = 0;i < items.size();i++) {
            DynamicObject item = (DynamicObject) items.get(i);

            // Only row types "2" and "1" are grouped. Any other row type is dropped from every
            // group.
            switch (item.getString("rowtype")){
                case "2":
                    String mergeBillDetailKey = getGroupKey(item, isTax, itemSplitKey);
                    // 如果这个合并的Key并不存在在合并集合ItemMap中，则需要按给key重新新建
                    List<DynamicObject> dynamicObjects = returnMap.computeIfAbsent(mergeBillDetailKey, k -> new DynamicObjectCollection());
                    // 加入到该集合
                    dynamicObjects.add(item);
                    break;
                // A discount row joins the group of the row directly before it. That row has to
                // have been grouped already, or get returns null.
                case "1":
                    //如果是折扣行（优惠行）需要获取上一条数据的数据
                    returnMap.get(getGroupKey((DynamicObject) items.get(i - 1), isTax, itemSplitKey)).add(item);
                    break;
                default:break;
            }

        }
        return returnMap.values();
    }

    /**
     * 生成分组key
     * @param item 明细行
     * @param isTax 是否含税
     * @param itemSplitKey 票面明细相同项合并条件
     * @return 分组key
     */
    private String getGroupKey(DynamicObject item, boolean isTax, String itemSplitKey) {
        List<String> list = new ArrayList<>(15);

        if (StringUtils.isNotBlank(itemSplitKey)) {
            // The unit price compared is the tax-inclusive one when hsbz is "1". The configured
            // fields are split on commas.
            String price = isTax ? item.getString("taxunitprice") : item.getString("unitprice");
            String[] itemMergeFields = itemSplitKey.split(",");
            BillMergeMethod.getMergeValue(list, itemMergeFields, item, price);
        } else {
            // 默认规则为名称、编码相同合并票面明细
            list.add(item.getString("goodsname"));
            list.add(item.getString("goodscode"));
        }
        // The parts are joined with "●◆■"; name A and code 01 give "A●◆■01".
        return String.join("●◆■", list);
    }
}
