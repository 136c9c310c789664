/*
 * Immutable request for a merge, assembled through the nested Builder. The private constructor
 * copies each builder value exactly once, so a built request cannot be reassigned. The bills array
 * is passed by reference and not cloned, so changing its elements after build still affects the
 * request.
 */
package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并请求：待合并的单据、是否合并单据、是否合并明细、开票设备编号
 */
public class MergeRequestDTO {
    private final DynamicObject[] bills;
    /**
     * Both merge flags default to false when the matching builder method is never called.
     */
    private final boolean mergeBill;
    private final boolean mergeBillDetail;
    /** 机器编号 */
    private final String jqbh;

    private MergeRequestDTO(Builder builder) {
        this.bills = builder.bills;
        this.mergeBill = builder.mergeBill;
        this.mergeBillDetail = builder.mergeBillDetail;
        this.jqbh = builder.jqbh;
    }

    public DynamicObject[] getBills() {
        return bills;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    public String getJqbh() {
        return jqbh;
    }

    /**
     * Each builder method stores its value and returns this, so calls can be chained. Calling
     * build with nothing set is allowed and gives null bills and jqbh with both flags false.
     * Building twice gives two requests that share the same bills array.
     */
    public static class Builder {
        private DynamicObject[] bills;
        private boolean mergeBill;
        private boolean mergeBillDetail;
        private String jqbh;

        public Builder bills(DynamicObject[] bills) {
            this.bills = bills;
            return this;
        }

        public Builder mergeBill(boolean mergeBill) {
            this.mergeBill = mergeBill;
            return this;
        }

        public Builder mergeBillDetail(boolean mergeBillDetail) {
            this.mergeBillDetail = mergeBillDetail;
            return this;
        }

        public Builder setJqbh(String jqbh) {
            this.jqbh = jqbh;
            return this;
        }

        public MergeRequestDTO build() {
            return new MergeRequestDTO(this);
        }
    }
}
