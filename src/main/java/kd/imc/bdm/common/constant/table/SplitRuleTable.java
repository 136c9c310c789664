package kd.imc.bdm.common.constant.table;

/**
 * 拆合规则表（拆分规则）标记接口：按拆合规则拆分的服务实现它。
 */
public interface SplitRuleTable {
}
