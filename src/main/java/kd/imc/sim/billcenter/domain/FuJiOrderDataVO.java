/*
 * Holds two FuJiOrderDetailVO objects side by side, one in each upper-case field. Each is read and
 * replaced on its own through its getter and setter, and both stay null until set.
 */
package kd.imc.sim.billcenter.domain;

public class FuJiOrderDataVO {

    private FuJiOrderDetailVO GETINVOICE;

    private FuJiOrderDetailVO SENDINVOICEDATA;

    public FuJiOrderDetailVO getGETINVOICE() {
        return GETINVOICE;
    }

    public void setGETINVOICE(FuJiOrderDetailVO GETINVOICE) {
        this.GETINVOICE = GETINVOICE;
    }

    public FuJiOrderDetailVO getSENDINVOICEDATA() {
        return SENDINVOICEDATA;
    }

    public void setSENDINVOICEDATA(FuJiOrderDetailVO SENDINVOICEDATA) {
        this.SENDINVOICEDATA = SENDINVOICEDATA;
    }
}
