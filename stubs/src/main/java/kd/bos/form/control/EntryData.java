// Stand-in for the Kingdee Cosmic platform (kd.bos): the rows an entry grid shows, in memory, members this app calls only.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    /** 表格数据，含行数 rowcount */
    public Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<>();
        data.put("rowcount", dataEntitys.length);
        return data;
    }
}
