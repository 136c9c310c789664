/*
 * Pairs an order status code with an error object. The code is stored exactly as given and is
 * never checked against the listed values.
 */
package kd.imc.sim.billcenter.domain;

public class CenterElectronicsStatusVO {
    //标记订单开具状态。00-未开票 01-开票中 02-部分开票  10-全部开票
    private String status;

    /**
     * Null unless setError is called; nothing here ties it to the status value.
     */
    private CenterElectronicsErrorVO error;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public CenterElectronicsErrorVO getError() {
        return error;
    }

    public void setError(CenterElectronicsErrorVO error) {
        this.error = error;
    }
}
