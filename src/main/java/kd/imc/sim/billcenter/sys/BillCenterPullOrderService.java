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

    /**
     * PC 端同步数据库对接系统（Opera 等）的账单到账单中心
     *
     * @param systemCode   系统来源编码（Opera 为全部酒店）
     * @param paramContent billNo 订单号、phoneNumber 手机号、blockCode 会议团编码、date 离店日期；
     *                     opKey 为 PC 按订单号或手机号同步，PC_BLOCK 按会议团异步同步
     * @return 同步结果（BillErrorVo：成功条数，或失败原因）
     */
    public List<BillVo> syncOrder(String systemCode, JSONObject paramContent) {
        JSONObject requestParam = new JSONObject();
        requestParam.put("systemCode", systemCode);
        requestParam.put("paramContent", paramContent);
        return ExternalSystemDataHandler.getExternalSystemData(requestParam);
    }
}
