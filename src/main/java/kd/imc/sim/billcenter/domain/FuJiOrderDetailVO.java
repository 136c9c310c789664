/*
 * Column-oriented result set: fieldName lists the column names and each exec0 row holds values in
 * that same order, so a value is found by the index of its name.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * 富基零售返回的数据集
 */
public class FuJiOrderDetailVO {

    /** 字段名 */
    private List<String> fieldName;
    /** 按字段名顺序的数据行 */
    private List<List<Object>> exec0;

    public List<String> getFieldName() {
        return fieldName;
    }

    public void setFieldName(List<String> fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Rows hold untyped Objects, so each value must be cast by the caller.
     */
    public List<List<Object>> getExec0() {
        return exec0;
    }

    public void setExec0(List<List<Object>> exec0) {
        this.exec0 = exec0;
    }
}
