/*
 * Requests the file address of an all-electronic invoice, adding invoice number, issue time,
 * serial number, file type and download type to the request path and account inherited from
 * AllEleRequestDTO.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电发票文件地址查询请求
 */
public class AllEleQueryUrlDTO extends AllEleRequestDTO {
    /** 发票号码 */
    private String invoiceNo;
    /** 开票日期 yyyy-MM-dd HH:mm:ss */
    private String invoiceDate;
    /** 开票流水号 */
    private String serialNo;
    /** 文件类型 1 ofd 2 pdf 3 xml */
    private int fileType;
    /** 发票下载类型 */
    private int fpdkType;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Holds time of day as well as date, unlike the yyyy-MM-dd bill dates.
     */
    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * An unset int reads as 0, which is none of the 1 (ofd), 2 (pdf) or 3 (xml) codes.
     */
    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getFpdkType() {
        return fpdkType;
    }

    public void setFpdkType(int fpdkType) {
        this.fpdkType = fpdkType;
    }
}
