/*
 * Describes one column of an import template, read from the template JSON. It holds the field the
 * column fills, its header name and its 1-based position. It also holds the checks applied to cell
 * values: required, maximum length, a regex with its error text, a default value and allowed
 * values. Boxed Boolean and Integer let an absent setting stay null, distinct from false or zero.
 */
package kd.imc.bdm.common.model;

/**
 * 导入模板的列定义（由模板JSON解析）
 */
public class FileField {
    /** 字段标识 */
    private String fieldCode;
    /** 列名 */
    private String fieldName;
    /** 列号（从1开始） */
    private int colIndex;
    /** 是否必填 */
    private Boolean required;
    /** 最大长度（GBK字节） */
    private Integer maxLength;
    /** 校验正则 */
    private String regex;
    /** 校验不通过的提示 */
    private String regexErrorMsg;
    /** 默认值 */
    private String defaultValue;
    /** 可选值，以~~~分隔 */
    private String containsContent;

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getColIndex() {
        return colIndex;
    }

    /**
     * Column numbers start at 1, so the first spreadsheet column is 1.
     */
    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    /**
     * Length is counted in GBK bytes, not characters, so a Chinese character counts as two.
     */
    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getRegexErrorMsg() {
        return regexErrorMsg;
    }

    public void setRegexErrorMsg(String regexErrorMsg) {
        this.regexErrorMsg = regexErrorMsg;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getContainsContent() {
        return containsContent;
    }

    /**
     * Allowed values share one string separated by ~~~, so 是~~~否 allows two choices.
     */
    public void setContainsContent(String containsContent) {
        this.containsContent = containsContent;
    }
}
