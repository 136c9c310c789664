/*
 * Matches the detail lines of a red-letter bill against the remaining balance on blue VAT invoice
 * lines. match validates the bill and adjusts the unit price rule, then either hands the bill to
 * MinusBillMatchHelperOld or runs matchBlueInvoice. matchBlueInvoice builds one header filter and
 * queries candidate invoice lines for each unmatched bill line, sequentially or in a thread pool.
 * It counts how many candidate hits each blue invoice gets, then repeatedly passes the invoice
 * with the highest count to beginMatch, which splits amounts or quantities between bill lines and
 * invoice lines. The query results, counts and matched-line set live in concurrent collections
 * that all these methods share. Used invoice lines are recorded in the bill's matchInvoiceItems as
 * invoice id, separator, item id.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 匹配红字信息
 */
public class MinusBillMatchHelper extends AbstractMinusBillMatchHelper {

    private static final Log logger = LogFactory.getLog(MinusBillMatchHelper.class);


    /**
     * setParam runs before anything else here, because every later step reads the inherited
     * minusBillDTO and config rather than the billDTO argument. When prices are ignored, or when
     * discount price matching is on and the red reason is sales discount, the unit price affect
     * type is forced to "none". That makes getItemQFilter add no unit price condition.
     */
    @Override
    public void match(MinusBillDTO billDTO) {
        String traceId = RequestContext.get().getTraceId();
        setParam(billDTO);
        logger.info("traceId:{}，匹配单据:{}", traceId, billDTO.getBillNo());
        if (detailLog) {
            logger.info("traceId:{}，匹配单据请求参数:{}", traceId, SerializationUtils.toJsonString(minusBillDTO));
        }
        check(minusBillDTO);
        //销售折让且match_price的需要不进行价格过滤,如果勾选不进行单价累计则不进行价格累计
        if (config.getIgnorePrice()
                || (config.getDiscountMatchPrice() && RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason()))) {
            config.setUnitPriceAffectType("none");
        }

        //开始匹配蓝票
        long start = System.currentTimeMillis();

        //兼容
        if (isOldMatch) {
            // The legacy path gets the raw billDTO and returns before matchBlueInvoice runs, so
            // the after-match log and the timing log are not written.
            new MinusBillMatchHelperOld().match(billDTO);
            return;
        }
        matchBlueInvoice();

        if (detailLog) {
            logger.info("traceId:{}，匹配单据请求匹配之后:{}", traceId, SerializationUtils.toJsonString(minusBillDTO));
        }
        logger.info("traceId:{}，匹配单据耗时:{}，明细行数:{}，单据编号:{}", traceId, System.currentTimeMillis() - start, minusBillDTO.getItems().size(), minusBillDTO.getBillNo());

    }

    /**
     * Works in two phases. First, candidate invoice lines are collected per bill line into the
     * shared maps. Then a greedy loop allocates balances invoice by invoice, starting with the
     * invoice that the most candidate lines point to.
     */
    private void matchBlueInvoice() {
        String traceId = RequestContext.get().getTraceId();
        QFilter invoicefilter = getInvoiceQFilterList(minusBillDTO);
        String orderBy = getOrderBy();
        if (detailLog) {
            logger.info("traceId:{}，匹配单据:{}表头过滤条件{}排序{}", traceId, minusBillDTO.getBillNo(), invoicefilter.toString(), orderBy);
        }
        // Lines already marked MATCH_SUCCESS are left out, and the loop below compares the matched
        // set's size with this list's size, not with the full item count.
        List<MinusBillItemDTO> items = new ArrayList<>(minusBillDTO.getItems().size());
        for (MinusBillItemDTO item : minusBillDTO.getItems()) {
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(item.getMatchStatus())) {
                items.add(item);
            }
        }
        //已经匹配的数据
        Set<Long> matchItemIds = new HashSet<>(items.size());
        Set<String> matchInvoiceItems = minusBillDTO.getMatchInvoiceItems();
        for (String matchInvoiceItem : matchInvoiceItems) {
            String[] split = matchInvoiceItem.split("●◆■");
            matchItemIds.add(Long.parseLong(split[1]));
        }
        //已匹配的红字基础明细
        Set<Object> matchedMinusItemId = Collections.newSetFromMap(new ConcurrentHashMap<>(items.size()));
        // key：蓝字发票id,value:第一个参数是查询出来的发票能匹配的条目数，第二个参数是该发票
        Map<Long, Pair<Integer, QueryInvoiceDTO>> invoiceExistCount = new ConcurrentHashMap<>(items.size() * 50);
        // Maps a blue invoice id to the bill lines that found at least one candidate line on that
        // invoice; beginMatch iterates this set.
        Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap = new ConcurrentHashMap<>(items.size() * 50);
        // Maps a bill line's match-or-merge id to the invoice keys (invoice id, separator, item
        // id) returned for it, in query order.
        Map<Object, List<String>> matchItemId2InvoiceKeyMap = new ConcurrentHashMap<>(items.size() * 50);
        // Holds one QueryInvoiceDTO per invoice key. Every bill line that finds the same invoice
        // line reads the same DTO, so the remaining balance reduced in beginMatch is seen by later
        // bill lines.
        Map<String, QueryInvoiceDTO> idQueryInvoiceMap = new ConcurrentHashMap<>(items.size() * 50);
        //是否启用多线程匹配
        if (openThreadMatch) {
            ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService(corePoolSize, maxPoolSize);
            // The latch counts one per item, and each task counts down in finally, so await
            // returns even when a task throws.
            CountDownLatch countdownlatch = new CountDownLatch(items.size());
            for (int i = 0; i < items.size(); i++) {
                MinusBillItemDTO item = items.get(i);
                int finalI = i;
                executorService.execute(() -> {
                    try {
                        if (detailLog) {
                            logger.info("traceId:{}，明细行数:{}，正在匹配行数:{}", traceId, minusBillDTO.getItems().size(), finalI + 1);
                        }
                        runQueryInvoice(traceId, item, invoicefilter, orderBy, matchItemIds, matchedMinusItemId, invoiceExistCount
                                , invoiceId2ItemMap, matchItemId2InvoiceKeyMap, idQueryInvoiceMap);
                    } catch (Exception e1) {
                        // runQueryInvoice already catches its own errors; this catch logs anything
                        // else thrown inside the task, and that item then contributes no
                        // candidates.
                        logger.error(String.format("traceId:%s，明细%s匹配失败，失败信息%s", traceId, item.getGoodsname(), e1.getMessage()), e1);
                    } finally {
                        countdownlatch.countDown();
                    }
                });
            }
            try {
                // The greedy phase below reads the shared maps, so it may only start once every
                // query task has finished.
                countdownlatch.await();
                executorService.shutdown();
            } catch (Exception e) {
                // A failure while waiting, such as an interrupt, aborts the whole match as a
                // business exception.
                throw new KDBizException(e.toString());
            }

        } else {
            for (int i = 0; i < items.size(); i++) {
                MinusBillItemDTO item = items.get(i);
                if (detailLog) {
                    logger.info("traceId:{}，明细行数:{}，正在匹配行数:{}", traceId, minusBillDTO.getItems().size(), i + 1);
                }
                runQueryInvoice(traceId, item, invoicefilter, orderBy, matchItemIds, matchedMinusItemId, invoiceExistCount
                        , invoiceId2ItemMap, matchItemId2InvoiceKeyMap, idQueryInvoiceMap);
            }
        }
        if (detailLog) {
            Set<Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>>> entries = invoiceExistCount.entrySet();
            for (Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>> entry : entries) {
                Pair<Integer, QueryInvoiceDTO> value = entry.getValue();
                logger.info(String.format("traceId:%s，发票号码%s匹配到的次数是%s,开票时间是%s，金额是%s", traceId, value.getValue().getInvoiceno(), value.getKey(),
                        DateUtils.format(value.getValue().getIssueTime(), "yyyy-MM-dd HH:mm:ss"), value.getValue().getInvoiceAmount().setScale(2, BigDecimal.ROUND_HALF_UP)));
            }
        }
        // Sorts invoices by hit count, highest first. Ties are broken by the configured blue
        // order: timefar puts the earliest issue time first, timenear the latest, amountsmall the
        // smallest invoice amount, and amountbig the largest. Any other setting returns 1, which
        // leaves tied entries in no defined order. For example, counts 3 and 2 put the count-3
        // invoice first whatever the order setting is.
        Comparator<Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>>> comparator = (v1, v2) -> {
            if (v2.getValue().getKey().compareTo(v1.getValue().getKey()) == 0) {
                switch (config.getBlueOrder()) {
                    case "timefar":
                        return v1.getValue().getValue().getIssueTime().compareTo(v2.getValue().getValue().getIssueTime());
                    case "timenear":
                        return v2.getValue().getValue().getIssueTime().compareTo(v1.getValue().getValue().getIssueTime());
                    case "amountsmall":
                        return v1.getValue().getValue().getInvoiceAmount().compareTo(v2.getValue().getValue().getInvoiceAmount());
                    case "amountbig":
                        return v2.getValue().getValue().getInvoiceAmount().compareTo(v1.getValue().getValue().getInvoiceAmount());
                    default:
                        return 1;
                }
            } else {
                return v2.getValue().getKey().compareTo(v1.getValue().getKey());
            }
        };

        // Each round sorts a fresh copy of the remaining entries, matches against the top invoice
        // and removes it. The counts are not recomputed after a round. The loop ends when every
        // unmatched bill line is in the matched set or no invoice is left.
        while (matchedMinusItemId.size() < items.size() && invoiceExistCount.size() != 0) {
            List<Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>>> list = new ArrayList<>(invoiceExistCount.entrySet());
            list.sort(comparator);
            Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>> maxInvoice = list.get(0);
            if (detailLog) {
                logger.info("traceId:{}，当前最多次匹配到的发票是{}", traceId, maxInvoice.getValue().getValue().getInvoiceno());
            }
            beginMatch(maxInvoice.getKey(), invoiceId2ItemMap, matchItemId2InvoiceKeyMap, idQueryInvoiceMap, matchedMinusItemId);
            invoiceExistCount.remove(maxInvoice.getKey());
        }

    }

    /**
     * Collects the candidate invoice lines for one bill line and records them in the shared maps.
     * A line that is already in the matched set is skipped. Exceptions are logged, and the line is
     * then treated as having no candidates.
     */
    private void runQueryInvoice(String traceId, MinusBillItemDTO item, QFilter invoicefilter, String orderBy, Set<Long> matchItemIds, Set<Object> matchedMinusItemId
            , Map<Long, Pair<Integer, QueryInvoiceDTO>> invoiceExistCount
            , Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap, Map<Object, List<String>> matchItemId2InvoiceKeyMap, Map<String, QueryInvoiceDTO> idQueryInvoiceMap) {

        try {
            if (matchedMinusItemId.contains(item.getMatchOrMergeItemId())) {
                return;
            }
            List<String> querInvoiceIds = new ArrayList<>(70);//发票的key=发票id●◆■发票明细id
            QFilter itemFilter = getItemQFilter(item);
            // Query detail type 1 pages invoice headers first and then loads their lines. Any
            // other value runs a single query that combines the line filter with the header
            // filter.
            if (queryDetailType == 1) {
                queryDataHeadThenItem(itemFilter, invoicefilter, matchItemIds, orderBy, 1, idQueryInvoiceMap, querInvoiceIds);
            } else {
                queryData(itemFilter.and(invoicefilter), matchItemIds, orderBy, 1, idQueryInvoiceMap, querInvoiceIds);
            }
            if (CollectionUtils.isEmpty(querInvoiceIds)) {
                if (detailLog) {
                    logger.info("traceId:{}，匹配单据明细未匹配到蓝票，明细信息:{}", traceId, SerializationUtils.toJsonString(item));
                }
                // A line with no candidates counts as done, so the greedy loop can still reach its
                // exit condition.
                matchedMinusItemId.add(item.getMatchOrMergeItemId());
                return;
            }

            if (detailLog) {
                logger.info("traceId:{}，匹配单据明细匹配到蓝票，明细信息:{}", traceId, SerializationUtils.toJsonString(item));
            }

            for (String querInvoiceId : querInvoiceIds) {
                // Counting happens per invoice line, not per bill line. A bill line that hits two
                // lines of the same invoice raises that invoice's count by 2.
                List<String> item2Invoice = matchItemId2InvoiceKeyMap.computeIfAbsent(item.getMatchOrMergeItemId(), k -> new ArrayList<>());
                item2Invoice.add(querInvoiceId);
                QueryInvoiceDTO queryInvoice = idQueryInvoiceMap.get(querInvoiceId);

                Pair<Integer, QueryInvoiceDTO> integerQueryInvoicePair = invoiceExistCount.get(queryInvoice.getInvoiceid());
                Integer count = 0;
                if (integerQueryInvoicePair != null) {
                    count = integerQueryInvoicePair.getKey();
                }
                invoiceExistCount.put(queryInvoice.getInvoiceid(), Pair.of(++count, queryInvoice));
                //保存发票对应多少条匹配的明细
                Set<MinusBillItemDTO> minusBillItems = invoiceId2ItemMap.computeIfAbsent(queryInvoice.getInvoiceid(), k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
                minusBillItems.add(item);
            }
        } catch (Exception e) {
            logger.error(String.format("traceId:%s，明细[%s]查询失败，失败信息%s", traceId, item.getGoodsname(), e.getMessage()), e);
        }
    }


    /**
     * Allocates balances for one invoice. For each linked bill line not yet done, it keeps only
     * the candidate keys that belong to this invoice, then takes from those invoice lines in query
     * order until the bill line is fully matched or, in single-row mode, has used one invoice
     * line.
     */
    private void beginMatch(Long invoiceId, Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap, Map<Object, List<String>> matchItemId2InvoiceKeyMap, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, Set<Object> matchedMinusItemId) {


        Set<MinusBillItemDTO> minusBillItems = invoiceId2ItemMap.get(invoiceId);

        for (MinusBillItemDTO item : minusBillItems) {
            if (matchedMinusItemId.contains(item.getMatchOrMergeItemId())) {
                continue;
            }
            List<String> matchItemId2InvoiceKeyList = matchItemId2InvoiceKeyMap.get(item.getMatchOrMergeItemId());
            if (CollectionUtils.isEmpty(matchItemId2InvoiceKeyList)) {
                continue;
            }
            //筛选出属于当前蓝票的已查询明细
            List<QueryInvoiceDTO> queryInvoiceList = matchItemId2InvoiceKeyList.stream().map(idQueryInvoiceMap::get)
                    .filter(invoiceDto -> invoiceDto != null && invoiceId.equals(invoiceDto.getInvoiceid())).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(queryInvoiceList)) {
                continue;
            }

            for (QueryInvoiceDTO invoiceDto : queryInvoiceList) {
                //判断发票明细是否已匹配
                if (minusBillDTO.getMatchInvoiceItems().contains(invoiceDto.getInvoiceid() + "●◆■" + invoiceDto.getItemid())) {
                    continue;
                }
                // Lines whose remaining amount or quantity is zero or negative are skipped; they
                // were exhausted by earlier allocations or by the query data.
                if (BigDecimal.ZERO.compareTo(invoiceDto.getRemainMatchAmountOrNum()) >= 0) {
                    continue;
                }
                BigDecimal unMatchAmountOrNum;//红票未匹配金额或数量
                // When amount standard is off, matching works on quantity: unmatched equals the
                // absolute bill quantity minus what is already matched.
                if (!config.getAmountStandard()) {
                    unMatchAmountOrNum = item.getNum().abs().subtract(item.getMatchAmountOrNum());
                } else {
                    unMatchAmountOrNum = item.getAmount().abs().subtract(item.getMatchAmountOrNum());
                }

                BigDecimal matchAmountOrNum;//本次能匹配金额或数量
                BigDecimal remainAmountOrNum = invoiceDto.getRemainMatchAmountOrNum();//蓝票未匹配金额或数量
                // Takes the smaller of the blue remainder and the red shortfall. With a remainder
                // of 100 and unmatched 30, it matches 30 and leaves 70. With a remainder of 20 and
                // unmatched 30, it matches 20 and leaves 0.
                if (remainAmountOrNum.compareTo(unMatchAmountOrNum) >= 0) {
                    remainAmountOrNum = remainAmountOrNum.subtract(unMatchAmountOrNum);
                    matchAmountOrNum = unMatchAmountOrNum;//该次能匹配的全部余额
                } else {
                    matchAmountOrNum = remainAmountOrNum;
                    remainAmountOrNum = BigDecimal.ZERO;//蓝票本次匹配完余额为0
                }
                // The new remainder is written onto the shared DTO, so other bill lines that point
                // at this invoice line see the reduced balance.
                invoiceDto.setRemainMatchAmountOrNum(remainAmountOrNum);
                MatchInvoiceDTO matchdto = createMatchInvoiceDTO(invoiceDto, matchAmountOrNum);
                if (matchdto == null) {
                    continue;
                }
                item.setMatchAmountOrNum(item.getMatchAmountOrNum().add(matchAmountOrNum));
                item.getInvoiceList().add(matchdto);
                // Records the invoice line as used, in the same key format that the query phase
                // reads back for exclusion.
                minusBillDTO.getMatchInvoiceItems().add(matchdto.getInvoiceid() + "●◆■" + matchdto.getItemid());

                BigDecimal compareAmountOrNum = item.getAmount();
                if (!config.getAmountStandard()) {//按数量，比较数量
                    compareAmountOrNum = item.getNum();
                }

                // The comparison uses absolute values, because red lines carry negative amounts
                // and quantities. For example, an amount of -100 with 100 matched is complete.
                if (compareAmountOrNum.abs().compareTo(item.getMatchAmountOrNum()) == 0) {
                    item.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                    matchedMinusItemId.add(item.getMatchOrMergeItemId());
                    break;
                } else {
                    //针对匹配多行只设置为匹配一次的处理
                    if (!config.getMatchMultiRow() && item.getInvoiceList().size() == 1) {
                        matchedMinusItemId.add(item.getMatchOrMergeItemId());
                        break;
                    }
                }
            }
        }
    }


    /**
     * Builds the line-level filter for one bill line: tax rate, remaining red amount or discount
     * amount, remaining quantity, a unit price window, and configured extension fields.
     */
    private QFilter getItemQFilter(MinusBillItemDTO item) {
        //默认按照税率匹配
        QFilter qFilter = new QFilter("items.taxrate", "=", item.getTaxRate());
        //销售折扣处理
        boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
        // With multi-row matching, or a null or zero amount, any positive remainder qualifies,
        // because several lines may be combined. Otherwise a single blue line must cover the whole
        // absolute amount. Sales discounts also test the remaining discount amount.
        if (config.getMatchMultiRow() || MathUtils.isNullOrZero(item.getAmount())) {
            //已选择匹配多行时，不需要过滤数量或金额
            if (salesDiscount) {
                qFilter.and("items.itemremainredamount", ">", BigDecimal.ZERO);
                //处理销售折扣
                qFilter.and("items.remaindiscountamount", ">", BigDecimal.ZERO);
            } else {
                qFilter.and("items.itemremainredamount", ">", BigDecimal.ZERO);
            }
        } else {
            if (salesDiscount) {
                qFilter.and("items.itemremainredamount", ">", BigDecimal.ZERO);
                qFilter.and("items.remaindiscountamount", ">=", item.getAmount().abs());
            } else {
                qFilter.and("items.itemremainredamount", ">=", item.getAmount().abs());
            }

        }
        if (!config.getAmountStandard()) {
            // In quantity mode, a single blue line must still hold at least the absolute bill
            // quantity, even when multi-row matching is on.
            qFilter.and("items.itemremainrednum", ">=", item.getNum().abs());//蓝票剩余数量大于等于红票
        }

        //匹配所选择的单价匹配条件，如果单价为空就"=0"
        if (!"none".equals(config.getUnitPriceAffectType())) {
            // A bill line without a unit price only matches blue lines priced at exactly zero.
            // Otherwise the window comes from getUnitPriceAffect, and a null window adds no price
            // condition.
            if (MathUtils.isNullOrZero(item.getUnitprice())) {
                qFilter.and("items.unitprice", "=", BigDecimal.ZERO);
            } else {
                Pair<BigDecimal, BigDecimal> priceAffect = getUnitPriceAffect(item.getUnitprice());
                if (priceAffect != null) {
                    qFilter.and("items.unitprice", ">=", priceAffect.getLeft())
                            .and("items.unitprice", "<=", priceAffect.getRight());
                }
            }
        }


        //get itemExtFields and push field
        EntryProp itemsProp = (EntryProp) EntityMetadataCache.getDataEntityType("sim_vatinvoice").getProperty("items");
        DynamicObjectType itemsObjectType = itemsProp.getDynamicCollectionItemPropertyType();
        JSONObject itemExtJson = item.getItemExtJson();
        Set<Map.Entry<String, Object>> entries = itemExtJson.entrySet();//处理扩展字段
        for (Map.Entry<String, Object> entry : entries) {
            if ("unitprice".equals(entry.getKey())) {
                //单价不作为扩展字段过滤
                continue;
            }
            if ("taxunitprice".equals(entry.getKey())) {
                //含税单价不作为扩展字段过滤
                continue;
            }
            // Each surviving extension field must equal the bill line's value exactly.
            if (config.getItemField().contains(entry.getKey()) && itemsObjectType.getProperty(entry.getKey()) != null) {
                qFilter.and("items." + entry.getKey(), "=", entry.getValue());
            }
        }

        return qFilter;
    }

    /**
     * Pages through invoice lines for one combined filter. Callers start at page 1 and it stops
     * when page reaches queryTimes, so with a queryTimes of 3 at most pages 1 and 2 are read.
     * Errors are logged, and keys gathered before the error stay in querInvoiceIds.
     */
    private void queryData(QFilter filter, Set<Long> matchItemIds, String order, int page, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, List<String> querInvoiceIds) {
        if (page == queryTimes) {
            return;
        }

        ORM orm = ORM.create();
        try (DataSet ds = queryInvoice(orm, page, order, filter)) {

            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "sim_vatinvoice");
            if (CollectionUtils.isEmpty(collection)) {
                return;
            }

            boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());

            for (DynamicObject obj : collection) {
                // && binds tighter than ||. A row is skipped when it has a remaining amount and a
                // unit price but no remaining quantity, or when its line id was used by an earlier
                // match of this bill.
                if (!MathUtils.isNullOrZero(obj.getBigDecimal("itemremainredamount"))
                        && !MathUtils.isNullOrZero(obj.getBigDecimal("unitprice")) && MathUtils.isNullOrZero(obj.getBigDecimal("itemremainrednum"))
                        || matchItemIds.contains(obj.getLong("itemid"))) {
                    continue;
                }

                String invoiceKey = obj.getLong("id") + "●◆■" + obj.getLong("itemid");

                // Only the first query to see a key creates its DTO; later bill lines reuse it so
                // they share its remaining balance.
                if (!idQueryInvoiceMap.containsKey(invoiceKey)) {
                    QueryInvoiceDTO invoiceDto = createQueryInvoiceDTO(obj, salesDiscount);
                    idQueryInvoiceMap.put(invoiceKey, invoiceDto);
                }

                querInvoiceIds.add(invoiceKey);
                // Collection stops at exactly singleQuerySize keys per bill line, even in the
                // middle of a page.
                if (querInvoiceIds.size() == singleQuerySize) {
                    return;
                }
            }

            // A full page suggests more rows exist, so the next page is fetched. A short page ends
            // the search.
            if (collection.size() == pageSize) {
                page++;
                queryData(filter, matchItemIds, order, page, idQueryInvoiceMap, querInvoiceIds);
            }

        } catch (Exception e) {
            logger.error("匹配报错", e);
        }
    }

    // 先查询单据表头，再按表头id查询单据明细
    private void queryDataHeadThenItem(QFilter itemFilter, QFilter invoicefilter, Set<Long> matchItemIds, String order, int page, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, List<String> querInvoiceIds) {
        // Pages invoice headers with the header filter, then loads the lines of that page's
        // headers that pass the line filter. Paging is bounded by queryTimes in the same way as
        // queryData, and errors are logged.
        if (page == queryTimes) {
            return;
        }

        ORM orm = ORM.create();
        // 先查询单据
        try (DataSet ds = queryInvoiceHead(orm, order, page, invoicefilter)) {
            DynamicObjectCollection invoiceHeadCollection = ORMUtil.toDynamicObjectCollection(ds, "sim_vatinvoice");
            if (CollectionUtils.isEmpty(invoiceHeadCollection)) {
                return;
            }
            Set<Object> invoiceIdSet = invoiceHeadCollection.stream()
                    .map(invoice -> invoice.get("id"))
                    .collect(Collectors.toSet());

            // 查询明细
            try (DataSet itemDs = queryInvoiceDetail(orm, order, invoiceIdSet, itemFilter)) {
                DynamicObjectCollection itemCollection = ORMUtil.toDynamicObjectCollection(itemDs, "sim_vatinvoice");
                // A header page whose lines all fail the line filter moves straight to the next
                // header page, even when that header page was not full. The search then ends at an
                // empty page or at queryTimes.
                if (CollectionUtils.isEmpty(itemCollection)) {
                    // 当前批次没有明细，则继续下一页
                    page++;
                    queryDataHeadThenItem(itemFilter, invoicefilter, matchItemIds, order, page, idQueryInvoiceMap, querInvoiceIds);
                    return;
                }
                boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());

                for (DynamicObject obj : itemCollection) {
                    // Uses the same skip rule as queryData: a line that has amount and price but
                    // no quantity left, or that was already used by this bill, is skipped.
                    if (!MathUtils.isNullOrZero(obj.getBigDecimal("itemremainredamount"))
                            && !MathUtils.isNullOrZero(obj.getBigDecimal("unitprice")) && MathUtils.isNullOrZero(obj.getBigDecimal("itemremainrednum"))
                            || matchItemIds.contains(obj.getLong("itemid"))) {
                        continue;
                    }
                    String invoiceKey = obj.getLong("id") + "●◆■" + obj.getLong("itemid");
                    if (!idQueryInvoiceMap.containsKey(invoiceKey)) {
                        QueryInvoiceDTO invoiceDto = createQueryInvoiceDTO(obj, salesDiscount);
                        idQueryInvoiceMap.put(invoiceKey, invoiceDto);
                    }
                    querInvoiceIds.add(invoiceKey);
                    if (querInvoiceIds.size() == singleQuerySize) {
                        return;
                    }
                }

            }

            // Only a full header page leads to the next page.
            if (invoiceHeadCollection.size() == pageSize) {
                page++;
                queryDataHeadThenItem(itemFilter, invoicefilter, matchItemIds, order, page, idQueryInvoiceMap, querInvoiceIds);
            }

        } catch (Exception e) {
            logger.error("匹配报错", e);
        }

    }


    /**
     * Restricts candidate invoices to a specialtype of "00" or empty.
     */
    private static final ImmutableSet<String> normalSpecialTypeSet = new ImmutableSet.Builder<String>().add("00", "").build();

    /**
     * Builds the invoice header filter shared by all bill lines: seller and buyer, blue issue
     * type, allowed invoice types, issue date window, normal status, a positive remaining red
     * amount, not occupied, and configured header extension fields.
     */
    private QFilter getInvoiceQFilterList(MinusBillDTO minusBillDTO) {
        QFilter qFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());
        // Without a buyer tax number, the invoice must also have an empty buyer tax number and the
        // same buyer name.
        if (StringUtils.isNotBlank(minusBillDTO.getBuyerTaxNo())) {
            qFilter.and("buyertaxno", "=", minusBillDTO.getBuyerTaxNo());
        } else {
            qFilter.and("buyertaxno", "=", "");
            qFilter.and("buyername", "=", minusBillDTO.getBuyerName());
        }
        //蓝票表头过滤
        qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());

        //蓝票类型限制为数电和纸票专普票
        if (StringUtils.isNotBlank(config.getHeadField()) && config.getHeadField().contains("invoicetype")) {
            // When the configured header fields mention invoicetype, the allowed types come from
            // getBlueInvoiceType. Otherwise a fixed list of six normal and special invoice types
            // is used.
            qFilter.and("invoicetype", "in", getBlueInvoiceType(minusBillDTO, config));
        } else {
            qFilter.and("invoicetype", "in"
                    , new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                            InvoiceType.ALL_E_SPECIAL.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()});

        }

        // The window is computed from the current time when the filter is built.
        Pair<Date, Date> invoiceDates = getInvoceDate(new Date());
        qFilter.and("issuetime", ">=", invoiceDates.getLeft())//开票时间范围，含起始不含结束
                .and("issuetime", "<", invoiceDates.getRight())
                .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray)
                .and("remainredamount", ">", BigDecimal.ZERO)//蓝票剩余额度大于0
                .and("occupystatus", "!=", "1")//占用状态非已占用
                .and("specialtype", "in", normalSpecialTypeSet);

        //get headExtFields and push field
        JSONObject headExtJson = minusBillDTO.getHeadExtJson();
        // invoicetype is already handled above, so it is removed before the extension fields are
        // applied.
        headExtJson.remove("invoicetype");
        if (headExtJson.isEmpty()) {
            return qFilter;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
        Set<Map.Entry<String, Object>> entries = headExtJson.entrySet();//处理扩展字段
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            // getHeadField is a string here, so this is a substring test. A key is applied only if
            // it appears in that string and is a property of sim_vatinvoice.
            if (config.getHeadField().contains(key) && dataEntityType.getProperty(key) != null) {
                qFilter.and(key, "=", entry.getValue());
            }
        }
        return qFilter;
    }

}
