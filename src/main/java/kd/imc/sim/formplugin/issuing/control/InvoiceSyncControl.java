/*
 * Synchronises invoices that a tax device has issued into the local `sim_vatinvoice` records.
 * `codeSync` resolves the device for one invoice code and number. It then queries the server or
 * component interface that matches the device type. The response goes to a parser for that source,
 * which either merges it into an existing record (`invoiceExist`, `invoiceExistBw`) or builds a
 * new one (`transObj`, `transBwObj`). After saving, `afterSaveInvoice` or `afterCommonBatchSync`
 * start background tasks: new invoices are pushed onward, and existing ones are written back to
 * their source bills. `transRpaObj` builds records from a typed RPA response with the same field
 * layout, and the `*Num` and `trans*` helpers do the arithmetic and code mapping these builders
 * share.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MD5;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceItemDTO;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BwServerInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.InvalidInvoiceWriteBackHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.DeviceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members and constants, so it keeps no state between calls; everything shared
 * flows through the passed `DynamicObject` or the current `RequestContext`.
 */
public class InvoiceSyncControl {

    /**
     * Public cache-key names for sync progress and sync message, exposed as constants for other
     * classes to use.
     */
    public static final String PAGE_CACHE_SYNC_PROGRESS = "pageCacheSyncProgress";
    public static final String PAGE_CACHE_SYNC_MSG = "pageCacheSyncMsg";
    private static final Log LOGGER = LogFactory.getLog(InvoiceSyncControl.class);

    /**
     * Returns a user-facing message string in every branch rather than throwing for expected
     * failures. The outcome depends on the equipment type found for the device number, seller tax
     * number and terminal. Exceptions from the parsers, such as an unknown invoice type or status,
     * still propagate to the caller.
     */
    public static String codeSync(String devno, String terminalNo, String invoicecode, String invoiceno, String invoicetype, long orgId) {
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        DynamicObject equipment = EquipmentUtil.getCommonEquipment(devno, saleInfo.getSaleTaxNo(), terminalNo);
        // A lookup miss falls through to the "device number does not exist" message at the end.
        if (equipment != null) {
            String equipmentType = equipment.getString("equipmenttype");
            if ("8".equals(equipmentType)) {
                // `setRequestParam` passes the type through `transType`, which throws
                // `MsgException` for "-1". This check returns a readable message before that can
                // happen.
                if ("-1".equals(invoicetype)) {
                    return ResManager.loadKDString("百望服务器设备必须选择具体的发票类型", "InvoiceSyncControl_0", "imc-sim-service", new Object[0]);
                }
                JSONObject invoiceJson = setRequestParam(devno, terminalNo, invoicecode, invoiceno, invoicetype, saleInfo);
                MsgResponse msgResponse = BwServerInvoiceHelper.getInvoice(invoiceJson);
                // Only a non-null response with the success error code is parsed; both the null
                // case and the error case are logged first.
                if (msgResponse != null && ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                    JSONArray invoiceArr = JSONObject.parseArray(msgResponse.getRespData());
                    // `respData` is parsed as an array because the server may return several
                    // matching invoices, and each is merged or created in turn.
                    return InvoiceSyncControl.bwSingleResponse(invoicetype, invoiceArr, orgId);
                }
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("发票同步失败, 返回描述:[%s]", msgResponse == null ? "请求失败" : msgResponse.getErrorMsg()));
                }
                if (msgResponse == null) {
                    return ResManager.loadKDString("发票同步失败:请求失败", "InvoiceSyncControl_1", "imc-sim-service", new Object[0]);
                }
                return String.format(ResManager.loadKDString("发票同步失败:%1$s", "InvoiceSyncControl_2", "imc-sim-service", new Object[0]), msgResponse.getErrorMsg());
            } else if (EquipmentType.isLyServer(equipmentType)) {
                // Same guard as the other server branch, for the same reason: `transType` cannot
                // map "-1".
                if ("-1".equals(invoicetype)) {
                    return ResManager.loadKDString("联云托管设备必须选择具体的发票类型", "InvoiceSyncControl_3", "imc-sim-service", new Object[0]);
                }
                JSONObject invoiceJson = setRequestParam(devno, terminalNo, invoicecode, invoiceno, invoicetype, saleInfo);
                MsgResponse msgResponse = LyServerInvoiceHelper.getInvoice(invoiceJson);
                // Unlike the branch above, this path returns at once without logging the failure.
                if (msgResponse == null) {
                    return ResManager.loadKDString("发票同步失败:请求失败", "InvoiceSyncControl_1", "imc-sim-service", new Object[0]);
                }
                if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                    return String.format(ResManager.loadKDString("发票同步失败:%1$s", "InvoiceSyncControl_2", "imc-sim-service", new Object[0]), msgResponse.getErrorMsg());
                }
                //根据查询当前的发票进行解析返回数据，并保存到单据中对应的地方
                JSONArray invoiceArr = JSONObject.parseArray(msgResponse.getRespData());
                // Parsing and saving for this device family happen in
                // `InvoiceSyncResponseControl`, not in this class.
                return InvoiceSyncResponseControl.singleResponse(invoiceArr, orgId);
            } else if (EquipmentHelper.isComponentDevice(equipmentType)) {
                //组件设备
                JSONObject jsonObject = new JSONObject();
                // The component request passes the raw `invoicetype` in `kpzl`, without
                // `transType`. A null `terminalNo` is sent as an empty string rather than omitted.
                jsonObject.put("czlx", "5");
                jsonObject.put("hxbzdh", StringUtils.isEmpty(terminalNo) ? "" : terminalNo);
                JSONObject dataObject = new JSONObject();
                dataObject.put("kpzl", invoicetype);
                dataObject.put("fpdm", invoicecode);
                dataObject.put("fphm", invoiceno);
                jsonObject.put("sjd", dataObject);
                // The URL is resolved per device number, and the JSON reply goes to the local
                // `singleResponse` overload for parsing.
                JSONObject responseJson = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(devno), JSONObject.toJSONString(jsonObject));
                //根据查询当前的发票进行解析返回数据，并保存到单据中对应的地方
                return singleResponse(devno, invoicecode, invoiceno, responseJson, orgId);
            }
            // The device type display name comes from `EquipmentType.EQUIPMENT_MAP`. An unmapped
            // type produces the text "null" in the message.
            return String.format(ResManager.loadKDString("设备类型%1$s设备编号%2$s暂不支持发票同步", "InvoiceSyncControl_4", "imc-sim-service", new Object[0]), EquipmentType.EQUIPMENT_MAP.get(equipmentType), devno);
        }
        return String.format(ResManager.loadKDString("设备编号:%1$s不存在，同步发票失败", "InvoiceSyncControl_5", "imc-sim-service", new Object[0]), devno);
    }

    /**
     * Builds the request body shared by both server branches. The type is mapped through
     * `transType`, so for example "51" is sent as the electronic normal invoice type code. An
     * unmapped type throws `MsgException`.
     */
    private static JSONObject setRequestParam(String devno, String terminalNo, String invoicecode, String invoiceno, String invoicetype, SaleInfo saleInfo) {
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("terminalno", terminalNo);
        invoiceJson.put("invoicetype", transType(invoicetype));
        invoiceJson.put("invoicecode", invoicecode);
        invoiceJson.put("invoiceno", invoiceno);
        invoiceJson.put("salertaxno", saleInfo.getSaleTaxNo());
        invoiceJson.put("jqbh", devno);
        return invoiceJson;
    }

    /**
     * Merges a server result array into local records, one entry at a time, and saves each entry
     * before moving to the next. A null array or null entries count as success. An exception on a
     * later entry, for example an unknown `fpzt` or invoice type, leaves the earlier entries
     * already saved.
     */
    public static String bwSingleResponse(String invoiceType, JSONArray invoiceArr, long orgId) {
        if (null == invoiceArr) {
            return ResManager.loadKDString("发票同步成功", "InvoiceSyncControl_6", "imc-sim-service", new Object[0]);
        }
        for (int i = 0; i < invoiceArr.size(); i++) {
            JSONObject resultObj = invoiceArr.getJSONObject(i);
            if (null == resultObj) {
                continue;
            }
            // The first match uses the code and number from the response entry itself, not from
            // the original request.
            QFilter filter = new QFilter("invoicecode", "=", resultObj.getString("fpdm"));
            filter.and("invoiceno", "=", resultObj.getString("fphm"));
            DynamicObject Vatobj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                    filter.toArray());
            boolean invoiceExist = false;
            if (null != Vatobj) {
                invoiceExist = true;
            } else {
                // The fallback match compares the response's `ddh` with `thirdserialno`. The
                // component path in `singleResponse` compares it with `orderno` instead.
                if (!StringUtils.isEmpty(resultObj.getString("ddh"))) {
                    QFilter filter2 = new QFilter("thirdserialno", "=", resultObj.getString("ddh"));
                    Vatobj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter2.toArray());
                    if (null != Vatobj) {
                        invoiceExist = true;
                    }
                }
            }
            if (invoiceExist) {
                invoiceExistBw(resultObj, Vatobj);
            } else {
                // New records take the invoice type from the caller's request, because
                // `transBwObj` does not read a type from the entry.
                Vatobj = transBwObj(invoiceType, resultObj);
                // New bill number format: "300_" + batch number + "_0001".
                Vatobj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
                Vatobj.set("issuesource", DeviceUtil.getDevType(resultObj.getString("jqbh")));
                Vatobj.set("jqbh", resultObj.getString("jqbh"));
                Vatobj.set("orgid", orgId);
                Vatobj.set("ofdstatus", "0");
                IssueInvoiceService.updateDiscountInfo(Vatobj);
            }
            // Set after both branches so that merged and new records alike end with the OK issue
            // status before the base invoice type is derived and the record is saved.
            Vatobj.set("issuestatus", IssueStatusEnum.ok.getCode());
            IssueInvoiceService.updateBaseInvoiceType(Vatobj);
            ImcSaveServiceHelper.save(Vatobj);
            // Must follow the save, because the background tasks read the persisted invoice.
            afterSaveInvoice(invoiceExist, Vatobj);
        }
        return ResManager.loadKDString("发票同步成功", "InvoiceSyncControl_6", "imc-sim-service", new Object[0]);
    }

    /**
     * Handles one component reply. Any `errcode` other than the success code returns a failure
     * message that includes `description`, and nothing is saved. A null `responseJson` throws
     * before the check.
     */
    public static String singleResponse(String devno, String invoicecode, String invoiceno, JSONObject responseJson, long orgId) {
        String errCode = responseJson.getString("errcode");
        String description = responseJson.getString("description");
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(("单张发票同步响应状态：" + errCode + "," + description));
        }
        // 表示操作成功
        if ("7011".equals(errCode)) {
            // A success reply without an `sjd` body is still reported as success, with nothing
            // saved.
            JSONObject resultObj = responseJson.getJSONObject("sjd");
            if (null == resultObj) {
                return ResManager.loadKDString("发票同步成功", "InvoiceSyncControl_6", "imc-sim-service", new Object[0]);
            }
            boolean invoiceExist = false;
            // Looks up by the code and number from the request, not from the reply body.
            QFilter filter = new QFilter("invoicecode", "=", invoicecode);
            filter.and("invoiceno", "=", invoiceno);
            DynamicObject Vatobj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                filter.toArray());
            if (null == Vatobj) {
                LOGGER.info("发票税盘同步，单张同步，" + resultObj.getString("ddh"));
                if (!StringUtils.isEmpty(resultObj.getString("ddh"))) {
                    // The fallback match is by `orderno` equal to `ddh`. A blank `ddh` skips it,
                    // and the invoice is then created new.
                    QFilter filter2 = new QFilter("orderno", "=", resultObj.getString("ddh"));
                    Vatobj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                        filter2.toArray());
                    if (null != Vatobj) {
                        invoiceExist = true;
                    }
                }
            } else {
                invoiceExist = true;
            }
            if (invoiceExist) {
                invoiceExist(resultObj, Vatobj);
            } else {
                // `transObj` throws `MsgException` when the reply has no items and is not flagged
                // void (`zfbz` "1"), so nothing is saved in that case.
                Vatobj = transObj(resultObj);
                Vatobj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
                Vatobj.set("issuesource", DeviceUtil.getDevType(devno));
                Vatobj.set("jqbh", devno);
                Vatobj.set("orgid", orgId);
                Vatobj.set("ofdstatus", "0");
                IssueInvoiceService.updateDiscountInfo(Vatobj);
            }
            // Runs on both merged and new records, before the save, so a red invoice lacking its
            // original code can pick it up from the remark.
            updateOriginInvoiceCodeByRemark(Vatobj);
            // Both merged and new records end with the OK issue status, then the base invoice type
            // is derived from the final field values, then the record is saved.
            Vatobj.set("issuestatus", IssueStatusEnum.ok.getCode());
            IssueInvoiceService.updateBaseInvoiceType(Vatobj);
            ImcSaveServiceHelper.save(Vatobj);
            DynamicObject finalVatobj = Vatobj;
            // The flag decides between pushing the invoice as new or writing it back as existing.
            afterSaveInvoice(invoiceExist, finalVatobj);
            return ResManager.loadKDString("发票同步成功", "InvoiceSyncControl_6", "imc-sim-service", new Object[0]);
        }
        // The template has no separator, so the `description` text is appended directly to the
        // failure prefix.
        return String.format(ResManager.loadKDString("发票同步失败%1$s", "InvoiceSyncControl_7", "imc-sim-service", new Object[0]), description);
    }

    /**
     * 已下载数据，进行异步开票成功后关联操作
     *
     * @param invoiceExist 发票是否在发票池里存在
     * @param finalVatobj  发票DO
     */
    public static void afterSaveInvoice(boolean invoiceExist, DynamicObject finalVatobj) {
        // Runs after the invoice is saved and returns at once, because all follow-up work runs on
        // pool threads. Failures in those tasks do not reach the caller.
        if (!invoiceExist) {
            // 新发票推送到ISMC
            ThreadPools.executeOnceIncludeRequestContext("invoice_query_handleHyperLinkClick",
                    () -> ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(finalVatobj, true));
        } else {
            // 已存在发票回写
            RequestContext requestContext = RequestContext.get();
            // The caller's `RequestContext` is captured before submission and copied into the
            // worker. The three helpers then run, in order: amount write-back, RIM save, callback.
            ThreadPools.executeOnceIncludeRequestContext("exists_invoice_write_back_single", () -> {
                RequestContext.copyAndSet(requestContext);
                // 回写发票金额到原始单据
                IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(finalVatobj);
                IssueInvoiceService.invokeRimSaveInvoice(finalVatobj);
                IssueInvoiceService.syncInvoiceCallback(finalVatobj);
            });
        }
    }

    /**
     * 查询到发票已存在后，处理数据匹配规则
     */
    public static void invoiceExist(JSONObject resultObj, DynamicObject vatobj) {
        //更新当前发票作废状态
        String zfbz = resultObj.getString("zfbz");
        // Any `zfbz` other than "0", including a missing one, marks the record status "6".
        if (!"0".equals(zfbz)) {
            vatobj.set("invoicestatus", "6");
        } else {
            // A valid flag changes the status only when it is blank or "7", so any other status
            // already on the record is kept.
            if (StringUtils.isBlank(vatobj.getString("invoicestatus")) || "7".equals(vatobj.getString("invoicestatus"))) {
                vatobj.set("invoicestatus", "0");
            }
        }
        //单据状态
        if (StringUtils.isBlank(vatobj.getString("billstatus"))) {
            // `billstatus` and `fileurl` are filled only when blank, so values already on the
            // record win over the reply.
            vatobj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));
        }
        //文件地址
        if (StringUtils.isBlank(vatobj.getString("fileurl"))) {
            vatobj.set("fileurl", resultObj.get("ofd_url"));
        }
        //开票类型
        String hjbhsje = resultObj.getString("hjbhsje");
        // The red or blue type follows the sign of `hjbhsje`. For example, "-100.00" gives red and
        // "0" gives blue. A blank value leaves the existing type unchanged, and a non-numeric
        // value throws `NumberFormatException`.
        if (StringUtils.isNotBlank(hjbhsje)) {
            BigDecimal bhsje = new BigDecimal(hjbhsje);
            if (bhsje.compareTo(BigDecimal.ZERO) < 0) {
                vatobj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
            } else {
                vatobj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            }
        }
        // The following fields are overwritten unconditionally, so a missing reply field clears
        // the stored value, including `remark`.
        vatobj.set("invoicecode", resultObj.get("fpdm"));
        vatobj.set("invoiceno", resultObj.get("fphm"));
        vatobj.set("issuetime", DateUtils.stringToDate(resultObj.getString("kprq"), "yyyy-MM-dd HH:mm:ss"));
        vatobj.set("buyeraddr", resultObj.get("ghf_dzdh"));
        vatobj.set("buyerbank", resultObj.get("ghf_yhzh"));
        vatobj.set("remark", resultObj.get("bz"));
        // The organisation is filled from the current request only when the record has none.
        if (vatobj.get("orgid") == null) {
            LOGGER.info(String.format("发票税盘同步，更新组织：%d", RequestContext.get().getOrgId()));
            vatobj.set("orgid", RequestContext.get().getOrgId());
        }
        // `skm` is taken from the reply's `secret` field in this format.
        vatobj.set("skm", resultObj.get("secret"));
        vatobj.set("checkcode", resultObj.get("jym"));
        LOGGER.info(String.format("发票税盘同步，密码区：%s", resultObj.get("secret")));
        // Clears the stored `result` on every merge.
        vatobj.set("result", "");
    }


    /**
     * @description 查询到百望发票已存在后，处理数据匹配规则
     */
    public static void invoiceExistBw(JSONObject resultObj, DynamicObject vatobj) {
        // `castInvoiceStatus` throws `KDBizException` for any `fpzt` outside "00"–"04", including
        // null. That aborts the merge and the rest of the batch in `bwSingleResponse`.
        String fpzt = resultObj.getString("fpzt");
        String invoiceStatus = castInvoiceStatus(fpzt);

        //更新当前发票作废状态
        vatobj.set("invoicestatus", invoiceStatus);
        //开票类型
        String hjje = resultObj.getString("hjje");
        // Same sign rule as the component merge, but read from `hjje`. For example, "-50" gives
        // red.
        if (StringUtils.isNotBlank(hjje)) {
            BigDecimal bhsje = new BigDecimal(hjje);
            if (bhsje.compareTo(BigDecimal.ZERO) < 0) {
                vatobj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
            } else {
                vatobj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            }
        }
        // These fields are overwritten unconditionally from the server field names. The buyer
        // address and bank come from `ghdwdzdh` and `ghdwyhzh`.
        vatobj.set("invoicecode", resultObj.get("fpdm"));
        vatobj.set("invoiceno", resultObj.get("fphm"));
        vatobj.set("issuetime", DateUtils.stringToDate(resultObj.getString("kprq"), "yyyy-MM-dd HH:mm:ss"));
        vatobj.set("buyeraddr", resultObj.get("ghdwdzdh"));
        vatobj.set("buyerbank", resultObj.get("ghdwyhzh"));
        vatobj.set("remark", resultObj.get("bz"));
        // The organisation is filled from the current request only when the record has none.
        if (vatobj.get("orgid") == null) {
            LOGGER.info(String.format("发票税盘同步，更新组织：%d", RequestContext.get().getOrgId()));
            vatobj.set("orgid", RequestContext.get().getOrgId());
        }
        vatobj.set("skm", resultObj.get("skm"));
        vatobj.set("checkcode", resultObj.get("jym"));
        LOGGER.info(String.format("发票税盘同步，密码区：%s", resultObj.get("skm")));
        vatobj.set("result", "");
        // Gives a bill number to merged records that lack one, using the same format as new
        // records.
        if (StringUtils.isBlank(vatobj.getString("billno"))) {
            vatobj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
        }
    }


    /**
     * @description 百望发票状态转换为发票状态：00、01 正常，02、03、04 作废
     */
    private static String castInvoiceStatus(String fpzt) {
        String invoiceStatus;
        // For example, "01" gives "0" and "03" gives "6". "02", "03" and "04" all give "6".
        if ("00".equals(fpzt) || "01".equals(fpzt)) {
            invoiceStatus = "0";
        } else if ("02".equals(fpzt) || "03".equals(fpzt) || "04".equals(fpzt)) {
            invoiceStatus = "6";
        } else {
            // Throwing here stops the caller, so an unlisted server status is never stored.
            throw new KDBizException(ResManager.loadKDString("未知发票状态，无法转换", "InvoiceSyncControl_8", "imc-sim-service", new Object[0]));
        }
        return invoiceStatus;
    }


    /**
     * 组件响应的发票数据转为发票对象
     */
    public static DynamicObject transObj(JSONObject resultObj) {
        // Builds an unsaved record and its item rows from a component reply. The caller adds the
        // bill number, device, organisation and OFD status.
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");

        invoiceObj.set("buyertype", "2");
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("invoicecode", resultObj.get("fpdm"));
        invoiceObj.set("invoiceno", resultObj.get("fphm"));
        invoiceObj.set("invoicetype", transType(resultObj.getString("kpzl")));
        invoiceObj.set("originalinvoicecode", resultObj.get("yfpdm"));
        invoiceObj.set("originalinvoiceno", resultObj.get("yfphm"));
        invoiceObj.set("issuetime", DateUtils.handleDate(resultObj.getString("kprq")));
        invoiceObj.set("invoiceamount", resultObj.get("hjbhsje"));
        invoiceObj.set("totaltax", resultObj.get("kphjse"));
        // `totalamount` = `hjbhsje` + `kphjse`, with missing values counted as zero. For example,
        // "100.00" + "13.00" = 113.00.
        invoiceObj.set("totalamount", addNum(resultObj.getString("hjbhsje"), resultObj.getString("kphjse")));
        // Seeds the remaining red amounts from the totals; `setBlueInvoiceRemainRedAmount` runs on
        // the record at the end.
        invoiceObj.set("remainredamount", resultObj.getString("hjbhsje"));
        invoiceObj.set("canredtaxamount", resultObj.getString("kphjse"));
        invoiceObj.set("salername", resultObj.get("xhf_mc"));
        invoiceObj.set("salertaxno", resultObj.get("xhf_nsrsbh"));
        invoiceObj.set("saleraddr", resultObj.get("xhf_dzdh"));
        invoiceObj.set("salerbank", resultObj.get("xhf_yhzh"));
        invoiceObj.set("buyername", resultObj.get("ghf_mc"));
        invoiceObj.set("buyertaxno", resultObj.get("ghf_nsrsbh"));
        invoiceObj.set("buyeraddr", resultObj.get("ghf_dzdh"));
        invoiceObj.set("buyerbank", resultObj.get("ghf_yhzh"));
        invoiceObj.set("fileurl", resultObj.get("ofd_url"));
        // The string concatenation turns a missing `bz` into the text "null".
        invoiceObj.set("remark", resultObj.get("bz") + "");
        invoiceObj.set("drawer", resultObj.get("kpy"));
        invoiceObj.set("payee", resultObj.get("sky"));
        invoiceObj.set("reviewer", resultObj.get("fhr"));
        invoiceObj.set("createtime", new Date());
        invoiceObj.set("skm", resultObj.get("secret"));
        invoiceObj.set("checkcode", resultObj.get("jym"));
        invoiceObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));
        String zfbz = resultObj.getString("zfbz");
        // Only "0" marks the invoice valid; any other flag, or a missing one, gives "6".
        if ("0".equals(zfbz)) {
            invoiceObj.set("invoicestatus", "0");
        } else {
            invoiceObj.set("invoicestatus", "6");
        }

        // A blank `ddh` gets a random UUID, so every new record has an order number.
        String ddh = StringUtils.isBlank(resultObj.getString("ddh")) ? UUID.randomUUID() : resultObj.getString("ddh");
        invoiceObj.set("orderno", ddh);

        // 蓝字-0，红字-1
        if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            // A negative `invoiceamount` makes the invoice red. A missing `hjbhsje` leaves the
            // amount to the field's default before this comparison.
            invoiceObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        } else {
            invoiceObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        }
        invoiceObj.set("taxedtype", "0");
        invoiceObj.set("hsbz", "0");
        JSONArray itemArray = resultObj.getJSONArray("items");
        // A void invoice (`zfbz` "1") with no items is returned without rows. Any other reply
        // without items throws `MsgException`.
        if (null == itemArray && "1".equals(zfbz)) {
            return invoiceObj;
        } else if (itemArray == null) {
            throw new MsgException(ResManager.loadKDString("发票明细不存在", "InvoiceSyncControl_9", "imc-sim-service", new Object[0]));
        }

        //实际开票的商品行数
        int normalRowCount = 0;
        // `normalRowCount` counts only stored rows, so total lines do not count toward the list
        // threshold.
        for (int i = 0; i < itemArray.size(); i++) {
            JSONObject itemObj = itemArray.getJSONObject(i);
            String goodsName = itemObj.get("xmmc") + "";
            // 若为合计项，跳过不往数据库存
            if (!StringUtils.isEmpty(goodsName) && goodsName.contains("合计")) {
                // A skipped total line still uses up its index, so `seq` can have gaps. For
                // example, a total at index 1 gives rows with `seq` 1 and 3.
                continue;
            }
            // `rowtype` is copied straight from `xmlx` here. `transRpaObj` derives it in
            // `setDiscountType` instead.
            DynamicObject itemDynamic = items.addNew();
            itemDynamic.set("specification", itemObj.get("ggxh"));
            itemDynamic.set("rowtype", itemObj.get("xmlx"));
            normalRowCount++;
            itemDynamic.set("goodsname", itemObj.get("xmmc"));
            itemDynamic.set("unit", itemObj.get("xmdw"));
            itemDynamic.set("taxrate", itemObj.get("sl"));
            itemDynamic.set("amount", itemObj.get("xmje"));
            itemDynamic.set("tax", itemObj.get("se"));
            // The tax-inclusive amount is `xmje` + `se`. For example, "200" + "26" = 226, and the
            // same value feeds the tax-inclusive unit price below.
            BigDecimal hsje = addNum(itemObj.getString("xmje"), itemObj.getString("se"));
            itemDynamic.set("taxamount", hsje);
            itemDynamic.set("unitprice", itemObj.get("xmdj"));
            itemDynamic.set("taxflag", "0");
            String xmsl = itemObj.getString("xmsl");
            //数量为空或为0时，不设置数量和含税单价
            if (!Strings.isNullOrEmpty(xmsl) && !"0".equals(xmsl)) {
                itemDynamic.set("num", xmsl);
                // A quantity of "0.0" passes this check, unlike "0". `calcPriceOrNum` then
                // receives a zero-valued quantity.
                itemDynamic.set("taxunitprice", UnitPriceHelper.calcPriceOrNum(hsje, new BigDecimal(xmsl)));
            }

            // These four reads expect every item to carry a nested `taxcode` object.
            itemDynamic.set("zerotaxmark", itemObj.getJSONObject("taxcode").get("lslbs"));
            itemDynamic.set("goodscode", itemObj.getJSONObject("taxcode").get("ssflbm"));
            itemDynamic.set("taxpremark", itemObj.getJSONObject("taxcode").get("ssyhzc"));
            itemDynamic.set("zzstsgl", itemObj.getJSONObject("taxcode").get("ssyhzcnr"));
            itemDynamic.set("seq", i + 1);
        }

        // 特殊票种转换
        if ("2".equals(resultObj.get("tspz"))) {
            // Any `tspz` other than "2" or "11", including a missing one, maps to "00".
            invoiceObj.set("specialtype", "02");
        } else if ("11".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "11");
        } else {
            invoiceObj.set("specialtype", "00");
        }

        //可开票行数>8 ，清单
        if (normalRowCount > 8) {
            // For example, 9 stored rows give "1", and 8 or fewer give "0".
            invoiceObj.set("inventorymark", "1");
        } else {
            invoiceObj.set("inventorymark", "0");
        }
        //非电子发票且未配置纸票需要PDF时，设置版式文件状态
        if (!InvoiceUtils.isEtcInvoice(invoiceObj.getString("invoicetype")) && !"1".equals(CacheHelper.get("paperNeedPdf"))) {
            // Set only for non-electronic types when the cache key `paperNeedPdf` is not "1".
            // Otherwise the caller's own `ofdstatus` is kept.
            invoiceObj.set("ofdstatus", "3");
        }
        // Runs last, after amounts and issue type are final, so it sees the completed record.
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
        return invoiceObj;
    }

    /**
     * 百望服务器返回的发票数据转为发票对象
     */
    public static DynamicObject transBwObj(String invoiceType, JSONObject resultObj) {
        // Same layout as `transObj`, but reads the server's field names. The invoice type comes
        // from the caller, and the organisation comes from the current request.
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");

        invoiceObj.set("buyertype", "2");
        LOGGER.info("发票百望服务器同步，新增发票，组织：" + RequestContext.get().getOrgId());
        // This random order number is replaced further down by an MD5-derived one.
        invoiceObj.set("orderno", UUID.randomUUID());
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("orgid", RequestContext.get().getOrgId());
        invoiceObj.set("invoicecode", resultObj.get("fpdm"));
        invoiceObj.set("invoiceno", resultObj.get("fphm"));
        // Throws `MsgException` when the requested type has no mapping.
        invoiceObj.set("invoicetype", transType(invoiceType));
        invoiceObj.set("originalinvoicecode", resultObj.get("yfpdm"));
        invoiceObj.set("originalinvoiceno", resultObj.get("yfphm"));
        invoiceObj.set("issuetime", DateUtils.stringToDate(resultObj.getString("kprq"), "yyyy-MM-dd HH:mm:ss"));
        invoiceObj.set("invoiceamount", resultObj.get("hjje"));
        invoiceObj.set("totaltax", resultObj.get("hjse"));
        // `totalamount` = `hjje` + `hjse`, with missing values counted as zero.
        invoiceObj.set("totalamount", addNum(resultObj.getString("hjje"), resultObj.getString("hjse")));
        // `remainredamount` = `hjje` − `ykfsje`. For example, 1000 − 200 = 800.
        invoiceObj.set("remainredamount", subNum(resultObj.getString("hjje"), resultObj.getString("ykfsje")));
        // `canredtaxamount` = `hjse` − `ykfsje` × `zhsl`. For example, 130 − 200 × 0.13 = 104.00.
        invoiceObj.set("canredtaxamount", subNum(resultObj.getString("hjse"), multNum(resultObj.getString("ykfsje"), resultObj.getString("zhsl")).toString()));
        invoiceObj.set("salername", resultObj.get("xhdwmc"));
        invoiceObj.set("salertaxno", resultObj.get("xhdwsbh"));
        invoiceObj.set("saleraddr", resultObj.get("xhdwdzdh"));
        invoiceObj.set("salerbank", resultObj.get("xhdwyhzh"));
        invoiceObj.set("buyername", resultObj.get("ghdwmc"));
        invoiceObj.set("buyertaxno", resultObj.get("ghdwsbh"));
        invoiceObj.set("buyeraddr", resultObj.get("ghdwdzdh"));
        invoiceObj.set("buyerbank", resultObj.get("ghdwyhzh"));
        invoiceObj.set("remark", resultObj.get("bz") + "");
        invoiceObj.set("drawer", resultObj.get("kpr"));
        invoiceObj.set("payee", resultObj.get("skr"));
        invoiceObj.set("reviewer", resultObj.get("fhr"));
        invoiceObj.set("createtime", new Date());
        invoiceObj.set("skm", resultObj.get("skm"));
        invoiceObj.set("checkcode", resultObj.get("jym"));
        invoiceObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));

        String fpzt = resultObj.getString("fpzt");
        Boolean zfFlag = false;
        // The issue type set in this chain is replaced by the amount-sign check below, so only the
        // void flag survives from it. "02", "03" and "04" are the void statuses.
        if ("00".equals(fpzt)) {
            //正数发票
            invoiceObj.set("issuetype", IssueTypeEnum.blue);
        } else if ("01".equals(fpzt)) {
            //负数发票
            invoiceObj.set("issuetype", IssueTypeEnum.red);
        } else if ("02".equals(fpzt)) {
            //作废发票
            zfFlag = true;
        } else if ("03".equals(fpzt)) {
            //正数作废发票
            invoiceObj.set("issuetype", IssueTypeEnum.blue);
            zfFlag = true;
        } else if ("04".equals(fpzt)) {
            //负数作废发票
            invoiceObj.set("issuetype", IssueTypeEnum.red);
            zfFlag = true;
        }
        String zfbz = resultObj.getString("zfbz");
        // The void date and voider are copied whatever the status. The date must match "yyyy-MM-dd
        // HH:mm:ss" to parse.
        invoiceObj.set("invaliddate", DateUtils.stringToDate(resultObj.getString("zfrq"), "yyyy-MM-dd HH:mm:ss"));
        invoiceObj.set("invalider", resultObj.getString("zfr"));
        if (zfFlag) {
            invoiceObj.set("invoicestatus", "6");
        } else {
            invoiceObj.set("invoicestatus", "0");
        }

        // The final order number is characters 8–23 of the MD5 hex of a new UUID, so it is always
        // 16 hex characters.
        invoiceObj.set("orderno", MD5.md5Hex(UUID.next()).substring(8, 24));

        // 蓝字-0，红字-1
        if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            // This sign check decides the stored issue type. For example, an `hjje` of "-300"
            // gives red even when `fpzt` is "00".
            invoiceObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        } else {
            invoiceObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        }
        // The tax method is taken from `zsfs` in this format, where `transObj` fixes it at "0".
        invoiceObj.set("taxedtype", resultObj.getString("zsfs"));
        invoiceObj.set("hsbz", "0");
        JSONArray itemArray = resultObj.getJSONArray("items");
        // A void entry (`zfbz` "1") without items is returned bare. Any other entry without items
        // throws `MsgException`.
        if (null == itemArray && "1".equals(zfbz)) {
            return invoiceObj;
        } else if (itemArray == null) {
            throw new MsgException(ResManager.loadKDString("发票明细不存在", "InvoiceSyncControl_9", "imc-sim-service", new Object[0]));
        }

        int normalRowCount = 0;
        // Unlike `transObj`, no total line is skipped, so every entry becomes a row and counts
        // toward the list threshold.
        for (int i = 0; i < itemArray.size(); i++) {
            JSONObject itemObj = itemArray.getJSONObject(i);
            DynamicObject itemDynamic = items.addNew();
            itemDynamic.set("specification", itemObj.get("ggxh"));
            itemDynamic.set("rowtype", itemObj.get("fphxz"));
            normalRowCount++;
            itemDynamic.set("goodsname", itemObj.get("spmc"));
            itemDynamic.set("unit", itemObj.get("dw"));
            itemDynamic.set("taxrate", itemObj.get("sl"));
            itemDynamic.set("amount", itemObj.get("je"));
            itemDynamic.set("tax", itemObj.get("se"));
            BigDecimal hsje = addNum(itemObj.getString("je"), itemObj.getString("se"));
            itemDynamic.set("taxamount", hsje);
            itemDynamic.set("unitprice", itemObj.get("dj"));
            // `taxflag` comes from each item's `hsbz`, while the invoice header keeps "0".
            itemDynamic.set("taxflag", itemObj.get("hsbz"));
            String xmsl = itemObj.getString("spsl");
            if (!Strings.isNullOrEmpty(xmsl) && !"0".equals(xmsl)) {
                itemDynamic.set("num", xmsl);
                itemDynamic.set("taxunitprice", UnitPriceHelper.calcPriceOrNum(hsje, new BigDecimal(xmsl)));
            }

            itemDynamic.set("zerotaxmark", itemObj.getString("lslbs"));
            itemDynamic.set("goodscode", itemObj.getString("spbm"));
            itemDynamic.set("taxpremark", itemObj.getString("yhzcbs"));
            itemDynamic.set("zzstsgl", itemObj.getString("zzstsgl"));
            // The sequence follows the array position plus one, with no gaps because no row is
            // skipped.
            itemDynamic.set("seq", i + 1);
        }

        // 特殊票种转换
        if ("2".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "02");
        } else if ("11".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "11");
        } else {
            invoiceObj.set("specialtype", "00");
        }

        //可开票行数>8 ，清单
        if (normalRowCount > 8) {
            invoiceObj.set("inventorymark", "1");
        } else {
            invoiceObj.set("inventorymark", "0");
        }
        //非电子发票且未配置纸票需要PDF时，设置版式文件状态
        if (!InvoiceUtils.isEtcInvoice(invoiceObj.getString("invoicetype")) && !"1".equals(CacheHelper.get("paperNeedPdf"))) {
            invoiceObj.set("ofdstatus", "3");
        }
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
        return invoiceObj;
    }

    /**
     * @description rpa获取的发票转为发票对象
     */
    public static DynamicObject transRpaObj(Long orgId, AllEleFullInvoiceResponseDTO requestBody) {

        // Builds an unsaved record from the typed RPA response. The organisation comes from the
        // argument, not from the current request.
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");

        invoiceObj.set("buyertype", "2");
        LOGGER.info("发票百望服务器同步，新增发票，组织：" + RequestContext.get().getOrgId());
        invoiceObj.set("orderno", UUID.randomUUID());
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("orgid", orgId);
        // A null invoice code is stored as an empty string.
        invoiceObj.set("invoicecode", StringUtils.trimToEmpty(requestBody.getInvoiceCode()));
        invoiceObj.set("invoiceno", requestBody.getInvoiceNo());
        invoiceObj.set("alletaxinvoiceno", requestBody.getEtaxInvoiceNo());
        // An empty type is stored as given (null or empty). Any other value is mapped from its
        // base code through `InvoiceType`.
        invoiceObj.set("invoicetype", StringUtils.isEmpty(requestBody.getInvoiceType()) ? requestBody.getInvoiceType() : InvoiceType.getTypeCodeByBase(requestBody.getInvoiceType()));
        invoiceObj.set("issuetime", DateUtils.handleDate(requestBody.getInvoiceDate()));
        // A missing amount defaults to "0", so the sign check below always has a value to compare.
        invoiceObj.set("invoiceamount", StringUtils.isEmpty(requestBody.getInvoiceAmount()) ? "0" : requestBody.getInvoiceAmount());
        invoiceObj.set("totaltax", requestBody.getTotalTaxAmount());
        invoiceObj.set("totalamount", requestBody.getTotalAmount());
        invoiceObj.set("salername", requestBody.getSalerName());
        invoiceObj.set("salertaxno", requestBody.getSalerTaxNo());
        invoiceObj.set("saleraddr", requestBody.getSalerAddressPhone());
        invoiceObj.set("salerbank", requestBody.getSalerAccount());
        invoiceObj.set("buyername", requestBody.getBuyerName());
        invoiceObj.set("buyertaxno", requestBody.getBuyerTaxNo());
        invoiceObj.set("buyeraddr", requestBody.getBuyerAddressPhone());
        invoiceObj.set("buyerbank", requestBody.getBuyerAccount());
        // `String.valueOf` turns a null remark into "null", which passes the length check, so null
        // is stored. A remark longer than 230 characters is dropped entirely.
        if (String.valueOf(requestBody.getRemark()).length() <= 230) {
            invoiceObj.set("remark", requestBody.getRemark());
        }
        invoiceObj.set("drawer", requestBody.getDrawer());
        invoiceObj.set("payee", requestBody.getPayee());
        invoiceObj.set("reviewer", requestBody.getReviewer());
        invoiceObj.set("createtime", new Date());
        invoiceObj.set("skm", requestBody.getPassword());
        invoiceObj.set("checkcode", requestBody.getCheckCode());
        invoiceObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));

        String invoiceStatus = requestBody.getInvoiceStatus();
        // `transInvoiceStatus` throws `NullPointerException` when the status is null.
        invoiceObj.set("invoicestatus", transInvoiceStatus(invoiceStatus));

        //设置订单号
        invoiceObj.set("orderno", MD5.md5Hex(UUID.next()).substring(8, 24));

        // Starts as blue and turns red only when the amount is negative. For example, "-88.00"
        // gives red.
        String issueType = IssueType.BLUE_INVOICE.getTypeCode();
        // 蓝字-0，红字-1
        if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            issueType = IssueType.RED_INVOICE.getTypeCode();
        }
        invoiceObj.set("issuetype", issueType);
        invoiceObj.set("hsbz", "0");
        invoiceObj.set("specialtype", "00");
        List<AllEleFullInvoiceItemDTO> itemArray = requestBody.getItems();
        // With no items, the record gets no list mark, `ofdstatus` "3", and no discount marking.
        // It also skips `setBlueInvoiceRemainRedAmount`.
        if (itemArray == null || itemArray.isEmpty()) {
            invoiceObj.set("inventorymark", "0");
            invoiceObj.set("ofdstatus", "3");
            // 记录明细缺失的发票
            LOGGER.info("RPA获取发票明细不存在：{}", JSON.toJSONString(requestBody));
            return invoiceObj;
        }
        int itemCount = 0;
        // Total lines are skipped as in `transObj`. Here `itemCount` counts the stored rows.
        for (int i = 0; i < itemArray.size(); i++) {
            AllEleFullInvoiceItemDTO itemObj = itemArray.get(i);
            String goodsName = itemObj.getGoodsName();
            // 若为合计项，跳过不往数据库存
            if (!StringUtils.isEmpty(goodsName) && goodsName.contains("合计")) {
                continue;
            }
            DynamicObject itemDynamic = items.addNew();
            itemDynamic.set("goodsname", goodsName);
            itemDynamic.set("unit", itemObj.getUnit());
            if (StringUtils.isNotEmpty(itemObj.getTaxRate())) {
                // 转换税率格式
                String taxRateTemp = new BigDecimal(itemObj.getTaxRate()).stripTrailingZeros().toPlainString();
                // The rate is first normalised as text. For example, "0.130" becomes "0.13", then
                // it is converted for storage.
                itemDynamic.set("taxrate", TaxRateUtil.convertTaxRate(taxRateTemp));
            }
            itemDynamic.set("amount", itemObj.getDetailAmount());
            itemDynamic.set("tax", itemObj.getTaxAmount());

            itemDynamic.set("num", itemObj.getNum());
            BigDecimal hsje = addNum(itemObj.getDetailAmount(), itemObj.getTaxAmount());
            itemDynamic.set("taxamount", hsje);
            itemDynamic.set("unitprice", itemObj.getUnitPrice());
            itemDynamic.set("taxflag", "0");
            itemDynamic.set("goodscode", itemObj.getGoodsCode());
            itemDynamic.set("zerotaxmark", itemObj.getZerotaxrateFlag());
            itemDynamic.set("specification", itemObj.getSpecModel());
            // Unlike the other builders, `seq` here is the zero-based array index.
            itemDynamic.set("seq", i);

            itemCount++;
        }

        //可开票行数>8 ，清单
        if (itemCount > 8) {
            invoiceObj.set("inventorymark", "1");
        } else {
            invoiceObj.set("inventorymark", "0");
        }
        //非电子发票且未配置纸票需要PDF时，设置版式文件状态
        if (!InvoiceUtils.isEtcInvoice(invoiceObj.getString("invoicetype")) && !"1".equals(CacheHelper.get("paperNeedPdf"))) {
            invoiceObj.set("ofdstatus", "3");
        }
        // 设置折扣行标识
        setDiscountType(invoiceObj);

        // Runs after discount marking, on the completed record.
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
        return invoiceObj;
    }


    /**
     * 折扣处理
     */
    private static void setDiscountType(DynamicObject invoiceObj) {
        // Resets every row to `rowtype` "0", then marks discounts, so the result depends only on
        // the amounts and the invoice's issue type.
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        String issueType = invoiceObj.getString("issuetype");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            item.set("rowtype", "0");
            BigDecimal amount = item.getBigDecimal("amount");
            //如果是蓝票，并且金额为负数，则为折扣
            if (StringUtils.equals(issueType, IssueType.BLUE_INVOICE.getTypeCode()) && amount.compareTo(BigDecimal.ZERO) < 0) {
                // On a blue invoice, a negative row becomes "1" and the row before it becomes "2".
                // For example, amounts [100, −10, 50] give ["2", "1", "0"], and [100, −10, −5]
                // give ["2", "2", "1"]. A null amount throws `NullPointerException`.
                item.set("rowtype", "1");
                //如果上一个明细行存在，设置上一个明细行为被折扣行
                int index = i - 1;
                // A negative first row has no predecessor, so only that row is marked.
                if (index >= 0) {
                    DynamicObject preItem = items.get(index);
                    preItem.set("rowtype", "2");
                }
            }
        }
    }

    /**
     * 发票状态转换
     */
    public static String transInvoiceStatus(String invoiceStatus) {
        String result;
        // "2" gives "6", "3" and "8" give "3", "7" gives "2", and any other value gives "0". A
        // switch on a null string throws `NullPointerException`.
        switch (invoiceStatus) {
            case "2":
                result = "6";
                break;
            case "3":
            case "8":
                result = "3";
                break;
            case "7":
                result = "2";
                break;
            default:
                result = "0";
                break;
        }
        return result;
    }


    /**
     * 数字相加
     */
    public static BigDecimal addNum(String num1, String num2) {
        // Null operands count as zero, but an empty or non-numeric string throws
        // `NumberFormatException`. Scale follows `BigDecimal` addition. For example, "1.5" +
        // "2.25" = 3.75.
        if (null == num1) {
            num1 = "0";
        }
        if (null == num2) {
            num2 = "0";
        }

        BigDecimal bignum1 = new BigDecimal(num1);
        BigDecimal bignum2 = new BigDecimal(num2);
        bignum1 = bignum1.add(bignum2);
        return bignum1;
    }

    /**
     * 数字相减
     */
    public static BigDecimal subNum(String num1, String num2) {
        // Same null-as-zero rule. For example, subNum("1000", null) = 1000.
        if (null == num1) {
            num1 = "0";
        }
        if (null == num2) {
            num2 = "0";
        }

        BigDecimal bignum1 = new BigDecimal(num1);
        BigDecimal bignum2 = new BigDecimal(num2);
        bignum1 = bignum1.subtract(bignum2);
        return bignum1;
    }

    /**
     * 数字相乘
     */
    public static BigDecimal multNum(String num1, String num2) {
        // Same null-as-zero rule. The result's scale is the sum of the operands' scales. For
        // example, "200" × "0.13" = 26.00.
        if (null == num1) {
            num1 = "0";
        }
        if (null == num2) {
            num2 = "0";
        }

        BigDecimal bignum1 = new BigDecimal(num1);
        BigDecimal bignum2 = new BigDecimal(num2);
        bignum1 = bignum1.multiply(bignum2);
        return bignum1;
    }


    /**
     * 发票类型转换
     */
    public static String transType(String type) {
        // Maps a device type code to the local type code. An unlisted code throws `MsgException`,
        // and null throws `NullPointerException`.
        switch (type) {
            case "0":
                return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
            case "2":
                return InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
            case "12":
                return InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode();
            case "41":
                return InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode();
            case "51":
                return InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode();
            case "61":
                return InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
            default:
                throw new MsgException(String.format(ResManager.loadKDString("同步发票返回未知的发票类型：%1$s", "InvoiceSyncControl_10", "imc-sim-service", new Object[0]), type));
        }
    }

    /**
     * Returns base codes rather than type codes, and also accepts the two "xdp" codes. Unlisted
     * codes throw `MsgException` as in `transType`.
     */
    public static String transAllEleType(String type) {
        switch (type) {
            case "08xdp":
                return InvoiceType.ALL_E_SPECIAL.getBaseCode();
            case "10xdp":
                return InvoiceType.ALL_E_NORMAL.getBaseCode();
            case "0":
                return InvoiceType.PAPER_SPECIAL_INVOICE.getBaseCode();
            case "2":
                return InvoiceType.PAPER_NOMAL_INVOICE.getBaseCode();
            case "12":
                return InvoiceType.PAPER_VEHICLE_INVOICE.getBaseCode();
            case "41":
                return InvoiceType.PAPER_VOLUME_INVOICE.getBaseCode();
            case "51":
                return InvoiceType.ELECTRICAL_NORMAL_INVOICE.getBaseCode();
            case "61":
                return InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getBaseCode();
            default:
                throw new MsgException(String.format(ResManager.loadKDString("同步发票返回未知的发票类型：%1$s", "InvoiceSyncControl_10", "imc-sim-service", new Object[0]), type));
        }
    }

    /**
     * 根据红字发票备注，更新原始发票信息
     *
     * @param invoiceDO 发票单据
     */
    public static void updateOriginInvoiceCodeByRemark(DynamicObject invoiceDO) {
        // Acts only on red invoices that have a non-empty remark and no original code.
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoiceDO.getString("issuetype"))
                && StringUtils.isEmpty(invoiceDO.getString("originalinvoicecode"))
                && !StringUtils.isEmpty(invoiceDO.getString("remark"))) {
            String remark = invoiceDO.getString("remark");
            LOGGER.info(String.format("updateOriginInvoiceCodeByRemark %s", remark));
            try {
                // The code is the text between the last "对应正数发票代码:" marker (9 characters long) and
                // the first "号码", trimmed. For example, "对应正数发票代码:1234567890号码:12345678" gives
                // "1234567890".
                String originalInvoiceCode = remark.substring(remark.lastIndexOf("对应正数发票代码:") + 9, remark.indexOf("号码")).trim();
                // The number is the 8 characters after the first "号码:". With the example above,
                // that gives "12345678".
                String originalInvoiceNo = remark.substring(remark.indexOf("号码:") + 3, remark.indexOf("号码") + 11);
                // Both parts must be all digits, or neither field is changed.
                if (StringUtils.isNumeric(originalInvoiceCode) && StringUtils.isNumeric(originalInvoiceNo)) {
                    invoiceDO.set("originalinvoicecode", originalInvoiceCode);
                    invoiceDO.set("originalinvoiceno", originalInvoiceNo);
                } else {
                    LOGGER.error("匹配出来不是数字...");
                }
            } catch (Exception e) {
                // A remark without the markers makes the substring call throw. The exception is
                // caught and logged, and the record is left unchanged.
                LOGGER.error("同步红票备注异常", e);
            }
        }
    }

    /**
     * Batch form of `afterSaveInvoice`. It saves the new records and updates the existing ones
     * synchronously first, so the background tasks read persisted data.
     */
    public static void afterCommonBatchSync(List<DynamicObject> newInvoiceList, List<DynamicObject> updateList) {
        // `save` handles new records and `update` handles existing ones.
        ImcSaveServiceHelper.save(newInvoiceList);
        ImcSaveServiceHelper.update(updateList);

        //下载的新发票推送到ISMC
        for (DynamicObject dynamicObject : newInvoiceList) {
            // One background task is submitted per new invoice, so the pushes may run
            // concurrently.
            ThreadPools.executeOnceIncludeRequestContext("invoice_query_handleHyperLinkClick",
                    () -> ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(dynamicObject, true));
        }

        // One background task processes all updated invoices in list order. An exception on one
        // invoice stops the rest of that loop.
        ThreadPools.executeOnceIncludeRequestContext("exists_invoice_write_back", () -> {
            //下载的已存在发票更新
            for (DynamicObject invoice : updateList) {
                // 回写发票金额到原始单据
                IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(invoice);
                IssueInvoiceService.invokeRimSaveInvoice(invoice);
                IssueInvoiceService.syncInvoiceCallback(invoice);

                //已作废的纸质发票，如果作废回写状态为"2"则继续回写作废状态
                if (InvoiceUtils.isPaperInvoice(invoice.getString("invoicetype")) &&
                        "6".equals(invoice.getString("invoicestatus")) &&
                        "2".equals(invoice.getString("abolishwritebackstatus"))) {
                    // After the invalid write-back, the invoice is updated again so that the
                    // write-back's changes are stored.
                    InvalidInvoiceWriteBackHelper.writeBack2OriginBillByInvalid(invoice);
                    ImcSaveServiceHelper.update(invoice);
                }
            }
        });

    }
}
