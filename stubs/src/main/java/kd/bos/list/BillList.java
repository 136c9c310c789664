// Stand-in for the Kingdee Cosmic platform (kd.bos): the list control of a list page (entity, selected rows), in memory, members this app calls only.
package kd.bos.list;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final String entityId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, IFormView view, String entityId) {
        super(key, view);
        this.entityId = entityId;
    }

    public DynamicObjectType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public ListModel getListModel() {
        return new ListModel(entityId);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** 当前焦点行：最后选中的行 */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    /** 列表主组织的过滤：当前组织 */
    public QFilter getMainOrgQFilter() {
        return new QFilter("orgid", QCP.equals, RequestContext.get().getOrgId());
    }
}
