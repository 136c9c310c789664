/*
 * Matches the lines of a red (negative) bill against lines of previously issued blue invoices,
 * splitting each blue line's remaining redeemable amount or quantity across bill lines. match runs
 * up to two passes over the bill held in the shared minusBillDTO: an optional pass keyed by SPBM,
 * then one keyed by goods code plus goods name. Each pass groups unmatched bill lines by key,
 * queries candidate invoice lines in name chunks and pages, and allocates amounts in memory. The
 * bill's matchInvoiceItems set is shared across passes, so an invoice line already allocated is
 * never reused.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 按税收分类编码匹配，按名称匹配
 */

public class MinusBillMatchHelperOld extends AbstractMinusBillMatchHelper{
    private static final Log logger = LogFactory.getLog(MinusBillMatchHelper.class);
    /**
     * Pass selector; in this mode the SPBM stands in for the name and the code part of the key is
     * empty, so all names fall into one group.
     */
    private String MATCH_TYPE_SPBM ="SPBM";
    /**
     * Pass selector for matching by goods code plus goods name; the string value is only compared,
     * never queried.
     */
    private String MATCH_TYPE_GOODSCODE ="GOODESCODE";


    /**
     * setParam must run first because it fills minusBillDTO, isMatchSpbm, nameSize and detailLog,
     * which both passes read.
     */
    public  void  match(MinusBillDTO billDTO){
        setParam(billDTO);
        long start=System.currentTimeMillis();
        if(isMatchSpbm){
            matchByType(MATCH_TYPE_SPBM);
        }

        // Runs after the SPBM pass, so lines whose match status became "1" there are skipped here.
        matchByType(MATCH_TYPE_GOODSCODE);

        if(detailLog) {
            logger.info("匹配单据请求匹配之后:{}", SerializationUtils.toJsonString(minusBillDTO));
        }
        logger.info("匹配单据:{}耗时:", minusBillDTO.getBillNo(),System.currentTimeMillis()-start);
    }


    /**
     * Builds the lookup maps from unmatched bill lines, then for each code group queries invoice
     * lines in chunks of nameSize names and pages through results until no rows come back or every
     * name in the chunk is fully matched.
     */
    private void matchByType(String matchType){
        List<MinusBillItemDTO> items =  minusBillDTO.getItems();
        // Key is code + name, value is the indexes of bill lines sharing that key; LinkedHashMap
        // keeps bill order so earlier lines are allocated first.
        Map<String,List<Integer>> typeMap =new LinkedHashMap<>(items.size());
        // Code to distinct names, so one query filter per code can list all its names with "in".
        Map<String, Set<String>> typeNameMap =new LinkedHashMap<>(items.size());

        for(int index=0;index<items.size();index++){
            MinusBillItemDTO item = items.get(index);
            // Lines already marked "1" take no part in this pass.
            if("1".equals(item.getMatchStatus())){
                continue;
            }
            if(MATCH_TYPE_GOODSCODE.equals(matchType) && StringUtils.isEmpty(item.getGoodscode())){ //按商品编码匹配
                continue;
            }
            if(MATCH_TYPE_SPBM.equals(matchType) && StringUtils.isEmpty(item.getSpbm())){ //按SPBM匹配
                continue;
            }
            String name = item.getGoodsname();
            String code = item.getGoodscode();
            if(MATCH_TYPE_SPBM.equals(matchType)){
                name = item.getSpbm();
                code ="";
            }
            if(StringUtils.isEmpty(name)){ //如果商品为空则不处理
                continue;
            }
            // For example goods code "A01" and name "Pen" give key "A01Pen"; in the SPBM pass the
            // key is just the SPBM.
            List<Integer> idxList = typeMap.computeIfAbsent(code + name, k-> new ArrayList<>(16));
            idxList.add(index);

            Set<String> set =typeNameMap.computeIfAbsent(code, k-> new HashSet<>(16));
            set.add(name);

        }

        // Header conditions are the same for every code group, so they are built once per pass.
        QFilter invoicefilter = getInvoiceQFilterList(minusBillDTO);
        String orderBy =getOrderBy();
        logger.info("匹配单据:{}表头过滤条件{}排序{}",minusBillDTO.getBillNo(),invoicefilter.toString(),orderBy);

        for(Map.Entry<String, Set<String>> entry : typeNameMap.entrySet()){
            // Tax rate is passed as null, so it is not filtered here and is checked per line in
            // match instead.
            QFilter itemfilter = getItemQFilter(matchType, entry.getKey(), null).and(invoicefilter);

            Set<String> nameSet = entry.getValue();
            // Ceiling division: 45 names with nameSize 20 gives (45+19)/20 = 3 chunks of 20, 20
            // and 5 names.
            int group=(nameSet.size()+nameSize-1)/ nameSize;

            List<List<String>> nameFilterList = Stream.iterate(0, i->i+1).limit(group).
                    map(i-> nameSet.stream().skip(i*nameSize).limit(nameSize).
                            collect(Collectors.toList())).collect(Collectors.toList());
            if (nameFilterList==null || nameFilterList.isEmpty()){
                continue;
            }

            for(List<String> namelist: nameFilterList){

                int pageNo =0;
                List<String> remainNames = namelist;
                // Pages until a query returns nothing or all names of the chunk are fully matched.
                while(true){
                    pageNo++;
                    logger.info("匹配单据:开始匹配{},{}",pageNo,remainNames);
                    QFilter querFilter = null;
                    if(MATCH_TYPE_SPBM.equals(matchType)) {
                        querFilter = new QFilter("items.spbm", "in",remainNames).and(itemfilter);
                    }else {
                        querFilter = new QFilter("items.goodsname", "in",remainNames).and(itemfilter);
                    }

                    List<QueryInvoiceDTO> dataList = queryData(pageNo,querFilter,orderBy);
                    if(dataList==null || dataList.isEmpty()){
                        if(detailLog) {
                            logger.info("匹配单据:查询数据为空{},{}", pageNo, remainNames);
                        }
                        break;
                    }

                    match(dataList,entry.getKey(),typeMap,matchType);


                    int prevSize = remainNames.size();
                    remainNames = getRemainMatchName(typeMap,entry.getKey(),remainNames);
                    // When some names drop out the filter changes, so paging restarts from page 1
                    // on the next loop.
                    if (remainNames.size() != prevSize) {
                        pageNo = 0;
                    }
                    if(detailLog) {
                        logger.info("匹配单据:剩余未匹配{},{}", pageNo, remainNames);
                    }
                    if (remainNames == null || remainNames.isEmpty()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps a name while at least one bill line under its code + name key still lacks status "1";
     * the result feeds the next query's "in" list.
     */
    private List<String>  getRemainMatchName(Map<String,List<Integer>> idxMap,String goodsCode,List<String> nameList){
        List<MinusBillItemDTO> items =  minusBillDTO.getItems();
        List<String> remainNameList = new ArrayList<>(nameSize);
        for (String name: nameList){
            List<Integer> idxList = idxMap.get(goodsCode + name);
            for(Integer idx: idxList){
                MinusBillItemDTO itmeDto= items.get(idx);
                if(!"1".equals(itmeDto.getMatchStatus())){
                    remainNameList.add(name);
                    break;
                }
            }
        }
        return remainNameList;
    }


    /**
     * Allocates each invoice line's remaining amount to bill lines with the same key, in bill
     * order, until either the invoice line or the bill lines run out.
     */
    private void match(List<QueryInvoiceDTO> dataList,String goodsCode,Map<String,List<Integer>> typeMap,String matchType){
        List<MinusBillItemDTO> items =  minusBillDTO.getItems();
        for (QueryInvoiceDTO invoiceDto: dataList){
            // Invoice lines with nothing left to redeem are skipped before any lookup.
            if (BigDecimal.ZERO.compareTo(invoiceDto.getRemainMatchAmountOrNum()) >=0 ){
                continue;
            }
            List<Integer> idxList =null;
            if(MATCH_TYPE_SPBM.equals(matchType)){
                // Key is rebuilt from the invoice line so it only hits bill lines with the same
                // code and name or SPBM.
                idxList = typeMap.get(goodsCode + invoiceDto.getSpbm());
            }else{
                idxList = typeMap.get(goodsCode + invoiceDto.getGoodsname());
            }

            if(idxList==null){
                continue;
            }
            for (Integer idx :idxList){
                if (BigDecimal.ZERO.compareTo(invoiceDto.getRemainMatchAmountOrNum()) >=0 ){
                    break;
                }

                // The key invoiceid + "●◆■" + itemid marks an invoice line as already used, so it
                // feeds at most one bill line.
                if (minusBillDTO.getMatchInvoiceItems().contains(invoiceDto.getInvoiceid()+"●◆■"+invoiceDto.getItemid())){
                    continue;
                }

                MinusBillItemDTO item = items.get(idx);
                if("1".equals(item.getMatchStatus())){
                    continue; //匹配成功、跳过
                }

                // getUnitPriceAffect gives a lower and upper bound around the bill price; the line
                // passes if there is no window, both prices are null or zero, or the invoice price
                // lies inside the bounds inclusive.
                Pair<BigDecimal,BigDecimal> priceAffect= getUnitPriceAffect(item.getUnitprice());
                boolean availPrice = priceAffect==null || (MathUtils.isNullOrZero(invoiceDto.getUnitprice()) && MathUtils.isNullOrZero(item.getUnitprice()))
                        || (invoiceDto.getUnitprice().compareTo(priceAffect.getLeft()) >=0 && invoiceDto.getUnitprice().compareTo(priceAffect.getRight()) <=0);
                if(!availPrice) {
                logger.info("匹配单据:单价{}不合适",item.getUnitprice());
                    continue;  //单价不满足
                }

                // Tax rate must be equal; lines with a different rate stay unmatched for this
                // invoice line.
                if(! item.getTaxRate().equals(invoiceDto.getTaxrate())){
                    continue;
                }

                boolean isMatchSuccess ;
                if(MATCH_TYPE_SPBM.equals(matchType)) {
                    isMatchSuccess = item.getSpbm().equals(invoiceDto.getSpbm());
                }else{
                    isMatchSuccess= item.getGoodsname().equals(invoiceDto.getGoodsname());
                }
                if(!isMatchSuccess){
                    continue;
                }

                if(detailLog) {
                    logger.info("匹配单据:税率:{}名称:{}:", item.getTaxRate(), item.getGoodsname());
                }

                BigDecimal remainamount =invoiceDto.getRemainMatchAmountOrNum();
                // An invoice line with a remaining amount and a unit price but no redeemable
                // quantity is not used.
                if(!MathUtils.isNullOrZero(remainamount) && !MathUtils.isNullOrZero(invoiceDto.getUnitprice()) && MathUtils.isNullOrZero(invoiceDto.getItemCanRedNum())){
                    continue;
                }
                // What the bill line still needs: its absolute amount minus what earlier invoice
                // lines already gave it.
                BigDecimal unMatchAmount= item.getAmount().abs().subtract(item.getMatchAmountOrNum());
                BigDecimal matchAmount;
                // Takes the smaller of the two: remaining 100 and need 30 gives match 30,
                // remaining 70; remaining 20 and need 30 gives match 20, remaining 0.
                if(remainamount.compareTo(unMatchAmount) >=0){
                    remainamount = remainamount.subtract(unMatchAmount);
                    matchAmount= unMatchAmount;
                }else{
                    matchAmount= remainamount;
                    remainamount =BigDecimal.ZERO;
                }

                // The reduced remainder stays on the DTO, so later bill lines in this loop see
                // only what is left.
                invoiceDto.setRemainMatchAmountOrNum(remainamount);
                MatchInvoiceDTO matchdto = createMatchInvoiceDTO(invoiceDto,matchAmount);

                if(matchdto==null){
                    continue;
                }

                item.setMatchAmountOrNum(item.getMatchAmountOrNum().add(matchAmount));

                // Exact equality is needed to mark success; a partly matched line stays open for
                // later invoice lines or pages.
                if(item.getAmount().abs().compareTo(item.getMatchAmountOrNum())==0){
                    item.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                }
                item.getInvoiceList().add(matchdto);
                // Recording the key here is what makes the check above skip this invoice line for
                // other bill lines.
                minusBillDTO.getMatchInvoiceItems().add(matchdto.getInvoiceid()+"●◆■"+matchdto.getItemid());
            }
        }
    }


    /**
     * Runs the paged invoice query and turns each row into a QueryInvoiceDTO; the DataSet is
     * closed by try-with-resources.
     */
    private List<QueryInvoiceDTO>  queryData(int pageNo,QFilter itemfilter,String order){
        ORM orm =ORM.create();
        try(DataSet ds=queryInvoice(orm,pageNo,order,itemfilter)){
            if(detailLog) {
            logger.info("匹配单据:查询数据条件{},{},{}",pageNo,order,itemfilter.toString());
            }
            // Rows are read as sim_vatinvoice objects; a null collection is returned as null,
            // which the caller treats like an empty page.
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds,"sim_vatinvoice");
            if(collection ==null){
                return null;
            }
            // The sales-discount flag is passed into each DTO so createQueryInvoiceDTO can derive
            // the remaining amount or quantity for that red reason.
            boolean salesDiscount =RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());

            List<QueryInvoiceDTO> list = new ArrayList<>(collection.size());
            for(DynamicObject obj:collection){
                QueryInvoiceDTO invoiceDto = createQueryInvoiceDTO(obj,salesDiscount);
                list.add(invoiceDto);
            }
            return list;
        }
    }


    /**
     * Builds header conditions: same seller, same buyer, blue issue type, allowed invoice types,
     * issue time in a window from getInvoceDate, normal status, a positive redeemable remainder,
     * not occupied, and not among invoices the bill has already matched.
     */
    private QFilter getInvoiceQFilterList(MinusBillDTO minusBillDTO) {
        Pair<Date, Date> invoiceDates=getInvoceDate(new Date());
        QFilter qFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());
        // Buyer tax number is preferred; only when it is blank does the buyer name decide.
        if(StringUtils.isNotBlank(minusBillDTO.getBuyerTaxNo())){
            qFilter.and("buyertaxno", "=", minusBillDTO.getBuyerTaxNo());

        }else{
            qFilter.and("buyername", "=", minusBillDTO.getBuyerName());
        }
          // The upper time bound is exclusive while the lower one is inclusive.
          qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode())
                    .and("invoicetype", "in", getBlueInvoiceType(minusBillDTO, config))
                    .and("issuetime",">=", invoiceDates.getLeft())
                    .and("issuetime", "<",invoiceDates.getRight())
                   .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray)
                   .and("remainredamount",">", BigDecimal.ZERO)
                    .and("occupystatus","!=", "1")
                   .and("id","not in", minusBillDTO.getMatchInvoiceIds());
          return qFilter;
    }

    /**
     * Line-level conditions: a positive remaining redeemable amount, plus the goods code only in
     * the goods code pass.
     */
    private QFilter getItemQFilter(String matchType,String goodsCode,String taxRate){
        QFilter qFilter =new QFilter("items.itemremainredamount", ">", BigDecimal.ZERO);
        if(MATCH_TYPE_GOODSCODE.equals(matchType)) {
            qFilter.and("items.goodscode", "=", goodsCode);
        }

        // A null tax rate leaves the rate unfiltered.
        if(taxRate!=null){
            qFilter.and("items.taxrate", "=", taxRate);
        }
        return qFilter;
    }


}
