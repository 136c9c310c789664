/*
 * Looks up records of the sim_isomerism_bill_data entity and returns them fully loaded. Each
 * lookup runs in two steps. A query selecting only the id field finds the matching row, and that
 * row is then reloaded by primary key through loadSingle, so the caller gets the complete object
 * rather than one holding just the id. The class keeps no state, and no method shown uses the
 * logger.
 */
package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * description: 单据中心获取发票对象服务类
 *
 */
public class BillCenterInvoiceCoreService {

    /** 日志对象 */
    private static final Log LOGGER = LogFactory.getLog(BillCenterInvoiceCoreService.class);

    /**
     * Description: 通过多条件获取发票数据
     * @param qFilter 查询条件
     * @return 发票数据
     */
    public static DynamicObject queryBillInvoiceByCondition(QFilter qFilter) {

        DynamicObject billInvoiceObj = BusinessDataServiceHelper
            .loadSingle("sim_isomerism_bill_data", "id", new QFilter[]{qFilter});
        // When the filter matches nothing, null is returned and no second load is made.
        if (billInvoiceObj != null) {
            Long pkId = billInvoiceObj.getLong("id");
            // Gives the same result as loadSingleByCondition: the full record for the id found, or
            // null when the filter matches nothing.
            return BusinessDataServiceHelper.loadSingle(pkId, "sim_isomerism_bill_data");
        }
        return null;
    }

    /**
     * Description: 通过多条件获取发票数据
     * @param qFilter 查询条件
     * @return 发票数据
     */
    public static DynamicObject loadSingleByCondition(QFilter qFilter) {

        DynamicObject billInvoiceObj = BusinessDataServiceHelper
            .loadSingle("sim_isomerism_bill_data", "id", new QFilter[]{qFilter});
        if (billInvoiceObj != null) {
            Long pkId = billInvoiceObj.getLong("id");
            return loadSingle(pkId);
        }
        return null;
    }

    /**
     * Description: 通过多条件获取发票集合对象
     * @param qFilter 查询条件
     * @return 发票数据
     */
    public static DynamicObjectCollection loadDynamicObjectCollection(QFilter qFilter) {
        // The collection starts empty and is returned as-is when the query finds nothing, so
        // callers get an empty collection, not null.
        DynamicObjectCollection billInvoiceColl = new DynamicObjectCollection();
        DynamicObject[] isomerismBillDataArray = BusinessDataServiceHelper
            .load("sim_isomerism_bill_data", "id", new QFilter[]{qFilter});
        if (isomerismBillDataArray != null && isomerismBillDataArray.length > 0) {
            for (DynamicObject isomerismBillDataObj : isomerismBillDataArray) {
                Long pkId = isomerismBillDataObj.getLong("id");
                // Makes one extra query per matched id, so N matches cost N+1 loads.
                DynamicObject billInvoiceObject = loadSingle(pkId);
                billInvoiceColl.add(billInvoiceObject);
            }
        }
        return billInvoiceColl;
    }

    /**
     * Description: 通过发票Id获取发票对象
     * @param pkId 发票Id
     * @return 发票数据
     */
    public static DynamicObject loadSingle(Object pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, "sim_isomerism_bill_data");
    }
}
