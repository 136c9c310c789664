/*
 * Reads checked-out reservation transactions from an external database over JDBC, turns each row
 * into a JSON record, and builds or refreshes "sim_isomerism_bill_data" bills with header, item
 * and payment entries. dealCreateDBConnMethod drives the main path: it picks the SQL and its
 * parameters from five query slots and collects the rows. Then, in its finally block, it groups
 * the rows by phone, bill number and system code and passes each group to
 * dealCreateBillCenterDataMethod. That method fills the bill, spreads the invoicable payment
 * amount over item lines per folio number, and saves the bill only when no error was recorded for
 * it. Other public entry points fetch only bill numbers for a date range, write an interface log,
 * compare item totals against payment totals, and read departed employee IDs from a separately
 * configured database.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.util.JdbcUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no fields apart from the static logger; every helper service it calls is created fresh
 * inside the method that needs it, so calls share no state through the instance.
 */
public class OperaCommonLogicService {

    private static final Log logger = LogFactory.getLog(OperaCommonLogicService.class);

    /**
     * 处理构建外部数据库连接
     * @param frontSystemObject
     */
    public void dealCreateDBConnMethod(DynamicObject frontSystemObject, String[] paramArray,List<Object> successMsgList,List<Object> errorMsgList){
        // Collects one JSON record per result row; it is read again in the finally block, so rows
        // gathered before a failure are still grouped and built.
        JSONArray jsonArray = new JSONArray();
        String systemCode = frontSystemObject.getString("number");
        String dbUserName = frontSystemObject.getString("db_username");
        // paramArray must hold at least five slots in this order: bill number, phone, block code,
        // start date, end date. Which of them are non-empty selects both the SQL text and the
        // parameter list, and the two must agree in placeholder count.
        String billNo = paramArray[0];
        String phoneNumber = paramArray[1];
        String blockCode = paramArray[2];
        String startDate = paramArray[3];
        String endDate = paramArray[4];
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        logger.info("dealCreateDBConnMethod, systemCode:{}, billNo:{}, phoneNumber:{}, blockCode:{}, "
            + "startDate:{}, endDate:{}",systemCode, billNo, phoneNumber, blockCode, startDate, endDate);
        try {
            connection = JdbcUtil.getConnection(frontSystemObject);
            // The SQL and the parameter array come from two methods that test the same fields in
            // matching order. For example, with blockCode and startDate set and billNo empty, the
            // SQL gains three placeholders and the parameters are blockCode, startDate and
            // startDate plus " 23:59:59".
            String sql = this.dealExecSQLMethod(billNo, phoneNumber, blockCode, startDate, endDate, dbUserName, systemCode);
            statement = connection.prepareStatement(sql);
            Object [] params = this.dealSetFieldValueMethod(billNo, phoneNumber, blockCode, startDate, endDate);
            JdbcUtil.fillStatement(statement, params);
            logger.info("预编译SQL成功，准备开始查询对应的结果集内容！");
            resultSet = statement.executeQuery();
            while (resultSet.next()){
                logger.info("查询phone_number的结果值是:{}",resultSet.getString("Phone_number"));
                this.dealFormatBillDataMethod(resultSet,jsonArray, systemCode, blockCode);
            }
        }catch (Exception e){
            // Every failure lands here, including the code 9999 errors raised when the view name
            // or database user check fails; only those 9999 errors become an entry in
            // errorMsgList.
            logger.error("查询Opera数据出现异常:{}",e.getMessage());
            this.dealErrorExceptionLogMethod(errorMsgList,e,dbUserName);
        }finally {
            // Resources are closed first. Grouping and bill creation then run even when the query
            // failed, so rows read before the failure still become bills, and an empty array
            // builds nothing.
            JdbcUtil.close(resultSet, statement, connection);
            Map<String,JSONArray> billDataMap = dealBillDataTotalAmountMethod(jsonArray);
            String currentTime = DateUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss");
            logger.info("当前时间点:{}，当前系统编码:{}，统计到共有Opera数据:{}条，统计得到账单分组的数量是：{}！",currentTime,systemCode,jsonArray.size(),billDataMap.size());
            this.dealCreateBillCenterDataMethod(billDataMap,systemCode,successMsgList,errorMsgList);
        }
    }

    /**
     * Only a KDBizException whose error code is "9999" adds an error map, keyed "dbUser" with the
     * database user name. Any other exception leaves errorMsgList unchanged and is only logged by
     * the caller.
     */
    private void dealErrorExceptionLogMethod(List<Object> errorMsgList,Exception e,String dbUserName){
        boolean flag = e instanceof KDBizException;
        if(flag) {
            String errorCode = ((KDBizException)e).getErrorCode().getCode();
            if("9999".equals(errorCode)) {
                Map<String, Set<String>> subErrorMsgMap = new HashMap<>(8);
                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                billCenterInvoiceCommonService.dealAddErrorMsgMethod("dbUser", dbUserName, subErrorMsgMap);
                errorMsgList.add(subErrorMsgMap);
            }
        }
    }

    /**
     * The first matching branch wins, and the order mirrors the SQL builders so placeholder counts
     * line up. A phone gets a leading "%", so the LIKE matches numbers ending in the given digits;
     * for example "5678" becomes "%5678". Null is returned when no field is set.
     */
    private Object [] dealSetFieldValueMethod(String billNo,String phoneNumber,String blockCode,String startDate,String endDate) throws Exception{
        // The date-range pair is used only when there is no block code; with a block code, endDate
        // is never bound.
        if(StringUtils.isEmpty(blockCode) && StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
            return new Object[]{startDate, endDate};
        }else if(StringUtils.isEmpty(blockCode) && StringUtils.isNotEmpty(billNo) && StringUtils.isNotEmpty(phoneNumber)){
            return new Object[]{billNo, "%"+phoneNumber};
        }else if(StringUtils.isNotEmpty(billNo) && StringUtils.isNotEmpty(blockCode)){
            return new Object[]{billNo, blockCode};
        }else if(StringUtils.isNotEmpty(blockCode) && StringUtils.isNotEmpty(startDate)){
            // The start date is repeated with " 23:59:59" so the meeting query keeps END_DATE from
            // the start of that day through its last second, a one-day window.
            return new Object[]{blockCode, startDate, startDate+" 23:59:59"};
        }else if(StringUtils.isNotEmpty(blockCode)){
            return new Object[]{blockCode};
        }else if(StringUtils.isNotEmpty(billNo)){
            return new Object[]{billNo};
        }else if(StringUtils.isNotEmpty(phoneNumber)){
            return new Object[]{"%"+phoneNumber};
        }
        return null;
    }

    private String dealExecSQLMethod(String billNo,String phoneNumber,String blockCode,
        String startDate, String endDate, String dbUserName, String systemCode){
        String sql;
        // A non-empty block code sends the query to the meeting view; every other combination uses
        // the view built by getSQLMethod.
        if(StringUtils.isNotEmpty(blockCode)){
            sql = this.getMeetingSQLMethod(blockCode, billNo, startDate, dbUserName, systemCode);
        }else{
            sql = this.getSQLMethod(billNo, phoneNumber, startDate, endDate, dbUserName, systemCode);
        }
        return sql;
    }

    /**
     * Resolves the meeting view name through getTableNameMethod and requires both it and the
     * database user to be non-empty. The view name must also begin with the user name, or a code
     * 9999 error is thrown. The view name is concatenated into the SQL text, while filter values
     * are bound as parameters.
     */
    private String getMeetingSQLMethod(String blockCode,String billNo,String startDate, String dbUserName, String systemCode){
        String tipMsg = ResManager.loadKDString("会议团视图","OperaCommonLogicService_6","imc-sim-service",new Object[0]);
        String view_name = this.getTableNameMethod(tipMsg,systemCode);
        if (StringUtils.isEmpty(view_name) || StringUtils.isEmpty(dbUserName)){
            String errorMsg = ResManager.loadKDString("当前数据库用户或表名不存在！", "OperaCommonLogicService_4","imc-sim-service", new Object[0]);
            throw new KDBizException(new ErrorCode("9999", errorMsg));
        }
        logger.info("getMeetingSQLMethod, view_name:{}, dbUserName:{}, systemCode:{}",view_name, dbUserName, systemCode);
        if(view_name.startsWith(dbUserName)){
            String sql = "select t.RESORT, t.RESV_STATUS, t.TRX_NO, t.TRX_DATE, t.TRX_CODE, t.DESCRIPTION, t.TC_GROUP, t.TRX_AMOUNT, "
                + "t.GROSS_AMOUNT, t.REFERENCE,t.FOLIO_NO,t.CONFIRMATION_NO,t.PHONE_NUMBER, t.BEGIN_DATE, t.END_DATE, t.BLOCK_CODE from " + view_name + " t where t.RESV_STATUS='CHECKED OUT' ";
            // The three filters are: confirmation number plus block code; block code plus the
            // one-day END_DATE window; or block code alone. endDate plays no part on this path.
            if (StringUtils.isNotEmpty(billNo) && StringUtils.isNotEmpty(blockCode)) {
                sql += " AND t.CONFIRMATION_NO=? AND t.BLOCK_CODE=?";
            } else if (StringUtils.isNotEmpty(blockCode) && StringUtils.isNotEmpty(startDate)) {
                sql += " AND t.BLOCK_CODE=? AND t.END_DATE >= TO_DATE(?, 'YYYY-MM-DD') AND t.END_DATE <= TO_DATE(?, 'yyyy-mm-dd hh24:mi:ss')";
            } else if (StringUtils.isNotEmpty(blockCode)) {
                sql += " AND t.BLOCK_CODE=?";
            }
            logger.info("读取Opera的酒店会议团订单数据，当前执行的SQL是:{}",sql);
            return sql;
        }else{
            String errorMsg = String.format(ResManager.loadKDString("当前数据库用户:%1$s，没有权限访问此视图！", "OperaCommonLogicService_5","imc-sim-service", new Object[0]), dbUserName);
            throw new KDBizException(new ErrorCode("9999", errorMsg));
        }
    }

    /**
     * Processes each grouped bill independently. It loads or creates the stored bill, fills the
     * header, items and payments, applies amount sharing, and then either saves it and adds it to
     * successMsgList, or adds that bill's error map to errorMsgList.
     */
    private void dealCreateBillCenterDataMethod(Map<String,JSONArray> billDataMap,String systemCode,List<Object> successMsgList,List<Object> errorMsgList){
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        for (Map.Entry<String,JSONArray> entryObject : billDataMap.entrySet()) {
            // A fresh error map per group lets each fill step record problems without affecting
            // other groups; a non-empty map at the end blocks the save.
            Map<String, Set<String>> subErrorMsgMap = new HashMap<>(billDataMap.size());
            String key = entryObject.getKey();
            JSONArray subArray = entryObject.getValue();
            if(StringUtils.isEmpty(key)){
                logger.error("dealCreateBillCenterDataMethod, key值为空！");
                continue;
            }
            if(subArray == null || subArray.isEmpty()){
                logger.error("dealCreateBillCenterDataMethod, subArray数组为空！");
                continue;
            }
            logger.info("dealCreateBillCenterDataMethod, key:{}, systemCode:{}, subArray大小:{}",key, systemCode, subArray.size());
            // Header values are taken from the first record of the group. A literal "NULL" phone
            // text is treated as no phone.
            String userPhone = StringUtils.defaultString(subArray.getJSONObject(0).getString("userPhone"));
            if("NULL".equals(userPhone)){
                userPhone = "";
            }
            String billNo = subArray.getJSONObject(0).getString("billNo");
            logger.info("dealCreateBillCenterDataMethod, userPhone:{}, billNo:{}, systemCode:{}", userPhone, billNo, systemCode);
            // An existing bill is matched on bill number plus system code. When none exists, a new
            // empty bill object is created and filled from scratch.
            QFilter qFilter = new QFilter("billno","=", billNo).and("system_code","=",systemCode);
            DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
            if(dynamicObject == null) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
            }else{
                String invoice_status = dynamicObject.getString("invoice_status");
                String pushStatus = dynamicObject.getString("pushstatus");
                // A stored bill with invoice_status "1" or "5", or pushstatus "1" or "0", is
                // reported under "billPush" and left untouched. Any other stored bill is rebuilt:
                // its header is overwritten and its item and payment entries are cleared and
                // refilled.
                if("1".equals(invoice_status) || "5".equals(invoice_status) || "1".equals(pushStatus) || "0".equals(pushStatus)){
                    logger.error("当前执行的订单号：{}，已经完成开票操作！",billNo);
                    billCenterInvoiceCommonService.dealAddErrorMsgMethod("billPush",billNo,subErrorMsgMap);
                    errorMsgList.add(subErrorMsgMap);
                    continue;
                }
                logger.info("dealCreateBillCenterDataMethod, billNo:{}， 对应的订单数据已经存在！", billNo);
            }
            // The order matters. The header sets billno, which later steps log, and items and
            // payments must both exist before dealOperaAmountShareLogicMethod reads them.
            dealCreateBillHeaderDataMethod(dynamicObject,subArray,userPhone,billNo,subErrorMsgMap);
            dealCreateBillItemDataMethod(dynamicObject,subArray,subErrorMsgMap);
            dealCreateBillPayDataMethod(dynamicObject,subArray,subErrorMsgMap,systemCode);
            this.dealOperaAmountShareLogicMethod(dynamicObject,subErrorMsgMap);
            logger.info("当前执行的订单号：{}， 错误提示信息内容的数量是:{}",billNo,subErrorMsgMap);
            // Saving happens only when no step recorded an error. A bill with an unknown payment
            // code or organization is therefore reported but not stored.
            if(subErrorMsgMap.size() == 0) {
                billCenterInvoiceCommonService.dealSetNoCanOpenInvoiceMethod(dynamicObject);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                successMsgList.add(dynamicObject);
                logger.info("当前执行的订单号：{}， 保存成功！",billNo);
            }else {
                errorMsgList.add(subErrorMsgMap);
            }
        }
    }

    /**
     * Sharing runs only when the total of all item amounts equals the total of "PAY" payment rows,
     * both are positive, and the per-folio check passes. The invoicable amount is then the smaller
     * of the payment rows with is_invoiced "1" and the items with invoicable_switch "1". For
     * example, invoicable payments of 250 against invoicable items of 300 give 250.
     */
    private void dealOperaAmountShareLogicMethod(DynamicObject dynamicObject,Map<String, Set<String>> subErrorMsgMap){
        BigDecimal canOpenInvoiceAmount;
        String billNo = dynamicObject.getString("billno");
        boolean flag = this.dealCheckItemPaymentAmountMethod(dynamicObject);
        logger.info("dealOperaAmountShareLogicMethod, billNo:{}, flag:{}", billNo, flag);
        if(flag) {
            boolean isEqualFlag = this.dealComparedAmountIsEqualMethod(dynamicObject);
            logger.info("dealOperaAmountShareLogicMethod, isEqualFlag:{}", isEqualFlag);
            if(isEqualFlag) {
                canOpenInvoiceAmount = this.dealCountCommonOpenAmountMethod(dynamicObject);
                dynamicObject.set("invoicable_amount", canOpenInvoiceAmount);
                dynamicObject.set("remain_amount", canOpenInvoiceAmount);
                /** 组内单据金额分摊的逻辑 */
                this.dealGroupItemPayShareAmountMethod(dynamicObject);
                /** 将不可开票的商品明细项rowpushstatus设为1 */
                this.dealSetItemPushStatusMethod(dynamicObject);
            } else {
                canOpenInvoiceAmount = BigDecimal.ZERO;
            }
        } else {
            canOpenInvoiceAmount = BigDecimal.ZERO;
        }
        logger.info("dealOperaAmountShareLogicMethod, canOpenInvoiceAmount:{}", canOpenInvoiceAmount);
        // A non-zero result keeps the values just set. A zero result, from any branch, overwrites
        // the header amounts that dealCreateBillHeaderDataMethod had filled from the payment
        // total.
        if(canOpenInvoiceAmount.compareTo(BigDecimal.ZERO) != 0){
            return;
        }
        logger.error("不满足金额分摊的处理，可开票金额为0！");
        dynamicObject.set("invoicable_amount", canOpenInvoiceAmount);
        dynamicObject.set("remain_amount", canOpenInvoiceAmount);
    }

    /**
     * Marks with rowpushstatus "1" every item that received no share: a null or zero amount,
     * invoicable_switch "0", or a null or zero avg_amount. Rows with a non-zero share keep the
     * "-1" set when they were created.
     */
    private void dealSetItemPushStatusMethod(DynamicObject dynamicObject){
        DynamicObjectCollection itemObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if(itemObjectCollection == null){
            return;
        }
        logger.info("dealSetItemPushStatusMethod, billNo:{}, 消费明细项集合大小:{}", dynamicObject.getString("billno"), itemObjectCollection.size());
        for (DynamicObject itemObject : itemObjectCollection){
            BigDecimal productAmount = itemObject.getBigDecimal("product_amount");
            String invoicable_switch = itemObject.getString("invoicable_switch");
            BigDecimal avgAmount = itemObject.getBigDecimal("avg_amount");
            if(productAmount == null || productAmount.compareTo(BigDecimal.ZERO) == 0 ||
                "0".equals(invoicable_switch)){
                itemObject.set("rowpushstatus", "1");
                continue;
            }
            if(avgAmount != null && avgAmount.compareTo(BigDecimal.ZERO) != 0){
                continue;
            }
            itemObject.set("rowpushstatus", "1");
        }
    }

    /**
     * Each call builds new lists, grouped by folio_no in collection order; items with an empty
     * folio number are left out and are not part of any group.
     */
    private Map<String,List<DynamicObject>> getGroupItemListMethod(DynamicObject dynamicObject){
        DynamicObjectCollection itemObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        Map<String,List<DynamicObject>> itemObjectMap = new HashMap<>(itemObjectCollection.size());
        for (DynamicObject itemObject : itemObjectCollection){
            String folioNo = itemObject.getString("folio_no");
            if(StringUtils.isEmpty(folioNo)){
                continue;
            }
            if(itemObjectMap.containsKey(folioNo)){
                List<DynamicObject> subList = itemObjectMap.get(folioNo);
                subList.add(itemObject);
            }else{
                List<DynamicObject> subList = new ArrayList<>(itemObjectCollection.size());
                subList.add(itemObject);
                itemObjectMap.put(folioNo, subList);
            }
        }
        return itemObjectMap;
    }

    /**
     * Sums product_amount per folio group. Every amount must be non-null, because BigDecimal.add
     * throws on null.
     */
    private Map<String,BigDecimal> getGroupItemAmountMethod(DynamicObject dynamicObject){
        Map<String,List<DynamicObject>> itemDynamicMap = this.getGroupItemListMethod(dynamicObject);
        Map<String,BigDecimal> itemObjectMap = new HashMap<>(itemDynamicMap.size());
        for (Map.Entry<String,List<DynamicObject>> entryObject : itemDynamicMap.entrySet()) {
            String folioNo = entryObject.getKey();
            List<DynamicObject> subList = entryObject.getValue();
            BigDecimal itemTotalAmount = BigDecimal.ZERO;
            for (DynamicObject itemObject : subList){
                BigDecimal productAmount = itemObject.getBigDecimal("product_amount");
                itemTotalAmount = itemTotalAmount.add(productAmount);
            }
            itemObjectMap.put(folioNo, itemTotalAmount);
        }
        return itemObjectMap;
    }

    /**
     * Sums pay_amount per payment folio group; like the item sums, this expects every amount to be
     * set.
     */
    private Map<String,BigDecimal> getGroupPayAmountMethod(DynamicObject dynamicObject){
        Map<String,List<DynamicObject>> payDynamicMap = this.getGroupPayListMethod(dynamicObject);
        Map<String,BigDecimal> payObjectMap = new HashMap<>(payDynamicMap.size());
        for (Map.Entry<String,List<DynamicObject>> entryObject : payDynamicMap.entrySet()) {
            String folioNo = entryObject.getKey();
            List<DynamicObject> subList = entryObject.getValue();
            BigDecimal payTotalAmount = BigDecimal.ZERO;
            for (DynamicObject payObject : subList){
                BigDecimal payAmount = payObject.getBigDecimal("pay_amount");
                payTotalAmount = payTotalAmount.add(payAmount);
            }
            payObjectMap.put(folioNo, payTotalAmount);
        }
        return payObjectMap;
    }

    /**
     * Payment rows with an empty folio_pay_no are left out here; those rows form the pool that
     * getDisPayListMethod draws on.
     */
    private Map<String,List<DynamicObject>> getGroupPayListMethod(DynamicObject dynamicObject){
        DynamicObjectCollection payObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        Map<String,List<DynamicObject>> payDynamicMap = new HashMap<>(payObjectCollection.size());
        for (DynamicObject payObject : payObjectCollection){
            String folioNo = payObject.getString("folio_pay_no");
            if(StringUtils.isEmpty(folioNo)){
                continue;
            }
            if(payDynamicMap.containsKey(folioNo)){
                List<DynamicObject> subList = payDynamicMap.get(folioNo);
                subList.add(payObject);
            }else{
                List<DynamicObject> subList = new ArrayList<>();
                subList.add(payObject);
                payDynamicMap.put(folioNo, subList);
            }
        }
        return payDynamicMap;
    }

    /**
     * Counts folios whose item total differs from their payment total, and sets aside folios that
     * have items but no payment rows. For example, folio A with items 100 and pay 100 and folio B
     * with items 50 and pay 60 give a count of 1, so the result is true. Adding folio C with items
     * 20 and no payments raises the count to 2, so the result is false.
     */
    public boolean dealComparedAmountIsEqualMethod(DynamicObject dynamicObject){
        Map<String,BigDecimal> itemObjectMap = this.getGroupItemAmountMethod(dynamicObject);
        Map<String,BigDecimal> payObjectMap = this.getGroupPayAmountMethod(dynamicObject);
        logger.info("dealComparedAmountIsEqualMethod, itemObjectMap大小：{}, payObjectMap大小:{}", itemObjectMap.size(), payObjectMap.size());
        int num = 0;
        /** 存放在支付明细中不存在对应分组的folioNo集合 */
        Set<String> folioNoSet = new HashSet<>(itemObjectMap.size());
        for (Map.Entry<String,BigDecimal> entryObject : itemObjectMap.entrySet()) {
            String folioNo = entryObject.getKey();
            BigDecimal itemAmount = entryObject.getValue();
            /** 同一分组的支付总金额与消费明细总金额不一致时计数加一 */
            if(payObjectMap.containsKey(folioNo)){
                BigDecimal payAmount = payObjectMap.get(folioNo);
                if(itemAmount != null && itemAmount.compareTo(payAmount) != 0){
                    num += 1;
                }
            }else{
                /** 记录在支付明细中找不到对应分组的folioNo */
                folioNoSet.add(folioNo);
            }
        }
        // Unmatched folios add at most one to the count, and only when a mismatch already exists.
        // Unmatched folios alone therefore still pass.
        if(num > 0){
            logger.info("dealComparedAmountIsEqualMethod, folioNoSet大小:{}", folioNoSet.size());
            if(folioNoSet.size() > 0){
                num += 1;
            }
        }
        logger.info("dealComparedAmountIsEqualMethod, num:{}", num);
        // The result is true when there is no mismatch, or exactly one mismatch with no unmatched
        // folio. Any two mismatches fail.
        return num < 2;
    }

    /**
     * Handles each item folio in one of four cases. Equal item and payment totals share the capped
     * invoicable amount. Items below payments, or above payments, first look for offsetting rows
     * without a folio number. A folio with no payment rows shares its own total when payments of
     * other folios add up to it.
     */
    private void dealGroupItemPayShareAmountMethod(DynamicObject dynamicObject){
        String billNo = dynamicObject.getString("billno");
        logger.info("dealGroupItemPayShareAmountMethod, billNo:{}", billNo);
        Map<String,BigDecimal> itemObjectMap = this.getGroupItemAmountMethod(dynamicObject);
        Map<String,BigDecimal> payObjectMap = this.getGroupPayAmountMethod(dynamicObject);
        for (Map.Entry<String,BigDecimal> entryObject : itemObjectMap.entrySet()) {
            String folioNo = entryObject.getKey();
            BigDecimal itemTotalAmount = entryObject.getValue();
            logger.info("dealGroupItemPayShareAmountMethod, folioNo:{}, itemTotalAmount:{}",folioNo, itemTotalAmount);
            if(payObjectMap.containsKey(folioNo) && itemTotalAmount != null) {
                BigDecimal payTotalAmount = payObjectMap.get(folioNo);
                // In the first case, the capped amount from dealGetCanShareAmountMethod is spread
                // in proportion to each item's share of the folio's invoicable item total.
                if (itemTotalAmount.compareTo(payTotalAmount) == 0) {
                    Map<String, List<DynamicObject>> itemDynamicMap = this.getGroupItemListMethod(dynamicObject);
                    List<DynamicObject> itemObjectList = itemDynamicMap.get(folioNo);
                    logger.info("场景一，开始做金额分摊逻辑，itemObjectList的大小:{}", itemObjectList == null ? 0 :itemObjectList.size());
                    if (itemObjectList == null) {
                        continue;
                    }
                    BigDecimal canShareAmount = this.dealGetCanShareAmountMethod(folioNo, dynamicObject);
                    BigDecimal totalAmount = this.dealGetCanOpenItemAmountMethod(folioNo, dynamicObject);
                    logger.info("场景一，canShareAmount:{}, totalAmount:{}", canShareAmount, totalAmount);
                    this.dealShareItemAmountMethod(canShareAmount, totalAmount, itemObjectList);
                } else if (itemTotalAmount.compareTo(payTotalAmount) < 0) {
                    BigDecimal disAmount = payTotalAmount.subtract(itemTotalAmount);
                    logger.error("dealGroupItemPayShareAmountMethod, folioNo:{}, payTotalAmount:{}, itemTotalAmount:{}, "
                        + "disAmount:{}", folioNo, payTotalAmount, itemTotalAmount, disAmount);
                    Map<String, List<DynamicObject>> itemDynamicMap = this.getGroupItemListMethod(dynamicObject);
                    List<DynamicObject> itemObjectList = itemDynamicMap.get(folioNo);
                    // Candidates are items whose folio_no is not a group key, which in practice
                    // means items with an empty folio number.
                    List<DynamicObject> disItemList = this.getDisItemListMethod(dynamicObject, itemObjectMap, disAmount);
                    if(disItemList.isEmpty()){
                        // When no such item exists, the gap is negated and matched against payment
                        // rows without a folio. A match lowers the payment total by that amount;
                        // with no match, the folio is skipped.
                        BigDecimal disAmount2 = itemTotalAmount.subtract(payTotalAmount);
                        logger.info("dealGroupItemPayShareAmountMethod, folioNo:{}, disAmount2:{}", folioNo, disAmount2);
                        List<DynamicObject> disPayList = this.getDisPayListMethod(dynamicObject, payObjectMap, disAmount2);
                        if(disPayList.isEmpty()){
                            logger.error("dealGroupItemPayShareAmountMethod, 不存在其它负数行的支付明细项！");
                            continue;
                        }else{
                            payTotalAmount = payTotalAmount.add(disAmount2);
                        }
                    }else{
                        itemTotalAmount = itemTotalAmount.add(disAmount);
                        // The list from getGroupItemListMethod is a new list on every call, so
                        // appending the offset rows only affects this share pass.
                        itemObjectList.addAll(disItemList);
                    }
                    if (itemObjectList == null) {
                        continue;
                    }
                    logger.info("场景二，开始做金额分摊逻辑，itemObjectList的大小:{}", itemObjectList == null ? 0 : itemObjectList.size());
                    // Payments in this folio with is_invoiced "0" are subtracted, so only
                    // invoicable payment value is spread over the items.
                    BigDecimal notCanOpenAmount = this.dealGetNoCanOpenPayAmountMethod(folioNo, dynamicObject);
                    BigDecimal canOpenPayAmount = payTotalAmount.subtract(notCanOpenAmount);
                    logger.info("场景二，payTotalAmount:{}, notCanOpenAmount:{}, canOpenPayAmount:{}", payTotalAmount, notCanOpenAmount, canOpenPayAmount);
                    this.dealShareItemAmountMethod(canOpenPayAmount, itemTotalAmount, itemObjectList);
                }else if(itemTotalAmount.compareTo(payTotalAmount) > 0){
                    BigDecimal disAmount = itemTotalAmount.subtract(payTotalAmount);
                    logger.error("dealGroupItemPayShareAmountMethod, folioNo:{}, itemTotalAmount:{}, payTotalAmount:{}, "
                        + "disAmount:{}", folioNo, itemTotalAmount, payTotalAmount, disAmount);
                    Map<String, List<DynamicObject>> itemDynamicMap = this.getGroupItemListMethod(dynamicObject);
                    List<DynamicObject> itemObjectList = itemDynamicMap.get(folioNo);
                    List<DynamicObject> disPayList = this.getDisPayListMethod(dynamicObject, payObjectMap, disAmount);
                    if(disPayList.isEmpty()){
                        BigDecimal disAmount2 = payTotalAmount.subtract(itemTotalAmount);
                        logger.info("dealGroupItemPayShareAmountMethod, folioNo:{}, disAmount2:{}", folioNo, disAmount2);
                        List<DynamicObject> disItemList = this.getDisItemListMethod(dynamicObject, itemObjectMap, disAmount2);
                        if(disItemList.isEmpty()){
                            logger.error("dealGroupItemPayShareAmountMethod, 不存在其它负数行的消费明细项！");
                            continue;
                        }
                        itemTotalAmount = itemTotalAmount.add(disAmount2);
                        itemObjectList.addAll(disItemList);
                    }else{
                        payTotalAmount = payTotalAmount.add(disAmount);
                    }
                    logger.info("场景三，开始做金额分摊逻辑，itemObjectList的大小:{}", itemObjectList == null ? 0 : itemObjectList.size());
                    if (itemObjectList == null) {
                        continue;
                    }
                    BigDecimal notCanOpenAmount = this.dealGetNoCanOpenPayAmountMethod(folioNo, dynamicObject);
                    BigDecimal canOpenPayAmount = payTotalAmount.subtract(notCanOpenAmount);
                    logger.info("场景三，payTotalAmount:{}, notCanOpenAmount:{}, canOpenPayAmount:{}", payTotalAmount, notCanOpenAmount, canOpenPayAmount);
                    this.dealShareItemAmountMethod(canOpenPayAmount, itemTotalAmount, itemObjectList);
                }
            }else{
                /** 支付明细中没有该分组时，累加其它分组的非零支付金额，与该组消费总金额相等才做分摊 */
                boolean canOpenFlag = this.dealSpecialCompareAmountMethod(dynamicObject, itemTotalAmount, folioNo);
                // A folio without its own payments shares its item total over itself, so each
                // item's avg_amount equals its own amount after rounding, and the last item
                // absorbs any difference.
                if(canOpenFlag){
                    Map<String,List<DynamicObject>> itemDynamicMap = this.getGroupItemListMethod(dynamicObject);
                    List<DynamicObject> itemObjectList = itemDynamicMap.get(folioNo);
                    logger.info("场景四，开始做金额分摊逻辑，itemObjectList的大小:{}", itemObjectList == null ? 0 :itemObjectList.size());
                    if(itemObjectList == null){
                        continue;
                    }
                    this.dealShareItemAmountMethod(itemTotalAmount, itemTotalAmount, itemObjectList);
                }
            }
        }
    }


    /**
     * Sums the non-zero payments of the given folio whose is_invoiced is exactly "0"; a null
     * is_invoiced does not count as non-invoicable here.
     */
    private BigDecimal dealGetNoCanOpenPayAmountMethod(String folioNo,DynamicObject dynamicObject){
        BigDecimal notCanOpenAmount = BigDecimal.ZERO;
        DynamicObjectCollection payObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        for (DynamicObject payObject : payObjectCollection){
            String folio_pay_no = payObject.getString("folio_pay_no");
            BigDecimal payAmount = payObject.getBigDecimal("pay_amount");
            String is_invoiced = payObject.getString("is_invoiced");
            if(payAmount == null || payAmount.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            if(StringUtils.isNotEmpty(is_invoiced) && "0".equals(is_invoiced) && folioNo.equals(folio_pay_no)){
                notCanOpenAmount = notCanOpenAmount.add(payAmount);
            }
        }
        logger.info("dealGetNoCanOpenPayAmountMethod, folioNo:{}, notCanOpenAmount:{}", folioNo, notCanOpenAmount);
        return notCanOpenAmount;
    }

    private BigDecimal dealGetCanShareAmountMethod(String folioNo, DynamicObject dynamicObject){
        BigDecimal canOpenItemAmount = this.dealGetCanOpenItemAmountMethod(folioNo, dynamicObject);
        BigDecimal canOpenPayAmount = this.dealGetCanOpenPayAmountMethod(folioNo, dynamicObject);
        if(canOpenPayAmount == null || canOpenPayAmount.compareTo(BigDecimal.ZERO) == 0){
            /** 取folio_pay_no为空且可开票的正数支付金额合计 */
            BigDecimal noFolioNoPayAmount = this.dealGetSpecialPayAmountMethod(dynamicObject);
            logger.info("dealGetCanShareAmountMethod, noFolioNoPayAmount:{}", noFolioNoPayAmount);
            if(noFolioNoPayAmount != null && noFolioNoPayAmount.compareTo(BigDecimal.ZERO) > 0){
                canOpenPayAmount = noFolioNoPayAmount;
            }
        }
        logger.info("dealGetCanShareAmountMethod, canOpenPayAmount:{}, canOpenItemAmount:{}", canOpenPayAmount, canOpenItemAmount);
        if(canOpenPayAmount != null && canOpenPayAmount.compareTo(canOpenItemAmount) > 0){
            return canOpenItemAmount;
        }
        return canOpenPayAmount;
    }

    /**
     * Adds up positive payments that have no folio number and is_invoiced "1". A null pay_amount
     * would fail at compareTo.
     */
    private BigDecimal dealGetSpecialPayAmountMethod(DynamicObject dynamicObject){
        BigDecimal noFolioNoPayAmount = BigDecimal.ZERO;
        DynamicObjectCollection payObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        for (DynamicObject payObject : payObjectCollection){
            String folio_pay_no = payObject.getString("folio_pay_no");
            BigDecimal payAmount = payObject.getBigDecimal("pay_amount");
            String is_invoiced = payObject.getString("is_invoiced");
            logger.info("dealGetSpecialPayAmountMethod, folio_pay_no:{}, payAmount:{}, is_invoiced:{}", folio_pay_no, payAmount, is_invoiced);
            if(StringUtils.isEmpty(folio_pay_no) && payAmount.compareTo(BigDecimal.ZERO) > 0 && "1".equals(is_invoiced)) {
                noFolioNoPayAmount = noFolioNoPayAmount.add(payAmount);
            }
        }
        return noFolioNoPayAmount;
    }

    /**
     * Sums the non-zero items of the given folio whose invoicable_switch is neither empty nor "0".
     */
    private BigDecimal dealGetCanOpenItemAmountMethod(String folioNo, DynamicObject dynamicObject){
        BigDecimal canOpenItemAmount = BigDecimal.ZERO;
        DynamicObjectCollection itemObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        for (DynamicObject itemObject : itemObjectCollection){
            BigDecimal product_amount = itemObject.getBigDecimal("product_amount");
            String folio_no = itemObject.getString("folio_no");
            String invoicable_switch = itemObject.getString("invoicable_switch");
            if(StringUtils.isEmpty(folio_no) || product_amount == null || product_amount.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            if(StringUtils.isEmpty(invoicable_switch) || "0".equals(invoicable_switch)){
                continue;
            }
            if(folioNo.equals(folio_no)){
                canOpenItemAmount = canOpenItemAmount.add(product_amount);
            }
        }
        logger.info("dealGetCanOpenItemAmountMethod, folioNo:{}, canShareItemAmount:{}", folioNo, canOpenItemAmount);
        return canOpenItemAmount;
    }

    /**
     * Sums the non-zero payments of the given folio whose is_invoiced is neither empty nor "0".
     */
    private BigDecimal dealGetCanOpenPayAmountMethod(String folioNo, DynamicObject dynamicObject){
        BigDecimal canOpenPayAmount = BigDecimal.ZERO;
        DynamicObjectCollection payObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        for (DynamicObject payObject : payObjectCollection){
            String folio_pay_no = payObject.getString("folio_pay_no");
            BigDecimal payAmount = payObject.getBigDecimal("pay_amount");
            String is_invoiced = payObject.getString("is_invoiced");
            if(StringUtils.isEmpty(folio_pay_no) || payAmount == null || payAmount.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            if(StringUtils.isEmpty(is_invoiced) || "0".equals(is_invoiced)){
                continue;
            }
            if(folioNo.equals(folio_pay_no)){
                canOpenPayAmount = canOpenPayAmount.add(payAmount);
            }
        }
        logger.info("dealGetCanOpenPayAmountMethod, folioNo:{}, canOpenPayAmount:{}", folioNo, canOpenPayAmount);
        return canOpenPayAmount;
    }

    /**
     * Walks the payments of all other folios in collection order, skipping zero amounts, and
     * returns true as soon as the running sum is positive and equals the item total. For example,
     * payments 40, 60 and -10 against an item total of 100 succeed after the second row, but the
     * order -10, 40, 60 never reaches 100.
     */
    private boolean dealSpecialCompareAmountMethod(DynamicObject dynamicObject, BigDecimal itemTotalAmount, String folioNo){
        BigDecimal subAmount = BigDecimal.ZERO;
        DynamicObjectCollection payObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        for (DynamicObject payObject : payObjectCollection){
            String folio_pay_no = payObject.getString("folio_pay_no");
            BigDecimal payAmount = payObject.getBigDecimal("pay_amount");
            if(payAmount.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            if(folioNo.equals(folio_pay_no)){
                continue;
            }
            subAmount = subAmount.add(payAmount);
            if(subAmount.compareTo(BigDecimal.ZERO) > 0 && subAmount.compareTo(itemTotalAmount) == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a list from payments whose folio is not a group key, which means rows with an empty
     * folio number, and skips zero amounts. For example, with a gap of 30 and pool rows of 10, 20
     * and 5, the scan adds 10 and 20 and stops before 5, because the sum has reached 30.
     */
    private List<DynamicObject> getDisPayListMethod(DynamicObject dynamicObject,Map<String,BigDecimal> payObjectMap,BigDecimal disAmount){
        BigDecimal subAmount = BigDecimal.ZERO;
        DynamicObjectCollection payObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        List<DynamicObject> subList = new ArrayList<>(payObjectCollection.size());
        for (DynamicObject payObject : payObjectCollection){
            String folioNo = payObject.getString("folio_pay_no");
            BigDecimal payAmount = payObject.getBigDecimal("pay_amount");
            if(payObjectMap.containsKey(folioNo)){
                continue;
            }
            if(payAmount.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            // A single row equal to the whole gap is appended and ends the scan; rows collected
            // before it stay in the list.
            if(payAmount.compareTo(disAmount) == 0){
                subList.add(payObject);
                break;
            }
            // The stop test runs before the current row is added, so the sum that reached the gap
            // on the previous row ends the scan. Callers only check whether the list is empty.
            if(subAmount.compareTo(BigDecimal.ZERO) > 0 && subAmount.compareTo(disAmount) == 0){
                break;
            }
            subAmount = subAmount.add(payAmount);
            subList.add(payObject);
        }
        logger.info("getDisPayListMethod, subList大小:{}, subAmount：{}, disAmount:{}", subList.size(), subAmount, disAmount);
        return subList;
    }

    /**
     * Mirrors getDisPayListMethod on item rows. Candidates are items whose folio_no is not a key
     * of the grouped totals, and the same exact-match and running-sum stopping rules apply.
     */
    private List<DynamicObject> getDisItemListMethod(DynamicObject dynamicObject,Map<String,BigDecimal> itemObjectMap,BigDecimal disAmount){
        logger.info("getDisItemListMethod, itemObjectMap:{}",itemObjectMap);
        BigDecimal subAmount = BigDecimal.ZERO;
        DynamicObjectCollection itemObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        List<DynamicObject> subList = new ArrayList<>(itemObjectCollection.size());
        for (DynamicObject itemObject : itemObjectCollection){
            String folioNo = itemObject.getString("folio_no");
            BigDecimal productAmount = itemObject.getBigDecimal("product_amount");
            logger.info("getDisItemListMethod, folioNo:{}, productAmount:{}", folioNo, productAmount);
            if(itemObjectMap.containsKey(folioNo)){
                continue;
            }
            if(productAmount.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            if(productAmount.compareTo(disAmount) == 0){
                subList.add(itemObject);
                break;
            }
            if(subAmount.compareTo(BigDecimal.ZERO) > 0 && subAmount.compareTo(disAmount) == 0){
                break;
            }
            subAmount = subAmount.add(productAmount);
            subList.add(itemObject);
        }
        logger.info("getDisItemListMethod, subList大小:{}, subAmount：{}, disAmount:{}", subList.size(), subAmount, disAmount);
        return subList;
    }

    /**
     * Sets each invoicable, non-zero item's avg_amount and unpushamount to its proportional share,
     * then derives tax from that amount. For example, sharing 100 over three items of 100 each
     * with a total of 300 gives 33.33 each before the last row is corrected. Null or zero inputs
     * return without touching any row.
     */
    private void dealShareItemAmountMethod(BigDecimal canShareAmount,BigDecimal totalAmount,List<DynamicObject> itemObjectList){
        logger.info("dealShareItemAmountMethod, canShareAmount:{}, totalAmount:{}, itemObjectList大小:{}", canShareAmount, totalAmount, itemObjectList.size());
        if (canShareAmount == null || totalAmount == null){
            logger.error("dealShareItemAmountMethod, 可分滩金额或总金额为空，不能够继续执行处理！");
            return;
        }
        /** 可分滩总金额为0或商品明细项总金额为0，直接返回 */
        if(canShareAmount.compareTo(BigDecimal.ZERO) == 0 || totalAmount.compareTo(BigDecimal.ZERO) == 0){
            logger.error("dealShareItemAmountMethod, 可分滩金额或总金额为0，不能够继续执行处理！");
            return;
        }
        List<DynamicObject> subList = new ArrayList<>(itemObjectList.size());
        for (DynamicObject billItemObject : itemObjectList){
            BigDecimal productAmount = billItemObject.getBigDecimal("product_amount");
            String invoicable_switch = billItemObject.getString("invoicable_switch");
            // Rows with invoicable_switch "0" are skipped and keep the avg_amount they already
            // had, which is zero for freshly created items.
            if("0".equals(invoicable_switch)){
                continue;
            }
            if(productAmount == null || productAmount.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            String productCode = billItemObject.getString("product_code");
            BigDecimal avgAmount = this.countShareAmountMethod(totalAmount, canShareAmount, productAmount);
            logger.info("dealCountBillAmountMethod, productCode:{}, productAmount:{}, avgAmount:{}", productCode, productAmount, avgAmount);
            billItemObject.set("avg_amount", avgAmount);
            billItemObject.set("unpushamount", avgAmount);
            // tax_rate must be non-null by now, since its toString is called;
            // dealCreateBillItemDataMethod leaves it null.
            BigDecimal taxRate = billItemObject.getBigDecimal("tax_rate");
            /** 按分摊后的含税金额计算税额 */
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(avgAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
            billItemObject.set("tax_amount", taxAmount);
            billItemObject.set("unpushtax", taxAmount);
            // Only rows that received a share take part in the rounding correction.
            subList.add(billItemObject);
        }
        logger.info("dealShareItemAmountMethod, subList大小:{}", subList.size());
        if(subList.size() > 0){
            this.dealTailDifferenceAmountMethod(subList, canShareAmount);
        }
    }

    /**
     * Gives the last row whatever is left of the target total, so the shares add up exactly.
     * Continuing the example of 33.33, 33.33 and 33.33 out of 100, the last row becomes 100 minus
     * 66.66, which is 33.34, and its tax is recomputed. The list must not be empty.
     */
    private void dealTailDifferenceAmountMethod(List<DynamicObject> itemObjectList,BigDecimal disTotalAmount){
        BigDecimal sumAmount = new BigDecimal("0.00");
        for (int i = 0; i < itemObjectList.size() - 1; i++) {
            DynamicObject dynamicObject = itemObjectList.get(i);
            BigDecimal openInvoiceAmount = dynamicObject.getBigDecimal("avg_amount");
            sumAmount = sumAmount.add(openInvoiceAmount);
        }
        logger.info("dealTailDifferenceAmountMethod, sumAmount:{}", sumAmount);
        BigDecimal lastBillAmount = itemObjectList.get(itemObjectList.size() - 1).getBigDecimal("avg_amount");
        BigDecimal disAmount = disTotalAmount.subtract(sumAmount);
        logger.info("dealTailDifferenceAmountMethod, lastBillAmount:{}, disAmount:{}", lastBillAmount, disAmount);
        // When the last row already matches the remainder, its amounts and tax stay as computed.
        if(lastBillAmount.compareTo(disAmount) != 0){
            DynamicObject lastBillObject = itemObjectList.get(itemObjectList.size() - 1);
            lastBillObject.set("avg_amount", disAmount);
            lastBillObject.set("unpushamount", disAmount);
            BigDecimal taxRate = lastBillObject.getBigDecimal("tax_rate");
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(disAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
            lastBillObject.set("tax_amount", taxAmount);
            lastBillObject.set("unpushtax", taxAmount);
        }
    }

    /**
     * Computes productAmount divided by totalAmount, times canShareAmount, in double precision.
     * For example, 100 divided by 300, times 100, is 33.333..., which becomes 33.33. The caller
     * has already excluded a zero total.
     */
    private BigDecimal countShareAmountMethod(BigDecimal totalAmount,BigDecimal canShareAmount,BigDecimal productAmount){
        logger.info("countShareAmountMethod, productAmount:{}, totalAmount:{}, canShareAmount:{}", productAmount, totalAmount, canShareAmount);
        double product_amount = productAmount.doubleValue();
        double bill_total_amount = totalAmount.doubleValue();
        double can_share_amount = canShareAmount.doubleValue();
        double avg_amount = product_amount / bill_total_amount * can_share_amount;
        /** 浮点数的取小数保留2位小数点，最后一位按照四舍五入算法处理，例如:133.235 -> 133.24  133.234 -> 133.23 */
        BigDecimal avgAmount = BigDecimal.valueOf(avg_amount).setScale(2, 4);
        return avgAmount;
    }

    /**
     * Returns the smaller of invoicable payments and invoicable items; on a tie, the item amount
     * is used.
     */
    private BigDecimal dealCountCommonOpenAmountMethod(DynamicObject dynamicObject){
        BigDecimal canPayAmount = this.dealCountCanPayAmountMethod(dynamicObject);
        BigDecimal canItemAmount = this.dealCountCanItemAmountMethod(dynamicObject);
        BigDecimal canOpenInvoiceAmount;
        if(canPayAmount.compareTo(canItemAmount) >= 0) {
            canOpenInvoiceAmount = canItemAmount;
        }else {
            canOpenInvoiceAmount = canPayAmount;
        }
        return canOpenInvoiceAmount;
    }

    /**
     * Counts any payment row with is_invoiced "1", whether "PAY" or "IPA"; rows whose payment code
     * was not found have no is_invoiced and are left out.
     */
    private BigDecimal dealCountCanPayAmountMethod(DynamicObject dynamicObject){
        BigDecimal canPayAmount = new BigDecimal("0.00");
        DynamicObjectCollection payDataCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        for (DynamicObject payDataObject : payDataCollection){
            String is_invoiced = payDataObject.getString("is_invoiced");
            BigDecimal pay_amount = payDataObject.getBigDecimal("pay_amount");
            if("1".equals(is_invoiced)) {
                canPayAmount = canPayAmount.add(pay_amount);
            }
        }
        return canPayAmount;
    }

    /**
     * 计算全部商品明细的总金额
     * @param dynamicObject 结构异构的单据数据
     * @return BigDecimal 类型的结果值
     */
    private BigDecimal dealCountItemTotalAmountMethod(DynamicObject dynamicObject){
        // Includes every item row regardless of folio, switch or sign, and each product_amount
        // must be non-null.
        BigDecimal totalItemAmount = new BigDecimal("0.00");
        DynamicObjectCollection itemObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        for (DynamicObject itemObject : itemObjectCollection){
            BigDecimal product_amount = itemObject.getBigDecimal("product_amount");
            totalItemAmount = totalItemAmount.add(product_amount);
        }
        return totalItemAmount;
    }

    /**
     * Only rows whose invoicable_switch is exactly "1" count; a null or empty switch is excluded.
     */
    private BigDecimal dealCountCanItemAmountMethod(DynamicObject dynamicObject){
        BigDecimal canItemAmount = new BigDecimal("0.00");
        DynamicObjectCollection itemDataCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        for (DynamicObject itemDataObject : itemDataCollection){
            String invoicable_switch = itemDataObject.getString("invoicable_switch");
            BigDecimal product_amount = itemDataObject.getBigDecimal("product_amount");
            if("1".equals(invoicable_switch)) {
                canItemAmount = canItemAmount.add(product_amount);
            }
        }
        return canItemAmount;
    }

    /**
     * Sums only rows whose entry_no is "PAY", ignoring "IPA" rows and is_invoiced. This matches
     * how dealBillDataTotalAmountMethod computes the header total.
     */
    private BigDecimal dealCountCanOpenPayAmountMethod(DynamicObject dynamicObject){
        BigDecimal totalPayAmount = new BigDecimal("0.00");
        DynamicObjectCollection paymentObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        for (DynamicObject paymentObject : paymentObjectCollection){
            String entry_no = paymentObject.getString("entry_no");
            if("PAY".equals(entry_no)){
                BigDecimal payAmount = paymentObject.getBigDecimal("pay_amount");
                totalPayAmount = totalPayAmount.add(payAmount);
            }
        }
        return totalPayAmount;
    }

    /**
     * Groups invoicable items by folio_no, including an empty one, and compares each group with
     * its invoicable payments. Groups whose items exceed those payments are scaled down; other
     * groups keep their own amounts. It then sets prices, tax and unpushed values, corrects the
     * last row of scaled groups, and writes the summed invoicable amount into the header.
     */
    private void calculateDetailAmount(DynamicObject dynamicObject) {
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        try {
            //1. 将明细项按照folio_no分组
            Map<String,List<BigDecimal>> itemGroupMap = new HashMap<>();
            Map<String,List<DynamicObject>> itemDOGroupMap = new HashMap<>();
            for (DynamicObject item : items) {
                String mapKey = item.getString("folio_no");
                // Every item is first marked "1". Only rows that end up with a non-zero avg_amount
                // are switched back to "-1" below.
                item.set("rowpushstatus", "1");
                // Rows with invoicable_switch "0" are kept out of the groups, so they stay marked
                // "1" and their amounts are not touched.
                if ("0".equals(item.getString("invoicable_switch"))) {
                    continue;
                }
                if (itemGroupMap.containsKey(mapKey)) {
                    List<BigDecimal> list = itemGroupMap.get(mapKey);
                    list.add(item.getBigDecimal("product_amount"));
                } else {
                    List<BigDecimal> list = new ArrayList<>();
                    list.add(item.getBigDecimal("product_amount"));
                    itemGroupMap.put(mapKey, list);
                }
                if (itemDOGroupMap.containsKey(mapKey)) {
                    List<DynamicObject> list = itemDOGroupMap.get(mapKey);
                    list.add(item);
                } else {
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(item);
                    itemDOGroupMap.put(mapKey, list);
                }
            }
            //2.计算明细项分组总金额
            Map<String, BigDecimal> itemGroupAmountMap = new HashMap<>(itemGroupMap.size());
            for (Map.Entry<String, List<BigDecimal>> entry : itemGroupMap.entrySet()) {
                BigDecimal totalPayAmount = BigDecimal.ZERO;
                for (BigDecimal bigDecimal : entry.getValue()) {
                    totalPayAmount = totalPayAmount.add(bigDecimal);
                }
                itemGroupAmountMap.put(entry.getKey(), totalPayAmount);
            }
            logger.info("calculateDetailAmount item totalAmount group：" + itemGroupAmountMap.toString());
            //3. 将支付明细按照folio_no分组并记录分组总金额，包括全部的支付明细
            DynamicObjectCollection payItems = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
            // The full payment totals per folio include non-invoicable rows; they form the divisor
            // in the scaling formula below.
            Map<String, BigDecimal> payGroupAmount = getPayAmountGroup(payItems, true);
            logger.info("calculateDetailAmount pay totalAmount group：" + payGroupAmount.toString());
            //4. 将支付明细按照folio_no分组并记录分组总金额，只包括可开票的支付明细
            Map<String, BigDecimal> payGroupEnableIssueAmount = getPayAmountGroup(payItems, false);
            logger.info("calculateDetailAmount pay issueAmount group：" + payGroupEnableIssueAmount.toString());
            //5. 判断明细项分组总金额和支付明细分组可开票金额是否相同
            Map<String, Boolean> needCalculateGroupMap = new HashMap<>();
            for (Map.Entry<String, BigDecimal> itemEntry : itemGroupAmountMap.entrySet()) {
                BigDecimal itemTotalAmount = itemEntry.getValue();
                BigDecimal payIssueTotalAmount = payGroupEnableIssueAmount.get(itemEntry.getKey());
                // A group is scaled only when it has invoicable payments and its item total is
                // larger. A group with no payment entry at all is treated as not needing a scale.
                if (payIssueTotalAmount != null && itemTotalAmount.compareTo(payIssueTotalAmount) > 0) {
                    //明细项总金额大于支付明细可开票金额，需要重新计算
                    needCalculateGroupMap.put(itemEntry.getKey(), true);
                } else {
                    //其余情况直接按照明细项开票
                    needCalculateGroupMap.put(itemEntry.getKey(), false);
                }
            }
            //6.1 明细项总金额小于或等于可开票金额的，直接按照明细项开票
            //6.2 明细项总金额大于可开票金额的，需要按照比例计算明细项的金额，最后一个商品明细需要减去其他明细行（用来处理四舍五入误差）
            for (Map.Entry<String, List<DynamicObject>> entry : itemDOGroupMap.entrySet()) {
                String mapKey = entry.getKey();
                List<DynamicObject> itemGroupList = entry.getValue();
                for (DynamicObject item : itemGroupList) {
                    BigDecimal productAmount = item.getBigDecimal("product_amount");
                    String folioNo = item.getString("folio_no");
                    if (needCalculateGroupMap.get(mapKey)) {
                        BigDecimal payIssueAmount = payGroupEnableIssueAmount.get(mapKey);//该客人订单的可开票总金额
                        BigDecimal totalAmount = itemGroupAmountMap.get(folioNo);//该客人订单的商品总金额
                        // The scaled amount is the product amount divided by all payments of the
                        // folio, times the invoicable payments. For example, 60 divided by 150,
                        // times 120, gives 48.00, with HALF_UP rounding to two places.
                        BigDecimal actualItemAmount = productAmount.divide(payGroupAmount.get(mapKey), 20, RoundingMode.HALF_UP).multiply(payIssueAmount).setScale(2, RoundingMode.HALF_UP);
                        item.set("avg_amount", actualItemAmount);
                    } else {
                        BigDecimal payIssueTotalAmount = payGroupEnableIssueAmount.get(mapKey);
                        // An unscaled group whose invoicable payment total is zero gets zero on
                        // every row; otherwise each row keeps its product amount.
                        if (MathUtils.isZero(payIssueTotalAmount)) {
                            item.set("avg_amount", BigDecimal.ZERO);
                        } else {
                            item.set("avg_amount", productAmount);
                        }
                    }
                    BigDecimal avg_amount = item.getBigDecimal("avg_amount");
                    BigDecimal tax = BigDecimal.ZERO;
                    if (!MathUtils.isZero(avg_amount)) {
                        BigDecimal tax_rate = item.getBigDecimal("tax_rate");
                        // The net amount is avg_amount divided by one plus the rate, and the tax
                        // is the difference. For example, 106 at 0.06 gives 100.00 net and 6.00
                        // tax. The unit price is avg_amount divided by the quantity, to ten
                        // places.
                        BigDecimal amount = avg_amount.divide(BigDecimal.ONE.add(tax_rate), 2, RoundingMode.HALF_UP);
                        item.set("product_price", avg_amount.divide(item.getBigDecimal("product_quantity"), 10, RoundingMode.HALF_UP));
                        tax = avg_amount.subtract(amount);
                        item.set("tax_amount", tax);
                        item.set("rowpushstatus", "-1");
                    }
                    // Unpushed amount, quantity and tax are set for every grouped row, with zero
                    // tax when avg_amount is zero.
                    item.set("unpushamount", avg_amount);
                    item.set("unpushnum", item.get("product_quantity"));
                    item.set("unpushtax", tax);
                }
            }
            //汇总明细项金额，用于设置单据的可开票金额
            BigDecimal totalIssueAmount = BigDecimal.ZERO;
            for (Map.Entry<String, List<DynamicObject>> entry : itemDOGroupMap.entrySet()) {
                String mapKey = entry.getKey();
                List<DynamicObject> itemGroupList = entry.getValue();
                // Only scaled groups with more than one row get the last row corrected, so the
                // group adds up to its invoicable payment total.
                if (itemGroupList.size() > 1 && needCalculateGroupMap.get(mapKey)) {
                    BigDecimal totalAmount = BigDecimal.ZERO;
                    for (int i = 0; i < itemGroupList.size() - 1; i++) {
                        totalAmount = totalAmount.add(itemGroupList.get(i).getBigDecimal("avg_amount"));
                    }
                    BigDecimal payIssueAmount = payGroupEnableIssueAmount.get(mapKey);
                    DynamicObject lastItem = itemGroupList.get(itemGroupList.size() - 1);
                    BigDecimal avgAmount = payIssueAmount.subtract(totalAmount);
                    // When the remainder is zero, the last row keeps its earlier value, and the
                    // group still contributes its invoicable payment total.
                    if (avgAmount.compareTo(BigDecimal.ZERO) == 0) {
                        totalIssueAmount = totalIssueAmount.add(payIssueAmount);
                        continue;
                    }
                    lastItem.set("avg_amount", avgAmount);
                    BigDecimal tax_rate = lastItem.getBigDecimal("tax_rate");
                    BigDecimal amount = avgAmount.divide(BigDecimal.ONE.add(tax_rate), 2, RoundingMode.HALF_UP);

                    lastItem.set("product_price", avgAmount.divide(lastItem.getBigDecimal("product_quantity"), 10, RoundingMode.HALF_UP));

                    lastItem.set("tax_amount", avgAmount.subtract(amount));
                    totalIssueAmount = totalIssueAmount.add(payIssueAmount);
                }else{
                    // Single-row or unscaled groups contribute the sum of their rows' avg_amount.
                    for(DynamicObject item : itemGroupList){
                        totalIssueAmount = totalIssueAmount.add(item.getBigDecimal("avg_amount"));
                    }
                }
            }
            // The header takes the summed total as both invoicable and remaining amount, and the
            // bill is reset to not pushed.
            dynamicObject.set("invoicable_amount", totalIssueAmount);
            dynamicObject.set("remain_amount", totalIssueAmount);
            dynamicObject.set("pushstatus", "-1");
        } catch (Exception e) {
            // Any exception is only logged, so changes already made to rows stay in place and the
            // header may not be updated.
            logger.error("calculateDetailAmount error", e);
        }
    }

    /**
     * Groups payment amounts by folio_pay_no, despite the local name entry_no. With isAll false,
     * only rows whose is_invoiced is "0" are dropped.
     */
    private Map<String,BigDecimal> getPayAmountGroup(DynamicObjectCollection payItems,boolean isAll) {
        Map<String,List<BigDecimal>> payGroupMap = new HashMap<>();
        for (DynamicObject payItem : payItems) {
            String entry_no = payItem.getString("folio_pay_no");
            if(!isAll) {
                if("0".equals(payItem.getString("is_invoiced"))){
                    continue;
                }
            }
            if (payGroupMap.containsKey(entry_no)) {
                List<BigDecimal> list = payGroupMap.get(entry_no);
                list.add(payItem.getBigDecimal("pay_amount"));
            } else {
                List<BigDecimal> list = new ArrayList<>();
                list.add(payItem.getBigDecimal("pay_amount"));
                payGroupMap.put(entry_no, list);
            }
        }
        Map<String, BigDecimal> payGroupAmount = new HashMap<>(payGroupMap.size());
        for (Map.Entry<String, List<BigDecimal>> entry : payGroupMap.entrySet()) {
            BigDecimal totalPayAmount = BigDecimal.ZERO;
            for (BigDecimal bigDecimal : entry.getValue()) {
                totalPayAmount = totalPayAmount.add(bigDecimal);
            }
            payGroupAmount.put(entry.getKey(), totalPayAmount);
        }
        return payGroupAmount;
    }

    /**
     * Rebuilds the payment entries from the group's "PAY" and "IPA" records. Each row takes its
     * amount from actualAmount, and its name and invoicable flag from the configured payment type
     * for that code and system.
     */
    private void dealCreateBillPayDataMethod(DynamicObject dynamicObject,JSONArray subArray,Map<String, Set<String>> subErrorMsgMap,String systemCode){
        logger.info("OperaCommonLogicService, dealCreateBillPayDataMethod, billNo:{}, 执行开始！",dynamicObject.getString("billno"));
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        // A missing entry collection throws, and the exception is not caught within this
        // document's code.
        if(dynamicObjectCollection == null){
            String errorMsg = ResManager.loadKDString("当前账单中心支付明细区元数据不存在！","OperaCommonLogicService_1","imc-sim-service",new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // Existing entries are cleared so that rebuilding a stored bill replaces its payments
        // instead of appending duplicates.
        if(dynamicObjectCollection.size() > 0){
            dynamicObjectCollection.clear();
        }
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        for (int i = 0; i < subArray.size(); i++) {
            JSONObject subObject = subArray.getJSONObject(i);
            String tcGroup = subObject.getString("tcGroup");
            if("PAY".equals(tcGroup) || "IPA".equals(tcGroup)){
                DynamicObject payObject = dynamicObjectCollection.addNew();
                String paymentMethod = subObject.getString("paymentMethod");
                payObject.set("pay_code", paymentMethod);
                payObject.set("pay_amount", subObject.getBigDecimal("actualAmount"));
                String folioNo = subObject.getString("folioNo");
                payObject.set("folio_pay_no", folioNo);
                payObject.set("entry_no", tcGroup);
                DynamicObject paymentObject = billCenterInvoiceCommonService.getPaymentObjectMethod(paymentMethod,subErrorMsgMap,systemCode);
                // An unknown payment code records a "payCode" error but still adds the row without
                // is_invoiced, and that error blocks the bill's save.
                if(paymentObject != null){
                    payObject.set("pay_name", paymentObject.getString("name"));
                    payObject.set("pay_desc", paymentObject.getString("name"));
                    payObject.set("is_invoiced", paymentObject.getString("invoicable"));
                }else{
                    billCenterInvoiceCommonService.dealAddErrorMsgMethod("payCode",paymentMethod,subErrorMsgMap);
                }
            }
        }
        logger.info("OperaCommonLogicService, dealCreateBillPayDataMethod, billNo:{}, 支付明细项集合大小:{}, "
            +" 执行结束！",dynamicObject.getString("billno"),dynamicObjectCollection.size());
    }


    /**
     * Rebuilds item entries from every record that is not "PAY" or "IPA". Amounts come from
     * invoicableAmount, and organization, dimension and invoice type are set through the common
     * service, which adds to the error map on failure.
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject,JSONArray subArray,Map<String, Set<String>> subErrorMsgMap){
        logger.info("OperaCommonLogicService, dealCreateBillItemDataMethod, billNo:{}, 执行开始！",dynamicObject.getString("billno"));
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if(dynamicObjectCollection == null){
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！","OperaCommonLogicService_2","imc-sim-service",new Object[0]);
            throw new KDBizException(errorMsg);
        }
        if(dynamicObjectCollection.size() > 0){
            dynamicObjectCollection.clear();
        }
        for (int i = 0; i < subArray.size(); i++) {
            JSONObject subObject = subArray.getJSONObject(i);
            String tcGroup = subObject.getString("tcGroup");
            if("PAY".equals(tcGroup) || "IPA".equals(tcGroup)){
                continue;
            }
            DynamicObject itemObject = dynamicObjectCollection.addNew();
            itemObject.set("product_id", subObject.getString("productId"));
            itemObject.set("product_name", subObject.getString("productName"));
            String productCode = subObject.getString("productCode");
            itemObject.set("product_code", productCode);
            itemObject.set("product_type", subObject.getString("productType"));
            itemObject.set("product_quantity", subObject.getIntValue("num"));
            // Price and amount both take the gross amount, because each record carries a quantity
            // of 1.
            itemObject.set("product_price", subObject.getBigDecimal("invoicableAmount"));
            BigDecimal productAmount = subObject.getBigDecimal("invoicableAmount");
            itemObject.set("product_amount", productAmount);
            itemObject.set("avg_amount", BigDecimal.ZERO);
            // Tax fields start empty; in the shown code, tax_amount is filled only by the share
            // step, which relies on tax_rate being set by then.
            itemObject.set("tax_code", null);
            itemObject.set("tax_rate", null);
            itemObject.set("tax_amount", null);
            itemObject.set("consume_time", subObject.getDate("billDate"));
            itemObject.set("folio_no", subObject.getString("folioNo"));
            itemObject.set("tc_group", subObject.getString("tcGroup"));
            String systemCode = subObject.getString("systemCode");
            String orgCode = subObject.getString("orgCode");
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            /** 只有productAmount字段值非0的时候，才需要去调用的单据拆分逻辑；否则，只是需设置对应的商品组织的默认值 */
            if(productAmount == null || productAmount.compareTo(BigDecimal.ZERO) == 0){
                billCenterInvoiceCommonService.dealSetDefaultOrgMethod(systemCode,orgCode,itemObject,subErrorMsgMap);
            }else{
                billCenterInvoiceCommonService.dealSplitDimensionMethod(systemCode,orgCode,productCode,itemObject,subErrorMsgMap);
            }
            // Unpushed amount starts at zero and the row is marked "-1"; sharing later replaces
            // the amount for rows that receive a share.
            itemObject.set("unpushamount", BigDecimal.ZERO);
            itemObject.set("unpushtax", null);
            itemObject.set("unpushnum", subObject.getIntValue("num"));
            itemObject.set("rowpushstatus", "-1");
            /** 设置开票类型字段信息 */
            this.dealSetItemOpenInvoiceTypeMethod(itemObject,systemCode,orgCode,productCode,subErrorMsgMap);
            itemObject.set("apply_no",systemCode);
        }
        logger.info("OperaCommonLogicService, dealCreateBillItemDataMethod, billNo:{}, 消费明细项集合大小:{},  执行结束！",dynamicObject.getString("billno"),dynamicObjectCollection.size());
    }


    /**
     * Sets openinvoicetype to "01" only when a special-invoice record for this organization and
     * product has a non-blank is_special_invoice other than "0"; otherwise it sets "02". An
     * unknown organization records an "orgCode" error and leaves the type unset.
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject,String systemCode,String orgCode,String productCode,Map<String, Set<String>> subErrorMsgMap){
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        QFilter qFilter = new QFilter("system_code","=",systemCode).and("number","=",orgCode);
        DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(qFilter);
        if(orgObject != null){
            Long orgId = orgObject.getLong("id");
            DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(systemCode,orgId,productCode,null);
            if(specialInvoiceObject == null){
                itemObject.set("openinvoicetype","02");
            }else{
                String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
                if(StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)){
                    itemObject.set("openinvoicetype","02");
                }else{
                    itemObject.set("openinvoicetype","01");
                }
            }
        }else{
            billCenterInvoiceCommonService.dealAddErrorMsgMethod("orgCode",orgCode,subErrorMsgMap);
        }
    }

    /**
     * Fills the header from the group's first record. It starts the bill with status "C", push
     * status "-1" and invoice status "0", and records an "orgCode" error when no organization
     * matches the system and organization code.
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject,JSONArray subArray,String userPhone,String billNo,Map<String, Set<String>> subErrorMsgMap){
        logger.info("OperaCommonLogicService, dealCreateBillHeaderDataMethod, userPhone:{}, billNo:{}, 执行开始！",userPhone, billNo);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        dynamicObject.set("billno", billNo);
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("pushstatus", "-1");
        String systemCode = subArray.getJSONObject(0).getString("systemCode");
        dynamicObject.set("system_code", systemCode);
        /** 根据前置系统编码获取到对应的前置系统给到系统字段赋值 */
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        dynamicObject.set("system", frontSystemObject);
        dynamicObject.set("system_name", subArray.getJSONObject(0).getString("systemName"));
        dynamicObject.set("org_code", subArray.getJSONObject(0).getString("orgCode"));
        dynamicObject.set("org_name", subArray.getJSONObject(0).getString("orgName"));
        QFilter qFilter = new QFilter("system_code","=",systemCode).and("number","=",subArray.getJSONObject(0).getString("orgCode"));
        DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(qFilter);
        if(orgObject == null){
            billCenterInvoiceCommonService.dealAddErrorMsgMethod("orgCode",systemCode,subErrorMsgMap);
        }else{
            dynamicObject.set("org", orgObject);
        }
        dynamicObject.set("bill_create_time", new Date());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("bill_date", subArray.getJSONObject(0).getDate("billDate"));
        // The literal texts "null" and "NULL" count as no phone, and a "+86-" prefix is removed;
        // for example "+86-12345" becomes "12345".
        if("null".equals(userPhone) || "NULL".equals(userPhone)){
            userPhone = "";
        }
        if(StringUtils.isNotEmpty(userPhone) && userPhone.startsWith("+86-")){
            userPhone = userPhone.replace("+86-","");
        }
        dynamicObject.set("user_phone", userPhone);
        dynamicObject.set("remark", null);
        // totalAmount is the group's sum of "PAY" amounts set during grouping. Invoicable and
        // remaining amounts start equal to it and are later overwritten by the share logic.
        BigDecimal totalAmount = subArray.getJSONObject(0).getBigDecimal("totalAmount");
        dynamicObject.set("total_amount", totalAmount);
        dynamicObject.set("invoicable_amount", totalAmount);
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        dynamicObject.set("remain_amount", totalAmount);
        dynamicObject.set("invoice_status", "0");
        dynamicObject.set("begin_date", subArray.getJSONObject(0).getTimestamp("beginDate"));
        dynamicObject.set("end_date", subArray.getJSONObject(0).getTimestamp("endDate"));
        dynamicObject.set("block_code", subArray.getJSONObject(0).getString("blockCode"));
        /** 含税标志默认设置为含税 */
        dynamicObject.set("hsbz", "1");
        logger.info("OperaCommonLogicService, dealCreateBillHeaderDataMethod, 执行完成！");
    }

    /**
     * Buckets records by phone, bill number and system code, then stamps every record in a bucket
     * with the bucket's payment total. That total becomes the bill header's total amount.
     */
    private Map<String,JSONArray> dealBillDataTotalAmountMethod(JSONArray jsonArray){
        Map<String,JSONArray> billDataMap = new HashMap<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String userPhone = jsonObject.getString("userPhone");
            String billNo = jsonObject.getString("billNo");
            String systemCode = jsonObject.getString("systemCode");
            String key = userPhone + "-" + billNo + "-" + systemCode;
            // An empty or null phone is keyed as "NULL", so rows without a phone for the same bill
            // and system share one bucket.
            if(StringUtils.isEmpty(userPhone)){
                key = "NULL" + "-" + billNo + "-" + systemCode;
            }
            if(billDataMap.containsKey(key)){
                JSONArray subArray = billDataMap.get(key);
                subArray.add(jsonObject);
            }else{
                JSONArray subArray = new JSONArray();
                subArray.add(jsonObject);
                billDataMap.put(key,subArray);
            }
        }
        for (Map.Entry<String,JSONArray> entryObject : billDataMap.entrySet()) {
            JSONArray subArray = entryObject.getValue();
            BigDecimal totalAmount = new BigDecimal("0.00");
            for (int i = 0; i < subArray.size(); i++) {
                JSONObject subObject = subArray.getJSONObject(i);
                String tcGroup = subObject.getString("tcGroup");
                // Only "PAY" rows count toward the total, while "IPA" rows are ignored. For
                // example, "PAY" 200, "PAY" -50 and "IPA" 30 give 150.
                if("PAY".equals(tcGroup)){
                    totalAmount = totalAmount.add(subObject.getBigDecimal("actualAmount"));
                }
            }
            for (int i = 0; i < subArray.size(); i++) {
                JSONObject subObject = subArray.getJSONObject(i);
                subObject.put("totalAmount",totalAmount);
            }
        }
        return billDataMap;
    }

    /**
     * 构建查询散客团视图中Opera订单数据的SQL语句
     * @param billNo 用户订单编号
     * @param phoneNumber 用户手机号
     * @param systemCode 前置系统编码信息
     * @return String类型的查询Opera数据的SQL语句
     */
    private String getSQLMethod(String billNo, String phoneNumber, String startDate, String endDate, String dbUserName, String systemCode){
        String tipMsg = ResManager.loadKDString("散客团视图","OperaCommonLogicService_3","imc-sim-service",new Object[0]);
        String table_name = this.getTableNameMethod(tipMsg,systemCode);
        if (StringUtils.isEmpty(table_name) || StringUtils.isEmpty(dbUserName)){
            String errorMsg = ResManager.loadKDString("当前数据库用户或表名不存在！", "OperaCommonLogicService_4","imc-sim-service", new Object[0]);
            throw new KDBizException(new ErrorCode("9999", errorMsg));
        }
        // The table name must begin with the database user name, or a code 9999 error is thrown.
        // Only values are bound; the name itself goes into the text.
        if(table_name.startsWith(dbUserName)){
            String sql = "select t.RESORT, t.RESV_STATUS, t.TRX_NO, t.TRX_DATE, t.TRX_CODE, t.DESCRIPTION, t.TC_GROUP, t.TRX_AMOUNT, "
                + "t.GROSS_AMOUNT, t.REFERENCE,t.FOLIO_NO,t.CONFIRMATION_NO,t.PHONE_NUMBER, t.BEGIN_DATE, t.END_DATE from " + table_name + " t where t.RESV_STATUS='CHECKED OUT' ";
            // The date filter takes precedence and is half-open: END_DATE from the start date up
            // to, but not including, the end date. Phone filters use LIKE with the "%" prefix
            // added by dealSetFieldValueMethod.
            if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)) {
                sql += " AND t.END_DATE >= TO_DATE(?, 'YYYY-MM-DD') AND t.END_DATE < TO_DATE(?, 'YYYY-MM-DD')";
            } else if (StringUtils.isNotEmpty(billNo) && StringUtils.isNotEmpty(phoneNumber)) {
                sql += " AND t.CONFIRMATION_NO=? AND t.PHONE_NUMBER like ?";
            } else if (StringUtils.isNotEmpty(billNo)) {
                sql += " AND t.CONFIRMATION_NO=?";
            } else if (StringUtils.isNotEmpty(phoneNumber)) {
                sql += " AND t.PHONE_NUMBER like ? ";
            }
            logger.info("读取Opera的酒店散客团订单数据，当前执行的SQL是:{}",sql);
            return sql;
        }else{
            String errorMsg = String.format(ResManager.loadKDString("当前数据库用户:%1$s，没有权限访问此视图！", "OperaCommonLogicService_5","imc-sim-service", new Object[0]), dbUserName);
            throw new KDBizException(new ErrorCode("9999", errorMsg));
        }
    }

    /** 根据名称和系统编码获取视图表名称，未配置时返回默认表名 */
    private String getTableNameMethod(String name, String systemCode){
        // The configured name must equal the label text returned by ResManager. The default
        // "fp_query" passes the later check only when the database user name is a prefix of it.
        QFilter qFilter = new QFilter("name", "=", name).and("system_code","=",systemCode);
        DynamicObject simPayObject = BusinessDataServiceHelper.loadSingle("sim_pay_type", "id,number", new QFilter[]{qFilter});
        if (simPayObject != null) {
            return simPayObject.getString("number");
        } else {
            return "fp_query";
        }
    }

    /**
     * 根据数据库中的查询结果内容，利用JSONObject的格式，来统计所有满足条件的中台的数据信息内容
     * @param resultSet 执行SQL语句后产生的结果集数据内容
     * @param jsonArray 存放转换后的JSONObject格式的数据内容
     * @param systemCode 数据库用户对应的前置系统编码的值
     * @throws Exception 异常错误类
     */
    private void dealFormatBillDataMethod(ResultSet resultSet, JSONArray jsonArray, String systemCode, String blockCode) throws Exception{
        logger.info("dealFormatBillDataMethod，开始做相关的结果集内容转换处理！");
        // Runs once per result row and appends one record to jsonArray.
        JSONObject jsonObject = new JSONObject();
        /** 这里的数据必须包含systemCode字段信息，后续分组和建单都依赖此字段 */
        jsonObject.put("systemCode", systemCode);
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        QFilter qFilter = new QFilter("number", "=",systemCode);
        // The system configuration and organization name are looked up again for every row. A
        // missing configuration throws, which ends the row loop in the caller.
        DynamicObject frontSystemObject = orgMappingService.loadSingle(qFilter);
        if(frontSystemObject == null){
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码：%1$s，无法获取到对应的系统参数配置！","OperaCommonLogicService_0","imc-sim-service",new Object[0]), systemCode));
        }
        jsonObject.put("systemName", frontSystemObject.getString("name"));
        String resort = resultSet.getString("RESORT");
        jsonObject.put("orgCode", resort);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        String orgName = billCenterInvoiceCommonService.getOrgNameMethod(resort,systemCode);
        /** 根据开票组织编码获取到对应的名称内容 */
        jsonObject.put("orgName", orgName);
        String resv_status = resultSet.getString("RESV_STATUS");
        jsonObject.put("billStatus", resv_status);
        String trx_no = resultSet.getString("TRX_NO");
        jsonObject.put("productId", trx_no);

        Date trx_date = resultSet.getDate("TRX_DATE");
        jsonObject.put("billDate", trx_date);

        String trx_code = resultSet.getString("TRX_CODE");
        jsonObject.put("productCode", trx_code);

        String description = resultSet.getString("DESCRIPTION");
        jsonObject.put("productName", description);

        BigDecimal trx_amount = resultSet.getBigDecimal("TRX_AMOUNT");
        // Null amounts become zero, so later BigDecimal sums never receive null from this path.
        if (trx_amount == null) {
            trx_amount = BigDecimal.ZERO;
        }
        jsonObject.put("actualAmount", trx_amount);

        /** GROSS_AMOUNT为含税金额的值 */
        BigDecimal gross_amount = resultSet.getBigDecimal("GROSS_AMOUNT");
        if (gross_amount == null) {
            gross_amount = BigDecimal.ZERO;
        }
        jsonObject.put("invoicableAmount", gross_amount);

        String tc_group = resultSet.getString("TC_GROUP");
        jsonObject.put("tcGroup", tc_group);
        /** 支付类的流水行 */
        if("PAY".equals(tc_group) || "IPA".equals(tc_group)){
            /** 支付状态设置为已支付 */
            jsonObject.put("paymentStatus", "2");
            /** 获取到支付编码的内容 */
            jsonObject.put("paymentMethod", trx_code);
            /** 将对应的商品编码设置为空值内容 */
            jsonObject.put("productCode", null);
            // Payment rows carry no invoicable amount or product code; their value travels in
            // actualAmount.
            jsonObject.put("invoicableAmount", BigDecimal.ZERO);
        }

        String reference = resultSet.getString("REFERENCE");
        jsonObject.put("remark", reference);

        String folio_no = resultSet.getString("FOLIO_NO");
        // A null folio becomes an empty string. Grouping then leaves such rows out, and they form
        // the pool searched by getDisItemListMethod and getDisPayListMethod.
        if(folio_no == null){
            folio_no = "";
        }
        jsonObject.put("folioNo", folio_no);

        /** confirmation_no作为单据编号 */
        String confirmation_no = resultSet.getString("confirmation_no");
        // JDBC matches column labels case-insensitively, so the lowercase label reads the
        // CONFIRMATION_NO column.
        jsonObject.put("billNo", confirmation_no);

        String phone_number = resultSet.getString("PHONE_NUMBER");
        // Any phone beginning with "86" loses those two characters and surrounding spaces; for
        // example "86 12345" becomes "12345".
        if(StringUtils.isNotEmpty(phone_number) && phone_number.startsWith("86")){
            phone_number = phone_number.substring(2).trim();
        }
        jsonObject.put("userPhone", phone_number);

        /** 按会议团查询时读取block_code内容 */
        if(StringUtils.isNotEmpty(blockCode)) {
            // Only the meeting view query selects BLOCK_CODE, so the column is read only when a
            // block code was requested.
            String block_code = resultSet.getString("block_code");
            jsonObject.put("blockCode", block_code);
        }

        jsonObject.put("billCreateTime", new Date());
        jsonObject.put("billType", null);
        jsonObject.put("billEndTime", null);
        jsonObject.put("productType", null);
        // Every record has a quantity of 1, which becomes the item's quantity and its unpushed
        // count.
        jsonObject.put("num", 1);
        jsonObject.put("projectStartTime", null);
        jsonObject.put("projectEndTime", null);
        jsonObject.put("opUser", null);
        jsonObject.put("billJsonData", null);
        jsonObject.put("invoiceStatus", 0);
        jsonObject.put("invoiceAmount", BigDecimal.ZERO);
        jsonObject.put("remainAmount", BigDecimal.ZERO);
        jsonObject.put("userEmail", null);
        jsonObject.put("wxOpenId", null);
        jsonObject.put("beginDate", resultSet.getTimestamp("BEGIN_DATE"));
        jsonObject.put("endDate", resultSet.getTimestamp("END_DATE"));
        jsonArray.add(jsonObject);
    }

    /**
     * Records the five query slots, plus the system code when present, together with success and
     * error counts, as an interface log of type "Opera". Failures are only logged, so logging
     * never interrupts the caller.
     */
    public void dealSaveInterfaceLogMethod(String systemCode,String[] paramArray,String billNoParam,int successNum,int errorNum) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("billNo",paramArray[0]);
            jsonObject.put("phoneNumber",paramArray[1]);
            jsonObject.put("blockCode",paramArray[2]);
            jsonObject.put("startDate", paramArray[3]);
            jsonObject.put("endDate",paramArray[4]);
            if(StringUtils.isNotEmpty(systemCode)) {
                jsonObject.put("systemCode", systemCode);
            }
            String paramContent = jsonObject.toJSONString();

            JSONObject returnObject = new JSONObject();
            returnObject.put("successNum",successNum);
            returnObject.put("errorNum",errorNum);
            String result = returnObject.toJSONString();

            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            billCenterInvoiceLogService.dealSaveInterfaceLogDataByType("Opera","1",billNoParam,paramContent,result);
        }catch (Exception e){
            logger.error("dealSaveInterfaceLogMethod, 保存失败，原因是:{}",e.getMessage());
        }
    }

    /**
     * Returns true only when the sum of all item amounts equals the sum of "PAY" payment rows and
     * both are positive. For example, items 300 against "PAY" 300 pass, while items 300 against
     * "PAY" 0 fail.
     */
    public boolean dealCheckItemPaymentAmountMethod(DynamicObject dynamicObject) {
        BigDecimal totalItemAmount = this.dealCountItemTotalAmountMethod(dynamicObject);
        BigDecimal totalPayAmount = this.dealCountCanOpenPayAmountMethod(dynamicObject);
        logger.info("dealCheckItemPaymentAmountMethod, totalItemAmount:{}, totalPayAmount:{}", totalItemAmount, totalPayAmount);
        if(totalItemAmount.compareTo(BigDecimal.ZERO) > 0 && totalPayAmount.compareTo(BigDecimal.ZERO) > 0
            && totalItemAmount.compareTo(totalPayAmount) == 0){
            return true;
        }
        return false;
    }

    /**
     * 查询获得对应的单号信息内容
     * @param frontSystemObject 前置系统对象信息
     * @param paramArray 查询数据库的参数列表集合
     * @param billNoSet 存储根据查询对应查询返回所有的单号信息（包括错误信息内容）
     */
    public void dealGetOperaBillNoMethod(DynamicObject frontSystemObject, String[] paramArray,Set<String> billNoSet){
        // Queries only confirmation numbers for the date range in slots 3 and 4, adding them to
        // billNoSet, where duplicates collapse. It writes an interface log whether or not the
        // query succeeded.
        String systemCode = frontSystemObject.getString("number");
        String dbUserName = frontSystemObject.getString("db_username");
        String startDate = paramArray[3];
        String endDate = paramArray[4];
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        logger.info("dealGetOperaBillNoMethod, systemCode:{}, startDate:{}, endDate:{}", systemCode, startDate, endDate);
        /** 保存流水日志的统计后内容，用于填充参数值信息 */
        int successNum = 0;
        int failNum = 0;
        try {
            connection = JdbcUtil.getConnection(frontSystemObject);
            String sql = this.dealExecSQLMethod(startDate, endDate, dbUserName, systemCode);
            statement = connection.prepareStatement(sql);
            // With no bill number, phone or block code, the parameters are the two dates. Both
            // dates must be non-empty, or no parameter array is produced for the two placeholders.
            Object [] params = this.dealSetFieldValueMethod(null,null,null,startDate,endDate);
            logger.info("dealGetOperaBillNoMethod, 预编译SQL成功，准备开始查询对应的结果集内容！");
            JdbcUtil.fillStatement(statement, params);
            resultSet = statement.executeQuery();
            while (resultSet.next()){
                String confirmation_no = resultSet.getString("confirmation_no");
                logger.info("dealGetOperaBillNoMethod, confirmation_no:{}", confirmation_no);
                billNoSet.add(confirmation_no);
            }
            successNum = billNoSet.size();
        }catch (Exception e){
            // On failure, the exception message is added to the same set, and failNum counts the
            // whole set, including numbers read before the failure, while successNum stays zero.
            billNoSet.add(e.getMessage());
            failNum = billNoSet.size();
            logger.error("查询Opera订单号数据出现异常:{}",e.getMessage());
        }finally {
            String billNoParam = "定时任务拉取订单号列表数据";
            // The log is written before the connection is closed.
            this.dealSaveInterfaceLogMethod(systemCode,paramArray,billNoParam,successNum,failNum);
            JdbcUtil.close(resultSet, statement, connection);
        }
    }

    /**
     * Uses the same view lookup and user-prefix check as getSQLMethod, but selects only
     * confirmation numbers over a half-open END_DATE range.
     */
    private String dealExecSQLMethod(String startDate, String endDate,String dbUserName,String systemCode){
        logger.info("dealExecSQLMethod, startDate:{}, endDate:{}, dbUserName:{}, systemCode:{}", startDate, endDate, dbUserName, systemCode);
        String tipMsg = ResManager.loadKDString("散客团视图","OperaCommonLogicService_3","imc-sim-service",new Object[0]);
        String table_name = this.getTableNameMethod(tipMsg,systemCode);
        if (StringUtils.isEmpty(table_name) || StringUtils.isEmpty(dbUserName)){
            String errorMsg = ResManager.loadKDString("当前数据库用户或表名不存在！", "OperaCommonLogicService_4","imc-sim-service", new Object[0]);
            throw new KDBizException(new ErrorCode("9999", errorMsg));
        }
        if(table_name.startsWith(dbUserName)){
            String sql = "select t.CONFIRMATION_NO from " + table_name + " t where t.RESV_STATUS='CHECKED OUT' " +
                " AND t.END_DATE >= TO_DATE(?, 'YYYY-MM-DD') AND t.END_DATE < TO_DATE(?, 'YYYY-MM-DD')";
            logger.info("读取Opera订单号数据，当前执行的SQL是:{}",sql);
            return sql;
        }else{
            String errorMsg = String.format(ResManager.loadKDString("当前数据库用户:%1$s，没有权限访问此视图！", "OperaCommonLogicService_5","imc-sim-service", new Object[0]), dbUserName);
            throw new KDBizException(new ErrorCode("9999", errorMsg));
        }
    }

    /**
     * Reads five connection settings from configuration and queries the configured view for salary
     * numbers whose status ID is 0 or 2 and whose update date falls in the range, adding them to
     * userIdList. Any blank setting returns before connecting.
     */
    public void dealLoadDepartEmployeesMethod(List<String> userIdList,String startDate,String endDate) {
        /** 读取离职员工数据库配置的参数信息内容 */
        String driverName = ImcConfigUtil.getValue(CacheKeyEnum.EMPLOYEE_DEPART_DRIVER.getConfigType(),
            CacheKeyEnum.EMPLOYEE_DEPART_DRIVER.getConfigKey());
        String dbAddress = ImcConfigUtil.getValue(CacheKeyEnum.EMPLOYEE_DEPART_LINK.getConfigType(),
            CacheKeyEnum.EMPLOYEE_DEPART_LINK.getConfigKey());
        String userName = ImcConfigUtil.getValue(CacheKeyEnum.EMPLOYEE_DEPART_USER.getConfigType(),
            CacheKeyEnum.EMPLOYEE_DEPART_USER.getConfigKey());
        String userPwd = ImcConfigUtil.getValue(CacheKeyEnum.EMPLOYEE_DEPART_PWD.getConfigType(),
            CacheKeyEnum.EMPLOYEE_DEPART_PWD.getConfigKey());
        String dbViewName = ImcConfigUtil.getValue(CacheKeyEnum.EMPLOYEE_DEPART_VIEW.getConfigType(),
            CacheKeyEnum.EMPLOYEE_DEPART_VIEW.getConfigKey());
        logger.info("dealLoadDepartEmployeesMethod, dbAddress:{}, userName:{}, dbViewName:{}",dbAddress, userName, dbViewName);
        String[] array = new String[]{driverName,dbAddress,userName,userPwd,dbViewName};
        for (String element : array) {
            if (StringUtils.isBlank(element)) {
                logger.error("dealLoadDepartEmployeesMethod，离职员工的数据库相关配置为空！");
                return;
            }
        }
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = JdbcUtil.getConnection(driverName, dbAddress, userName, userPwd);
            String sql = this.dealExecSQLMethod(dbViewName);
            statement = connection.prepareStatement(sql);
            /** 计算更新的时间范围参数 */
            if(StringUtils.isBlank(startDate)){
                // A blank start defaults to one day before now, and a blank end to one day after
                // now, both formatted by DateUtils.format.
                startDate = DateUtils.format(DateUtils.addDay(new Date(),-1));
            }
            if(StringUtils.isBlank(endDate)){
                endDate = DateUtils.format(DateUtils.addDay(new Date(),1));
            }
            // The two status IDs fill the OR placeholders, and the dates fill the half-open
            // update-date range.
            Object [] params = new Object[]{0,2,startDate,endDate};
            JdbcUtil.fillStatement(statement, params);
            logger.info("dealLoadDepartEmployeesMethod, 预编译SQL成功，准备开始查询对应的结果集内容！");
            resultSet = statement.executeQuery();
            while (resultSet.next()){
                String userId = resultSet.getString("ZHR_SAP_SALARYNO");
                userIdList.add(userId);
            }
        } catch (Exception e) {
            // Failures are only logged, so userIdList keeps any IDs added before the error.
            logger.error("查询示例集团离职员工中间表出现异常:{}", e.getMessage());
        } finally {
            JdbcUtil.close(resultSet, statement, connection);
            logger.info("查询执行完成，离职员工列表大小:{}",userIdList.size());
        }
    }

    /**
     * The view name from configuration is concatenated into the text; the two status IDs and the
     * two dates are bound as parameters, in that order.
     */
    private String dealExecSQLMethod(String dbViewName){
        String sql = "select ZHR_SAP_SALARYNO, ZHR_NAME, ZHR_STATUSID, ZHR_STATUS, ZHR_ENTERDATE, ZHR_LEAVEDATE, ZHR_BNAME, ZHR_PERUPDATEDATS "
            + "from " + dbViewName + " where (ZHR_STATUSID=? or ZHR_STATUSID=?) "
            + " AND ZHR_PERUPDATEDATS >= TO_DATE(?, 'YYYY-MM-DD') AND ZHR_PERUPDATEDATS < TO_DATE(?, 'YYYY-MM-DD')";
        logger.info("查询离职员工中间表的SQL语句:{}", sql);
        return sql;
    }

}
