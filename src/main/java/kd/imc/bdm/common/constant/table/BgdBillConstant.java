package kd.imc.bdm.common.constant.table;

/**
 * 报关单（sim_declaration_bill）常量
 */
public class BgdBillConstant {

    /** 推送状态 */
    public interface PushStatus {
        /** 已推送 */
        String PUSHED = "1";
    }
}
