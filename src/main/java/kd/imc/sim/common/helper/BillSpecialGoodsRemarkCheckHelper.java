/*
 * Maps tax classification code prefixes to the remark text an invoice must carry, and reports the
 * first prefix a goods code starts with when the invoice remark is blank. BillHelper calls it once
 * per item line of each split invoice.
 */
package kd.imc.sim.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.sim.common.dto.ErrorMsgDTO;

/**
 * 特殊商品编码的发票备注校验：建筑服务、不动产经营租赁、不动产销售、货物运输服务的发票须在备注中注明相关信息
 */
public class BillSpecialGoodsRemarkCheckHelper {

    /** 税收分类编码前缀 -> 备注须注明的内容 */
    private static final Map<String, String> REMARK_REQUIRED = new LinkedHashMap<>();

    static {
        // Entries are tried in insertion order and the first matching prefix decides the message;
        // none of the four prefixes starts with another, so the order changes no result.
        REMARK_REQUIRED.put("305", ResManager.loadKDString("建筑服务发生地及项目名称", "BillSpecialGoodsRemarkCheckHelper_0", "imc-sim-common"));
        REMARK_REQUIRED.put("30405", ResManager.loadKDString("不动产的详细地址", "BillSpecialGoodsRemarkCheckHelper_1", "imc-sim-common"));
        REMARK_REQUIRED.put("501", ResManager.loadKDString("不动产的详细地址", "BillSpecialGoodsRemarkCheckHelper_1", "imc-sim-common"));
        REMARK_REQUIRED.put("30101", ResManager.loadKDString("起运地、到达地、车种车号及运输货物信息", "BillSpecialGoodsRemarkCheckHelper_2", "imc-sim-common"));
    }

    private BillSpecialGoodsRemarkCheckHelper() {
    }

    /**
     * @param lineNum   明细行号（从 1 开始）
     * @param goodsCode 税收分类编码
     * @param remark    发票备注
     * @return 不满足时的提示，满足时为 null
     */
    public static ErrorMsgDTO checkSpecialGoodCodeRemark(int lineNum, String goodsCode, String remark) {
        // Only the presence of a remark is checked, not its content; a blank code or any non-blank
        // remark passes.
        if (StringUtils.isBlank(goodsCode) || StringUtils.isNotBlank(remark)) {
            return null;
        }
        for (Map.Entry<String, String> entry : REMARK_REQUIRED.entrySet()) {
            // A code such as 3050200000 starts with "305" and, with a blank remark, fails at the
            // construction-service entry.
            if (goodsCode.startsWith(entry.getKey())) {
                ErrorMsgDTO error = new ErrorMsgDTO();
                error.setFailmsg(String.format(ResManager.loadKDString("第%1$s行商品编码%2$s须在发票备注中注明%3$s",
                        "BillSpecialGoodsRemarkCheckHelper_3", "imc-sim-common"), lineNum, goodsCode, entry.getValue()));
                return error;
            }
        }
        return null;
    }
}
