/*
 * Turns an original bill into blue VAT invoices according to a custom split-merge rule. support
 * accepts only non-default rule codes whose rule object is already on the request or can be loaded
 * for the bill's organisation, and stores the loaded rule on the request. split checks the limit
 * that applies to the invoice type. It then either hands the request to SplitBySameTypeServiceImpl
 * or sends the bill lines to the SMSERN splitter. handlerSplitResult builds sim_vatinvoice objects
 * and relation records from the splitter's result, then applies quantity and price handling and
 * optional tax-difference levelling to them.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.SplitRuleTable;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeTaxDeviationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TaxDiffEnum;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.dto.SplitAisinoDTO;
import kd.imc.sim.split.SMSERN;
import kd.imc.sim.split.dto.BillDealResultDto;
import kd.imc.sim.split.dto.BillDetailDto;
import kd.imc.sim.split.dto.BillDetailIdDto;
import kd.imc.sim.split.dto.BillSubjectDto;
import kd.imc.sim.split.dto.InvoiceDetailDto;
import kd.imc.sim.split.dto.InvoiceSubjectDto;
import kd.imc.sim.split.dto.SmsResultDto;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 拆分逻辑-根据规则
 **/
public class SplitByRuleServiceImpl extends AbstractBillSplitServiceImpl implements SplitRuleTable {
    private static Log LOGGER = LogFactory.getLog(SplitByRuleServiceImpl.class);
    /**
     * Maps one known raw splitter error text to a friendlier message; handlerSplitResult looks up
     * each failure text here and uses the mapped text on an exact match.
     */
    public static final Map<String, String> ERROR_MSG_MAP =
            new ImmutableMap.Builder<String, String>()
                    .put(ResManager.loadKDString("负数行冲抵时必须税率一致才允许冲抵。与负数行税率相同的商品明细金额不够冲抵，请调整冲抵金额", "SplitByRuleServiceImpl_0", "imc-sim-service"), ResManager.loadKDString("负数行冲抵金额大于税率一致的正数行金额，请回退至开票申请单进行调整", "SplitByRuleServiceImpl_1", "imc-sim-service"))
                    .build();

    /**
     * Rule codes that support rejects, so bills using these built-in rules are never handled by
     * this service.
     */
    public static final ImmutableSet<String> DEFAULT_RULE = ImmutableSet.of(
            "imc_no_split",
            "imc_split_by_detail",
            "imc_split_by_amount",
            "imc_split_by_invoice_quantity",
            "imc_deduction_split");

    /**
     * Blank codes and built-in codes are rejected first; a rule object already on the request is
     * accepted without a lookup.
     */
    @Override
    public boolean support(SplitRequestDTO request) {
        if (StringUtils.isBlank(request.getRuleCode())) {
            return false;
        }

        // 默认的规则不走自定义
        if (DEFAULT_RULE.contains(request.getRuleCode())) {
            return false;
        }

        if (null != request.getRuleObj()) {
            return true;
        }
        // The rule is looked up by the bill's organisation id together with the rule code; no
        // match means this service does not apply.
        DynamicObject rule = SplitRuleHelper.getRuleByCode(DynamicObjectUtil.getDynamicObjectLongValue(request.getBill().get("orgid")), request.getRuleCode());
        if (null == rule) {
            return false;
        }
        // Caching the rule on the request matters, because split and the later steps read it from
        // getRuleObj without looking it up again.
        request.setRuleObj(rule);

        return true;
    }

    /**
     * Every path first checks a limit and throws error code 9999 if that limit is null or zero;
     * only then does it split.
     */
    @Override
    public SplitResponseDTO split(SplitRequestDTO request) {
        DynamicObject rule = request.getRuleObj();

        String invoiceType = request.getBill().getString("invoicetype");

        // 全电发票拆分：只校验对应发票种类限额是否为0
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            // For all-electronic invoices only the rule's own limit is checked: the common limit
            // for the normal type and the special limit for every other all-electronic type.
            boolean isZeroAmount;
            // 根据发票种类判断限额
            if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                isZeroAmount = MathUtils.isNullOrZero(rule.getBigDecimal("allelecommonlimitamount"));
            } else {
                isZeroAmount = MathUtils.isNullOrZero(rule.getBigDecimal("allelespeciallimitamount"));
            }
            // The rule-based and device-based checks below run only for invoice types that are not
            // all-electronic; splitwithamount chooses between them.
            if (isZeroAmount) {
                throw new MsgException("9999", String.format(ResManager.loadKDString("拆合规则设置%s限额不能为0", "SplitByRuleServiceImpl_2", "imc-sim-service"), InvoiceType.getDescription(invoiceType)));
            }
        }
        // 非全电：按原有逻辑拆分
        else if (rule.getBoolean("splitwithamount")) {
            // 直接从拆分规则上拿限额
            if (checkRuleQuota(rule, invoiceType)) {
                throw new MsgException("9999", String.format(ResManager.loadKDString("拆合规则设置%s限额不能为0", "SplitByRuleServiceImpl_2", "imc-sim-service"), InvoiceType.getDescription(invoiceType)));
            }
        } else {
            // When the rule does not carry its own amounts, the limit comes from the device limits
            // on the request, keyed by invoice type.
            if (checkDevQuota(request.getLimitAmounts(), invoiceType)) {
                throw new MsgException("9999", String.format(ResManager.loadKDString("开票设备设置%s限额不能为0", "SplitByRuleServiceImpl_3", "imc-sim-service"), InvoiceType.getDescription(invoiceType)));
            }
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("单据编号[%s]执行的拆分规则是[%s]", request.getBill().getString("billno"), SerializationUtils.toJsonString(rule)));
        }

        // Rules flagged itemsplittype are delegated entirely, and none of the splitter steps below
        // run for them.
        if (rule.getBoolean("itemsplittype")) {
            return new SplitBySameTypeServiceImpl().split(request);
        }

        // Only the sim_original_bill_item entries go to the splitter; the result is then numbered
        // from split order 1.
        SplitAisinoDTO splitAisinoDTO = buildSplitDto(request, request.getBill().getDynamicObjectCollection("sim_original_bill_item"));

        // 调用jar
        SmsResultDto resultDto = doSplitBill(splitAisinoDTO);
        // 拆票
        return handlerSplitResult(resultDto, request, 1);
    }

    /**
     * 检查开票设备限额
     *
     * @param devLimit
     * @param invoiceType
     * @return
     */
    private boolean checkDevQuota(LimitAmountsDTO devLimit, String invoiceType) {
        // Returns true when the device has no limit for this invoice type or the limit is zero,
        // which makes split throw.
        Map<String, BigDecimal> limitMap = getLimitMap(devLimit);
        BigDecimal invoiceAmount = limitMap.get(invoiceType);
        return MathUtils.isNullOrZero(invoiceAmount);
    }

    /**
     * 根据规则检查
     *
     * @param rule
     * @param invoiceType
     * @return
     */
    private boolean checkRuleQuota(DynamicObject rule, String invoiceType) {
        // Builds a type-to-limit map from the rule's four paper and electronic limits. An invoice
        // type that is not in the map gets null, which counts as zero and makes split throw.
        Map<String, BigDecimal> limitMap = new HashMap<>();
        limitMap.put(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), rule.getBigDecimal("papercommonlimitamount"));
        limitMap.put(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), rule.getBigDecimal("paperspeciallimitamount"));
        limitMap.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), rule.getBigDecimal("elecommonlimitamount"));
        limitMap.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), rule.getBigDecimal("elespeciallimitamount"));
        //卷票直接设置值
        limitMap.put(InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(), new BigDecimal("9999999999.99"));
        // Volume invoices are always given a non-zero limit here, so they never fail this check.
        BigDecimal invoiceAmount = limitMap.get(invoiceType);
        return MathUtils.isNullOrZero(invoiceAmount);
    }


    /**
     * 构建拆票请求
     *
     * @param request
     * @param items
     * @return
     */
    public SplitAisinoDTO buildSplitDto(SplitRequestDTO request, DynamicObjectCollection items) {

        // Wraps the usable bill lines, the bill number mapped through getBillNoMap and a numeric
        // invoice kind into the request that SMSERN expects.
        BillSubjectDto billSubjectDto = new BillSubjectDto();

        // 封装明细
        List<BillDetailDto> billDList = getDtoByItems(items, request.getBill());
        billSubjectDto.setBillDList(billDList);
        billSubjectDto.setBillNO(request.getBillNoMap().get(request.getBill().getString("billno")));
        // requireNonNull throws if the invoice type has no code in the splitter's numbering, so an
        // unknown type stops the split here.
        String invType = Objects.requireNonNull(InvoiceType.getTypeCodeHx(request.getBill().getString("invoicetype")));
        if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCodeHx().equals(invType)) {
            //原先规则是01普通 02 专票，但电子发票只有50 51 所以专票单独置为52
            invType = "52";
        }
        // parseInt needs the type code to be purely numeric, as it is after the special-electronic
        // override above.
        billSubjectDto.setInvKind(Integer.parseInt(invType));
        return new SplitAisinoDTO.Builder(request)
                .billSList(billSubjectDto)
                .isAllEReducedTax(TaxedTypeEnum.all_e_reduced_tax.getValue().equals(request.getBill().getString("taxationstyle")))
                .isOil("08".equals(request.getBill().getString("specialtype")))
                .builder();
    }

    /**
     * 原单构建
     *
     * @param items
     * @param bill
     * @return
     */
    private List<BillDetailDto> getDtoByItems(DynamicObjectCollection items, DynamicObject bill) {
        // Creates one splitter line for each bill line that still has an amount to invoice,
        // carrying the remaining quantity, tax and amount instead of the original values.
        List<BillDetailDto> billDList = Lists.newArrayListWithExpectedSize(items.size());
        // 明细、总账税率为空 ，以后面第一个不为空为依据
        BigDecimal taxRate = null;
        // Only the first non-empty tax rate met in line order is kept in taxRate.
        for (DynamicObject item : items) {
            // 剩余校验数额为0不允许拆票
            if (item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) == 0) {
                // Lines whose remaining amount is exactly zero are left out, so the splitter never
                // sees them and no relation is built for them.
                continue;
            }
            BillDetailDto billDetailDto = new BillDetailDto();
            billDetailDto.setBillNO(bill.getString("id"));
            billDetailDto.setBillDetailNO(item.getString("id"));
            //商品名称
            String goodsSimpleName = item.getString("goodssimplename");
            if (StringUtils.isNotBlank(goodsSimpleName)) {
                // With a short name the goods name becomes *short*name, for example *food*apple;
                // without one the plain goods name is sent.
                billDetailDto.setGoodsName('*' + goodsSimpleName + '*' + item.getString("goodsname"));
            } else {
                billDetailDto.setGoodsName(item.getString("goodsname"));
            }
            billDetailDto.setGoodsCode(item.getString("goodscode"));
            billDetailDto.setGoodsModel(item.getString("specification"));
            billDetailDto.setGoodsUnit(item.getString("unit"));
            billDetailDto.setAmts(item.getBigDecimal("remainvalidnum"));
            billDetailDto.setTaxAmt(item.getBigDecimal("remainvalidtax"));
            //发票明细属性
            if ("1".equals(item.getString("rowtype"))) {
                // Row type "1" is sent with line property 4 and discount-row count 1. On the way
                // back handlerSplitResult reads property 4 to mark a row as a discount row.
                billDetailDto.setLineProperty(4);
                billDetailDto.setDisRows(1);
            } else {
                billDetailDto.setLineProperty(0);
                billDetailDto.setDisRows(0);
            }
            // A blank tax rate leaves the line's rate null rather than zero.
            if (StringUtils.isNotEmpty(item.getString("taxrate"))) {
                billDetailDto.setTaxRate(new BigDecimal(item.getString("taxrate")));
                if (taxRate == null) {
                    taxRate = billDetailDto.getTaxRate();
                }
            }
            billDetailDto.setTaxPre(item.getInt("policylogo"));
            billDetailDto.setTaxPreCon(item.getString("policycontants"));
            billDetailDto.setLineNote(item.getString("remark"));
            billDetailDto.setBy1(item.getString("billsourceid"));
            // The bill-level hsbz flag decides for every line whether amounts and prices are sent
            // with or without tax.
            billDetailDto.setIncludeTax(bill.getInt("hsbz"));
            //含税 明细金额列为含税金额，单价列为含税单价
            if (0 == billDetailDto.getIncludeTax()) { //不含税
                // Without tax, the amount is the remaining amount minus the remaining tax: 113.00
                // remaining with 13.00 tax is sent as 100.00 at the tax-exclusive unit price.
                BigDecimal amount = item.getBigDecimal("remainvalidamount").subtract(item.getBigDecimal("remainvalidtax"));
                billDetailDto.setAmounts(amount);
                billDetailDto.setPrice(item.getBigDecimal("unitprice"));
            } else {
                billDetailDto.setAmounts(item.getBigDecimal("remainvalidamount"));
                billDetailDto.setPrice(item.getBigDecimal("taxunitprice"));
            }
            billDList.add(billDetailDto);
        }
        for (BillDetailDto billDetailDto : billDList) {
            // 折扣行存在，主商品税率为空，数量为空取子商品（折扣行）的数据
            if (4 == billDetailDto.getLineProperty() && billDetailDto.getDisRows() == -1 && null == billDetailDto.getTaxRate()) {
                // 商品税率为空取下一单据商品明细税率,汇总, 这里只考虑商品解析解析出存在空税率的情况，实际可能为空的情况是用户自己输入的导致的
                billDetailDto.setTaxRate(taxRate);
            }
        }
        // The list may be empty if every line has zero remaining amount.
        return billDList;
    }


    /**
     * 拆票逻辑
     *
     * @param requestDto
     * @return
     */
    public SmsResultDto doSplitBill(SplitAisinoDTO requestDto) {

        // 请求smsjar，根据返回内容生成开票对象
        String splitRequestStr = JSONObject.toJSONString(requestDto.getSmsRequestDto());
        // The request is serialised to JSON only for the info log; the splitter itself receives
        // the DTO object.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("jar包调用入参:" + splitRequestStr);
        }
        // A new SMSERN instance is made for each call, and its result is returned unchanged for
        // handlerSplitResult to check.
        SmsResultDto smsr = new SMSERN().doSMSER(requestDto.getSmsRequestDto());
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("jar包调用输出:" + JSON.toJSONString(smsr));
        }
        return smsr;
    }

    /**
     * 处理拆分的结果
     *
     * @param resultDto    拆分结果
     * @param request      请求参数request
     * @param invoiceIndex 拆分后的发票索引
     * @return
     */
    public SplitResponseDTO handlerSplitResult(SmsResultDto resultDto, SplitRequestDTO request, int invoiceIndex) {
        // invoiceIndex is the split order given to the first invoice; it goes up by one for each
        // invoice produced.
        List<InvoiceSubjectDto> invoiceSList = resultDto.getInvoiceSList();

        //拆分后可能存在一单多票的情况，根据规则是否再进行再次判断,得出最终保存到数据库中的发票个数
        List<DynamicObject> invoices = new ArrayList<>(CollectionUtils.isEmpty(invoiceSList) ? 1 : resultDto.getInvoiceSList().size());
        // Collects one relation record for each source-line reference in each invoice line;
        // adjustmentTaxDeviation may later update these records.
        List<BillRelationDTO> relationDTOS = Lists.newArrayList();
        // 校验拆分是否成功
        if (!resultDto.isSuccess()) {
            // A splitter failure as a whole is reported with its own message under code 9999.
            throw new MsgException("9999", resultDto.getErrorMsg());
        }
        // 拆分请求更细数与成功数不一致抛错
        if (resultDto.getTotals() != resultDto.getDoSucc()) {
            // If fewer bills were processed successfully than were sent, the messages of the
            // failed bills are joined into one message and thrown under code 9998.
            List<BillDealResultDto> bdrList = resultDto.getBdrList();
            StringBuilder buf = new StringBuilder();
            buf.append(ResManager.loadKDString("拆分处理失败-", "SplitByRuleServiceImpl_4", "imc-sim-service"));
            for (BillDealResultDto bdr : bdrList) {
                if (!bdr.isSuccess()) {
                    String errMsg = bdr.getErrorMsg();
                    if (StringUtils.isNotBlank(errMsg)) {
                        // The splitter reports the bill by its id, so the id is replaced with the
                        // bill number before the text is shown.
                        String errorMsg = bdr.getErrorMsg().replace(String.valueOf(request.getBill().getLong("id")), request.getBill().getString("billno"));
                        //替换固定的errorMsg
                        if (null != ERROR_MSG_MAP.get(errorMsg)) {
                            // The lookup must use the text after the id is replaced, since an
                            // exact match against the map key is required.
                            errorMsg = ERROR_MSG_MAP.get(errorMsg);
                        }
                        buf.append(errorMsg);
                    } else {
                        buf.append(ResManager.loadKDString("拆分失败", "SplitByRuleServiceImpl_5", "imc-sim-service"));
                    }
                }
            }
            // Thrown before any invoice is built, so a partial success produces no invoices.
            throw new MsgException("9998", buf.toString());
        }
        DynamicObjectCollection billItems = request.getBill().getDynamicObjectCollection("sim_original_bill_item");
        // Indexes the original lines by id, so each invoice line can copy the fields of the source
        // line named in its relation.
        Map<Long, DynamicObject> billItemMap = new HashMap<>(billItems.size());
        for (DynamicObject billItem : billItems) {
            billItemMap.put(billItem.getLong("id"), billItem);
        }
        DynamicObject rule = request.getRuleObj();
        // Each splitter invoice becomes one new sim_vatinvoice, whose header is copied from the
        // bill without its line entries.
        for (InvoiceSubjectDto invoice : invoiceSList) {
            // 处理拆分后的单号
            String invoiceBillNo = request.getBillNoMap().get(request.getBill().getString("billno"));
            //获取数据实体对象
            DynamicObject batchObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            //拷贝原有bill到拆分后的发票
            DynamicObjectUtil.copyDynamicObjectWithOutItems(request.getBill(), batchObj);
            // Every invoice from one bill gets the same mapped bill number; they are told apart by
            // splitorder.
            batchObj.set("billno", invoiceBillNo);
            batchObj.set("splitorder", invoiceIndex);
            invoiceIndex++;
            // Must run before the relations are built, because it assigns the new invoice id that
            // each relation reads through batchObj.getLong("id").
            initPrepareInvoice(batchObj, request, invoice);
            DynamicObject preItemDetail = null;
            List<InvoiceDetailDto> invoiceDetailList = invoice.getInvoiceDetailList();
            //需要根据规则对明细内的金额进行处理
            /**
             * 存储实际开票数量汇总--避免拆分时出现除不尽的情况
             */
            BigDecimal countNum = BigDecimal.ZERO;

            // Records whether any line quantity has more decimals than the rule's
            // quantitydecimallimit: with a limit of 2, 3.333 rounds to 3.33, which differs, so
            // TRUE is added.
            Set<Boolean> iscount = Sets.newHashSetWithExpectedSize(2);
            //发票明细内 原默认是以2为单位 后续拆分进行了修改，需要再次根据数量小数位数取值
            //默认拆分的数量都是正确的，如果不正确则在拆分调用内抛错
            for (InvoiceDetailDto invoiceDetailDto : invoiceDetailList) {
                // countNum starts as the sum of all line quantities in this invoice;
                // dealInvoiceNum then uses it as the quantity still to share out.
                if (Objects.nonNull(invoiceDetailDto.getAmts())) {
                    countNum = countNum.add(invoiceDetailDto.getAmts());
                    BigDecimal amts = invoiceDetailDto.getAmts();
                    iscount.add(!(amts.setScale(rule.getInt("quantitydecimallimit"), BigDecimal.ROUND_HALF_UP).compareTo(amts) == 0));
                }
            }
            // 生成待预开票详细信息并存入预开票集合中
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            // Each splitter line becomes one invoice line. Its amount and tax add to the invoice
            // totals, and its row type, quantity and prices are settled here.
            for (int i = 0; i < invoiceDetailList.size(); i++) {
                InvoiceDetailDto invoiceDetail = invoiceDetailList.get(i);
                // 拆分后 生成待预开票发票明细并组装至待预开票发票中
                Long detailId = DBServiceHelper.genGlobalLongId();
                Set<BillDetailIdDto> detailIdSet = invoiceDetail.getDetailIdSet();

                // 构建蓝字/红字发票明细关系表
                // 因为明细都是原单明细，由于拆分没有合并明细，这里只关联一条记录
                BillRelationDTO billRelation = null;
                // One relation record is created for each source reference. billRelation ends up
                // holding the last one, which decides which original line is copied below.
                for (BillDetailIdDto detail : detailIdSet) {
                    
                    //存放在内存中
                    billRelation = new BillRelationDTO(
                            Long.parseLong(detail.getBillNO()),
                            "",
                            Long.parseLong(detail.getBillDetailNO()),
                            batchObj.getLong("id"),
                            invoiceBillNo,
                            detailId,
                            invoiceDetail.getAmounts(),
                            invoiceDetail.getTaxAmt(),
                            invoiceDetail.getAmts(),
                            invoiceDetail.getPrice(),
                            "sim_vatinvoice",
                            "1",
                            DynamicObjectUtil.getDynamicObjectLongValue(request.getBill().get("orgid"))
                    );
                    relationDTOS.add(billRelation);
                }
                // The copy from the original line happens first; the id, sequence and splitter
                // values set after it override the copied ones.
                DynamicObject itemDetail = batchObj.getDynamicObjectCollection("items").addNew();
                // Without a relation or a matching original line, the new line gets only the
                // splitter's values.
                if (null != billRelation && null != billItemMap.get(billRelation.getsDetailId())) {
                    DynamicObject billItem = billItemMap.get(billRelation.getsDetailId());
                    DynamicObjectUtil.copyDynamicObject(billItem, itemDetail);
                    itemDetail.set("simplegoodsname", billItem.getString("goodssimplename"));
                    // The short goods name is wrapped in asterisks unless it already starts with
                    // one.
                    if (!itemDetail.getString("simplegoodsname").startsWith("*")) {
                        itemDetail.set("simplegoodsname", "*" + itemDetail.getString("simplegoodsname") + "*");
                    }
                }
                // 不在set下生成id存在自定义字段无法insert问题
                itemDetail.set("id", detailId);
                // The sequence is the 0-based position within this invoice.
                itemDetail.set("seq", i);
                initPrepareInvoiceItem(itemDetail, invoiceDetail);
                invoiceAmount = invoiceAmount.add(invoiceDetail.getAmounts());
                tax = tax.add(invoiceDetail.getTaxAmt());
                // A discount line becomes row type "1". The line before it that holds the goods
                // becomes row type "2" and gives the discount line its goods code.
                if (invoiceDetail.getLineProperty() == 4) {
                    itemDetail.set("rowtype", "1");
                    if (null != preItemDetail) {
                        preItemDetail.set("rowtype", "2");
                        itemDetail.set("goodscode", preItemDetail.get("goodscode"));
                    }
                } else {
                    itemDetail.set("rowtype", "0");
                    // Only non-discount lines are remembered, so a discount line always points
                    // back to the last goods line before it.
                    preItemDetail = itemDetail;
                }
                // 数量处理流程
                // 是否固定数量
                if (rule.getBoolean("fixedquantity")) {
                    // 原单明细数量 若为空,不处理
                    if (!MathUtils.isNullOrZero(itemDetail.getBigDecimal("num"))) {
                        // 固定数量赋值
                        itemDetail.set("num", rule.get("quantity"));
                        // 是否处理数量
                        // 处理策略选择"合并"，超出数量后不新建发票。数量不能整除部分忽略（已开票检查汇总时，会提示差量）
                        batchObj.set("mergelable", "1");
                    }
                } else if (iscount.contains(Boolean.TRUE) && "2".equals(rule.getString("dealnum")) & ("1".equals(rule.getString("detailsplitrule")) && "2".equals(rule.getString("detailquantitysplitrule")) || "0".equals(rule.getString("detailsplitrule")))) {
                    // 处理策略选择"拉平", 正数部分拉平数量，负数部分拉平价格
                    // 数量处理, 数量拉平方案
                    if (!MathUtils.isNullOrZero(itemDetail.getBigDecimal("num"))) {
                        // The last line of the invoice gets whatever quantity remains, so the
                        // rounded quantities still add up to the original total.
                        countNum = this.dealInvoiceNum(itemDetail, rule, countNum, i + 1 == invoiceDetailList.size());
                    }
                }
                // 价格计算
                this.calcPrice(itemDetail);
            }
            // 总金额 = 合计行金额
            batchObj.set("invoiceamount", invoiceAmount);
            // 总税额 = 合计税额
            batchObj.set("totaltax", tax);
            // 价税合计 = 合计行金额 + 合计行税额
            batchObj.set("totalamount", invoiceAmount.add(tax));
            // Totals are computed from the line amounts and taxes as they stood before quantity,
            // price or tax-difference changes; levelling later keeps them in line.
            invoices.add(batchObj);
        }

        // 调平税差
        adjustmentTaxDeviation(invoices, relationDTOS, request.getBill());

        return new SplitResponseDTO(invoices, relationDTOS);
    }

    /**
     * Runs only when the bill's tax-difference setting is DIFF_AVG_001. Line tax is then
     * recalculated, line by line, until the invoice's total tax difference is within the allowed
     * limit.
     */
    private void adjustmentTaxDeviation(List<DynamicObject> invoices, List<BillRelationDTO> relationList, DynamicObject bill) {
        // The setting is read from the bill together with its jqbh value.
        TaxDiffEnum taxDiff = new BillMergeHelper().getTaxDiff(bill, bill.getString("jqbh"));
        if (taxDiff != TaxDiffEnum.DIFF_AVG_001) {
            return;
        }

        // 既然是存在税差，那么明细数就不会特别大，这里调平处理方式可以按顺序的维度来逐一循环
        for (DynamicObject invoice : invoices) {
            // Each invoice is levelled on its own, against its own line count and lines.
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");

            // 允许的总税差
            BigDecimal allowTaxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size()));

            // key-明细索引   value-明细税差
            Map<Integer, MergeTaxDeviationDTO> taxDeviationMap = new HashMap<>(items.size());
            // Every line's deviation is stored once, keyed by its position; the map is not
            // refreshed after a line is changed, and chosen lines are only removed.
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = items.get(i);
                taxDeviationMap.put(i, new MergeTaxDeviationDTO("", getTaxDeviation(item)));
            }

            // 调平方案：超出允许范围的误差，通过对指定明细的分摊方式调平

            // 每次调平后需要重新计算彼此的税差和
            BigDecimal taxDeviationSum = getTaxDeviationSum(invoice);

            // The allowed total is DIFF_01 times the line count. The loop stops once the rounded
            // absolute deviation sum is within it, or when no candidate line is left.
            while (allowTaxDeviation.compareTo(taxDeviationSum.abs()) < 0) {
                // BillMergeHelper picks which remaining line to level, based on the current
                // deviation sum.
                Integer taxDeviationNearIndex = BillMergeHelper.getTaxDeviationNear(new ArrayList<>(taxDeviationMap.entrySet()), taxDeviationSum);
                if (taxDeviationNearIndex == null) {
                    break;
                }
                DynamicObject item = items.get(taxDeviationNearIndex);

                // The line's tax is recalculated from its amount at 2 decimals, at the line's own
                // rate.
                BigDecimal calcTax = TaxCalcUtil.calTax(item.getBigDecimal("amount"), BigDecimal.ZERO, item.getString("taxrate"), false, 2);
                BigDecimal diffTax = item.getBigDecimal("tax").subtract(calcTax);
                // Worked case: amount 100.00 with tax 13.02, where the recalculated tax is 13.00,
                // gives diffTax 0.02. The tax becomes 13.00 and the amount 100.02, so amount plus
                // tax stays 113.02.
                item.set("tax", calcTax);
                item.set("amount", item.getBigDecimal("amount").add(diffTax));
                this.calcPrice(item);

                // The header moves by the same difference in the opposite direction, so
                // totalamount stays correct without being recalculated.
                invoice.set("totaltax", invoice.getBigDecimal("totaltax").subtract(diffTax));
                invoice.set("invoiceamount", invoice.getBigDecimal("invoiceamount").add(diffTax));

                // 把本次调平的明细移除
                taxDeviationMap.remove(taxDeviationNearIndex);

                // 重新计算误差
                taxDeviationSum = getTaxDeviationSum(invoice);

                // The relation for this invoice and line gets the new tax and amount, plus the
                // difference that was moved.
                relationList.stream().filter(relation ->
                        relation.gettBillId().equals(invoice.getLong("id")) &&
                                relation.gettDetailId().equals(item.getLong("id"))
                ).findFirst().ifPresent(relation -> {
                    relation.setTax(calcTax);
                    relation.setAmount(item.getBigDecimal("amount"));
                    relation.setTaxDeviation(diffTax);
                });

            }
        }
    }

    /**
     * Adds up the 6-decimal deviations of all lines of the invoice and rounds the sum half-up to 2
     * decimals before it is compared with the allowance.
     */
    private static BigDecimal getTaxDeviationSum(DynamicObject invoice) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");

        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            taxDeviationSum = taxDeviationSum.add(getTaxDeviation(item));
        }

        return taxDeviationSum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * A positive result means the line carries more tax than its amount implies at its rate.
     */
    private static BigDecimal getTaxDeviation(DynamicObject item) {
        // Recalculated at 6 decimals, so the deviation is measured against the exact tax rather
        // than a rounded one.
        BigDecimal calcTax = TaxCalcUtil.calTax(item.getBigDecimal("amount"), BigDecimal.ZERO, item.getString("taxrate"), false, 6);

        return item.getBigDecimal("tax").subtract(calcTax).setScale(6, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 按规则拆票时，初始化预开票信息(对应主表)
     *
     * @param prePareInvoice 预开票对象
     * @param request        原单信息
     * @param invoice        SMS拆票结果信息
     */
    private void initPrepareInvoice(DynamicObject prePareInvoice, SplitRequestDTO request, InvoiceSubjectDto invoice) {
        // Sets the header fields that belong to a split invoice rather than to the copied bill:
        // new id, inventory flag, blue issue type, batch, taxation type and remark.
        DynamicObject originalBill = request.getBill();
        // mergelable is "1" only when the splitter marks the invoice as one-unchanged;
        // handlerSplitResult may also set it later for fixed quantities.
        prePareInvoice.set("mergelable", invoice.isOneUnchange() ? "1" : "");
        // A fresh global id is set here, so each invoice differs from the bill whose header it
        // copied.
        prePareInvoice.set("id", DBServiceHelper.genGlobalLongId());
        prePareInvoice.set("inventorymark", invoice.getListFlag());
        prePareInvoice.set("orgid", originalBill.get("orgid"));
        prePareInvoice.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        // The batch is taken from getMergeBillNoFirst of the bill number, so invoices from the
        // same bill share one batch value.
        prePareInvoice.set("batchbelong", getMergeBillNoFirst(originalBill.getString("billno")));
        prePareInvoice.set("taxedtype", "0");
        // 存在扣除额时按差额征税处理
        if (null != originalBill.get("deduction") && originalBill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) != 0) {
            // The checks below run in order and each can overwrite taxedtype, so all-electronic
            // reduced tax wins over reduced, which wins over deduction ("2"), which wins over "0".
            prePareInvoice.set("taxedtype", "2");
        }
        if (ReducedHelper.isReduced(originalBill.get("taxationstyle"))) {
            prePareInvoice.set("taxedtype", "1");
        }
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(originalBill.getString("taxationstyle"))) {
            prePareInvoice.set("taxedtype", TaxedTypeEnum.all_e_reduced_tax.getValue());
        }
        // 地产业务项目信息
        InvoiceUtils.setSpecialItemToInvoiceByBill(request.getBill(), prePareInvoice);

        // 发票备注组装

        // 校验并处理备注
        String remark = originalBill.getString("invoiceremark");
        DynamicObject ruleObj = request.getRuleObj();
        // The rule decides how the invoice remark is built from the bill remark.
        int remarkRule = ruleObj.getInt("invoiceremarkrule");

        switch (remarkRule) {
            case 0:
            case 1:
                // Rules 0 and 1 append the note the splitter produced for this invoice.
                remark += invoice.getInvoiceNote();
                break;
            case 3:
                DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
                // Rule 3 appends the remarks of every original line, including lines the splitter
                // never received, joined with the rule's separator and de-duplicated when
                // remarkautodistinct is set.
                Stream<String> remrakStream = items.stream().map(item -> item.getString("remark"));
                if (ruleObj.getBoolean("remarkautodistinct")) {
                    remrakStream = remrakStream.distinct();
                }
                String splitRegex = ruleObj.getString("remarksplitregex");
                // A separator stored as the two characters backslash and n is turned into the
                // platform line separator.
                if ("\\n".equals(splitRegex)) {
                    splitRegex = System.lineSeparator();
                }
                remark = remark + remrakStream.collect(Collectors.joining(splitRegex));
                break;
        }

        // All-electronic remarks are cut to 200 characters. Other remarks are cut by GBKUtils to
        // 230 units of the GBK encoding.
        if (InvoiceUtils.isAllEInvoice(prePareInvoice.getString("invoicetype"))) {
            prePareInvoice.set("remark", remark.length() > 200 ? remark.substring(0, 200) : remark);
        } else {
            prePareInvoice.set("remark", GBKUtils.cutGBKString(remark, 230));
        }
        // buildMainInvoiceData runs last, after every header field above has been set.
        buildMainInvoiceData(prePareInvoice);
    }

    /**
     * 按规则拆票时，初始化预开票明细信息（对应明细信息）
     *
     * @param itemDetail           预开票明细对象
     * @param invoiceDetailDto     SMS拆票明细结果信息
     */
    private void initPrepareInvoiceItem(DynamicObject itemDetail, InvoiceDetailDto invoiceDetailDto) {
        // Writes the splitter's values for one line over the copied ones, so the split amounts,
        // taxes and quantities are what the line keeps.
        itemDetail.set("billsourceid", invoiceDetailDto.getBy1());
        itemDetail.set("goodsname", invoiceDetailDto.getGoodsName());
        itemDetail.set("specification", invoiceDetailDto.getGoodsModel());
        itemDetail.set("unit", invoiceDetailDto.getGoodsUnit());
        itemDetail.set("num", invoiceDetailDto.getAmts());
        itemDetail.set("unitprice", invoiceDetailDto.getPrice());
        itemDetail.set("taxunitprice", invoiceDetailDto.getPriceIncTax());
        itemDetail.set("amount", invoiceDetailDto.getAmounts());
        itemDetail.set("tax", invoiceDetailDto.getTaxAmt());
        // The tax-inclusive amount is the splitter's amount plus its tax, for example 100.00 +
        // 13.00 = 113.00.
        itemDetail.set("taxamount", invoiceDetailDto.getAmounts().add(invoiceDetailDto.getTaxAmt()));
        itemDetail.set("taxrate", invoiceDetailDto.getTaxRate());
        itemDetail.set("goodscode", invoiceDetailDto.getGoodsCode());
        itemDetail.set("taxflag", invoiceDetailDto.getIncludeTax());
        itemDetail.set("taxpremark", invoiceDetailDto.getTaxPre());
        itemDetail.set("zzstsgl", invoiceDetailDto.getTaxPreCon());
        itemDetail.set("zerotaxmark", invoiceDetailDto.getZeroTax());
        // 零税率标识处理
        ZeroTaxMarkUtil.handlerZeroTaxMark(itemDetail);
    }


    /**
     * 处理发票中的数量
     * 判断数量上是否卡控，正数做拉平数量处理
     *
     * @param itemDetail   发票明细
     * @param rule         规则
     * @param countNum     最后差值
     * @param isLastDetail 是否是最后一行
     * @return
     */
    private BigDecimal dealInvoiceNum(DynamicObject itemDetail, DynamicObject rule, BigDecimal countNum, boolean isLastDetail) {
        // 数量小数位数
        int numLimit = rule.getInt("quantitydecimallimit");
        // countNum is the quantity still to share out in this invoice. The last line takes all of
        // it, and 0 is returned.
        if (isLastDetail) {
            itemDetail.set("num", countNum);
            return BigDecimal.ZERO;
        } else {
            // 需要处理
            BigDecimal tempNum = itemDetail.getBigDecimal("num").setScale(numLimit, RoundingMode.DOWN);
            // If truncating would make the quantity zero, for example 0.004 with a limit of 2, the
            // line keeps its full quantity and all of it is taken off the remainder.
            if (tempNum.compareTo(BigDecimal.ZERO) == 0) {
                return countNum.subtract(itemDetail.getBigDecimal("num"));
            } else {
                // Otherwise the quantity is truncated toward zero. For 3.333, 3.333 and 3.334 with
                // a limit of 2, the first two become 3.33 each and the last takes the remaining
                // 3.34.
                if (tempNum.compareTo(itemDetail.getBigDecimal("num")) != 0) {
                    itemDetail.set("num", tempNum);
                }
            }
            //精度处理过后的差值处理
            return countNum.subtract(tempNum);
        }
    }


    /**
     * Keeps both unit prices consistent with the line's quantity and amounts; other split services
     * may also call it, since it is public and static.
     */
    public static void calcPrice(DynamicObject item) {

        BigDecimal num = item.getBigDecimal("num");
        // A line without a quantity gets zero for both unit prices instead of a division.
        if (MathUtils.isNullOrZero(num)) {
            item.set("taxunitprice", BigDecimal.ZERO);
            item.set("unitprice", BigDecimal.ZERO);
            return;
        }

        BigDecimal unitPrice = item.getBigDecimal("unitprice");
        // Length of the plain-string form after trailing zeros are removed; over 16 characters
        // also makes the price be recalculated.
        int unitPriceLength = unitPrice.stripTrailingZeros().toPlainString().length();
        // The unit price is recalculated from amount and quantity through UnitPriceHelper when
        // compare of num times price against amount, with tolerance DIFF_01, returns true.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), item.getBigDecimal("amount"), InvoiceConstant.DIFF_01) ||
                unitPriceLength > 16) {
            item.set("unitprice", UnitPriceHelper.calcPriceOrNum(item.getBigDecimal("amount"), num));
        }

        // 含税单价
        BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
        // The tax-inclusive price follows the same rule, checked against taxamount instead of
        // amount.
        int taxUnitPriceLength = taxUnitPrice.stripTrailingZeros().toPlainString().length();
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), item.getBigDecimal("taxamount"), InvoiceConstant.DIFF_01) ||
                taxUnitPriceLength > 16) {
            item.set("taxunitprice", UnitPriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), num));
        }
    }


}
