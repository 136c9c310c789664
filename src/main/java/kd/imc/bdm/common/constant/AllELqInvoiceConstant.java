package kd.imc.bdm.common.constant;

/**
 * 数电（乐企）发票常量
 */
public class AllELqInvoiceConstant {

    /** 不动产销售分录字段 */
    public static final String[] ESTATESALESTRING = {"saleestatecode", "onlinecontracteno", "saleprincename",
            "salecityname", "saledetailaddress", "salelandtaxno", "salecrosscitysign", "assessmenttaxamount",
            "actualtotalamount", "saleestateid", "saleunit"};

    /** 共同购买方分录字段 */
    public static final String[] COBUYERSTRING = {"cobuyer", "cobuyercardtype", "cobuyercardno"};
}
