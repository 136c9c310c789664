/*
 * Fills in buyer details on imported bills from the organization's invoice title records, for raw
 * field maps grouped in lists and for BillVo objects, writing into the passed maps and objects in
 * place. Each matchInvTitle entry point first runs a mapping pass: it finds a title by buyer code,
 * name or tax number, replaces the bill's name and tax number, and lets BillMatchHelper choose
 * address, bank, phone and email from the title's items. A completion pass follows when the
 * setting's iscomplete flag is set, filling only blank fields from the title's default item.
 * Personal buyers (property "1") use the title's idcode, with matchBuyerPersonInfo as the
 * name-based fallback.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceBuyerTypeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.AsstactTypeEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.match.BillMatchHelper;

/**
 * 开票抬头匹配服务类
 */
public class InvTitleMatchHelper {

    /**
     * Shared logger for lookup results and for failures; getAsstactInfo also logs each bill it
     * handles as JSON.
     */
    private static final Log LOG = LogFactory.getLog(InvTitleMatchHelper.class);

    /**
     * 匹配开票抬头
     * @param oriBillListMap
     * @param orgId
     */
    public static void matchInvTitle(Map<String, List<Map<String, Object>>> oriBillListMap, Long orgId) {
        // The organization's title setting drives both passes. Without one, neither mapping nor
        // completion runs and the bills are left unchanged.
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(orgId);
        if (invTitleSetting == null) {
            return;
        }
        // The mapping pass runs only when the bill-import mapping switch is on. The completion
        // pass below is checked on its own and can run even when this switch is off.
        if (invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_IMPORT.getCode())) {
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // The cache lasts for this one call and is shared by all lists in the map, so a buyer
            // that repeats across lists costs one lookup.
            Map<String, Object> cacheTitleResult = new HashMap<>(16);
            for (Map.Entry<String, List<Map<String, Object>>> entry : oriBillListMap.entrySet()) {
                List<Map<String, Object>> billList = entry.getValue();
                if (null == billList || billList.isEmpty()) {
                    return;
                }
                for (Map<String, Object> map : billList) {
                    // String.valueOf turns a missing property into the text "null", which
                    // getTitleBuyerType handles like any other non-person value and maps to "1".
                    String buyerProperty = String.valueOf(map.get("buyerproperty"));
                    String buyerName = (String)map.get("buyername");
                    String originalBuyerTaxNo = (String)map.get("buyertaxno");
                    String titleBuyerType = getTitleBuyerType(buyerProperty);
                    // The parts are concatenated without separators. For example, name "A", tax
                    // number null, org 100 and type "2" give the key "Anull1002".
                    String titleCacheKey = buyerName + originalBuyerTaxNo + orgId + titleBuyerType;
                    DynamicObject titleObj = null;
                    // A cached "null" string marks an earlier failed lookup. It is not a
                    // DynamicObject, so titleObj stays null and the database is not queried again
                    // for that key.
                    Object cacheObject = cacheTitleResult.get(titleCacheKey);
                    if (cacheObject != null) {
                        if (cacheObject instanceof DynamicObject) {
                            titleObj = (DynamicObject)cacheObject;
                        }
                    } else {
                        // Passing "" as the buyer code makes getTitleObjByFilter skip the code
                        // lookup and search by name or tax number, then by the linked customer.
                        titleObj = getTitleObjByFilter(buyerName, originalBuyerTaxNo, "", orgId, titleBuyerType);
                        if (titleObj != null) {
                            cacheTitleResult.put(titleCacheKey, titleObj);
                        } else {
                            cacheTitleResult.put(titleCacheKey, "null");
                        }
                    }
                    if (null == titleObj) {
                        // With forcemapping on, the first bill without a title aborts the call
                        // with a MsgException. Bills already changed earlier in the loop keep
                        // their changes.
                        if (invTitleSetting.getBoolean("forcemapping")) {
                            throw new MsgException(ResManager.loadKDString("未找到可映射的开票抬头，请查证后再导入开票申请单",
                                "OriginalBillImportPlugin_308", "imc-sim-formplugin", new Object[] {}));
                        }
                        // Only personal bills that have no tax number get an ID number looked up
                        // by name. matchBuyerPerson can return null, and that null is then stored
                        // in the map.
                        if (StringUtils.equals(buyerProperty, "1") && StringUtils.isEmpty(originalBuyerTaxNo)) {
                            LOG.info("匹配个人信息...");
                            map.put("buyertaxno", matchBuyerPerson(orgId, buyerName));
                        }
                        continue;
                    }
                    // 个人发票有购方名称、购方税号就不赋值了
                    if (StringUtils.equals(buyerProperty, "1") && checkBuyerInfoByPerson(map) || checkBuyerInfo(map)) {
                        continue;
                    }
                    // From here on, the title overrides the bill: name and tax number are
                    // replaced, not merely filled when blank.
                    map.put("buyername", titleObj.getString("name"));

                    String buyerTaxNo = titleObj.getString("taxno");
                    // Personal titles carry the identity number in idcode, and that value goes
                    // into the buyertaxno field.
                    if (StringUtils.equals(buyerProperty, "1")) {
                        buyerTaxNo = titleObj.getString("idcode");
                    }
                    map.put("buyertaxno", buyerTaxNo);

                    DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                    if (!CollectionUtils.isEmpty(items)) {
                        // matchBuyerAddrAndBank works on a DynamicObject. The map is therefore
                        // copied into a new, unsaved sim_original_bill object, and the four chosen
                        // buyer fields are read back into the map.
                        DynamicObject billHead = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                        DynamicObjectUtil.map2DynamicObject(map, billHead);
                        billMatchHelper.matchBuyerAddrAndBank(billHead, items);

                        map.put("buyeraddr", billHead.getString("buyeraddr"));
                        map.put("buyerbank", billHead.getString("buyerbank"));
                        map.put("buyerphone", billHead.getString("buyerphone"));
                        map.put("buyeremail", billHead.getString("buyeremail"));
                    }
                    // If the matched title had no idcode, this falls back to the name-based person
                    // search, as in the no-title case above.
                    if (StringUtils.equals(buyerProperty, "1") && StringUtils.isEmpty(buyerTaxNo)) {
                        LOG.info("匹配个人信息2...");
                        map.put("buyertaxno", matchBuyerPerson(orgId, buyerName));
                    }
                }
            }
        }
        // The completion pass fills gaps from titles. Apart from the tax number, it never replaces
        // a value that is already present.
        boolean isComplete = invTitleSetting.getBoolean("iscomplete");
        if (isComplete) {
            for (Map.Entry<String, List<Map<String, Object>>> entry : oriBillListMap.entrySet()) {
                List<Map<String, Object>> billList = entry.getValue();
                if (null == billList || billList.isEmpty()) {
                    return;
                }
                for (Map<String, Object> map : billList) {
                    String buyerProperty = String.valueOf(map.get("buyerproperty"));
                    // In this map version, personal bills are left out of the completion pass
                    // entirely.
                    if ("1".equals(buyerProperty)) {
                        continue;
                    }
                    String buyerName = (String)map.get("buyername");
                    String buyerTaxpayerId = (String)map.get("buyertaxno");
                    // Limits the search to titles visible to the org whose buyertype comes from
                    // the bill's property. For example, property "2" gives buyertype "3".
                    QFilter orgIdFilter = ImcBaseDataHelper.getInvTitleFilter(orgId).and("buyertype", "=", getTitleBuyerType(buyerProperty));
                    QFilter titleFilter = null;
                    DynamicObject titleObj = null;
                    // When both values are present, an exact name-and-tax match is tried first,
                    // then the tax number alone. A title whose name differs from the bill can
                    // therefore still match on its tax number.
                    if (StringUtils.isNotEmpty(buyerName) && StringUtils.isNotEmpty(buyerTaxpayerId)) {
                        titleFilter = new QFilter("name", "=", buyerName);
                        titleFilter.and("taxno", "=", buyerTaxpayerId);
                        titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                            titleFilter.and(orgIdFilter).toArray());

                        if (titleObj == null) {
                            titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                titleFilter.and(orgIdFilter).toArray());
                        }
                    } else {
                        // In this branch at least one value is empty, so the lookup uses whichever
                        // is non-blank. If neither is non-blank, no query runs and the bill is
                        // left as it is.
                        if (StringUtils.isNotBlank(buyerName)) {
                            titleFilter = new QFilter("name", "=", buyerName);
                        }
                        if (StringUtils.isNotBlank(buyerTaxpayerId)) {
                            titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                        }
                        if (titleFilter != null) {
                            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                titleFilter.and(orgIdFilter).toArray());
                        }
                    }

                    if (titleObj != null) {
                        // The tax number is always taken from the title, while the name is filled
                        // only when it is blank.
                        map.put("buyertaxno", titleObj.getString("taxno"));
                        if (StringUtils.isBlank(map.get("buyername"))) {
                            map.put("buyername", titleObj.getString("name"));
                        }
                        DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                        // If the title has no items, processing of this bill ends after name and
                        // tax number.
                        if (items.isEmpty()) {
                            continue;
                        }
                        DynamicObject defalutItem = null;
                        // The first item flagged isdefault "1" wins. For example, with items
                        // flagged "0", "1", "1" the second item is used; with none flagged, the
                        // first item is used.
                        for (DynamicObject item : items) {
                            if ("1".equals(item.getString("isdefault"))) {
                                defalutItem = item;
                                break;
                            }
                        }
                        if (defalutItem == null) {
                            defalutItem = items.get(0);
                        }
                        // Each of the four fields is filled only when blank, so values from the
                        // import or from the mapping pass are kept.
                        if (StringUtils.isBlank(map.get("buyeraddr"))) {
                            map.put("buyeraddr", defalutItem.getString("itemaddr"));
                        }
                        if (StringUtils.isBlank(map.get("buyerbank"))) {
                            map.put("buyerbank", defalutItem.getString("itemopeningbank"));
                        }
                        if (StringUtils.isBlank(map.get("buyerphone"))) {
                            map.put("buyerphone", defalutItem.getString("itemmobilephone"));
                        }
                        if (StringUtils.isBlank(map.get("buyeremail"))) {
                            map.put("buyeremail", defalutItem.getString("itememail"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns only the ID number from matchBuyerPersonInfo. It is null when the name is blank,
     * when nothing matched, or when the match carries no ID number.
     */
    public static String matchBuyerPerson(long orgId, String buyerName) {
        Map<String, String> matchResult = matchBuyerPersonInfo(orgId, buyerName);
        if (null == matchResult) {
            return null;
        }
        return matchResult.get("idcode");
    }

    /**
     * First searches person-type titles in the org's title scope whose linked customer name equals
     * buyerName, then those whose own name matches. The first record returned wins. If neither
     * search matches, it tries enabled type "4" customers with that name in the org's customer
     * scope, and its idno becomes idcode. The result map holds the name and idcode; null means a
     * blank name or no match.
     */
    public static Map<String, String> matchBuyerPersonInfo(long orgId, String buyerName) {
        HashMap<String, String> matchResult = new HashMap<>();
        matchResult.put("name", buyerName);
        if (StringUtils.isBlank(buyerName)) {
            return null;
        }
        DynamicObject fpyTitle = null;
        String queryFields = "name,idcode";
        QFilter qFilterBase = new QFilter("buyertype", "=", InvoiceBuyerTypeEnum.person.getTypeCode());
        QFilter baseDataFilter = ImcBaseDataHelper.getInvTitleFilter(orgId);
        QFilter custNameFilter = new QFilter("cust.customername", "=", buyerName);

        // Working on copies leaves qFilterBase and baseDataFilter unchanged, so the name-based
        // fallback query can build its filter from them again.
        QFilter copy = qFilterBase.copy();
        QFilter baseFilterCopy = baseDataFilter.copy();
        QFilter filter = baseFilterCopy.and(copy).and(custNameFilter);
        DynamicObject[] fpyTitleColl =
            BusinessDataServiceHelper.load("bdm_invice_title_strate", queryFields, filter.toArray());
        if (fpyTitleColl.length == 0) {
            QFilter qFilter = qFilterBase.copy();
            qFilter.and("name", "=", buyerName);
            qFilter.and(baseDataFilter.copy());
            fpyTitleColl = BusinessDataServiceHelper.load("bdm_invice_title_strate", queryFields, qFilter.toArray());
        }
        if (fpyTitleColl.length > 0) {
            // Only the first of possibly several matching titles is logged and used.
            LOG.info("购方抬头信息：{}", fpyTitleColl[0].getString("idcode"));
            fpyTitle = fpyTitleColl[0];
        }
        if (null != fpyTitle) {
            matchResult.put("name", fpyTitle.getString("name"));
            matchResult.put("idcode", fpyTitle.getString("idcode"));
            return matchResult;
        }
        QFilter platformFilter = new QFilter("type", "=", "4");
        QFilter baseCustomerFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgId);
        platformFilter.and("enable", "=", "1");
        platformFilter.and("name", "=", buyerName);
        platformFilter.and(baseCustomerFilter);
        DynamicObject[] platformColl =
            BusinessDataServiceHelper.load("bd_customer", "idno", platformFilter.toArray());
        // Exactly one customer must match. A name shared by several customers, or by none, yields
        // null.
        if (platformColl != null && platformColl.length == 1) {
            LOG.info("平台基础资料匹配到一个直接更新数据：{}", platformColl[0].getString("idno"));
            matchResult.put("idcode", platformColl[0].getString("idno"));
            return matchResult;
        }
        return null;
    }

    /**
     * Here mapping is switched by the caller's flag rather than by the setting, and the setting is
     * passed in rather than loaded. Each bill is scoped by its own getOrgId(), so one list may mix
     * organizations.
     */
    public static void matchInvTitle(List<BillVo> billVoList, boolean isOpenTitleMapping,
        DynamicObject invTitleSettingDO) {
        // Any exception, including the forcemapping MsgException, is logged and rethrown as a
        // KDBizException whose message embeds the original exception text.
        try{
            if (LOG.isInfoEnabled()) {
                LOG.info("抬头映射 " + isOpenTitleMapping);
            }
            // A missing setting or an empty bill list makes the call a no-op.
            if (invTitleSettingDO == null) {
                return;
            }
            if (CollectionUtils.isEmpty(billVoList)) {
                return;
            }
            if (isOpenTitleMapping) {
                BillMatchHelper billMatchHelper = new BillMatchHelper();
                for (BillVo billVo : billVoList) {

                    String buyerProperty = String.valueOf(billVo.getBuyerProperty());
                    // 个人属性且已存在购方信息，进入下一循环
                    if ("1".equals(buyerProperty) && checkBuyerInfoByPerson(billVo)) {
                        continue;
                    }

                    String buyerName = billVo.getBuyerName();
                    // The bill's buyer code is passed here, so a title whose number equals that
                    // code is preferred over name and tax number matches.
                    DynamicObject titleObj = getTitleObjByFilter(buyerName, billVo.getBuyerTaxpayerId(),
                        billVo.getBuyerCode(), billVo.getOrgId(), getTitleBuyerType(buyerProperty));

                    if (null == titleObj) {
                        // The person ID lookup runs before the forcemapping check. It is attempted
                        // even when the call is about to be rejected, and its result is then
                        // discarded with the exception.
                        setBuyInfoByBill(buyerProperty, buyerName, billVo);
                        if (invTitleSettingDO.getBoolean("forcemapping")) {
                            throw new MsgException(ResManager.loadKDString("未找到可映射的开票抬头，请查证后再导入开票申请单",
                                "OriginalBillImportPlugin_308", "imc-sim-formplugin", new Object[] {}));
                        }
                        continue;
                    }

                    billVo.setBuyerName(titleObj.getString("name"));

                    if (StringUtils.equals(buyerProperty, "1")) {
                        billVo.setBuyerTaxpayerId(titleObj.getString("idcode"));
                    } else {
                        billVo.setBuyerTaxpayerId(titleObj.getString("taxno"));
                    }

                    DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                    if (!CollectionUtils.isEmpty(items)) {
                        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                        // bean2DynamicObject copies the BillVo into a temporary sim_original_bill
                        // so that BillMatchHelper can choose address and bank from the title
                        // items. The four resulting values are then copied back.
                        DynamicObjectUtil.bean2DynamicObject(billVo, bill);
                        billMatchHelper.matchBuyerAddrAndBank(bill, items);

                        billVo.setBuyerAddressAndTel(bill.getString("buyeraddr"));
                        billVo.setBuyerBankAndAccount(bill.getString("buyerbank"));
                        billVo.setBuyerRecipientPhone(bill.getString("buyerphone"));
                        billVo.setBuyerRecipientMail(bill.getString("buyeremail"));
                    }
                    // 个人购方缺少税号时按名称匹配证件号
                    setBuyInfoByBill(buyerProperty, buyerName, billVo);
                }
            }
            // The lookup logic matches the map version, but only personal bills that have both a
            // name and a tax number are skipped. Blank checks below use isEmpty, so a
            // whitespace-only address or bank is kept as it is.
            boolean isComplete = invTitleSettingDO.getBoolean("iscomplete");
            if (isComplete) {
                for (BillVo billVo : billVoList) {
                    String buyerProperty = String.valueOf(billVo.getBuyerProperty());
                    if ("1".equals(buyerProperty) && checkBuyerInfoByPerson(billVo)) {
                        continue;
                    }
                    String buyerName = billVo.getBuyerName();
                    String buyerTaxpayerId = billVo.getBuyerTaxpayerId();
                    // The org filter is rebuilt for every bill because each bill may belong to a
                    // different organization.
                    QFilter orgIdFilter = ImcBaseDataHelper.getInvTitleFilter(billVo.getOrgId()).and("buyertype","=",getTitleBuyerType(buyerProperty));
                    QFilter titleFilter = null;
                    DynamicObject titleObj = null;
                    if (StringUtils.isNotEmpty(buyerName) && StringUtils.isNotEmpty(buyerTaxpayerId)) {
                        titleFilter = new QFilter("name", "=", buyerName);
                        titleFilter.and("taxno", "=", buyerTaxpayerId);
                        titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                            titleFilter.and(orgIdFilter).toArray());

                        if (titleObj == null) {
                            titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                titleFilter.and(orgIdFilter).toArray());
                        }
                    } else {
                        if (StringUtils.isNotBlank(buyerName)) {
                            titleFilter = new QFilter("name", "=", buyerName);
                        }
                        if (StringUtils.isNotBlank(buyerTaxpayerId)) {
                            titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                        }
                        if (titleFilter != null) {
                            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                titleFilter.and(orgIdFilter).toArray());
                        }
                    }

                    if (titleObj != null) {

                        // The tax number from the title replaces the bill's value, including a
                        // personal ID number set by the mapping pass.
                        billVo.setBuyerTaxpayerId(titleObj.getString("taxno"));

                        if (StringUtils.isBlank(billVo.getBuyerName())) {
                            billVo.setBuyerName(titleObj.getString("name"));
                        }

                        DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                        if (items.isEmpty()) {
                            continue;
                        }
                        DynamicObject defalutItem = null;
                        for (DynamicObject item : items) {
                            if ("1".equals(item.getString("isdefault"))) {
                                defalutItem = item;
                                break;
                            }
                        }

                        // If no item is flagged as default, the first item stands in, as in the
                        // map version.
                        if (defalutItem == null) {
                            defalutItem = items.get(0);
                        }

                        if (StringUtils.isEmpty(billVo.getBuyerAddressAndTel())) {
                            billVo.setBuyerAddressAndTel(defalutItem.getString("itemaddr"));
                        }
                        if (StringUtils.isEmpty(billVo.getBuyerBankAndAccount())) {
                            billVo.setBuyerBankAndAccount(defalutItem.getString("itemopeningbank"));
                        }
                        if (StringUtils.isEmpty(billVo.getBuyerRecipientPhone())) {
                            billVo.setBuyerRecipientPhone(defalutItem.getString("itemmobilephone"));
                        }
                        if (StringUtils.isEmpty(billVo.getBuyerRecipientMail())) {
                            billVo.setBuyerRecipientMail(defalutItem.getString("itememail"));
                        }
                    }
                }
            }
        }catch (Exception e){
            // Failures are logged at info level before being converted; the original exception is
            // passed only as formatted text.
            LOG.info(String.format("匹配开票抬头失败：%s",e));
            throw new KDBizException(String.format(ResManager.loadKDString("匹配开票抬头失败：%s",
                    "InvTitleMatchHelper_0", "imc-sim-service", new Object[0]), e));
        }

    }

    /**
     * Maps a bill buyer property to a title buyertype code: "1" becomes "2", "2" becomes "3", and
     * any other value, including "null", becomes "1".
     */
    private static String getTitleBuyerType(String billBuyerType) {
        String buyerType = "1";
        if ("1".equals(billBuyerType)) {
            buyerType = "2";
        } else if ("2".equals(billBuyerType)) {
            buyerType = "3";
        }
        return buyerType;
    }

    /**
     * Only a personal bill with an empty tax number is changed. Its tax number becomes the
     * name-based person ID, which may be null.
     */
    private static void setBuyInfoByBill(String buyerProperty, String buyerName, BillVo billVo) {
        if (StringUtils.equals(buyerProperty, "1") && StringUtils.isEmpty(billVo.getBuyerTaxpayerId())) {
            billVo.setBuyerTaxpayerId(matchBuyerPerson(billVo.getOrgId(), buyerName));
        }
    }

    /**
     * Every step is limited to the org's titles of type cusType. The order is: a title whose
     * number equals buyerCode, then a title whose name or tax number matches, then a title whose
     * linked customer name or tax number matches. Name and tax number are joined with OR, so name
     * "A" with tax number "X" also matches a title named "A" that has another tax number.
     */
    private static DynamicObject getTitleObjByFilter(String name, String taxNo, String buyerCode, Long orgId, String cusType) {
        String selFields = PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true);
        QFilter orgIdFilter = ImcBaseDataHelper.getInvTitleFilter(orgId).and("buyertype","=",cusType);
        //通过购方编码进行查询
        if(StringUtils.isNotBlank(buyerCode)){
            QFilter titleBuyerCodeFilter = new QFilter("number","in",buyerCode);
            DynamicObject titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",selFields,titleBuyerCodeFilter.and(orgIdFilter).toArray());
            if(null != titleObj){
                return titleObj;
            }
        }
        // If both name and tax number are blank and the code lookup was skipped or failed, null is
        // returned without running a query.
        if(StringUtils.isBlank(name)&&StringUtils.isBlank(taxNo)){
            return null;
        }
        // The seed condition 1 = -1 never holds, so a record can match only through the name or
        // tax number branches added with or.
        QFilter titleFilter = new QFilter("1","=",-1);
        if(StringUtils.isNotBlank(name)){
            titleFilter.or("name","=",name);
        }
        if(StringUtils.isNotBlank(taxNo)){
            titleFilter.or("taxno","=",taxNo);
        }

        DynamicObject titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",selFields,titleFilter.and(orgIdFilter).toArray());
        // The linked-customer search runs only when no title matched on its own name or tax
        // number.
        if(null == titleObj){
            QFilter cusFilter = new QFilter("1","=",-1);
            if(StringUtils.isNotBlank(name)){
                cusFilter.or("cust.".concat("customername"), "=", name);
            }
            if(StringUtils.isNotBlank(taxNo)){
                cusFilter.or("cust.".concat("customertaxno"), "=", taxNo);
            }
            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",selFields,cusFilter.and(orgIdFilter).toArray());
        }
        return titleObj;
    }

    /**
     * 校验个人票购方名称和购方税号
     * @param bill
     * @return
     *
     */
    public static boolean checkBuyerInfoByPerson(Object bill) {
        // Accepts a Map, a BillVo or a DynamicObject. Any other type, including null, yields
        // false. The result is true only when both the tax number and the name are non-blank.
        if (bill instanceof Map) {
            return StringUtils.isNotBlank(((Map<?, ?>)bill).get("buyertaxno"))
                   && StringUtils.isNotBlank(((Map<?, ?>)bill).get("buyername"));
        }
        if (bill instanceof BillVo) {
            return StringUtils.isNotBlank(((BillVo)bill).getBuyerTaxpayerId())
                   && StringUtils.isNotBlank(((BillVo)bill).getBuyerName());
        }
        if (bill instanceof DynamicObject) {
            return StringUtils.isNotBlank(((DynamicObject)bill).getString("buyertaxno"))
                   && StringUtils.isNotBlank(((DynamicObject)bill).getString("buyername"));
        }
        return false;
    }

    /**
     * 校验是否都有购方信息
     * @param bill
     * @return
     */
    public static boolean checkBuyerInfo(Map<String, Object> bill) {
        // True only when tax number, name, address and bank are all non-blank. Phone and email are
        // not checked.
        return (StringUtils.isNotBlank(bill.get("buyertaxno")) && StringUtils.isNotBlank(bill.get("buyername"))
                && StringUtils.isNotBlank(bill.get("buyeraddr")))
               && (StringUtils.isNotBlank(bill.get("buyerbank")));
    }

    /**
     * 校验是否开启抬头映射
     * @param org
     * @return
     */
    public static boolean checkOpenTitleMapping(Long org) {
        // Reads the same bill-import switch that the map-based matchInvTitle checks. Returns false
        // when the org has no setting.
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(org);
        return invTitleSetting != null && invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_IMPORT.getCode());
    }

    /**
     * 业务对象维度获取客户信息
     * @param bills
     * @param isOpenTitleMapping
     */
    public static void setAsstactInfo(List<BillVo> bills, boolean isOpenTitleMapping) {
        // Does nothing unless mapping is on. Bills missing either the related object type or its
        // number are skipped.
        if (!isOpenTitleMapping) {
            LOG.info("InvTitleMatchHelper setAsstactInfo isOpenTitleMapping is false");
            return;
        }
        for (BillVo bill : bills) {
            String asstactType = bill.getAsstactType();
            String asstact = bill.getAsstact();
            if (StringUtils.isBlank(asstactType) || StringUtils.isBlank(asstact)) {
                continue;
            }
            // 数据源中查客户信息
            getAsstactInfo(bill);
        }
    }

    /**
     * 业务对象维度获取客户信息
     * @param bill
     */
    private static void getAsstactInfo(BillVo bill) {
        // An unknown type code yields null and ends the method. Only the customer and supplier
        // types trigger a lookup; any other type falls to default and changes nothing.
        AsstactTypeEnum asstact = AsstactTypeEnum.getByCode(bill.getAsstactType());
        LOG.info(String.format("InvTitleMatchHelper getAsstactInfo bill:%s", SerializationUtils.toJsonString(bill)));
        if (null == asstact) {
            return;
        }
        String number = bill.getAsstact();
        // The record is looked up by number among enabled entries in the org's base data scope for
        // the chosen entity.
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and("enable", "=", "1");
        Long orgId = bill.getOrgId();
        DynamicObject dynamicObject = null;
        switch (asstact) {
            // 客户
            case CUSTOMERS:
                QFilter customer = BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgId);
                dynamicObject =
                    BusinessDataServiceHelper.loadSingle("bd_customer", "name", qFilter.and(customer).toArray());
                break;
            case SUPPLIER:
                QFilter customer2 = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId);
                dynamicObject =
                    BusinessDataServiceHelper.loadSingle("bd_supplier", "name", qFilter.and(customer2).toArray());
                break;
            default:
                break;
        }
        // The found name is used only when the bill has no buyer name, so an existing name is
        // never replaced.
        if (dynamicObject != null && StringUtils.isBlank(bill.getBuyerName())) {
            bill.setBuyerName(dynamicObject.getString("name"));
        }

    }

}
