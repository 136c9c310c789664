/*
 * Splits the leading administrative-division part of an address into province and city with three
 * prefix-anchored regular expressions. A municipality match fills both fields with the same name.
 * Otherwise a province-level prefix is required, and the city pattern runs only on the text after
 * it.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电（乐企）不动产地址拆分：把行政区划名称（如“广东省深圳市南山区”）拆成省、市
 */
public class AllEleLqAddressSplitUtil {

    /** 直辖市 */
    private static final Pattern MUNICIPALITY = Pattern.compile("^(北京市|天津市|上海市|重庆市)");

    /** 省、自治区、特别行政区 */
    private static final Pattern PROVINCE = Pattern.compile("^(.+?(省|自治区|特别行政区))");

    /** 地级市、自治州、地区、盟 */
    private static final Pattern CITY = Pattern.compile("^(.+?(自治州|地区|盟|市))");

    /**
     * @param address 省市区地址
     * @return province：省（直辖市为市名），city：市（直辖市同省），拆不出时为空串
     */
    public static Map<String, String> split(String address) {
        Map<String, String> result = new HashMap<>(2);
        result.put("province", "");
        result.put("city", "");
        if (StringUtils.isBlank(address)) {
            return result;
        }
        String text = address.trim();
        Matcher municipality = MUNICIPALITY.matcher(text);
        // Municipalities are checked first, so 上海市浦东新区 gives 上海市 for both fields.
        if (municipality.find()) {
            result.put("province", municipality.group(1));
            result.put("city", municipality.group(1));
            return result;
        }
        Matcher province = PROVINCE.matcher(text);
        if (!province.find()) {
            // With no province-level prefix, as in 深圳市南山区, both fields stay empty.
            return result;
        }
        result.put("province", province.group(1));
        // For 广东省深圳市南山区 the remainder is 深圳市南山区, and the lazy match stops at the first suffix,
        // giving 深圳市; if no city suffix follows, only the province is filled.
        Matcher city = CITY.matcher(text.substring(province.end()));
        if (city.find()) {
            result.put("city", city.group(1));
        }
        return result;
    }
}
