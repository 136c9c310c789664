/*
 * Splits a bill into invoices whose price-tax totals match the amounts the user entered. Each
 * entered amount is wrapped with its input position, and BillSplitAmountHelper builds the invoices
 * and the bill–invoice relations from them. Any invoice whose totalamount differs from its
 * requested amount is passed to warpInvoiceTaxError. The invoices are then put back in input order
 * and numbered. Finally three adjustment passes run on the ordered list: error amounts, digit
 * retention and number handling.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.sim.formplugin.bill.billsplit.SplitAmountDTO;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitAmountAdjustHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitAmountHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.dto.SplitOriginBillItemDTO;

public class SplitByAmountServiceImpl extends AbstractBillSplitServiceImpl {

    private static final Log log = LogFactory.getLog(SplitByAmountServiceImpl.class);

    @Override
    public boolean support(SplitRequestDTO requestDTO) {
        return "imc_split_by_amount".equals(requestDTO.getRuleCode());
    }

    @Override
    public SplitResponseDTO split(SplitRequestDTO requestDTO) {
        BillSplitAmountHelper billSplitAmountHelper = new BillSplitAmountHelper();
        BillSplitAmountAdjustHelper adjustHelper = new BillSplitAmountAdjustHelper();
        // 1、构建加工需要的实体
        List<SplitOriginBillItemDTO> splitOriginBillItemDTOList = billSplitAmountHelper.buildOriginBillItemDTO(requestDTO);
        List<SplitAmountDTO> splitAmountDTOList = Lists.newArrayListWithCapacity(requestDTO.getAmounts().size());
        for (int i = 0; i < requestDTO.getAmounts().size(); i++) {
            // The index records the user's input order. The final ordering relies on this index,
            // not on the list position.
            splitAmountDTOList.add(new SplitAmountDTO(i, (BigDecimal) requestDTO.getAmounts().get(i)));
        }
        // 2、按用户填写的拆分金额进行判断 本次拆分成几张发票
        List<BillRelationDTO> relations = billSplitAmountHelper.splitUserInputInvoiceAmount(requestDTO, splitOriginBillItemDTOList, splitAmountDTOList);
        // 3、判断拆分后的发票价税合金额是否正确，不正确需要进行处理
        for (SplitAmountDTO splitAmountDTO : splitAmountDTOList) {
            log.info("BillSplitAmountHelper 要拆分的价税合计:" + splitAmountDTO.getAmount().toPlainString());
            log.info("BillSplitAmountHelper 拆分的发票的价税合计:" + splitAmountDTO.getInvoiceDynamicObject().getBigDecimal("totalamount").toPlainString());
            // 判断拆分后的发票价税合金额是否正确，不正确需要调整
            if (splitAmountDTO.getAmount().compareTo(splitAmountDTO.getInvoiceDynamicObject().getBigDecimal("totalamount")) != 0) {
                adjustHelper.warpInvoiceTaxError(relations, splitAmountDTO);
            }
        }
        //按拆分顺序排列发票
        List<DynamicObject> invoiceDoList = Lists.newArrayListWithCapacity(splitAmountDTOList.size());
        // For each position i, the DTO whose index equals i is picked. The indexes run from 0 to
        // n-1 once each, so each invoice is added exactly once, and splitorder starts at 1.
        for (int i = 0; i < splitAmountDTOList.size(); i++) {
            for (SplitAmountDTO splitAmountDTO : splitAmountDTOList) {
                if (i == splitAmountDTO.getIndex()) {
                    DynamicObject invoiceDynamicObject = splitAmountDTO.getInvoiceDynamicObject();
                    invoiceDynamicObject.set("splitorder", i + 1);
                    invoiceDoList.add(splitAmountDTO.getInvoiceDynamicObject());
                }
            }
        }
        // These passes run after ordering and in this sequence, on the same invoice list and
        // relations that are returned.
        adjustHelper.handleErrorAmount(requestDTO, invoiceDoList, relations);
        adjustHelper.retainNumberDigit(requestDTO, invoiceDoList);
        adjustHelper.handleNumber(requestDTO, invoiceDoList);
        return new SplitResponseDTO(invoiceDoList, relations);
    }

}
