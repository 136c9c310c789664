/*
 * Pairs a split-or-merge rule code with its display name; both are set once in the constructor and
 * have no setters, so an instance never changes after creation.
 */
package kd.imc.sim.common.dto.bill.workbench;

/**
 * 发票拆合规则
 */
public class SplitRuleDTO {

    /** 规则编码 */
    private String ruleCode;
    /** 规则名称 */
    private String ruleName;

    public SplitRuleDTO(String ruleCode, String ruleName) {
        this.ruleCode = ruleCode;
        this.ruleName = ruleName;
    }

    public String getRuleCode() {
        return ruleCode;
    }

    public String getRuleName() {
        return ruleName;
    }
}
