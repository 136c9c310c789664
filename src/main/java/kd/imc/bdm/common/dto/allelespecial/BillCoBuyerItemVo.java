/*
 * Records one co-buyer of a real estate sale: name, ID document type and number, each set through
 * its own setter.
 */
package kd.imc.bdm.common.dto.allelespecial;

/**
 * 不动产销售：共同购买方
 */
public class BillCoBuyerItemVo {
    /** 共同购买方名称 */
    private String coBuyer;
    /** 证件类型 */
    private String cardType;
    /** 证件号码 */
    private String cardNo;

    public void setCoBuyer(String coBuyer) {
        this.coBuyer = coBuyer;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
