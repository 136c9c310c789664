/*
 * Names one bill for a detail lookup by taxpayer number, bill UUID and seller tax number; through
 * LqptService.send it posts to RedConfirmDetail and binds data into RedConfirmDetailResponse.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

/**
 * 红字确认单明细查询请求
 */
public class RedConfirmDetailRequest {

    /** 纳税人识别号 */
    private String nsrsbh;

    /** 确认单UUID */
    private String uuid;

    /** 销方税号 */
    private String xsfnsrsbh;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }
}
