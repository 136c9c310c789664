/*
 * Groups original bills into sets that may be issued as one invoice, and groups the detail rows of
 * such a set into lines that may be combined. getMergeBillMap first splits off bills that must
 * stay alone, then buckets the rest by merge rule and by a key built from header fields.
 * getMergeBillDetailMap does the same for rows, attaching discount rows (rowtype "1") to goods
 * rows (rowtype "2"). calcBillHeadAmount, fillInSplitRule, adjustmentTailDifference and
 * clearItemInfo then rework a merged bill object's totals, split rule, tax tail differences and
 * cleared fields. The system-source exclusion set is shared static state, rebuilt by
 * getMergeBillMap before notMergeBill reads it.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TaxDiffEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;

import org.apache.commons.collections.CollectionUtils;

/**
 * 票面原始单据合并
 */
public class BillMergeMethod {

	/** 分隔符 ● ◆ ■ */
	public static final String SEPARATOR = "\u25CF\u25C6\u25A0";

	/**
	 * Fixed system-source codes whose bills are never merged; each getMergeBillMap call copies
	 * this set as the base of the live exclusion set.
	 */
	private static Set<String> NOT_MERGE_BILL_SYSTEM_SOURCE = new HashSet<String>(16);

	static {
		NOT_MERGE_BILL_SYSTEM_SOURCE.add("YNZY_TOBACCO");
		NOT_MERGE_BILL_SYSTEM_SOURCE.add("KINGDEE_FI");
		NOT_MERGE_BILL_SYSTEM_SOURCE.add("AR_FINARBILL");
		NOT_MERGE_BILL_SYSTEM_SOURCE.add("AR_BUSBILL");
		NOT_MERGE_BILL_SYSTEM_SOURCE.add("财务应收单");
		NOT_MERGE_BILL_SYSTEM_SOURCE.add("KINGDEECLOUD");
		NOT_MERGE_BILL_SYSTEM_SOURCE.add("XKQJ");
		NOT_MERGE_BILL_SYSTEM_SOURCE.add("BGD_COLLECT");
	}

	/**
	 * Replaced as a whole on each getMergeBillMap call, never changed in place, so a reader sees
	 * either the old set or the complete new one.
	 */
	private static volatile Set<String> notMergeBillSystemSources = NOT_MERGE_BILL_SYSTEM_SOURCE;

	/**
	 * Fields used in place of the rule's item merge key when building the key that matches
	 * discount rows to goods rows; rowtype and price are left out.
	 */
	private static final String[] discountMergeField = new String[] { "goodscode", "policylogo", "policycontants" };

	/**
	 * 获取原始单据合并集合
	 */
	public static LinkedHashMap<String, List<DynamicObject>> getMergeBillMap(DynamicObject[] bills,
	    Map<Object, DynamicObject> mergeRuleMap) {

		// The filter 1 = 1 matches every callback configuration record, so every configured
		// business_system_code is added to the exclusion set.
		Map<Object, DynamicObject> easBusinessSystems = BusinessDataServiceHelper.loadFromCache(
		    "invsm_callback_config", "business_system_code", new QFilter("1", "=", 1).toArray());
		Set<String> notMergeSources = new HashSet<>(NOT_MERGE_BILL_SYSTEM_SOURCE);
		notMergeSources
		    .addAll(easBusinessSystems.values().stream().map(eas -> eas.getString("business_system_code"))
		        .collect(Collectors.toSet()));
		// Published before the loop below so notMergeBill checks against the configuration just
		// loaded.
		notMergeBillSystemSources = notMergeSources;

		LinkedHashMap<String, List<DynamicObject>> mergeGroupMap = new LinkedHashMap<>(bills.length);
		// 区分【不能合并】的单据，然后根据数据的合并key分组
		for (DynamicObject bill : bills) {
			// A bill that may not merge is keyed by its own primary key, so it always forms a
			// group of one.
			if (notMergeBill(bill)) {
				// 设置一个唯一键来保证不能合并的数据各自成一组的
				mergeGroupMap.put(bill.getPkValue().toString(), Collections.singletonList(bill));
			}

			else {
				DynamicObject mergeRule = bill.getDynamicObject("mergerule");
				List<DynamicObject> mergeList;
				if (mergeRule == null) {
					// Bills without a merge rule share the bucket "0"; bills with a rule are
					// bucketed by the rule's primary key.
					mergeList = mergeGroupMap.computeIfAbsent("0", k -> new ArrayList<>());
				} else {
					mergeList = mergeGroupMap.computeIfAbsent(mergeRule.getPkValue().toString(), k -> new ArrayList<>());
				}
				mergeList.add(bill);
			}
		}

		LinkedHashMap<String, List<DynamicObject>> returnMap = new LinkedHashMap<>(bills.length);
		Set<Map.Entry<String, List<DynamicObject>>> mergeGroupEntry = mergeGroupMap.entrySet();
		for (Map.Entry<String, List<DynamicObject>> entry : mergeGroupEntry) {
			List<DynamicObject> mergeList = entry.getValue();
			// A bucket holding one bill needs no key, so it passes through under its bucket key.
			if (mergeList.size() == 1) {
				returnMap.put(entry.getKey(), entry.getValue());
				continue;
			}
			// 进行组装分组
			LinkedHashMap<String, List<DynamicObject>> collect = mergeList.stream()
			    .collect(Collectors.groupingBy(bill -> getMergeBillKey(bill, mergeRuleMap), LinkedHashMap::new,
			        Collectors.toList()));
			// groupingBy into a LinkedHashMap keeps groups in first-seen order. Example: three
			// bills under one rule, two with the same buyer and all other key fields equal, yield
			// two groups.
			returnMap.putAll(collect);
		}

		return returnMap;
	}

	/**
	 * 是否不能合并
	 */
	private static boolean notMergeBill(DynamicObject bill) {
		// A bill with the deduction taxation style or a nonzero deduction falls through to the
		// final return true; only other bills reach the checks inside.
		if (!TaxedTypeEnum.deduction.getValue().equals(bill.getString("taxationstyle"))
		    && bill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) == 0) {
			// 清单发票不合并
			if (OriginalBillConstant.isSpecialSourcType(bill.getString("billsourcetype"))
			    && !"D".equals(bill.getString("billsourcetype"))) {
				// Special source types block merging, except type "D".
				return true;
			}
			// 指定系统来源的数据不做合并
			if (notMergeBillSystemSources.contains(bill.getString("systemsource"))) {
				return true;
			}

			// 数电发票、数电纸质发票：差额征税类型或不可合并的特定业务类型不合并
			boolean isAllE = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
			    || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
			// All-electronic invoices and electronic paper invoices get extra checks; any other
			// bill that passed the checks above may merge.
			if (isAllE) {
				if (TaxedTypeEnum.alleTaxedTypeDeduction(bill.getString("taxationstyle"))) {
					return true;
				}

				// A special business type blocks merging unless InvoiceSpecialType lists it as
				// mergeable.
				return InvoiceSpecialType.allEleSpecialType(bill.getString("specialtype"))
				    && !InvoiceSpecialType.allEleSpecialMerge(bill.getString("specialtype"));
			}
			return false;
		}

		return true;
	}

	/**
	 * 组装分组key
	 */
	private static String getMergeBillKey(DynamicObject obj, Map<Object, DynamicObject> mergeRuleMap) {
		// Falls back to the default rule when the bill has none or the rule is missing from
		// mergeRuleMap, so the billmergekey read below never hits a null rule.
		DynamicObject mergeRule = getBillMergeRule(obj, mergeRuleMap);
		// Each header value becomes one key component, so bills merge only when all of them match.
		List<String> list = new ArrayList<>(50);
		list.add(obj.getString("buyername"));
		list.add(obj.getString("buyertaxno"));
		list.add(obj.getString("invoicetype"));
		list.add(obj.getString("taxationstyle"));
		list.add(obj.getString("hsbz"));
		list.add(obj.getString("applicant"));
		list.add(obj.getString("infocode"));
		list.add(obj.getString("blueinvoicecode"));
		list.add(obj.getString("blueinvoiceno"));
		// Formatted to the day, so two issue times on the same date give the same component.
		list.add(DateUtils.format(obj.getDate("originalissuetime"), "yyyy-MM-dd"));
		list.add(obj.getString("redreason"));
		list.add(obj.getString("buyerproperty"));
		list.add(obj.getString("bizcontroltype"));

		// Special type "00" gives the same component as an empty special type.
		if ("00".equals(obj.getString("specialtype"))) {
			list.add("");
		} else {
			list.add(obj.getString("specialtype"));
		}
		// The merge rule id is part of the key, so bills under different rules never share a
		// group.
		list.add(String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(obj.get("mergerule"))));
		// Source "Kingdee_Excel" and bill source type "A" each yield an empty component, the same
		// as a blank value would.
		if ("Kingdee_Excel".equals(obj.getString("systemsource"))) {
			list.add("");
		} else {
			list.add(obj.getString("systemsource"));
		}
		if ("A".equals(obj.getString("billsourcetype"))) {
			list.add("");
		} else {
			list.add(obj.getString("billsourcetype"));
		}
		// 添加可用于合并的字段
		String billMergeKey = mergeRule.getString("billmergekey");
		// Extra fields named in the rule's comma-separated billmergekey are appended; the price
		// argument is empty, so a "price" entry adds an empty component.
		if (StringUtils.isNotBlank(billMergeKey)) {
			String[] billMergeFields = billMergeKey.split(",");
			getMergeValue(list, billMergeFields, obj,"");
		}
		// Example: buyer X, tax number N, type T and so on become one string such as X●◆■N●◆■T, so
		// equal strings mean equal fields.
		return String.join(SEPARATOR, list);
	}

	/**
	 * 获取原始单据明细的合并集合
	 */
	static LinkedHashMap<String, List<DynamicObject>> getMergeBillDetailMap(DynamicObjectCollection items,
	    Map<Long, DynamicObject> detailId2BillMap, DynamicObject mergeRule) {
		// The price basis is taken from the bill of the first row, so items must not be empty;
		// merged bills share hsbz because it is part of the bill key.
		DynamicObject bill = detailId2BillMap.get(items.get(0).getLong("id"));
		String hsbz = bill.getString("hsbz");

		LinkedHashMap<String, List<DynamicObject>> returnMap = new LinkedHashMap<>(items.size());
		// 优惠行后下面的商品行合并之后再对行优惠进行分摊
		Map<String, Set<String>> discountKey2ItemKeyMap = new HashMap<>(items.size());
		LinkedHashMap<String, List<DynamicObject>> discountItemMap = new LinkedHashMap<>(items.size());
		for (int i = 0; i < items.size(); i++) {
			DynamicObject item = items.get(i);

			// Used only for goods rows in this loop; discount rows that do not directly follow
			// their goods row get this key again in addItemToDiscountMap.
			String discountItemKey = getMergeBillDetailKey(item, hsbz, mergeRule, true);

			// Rows with any rowtype other than "2" or "1" are dropped and appear in no returned
			// group.
			switch (item.getString("rowtype")) {
			case "2":
				String mergeBillDetailKey = getMergeBillDetailKey(item, hsbz, mergeRule, false);
				List<DynamicObject> dynamicObjects = returnMap.computeIfAbsent(mergeBillDetailKey,
				    k -> new ArrayList<>());
				dynamicObjects.add(item);

				Set<String> discountKey2ItemKeyList = discountKey2ItemKeyMap.computeIfAbsent(discountItemKey,
				    k -> new HashSet<>());
				discountKey2ItemKeyList.add(mergeBillDetailKey);
				break;
			case "1":
				// A discount row at index 0 has no preceding row, so it waits for placement by
				// amount.
				if (i == 0) {
					addItemToDiscountMap(item, discountItemMap, mergeRule);
					break;
				}
				DynamicObject preItem = items.get(i - 1);
				// 折扣行紧跟可合并的商品行时，归入该商品行所在的分组
				if ("2".equals(preItem.getString("rowtype")) && isCanMergeItems(preItem, item, mergeRule)) {
					// That goods row was added to returnMap at index i - 1, so the lookup finds
					// its group.
					String mergeBillDiscountDetailKey = getMergeBillDetailKey(items.get(i - 1), hsbz, mergeRule, false);
					returnMap.get(mergeBillDiscountDetailKey).add(item);
				} else {
					addItemToDiscountMap(item, discountItemMap, mergeRule);
				}
				break;
			default:
				break;
			}
		}

		// 处理单独存在的discount
		handleDiscountItemMap(discountItemMap, returnMap, discountKey2ItemKeyMap);
		// handleDiscountItemMap removes placed rows but leaves emptied lists in the map, so only a
		// discount row still unplaced reaches findFirst and raises the error.
		Collection<List<DynamicObject>> discountList = discountItemMap.values();
		if (!CollectionUtils.isEmpty(discountList)) {
			discountList.stream().flatMap(Collection::stream).findFirst().ifPresent(item -> {
				DynamicObject originalBill = detailId2BillMap.get(item.getLong("id"));
				// Reports the bill number, goods name and amount rounded to two places of the
				// first discount row that no goods group could absorb.
				throw new KDBizException(
						String.format(ResManager.loadKDString("单据编号[%1$s],商品名称[%2$s],金额[%3$s]未能找到对应商品行",
								"BillMergeMethod_0", "imc-sim-service"),
								originalBill.getString("billno"), item.get("goodsname"), item.getBigDecimal("remainvalidamount").setScale(2, RoundingMode.HALF_UP).toString()));
			});
		}
		return returnMap;
	}

	/**
	 * 处理划线行
	 */
	private static void handleDiscountItemMap(Map<String, List<DynamicObject>> discountItemMap,
	    Map<String, List<DynamicObject>> returnMap, Map<String, Set<String>> discountKey2ItemKeyMap) {
		// No orphan discount rows means nothing to place.
		if (discountItemMap == null || discountItemMap.size() == 0) {
			return;
		}

		Set<Map.Entry<String, List<DynamicObject>>> discountEntries = discountItemMap.entrySet();
		for (Map.Entry<String, List<DynamicObject>> discountEntry : discountEntries) {
			List<DynamicObject> discountList = discountEntry.getValue();

			// With no goods group sharing the discount's key, its rows stay in the list and later
			// cause the error in getMergeBillDetailMap.
			Set<String> itemKeyList = discountKey2ItemKeyMap.get(discountEntry.getKey());
			if (CollectionUtils.isEmpty(itemKeyList)) {
				continue;
			}
			Map<String, BigDecimal> mergeItemKey = new HashMap<>(itemKeyList.size());
			for (String itemKey : itemKeyList) {
				List<DynamicObject> mergeItems = returnMap.get(itemKey);
				// The sum includes any discount rows already attached to the group; groups whose
				// sum is already negative are not candidates.
				BigDecimal sumAmount = mergeItems.stream().map(item -> item.getBigDecimal("remainvalidamount"))
				    .reduce(BigDecimal.ZERO, BigDecimal::add);
				// 合并后的金额出现负值
				if (sumAmount.compareTo(BigDecimal.ZERO) < 0) {
					continue;
				}
				mergeItemKey.put(itemKey, sumAmount);
			}
			Iterator<DynamicObject> iterator = discountList.iterator();

			while (iterator.hasNext()) {
				DynamicObject discountItem = iterator.next();
				// Keeps the groups whose total stays at or above zero after adding this discount
				// and picks the smallest. Example: groups A=100 and B=30 with two discounts of
				// -20: the first goes to B (now 10); for the second B would become -10, so it goes
				// to A.
				List<Map.Entry<String, BigDecimal>> mergeItemList = new ArrayList<>(mergeItemKey.entrySet());
				List<Map.Entry<String, BigDecimal>> mergeItemAmountList = mergeItemList.stream().filter(mergeItem -> {
					return mergeItem.getValue().add(discountItem.getBigDecimal("remainvalidamount"))
					    .compareTo(BigDecimal.ZERO) >= 0;
				}).sorted(Comparator.comparing(Map.Entry::getValue)).collect(Collectors.toList());
				if (mergeItemAmountList.size() == 0) {
					// A discount no group can absorb stays in the list.
					continue;
				}
				Map.Entry<String, BigDecimal> mergeItemAmount = mergeItemAmountList.get(0);

				List<DynamicObject> mergeItems = returnMap.get(mergeItemAmount.getKey());
				mergeItems.add(discountItem);
				iterator.remove();
				// The running total is updated so the next discount sees the reduced amount.
				mergeItemKey.put(mergeItemAmount.getKey(),
				    mergeItemAmount.getValue().add(discountItem.getBigDecimal("remainvalidamount")));
			}
		}
	}

	/**
	 * 判断两行是否能合并(不包含优惠字段)
	 */
	private static boolean isCanMergeItems(DynamicObject preItem, DynamicObject item, DynamicObject mergeRule) {
		// Both keys use the fixed discount fields, which exclude price, so passing null for hsbz
		// does not change the result.
		String preItemKey = getMergeBillDetailKey(preItem, null, mergeRule, true);
		String itemKey = getMergeBillDetailKey(item, null, mergeRule, true);
		return preItemKey.equals(itemKey);
	}

	/**
	 * 将单独的划线商品行添加至集合中
	 */
	private static void addItemToDiscountMap(DynamicObject item,
	    LinkedHashMap<String, List<DynamicObject>> discountItemMap, DynamicObject mergeRule) {
		// Orphan discount rows are grouped by the same key used in discountKey2ItemKeyMap, so the
		// two maps can be matched key by key.
		String itemKey = getMergeBillDetailKey(item, null, mergeRule, true);
		List<DynamicObject> discountList = discountItemMap.computeIfAbsent(itemKey, k -> new ArrayList<>());
		discountList.add(item);
	}

	/**
	 * 获取原始单据明细商品行的合并key
	 */
	static String getMergeBillDetailKey(DynamicObject item, String hsbz, DynamicObject mergeRule,
	    boolean clearDiscountField) {
		List<String> list = new ArrayList<>(15);
		list.add(item.getString("goodsname"));
		// The full key includes rowtype, so a goods row and a discount row never share a full key.
		if (!clearDiscountField) {
			list.add(item.getString("rowtype"));
		}
		list.add(item.getString("taxrate"));
		// 添加可用于合并字段
		String itemMergeKey = mergeRule.getString("itemmergekey");
		String[] itemMergeFields;
		// The discount-matching key ignores the rule's itemmergekey and uses the fixed fields
		// instead.
		if (clearDiscountField) {
			itemMergeFields = discountMergeField;
		} else if (StringUtils.isNotBlank(itemMergeKey)) {
			itemMergeFields = itemMergeKey.split(",");
		} else {
			itemMergeFields = new String[0];
		}
		// When hsbz is "1" the "price" field means the tax-inclusive unit price, otherwise the net
		// unit price.
		getMergeValue(list, itemMergeFields, item, "1".equals(hsbz) ? item.getString("taxunitprice") : item.getString("unitprice"));
		return String.join(SEPARATOR, list);
	}

	/**
	 * 获取字段组装的值
	 */
	public static void getMergeValue(List<String> list, String[] itemMergeFields, DynamicObject item,
		String price) {
		// Each named field adds one component: "price" takes the given price, null gives an empty
		// string, a referenced object its primary key, a date its day, and anything else
		// String.valueOf.
		for (String itemMergeField : itemMergeFields) {
			if ("price".equals(itemMergeField)) {
				list.add(price);
				continue;
			}
			Object billValue = item.get(itemMergeField);
			if (billValue == null) {
				list.add("");
				continue;
			}
			if (billValue instanceof DynamicObject) {
				list.add((((DynamicObject) billValue).getPkValue()).toString());
				continue;
			}
			if (billValue instanceof Date) {
				list.add(DateUtils.format(((Date) billValue), "yyyy-MM-dd"));
				continue;
			}
			list.add(String.valueOf(billValue));
		}
	}

	/**
	 * 重新计算汇总金额
	 */
	static void calcBillHeadAmount(DynamicObject tObj) {
		// Totals are rebuilt from the rows alone, and seq is renumbered from zero in current row
		// order.
		BigDecimal amountSum = BigDecimal.ZERO;
		BigDecimal taxAmountSum = BigDecimal.ZERO;
		BigDecimal taxSum = BigDecimal.ZERO;
		DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");
		for (int i = 0; i < items.size(); i++) {
			DynamicObject item = items.get(i);
			item.set("seq", i);
			// Each row is rounded to two places before summing, so head totals equal the sum of
			// rounded rows. Example: amount 10.005 rounds to 10.01 and tax 1.154 to 1.15, giving a
			// net amount of 8.86.
			BigDecimal remainValidAmount = item.getBigDecimal("remainvalidamount").setScale(2, RoundingMode.HALF_UP);
			BigDecimal remainValidTax = item.getBigDecimal("remainvalidtax").setScale(2, RoundingMode.HALF_UP);
			BigDecimal amount = remainValidAmount.subtract(remainValidTax);
			amountSum = amountSum.add(amount);
			taxAmountSum = taxAmountSum.add(remainValidAmount);
			taxSum = taxSum.add(remainValidTax);
		}

		tObj.set("totalamount", taxAmountSum);
		tObj.set("invoiceamount", amountSum);
		tObj.set("totaltax", taxSum);
		// A zero or negative net total marks the bill as "-1".
		tObj.set("billproperties", amountSum.compareTo(BigDecimal.ZERO) > 0 ? "1" : "-1");
	}

	/**
	 * 填入拆分规则
	 */
	static void fillInSplitRule(DynamicObject tObj, LimitAmountsDTO limitAmountsDTO) {
		// 负数金额不拆分
		if (tObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
			tObj.set("splitrule", "imc_no_split");
			return;
		}

		// 清单发票不拆分
		if (OriginalBillConstant.isSpecialSourcType(tObj.getString("billsourcetype"))
		    && !"D".equals(tObj.getString("billsourcetype"))) {
			tObj.set("splitrule", "imc_no_split");
			return;
		}

		// 业务类型为【团购返点】，特殊处理根据发票限额是否拆分
		if (TaxedTypeEnum.deduction.getValue().equals(tObj.getString("taxationstyle"))) {
			// The limit for the bill's invoice type decides. Example: limit 100000 with amount
			// 80000 gives imc_no_split; amount 120000 gives imc_deduction_split.
			BigDecimal limit = (BigDecimal) AbstractBillSplitServiceImpl.getLimitMap(limitAmountsDTO)
			    .get(tObj.getString("invoicetype"));
			if (limit.compareTo(tObj.getBigDecimal("invoiceamount")) >= 0) {
				tObj.set("splitrule", "imc_no_split");
			} else {
				tObj.set("splitrule", "imc_deduction_split");
			}
			return;
		}

		// 数电发票、数电纸质发票：特定业务类型或差额征税类型不拆分
		boolean isAllE = InvoiceUtils.isAllEInvoice(tObj.getString("invoicetype"))
		    || AllEleAuthHelper.isElePaper(tObj.getString("iselepaper"));
		if (isAllE) {
			if (InvoiceSpecialType.allEleSpecialType(tObj.getString("specialtype"))) {
				tObj.set("splitrule", "imc_no_split");
				return;
			}
			if (TaxedTypeEnum.all_e_deduction_full.getValue().equals(tObj.getString("taxationstyle"))
			    || TaxedTypeEnum.all_e_deduction.getValue().equals(tObj.getString("taxationstyle"))) {
				tObj.set("splitrule", "imc_no_split");
				return;
			}
		}

		// A split rule already set is kept; only a blank one gets the default.
		if (StringUtils.isBlank(tObj.get("splitrule"))) {
			tObj.set("splitrule", "000000_s");
		}
	}

	/**
	 * 尾差调整, 返回调整后的误差绝对值(误差部分需要取两位小数)
	 */
	static BigDecimal adjustmentTailDifference(DynamicObject tObj, TaxDiffEnum taxDiffEnum,
	    List<BillRelationDTO> relations) {
		DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");
		BigDecimal taxDeviationSum = BigDecimal.ZERO;
		BigDecimal taxDeviationSumAbs = BigDecimal.ZERO;
		for (DynamicObject item : items) {
			BigDecimal itemTaxAmount = item.getBigDecimal("remainvalidamount");
			BigDecimal tax = item.getBigDecimal("remainvalidtax");
			// Discount rows are recalculated with a deduction of zero whatever
			// BillCalcMethod.getDeduction returns.
			BigDecimal deduction = BillCalcMethod.getDeduction(tObj, item);

			// 将货物折扣设为0
			if ("1".equals(item.getString("rowtype"))) {
				deduction = BigDecimal.ZERO;
			}

			// The tolerance passed to calcBillTax is DIFF_01 for discount rows under DIFF_RPA_001
			// and DIFFF_06 for all other rows.
			BigDecimal singleDiff = "1".equals(item.getString("rowtype")) && taxDiffEnum == TaxDiffEnum.DIFF_RPA_001
			    ? InvoiceConstant.DIFF_01
			    : InvoiceConstant.DIFFF_06;
			// 根据金额计算的税额
			BigDecimal calcTax = BillCalcMethod.calcBillTax(itemTaxAmount, tax, deduction, item.getString("taxrate"),
			    1, singleDiff);

			// 享受减免税政策不需调整尾差
			if (!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(tObj.getString("taxationstyle"))
			    && (BigDecimalUtil.compare(calcTax, tax, InvoiceConstant.DIFFF_06)
			        || !checkBwTaxDeviation(tObj, taxDiffEnum)
			        || !checkRpaTaxDeviation(tObj, item, calcTax.subtract(tax), taxDiffEnum))) {
				// 税额取两位小数并计算误差
				calcTax = calcTax.setScale(2, RoundingMode.HALF_UP);
				item.set("remainvalidtax", calcTax);
				// Deviation is original tax minus new tax. Example: tax 1.20 recalculated to 1.18
				// gives 0.02, written to the row, to every relation with this detail id, and to
				// both running sums.
				BigDecimal diffAmount = tax.subtract(calcTax).setScale(2, RoundingMode.HALF_UP);
				item.set("taxdeviation", diffAmount);
				relations.stream().filter(relation -> relation.gettDetailId().equals(item.getLong("id")))
				    .forEach(relation -> relation.setTaxDeviation(diffAmount));
				taxDeviationSum = taxDeviationSum.add(diffAmount);
				taxDeviationSumAbs = taxDeviationSumAbs.add(diffAmount.abs());
			}
			// Prices are recalculated for every row, whether or not its tax changed.
			BillCalcMethod.calcPrice(item);
		}
		// The head keeps the signed total while the caller gets the absolute total, so deviations
		// of +0.01 and -0.01 store 0 and return 0.02.
		tObj.set("maintaxdeviation", taxDeviationSum);
		return taxDeviationSumAbs;
	}

	/**
	 * 检查百望的尾差总和误差是否在允许的范围内
	 */
	static boolean checkBwTaxDeviation(DynamicObject tObj, TaxDiffEnum taxDiffEnum) {
		// Only DIFF_AVG_001 is checked; every other mode passes.
		if (taxDiffEnum != TaxDiffEnum.DIFF_AVG_001) {
			return true;
		}
		DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");
		BigDecimal taxDeviationSum = BigDecimal.ZERO;
		for (DynamicObject tItem : items) {
			taxDeviationSum = taxDeviationSum.add(BillCalcMethod.getTaxDeviation(tObj, tItem,
			    tItem.getBigDecimal("remainvalidamount"), tItem.getBigDecimal("remainvalidtax")));
		}
		// The allowed total grows with the row count: DIFF_01 times the number of rows, compared
		// against the rounded absolute sum of deviations.
		BigDecimal taxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size()));
		return taxDeviation.compareTo(taxDeviationSum.setScale(2, RoundingMode.HALF_UP).abs()) >= 0;
	}

	/**
	 * 检查rpa尾差总和是否在指定的误差内
	 */
	static boolean checkRpaTaxDeviation(DynamicObject tObj, DynamicObject item, BigDecimal taxDeviation,
	    TaxDiffEnum taxDiffEnum) {
		// Only discount rows of all-electronic invoices under DIFF_RPA_001 are limited to a
		// deviation of DIFF_01; every other case passes.
		if (taxDiffEnum != TaxDiffEnum.DIFF_RPA_001) {
			return true;
		}

		if (!InvoiceUtils.isAllEInvoice(tObj.getString("invoicetype"))) {
			return true;
		}

		if (!"1".equals(item.getString("rowtype"))) {
			return true;
		}

		return taxDeviation.abs().compareTo(InvoiceConstant.DIFF_01) <= 0;
	}

	/**
	 * 获取票面合并规则
	 */
	static DynamicObject getBillMergeRule(DynamicObject tObj, Map<Object, DynamicObject> mergeRuleMap) {
		// The rule attached to the bill is used only for its key; the full record comes from
		// mergeRuleMap.
		DynamicObject mergeRule = tObj.getDynamicObject("mergerule");
		if (mergeRule == null) {
			return createDefaultMergeConfig();
		}
		mergeRule = mergeRuleMap.get(mergeRule.getPkValue());
		return mergeRule == null ? createDefaultMergeConfig() : mergeRule;
	}

	/**
	 * 创建默认合并配置(防止空指针)
	 */
	public static DynamicObject createDefaultMergeConfig() {
		// A new object that is not loaded from storage: bills merge on blue invoice code, number
		// and infocode, and rows on specification, unit, policy fields and price.
		DynamicObject mergeRule = BusinessDataServiceHelper.newDynamicObject("bdm_merge_rule_strategy");
		mergeRule.set("billmergekey", String.join(",", "blueinvoicecode", "blueinvoiceno", "infocode"));
		mergeRule.set("itemmergekey",
				String.join(",", "specification", "unit", "policylogo", "policycontants", "price"));
		mergeRule.set("deviationrule", "2");
		return mergeRule;
	}

	/**
	 * 清空指定字段内容
	 */
	static void clearItemInfo(DynamicObject tObj, DynamicObject mergeRule) {
		// Without a clearitemkey list nothing is cleared.
		String clearItemKey = mergeRule.getString("clearitemkey");
		if (StringUtils.isBlank(clearItemKey)) {
			return;
		}

		// 数电发票的负数单据不需要清空信息
		if (InvoiceUtils.isAllEInvoice(tObj.getString("invoicetype"))
		    && tObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
			return;
		}

		DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");
		// mergelable is set before quantities are cleared, and only when some row still has a
		// nonzero quantity.
		if (clearItemKey.contains("num") && items.stream()
		    .anyMatch(item -> !MathUtils.isNullOrZero(item.getBigDecimal("remainvalidnum")))) {
			tObj.set("mergelable", "1");
		}
		String[] itemKeyArr = clearItemKey.split(",");

		// For a vehicle invoice the inner loop skips every field, so nothing is cleared, though
		// mergelable may already be set.
		boolean vehicleSpecialInvoice = isVehicleSpecialInvoice(tObj);
		// Field names are checked against the first row's type, so items must not be empty; names
		// the type lacks are ignored.
		DataEntityPropertyCollection itemProperties = items.get(0).getDynamicObjectType().getProperties();

		for (DynamicObject item : items) {
			for (String itemKey : itemKeyArr) {
				// 机动车发票不需要清空字段
				if (vehicleSpecialInvoice) {
					continue;
				}
				// "price" clears both unit prices and "num" clears the remaining quantity.
				if ("price".equals(itemKey)) {
					item.set("unitprice", null);
					item.set("taxunitprice", null);
				} else if ("num".equals(itemKey)) {
					item.set("remainvalidnum", null);
				} else if (itemProperties.containsKey(itemKey)) {
					item.set(itemKey, null);
				}
			}
		}
	}

	/**
	 * 判断是机动车发票
	 */
	private static boolean isVehicleSpecialInvoice(DynamicObject tObj) {
		String invoiceType = tObj.getString("invoicetype");
		String specialType = tObj.getString("specialtype");
		// A vehicle invoice here means a special invoice whose special type is "18".
		return InvoiceUtils.isSpecialInvoice(invoiceType) && "18".equals(specialType);
	}

}
