/*
 * Carries one hotel invoicing request: invoice type, jqbh, terminal number, account, buyer name,
 * tax number, address, bank, email, phone and property, plus the list of line items. It has only
 * getters and setters, with no validation and no defaults, so every field, the item list included,
 * stays null until it is set.
 */
package kd.imc.sim.billcenter.workhotel.dto;

import java.util.List;

public class BillCenterHotelProcessDTO {
    private String invoicetype;
    private String jqbh;
    private String terminalno;
    private String account;
    private String buyername;
    private String buyertaxno;
    private String buyeraddr;
    private String buyerbank;
    private String buyeremail;
    private String buyerphone;
    private String buyerproperty;
    /**
     * Line items of the request; setItems stores the given list itself, so later changes to that
     * list show through getItems.
     */
    private List<BillCenterHotelProcessItemDTO> items;


    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }

    public String getTerminalno() {
        return terminalno;
    }

    public void setTerminalno(String terminalno) {
        this.terminalno = terminalno;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBuyername() {
        return buyername;
    }

    public void setBuyername(String buyername) {
        this.buyername = buyername;
    }

    public String getBuyertaxno() {
        return buyertaxno;
    }

    public void setBuyertaxno(String buyertaxno) {
        this.buyertaxno = buyertaxno;
    }

    public String getBuyeraddr() {
        return buyeraddr;
    }

    public void setBuyeraddr(String buyeraddr) {
        this.buyeraddr = buyeraddr;
    }

    public String getBuyerbank() {
        return buyerbank;
    }

    public void setBuyerbank(String buyerbank) {
        this.buyerbank = buyerbank;
    }

    public String getBuyeremail() {
        return buyeremail;
    }

    public void setBuyeremail(String buyeremail) {
        this.buyeremail = buyeremail;
    }

    public List<BillCenterHotelProcessItemDTO> getItems() {
        return items;
    }

    public void setItems(List<BillCenterHotelProcessItemDTO> items) {
        this.items = items;
    }

    public String getBuyerphone() {
        return buyerphone;
    }

    public void setBuyerphone(String buyerphone) {
        this.buyerphone = buyerphone;
    }

    public String getBuyerproperty() {
        return buyerproperty;
    }

    public void setBuyerproperty(String buyerproperty) {
        this.buyerproperty = buyerproperty;
    }
}
