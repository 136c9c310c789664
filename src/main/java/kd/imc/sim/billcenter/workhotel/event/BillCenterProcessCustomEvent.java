/*
 * Handles the hotel workbench processing step: customEvent looks up buyer titles, opens a filtered
 * list of scanned invoices, or runs nextStep. nextStep validates each submitted group, pushes its
 * selected source records into original bills through one conversion rule, and then groups those
 * bills by invoice type and, where needed, device number. Each group is merged and split into
 * invoices, and the originals, invoices and combined relations are cached for
 * BillCenterPreviewCustomEvent.confirmIssue to save. Finally it builds, for each source record,
 * the invoices it produced, and switches the page to the preview tab.
 */
package kd.imc.sim.billcenter.workhotel.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelProcessDTO;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 主要用于处理酒店工作台-单据处理数据
 */
public class BillCenterProcessCustomEvent extends AbstractBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "process/searchTitle":
                JSONObject searchJson = JSONObject.parseObject(param);
                // A null parse result or blank buyer name sends nothing back to the page.
                if (searchJson != null && StringUtils.isNotBlank(searchJson.getString("buyername"))) {
                    Map<String, Object> params = new HashMap<>(4);
                    params.put("company", new OpenInvoiceService().queryCompany(searchJson.getString("buyername")));
                    updateCustomControl(plugin, params, "process/searchTitle");
                }
                break;
            case "process/openTitlePage":
                JSONObject json = JSONObject.parseObject(param);
                String orgStr = getPageCacheVal(plugin, "currentOrg");
                // The cached org must be a numeric id; Long.parseLong fails otherwise. A buyer
                // name "abc" adds a like filter on "%abc%".
                QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgStr));
                if (json != null && StringUtils.isNotBlank(json.getString("buyername"))) {
                    qFilter.and("buyername", "like", '%' + json.getString("buyername") + '%');
                }
                // The raw request is cached under the same key that is passed as the list page's
                // callback id.
                putPageCache(plugin, "process/openTitlePage", param);
                ViewUtil.openListPage(plugin, qFilter, "sim_scan_invoice", "process/openTitlePage");
                break;
            case "process/nextStep":
                nextStep(plugin, param);
                break;
            default:
                break;
        }
    }

    public void nextStep(AbstractFormPlugin plugin, String param) {
        // 解析页面提交的单据
        List<BillCenterHotelProcessDTO> process = JSONArray.parseArray(param, BillCenterHotelProcessDTO.class);
        // A null or empty array stops here with a tip and nothing is pushed.
        if (CollectionUtils.isEmpty(process)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("单据信息不能为空", "BillCenterProcessCustomEvent_0",
                    "imc-sim-service", new Object[0]));
            return;
        }

        // One PushArgs is reused for every group; the "bills" custom parameter and the selected
        // rows are replaced on each pass.
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("sim_isomerism_bill_data");
        args.setTargetEntityNumber("sim_original_bill");

        // 酒店工作台默认的转换规则
        String pushRule = "1859565732606768128";
        args.setRuleId(pushRule);

        // 下推源单
        // 下推前源单的主键
        List<Long> pkList = JSONArray.parseArray(getPageCacheVal(plugin, "pks"), Long.class);
        // 生成关系保存使用的标记
        Map<Object, Set<Object>> billCenter2BillMap = new HashMap<>(pkList.size());
        // 用于处理分组使用，需要分组获取关系
        List<DynamicObject> originalBills = new ArrayList<>(process.size());
        for (BillCenterHotelProcessDTO billCenterHotelProcessDTO : process) {
            try {
                // 校验参数
                checkParams(plugin, billCenterHotelProcessDTO);
            } catch (KDBizException e) {
                plugin.getView().showTipNotification(e.getMessage());
                return;
            }
            args.addCustomParam("bills", JSONObject.toJSONString(billCenterHotelProcessDTO));
            // 根据ID获取当前分组原始的selectedRows
            Set<Long> processIdSet = billCenterHotelProcessDTO.getItems().stream().map(item -> Long.parseLong(item.getSid())).collect(Collectors.toSet());
            List<Long> filterPks = pkList.stream().filter(processIdSet::contains).collect(Collectors.toList());
            List<ListSelectedRow> selectedRows = new ArrayList<>(8);
            filterPks.forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
            args.setSelectedRows(selectedRows);
            ConvertOperationResult pushResult = ConvertServiceHelper.push(args);
            // A failed push throws with the joined per-bill fail messages, or the result message
            // when there are no bill reports.
            if (!pushResult.isSuccess()) {
                List<SourceBillReport> billReports = pushResult.getBillReports();
                throw new KDBizException("push fail:" + (CollectionUtils.isEmpty(billReports) ? pushResult.getMessage()
                        : billReports.stream().map(SourceBillReport::getFailMessage).collect(Collectors.joining(","))));
            }
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sim_original_bill");
            // The pushed originals are only loaded into memory here; they are saved later by
            // confirmIssue through its writebacksave operation.
            List<DynamicObject> pushList = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    targetMainType);
            List<Object> pushIds = pushList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // 生成发票关系保存使用的标记
            for (Long pk : filterPks) {
                Set<Object> set = billCenter2BillMap.computeIfAbsent(pk, k -> new HashSet<>());
                set.addAll(pushIds);
            }
            originalBills.addAll(pushList);
        }

        // 合并处理
        // 按照发票类型分组，非全电发票再按设备编号分组
        Map<String, List<DynamicObject>> billMaps = new HashMap<>();
        for (DynamicObject originalBill : originalBills) {
            String invoiceType = originalBill.getString("invoicetype");
            String mapKey;
            // Fully electronic types group by type alone; other types add the device number after
            // a separator, e.g. type T with jqbh J1 gives "T●◆■J1", so bills on different devices
            // never merge.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                mapKey = invoiceType;
            } else {
                mapKey = invoiceType + "●◆■" + originalBill.getString("jqbh");
            }
            List<DynamicObject> bills = billMaps.computeIfAbsent(mapKey, k -> new ArrayList<>());
            bills.add(originalBill);
            // 分录统一生成新的主键ID
            DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                // Entries get fresh global ids before merging, so the cached bills carry these ids
                // rather than ones set during the push.
                item.set("id", DBServiceHelper.genGlobalLongId());
            }
        }
        List<DynamicObject> invoices = new ArrayList<>(originalBills.size());
        List<BillRelationDTO> mergeRelationList = new ArrayList<>(originalBills.size());
        List<BillRelationDTO> relationList = new ArrayList<>(originalBills.size());
        for (List<DynamicObject> bills : billMaps.values()) {
            // Details are merged but bills are not; the device number is taken from the group's
            // first bill, which is shared by every bill in the group except in fully electronic
            // groups.
            MergeRequestDTO request = new MergeRequestDTO.Builder().bills(bills.toArray(new DynamicObject[]{})).mergeBill(false).mergeBillDetail(true)
                    .setJqbh(bills.get(0).getString("jqbh")).build();
            // 合并
            MergeResponseDTO mergeResponseDTO = new BillMergeHelper().mergeBill(request);
            mergeRelationList.addAll(mergeResponseDTO.getRelations());
            // 拆分
            SplitRequestDTO splitRequest = new SplitRequestDTO();
            for (DynamicObject mergeBill : mergeResponseDTO.getBills()) {
                splitRequest.setBill(mergeBill);
                // Each merged bill is split with the merge's bill number map so split relations
                // can point back to the original bills.
                splitRequest.setBillNoMap(mergeResponseDTO.getBillNoMap());
                SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequest, mergeBill.getString("jqbh"));
                // A merged bill must fit in a single invoice; splitting into two or more aborts
                // the whole step.
                if (splitResponseDTO.getInvoices().size() > 1) {
                    throw new KDBizException(
                            ResManager.loadKDString("发票金额超过设备限制", "BillCenterProcessCustomEvent_7", "imc-sim-service",
                                    new Object[0]));
                }
                invoices.addAll(splitResponseDTO.getInvoices());
                relationList.addAll(splitResponseDTO.getRelations());
            }
        }

        // 缓存发票和原始票据
        DynamicObjectType billDtType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        putPageCache(plugin, "sim_original_bill", DynamicObjectSerializeUtil.serialize(originalBills.toArray(),
                billDtType));
        DynamicObjectType invoiceDtType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
        putPageCache(plugin, "sim_vatinvoice", DynamicObjectSerializeUtil.serialize(invoices.toArray(), invoiceDtType));
        // 合并拆分产生的关系
        List<BillRelationDTO> relations = BillInvoiceRelationHelper.mergeRelation(mergeRelationList, relationList);
        // 保存最终的关系，后面保存关系使用
        putPageCache(plugin, "sim_bill_inv_relation", JSONArray.toJSONString(relations));

        // 发票按主键转换为Map
        Map<Object, Map<String, Object>> invoiceMaps = new HashMap<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            // Each invoice becomes a field map keyed by its primary key for the page payload.
            invoiceMaps.put(invoice.getPkValue(), DynamicObjectUtil.dynamicObjectToMap(invoice, true));
        }
        // 整合发票
        Map<String, List<Map<String, Object>>> treatmentInvoiceList = new HashMap<>(pkList.size());
        Set<Map.Entry<Object, Set<Object>>> entries = billCenter2BillMap.entrySet();
        for (Map.Entry<Object, Set<Object>> entry : entries) {
            Set<Object> originalBillPk = entry.getValue();
            // 原始票据生成的发票
            Set<Long> invoiceIds = relations.stream().filter(relation -> originalBillPk.contains(relation.getsBillId())).map(BillRelationDTO::gettBillId).collect(Collectors.toSet());
            List<Map<String, Object>> invoiceList = new ArrayList<>(invoiceIds.size());
            invoiceIds.forEach(invoiceId -> invoiceList.add(invoiceMaps.get(invoiceId)));
            treatmentInvoiceList.put(entry.getKey().toString(), invoiceList);
        }

        // Index 1 shows the preview stage, paired with the "preview" tab and the per-source
        // invoice lists.
        Map<String, Object> params = new HashMap<>(8);
        params.put("treatmentInvoiceList", treatmentInvoiceList);
        params.put("curIndex", 1);
        updateCustomControl(plugin, params, "setCurrentDisplay");
        Tab tab = plugin.getView().getControl("tabap");
        tab.activeTab("preview");
    }

    /**
     * Rules run in a fixed order and the first failure throws a KDBizException carrying its
     * message, which nextStep shows as a tip.
     */
    private void checkParams(AbstractFormPlugin plugin, BillCenterHotelProcessDTO process) {
        // 各个发票公共字段校验
        if (StringUtils.isBlank(process.getInvoicetype())) {
            throw new KDBizException(ResManager.loadKDString("发票类型不能为空", "BillCenterProcessCustomEvent_1",
                    "imc-sim-service", new Object[0]));
        }
        // Device number is required only for types that are not fully electronic, matching how
        // nextStep groups bills.
        if (!InvoiceUtils.isAllEInvoice(process.getInvoicetype()) && StringUtils.isBlank(process.getJqbh())) {
            throw new KDBizException(ResManager.loadKDString("设备编号不能为空", "BillCenterProcessCustomEvent_2",
                    "imc-sim-service", new Object[0]));
        }
        if (StringUtils.isBlank(process.getBuyername())) {
            throw new KDBizException(ResManager.loadKDString("购方名称不能为空", "BillCenterProcessCustomEvent_3",
                    "imc-sim-service", new Object[0]));
        }
        // 各个发票特殊字段视情况校验
        if (InvoiceUtils.isSpecialInvoice(process.getInvoicetype())) {
            if (StringUtils.isBlank(process.getBuyertaxno())) {
                throw new KDBizException(ResManager.loadKDString("购方税号不能为空", "BillCenterProcessCustomEvent_4",
                        "imc-sim-service", new Object[0]));
            }
            if (StringUtils.isBlank(process.getBuyeraddr())) {
                throw new KDBizException(ResManager.loadKDString("购方地址及电话不能为空", "BillCenterProcessCustomEvent_5",
                        "imc-sim-service", new Object[0]));
            }
            if (StringUtils.isBlank(process.getBuyerbank())) {
                throw new KDBizException(ResManager.loadKDString("购方开户行及账号不能为空", "BillCenterProcessCustomEvent_6", "imc-sim-service", new Object[0]));
            }
        }
        // 校验收票人的联系方式
        if (InvoiceUtils.isEtcInvoice(process.getInvoicetype())) {
            // 获取组织的手机号校验配置
            String checkPhone = MsgAuthSettingCacheHelper
                    .getCacheCheckPhoneByOrgId(Long.parseLong(getPageCacheVal(plugin, "currentOrg")));
            // 默认配置时邮箱或手机号必填
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
                if (StringUtils.isBlank(process.getBuyerphone()) && StringUtils.isBlank(process.getBuyeremail())) {
                    throw new KDBizException(ResManager.loadKDString("请填写购买方邮箱或手机号", "InvoiceCheckService_55",
                            "imc-sim-common", new Object[0]));
                }
                // The mobile check runs only under the default setting, after at least one of
                // phone or email is confirmed present.
                InvoiceCheckService.checkMobile(process.getBuyerphone());
            }
            // The email check runs for these types whatever the phone check setting is.
            InvoiceCheckService.checkBuyerEmail(process.getBuyeremail());
        }
        // Buyer type is checked last, so a missing type is reported only after every other rule
        // passes.
        if (StringUtils.isBlank(process.getBuyerproperty())) {
            throw new KDBizException(ResManager.loadKDString("购方类型不能为空", "BillCenterProcessCustomEvent_8",
                    "imc-sim-service", new Object[0]));
        }
    }
}
