// Stand-in for the Kingdee Cosmic platform (kd.bos): the conditions a conversion plug-in adds to the source rows of a push, members this app calls only.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs {
    private final List<QFilter> custQFilters = new ArrayList<>();

    /** 插件追加的源单行条件 */
    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }
}
