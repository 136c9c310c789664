// Stand-in for the Kingdee Cosmic platform (kd.bos): the result of a push: the target bills made and a report per failed source bill, members this app calls only.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private String message = "";

    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** 下推失败的源单报告 */
    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** host: the target bills made by the push */
    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** 下推生成的目标单，referenceLoader 先读出其引用的基础资料 */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], IDataEntityType> referenceLoader, MainEntityType targetType) {
        DynamicObject[] objs = targets.toArray(new DynamicObject[0]);
        referenceLoader.accept(objs, targetType);
        return new ArrayList<>(Arrays.asList(objs));
    }
}
