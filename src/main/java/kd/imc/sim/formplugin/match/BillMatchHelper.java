/*
 * Fills derived fields on original bills by checking rule records against each bill with
 * ConditionMatchHelper.verify. matchAll groups bills by organization, writes invoice and line
 * remarks from remark rules loaded newest first, then assigns split and merge rules from scheme
 * settings in priority order, falling back to defaults. Separate entry points set the invoice
 * type, buyer and seller bank and address data, and drawer, payee and reviewer from rule arrays
 * the caller passes in; in each, the first matching rule wins. The split/merge, invoice type,
 * buyer, seller and drawer matchers catch and log exceptions instead of throwing them, so a
 * failure leaves the bill partly or wholly unchanged.
 */
package kd.imc.sim.formplugin.match;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.RemarkSettingConstant;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;

import org.apache.commons.lang3.StringUtils;

public class BillMatchHelper {

    private static final Log logger = LogFactory.getLog(BillMatchHelper.class);

    /**
     * 全部规则匹配
     * @param bills
     */
    public void matchAll(List<DynamicObject> bills, String source) {
        // Bills are grouped by org id converted to long, so each organization's remark rules and
        // schemes are loaded once and shared by all of its bills.
        Map<Long, List<DynamicObject>> orgBillMap = bills.stream().collect(
                Collectors.groupingBy(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.get("orgid"))));
        orgBillMap.forEach((orgId, billList) -> {
            // 获取组织所有备注
            DynamicObject[] remarkArr = getRemarkArr(orgId);
            // With no rules this returns an empty map without querying, so building it before the
            // empty check costs nothing.
            Map<Object, List<DynamicObject>> remarkSchemeMap = getRemarkSchemeMap(remarkArr);
            // Returning here leaves the lambda only, so it skips this organization's remarks; its
            // bills still reach split and merge matching below.
            if (remarkArr.length == 0) {
                return;
            }
            for (DynamicObject bill : billList) {
                matchRemark(bill, remarkArr, remarkSchemeMap);
            }
        });
        // Runs after every remark has been written, so scheme conditions evaluated there see the
        // remarks just built.
        matchSplitOrMergeRule(orgBillMap, source);
    }

    /**
     * The newest-first order matters because matchRemark applies only the first matching rule of
     * each remark type, so the most recently created matching rule wins.
     */
    public DynamicObject[] getRemarkArr(Long orgId) {
        // 按创建时间倒序加载组织下的备注规则
        return BusinessDataServiceHelper.load("bdm_remark",
                String.join(",", "filter_tag", "separator", "namerule", "remarktype", "splittype"),
                new QFilter("org", "=", orgId).toArray(), "createdate desc");
    }

    /**
     * Returns the selected alias settings grouped by remarkid; a rule with no selected setting has
     * no entry, so lookups return null, which getRemarkStr treats as having no aliases.
     */
    public Map<Object, List<DynamicObject>> getRemarkSchemeMap(DynamicObject[] remarkArr) {
        if (remarkArr.length == 0) {
            return new HashMap<>(1);
        }
        // 获取备注的配置别名
        QFilter remarkSchemeFilter = new QFilter("remarkid", "in",
                Stream.of(remarkArr).map(DataEntityBase::getPkValue).toArray())
                .and("selected", "=", "1");
        DynamicObject[] remarkSchemeArr = BusinessDataServiceHelper.load("bdm_remark_select_setting",
                String.join(",", "remarktype", "selectkey", "selectalias", "remarkid"),
                remarkSchemeFilter.toArray());
        return Stream.of(remarkSchemeArr).collect(Collectors.groupingBy(k -> k.get("remarkid")));
    }

    public void matchRemark(DynamicObject bill, DynamicObject[] remarkArr,
                            Map<Object, List<DynamicObject>> remarkSchemeMap) {
        // These flags make each bill take at most one invoice remark rule and one line remark
        // rule: the first of each type whose condition matches.
        boolean setBillRemark = false;
        boolean setItemRemark = false;
        // 遍历组织下备注规则
        for (DynamicObject remark : remarkArr) {
            // A rule whose filter condition fails for this bill is ignored completely.
            if (!ConditionMatchHelper.verify(remark.getString("filter_tag"), bill)) {
                continue;
            }
            // namerule holds comma-separated field keys, read from the bill for invoice remarks
            // and from each item for line remarks.
            String[] fields = remark.getString("namerule").split(",");
            String separator = remark.getString("separator");
            if (StringUtils.isNotBlank(separator) && "换行".equals(separator)) {
                separator = System.lineSeparator();
            }
            // Any remarktype other than the invoice remark value is handled as a line remark.
            if (RemarkSettingConstant.RemarkType.INVOICE_REMARK.getValue()
                    .equals(remark.getString("remarktype"))) {
                // 已设置过发票备注，直接跳过
                if (setBillRemark) {
                    continue;
                }
                setBillRemark = true;
                // 判断字段是否有对应备注显示别名
                String remarkStr = getRemarkStr(bill,
                        remarkSchemeMap.get(remark.getPkValue()),
                        bill.getString("invoiceremark"), fields, separator, remark.getString("splittype"), 230);
                bill.set("invoiceremark", remarkStr);
            } else {
                // 已设置过明细备注，直接跳过，并且发票备注也已设置过了，跳出循环
                if (setItemRemark) {
                    // Once both remark types are set, no later rule can change anything, so the
                    // loop stops.
                    if (setBillRemark) {
                        break;
                    }
                    continue;
                }
                setItemRemark = true;
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    // Each item keeps its own existing remark as the first segment, with a limit
                    // of 200 instead of 230.
                    item.set("remark", getRemarkStr(item, remarkSchemeMap.get(remark.getPkValue()),
                            item.getString("remark"), fields, separator, remark.getString("splittype"), 200));
                }
                // 发票备注与明细备注均已设置，跳出循环
                if (setBillRemark) {
                    break;
                }
            }
        }
    }

    /**
     * 获取备注
     *
     * @param bill             单据
     * @param remarkSelectList 备注别名配置
     * @param originalRemark   原发票备注
     * @param fields           备注字段设置
     * @param separator        分隔符
     * @param splitType        截取方式
     * @param len              备注长度
     * @return String
     */
    private static String getRemarkStr(DynamicObject bill, List<DynamicObject> remarkSelectList, String originalRemark,
                                       String[] fields, String separator, String splitType, int len) {
        // Segments are the original remark first, then the field values in namerule order.
        List<String> remarkList = Lists.newArrayListWithExpectedSize(fields.length);
        if (StringUtils.isNotBlank(originalRemark)) {
            remarkList.add(originalRemark);
        }
        Map<String, String> remarkSelectMap;
        if (CollectionUtils.isEmpty(remarkSelectList)) {
            remarkSelectMap = new HashMap<>(1);
        } else {
            String remarkType;
            // The object type name picks the alias type: the bill header uses invoice remark
            // aliases, anything else, such as a line item, uses line remark aliases.
            if ("sim_original_bill".equals(bill.getDynamicObjectType().getName())) {
                remarkType = RemarkSettingConstant.RemarkType.INVOICE_REMARK.getValue();
            } else {
                remarkType = RemarkSettingConstant.RemarkType.LINE_REMARK.getValue();
            }
            // If two settings share a selectkey, the later one's alias is kept.
            remarkSelectMap = remarkSelectList.stream().filter(select -> remarkType.equals(select.getString("remarktype"))).collect(Collectors.
                    toMap(k -> k.getString("selectkey"), v -> v.getString("selectalias"), (v1, v2) -> v2));
        }
        for (String field : fields) {
            // A field without an alias yields null here, so its value is added without a prefix.
            String remarkValue = getRemarkValue(bill.get(field), remarkSelectMap.get(field));
            if (StringUtils.isNotBlank(remarkValue)) {
                remarkList.add(remarkValue);
            }
        }
        if (separator.equals("换行")) {
            separator = System.lineSeparator();
        }
        // Splitting by length joins all segments and cuts the whole text to len, which may end
        // partway through a field.
        if (RemarkSettingConstant.SplitType.SPLIT_BY_LENGTH.getValue().equals(splitType)) {
            return GBKUtils.cutGBKString(String.join(separator, remarkList), len);
        }

        // Otherwise whole trailing segments are dropped until the text fits: at a limit of 230, a
        // joined length of 250 removes the last segment and checks again; if one segment is left
        // at 240, it is cut to 230. The original remark is the last segment to go.
        while (GBKUtils.getGBKLength(String.join(separator, remarkList)) > len) {
            if (remarkList.size() != 1) {
                remarkList.remove(remarkList.size() - 1);
            } else {
                remarkList.set(0, GBKUtils.cutGBKString(remarkList.get(0), len));
            }
        }
        return String.join(separator, remarkList);
    }

    /**
     * 转换字段值，根据普通文本、日期、关联基础资料进行类别转换
     *
     * @param value       字段值
     * @param selectAlias 备注别名，为空不拼接
     * @return String
     */
    private static String getRemarkValue(Object value, String selectAlias) {
        // Null gives an empty string, which the caller skips as blank, so no alias is added for a
        // missing value.
        if (value == null) {
            return "";
        }
        String val;
        // Trailing zeros are stripped, then values with fewer than two decimals are padded: 12.500
        // becomes 12.5 and then 12.50; 100 becomes 1E+2 with scale -2 and then 100.00; 3.14159
        // stays as it is.
        if (value instanceof BigDecimal) {
            BigDecimal bigVal = ((BigDecimal) value);
            bigVal = bigVal.stripTrailingZeros();
            int scale = bigVal.scale();
            if (scale < 2) {
                bigVal = bigVal.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            val = bigVal.toString();
        } else if (value instanceof Date) {
            // Dates contribute only the day part in yyyy-MM-dd form, and referenced objects
            // contribute their name field.
            val = DateUtils.format((Date) value, "yyyy-MM-dd");
        } else if (value instanceof DynamicObject) {
            val = ((DynamicObject) value).getString("name");
        } else {
            val = String.valueOf(value);
        }
        // The alias is prefixed directly to the value, with no separator between them.
        if (StringUtils.isNotEmpty(selectAlias)) {
            return selectAlias.concat(val);
        }
        return val;
    }

    /**
     * 匹配方案。包括拆分合并规则方案
     */
    public void matchSplitOrMergeRule(Map<Long, List<DynamicObject>> orgBillMap, String source) {
        Set<Map.Entry<Long, List<DynamicObject>>> entries = orgBillMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            // Each organization's errors are caught inside the per-organization method, so a
            // failure in one does not stop the others.
            matchSplitOrMergeRule(entry.getKey(), entry.getValue(), source);
        }
    }


    /**
     * 通过组织匹配拆分合并规则方案
     *
     * @param orgId
     * @param bills
     */
    public void matchSplitOrMergeRule(long orgId, List<DynamicObject> bills, String source) {
        try {
            // When source is "2" (isBotp), a split or merge rule the bill already carries is kept;
            // for other sources both are overwritten.
            boolean isBotp = "2".equals(source);
            // Loaded once per organization and used when the matched scheme has no merge rule or
            // when no scheme matches.
            Object defaultMergeRule = SchemeHelper.getDefaultMergeRuleByOrg(orgId);
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("datasource", "=", source);
            filter.and("status", "=", "0");
            // Only schemes for this organization and source with status "0" are loaded, in
            // ascending priority2, so the lowest value is tried first.
            DynamicObject[] schemes = BusinessDataServiceHelper.load("bdm_scheme_setting", String.join(",", "filter_tag",
                            "splitrulecode", "mergerule", "name"), filter.toArray(),
                    "priority2 asc");
            for (DynamicObject bill : bills) {
                boolean match = false;
                String billSplitRule = bill.getString("splitrule");
                // A value of 0 means the bill carries no merge rule.
                long billMergeRule = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"));
                // A bill that already carries both rules skips scheme matching entirely.
                if (isBotp && StringUtils.isNotBlank(billSplitRule) && !(billMergeRule == 0L)) {
                    logger.info(String.format("单据编号:[%s]上游单据已携带合并规则与拆分规则，不匹配", bill.getString("billno")));
                    continue;
                }
                for (DynamicObject scheme : schemes) {
                    if (!ConditionMatchHelper.verify(scheme.getString("filter_tag"), bill)) {
                        continue;
                    }

                    // The split rule is written unless this is isBotp mode and the bill already
                    // has one.
                    if (!isBotp || !StringUtils.isNotBlank(billSplitRule)) {
                        logger.info(String.format(
                                "单据编号:[%s]匹配到拆分方案[%s]，拆分规则[%s]",
                                bill.getString("billno"), scheme.getString("name"), scheme.get("splitrulecode")));
                        bill.set("splitrule", scheme.get("splitrulecode"));
                    }

                    if (!isBotp || billMergeRule == 0L) {
                        DynamicObject mergeRule = scheme.getDynamicObject("mergerule");
                        // In isBotp mode mergerule is set to a new bdm_merge_rule_strategy object
                        // holding only the id; otherwise the raw id value is stored.
                        if (isBotp) {
                            DynamicObject merge = BusinessDataServiceHelper.newDynamicObject("bdm_merge_rule_strategy");
                            merge.set("id", mergeRule == null ? defaultMergeRule : mergeRule.getPkValue());
                            bill.set("mergerule", merge);
                        } else {
                            bill.set("mergerule", mergeRule == null ? defaultMergeRule : mergeRule.getPkValue());
                        }
                        logger.info(
                                String.format("单据编号:[%s]匹配到合并方案[%s]，合并规则[%s]",
                                        bill.getString("billno"), scheme.getString("name"),
                                        DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"))));
                    }
                    match = true;
                    // The first scheme whose condition matches ends the search, even when it only
                    // supplied one of the two rules.
                    break;
                }
                if (!match) {
                    if (!isBotp || !StringUtils.isNotBlank(billSplitRule)) {
                        logger.info(String.format("单据编号:[%s]未匹配到拆分方案，使用默认拆分规则", bill.getString("billno")));
                        // Fallback split rule code when no scheme matches and no carried split
                        // rule is kept.
                        bill.set("splitrule", "000000_s");
                    }
                    // In isBotp mode a merge rule carried from upstream is kept even when no
                    // scheme matched.
                    if (isBotp && !(billMergeRule == 0L)) {
                        continue;
                    }
                    if (isBotp) {
                        DynamicObject merge = BusinessDataServiceHelper.newDynamicObject("bdm_merge_rule_strategy");
                        merge.set("id", defaultMergeRule);
                        bill.set("mergerule", merge);
                    } else {
                        bill.set("mergerule", defaultMergeRule);
                    }
                    logger.info(String.format("单据编号:[%s]未匹配到合并方案，使用默认合并规则", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"))));
                }


            }
        } catch (Exception e) {
            // Bills processed before the error keep their changes; the remaining bills of this
            // organization are left untouched.
            logger.error("匹配拆分合并规则报错" + e.getMessage(), e);
        }
    }


    /**
     * 匹配票种
     */
    public void matchInvoiceType(BillVo billVo, DynamicObject[] invoiceTypeManage) {
        try {
            // An invoice type already present is never overwritten.
            if (StringUtils.isNotBlank(billVo.getInvoiceType())) {
                return;
            }
            // 转成匹配到对象结构。避免获取不到对应对象数据
            DynamicObject bill = DynamicObjectUtil.bean2DynamicObject(
                    billVo, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
            // Records are tried in the order the caller passes them, and the first match sets the
            // type.
            for (DynamicObject manage : invoiceTypeManage) {
                if (ConditionMatchHelper.verify(manage.getString("filter_tag"), bill)) {
                    billVo.setInvoiceType(manage.getString("invoicetype"));
                    return;
                }
            }
        } catch (Exception e) {
            logger.error("匹配票种报错" + e.getMessage(), e);
        }
    }

    /**
     * 匹配购方信息
     *
     * @param bill
     */
    public void matchBuyerAddrAndBank(DynamicObject bill, DynamicObjectCollection bankAddrCollect) {
        try {
            // Sorts a copy by ascending priority, so lower numbers are tried first; the collection
            // itself keeps its order.
            List<DynamicObject> bankAddrList = (List<DynamicObject>) bankAddrCollect.stream()
                    .sorted(Comparator.comparing(o -> o.getInt("priority")))
                    .collect(Collectors.toList());
            for (DynamicObject bankAddr : bankAddrList) {
                String filterStr = bankAddr.getString("filter_tag");
                // A strategy without a condition is never matched here, but it can still be chosen
                // as the default below.
                if (StringUtils.isBlank(filterStr)) {
                    continue;
                }
                // 按优先级匹配到第一个策略就返回
                if (ConditionMatchHelper.verify(filterStr, bill)) {
                    logger.info(String.format("购方地址电话已匹配到，策略id为[%s]，策略条件为[%s]", bankAddr.getPkValue(), filterStr));
                    fillBuyerAddrAndBank(bill, bankAddr);
                    return;
                }
            }

            // The fallback is the first isdefault strategy in priority order; if there is none,
            // the buyer fields stay as they were.
            bankAddrList.stream().filter(bank -> bank.getBoolean("isdefault")).findFirst().ifPresent(bankAddr -> {
                logger.info("购方地址电话使用默认条件");
                fillBuyerAddrAndBank(bill, bankAddr);
            });

        } catch (Exception e) {
            logger.error("匹配购方地址电话报错" + e.getMessage(), e);
        }
    }

    private void fillBuyerAddrAndBank(DynamicObject bill, DynamicObject bankAddr) {
        // All four buyer fields are overwritten from the strategy, even when the strategy's value
        // is blank.
        bill.set("buyerbank", bankAddr.getString("itemopeningbank"));
        bill.set("buyeraddr", bankAddr.getString("itemaddr"));
        bill.set("buyerphone", bankAddr.getString("itemmobilephone"));
        bill.set("buyeremail", bankAddr.getString("itememail"));
    }

    /**
     * 匹配销方信息
     *
     * @param bill
     */
    public void matchSalerAddrAndBank(DynamicObject bill, DynamicObject[] invoiceSettingArr) {
        try {
            // Sorting on the ischeck string puts values that compare lower than "1", such as "0",
            // first, so conditional settings are tried before the default; the sort is stable, so
            // ties keep array order.
            List<DynamicObject> invoiceSettingList = Arrays.stream(invoiceSettingArr)
                    .sorted(Comparator.comparing(o -> o.getString("ischeck")))
                    .collect(Collectors.toList());
            for (DynamicObject setting : invoiceSettingList) {
                // A setting with ischeck "1" is applied without checking its condition and ends
                // the search.
                if ("1".equals(setting.get("ischeck"))) {
                    logger.info("销方地址电话使用默认条件");
                    fillSaleAddrAndBank(bill, setting);
                    return;
                }
                String filterStr = setting.getString("filter_tag");
                if (StringUtils.isBlank(filterStr)) {
                    continue;
                }
                // 匹配到第一个策略就返回
                if (ConditionMatchHelper.verify(filterStr, bill)) {
                    logger.info(String.format("销方地址电话已匹配到，策略id为[%s]，策略条件为[%s]", setting.getPkValue(), filterStr));
                    fillSaleAddrAndBank(bill, setting);
                    return;
                }
            }
        } catch (Exception e) {
            logger.error("匹配销方地址电话报错" + e.getMessage(), e);
        }
    }

    /**
     * Only the bank and address are set; no seller phone field is written here.
     */
    private void fillSaleAddrAndBank(DynamicObject bill, DynamicObject setting) {
        bill.set("salerbank", setting.getString("openuserbank"));
        bill.set("saleraddr", setting.getString("invoiceaddr"));
    }


    /**
     * 匹配开票人策略
     *
     * @param bill
     * @param drawerStrategyArr
     * @param defaultDrawerStrategy
     */
    public void matchDrawer(DynamicObject bill, DynamicObject[] drawerStrategyArr, DynamicObject defaultDrawerStrategy) {
        try {
            // Strategies are tried in the caller's array order, and the first matching one is
            // applied.
            for (DynamicObject drawerStrategy : drawerStrategyArr) {
                String filterStr = drawerStrategy.getString("filter_tag");
                if (ConditionMatchHelper.verify(filterStr, bill)) {
                    logger.info(String.format("开票人策略已匹配到，策略id为[%s]，策略条件为[%s]", drawerStrategy.getPkValue(), filterStr));
                    setDrawersWithStrategy(drawerStrategy, bill);
                    return;
                }
            }
            logger.info("开票人策略使用默认策略");
            // The caller's default strategy is applied when no strategy matches.
            setDrawersWithStrategy(defaultDrawerStrategy, bill);
        } catch (Exception e) {
            logger.error("匹配票种报错" + e.getMessage(), e);
        }
    }

    /**
     * The drawer is resolved first, the payee uses the resolved drawer, and the reviewer uses the
     * resolved payee, so this order must be kept. drawerInfo gathers the three results, and the
     * bill fields are then set from it whatever it holds.
     */
    private void setDrawersWithStrategy(DynamicObject strategy, DynamicObject bill) {
        DrawerStrategyDTO strategyDTO = DrawerStrategyHelper.getSpecialStrategy(strategy);
        DrawerInfo drawerInfo = new DrawerInfo();
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
        String jqbh = bill.getString("jqbh");
        DynamicObject drawer = DrawerStrategyHelper.dealDrawer(orgId, jqbh, bill.getString("drawer"), drawerInfo, strategyDTO);
        DynamicObject payee = DrawerStrategyHelper.dealPayee(orgId, jqbh, bill.getString("payee"), drawerInfo, drawer, strategyDTO);
        DrawerStrategyHelper.dealReviewer(orgId, jqbh, bill.getString("reviewer"), drawerInfo, payee, strategyDTO);
        bill.set("drawer", drawerInfo.getDrawer());
        bill.set("payee", drawerInfo.getPayee());
        bill.set("reviewer", drawerInfo.getReviewer());
    }


}
