/*
 * Result of a split: the generated invoices or red-letter info forms, and their relations to
 * bills. There are no setters, so a response created without arguments returns null from both
 * getters.
 */
package kd.imc.bdm.common.dto.split;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 拆分结果：生成的发票（或红字信息表）及单据与发票的关系
 */
public class SplitResponseDTO {
    private List<DynamicObject> invoices;
    private List<BillRelationDTO> relations;

    /**
     * Both lists stay null.
     */
    public SplitResponseDTO() {
    }

    public SplitResponseDTO(List<DynamicObject> invoices, List<BillRelationDTO> relations) {
        this.invoices = invoices;
        this.relations = relations;
    }

    public List<DynamicObject> getInvoices() {
        return invoices;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }
}
