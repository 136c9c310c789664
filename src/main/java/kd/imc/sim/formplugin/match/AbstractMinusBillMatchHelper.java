/*
 * Shared groundwork for matching a red-offset bill's lines against blue invoice lines; concrete
 * subclasses supply match. setParam has to run first, because it stores the bill, its rule config
 * and a fresh per-bill cache, and it overrides the tuning fields from a stored JSON parameter. The
 * other methods read those fields. check validates the bill. getBlueInvoiceType, getInvoceDate,
 * getOrderBy and getUnitPriceAffect turn the config into query criteria and tolerances. The query
 * helpers page through sim_vatinvoice rows. createQueryInvoiceDTO turns each row into a candidate
 * line with offsettable amount, tax, number and price, and createMatchInvoiceDTO turns a candidate
 * plus a matched amount or number into a result line.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Instance fields hold both tuning values and the bill being matched, so every value read later
 * reflects the most recent setParam call on this instance.
 */
public abstract class AbstractMinusBillMatchHelper {

    // 查询发票的单页大小
    protected int pageSize = 100;

    /**
     * Only read from the parameter when old matching is on; a configured value below 1 is reset to
     * 20.
     */
    protected int nameSize = 20;

    // 单次查询数量
    protected int singleQuerySize = 50;

    // 明细查询方式，为1时单页大小放大5倍
    protected int queryDetailType = 0;

    // 最大查询次数
    protected int queryTimes = 6;

    /**
     * Defaults to true, but once a parameter JSON is parsed it is true only when detailLog equals
     * "1".
     */
    protected boolean detailLog = true;

    // 是否匹配税收分类编码
    protected boolean isMatchSpbm = false;

    /**
     * Besides its own meaning, this switch makes setParam read matchspbm and nameSize and use
     * 10000 instead of 100 as the fallback page size.
     */
    protected boolean isOldMatch = false;

    /**
     * True only when the configured openThreadMatch text contains the bill's seller tax number; it
     * also gates the pool-size overrides.
     */
    protected boolean openThreadMatch = false;

    // 核心线程数，默认为处理器数量
    protected int corePoolSize = Runtime.getRuntime().availableProcessors();

    // 最大线程数
    protected int maxPoolSize = corePoolSize << 1;

    // 规则配置
    protected MinusBillMatchConfig config;

    /**
     * Its seller tax number scopes the detail query and the sequence-base lookup in
     * createMatchInvoiceDTO.
     */
    protected MinusBillDTO minusBillDTO;

    // 缓存发票明细序号是否从0开始
    protected Map<String, Boolean> originalInvoiceMap;

    /**
     * Item columns are aliased (itemid, num, amount…) so that createQueryInvoiceDTO can read head
     * and item values from one flat row by these exact names.
     */
    private static final String queryFields = String.join(",",
            "id", "orderno", "salertaxno", "invoicecode", "invoiceno", "issuetime",
            "invoiceamount", "invoicetype", "items.id as itemid", "items.seq as itemseq",
            "items.goodscode as goodscode", "items.goodsname as goodsname", "items.rowtype as rowtype",
            "items.unitprice as unitprice", "items.taxunitprice as taxunitprice", "items.redprice as redprice",
            "items.itemremainrednum as itemremainrednum",
            "items.num as num", "items.itemremainredamount as itemremainredamount",
            "items.amount as amount", "items.remaindiscountamount as remaindiscountamount", "items.itemremainredtax as itemremainredtax",
            "items.taxrate as taxrate", "items.specification as specification", "items.spbm as spbm",
            "items.unit as unit"
    );

    public abstract void match(MinusBillDTO billDTO);

    /**
     * Must run before the other helpers, since config, minusBillDTO and originalInvoiceMap start
     * out null. The cache is rebuilt here, so it lives for one bill.
     */
    protected void setParam(MinusBillDTO billDTO) {
        this.minusBillDTO = billDTO;
        this.originalInvoiceMap = new HashMap<>(10);
        this.config = minusBillDTO.getConfig();
        // With no stored parameter every tuning field keeps its default, including the pool sizes
        // computed from the processor count.
        String paramJson = ImcConfigUtil.getValue("sim_minusbill", "param");
        if (StringUtils.isEmpty(paramJson)) {
            return;
        }
        // Any exception is swallowed, so fields assigned before the failure keep their new values
        // and the range checks below are skipped.
        try {
            JSONObject obj = JSONObject.parseObject(paramJson);
            this.pageSize = BigDecimalUtil.transDecimal(obj.getString("pageSize")).intValue();
            this.detailLog = "1".equals(obj.getString("detailLog"));
            this.singleQuerySize = BigDecimalUtil.transDecimal(obj.getString("singleQuerySize")).intValue();
            this.queryDetailType = BigDecimalUtil.transDecimal(obj.getString("queryDetailType")).intValue();
            this.queryTimes = BigDecimalUtil.transDecimal(obj.getString("queryTimes")).intValue();
            this.isOldMatch = "1".equals(obj.getString("oldMatch"));

            String openThreadMatchTaxNo = obj.getString("openThreadMatch");
            // This is a substring test, so one configured string can list several tax numbers.
            openThreadMatch = StringUtils.isNotBlank(openThreadMatchTaxNo) && openThreadMatchTaxNo.contains(billDTO.getSalerTaxNo());
            if (openThreadMatch) {
                int locakCorePoolSize = BigDecimalUtil.transDecimal(obj.getString("corePoolSize")).intValue();
                // Zero keeps the default. maxPoolSize was derived from the original core size when
                // the object was built, so raising only corePoolSize leaves maxPoolSize unchanged.
                if (locakCorePoolSize != 0) {
                    this.corePoolSize = locakCorePoolSize;
                }
                int localMaxPoolSize = BigDecimalUtil.transDecimal(obj.getString("maxPoolSize")).intValue();
                if (localMaxPoolSize != 0) {
                    this.maxPoolSize = localMaxPoolSize;
                }
            }

            if (isOldMatch) {
                this.isMatchSpbm = "1".equals(obj.getString("matchspbm"));
                this.nameSize = BigDecimalUtil.transDecimal(obj.getString("nameSize")).intValue();
                if (nameSize < 1) {
                    this.nameSize = 20;
                }
            }

            // The fallback depends on the mode. For example, 0 in new mode becomes 100, and with
            // queryDetailType 1 it then becomes 500 below.
            if (pageSize < 1) {
                this.pageSize = isOldMatch ? 10000 : 100;
            }
            // Applied after the fallback, so the five-fold size also applies to a defaulted page
            // size.
            if (1 == queryDetailType) {
                this.pageSize = pageSize * 5;
            }
            if (singleQuerySize < 1) {
                this.singleQuerySize = 50;
            }
            if (queryTimes < 1) {
                this.queryTimes = 6;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each failure throws a MsgException with its own code. The config check only passes if
     * setParam ran first.
     */
    protected void check(MinusBillDTO minusBillDTO) {
        if (StringUtils.isEmpty(minusBillDTO.getSalerTaxNo())) {
            throw new MsgException("4001", ResManager.loadKDString("销方税号不能为空", "MinusBillMatchHelper_2", "imc-sim-service", new Object[0]));
        }
        if (StringUtils.isEmpty(minusBillDTO.getBuyerTaxNo()) && StringUtils.isEmpty(minusBillDTO.getBuyerName())) {
            throw new MsgException("4003", ResManager.loadKDString("购方税号与购方名称不能全为空", "MinusBillMatchHelper_4", "imc-sim-service", new Object[0]));
        }
        if (minusBillDTO.getItems() == null || minusBillDTO.getItems().isEmpty()) {
            throw new MsgException("4004", ResManager.loadKDString("明细行不能为空", "MinusBillMatchHelper_5", "imc-sim-service", new Object[0]));
        }
        if (config == null) {
            throw new MsgException("4010", ResManager.loadKDString("规则配置为空", "MinusBillMatchHelper_0", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 根据红冲发票类型、电票电子发票配置项判断应匹配的蓝票类型
     *
     * @param minusBillDTO 红冲单
     * @return 蓝票类型集合
     */
    protected String[] getBlueInvoiceType(MinusBillDTO minusBillDTO, MinusBillMatchConfig config) {
        if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()};
        } else if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()};
        } else if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode()};
        } else if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            return new String[]{InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()};
        } else if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            // Fully electronic types widen to the older electronic and paper types of the same
            // kind only when matchSkp is set. Unlisted type codes match only themselves.
            if (config.getMatchSkp()) {
                return new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()};
            }
            return new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode()};
        } else if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            if (config.getMatchSkp()) {
                return new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()};
            }
            return new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode()};
        }
        return new String[]{minusBillDTO.getInvoiceType()};
    }

    /**
     * 获取开具/到票日期范围
     *
     * @return kv
     */
    protected Pair<Date, Date> getInvoceDate(Date invoiceDate) {
        // Absolute values make the sign of the configured offsets irrelevant. The left element
        // comes from end and the right from start.
        int start = Math.abs(config.getStart());
        int end = Math.abs(config.getEnd());
        if ("month".equals(config.getTimeType())) {
            // Month mode counts the invoice's month as month 1. For example, start 3 gives the
            // first day of the month two months before.
            Date firstDate = DateUtils.trunc(DateUtils.getFirstDateOfMonth(invoiceDate));
            Date startDate = DateUtils.addMonth(firstDate, 1 - start);
            Date endDate = DateUtils.addMonth(firstDate, 1 - end);
            return Pair.of(endDate, startDate);
        } else {
            // Day mode counts the invoice day as day 1. For example, start 30 gives the day 29
            // days earlier and end 1 gives the invoice day itself, both truncated to midnight.
            Date startDate = DateUtils.trunc(DateUtils.addDay(invoiceDate, 1 - start));
            Date endDate = DateUtils.trunc(DateUtils.addDay(invoiceDate, 1 - end));
            return Pair.of(endDate, startDate);
        }
    }

    /**
     * 获取排序规则
     *
     * @return 排序字段
     */
    protected String getOrderBy() {
        // The returned text is passed to queryInvoice, which appends items.id. An unknown value
        // yields "" and so sorts by items.id alone.
        switch (config.getBlueOrder()) {
            case "timefar":
                return "issuetime ";
            case "timenear":
                return "issuetime desc ";
            case "amountsmall":
                return "items.amount";
            case "amountbig":
                return "items.amount desc";
            default:
                return "";
        }
    }

    /**
     * 获取规则要求最大/最小单价金额范围
     *
     * @return pair
     */
    protected Pair<BigDecimal, BigDecimal> getUnitPriceAffect(BigDecimal unitPrice) {
        // Null means no price window; callers must check for it before using the pair.
        if (config.getUnitPriceAffect() == null) {
            return null;
        }
        if ("none".equals(config.getUnitPriceAffectType())) {
            return null;
        }
        // For example, an affect of 10 gives rates 0.9 and 1.1, so a price of 50 yields (45, 55).
        // Any type other than percent is treated as an absolute offset, e.g. 2 gives (48, 52).
        if ("percent".equals(config.getUnitPriceAffectType())) {
            BigDecimal hundred = new BigDecimal("100");
            BigDecimal maxRate = config.getUnitPriceAffect().abs().add(hundred).divide(hundred, 100, BigDecimal.ROUND_HALF_UP);
            BigDecimal minRate = hundred.subtract(config.getUnitPriceAffect().abs()).divide(hundred, 100, BigDecimal.ROUND_HALF_UP);
            return Pair.of(unitPrice.multiply(minRate), unitPrice.multiply(maxRate));
        } else {
            return Pair.of(unitPrice.subtract(config.getUnitPriceAffect().abs()), unitPrice.add(config.getUnitPriceAffect().abs()));
        }
    }

    protected DataSet queryInvoice(ORM orm, int page, String order, QFilter itemFilter) {
        // Pages are 1-based: page 3 with a page size of 100 starts at row 200.
        int from = (page - 1) * pageSize;
        // Appending items.id gives equal sort keys a fixed order, so offset paging neither repeats
        // nor skips rows between pages.
        String orderBy = StringUtils.isEmpty(order) ? "items.id" : order + ",items.id";
        return orm.queryDataSet("MinusBill.sim_vatinvoice", "sim_vatinvoice", queryFields, itemFilter.toArray(), orderBy, from, pageSize);
    }

    protected DataSet queryInvoiceHead(ORM orm, String orderBy, int page, QFilter filter) {
        // Only issue-time orders are kept for this id-only query; amount orders and blanks fall
        // back to id.
        if (StringUtils.isBlank(orderBy) || !orderBy.contains("issuetime")) {
            orderBy = "id";
        }
        return orm.queryDataSet("MinusBill.sim_vatinvoice_head", "sim_vatinvoice", "id", filter.toArray(), orderBy, (page - 1) * pageSize, pageSize);
    }

    protected DataSet queryInvoiceDetail(ORM orm, String orderBy, Set<Object> invoiceIdSet, QFilter itemFilter) {
        // No paging here: every matching item of the given invoice ids comes back in one data set,
        // limited to the bill's seller.
        QFilter idFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());
        idFilter.and("id", "in", invoiceIdSet);
        // An amount order is applied; any other order, issue time included, is dropped and the
        // rows come back in no requested order.
        if (StringUtils.isNotBlank(orderBy) && orderBy.contains("amount")) {
            return orm.queryDataSet("MinusBill.sim_vatinvoice_detail1", "sim_vatinvoice", queryFields,
                    new QFilter[]{idFilter, itemFilter}, orderBy);
        }
        return orm.queryDataSet("MinusBill.sim_vatinvoice_detail2", "sim_vatinvoice", queryFields,
                new QFilter[]{idFilter, itemFilter});
    }


    protected QueryInvoiceDTO createQueryInvoiceDTO(DynamicObject obj, boolean salesDiscount) {
        QueryInvoiceDTO invoiceDto = new QueryInvoiceDTO();
        invoiceDto.setInvoiceid(obj.getLong("id"));
        invoiceDto.setOrderno(obj.getString("orderno"));
        // Trimming to empty keeps code and number non-null, so the cache key built in
        // createMatchInvoiceDTO stays consistent.
        invoiceDto.setInvoicecode(StringUtils.trimToEmpty(obj.getString("invoicecode")));
        invoiceDto.setInvoiceno(StringUtils.trimToEmpty(obj.getString("invoiceno")));
        invoiceDto.setIssueTime(obj.getDate("issuetime"));
        invoiceDto.setInvoiceAmount(obj.getBigDecimal("invoiceamount"));
        invoiceDto.setItemid(obj.getLong("itemid"));
        invoiceDto.setItemseq(obj.getLong("itemseq"));
        invoiceDto.setGoodscode(obj.getString("goodscode"));
        invoiceDto.setGoodsname(obj.getString("goodsname"));

        invoiceDto.setTaxrate(obj.getString("taxrate"));
        invoiceDto.setSpecification(obj.getString("specification"));
        invoiceDto.setUnit(obj.getString("unit"));
        invoiceDto.setSpbm(obj.getString("spbm"));
        invoiceDto.setItemCanRedAmount(obj.getBigDecimal("itemremainredamount"));
        invoiceDto.setItemCanRedTax(obj.getBigDecimal("itemremainredtax"));

        // 可红冲数量为空、单价有值且可红冲金额等于金额时，取行原始数量
        if (MathUtils.isNullOrZero(obj.getBigDecimal("itemremainrednum"))
                && !MathUtils.isNullOrZero(obj.getBigDecimal("unitprice"))
                && obj.getBigDecimal("itemremainredamount").compareTo(obj.getBigDecimal("amount")) == 0) {
            // For example, a row with remaining number 0, unit price 10, amount 100 and remaining
            // amount 100 has not been offset yet, so its full number, say 10, is offsettable.
            invoiceDto.setItemCanRedNum(obj.getBigDecimal("num"));
        } else {
            invoiceDto.setItemCanRedNum(obj.getBigDecimal("itemremainrednum"));
        }
        // Price fields are only set when there is an offsettable number; otherwise unitprice and
        // taxunitprice are not set here.
        if (!MathUtils.isNullOrZero(invoiceDto.getItemCanRedNum())) {
            BigDecimal canRedPrice = obj.getBigDecimal("redprice");
            if (!MathUtils.isNullOrZero(canRedPrice)) {
                // 可红冲单价有值，取可红冲单价
                invoiceDto.setUnitprice(canRedPrice);
            } else {
                invoiceDto.setUnitprice(obj.getBigDecimal("unitprice"));
                // 根据行类型重算单价
                if ("2".equals(obj.getString("rowtype"))) {
                    // 单价=可红冲金额 / 可红冲数量
                    invoiceDto.setUnitprice(UnitPriceHelper.calcPriceOrNum(invoiceDto.getItemCanRedAmount(), invoiceDto.getItemCanRedNum()));
                } else {
                    // Both sides are rounded half-up to cents. Equality means the line is
                    // untouched, and the original price stays.
                    if (invoiceDto.getItemCanRedAmount().setScale(2, 4).compareTo(obj.getBigDecimal("amount").setScale(2, 4)) != 0) {
                        // 已部分红冲且可红冲数量乘单价与可红冲金额不符时，按可红冲金额 / 可红冲数量重算单价
                        BigDecimal calcAmount = invoiceDto.getItemCanRedNum().multiply(obj.getBigDecimal("unitprice"));
                        // For example, 3 units left at price 10 but 25 left in amount gives a
                        // product of 30, so the price becomes 25 / 3 as calcPriceOrNum computes
                        // it.
                        if (BigDecimalUtil.compare(calcAmount, invoiceDto.getItemCanRedAmount(), InvoiceConstant.DIFF_01)) {
                            invoiceDto.setUnitprice(UnitPriceHelper.calcPriceOrNum(invoiceDto.getItemCanRedAmount(), invoiceDto.getItemCanRedNum()));
                        }
                    }
                }
            }
            // 含税单价=(可红冲金额 + 可红冲税额) / 可红冲数量
            invoiceDto.setTaxunitprice(UnitPriceHelper.calcPriceOrNum(invoiceDto.getItemCanRedAmount().add(invoiceDto.getItemCanRedTax()), invoiceDto.getItemCanRedNum()));
        }

        // The match basis defaults to the remaining amount; the two branches below may replace it.
        invoiceDto.setItemCanRedAmountOrNum(obj.getBigDecimal("itemremainredamount"));
        // 折让匹配时，可红冲金额取剩余折让金额，税额按剩余折让金额计算，数量和单价清零
        if (salesDiscount) {
            // The discount amount replaces the basis only when it is non-zero and not above the
            // remaining amount.
            if (!MathUtils.isNullOrZero(obj.getBigDecimal("remaindiscountamount"))
                    && obj.getBigDecimal("remaindiscountamount").compareTo(obj.getBigDecimal("itemremainredamount")) <= 0) {
                invoiceDto.setItemCanRedAmountOrNum(obj.getBigDecimal("remaindiscountamount"));
                BigDecimal calcTax = TaxCalcUtil.calTax(obj.getBigDecimal("remaindiscountamount"), BigDecimal.ZERO, obj.getString("taxrate"), false);
                // The recalculated tax is used only when it does not exceed the remaining tax, so
                // the offsettable tax never grows.
                if (calcTax.compareTo(obj.getBigDecimal("itemremainredtax")) <= 0) {
                    invoiceDto.setItemCanRedTax(calcTax);
                }
            }
            // Number and prices are cleared in discount mode even when the discount amount was not
            // applied.
            invoiceDto.setItemCanRedNum(BigDecimal.ZERO);
            invoiceDto.setUnitprice(BigDecimal.ZERO);
            invoiceDto.setTaxunitprice(BigDecimal.ZERO);
        }
        // Under the quantity standard the basis becomes the offsettable number, which is zero for
        // discount matches.
        if (!config.getAmountStandard()) {
            invoiceDto.setItemCanRedAmountOrNum(invoiceDto.getItemCanRedNum());
        }
        // Remaining-to-match starts equal to the basis.
        invoiceDto.setRemainMatchAmountOrNum(invoiceDto.getItemCanRedAmountOrNum());
        return invoiceDto;
    }

    /**
     * 逐步增加数量的小数位数，直到数量乘单价与金额相符或达到最大小数位数
     * @param amounts 金额
     * @param price 单价
     * @param scale 小数位数
     * @param maxPointLength 最大小数位数
     * @return 数量
     */
    protected BigDecimal recursionAmtsCut(BigDecimal amounts, BigDecimal price, int scale, int maxPointLength) {
        // Once scale reaches the limit, the quotient at that length is returned with trailing
        // zeros stripped.
        if (maxPointLength <= scale) {
            return amounts.divide(price, maxPointLength, 4).stripTrailingZeros();
        }
        BigDecimal amts = amounts.divide(price, scale, 4);
        // A quotient that rounds to zero at the current scale (e.g. 0.001 / 5 at 2 places) jumps
        // straight to full precision instead of returning zero.
        if(amts.compareTo(BigDecimal.ZERO)==0){
            return amounts.divide(price, maxPointLength, 4).stripTrailingZeros();
        }
        // While compare reports the product off from the amount, the division is retried one place
        // finer. When it fits, the quotient is returned unstripped.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(amts, price), amounts, InvoiceConstant.DIFF_01)) {
            return recursionAmtsCut(amounts, price, scale + 1, maxPointLength);
        } else {
            return amts;
        }
    }

    protected MatchInvoiceDTO createMatchInvoiceDTO(QueryInvoiceDTO invoiceDto, BigDecimal matchAmountOrNum) {
        MatchInvoiceDTO matchdto = new MatchInvoiceDTO();
        matchdto.setInvoiceid(invoiceDto.getInvoiceid());
        matchdto.setInvoicecode(invoiceDto.getInvoicecode());
        matchdto.setInvoiceno(invoiceDto.getInvoiceno());
        matchdto.setItemid(invoiceDto.getItemid());
        String invoiceCode = invoiceDto.getInvoicecode();
        String invoiceNo = invoiceDto.getInvoiceno();
        // The cache key joins code and number with a fixed separator. A miss costs one exists
        // query, and each invoice is checked at most once per bill.
        Boolean isOriginalInvoice = originalInvoiceMap.get(invoiceCode + "●◆■" + invoiceNo);
        if (isOriginalInvoice == null) {
            QFilter qFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());
            qFilter.and(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo));
            qFilter.and("items.seq", "=", 0);
            isOriginalInvoice = QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
            originalInvoiceMap.put(invoiceCode + "●◆■" + invoiceNo, isOriginalInvoice);
        }
        matchdto.setItemseq(invoiceDto.getItemseq());
        // An invoice with an item at seq 0 is treated as 0-based, so its sequence is shifted to
        // 1-based, e.g. 0 becomes 1.
        if (isOriginalInvoice) {
            matchdto.setItemseq(invoiceDto.getItemseq() + 1L);
        }
        matchdto.setOrderno(invoiceDto.getOrderno());
        matchdto.setItemUnitprice(invoiceDto.getUnitprice());
        matchdto.setItemTaxUnitprice(invoiceDto.getTaxunitprice());
        matchdto.setGoodsName(invoiceDto.getGoodsname());
        matchdto.setSpecification(invoiceDto.getSpecification());
        matchdto.setUnit(invoiceDto.getUnit());
        matchdto.setSpbm(invoiceDto.getSpbm());
        if (config.getAmountStandard()) {
            matchdto.setItemAmount(matchAmountOrNum);
        } else {
            // Matching the whole remaining number takes the exact remaining amount. For example, 3
            // left worth 100 at price 33.33 gives 100 rather than 99.99.
            if (matchAmountOrNum.compareTo(invoiceDto.getItemCanRedNum()) == 0) {
                // 数量是最后一个 直接取蓝票的可红冲金额
                matchdto.setItemAmount(invoiceDto.getItemCanRedAmount());
            } else {
                matchdto.setItemAmount(matchAmountOrNum.multiply(invoiceDto.getUnitprice()).setScale(2, 4));
            }
            matchdto.setItemNum(matchAmountOrNum);
        }
        // For example, amount 100 at rate "0.13" gives 13.000000, which rounds to 13.00 and is
        // then capped at the remaining tax.
        BigDecimal calcTax = matchdto.getItemAmount().multiply(BigDecimalUtil.transDecimal(invoiceDto.getTaxrate())).setScale(6, 4);
        BigDecimal calcTaxDiff2 = calcTax.setScale(2, 4);
        matchdto.setItemTax(calcTaxDiff2.compareTo(invoiceDto.getItemCanRedTax()) > 0 ? invoiceDto.getItemCanRedTax() : calcTaxDiff2);

        if (config.getAmountStandard()) {// 按金额标准匹配
            // The helper may replace the capped tax set just above with the remaining tax.
            setItemTaxAndNumByAmountStandard(matchdto, invoiceDto, calcTax);
            // 数量乘单价与金额不符时不生成匹配结果
            if (!MathUtils.isNullOrZero(matchdto.getItemNum())) {
                BigDecimal unitPrice = matchdto.getItemUnitprice();
                BigDecimal amount = matchdto.getItemAmount();
                // Returning null drops this candidate, so callers must handle a missing result.
                if (BigDecimalUtil.compare(BigDecimalUtil.multiply(matchdto.getItemNum(), unitPrice), amount, InvoiceConstant.DIFF_01)) {
                    return null;
                }
            }
        } else {
            // As with the amount above, taking the last units takes the exact remaining tax, so no
            // rounding residue is left on the blue line.
            if (matchAmountOrNum.compareTo(invoiceDto.getItemCanRedNum()) == 0) {
                // 数量是最后一个 直接取蓝票的可红冲税额
                matchdto.setItemTax(invoiceDto.getItemCanRedTax());
            }
        }
        // A negative tax, possible if the rate or remaining tax is negative, is clamped to zero.
        if (matchdto.getItemTax().compareTo(BigDecimal.ZERO) < 0) {
            matchdto.setItemTax(BigDecimal.ZERO);
        }
        return matchdto;
    }

    /**
     * 按金额标准计算税额和数量
     */
    private void setItemTaxAndNumByAmountStandard(MatchInvoiceDTO matchdto, QueryInvoiceDTO invoiceDto, BigDecimal calcTax) {
        // The unrounded tax is compared with the remaining tax after rounding the gap to cents.
        // Within DIFFF_06 the remaining tax wins, overriding the cap applied by the caller.
        if (calcTax.subtract(invoiceDto.getItemCanRedTax()).setScale(2, 4).abs().compareTo(InvoiceConstant.DIFFF_06) <= 0) {
            // 计算税额与蓝票可红冲税额相差在允许范围内时，直接取蓝票可红冲税额
            matchdto.setItemTax(invoiceDto.getItemCanRedTax());
        }
        // Without a price the number stays unset, which also keeps recursionAmtsCut from dividing
        // by zero.
        if (MathUtils.isNullOrZero(matchdto.getItemUnitprice())) {
            return;
        }
        // Matching the whole remaining amount takes the whole remaining number, with no division.
        if (matchdto.getItemAmount().compareTo(invoiceDto.getItemCanRedAmountOrNum()) == 0) {
            matchdto.setItemNum(invoiceDto.getItemCanRedNum());
        } else {
            // 按金额和单价推算数量
            BigDecimal num = recursionAmtsCut(matchdto.getItemAmount(), matchdto.getItemUnitprice(), config.getQuantityLimit(), UnitPriceHelper.getMaxPointLength(matchdto.getItemAmount(), matchdto.getItemUnitprice()));
            // The derived number never exceeds the offsettable number; rounding past it falls back
            // to the remaining number.
            if (num.abs().compareTo(invoiceDto.getItemCanRedNum()) > 0) {
                // 超过蓝票可红冲数量时取可红冲数量
                matchdto.setItemNum(invoiceDto.getItemCanRedNum());
            } else {
                matchdto.setItemNum(num);
            }
        }
    }
}
