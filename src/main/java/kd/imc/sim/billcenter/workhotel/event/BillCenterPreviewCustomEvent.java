/*
 * Confirms issuing for the hotel workbench preview step: customEvent routes the page's
 * "preview/issue" call to confirmIssue and opens the seller address page for
 * "preview/change_saler_address". confirmIssue reads the original bills, invoices and bill-invoice
 * relations that BillCenterProcessCustomEvent.nextStep put in the page cache, so that step must
 * run first. Inside one new transaction it saves the originals, overlays the user's edits on the
 * invoices, saves invoices and relations, and writes the relations back to the originals. Only if
 * that whole block succeeds are the invoice ids cached and the invoices sent to the message queue.
 */
package kd.imc.sim.billcenter.workhotel.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper.WorkbenchReverseHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * 酒店工作台-发票预览
 */
public class BillCenterPreviewCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillCenterPreviewCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        // Any event name other than the two cases is ignored without feedback.
        switch (e.getEventName()) {
            case "preview/issue":
                confirmIssue(plugin, e.getEventArgs());
                break;
            case "preview/change_saler_address":
                JSONObject jsonArs = JSONObject.parseObject(e.getEventArgs());
                BillPreviewTabCustomEvent.openSalerAddress(plugin, jsonArs);
                break;
            default:
                break;
        }
    }


    /**
     * Whitelist of invoice header fields taken from the page JSON; only these keys plus the items
     * array reach the cached invoices, so other edited fields are dropped.
     */
    private static final ImmutableSet<String> invoiceContainKey = new ImmutableSet.Builder<String>().add("buyerphone", "buyeremail", "saleraddr", "salerbank")
            .add("remark", "drawer", "payee", "reviewer", "id").build();
    /**
     * Whitelist of entry fields kept from each submitted invoice item; id is included so each
     * edited row still carries its key.
     */
    private static final ImmutableSet<String> itemContainKey = new ImmutableSet.Builder<String>().add("specification", "unit", "id").build();

    /**
     * 确认开票
     */
    public void confirmIssue(AbstractFormPlugin plugin, String param) {
        OperateOption create = OperateOption.create();
        create.setVariableValue("workhotel_save", "true");
        DynamicObject[] invoiceList = null;
        // Saving the originals, the invoices, the relations and the write-back share this one new
        // transaction, so a failure at any step rolls back all of them.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 获取缓存的原始票据并保存
                DynamicObject[] originalBillList = getDynamicObjectFromCache(plugin, "sim_original_bill",
                        "sim_original_bill_item");
                OperationResult saveResult = OperationServiceHelper.executeOperate(
                        "writebacksave", "sim_original_bill", originalBillList, OperateOption.create());
                if (!saveResult.isSuccess()) {
                    throw new KDBizException("save fail：" + OperationConstant.getErrorMsg(saveResult));
                }
                // 更新用户发票的编辑内容
                invoiceList = getDynamicObjectFromCache(plugin, "sim_vatinvoice", "items");
                // param must be a JSON array of invoices, each with an items array, or the inner
                // loop has nothing to read.
                JSONArray invoiceArr = JSONArray.parseArray(param);
                JSONArray newArr = new JSONArray();
                for (int i = 0; i < invoiceArr.size(); i++) {
                    JSONObject invoice = invoiceArr.getJSONObject(i);
                    JSONObject newInvoice = new JSONObject();
                    // Keys missing from the page object are still put, with a null value; e.g.
                    // {"remark":"x","foo":1} becomes remark "x", foo dropped, and the other eight
                    // whitelisted keys null.
                    for (String key : invoiceContainKey) {
                        newInvoice.put(key, invoice.get(key));
                    }
                    JSONArray jsonArray = invoice.getJSONArray("items");
                    JSONArray newItems = new JSONArray();

                    for (int j = 0; j < jsonArray.size(); j++) {
                        JSONObject item = jsonArray.getJSONObject(j);
                        JSONObject newItem = new JSONObject();
                        for (String key : itemContainKey) {
                            newItem.put(key, item.get(key));
                        }
                        newItems.add(newItem);
                    }
                    newInvoice.put("items", newItems);
                    newArr.add(newInvoice);
                }

                // The trimmed array is passed together with the invoices rebuilt from cache, so
                // only whitelisted fields are offered to the helper.
                WorkbenchReverseHelper.overrideJsonArray2Dynamic(newArr, invoiceList, true);

                // 保存发票
                ImcSaveServiceHelper.save(invoiceList);

                // 生成发票关系
                List<BillRelationDTO> billInvRelationList = JSONArray.parseArray(getPageCacheVal(plugin, "sim_bill_inv_relation"), BillRelationDTO.class);
                List<DynamicObject> relationsList = new ArrayList<>(billInvRelationList.size());
                billInvRelationList.forEach(relation -> relationsList.add(DynamicObjectUtil.bean2DynamicObject(relation, BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation"))));
                ImcSaveServiceHelper.save(relationsList);

                // 根据发票关系回写原始票据
                IssueInvoiceControlHelper.setOriginalBillByInvRelation(Arrays.stream(originalBillList).collect(Collectors.toList()), billInvRelationList);

                // Index 2 moves the custom step control to its result stage, matching the "result"
                // tab opened next.
                Map<String, Object> params = new HashMap<>(8);
                params.put("curIndex", 2);
                updateCustomControl(plugin, params, "setCurrentDisplay");
                Tab tab = plugin.getView().getControl("tabap");
                tab.activeTab("result");
            } catch (Exception e) {
                LOGGER.error("酒店工作台确认开票失败" + e.getMessage(), e);
                plugin.getView().showErrorNotification("issue fail" + e.getMessage());
                tx.markRollback();
                // 事务已回滚，不再提交开票
                invoiceList = null;
            }
        }

        // Runs after the transaction block has closed; invoiceList is non-null only when no
        // exception was caught, so a failed confirm never reaches the queue.
        if (invoiceList != null) {
            putPageCache(plugin, "invoiceIds",
                    Arrays.stream(invoiceList).map(invoice -> invoice.getPkValue().toString()).collect(Collectors.joining(",")));
            IssueInvoiceMqHelper.submitInvoice2MQ(invoiceList);
        }
    }

    /**
     * Rebuilds the objects that nextStep serialized under formId by deserializing them with the
     * entity type and cloning each one. The header id and each entry id are copied back from the
     * deserialized object, with entries matched by position, so the returned objects carry the
     * same keys that the cached relations refer to.
     */
    private DynamicObject[] getDynamicObjectFromCache(AbstractFormPlugin plugin, String formId,
                                                      String entryId) {
        DynamicObjectType dtType = EntityMetadataCache.getDataEntityType(formId);
        Object[] deserializeArr = DynamicObjectSerializeUtil.deserialize(getPageCacheVal(plugin, formId), dtType);
        DynamicObject[] newBills = new DynamicObject[deserializeArr.length];
        for (int i = 0; i < deserializeArr.length; i++) {
            DynamicObject oldBill = (DynamicObject) deserializeArr[i];
            DynamicObject newBill = (DynamicObject) new CloneUtils(false, true).clone(oldBill);
            newBill.set("id", oldBill.get("id"));
            DynamicObjectCollection oldItems = oldBill.getDynamicObjectCollection(entryId);
            DynamicObjectCollection newItems = newBill.getDynamicObjectCollection(entryId);
            for (int j = 0; j < newItems.size(); j++) {
                newItems.get(j).set("id", oldItems.get(j).get("id"));
            }
            newBills[i] = newBill;
        }
        return newBills;
    }
}
