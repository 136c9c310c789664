// Stand-in for the Kingdee Cosmic platform (kd.bos): the base of a conversion rule's plug-in, whose events the push (ConvertServiceHelper) calls, members this app calls only.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public abstract class AbstractConvertPlugIn {
    private OperateOption option;

    /** 下推的选项：PushArgs 的自定义参数 */
    public OperateOption getOption() {
        return option;
    }

    /** host: the push sets the options before the events */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** 构建取源单数据的条件前：插件可追加源单行的条件 */
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    /** 目标单生成之后 */
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
