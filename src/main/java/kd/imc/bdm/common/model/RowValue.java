/*
 * Represents one imported Excel row as an ordered list of field-code/value cells plus a flag for
 * whether the row passed validation. Both are set only through the constructor, and each CellValue
 * is immutable.
 */
package kd.imc.bdm.common.model;

import java.util.List;

/**
 * Excel 导入的一行：各列的值及该行是否校验通过
 */
public class RowValue {
    /** 该行是否校验通过 */
    private boolean right;
    /** 各列的值 */
    private List<CellValue> cellList;

    public boolean isRight() {
        return right;
    }

    public List<CellValue> getCellList() {
        return cellList;
    }

    /**
     * Keeps the given cell list reference rather than a copy.
     */
    public RowValue(boolean right, List<CellValue> cellList) {
        this.right = right;
        this.cellList = cellList;
    }

    /**
     * 一列的字段标识及值
     */
    public static class CellValue {
        private final String fieldCode;
        private final Object fieldValue;

        public CellValue(String fieldCode, Object fieldValue) {
            this.fieldCode = fieldCode;
            this.fieldValue = fieldValue;
        }

        public String getFieldCode() {
            return fieldCode;
        }

        /**
         * The value is a plain Object, so callers cast it to the type they expect for that field.
         */
        public Object getFieldValue() {
            return fieldValue;
        }
    }
}
