/*
 * Result of uploading a red confirmation bill: the platform UUID, the bill number, the status and
 * the entry time, all held as Strings with plain accessors.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 红字确认单上传结果
 */
public class AllEleRedConfirmBillUploadResponseDTO {

    /** 红字确认单UUID */
    private String govRedConfirmBillUuid;
    /** 红字确认单编号 */
    private String redConfirmBillNo;
    /** 确认单状态 */
    private String redConfirmBillStatus;
    /** 录入日期 yyyy-MM-dd HH:mm:ss */
    private String redConfirmEnterDate;

    /**
     * The UUID is kept as text and is a separate key from redConfirmBillNo.
     */
    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    /**
     * The status code is stored as received and is not mapped to any enum here.
     */
    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    /**
     * The entry time stays text, so turning it into a Date requires parsing with that exact
     * pattern; a different pattern fails or misreads the value.
     */
    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }
}
