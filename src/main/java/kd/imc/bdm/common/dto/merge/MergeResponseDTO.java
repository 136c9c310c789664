/*
 * Result of a merge: the merged bills, relations from original bills to merged bills, a map from
 * merged bill number to invoice batch number, and the invoice content. Lists and maps are stored
 * as given, without copying, and every field can be replaced through its setter.
 */
package kd.imc.bdm.common.dto.merge;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 合并结果：合并后的单据、原单据到合并单据的关系、单据编号与批次号
 */
public class MergeResponseDTO {
    private List<DynamicObject> bills;
    private List<BillRelationDTO> relations;
    /** 合并单据编号 -> 发票批次号 */
    private Map<String, String> billNoMap;
    /** 开票内容 */
    private String invoiceContent;

    /**
     * Leaves all four fields null, to be filled later through the setters.
     */
    public MergeResponseDTO() {
    }

    /**
     * This constructor does not take invoiceContent, so that field stays null until
     * setInvoiceContent is called.
     */
    public MergeResponseDTO(List<DynamicObject> bills, List<BillRelationDTO> relations, Map<String, String> billNoMap) {
        this.bills = bills;
        this.relations = relations;
        this.billNoMap = billNoMap;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public String getInvoiceContent() {
        return invoiceContent;
    }

    public void setInvoiceContent(String invoiceContent) {
        this.invoiceContent = invoiceContent;
    }
}
