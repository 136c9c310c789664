/*
 * Builds a comma-separated field list from an entity's metadata, for use as the select-fields
 * argument of data loads, as TaxUtils does. Header fields are listed by name. Each
 * entry-collection property is either skipped or expanded into entryName.fieldName for every field
 * of its rows.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 实体字段列表：按元数据取实体的全部字段名，逗号拼接，作为查询字段
 */
public class PropertieUtil {

    private PropertieUtil() {
    }

    /**
     * 单据头全部字段（不含分录）
     */
    public static String getAllPropertiesSplitByComma(String entityId) {
        return getAllPropertiesSplitByComma(entityId, false);
    }

    /**
     * @param containEntry 是否包含分录字段（分录名.字段名）
     */
    public static String getAllPropertiesSplitByComma(String entityId, boolean containEntry) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            // The entry property's own name is never listed. Only its child fields are, and only
            // when containEntry is true.
            if (property instanceof EntryProp) {
                if (containEntry) {
                    for (IDataEntityProperty entryField : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                        names.add(property.getName() + '.' + entryField.getName());
                    }
                }
            } else {
                names.add(property.getName());
            }
        }
        // Example: header fields id and number plus an entry items with field qty give
        // "id,number,items.qty" when containEntry is true and "id,number" otherwise. An entity
        // with no properties gives an empty string.
        return String.join(",", names);
    }
}
