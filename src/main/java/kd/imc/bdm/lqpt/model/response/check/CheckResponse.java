/*
 * Holds a verification reply with the encoded invoice string and a slot for its decoded form;
 * nothing in this class decodes, so invoice stays null until setInvoice is called.
 */
package kd.imc.bdm.lqpt.model.response.check;

/**
 * 乐企查验结果
 */
public class CheckResponse {

    /** 查验结果代码（03、04 发票不存在） */
    private String returncode;

    /** 查验结果说明 */
    private String returnmsg;

    /** 查验结果发票数据（gzip 后 Base64） */
    private String cyjgxx;

    /** 解压后的发票数据 */
    private CheckInvoiceResponse invoice;

    public String getReturncode() {
        return returncode;
    }

    public void setReturncode(String returncode) {
        this.returncode = returncode;
    }

    public String getReturnmsg() {
        return returnmsg;
    }

    public void setReturnmsg(String returnmsg) {
        this.returnmsg = returnmsg;
    }

    public String getCyjgxx() {
        return cyjgxx;
    }

    public void setCyjgxx(String cyjgxx) {
        this.cyjgxx = cyjgxx;
    }

    /**
     * For the not-found codes there is nothing to decode, so check returncode before relying on
     * invoice.
     */
    public CheckInvoiceResponse getInvoice() {
        return invoice;
    }

    public void setInvoice(CheckInvoiceResponse invoice) {
        this.invoice = invoice;
    }
}
