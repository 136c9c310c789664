/*
 * Holds the two codes a collection status query returns, invoice state and invoice use, both as
 * strings for comparison against code values.
 */
package kd.imc.bdm.lqpt.model.response.collect;

/**
 * 归集：发票用途状态
 */
public class InvoiceStatusQueryResponse {

    /** 发票状态代码 */
    private String fpztDm;

    /** 发票用途代码 */
    private String fpytDm;

    public String getFpztDm() {
        return fpztDm;
    }

    public void setFpztDm(String fpztDm) {
        this.fpztDm = fpztDm;
    }

    public String getFpytDm() {
        return fpytDm;
    }

    public void setFpytDm(String fpytDm) {
        this.fpytDm = fpytDm;
    }
}
