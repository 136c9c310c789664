// Stand-in for the Kingdee Cosmic platform (kd.bos): builds show parameters, in memory, members this app calls only.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** 打开实体 formId 的列表（bos_list），isLookUp 为 true 时是选择列表 */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.setLookUp(isLookUp);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
