/*
 * Reads front-system configuration records (sim_front_system_cfg) and source-to-target
 * organization mappings (sim_source_targe_org_rel). It also checks whether a system code belongs
 * to a fixed set of codes allowed automatic operation. The loaders query ids only and then load
 * each matched row in full by primary key, returning a single object or a collection. The class
 * keeps no fields, so every call queries afresh.
 */
package kd.imc.sim.billcenter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * description: 组织映射关系服务类
 *
 */
public class BillCenterOrgMappingService {

    /**
     * Description: 组织映射关系，支持自动操作的系统编码集合
     * @return 系统编码集合
     */
    public List<String> getSystemCodeListMethod() {
        // A new list is built on each call, so a caller can change the returned list without
        // affecting later calls. The list holds eight codes.
        List<String> systemCodeList = new ArrayList<>();
        systemCodeList.add("CH");
        systemCodeList.add("CHIMEL");
        systemCodeList.add("GZCLXJH");
        systemCodeList.add("HQBH");
        systemCodeList.add("MSH");
        systemCodeList.add("PANDAH");
        systemCodeList.add("PH");
        systemCodeList.add("YH");
        return systemCodeList;
    }

    /**
     * Description: 校验系统编码是否是支持自动操作的系统
     * @param systemCode 系统编码
     * @return true-是指定系统，false-不是
     */
    public boolean dealCheckSystemCodeIsOpera(String systemCode) {

        List<String> systemCodeList = this.getSystemCodeListMethod();

        // The match is exact and case-sensitive: "CH" returns true, "ch" returns false, and null
        // returns false because the list holds no null.
        return systemCodeList.contains(systemCode);
    }

    /**
     * Description: 加载全量系统配置数据
     * @return 系统配置数据
     */
    public DynamicObjectCollection loadAllFrontSystemList() {
        // The constant 1 = 1 condition places no restriction, so the id of every configuration row
        // is read.
        QFilter qFilter = new QFilter("1", "=", 1);
        DynamicObject[] frontSystemObjects = BusinessDataServiceHelper.load("sim_front_system_cfg", "id", new QFilter[]{qFilter});
        DynamicObjectCollection frontSystemColl = new DynamicObjectCollection();
        for (DynamicObject frontSystemObj : frontSystemObjects) {
            Long pkId = frontSystemObj.getLong("id");
            // Makes one full load per row, so N configured systems cost N+1 queries.
            DynamicObject frontSystemObject = loadSingle(pkId);
            frontSystemColl.add(frontSystemObject);
        }

        return frontSystemColl;
    }

    /**
     * Description: 通过标识获取前置系统对象
     * @param pkId 前置系统标识
     * @return 前置系统对象
     */
    public DynamicObject loadSingle(Long pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, "sim_front_system_cfg");
    }

    /**
     * Description: 通过查询条件获取前置系统对象
     * @param qFilter 查询条件
     * @return 前置系统对象
     */
    public DynamicObject loadSingle(QFilter qFilter) {
        DynamicObject frontSystemObj = BusinessDataServiceHelper
            .loadSingle("sim_front_system_cfg", "id", new QFilter[]{qFilter});
        // Returns null when the filter matches nothing. Otherwise the id found is reloaded in full
        // through loadSingle(Long).
        if (frontSystemObj != null) {
            Long pkId = frontSystemObj.getLong("id");
            return loadSingle(pkId);
        }
        return null;
    }

    /**
     * Description: 加载源目标组织映射关系
     * @param qFilter 查询条件
     * @return 组织映射关系集合
     */
    public DynamicObjectCollection loadSourceTargetOrgMapping(QFilter qFilter) {
        DynamicObject[] sourceTargeArray =
            BusinessDataServiceHelper.load("sim_source_targe_org_rel", "id", new QFilter[]{qFilter});
        DynamicObjectCollection sourceTargets = new DynamicObjectCollection();
        for (DynamicObject sourceTarge : sourceTargeArray) {
            Long pkId = sourceTarge.getLong("id");
            // Loads directly by primary key of the mapping entity, because loadSingle(Long) reads
            // the configuration entity instead.
            DynamicObject orgMappingObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_source_targe_org_rel");
            sourceTargets.add(orgMappingObject);
        }
        return sourceTargets;
    }

    /**
     * Description: 通过查询条件加载目标源单个组织映射关系
     * @param qFilter 查询条件
     * @return 组织映射关系对象
     */
    public DynamicObject loadSingleTargetOrgMapping(QFilter qFilter) {
        DynamicObject sourceTarge = BusinessDataServiceHelper
            .loadSingle("sim_source_targe_org_rel", "id", new QFilter[]{qFilter});
        // Follows the same two-step pattern as loadSingle(QFilter), but for the mapping entity,
        // and returns null when nothing matches.
        if (sourceTarge != null) {
            Long pkId = sourceTarge.getLong("id");
            DynamicObject orgMappingObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_source_targe_org_rel");
            return orgMappingObject;
        }
        return null;
    }

    /**
     * Description: 通过系统编码加载系统资料对象
     * @param systemCode 系统编码
     * @return 系统配置信息
     */
    public DynamicObject loadSingleBySystemCode(String systemCode) {

        // Matches the system code against the configuration's number field. The result is null
        // when no configuration has that number.
        QFilter qFilter = new QFilter("number", "=", systemCode);
        DynamicObject frontSystemObject = loadSingle(qFilter);

        return frontSystemObject;
    }

    /**
     * Description: 通过查询条件加载系统配置数据
     * @param qFilter 查询条件
     * @return 系统配置数据
     */
    public DynamicObjectCollection loadSystemCfgDataByCondition(QFilter qFilter) {
        // The collection starts empty, so a filter that matches nothing yields an empty
        // collection.
        DynamicObjectCollection frontSystemColl = new DynamicObjectCollection();
        DynamicObject[] frontSystemObjects = BusinessDataServiceHelper.load("sim_front_system_cfg", "id", new QFilter[]{qFilter});
        for (DynamicObject frontSystemObj : frontSystemObjects) {
            Long pkId = frontSystemObj.getLong("id");
            DynamicObject systemCfgObject = loadSingle(pkId);
            frontSystemColl.add(systemCfgObject);
        }
        return frontSystemColl;
    }

}
