/*
 * Splits a bill by handing it to the first of several split strategies that accepts it. The
 * two-argument splitBill first attaches invoice limit amounts to the request, then calls the
 * one-argument splitBill. That method walks the shared strategy list from the end to the start and
 * returns the first strategy's result. Strategy exceptions are logged and rethrown as
 * KDBizException.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.splitMerge.split.IBillSplitService;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.DeductionSplitServiceImpl;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.NoSplitServiceImpl;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByAmountServiceImpl;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByInvoiceQuantityServiceImpl;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;

/**
 * 单据拆分工具类
 */
public class BillSplitHelper {
    private static final Log LOGGER = LogFactory.getLog(BillSplitHelper.class);

    /**
     * Shared, static list of strategies. Because splitBill scans it in reverse, the deduction
     * strategy is asked first and the no-split strategy last.
     */
    private static List<IBillSplitService> splitServices = new ArrayList<>(4);

    static {
        splitServices.add(new NoSplitServiceImpl());
        splitServices.add(new SplitByRuleServiceImpl());
        splitServices.add(new SplitByAmountServiceImpl());
        splitServices.add(new SplitByInvoiceQuantityServiceImpl());
        splitServices.add(new DeductionSplitServiceImpl());
    }

    /**
     * Returns the same list instance, not a copy, so a caller that adds or reorders entries
     * changes which strategy splitBill picks.
     */
    public static List<IBillSplitService> getSplitServices() {
        return splitServices;
    }

    /**
     * 拆分单据
     *
     * @param splitRequest 需要拆分的单据
     *                     <p>
     *                     返回拆分后的结果
     */
    public static SplitResponseDTO splitBill(SplitRequestDTO splitRequest, String jqbh) {
        // Fully electronic invoice types and bills flagged as electronic-paper get limits built
        // from the boolean constructor with no device lookup. Every other bill needs a device
        // found by its org id and the given device code.
        if (InvoiceUtils.isAllEInvoice(splitRequest.getBill().getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(splitRequest.getBill().getString("iselepaper"))){
            // 全电不需要限额和设备编号
            LimitAmountsDTO limitAmountsDTO = new LimitAmountsDTO(true);
            splitRequest.setLimitAmounts(limitAmountsDTO);
        }else {
            DynamicObject devObj = EquipmentUtil.getDevByCode(DynamicObjectUtil.getDynamicObjectLongValue(splitRequest.getBill().get("orgid")), jqbh);
            LimitAmountsDTO limitAmountsDTO = new LimitAmountsDTO(devObj);
            splitRequest.setLimitAmounts(limitAmountsDTO);
        }
        // The rule object is cleared only after a normal return; if the inner call throws, the
        // request keeps it.
        SplitResponseDTO splitResponseDTO = splitBill(splitRequest);
        //使用完置空
        splitRequest.setRuleObj(null);
        return splitResponseDTO;
    }

    /**
     * 拆分单据
     *
     * @param splitRequest 需要拆分的单据
     *                     <p>
     *                     返回拆分后的结果
     */
    public static SplitResponseDTO splitBill(SplitRequestDTO splitRequest) {
        try {
            // Reverse order, so for a bill that several strategies support, the one added later in
            // the static block wins.
            for (int i = splitServices.size() - 1; i >= 0; i--) {
                IBillSplitService splitService = splitServices.get(i);
                // The rule code is reset from the bill's splitrule field before each support
                // check, so every strategy sees the bill's own value.
                splitRequest.setRuleCode(splitRequest.getBill().getString("splitrule"));
                if (splitService.support(splitRequest)) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("单据编号[%s]执行的拆分规则编码是[%s]", splitRequest.getBill().getString("billno"), splitRequest.getRuleCode()));
                    }
                    return splitService.split(splitRequest);
                }
            }
        } catch (Exception e) {
            LOGGER.error("拆分单据异常", e);
            // MsgException keeps its business error text; any other exception is passed on with
            // its plain message.
            if (e instanceof MsgException) {
                throw new KDBizException(((MsgException) e).getErrorMsg());
            }
            throw new KDBizException(e.getMessage());
        }

        // Reached only when no strategy supports the request, giving an empty response.
        return new SplitResponseDTO();
    }
}
