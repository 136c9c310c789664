/*
 * Maps each front-end system constant to a code string read through getCode. All the codes differ,
 * so matching an incoming code against every constant's getCode finds at most one.
 */
package kd.imc.sim.common.constant;

/**
 * 单据中心对接的前端系统编码
 */
public enum BillCenterSystemEnum {

    /** 石基环企-广州票务(提取码前缀11) */
    SYSTEM_GALA_GZPW("GZPW"),
    /** 石基环企-广州餐饮(提取码前缀12) */
    SYSTEM_GALA_GZCY("GZCY"),
    /** 石基环企-珠海票务(提取码前缀13) */
    SYSTEM_GALA_ZHPW("ZHPW"),
    /** 石基环企-珠海餐饮(提取码前缀14) */
    SYSTEM_GALA_ZHCY("ZHCY"),
    /** 石基环企-清远餐饮(提取码前缀15) */
    SYSTEM_GALA_QYCY("QYCY"),
    /** 餐饮系统 */
    SYSTEM_HERO_GZCLXJH1("GZCLXJH1"),
    SYSTEM_HERO_PANDAH1("PANDAH1"),
    SYSTEM_HERO_MSH1("MSH1"),
    SYSTEM_HERO_QYCLGC1("QYCLGC1"),
    SYSTEM_GOURMET_CHIMEL1("CHIMEL1"),
    SYSTEM_GOURMET_HQBH1("HQBH1"),
    SYSTEM_GOURMET_PH1("PH1"),
    SYSTEM_GOURMET_CH1("CH1"),
    /** 新票务系统(订单号前缀41) */
    SYSTEM_NEW_TAX("NEWTAX");

    private final String code;

    BillCenterSystemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
