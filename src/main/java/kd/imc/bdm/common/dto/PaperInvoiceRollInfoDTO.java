/*
 * Holds the invoicing component's answer about the current paper invoice roll, nested under info
 * as the remaining count and the code and number of the next invoice; info is null unless set.
 */
package kd.imc.bdm.common.dto;

/**
 * 开票组件返回的发票库存（当前发票卷）信息
 */
public class PaperInvoiceRollInfoDTO {
    /** 库存信息 */
    private Info info;

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    /**
     * 剩余票量及下一张发票代码、号码
     */
    public static class Info {
        /** 剩余票量 */
        private String remainder;
        /** 下一张发票代码 */
        private String invoice_code;
        /** 下一张发票号码 */
        private String invoice_num;

        /**
         * The count is text; comparing it as a string orders "10" before "9", so convert it to a
         * number before any numeric test.
         */
        public String getRemainder() {
            return remainder;
        }

        public void setRemainder(String remainder) {
            this.remainder = remainder;
        }

        public String getInvoice_code() {
            return invoice_code;
        }

        public void setInvoice_code(String invoice_code) {
            this.invoice_code = invoice_code;
        }

        public String getInvoice_num() {
            return invoice_num;
        }

        public void setInvoice_num(String invoice_num) {
            this.invoice_num = invoice_num;
        }
    }
}
