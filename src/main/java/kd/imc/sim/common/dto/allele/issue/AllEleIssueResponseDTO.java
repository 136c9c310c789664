/*
 * Result of issuing a digital invoice: the assigned numbers and issue date, the tax-bureau serial,
 * the drawer, the addresses of the OFD, PDF, XML and snapshot files, and the available and total
 * credit volume. Every field is a String with a plain getter and setter and no conversion, so
 * readers must parse dates and volumes themselves.
 */
package kd.imc.sim.common.dto.allele.issue;

/**
 * 数电开票结果
 */
public class AllEleIssueResponseDTO {

    /** 发票代码 */
    private String invoiceCode;
    /** 发票号码 */
    private String invoiceNo;
    /** 数电票号码 */
    private String etaxInvoiceNo;
    /** 开票日期 */
    private String invoiceDate;
    /** 税局流水号 */
    private String govSerialNo;
    /** 开票人 */
    private String drawer;
    /** OFD地址 */
    private String ofdUrl;
    /** PDF地址 */
    private String pdfUrl;
    /** XML地址 */
    private String xmlUrl;
    /** 快照地址 */
    private String snapshotUrl;
    /** 可用授信额度 */
    private String availableVolume;
    /** 总授信额度 */
    private String totalVolume;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * invoiceNo and etaxInvoiceNo are separate fields, so each must be set from its own response
     * value.
     */
    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * The issue date is stored as text in whatever form it was received.
     */
    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getGovSerialNo() {
        return govSerialNo;
    }

    /**
     * The tax-bureau serial is a separate value from any request serial number.
     */
    public void setGovSerialNo(String govSerialNo) {
        this.govSerialNo = govSerialNo;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getOfdUrl() {
        return ofdUrl;
    }

    /**
     * The file addresses are stored as given, and any of them stays null if it was never set.
     */
    public void setOfdUrl(String ofdUrl) {
        this.ofdUrl = ofdUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getAvailableVolume() {
        return availableVolume;
    }

    /**
     * Volumes are text, so compare them only after converting with new BigDecimal. As strings,
     * "900" would sort after "1000".
     */
    public void setAvailableVolume(String availableVolume) {
        this.availableVolume = availableVolume;
    }

    public String getTotalVolume() {
        return totalVolume;
    }

    /**
     * The total volume is not checked against the available volume.
     */
    public void setTotalVolume(String totalVolume) {
        this.totalVolume = totalVolume;
    }
}
