// Stand-in for the Kingdee Cosmic platform (kd.bos): pushes source bills to new target bills by a conversion rule and records the links, in memory, members this app calls only.
package kd.bos.servicehelper.botp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.BotpLinks;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * The conversion rule of ruleId is the resource file botp/&lt;ruleId&gt; (same layout as the metadata files):
 * a line "&lt;target field&gt; &lt;source field&gt;" maps a header field (a source "=value" sets that constant); a line "&lt;target entry&gt; &lt;source entry&gt;"
 * followed by lines indented two spaces maps each source entry row to a new target entry row. Without a rule
 * file, fields and entries of the same name are copied. Each target bill and row gets a new id.
 */
public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        DynamicObjectType sourceType = EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
        DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
        Rule rule = Rule.load(args.getRuleId(), sourceType, targetType);
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = DataStore.find(sourceType.getName(), row.getPrimaryKeyValue());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport("source bill " + row.getPrimaryKeyValue() + " of " + sourceType.getName() + " not found"));
                continue;
            }
            result.getTargets().add(convert(source, targetType, rule));
        }
        if (!result.isSuccess()) {
            result.setMessage(result.getBillReports().size() + " source bill(s) failed");
        }
        return result;
    }

    private static DynamicObject convert(DynamicObject source, DynamicObjectType targetType, Rule rule) {
        DynamicObject target = new DynamicObject(targetType);
        target.set("id", DBServiceHelper.genGlobalLongId());
        copy(source, target, rule.head);
        boolean rowLinks = false;
        for (Map.Entry<String[], Map<String, String>> entry : rule.entries.entrySet()) {
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entry.getKey()[0]);
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(entry.getKey()[1])) {
                DynamicObject targetRow = targetRows.addNew();
                targetRow.set("id", DBServiceHelper.genGlobalLongId());
                copy(sourceRow, targetRow, entry.getValue());
                BotpLinks.add(source.getDataEntityType().getName(), source, sourceRow, targetType.getName(), target, targetRow);
                rowLinks = true;
            }
        }
        if (!rowLinks) {
            BotpLinks.add(source.getDataEntityType().getName(), source, null, targetType.getName(), target, null);
        }
        return target;
    }

    private static void copy(DynamicObject from, DynamicObject to, Map<String, String> fields) {
        for (Map.Entry<String, String> f : fields.entrySet()) {
            to.set(f.getKey(), f.getValue().startsWith("=") ? f.getValue().substring(1) : from.get(f.getValue()));
        }
    }

    /** field maps: header target -> source; per entry (target, source) its row field map */
    private static class Rule {
        final Map<String, String> head = new LinkedHashMap<>();
        final Map<String[], Map<String, String>> entries = new LinkedHashMap<>();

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
