// Stand-in for the Kingdee Cosmic platform (kd.bos): base data control (which orgs see which base data; assignments kept as rows of bd_assign) and exchange rates (rows of bd_exrate), in the in-memory store, members this app calls only.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** 基础资料上表示所属组织的字段：创建组织、使用组织、组织 */
    private static final String[] ORG_FIELDS = {"createorg", "useorg", "org"};

    /**
     * 组织 orgId 可用的 entityId 基础资料：所属组织（createorg/useorg/org 之一）是 orgId 的，或分配给了 orgId 的；
     * 实体没有组织字段时全部可用。
     */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        List<Object> ids = new ArrayList<>();
        List<Long> assigned = new ArrayList<>();
        for (DynamicObject a : DataStore.all("bd_assign")) {
            if (entityId.equals(a.getString("entity")) && orgId != null && orgId == a.getLong("orgid")) {
                assigned.add(a.getLong("dataid"));
            }
        }
        for (DynamicObject row : DataStore.all(entityId)) {
            boolean hasOrgField = false;
            boolean mine = false;
            for (String f : ORG_FIELDS) {
                if (type.getProperty(f) != null) {
                    hasOrgField = true;
                    mine = mine || (orgId != null && orgId == orgOf(row, f));
                }
            }
            if (!hasOrgField || mine || assigned.contains(row.getLong("id"))) {
                ids.add(row.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }

    /** 新增的基础资料：没有创建组织/使用组织的，取其组织（org）或当前组织 */
    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            DynamicObjectType type = obj.getDataEntityType();
            long org = type.getProperty("org") != null && orgOf(obj, "org") != 0L
                    ? orgOf(obj, "org") : RequestContext.get().getOrgId();
            for (String f : new String[]{"createorg", "useorg"}) {
                if (type.getProperty(f) != null && orgOf(obj, f) == 0L) {
                    obj.set(f, org);
                }
            }
        }
    }

    /** 把组织 fromOrgId 的基础资料 dataIds 分配给组织 toOrgIds（每个分配存一行 bd_assign） */
    public static void batchAssignWithDetail(String entityId, Long fromOrgId, List<Long> dataIds, List<Long> toOrgIds) {
        for (Long dataId : dataIds) {
            for (Long orgId : toOrgIds) {
                DynamicObject a = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_assign"));
                a.set("entity", entityId);
                a.set("dataid", dataId);
                a.set("orgid", orgId);
                a.set("fromorgid", fromOrgId);
                DataStore.save(a);
            }
        }
    }

    /**
     * 汇率表 exrateTableId 中 date 当天有效（生效日期不晚于 date 的最新一条）的 fromCurrId -> toCurrId 汇率；
     * 直接标价为 1 原币折合的目标币，间接标价为其倒数；只有反向汇率时取其倒数；没有时为 null。
     */
    public static BigDecimal getExchangeRateByQuoteType(Long fromCurrId, Long toCurrId, Long exrateTableId, Date date, boolean isDirect) {
        if (fromCurrId != null && fromCurrId.equals(toCurrId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = rate(fromCurrId, toCurrId, exrateTableId, date);
        if (rate == null) {
            BigDecimal reverse = rate(toCurrId, fromCurrId, exrateTableId, date);
            rate = reverse == null || reverse.signum() == 0 ? null : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
        }
        if (rate == null || isDirect || rate.signum() == 0) {
            return rate;
        }
        return BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(Long fromCurrId, Long toCurrId, Long exrateTableId, Date date) {
        DynamicObject best = null;
        for (DynamicObject row : DataStore.all("bd_exrate")) {
            Date effect = row.getDate("effectdate");
            if (row.getLong("fromcurr") == nz(fromCurrId) && row.getLong("tocurr") == nz(toCurrId)
                    && row.getLong("exratetable") == nz(exrateTableId)
                    && (date == null || effect == null || !effect.after(date))
                    && (best == null || best.getDate("effectdate") == null || (effect != null && effect.after(best.getDate("effectdate"))))) {
                best = row;
            }
        }
        return best == null ? null : best.getBigDecimal("rate");
    }

    /** 组织字段的值：基础资料取其 id */
    private static long orgOf(DynamicObject obj, String field) {
        DynamicProperty p = (DynamicProperty) obj.getDataEntityType().getProperty(field);
        return obj.getLong(p.isBasedata() ? field + "_id" : field);
    }

    private static long nz(Long v) {
        return v == null ? 0L : v;
    }
}
