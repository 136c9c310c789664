/*
 * Collects customs declaration bills for a date range and stores them as sim_declaration_bill
 * records. collect takes a distributed lock per app key, pulls the bill lists in batches and drops
 * entries that are not complete (when asked) or already pushed. It then fetches each bill's
 * detail, converts and fills it, and computes the local-currency and invoice amounts. It saves the
 * results by deleting and re-inserting them in one transaction, and writes placeholder records for
 * new failures. The BgdConfig instance is shared across all steps and carries the new exchange
 * rates, counters, batch number and detail map that the saving and logging steps read.
 */
package kd.imc.sim.declarationbill.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.table.BgdBillConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.common.dto.bgd.request.BgdDetailRequestDTO;
import kd.imc.sim.common.dto.bgd.request.BgdExchangeRateRequestDTO;
import kd.imc.sim.common.dto.bgd.request.BgdListRequestDTO;
import kd.imc.sim.common.dto.bgd.response.BgdCollectResponse;
import kd.imc.sim.common.dto.bgd.response.BgdDetailResponseDTO;
import kd.imc.sim.common.dto.bgd.response.BgdExchangeRateResponseDTO;
import kd.imc.sim.common.dto.bgd.response.BgdListResponseDTO;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;
import kd.imc.sim.common.helper.customsbill.DeclarationRecordHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.declarationbill.helper.BgdHelper;
import kd.imc.sim.declarationbill.service.BgdBusinessService;
import kd.imc.sim.declarationbill.service.BgdCalculateService;
import kd.imc.sim.declarationbill.service.BgdCollectService;
import kd.imc.sim.declarationbill.service.LogBgdCollectRecordService;
import kd.imc.sim.declarationbill.service.XuNuoDeclarationCollectService;

/**
 * <p>
 * description:
 * 报关单数据采集,从申报系统拉取报关单详情及明细
 * </p>
 */
public class XuNoiBgdCollectServiceImpl implements BgdCollectService, XuNuoDeclarationCollectService, BgdCalculateService, LogBgdCollectRecordService, BgdBusinessService {


    private static final Log LOGGER = LogFactory.getLog(XuNoiBgdCollectServiceImpl.class);

    /**
     * When the request's complete-status code equals this value, filter keeps only list entries
     * whose cusDecStatus is "10".
     */
    private static final String COMPLETE = "1";

    /**
     * Returns a response that starts as FAIL and becomes SUCCESS only after saveData finishes
     * without throwing. The finally block runs even on the early return when the lock is not
     * obtained, so a collection record is logged in that case too, with whatever counts config
     * holds. That early return skips setting the failed, new and update counts.
     */
    @Override
    public BgdCollectResponse collect(BgdCollectDTO dto) {
        LOGGER.info("collectBgdStart");
        // Both dates are formatted into the dto before generateListDtos is called, so the list
        // requests are built after the range strings are set.
        dto.setDdateks(DateUtils.format(dto.getStart(), "yyyy-MM-dd"));
        dto.setDdatejs(DateUtils.format(dto.getEnd(), "yyyy-MM-dd"));
        // 1.拉取报关单列表
        List<BgdListRequestDTO> bgdListRequestDTOS = dto.generateListDtos();
        BgdConfig config = BgdHelper.getBgdConfig(dto);
        // The key joins the class name and the app key. Two collections for the same app key are
        // serialized, while different app keys can run at the same time.
        String lockKey = this.getClass().getSimpleName() + config.getAppKey();
        ArrayList<DynamicObject> updateAndNewList = new ArrayList<>(8);
        ArrayList<BgdListResponseDTO> failList = new ArrayList<>(8);
        BgdCollectResponse response = new BgdCollectResponse();
        response.setErrorCode(ErrorType.FAIL.getCode());
        // try-with-resources closes the lock on every exit path. tryLock(50) gives up after a
        // short wait instead of blocking.
        try (DLock dLock = DLock.create(lockKey)) {
            //加锁,如果超时不处理
            if (!dLock.tryLock(50)) {
                response.setErrorMsg("有其他报关单采集任务在处理中，请稍后再试");
                return response;
            }
            // All batch results are merged into one list first, because filtering and the
            // pushed-bill lookup operate on the whole list.
            List<BgdListResponseDTO> bgdList = batchQueryBgdList(bgdListRequestDTOS, config);
            //处理过滤条件
            filter(bgdList, config, dto);
            //新增的才进行调用详情接口生成单据
            removeAlreadyPushed(bgdList, config);
            // One detail request is made per remaining entry. A non-success error code, or an
            // exception while converting or filling, only moves that entry to failList, and the
            // loop carries on with the next bill.
            for (BgdListResponseDTO listDto : bgdList) {
                // 2. 根据报关单id拉取对应报关单详情
                BgdDetailRequestDTO bgdDetailRequestDTO = BgdDetailRequestDTO.born(listDto);
                BgdDetailResponseDTO detailResponse = queryBgdDetail(bgdDetailRequestDTO, config);
                if (ErrorType.SUCCESS.getCode().equals(detailResponse.getErrorCode())) {
                    try {
                        // The detail response's properties are copied onto a fresh
                        // sim_declaration_bill object, which fillData then completes using the
                        // list entry and config.
                        DynamicObject dynamicBill = DynamicObjectUtil.bean2DynamicObject(detailResponse, BusinessDataServiceHelper.newDynamicObject("sim_declaration_bill"));
                        // 3. 封装数据
                        BgdHelper.fillData(dynamicBill, detailResponse, listDto, config);
                        updateAndNewList.add(dynamicBill);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        failList.add(listDto);
                    }
                } else {
                    failList.add(listDto);
                }
            }
            // 4. 封装要展示的各项金额相关字段
            for (DynamicObject bgdBill : updateAndNewList) {
                // Amounts are computed for every successfully built bill before anything is saved.
                // An exception here aborts the whole run through the outer catch.
                calculate(bgdBill, config);
            }
            // 5. 保存对应的报关单信息 更新/新增
            saveData(config, updateAndNewList, failList);
            // Reached only if saveData did not throw. Its transaction rolls back and rethrows on
            // error, which lands in the catch below.
            response.setErrorCode(ErrorType.SUCCESS.getCode());
        } catch (Exception e) {
            // The exception message is wrapped into a user-facing error string. The response's
            // error code stays FAIL.
            response.setErrorMsg(String.format("报关单采集异常:%s", e.getMessage()));
            LOGGER.error(e.getMessage(), e);
        } finally {
            // 6. 日志记录，组织/采集条数/失败条数/traceId
            logBgdRecord(updateAndNewList, config);
        }
        // New and update counts come from config, where saveData sets them. The failed count is
        // the size of the local failList.
        response.setFailedBgdNums(failList.size());
        response.setNewBgdNums(config.getNewNum());
        response.setUpdateNums(config.getUpdateNum());
        return response;
    }

    /**
     * 分批次查询报关单列表
     *
     * @param bgdListRequestDTOS
     * @param config
     * @return
     */
    private List<BgdListResponseDTO> batchQueryBgdList(List<BgdListRequestDTO> bgdListRequestDTOS, BgdConfig config) {
        // Issues one list query per request DTO, in order, and concatenates the non-empty results.
        // Duplicates across batches are kept.
        List<BgdListResponseDTO> bgdList = new ArrayList<>();
        for (BgdListRequestDTO listRequestDTO : bgdListRequestDTOS) {
            List<BgdListResponseDTO> oneQuery = queryBgdList(listRequestDTO, config);
            if (oneQuery.size() > 0) {
                bgdList.addAll(oneQuery);
            }
        }
        return bgdList;
    }

    /**
     * 保存数据,所有的保存都做个整个的封装
     *
     * @param config
     * @param updateAndNewList
     * @param failList
     */
    private void saveData(BgdConfig config, ArrayList<DynamicObject> updateAndNewList, List<BgdListResponseDTO> failList) {
        //新汇率入库
        Map<String, DynamicObject> newExchangeRateMap = config.getNewExchangeRateMap();
        // New exchange rates gathered in config are saved before the transaction opens. They
        // therefore stay in the database even if the bill transaction later rolls back.
        if (null != newExchangeRateMap && newExchangeRateMap.size() > 0) {
            ArrayList<DynamicObject> list = new ArrayList<>(newExchangeRateMap.values());
            ImcSaveServiceHelper.save(list);
        }
        //保存报关单子和更新处理失败的状态
        try (TXHandle tx = TX.required()) {
            try {
                // billno values of the built bills. Any failed entry whose cusCiqNo matches one of
                // them is dropped from the failure set, so a bill never gets both a full record
                // and a failure placeholder.
                Set<String> billNoSet = updateAndNewList.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
                Set<String> failNoList = failList.stream().map(BgdListResponseDTO::getCusCiqNo).collect(Collectors.toSet());
                //已经处理成功的移除,不更新
                failNoList.removeIf(billNoSet::contains);
                //先删除单据,再新增
                int deletedNum = DeleteServiceHelper.delete("sim_declaration_bill",
                        new QFilter("billno", "in", billNoSet.toArray()).toArray());
                // The save runs after the delete in the same transaction, so each bill number ends
                // up with exactly the freshly built record.
                ImcSaveServiceHelper.save(updateAndNewList);
                // Deleted rows count as updates and the rest as new. Example: 5 bills built, 2
                // already stored gives updateNum 2 and newNum 3.
                config.setUpdateNum(deletedNum);
                config.setNewNum(updateAndNewList.size() - deletedNum);
                //查询数据库中已有的失败单据
                DynamicObject[] dbFailed = BusinessDataServiceHelper.load("sim_declaration_bill", "billno",
                        new QFilter("billno", "in", failNoList.toArray()).toArray());
                // Failed numbers that already have a bill in the database are removed from the
                // set. Existing records are left untouched, and only failures never seen before
                // get a placeholder.
                Set<String> dbBillNos = Arrays.stream(dbFailed).map(o -> o.getString("billno")).collect(Collectors.toSet());
                //数据库已有的移除,保存数据库没有的
                failNoList.removeIf(dbBillNos::contains);
                //处理新增的失败单据
                ArrayList<DynamicObject> failRecord = new ArrayList<>();
                // Iterates failList rather than the set, so a placeholder is built for every
                // failed entry whose number is still in the set, including repeated entries with
                // the same number.
                for (BgdListResponseDTO bgdListResponseDTO : failList) {
                    if (failNoList.contains(bgdListResponseDTO.getCusCiqNo())) {
                        DynamicObject failBgd = BusinessDataServiceHelper.newDynamicObject("sim_declaration_bill");
                        // fillData is called with a null detail, so the placeholder is built from
                        // the list entry and config alone.
                        BgdHelper.fillData(failBgd, null, bgdListResponseDTO, config);
                        failRecord.add(failBgd);
                    }
                }
                if (failRecord.size() > 0) {
                    ImcSaveServiceHelper.save(failRecord);
                }
            } catch (Exception t) {
                LOGGER.error("saveAndRecordFail:" + t.getMessage(), t);
                // Marks the transaction for rollback, undoing the delete and both saves. The
                // rethrow then lets collect report the failure.
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * 已经推送过的报关单不再处理
     *
     * @param bgdList
     * @param config
     */
    private void removeAlreadyPushed(List<BgdListResponseDTO> bgdList, BgdConfig config) {
        // Looks up stored bills whose billno matches any list entry's cusCiqNo and whose push
        // status is PUSHED.
        QFilter filter = new QFilter("billno", "in", bgdList.stream().map(BgdListResponseDTO::getCusCiqNo).toArray())
                .and("pushstatus", "=", BgdBillConstant.PushStatus.PUSHED);
        DynamicObject[] arrays = BusinessDataServiceHelper.load("sim_declaration_bill", "billno", filter.toArray());
        // With no matches the list stays as it is and the alreadyPushed count in config is not
        // set.
        if (arrays.length == 0) {
            return;
        }
        Set<String> billNoSet = Arrays.stream(arrays).map(o -> o.getString("billno")).collect(Collectors.toSet());
        // The count is the number of distinct pushed bill numbers found. removeIf then drops every
        // list entry with one of those numbers, including duplicates.
        config.setAlreadyPushed(billNoSet.size());
        bgdList.removeIf(next -> billNoSet.contains(next.getCusCiqNo()));
    }

    @Override
    public List<BgdListResponseDTO> queryBgdList(BgdListRequestDTO requestDTO, BgdConfig config) {
        return BgdHelper.queryBgdList(requestDTO, config);
    }

    @Override
    public BgdDetailResponseDTO queryBgdDetail(BgdDetailRequestDTO requestDTO, BgdConfig config) {
        return BgdHelper.queryBgdDetail(requestDTO, config);
    }

    @Override
    public BgdExchangeRateResponseDTO queryExchangeRate(BgdExchangeRateRequestDTO requestDTO, BgdConfig config) {
        // Looks in the local bdm_cur_exchange_rate table by currency code, year and month. The
        // first row found is converted to the response DTO. Only when no row exists does the
        // remote query through BgdHelper run.
        QFilter filter = new QFilter("bzdm", "=", requestDTO.getBzdm())
                .and("nf", "=", requestDTO.getNf())
                .and("yf", "=", requestDTO.getYf());
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_cur_exchange_rate", PropertieUtil.getAllPropertiesSplitByComma("bdm_cur_exchange_rate"), filter.toArray());
        if (array.length > 0) {
            return (BgdExchangeRateResponseDTO) DynamicObjectUtil.dynamicObject2Bean(BgdExchangeRateResponseDTO.class, array[0]);
        }
        return BgdHelper.queryExchangeRate(requestDTO, config);
    }

    @Override
    public void calculate(DynamicObject bgdBill, BgdConfig config) {
        //费用的本币金额(保留两位)
        if ("3".equals(bgdBill.getString("feeMark"))) {
            BigDecimal feeAmount = bgdBill.getBigDecimal("feerate").multiply(bgdBill.getBigDecimal("feeexchangerate")).setScale(2, RoundingMode.HALF_UP);
            bgdBill.set("feeamount", feeAmount);
        }
        //保费的本币金额(保留两位)
        if ("3".equals(bgdBill.getString("insurMark"))) {
            BigDecimal insurAmount = bgdBill.getBigDecimal("insurrate").multiply(bgdBill.getBigDecimal("insurexchangerate")).setScale(2, RoundingMode.HALF_UP);
            bgdBill.set("insurlocalamount", insurAmount);
        }
        //杂费的本币金额(保留两位)
        if ("3".equals(bgdBill.getString("otherMark"))) {
            BigDecimal otherAmount = bgdBill.getBigDecimal("otherrate").multiply(bgdBill.getBigDecimal("otherexchangerate")).setScale(2, RoundingMode.HALF_UP);
            bgdBill.set("otherlocalamount", otherAmount);
        }
        //成交总金额(保留两位)
        BigDecimal dealExchangeRate = bgdBill.getBigDecimal("dealexchangerate");
        bgdBill.set("dealtotalamount", bgdBill.getBigDecimal("dealtotalfromamount").multiply(dealExchangeRate).setScale(2, RoundingMode.HALF_UP));
        //逻辑分两块,先计算主表需要的费用值,计算明细的金额,并累加主表
        BigDecimal feeAmount = bgdBill.getBigDecimal("feeamount");
        BigDecimal otherAmount = bgdBill.getBigDecimal("otherlocalamount");
        BigDecimal insurAmount = bgdBill.getBigDecimal("insurlocalamount");

        String issueWay = bgdBill.getString("issueway");
        String transModeName = bgdBill.getString("transmodename");
        // 是否人民币FOB开票方式
        boolean rmbFobWay = BgdHelper.isRmbFobWay(issueWay, transModeName);

        //费用的本币金额按原币总价比例摊到明细抵扣金额
        DynamicObjectCollection items = bgdBill.getDynamicObjectCollection("items");
        //最后一条的索引,用于尾差
        int lastIndex = items.size() - 1;
        //运费和杂费的金额
        BigDecimal feeAndOther = feeAmount.add(otherAmount);
        //保费和运费和杂费的金额
        BigDecimal threeAmount = feeAmount.add(otherAmount).add(insurAmount);
        //已累计的抵扣金额
        BigDecimal lastTotalDeducAmount = BigDecimal.ZERO;
        //原币总价
        BigDecimal totalFromAmount = BigDecimal.ZERO;
        // 本币发票金额
        BigDecimal totalIssueLocalAmount = BigDecimal.ZERO;
        // 本币成交总价
        BigDecimal totalDealAmount = BigDecimal.ZERO;
        // The first pass sums the original totals and the local deal amounts. Each item is rounded
        // to MONEY_ACCURACY, then to 2 places. The original-total sum must be complete before the
        // second pass, because it is the denominator used to share out the charges.
        for (DynamicObject item : items) {
            // 每行原币总价
            BigDecimal itemDealFromAmount = item.getBigDecimal("decltotal");
            // 根据汇率计算本币成交金额(保留两位小数)
            BigDecimal itemDealAmount = itemDealFromAmount.multiply(dealExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP);
            totalFromAmount = totalFromAmount.add(itemDealFromAmount);
            totalDealAmount = totalDealAmount.add(itemDealAmount);
        }
        // The header totals are set from the item sums, so they always match the items.
        bgdBill.set("dealtotalfromamount", totalFromAmount);
        bgdBill.set("dealtotalamount", totalDealAmount);

        DynamicObject tradeCurr = bgdBill.getDynamicObject("tradecurr");
        DynamicObject dollarCurr = bgdBill.getDynamicObject("dollar");
        BigDecimal totalOriginalIssueAmount = BigDecimal.ZERO;
        // The second pass sets each item's local amount and price, its deduction share, its
        // invoice amount, quantity and price, and its foreign invoice amount, accumulating the
        // header totals.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // 计算本币金额和本币单价
            item.set("deallocalamount", item.getBigDecimal("decltotal").multiply(dealExchangeRate).setScale(2, RoundingMode.HALF_UP));
            // Default local unit price is the declared price times the deal exchange rate. It is
            // replaced just below by amount divided by gqty when compareZero(gqty) is false.
            item.set("deallocalprice", UnitPriceHelper.getValue(item.getBigDecimal("declprice").multiply(dealExchangeRate)));
            BigDecimal dealNum = item.getBigDecimal("gqty");
            BigDecimal issueNum = BgdHelper.getIssueNum(item, config); //处理获取法1数量

            //单价处理
            //有成交数量时,单价=本币金额/成交数量
            if (!BigDecimalUtil.compareZero(dealNum)) {
                item.set("deallocalprice", UnitPriceHelper.calcPriceOrNum(item.getBigDecimal("deallocalamount"), dealNum));
            }

            BigDecimal deducAmount = BigDecimal.ZERO; //抵扣金额
            BigDecimal dealTotalFromAmount = item.getBigDecimal("decltotal");
            //冲减金额：
            //	1、人民币FOB：不冲减
            //	2、C&F：[申报总价占总货值比重]*(运费+杂费)，尾差调整
            //	3、CIF：[申报总价占总货值比重]*(运费+保费+杂费)，尾差调整
            if (rmbFobWay) {
                item.set("issueamount", item.get("deallocalamount"));
            } else if ("C&F".equals(transModeName)) {
                if (i != lastIndex) {
                    deducAmount = dealTotalFromAmount.divide(totalFromAmount, 20, RoundingMode.HALF_UP).multiply(feeAndOther)
                            .setScale(2, RoundingMode.HALF_UP);
                    lastTotalDeducAmount = lastTotalDeducAmount.add(deducAmount);
                } else {
                    deducAmount = feeAndOther.subtract(lastTotalDeducAmount).setScale(2, RoundingMode.HALF_UP);
                }
            } else if ("CIF".equals(transModeName)) {
                if (i != lastIndex) {
                    deducAmount = dealTotalFromAmount.divide(totalFromAmount, 20, RoundingMode.HALF_UP).multiply(threeAmount).setScale(2, RoundingMode.HALF_UP);
                    lastTotalDeducAmount = lastTotalDeducAmount.add(deducAmount);
                } else {
                    deducAmount = threeAmount.subtract(lastTotalDeducAmount).setScale(2, RoundingMode.HALF_UP);
                }
            }
            item.set("deductamount", deducAmount);
            //发票金额
            item.set("issueamount", item.getBigDecimal("deallocalamount").subtract(deducAmount));
            //未开金额
            item.set("unpushamount", item.getBigDecimal("issueamount"));
            //计算发票数量
            item.set("issuenum", issueNum);
            //计算发票单价
            if (!BigDecimalUtil.compareZero(issueNum)) {
                // Invoice unit price is the invoice amount divided by the issue quantity. It is
                // zero when compareZero(issueNum) is true.
                item.set("issueprice", UnitPriceHelper.calcPriceOrNum(item.getBigDecimal("issueamount"), issueNum));
            } else {
                item.set("issueprice", BigDecimal.ZERO);
            }
            totalIssueLocalAmount = totalIssueLocalAmount.add(item.getBigDecimal("issueamount"));
            //计算外币开票金额
            //美元与交易币制币种相同且外币金额不为空时，取外币金额
            //否则以发票本币金额/申报成交汇率
            BigDecimal dollarIssueAmount = item.getBigDecimal("issuedolaramount");
            BigDecimal issueRmbAmount = item.getBigDecimal("issueamount");
            // When the dollar and trade currencies match, a stored dollar invoice amount is used
            // if present. Otherwise, and for other currencies, the local invoice amount is divided
            // by the deal exchange rate to 2 places. With a zero rate the field is left unchanged.
            if (BgdHelper.isEqualsCurr(dollarCurr, tradeCurr)) {
                if (!BigDecimalUtil.compareZero(dollarIssueAmount)) {
                    item.set("issueoriginamount", dollarIssueAmount);
                } else {
                    if (!BigDecimalUtil.compareZero(dealExchangeRate)) {
                        item.set("issueoriginamount", issueRmbAmount.divide(dealExchangeRate, 2, RoundingMode.HALF_UP));
                    }
                }
            } else {
                if (!BigDecimalUtil.compareZero(dealExchangeRate)) {
                    item.set("issueoriginamount", issueRmbAmount.divide(dealExchangeRate, 2, RoundingMode.HALF_UP));
                }
            }
            // The foreign total adds the item's current issueoriginamount, including items where
            // the value was left unchanged above.
            totalOriginalIssueAmount = totalOriginalIssueAmount.add(item.getBigDecimal("issueoriginamount"));
        }
        // The header invoice total and the unsent total both start as the sum of the item invoice
        // amounts.
        bgdBill.set("issuetotalamount", totalIssueLocalAmount);
        bgdBill.set("issuefromamount", totalOriginalIssueAmount);
        bgdBill.set("totalunpushamount", totalIssueLocalAmount);
    }

    /**
     * 记录采集数据
     * @param updateAndNewList
     * @param config
     */
    @Override
    public void logBgdRecord(List<DynamicObject> updateAndNewList, BgdConfig config) {
        // Every exception is logged and swallowed, so this call from collect's finally block
        // cannot replace collect's result. The recorded total is newNum + updateNum, and the
        // failure count is taken from config.getFailNum().
        try {
            //保存采集记录
            DeclarationRecordHelper.saveDeclarationRecord(config.getBatchNo(), config.getOrg().getLong("id"), config.getNewNum() + config.getUpdateNum(),
                    config.getFailNum(), RequestContext.get().getTraceId());
            //处理新增进销项详情id
            Map<String, String> detailMap = config.getDetailMap();
            if (detailMap.size() > 0) {
                saleDetailLog(detailMap);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Deletes existing callback log rows whose invoiceno is one of the map keys, then inserts one
     * row per entry. The key goes to invoiceno and the value to param_tag. These writes run
     * outside any transaction opened here.
     */
    private void saleDetailLog(Map<String, String> detailMap) {
        //先删除旧记录,再将数据新增到进销项详情表
        DeleteServiceHelper.delete("invsm_botp_callback_log", new QFilter("invoiceno", "in", detailMap.keySet().toArray()).toArray());
        ArrayList<DynamicObject> list = new ArrayList<>();
        // One timestamp is shared by every row written in this call.
        Date date = new Date();
        Set<Map.Entry<String, String>> entries = detailMap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("invsm_botp_callback_log");
            log.set("createtime", date);
            log.set("invoiceno", entry.getKey());
            log.set("param_tag", entry.getValue());
            list.add(log);
        }
        if (list.size() > 0) {
            ImcSaveServiceHelper.save(list);
        }
    }

    /**
     * 要求完成状态时,仅处理已处理完成的
     * @param bgdList
     * @param config
     * @param dto
     */
    @Override
    public void filter(List<BgdListResponseDTO> bgdList, BgdConfig config, BgdCollectDTO dto) {
        if (COMPLETE.equals(dto.getCompleteStatusCode())) {
            // Removes entries in place. Any status other than "10", including null, is dropped.
            bgdList.removeIf(nextBill -> ! "10".equals(nextBill.getCusDecStatus()));
        }
    }
}
