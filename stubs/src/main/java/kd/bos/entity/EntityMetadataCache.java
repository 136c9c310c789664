// Stand-in for the Kingdee Cosmic platform (kd.bos): entity metadata, read from the plain files metadata/<entity id> on the classpath, members this app calls only.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

/**
 * Builds a MainEntityType by parsing a classpath text file line by line, and caches it per entity
 * id for the life of the process, so a file edited after its first load is not read again. Each
 * line becomes one property on the level its two-space indent selects: an entry line pushes its
 * row type as the next level, and a shallower line pops back to its own level. A name already on
 * that level is skipped. Every type gets an implicit id, entry rows also get seq, and each
 * mulbasedata row holds an fbasedataid base-data field.
 */
public class EntityMetadataCache {
    /** text 字段未写长度时的最大长度 */
    private static final int DEFAULT_TEXT_LENGTH = 255;
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, EntityMetadataCache::load);
    }

    /**
     * 文件格式：每行 "名称 类型 [目标实体]"，分录字段比分录行多缩进两个空格，# 起注释。
     * text 的第三项可写最大长度，combo 的第三项可写下拉项 "值:名称,值:名称" 及默认值 "default=值"；mainorg 为单据的主组织（基础资料）。每个实体和分录行隐含 id (long)，分录行隐含 seq (integer)。
     */
    private static MainEntityType load(String entityId) {
        String file = "metadata/" + entityId;
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(file);
        if (in == null) {
            throw new IllegalStateException("no metadata for entity '" + entityId + "': missing file src/main/resources/" + file);
        }
        MainEntityType main = new MainEntityType(entityId);
        addImplicit(main, false);
        List<DynamicObjectType> levels = new ArrayList<>();
        levels.add(main);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            int no = 0;
            while ((line = r.readLine()) != null) {
                no++;
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                if (line.trim().isEmpty()) {
                    continue;
                }
                int indent = 0;
                while (line.charAt(indent) == ' ') {
                    indent++;
                }
                // Indents round down, so three spaces give level 1; only spaces count, so a
                // tab-indented line lands at level 0 after trim.
                int level = indent / 2;
                if (level >= levels.size()) {
                    throw new IllegalStateException(file + ":" + no + ": indented under no entry");
                }
                while (levels.size() > level + 1) {
                    levels.remove(levels.size() - 1);
                }
                String[] parts = line.trim().split("\\s+", 3);
                if (parts.length < 2) {
                    throw new IllegalStateException(file + ":" + no + ": expected '<name> <type> [<target>]'");
                }
                DynamicObjectType owner = levels.get(level);
                if (owner.getProperty(parts[0]) != null) {
                    continue;
                }
                DynamicProperty p = newProperty(parts, file + ":" + no);
                owner.getProperties().add(p);
                if ("mainorg".equals(parts[1])) {
                    main.setMainOrg(parts[0]);
                }
                if ("entry".equals(parts[1])) {
                    DynamicObjectType row = new DynamicObjectType(parts[0]);
                    addImplicit(row, true);
                    p.setItemType(row);
                    levels.add(row);
                } else if ("mulbasedata".equals(parts[1])) {
                    DynamicObjectType row = new DynamicObjectType(parts[0]);
                    addImplicit(row, false);
                    row.getProperties().add(new BasedataProp("fbasedataid", parts[2].trim()));
                    p.setItemType(row);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        return main;
    }

    private static void addImplicit(DynamicObjectType type, boolean entry) {
        type.getProperties().add(new DynamicProperty("id", "long", null));
        if (entry) {
            type.getProperties().add(new DynamicProperty("seq", "integer", null));
        }
    }

    /** "0:普通征税,1:减按征收" -> items */
    private static List<ValueMapItem> comboItems(String text) {
        List<ValueMapItem> items = new ArrayList<>();
        for (String item : text.trim().split(",")) {
            if (!item.trim().isEmpty()) {
                String[] vn = item.trim().split(":", 2);
                items.add(new ValueMapItem(vn[0], new LocaleString(vn.length > 1 ? vn[1] : vn[0])));
            }
        }
        return items;
    }

    private static DynamicProperty newProperty(String[] parts, String where) {
        String name = parts[0];
        String type = parts[1];
        switch (type) {
            case "text":
            case "multilang":
                return new TextProp(name, type, parts.length > 2 ? Integer.parseInt(parts[2].trim()) : DEFAULT_TEXT_LENGTH);
            case "combo": {
                String items = parts.length > 2 ? parts[2].trim() : "";
                int d = items.indexOf("default=");
                return new ComboProp(name, comboItems(d < 0 ? items : items.substring(0, d)), d < 0 ? null : items.substring(d + 8).trim());
            }
            case "entry":
                return new EntryProp(name);
            case "basedata":
            case "mainorg":
            case "mulbasedata":
                if (parts.length < 3) {
                    throw new IllegalStateException(where + ": " + type + " needs a target entity");
                }
                return "mulbasedata".equals(type) ? new DynamicProperty(name, type, parts[2].trim()) : new BasedataProp(name, parts[2].trim());
            case "decimal":
            case "integer":
            case "long":
            case "boolean":
            case "date":
                return new DynamicProperty(name, type, null);
            default:
                throw new IllegalStateException(where + ": unknown field type '" + type + "'");
        }
    }
}
