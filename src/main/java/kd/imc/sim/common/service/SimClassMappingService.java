/*
 * Reads external-system integration settings from the sim_class_mapping entity, loading only
 * number, class_name and limit_date. The code lookup wraps the system code in an equality filter
 * on number and hands it to the general filtered load.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 外部系统对接配置（sim_class_mapping）：系统编码 number 对应的实现类 class_name 及开票数据分割日期 limit_date
 */
public class SimClassMappingService {

    private static final String ENTITY = "sim_class_mapping";

    private static final String FIELDS = "number,class_name,limit_date";

    /** 系统编码对应的配置，没有时为 null */
    public static DynamicObject getInterfaceByCode(String systemCode) {
        return getInterfaceByCondition(new QFilter("number", "=", systemCode));
    }

    /** 满足条件的第一条配置，没有时为 null */
    public static DynamicObject getInterfaceByCondition(QFilter filter) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, filter.toArray());
    }
}
