/*
 * Evaluates a rule's JSON condition against one data object in two passes. First, each row is
 * reduced to a boolean by reading its field path and comparing the values. Second, these booleans,
 * the bracket tokens and the and/or words form a token list that the nested Expression parses by
 * recursive descent, so and binds tighter than or. verify is the only entry point. The helpers
 * keep no state, and each Expression is used once because its cursor only moves forward.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.formplugin.match.dto.VerifyQFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 条件匹配：判断单据是否满足规则上配置的条件（filter_tag）
 * <p>
 * 条件为 JSON：{"filterRow":[{"fieldName":"invoicetype","compareType":"=","value":[{"value":"026"}],
 * "leftBracket":"(","rightBracket":"","logic":"or"}, ...]}
 * <ul>
 * <li>fieldName：字段标识，可用"."取分录或基础资料的字段，如 sim_original_bill_item.goodsname、orgid.number；
 * 基础资料字段本身按主键比较，布尔字段按"1"/"0"比较，日期按"yyyy-MM-dd HH:mm:ss"截取到条件值的长度比较</li>
 * <li>compareType：= != &gt; &gt;= &lt; &lt;= in "not in" like（包含）"not like" "is null"（为空）"is not null"</li>
 * <li>value：条件值列表，in/not in 取全部，其余取第一个</li>
 * <li>leftBracket/rightBracket：左右括号，可多个；logic：and/or，连接本行与下一行，and 优先于 or</li>
 * </ul>
 * 分录字段有任一行满足即满足（否定比较为"没有一行满足肯定比较"）；条件为空时视为满足。
 */
public class ConditionMatchHelper {

    public static boolean verify(String filterStr, DynamicObject data) {
        if (StringUtils.isBlank(filterStr)) {
            return true;
        }
        JSONArray rows = JSONObject.parseObject(filterStr).getJSONArray("filterRow");
        if (rows == null || rows.isEmpty()) {
            return true;
        }
        // 逐行求值后按括号、and/or 组合；多余的右括号忽略，缺少的右括号补在最后
        List<Object> tokens = new ArrayList<>(rows.size() * 4);
        // depth counts open brackets that are still unclosed. Capping each row's right brackets at
        // depth keeps it from going negative. For example, rows "((" a ")" and b with no right
        // bracket on b give the tokens ( ( a ) and b ), with the final ) added at the end.
        int depth = 0;
        for (int i = 0; i < rows.size(); i++) {
            VerifyQFilter filter = toFilter(rows.getJSONObject(i));
            int left = StringUtils.countMatches(filter.getLeftBracket(), '(');
            depth += left;
            tokens.addAll(Collections.nCopies(left, "("));
            tokens.add(matches(filter, data));
            int right = Math.min(depth, StringUtils.countMatches(filter.getRightBracket(), ')'));
            depth -= right;
            tokens.addAll(Collections.nCopies(right, ")"));
            if (i < rows.size() - 1) {
                // The last row's logic is never read. Any value other than "or", including null or
                // blank, counts as and.
                tokens.add("or".equalsIgnoreCase(StringUtils.trim(filter.getLogic())) ? "or" : "and");
            }
        }
        tokens.addAll(Collections.nCopies(depth, ")"));
        // For rows a or b and c with no brackets, the result is a or (b and c).
        return new Expression(tokens).or();
    }

    private static VerifyQFilter toFilter(JSONObject row) {
        VerifyQFilter filter = new VerifyQFilter();
        filter.setProperty(row.getString("fieldName"));
        // Trimming and lowercasing let values such as " IN " or "Not Like" match the cases in
        // test.
        filter.setCp(StringUtils.lowerCase(StringUtils.trim(row.getString("compareType"))));
        List<Object> values = new ArrayList<>();
        JSONArray valueArr = row.getJSONArray("value");
        if (valueArr != null) {
            for (int i = 0; i < valueArr.size(); i++) {
                values.add(valueArr.getJSONObject(i).get("value"));
            }
        }
        filter.setValue(values);
        filter.setLeftBracket(row.getString("leftBracket"));
        filter.setRightBracket(row.getString("rightBracket"));
        filter.setLogic(row.getString("logic"));
        return filter;
    }

    @SuppressWarnings("unchecked")
    private static boolean matches(VerifyQFilter filter, DynamicObject data) {
        String cp = StringUtils.defaultString(filter.getCp());
        // Each negative form is evaluated through its positive counterpart: not in to in, not like
        // to like, != and <> to =, and is not null to is null. The result is then flipped. For an
        // entry field, "!=" x therefore holds only when no row equals x. When no values are
        // collected, as with an empty entry, "is null" gives false and "is not null" gives true.
        boolean negate = cp.startsWith("not ") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        String positive = negate ? ("is not null".equals(cp) ? "is null" : cp.replace("not ", "").replace("!=", "=").replace("<>", "=")) : cp;
        List<Object> conditionValues = (List<Object>) filter.getValue();
        List<Object> fieldValues = new ArrayList<>();
        collect(data, filter.getProperty().split("\\."), 0, fieldValues);
        for (Object fieldValue : fieldValues) {
            if (test(positive, plain(fieldValue), conditionValues)) {
                return !negate;
            }
        }
        return negate;
    }

    /**
     * 按字段路径取值，分录展开为每一行的值
     */
    private static void collect(Object obj, String[] path, int index, List<Object> values) {
        // Collections are expanded row by row at the same path index. A path that hits a
        // non-DynamicObject before its end adds null. For example, orgid.number with orgid empty
        // adds one null value.
        if (obj instanceof Collection) {
            for (Object row : (Collection<?>) obj) {
                collect(row, path, index, values);
            }
        } else if (index < path.length && obj instanceof DynamicObject) {
            collect(((DynamicObject) obj).get(path[index]), path, index + 1, values);
        } else {
            values.add(index < path.length ? null : obj);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            // Base data compares by primary key, so the condition value must be that key. Booleans
            // become "1" or "0".
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static boolean test(String cp, Object fieldValue, List<Object> conditionValues) {
        // Only in reads every condition value; all other operators use the first one. An empty
        // value list makes first null, which compare treats as the smallest value.
        Object first = conditionValues.isEmpty() ? null : conditionValues.get(0);
        switch (cp) {
            case "is null":
                return fieldValue == null || StringUtils.isBlank(fieldValue.toString());
            case "=":
                return compare(fieldValue, first) == 0;
            case ">":
                return compare(fieldValue, first) > 0;
            case ">=":
                return compare(fieldValue, first) >= 0;
            case "<":
                return compare(fieldValue, first) < 0;
            case "<=":
                return compare(fieldValue, first) <= 0;
            case "in":
                for (Object conditionValue : conditionValues) {
                    if (compare(fieldValue, conditionValue) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
                return fieldValue != null && first != null && fieldValue.toString().contains(first.toString());
            default:
                // An unknown compare type makes the whole verify call throw instead of being
                // treated as no match.
                throw new IllegalArgumentException("unsupported compareType: " + cp);
        }
    }

    /**
     * 数值按大小、日期按格式化文本、其余按文本比较；空值最小
     */
    private static int compare(Object fieldValue, Object conditionValue) {
        if (fieldValue == null || conditionValue == null) {
            // Null sorts below everything, and two nulls are equal, so "=" with no condition value
            // matches a null field.
            return fieldValue == conditionValue ? 0 : (fieldValue == null ? -1 : 1);
        }
        String condition = conditionValue.toString().trim();
        if (fieldValue instanceof Date) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) fieldValue);
            // The formatted date is cut to the condition's length. A 10-character condition
            // compares only the yyyy-MM-dd part, so "=" matches any time on that day.
            return date.substring(0, Math.min(date.length(), condition.length())).compareTo(condition);
        }
        if (fieldValue instanceof Number) {
            try {
                // BigDecimal comparison makes 1.0 equal 1. A non-numeric condition falls back to
                // text comparison.
                return new BigDecimal(fieldValue.toString()).compareTo(new BigDecimal(condition));
            } catch (NumberFormatException e) {
                return fieldValue.toString().compareTo(condition);
            }
        }
        // Text comparison is lexicographic, so "10" sorts before "9".
        return fieldValue.toString().compareTo(condition);
    }

    /**
     * 括号与 and/or 的组合求值：or := and ("or" and)*；and := 因子 ("and" 因子)*；因子 := "(" or ")" | 行结果
     */
    private static class Expression {
        private final List<Object> tokens;
        /**
         * pos is the shared cursor into tokens that all three parse methods advance.
         */
        private int pos;

        Expression(List<Object> tokens) {
            this.tokens = tokens;
        }

        boolean or() {
            boolean result = and();
            while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
                pos++;
                // and() is called before result is combined. Short-circuit || placed after result
                // could skip the call, leave the tokens unconsumed and break the parse.
                result = and() | result;
            }
            return result;
        }

        private boolean and() {
            boolean result = factor();
            while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
                pos++;
                result = factor() & result;
            }
            return result;
        }

        private boolean factor() {
            // This assumes a token remains. verify's well-formed token list ensures this.
            Object token = tokens.get(pos++);
            if ("(".equals(token)) {
                boolean result = or();
                // 跳过对应的右括号
                pos++;
                return result;
            }
            return (Boolean) token;
        }
    }
}
