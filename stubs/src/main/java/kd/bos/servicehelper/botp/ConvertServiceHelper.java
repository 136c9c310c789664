// Stand-in for the Kingdee Cosmic platform (kd.bos): pushes source bills to new target bills by a conversion rule and records the links, in memory, members this app calls only.
package kd.bos.servicehelper.botp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.BotpLinks;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * The conversion rule of ruleId is the resource file botp/&lt;ruleId&gt; (same layout as the metadata files):
 * a line "&lt;target field&gt; &lt;source field&gt;" maps a header field (a source "=value" sets that constant); a line "&lt;target entry&gt; &lt;source entry&gt;"
 * followed by lines indented two spaces maps each source entry row to a new target entry row. Without a rule
 * file, fields and entries of the same name are copied. Each target bill and row gets a new id.
 * A line "plugin &lt;class&gt;" registers a conversion plug-in: it gets the push's custom params as options, may add
 * conditions on the source rows (beforeBuildRowCondition; a source bill with no row meeting them is not pushed) and
 * sees the target bills made (afterConvert).
 * The rule's write-back runs when the target bills are saved by the operation named on its line
 * "writeback &lt;operation&gt; &lt;target entry&gt; &lt;source entry&gt;": the lines indented under it, "&lt;source field&gt; &lt;target field&gt;",
 * lower each linked source row's field by the target row's (a target saved again: by the change since its last write-back);
 * "rowclose &lt;field&gt; &lt;value&gt; &lt;source field&gt;" sets the row's close field once that source field is 0 or less,
 * "billclose &lt;field&gt; &lt;value&gt; &lt;row field&gt; &lt;row value&gt;" the source bill's once all its rows hold that row value.
 */
public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        DynamicObjectType sourceType = EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
        DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
        Rule rule = Rule.load(args.getRuleId(), sourceType, targetType);
        OperateOption option = OperateOption.create();
        args.getCustomParams().forEach(option::setVariableValue);
        List<AbstractConvertPlugIn> plugIns = rule.plugIns(option);
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs();
        plugIns.forEach(p -> p.beforeBuildRowCondition(condition));
        QFilter[] filters = condition.getCustQFilters().toArray(new QFilter[0]);
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = DataStore.find(sourceType.getName(), row.getPrimaryKeyValue());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport("source bill " + row.getPrimaryKeyValue() + " of " + sourceType.getName() + " not found"));
                continue;
            }
            DynamicObject target = convert(args.getRuleId(), source, targetType, rule, filters);
            if (target != null) {
                result.getTargets().add(target);
            }
        }
        AfterConvertEventArgs converted = new AfterConvertEventArgs(new ExtendedDataEntitySet(targetType.getName(), result.getTargets()));
        plugIns.forEach(p -> p.afterConvert(converted));
        if (!result.isSuccess()) {
            result.setMessage(result.getBillReports().size() + " source bill(s) failed");
        }
        return result;
    }

    /** the target bill of source, or null when no source row of a mapped entry (with no entry mapped: the bill) meets the plug-ins' conditions */
    private static DynamicObject convert(String ruleId, DynamicObject source, DynamicObjectType targetType, Rule rule, QFilter[] filters) {
        Map<String[], List<DynamicObject>> sourceRows = new LinkedHashMap<>();
        boolean rowLinks = false;
        for (String[] entry : rule.entries.keySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(entry[1])) {
                if (Query.test(source, filters, Collections.singletonMap(entry[1], sourceRow))) {
                    rows.add(sourceRow);
                }
            }
            sourceRows.put(entry, rows);
            rowLinks = rowLinks || !rows.isEmpty();
        }
        if (rule.entries.isEmpty() ? !Query.test(source, filters, Collections.<String, DynamicObject>emptyMap()) : !rowLinks) {
            return null;
        }
        DynamicObject target = new DynamicObject(targetType);
        target.set("id", DBServiceHelper.genGlobalLongId());
        copy(source, target, rule.head);
        for (Map.Entry<String[], Map<String, String>> entry : rule.entries.entrySet()) {
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entry.getKey()[0]);
            for (DynamicObject sourceRow : sourceRows.get(entry.getKey())) {
                DynamicObject targetRow = targetRows.addNew();
                targetRow.set("id", DBServiceHelper.genGlobalLongId());
                copy(sourceRow, targetRow, entry.getValue());
                BotpLinks.add(ruleId, source.getDataEntityType().getName(), source, sourceRow, targetType.getName(), target, targetRow);
            }
        }
        if (!rowLinks) {
            BotpLinks.add(ruleId, source.getDataEntityType().getName(), source, null, targetType.getName(), target, null);
        }
        return target;
    }

    /** host: the operation saved the target bills objs; runs the write-back of the rules that linked them, where it is declared for that operation */
    public static void writeBack(String operation, DynamicObject[] objs) {
        Map<String, DynamicObject> sources = new LinkedHashMap<>();
        for (DynamicObject target : objs) {
            for (BotpLinks.Link link : BotpLinks.all()) {
                if (link.ruleId == null || !link.targetEntity.equals(target.getDataEntityType().getName())
                        || link.targetBillId() != target.getLong("id")) {
                    continue;
                }
                Rule rule = Rule.load(link.ruleId, EntityMetadataCache.getDataEntityType(link.sourceEntity), target.getDataEntityType());
                DynamicObject source = sources.computeIfAbsent(link.sourceEntity + "/" + link.sourceBillId(),
                        k -> DataStore.find(link.sourceEntity, link.sourceBillId()));
                if (rule.writeBack == null || !operation.equals(rule.writeBack[1]) || source == null) {
                    continue;
                }
                DynamicObject targetRow = row(target.getDynamicObjectCollection(rule.writeBack[2]), link.targetEntryId());
                DynamicObjectCollection rows = source.getDynamicObjectCollection(rule.writeBack[3]);
                DynamicObject sourceRow = row(rows, link.sourceEntryId());
                if (targetRow == null || sourceRow == null) {
                    continue;
                }
                for (Map.Entry<String, String> f : rule.writeBackFields.entrySet()) {
                    BigDecimal value = targetRow.getBigDecimal(f.getValue());
                    BigDecimal last = link.written.put(f.getKey(), value);
                    sourceRow.set(f.getKey(), sourceRow.getBigDecimal(f.getKey()).subtract(last == null ? value : value.subtract(last)));
                }
                if (rule.rowClose != null && sourceRow.getBigDecimal(rule.rowClose[3]).signum() <= 0) {
                    sourceRow.set(rule.rowClose[1], rule.rowClose[2]);
                }
                if (rule.billClose != null && rows.stream().allMatch(r -> rule.billClose[4].equals(r.getString(rule.billClose[3])))) {
                    source.set(rule.billClose[1], rule.billClose[2]);
                }
            }
        }
        sources.values().stream().filter(s -> s != null).forEach(DataStore::save);
    }

    private static DynamicObject row(DynamicObjectCollection rows, long id) {
        return rows.stream().filter(r -> r.getLong("id") == id).findFirst().orElse(null);
    }

    private static void copy(DynamicObject from, DynamicObject to, Map<String, String> fields) {
        for (Map.Entry<String, String> f : fields.entrySet()) {
            to.set(f.getKey(), f.getValue().startsWith("=") ? f.getValue().substring(1) : from.get(f.getValue()));
        }
    }

    /** field maps: header target -> source; per entry (target, source) its row field map; plug-ins; write-back */
    private static class Rule {
        final Map<String, String> head = new LinkedHashMap<>();
        final Map<String[], Map<String, String>> entries = new LinkedHashMap<>();
        final List<String> plugIns = new ArrayList<>();
        /** "writeback", operation, target entry, source entry; its fields source -> target; the close lines */
        String[] writeBack;
        final Map<String, String> writeBackFields = new LinkedHashMap<>();
        String[] rowClose;
        String[] billClose;

        List<AbstractConvertPlugIn> plugIns(OperateOption option) {
            List<AbstractConvertPlugIn> list = new ArrayList<>();
            for (String name : plugIns) {
                try {
                    AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                    plugIn.setOption(option);
                    list.add(plugIn);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("conversion plug-in " + name, e);
                }
            }
            return list;
        }

        static Rule load(String ruleId, DynamicObjectType sourceType, DynamicObjectType targetType) {
            InputStream in = ruleId == null ? null
                    : Thread.currentThread().getContextClassLoader().getResourceAsStream("botp/" + ruleId);
            return in == null ? sameNames(sourceType, targetType) : parse(in, ruleId, targetType);
        }

        static Rule sameNames(DynamicObjectType sourceType, DynamicObjectType targetType) {
            Rule rule = new Rule();
            sameNameFields(sourceType, targetType, rule.head);
            for (IDataEntityProperty p : targetType.getProperties()) {
                IDataEntityProperty s = sourceType.getProperty(p.getName());
                if ("entry".equals(((DynamicProperty) p).getType()) && s != null && "entry".equals(((DynamicProperty) s).getType())) {
                    Map<String, String> rowFields = new LinkedHashMap<>();
                    sameNameFields(((DynamicProperty) s).getItemType(), ((DynamicProperty) p).getItemType(), rowFields);
                    rule.entries.put(new String[]{p.getName(), p.getName()}, rowFields);
                }
            }
            return rule;
        }

        private static void sameNameFields(DynamicObjectType sourceType, DynamicObjectType targetType, Map<String, String> fields) {
            for (IDataEntityProperty p : targetType.getProperties()) {
                String name = p.getName();
                if (!"id".equals(name) && !"seq".equals(name) && !((DynamicProperty) p).isCollection()
                        && sourceType.getProperty(name) != null) {
                    fields.put(name, name);
                }
            }
        }

        /** a line whose target is an entry of the target type starts that entry's row fields (indented below it) */
        static Rule parse(InputStream in, String ruleId, DynamicObjectType targetType) {
            Rule rule = new Rule();
            Map<String, String> current = null;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    int hash = line.indexOf('#');
                    String text = hash >= 0 ? line.substring(0, hash) : line;
                    if (text.trim().isEmpty()) {
                        continue;
                    }
                    String[] parts = text.trim().split("\\s+");
                    if ("plugin".equals(parts[0])) {
                        rule.plugIns.add(parts[1]);
                        continue;
                    } else if ("writeback".equals(parts[0])) {
                        rule.writeBack = parts;
                        current = rule.writeBackFields;
                        continue;
                    } else if ("rowclose".equals(parts[0])) {
                        rule.rowClose = parts;
                        continue;
                    } else if ("billclose".equals(parts[0])) {
                        rule.billClose = parts;
                        continue;
                    }
                    if (parts.length != 2) {
                        throw new IllegalStateException("botp/" + ruleId + ": expected '<target> <source>': " + line);
                    }
                    if (text.startsWith("  ")) {
                        if (current == null) {
                            throw new IllegalStateException("botp/" + ruleId + ": indented under no entry: " + line);
                        }
                        current.put(parts[0], parts[1]);
                    } else if (targetType.getProperty(parts[0]) instanceof DynamicProperty
                            && "entry".equals(((DynamicProperty) targetType.getProperty(parts[0])).getType())) {
                        current = new LinkedHashMap<>();
                        rule.entries.put(parts, current);
                    } else {
                        current = null;
                        rule.head.put(parts[0], parts[1]);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read botp/" + ruleId, e);
            }
            return rule;
        }
    }
}
