package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 账单中心扫码/输入订单号拉单入口：按扫码参数组装请求参数，再由系统来源对应的实现类拉取外部系统订单并生成账单中心数据
 * <p>
 * 扫码参数：sysSource 系统来源编码，ddh 订单号（提取码），以及各系统所需的其他参数（如 date、SYJH、FPHM、location、
 * businessDate、checkNumber）。系统来源编码对应 sim_class_mapping.number（PW 再加订单号前两位，如 PW-15），
 * 也即 sim_front_system_cfg.number。本处选定的编码：FUJI 富基零售、FUSHI 富士影像、CE 中台电子、DAOKONG 道控；
 * 其余沿用 BillCenterSystemEnum（NEWTAX、CH1 等、QYCY 等）。
 */
public class BillCenterPullOrderService {

    /**
     * 拉取订单
     *
     * @param param 扫码参数
     * @return 账单列表（BillCenterVo），失败时为 BillErrorVo
     */
    public List<BillVo> pullOrder(JSONObject param) {
        JSONObject requestParam = ExternalSystemDataHandler.createRequestParam(param);
        return ExternalSystemDataHandler.getExternalSystemData(requestParam);
    }
}
