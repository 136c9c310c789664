/*
 * Dispatches custom events from the workbench's bill tab to three handlers: opening an original
 * bill for viewing, merging the selected bills, and switching the tax device. The merge and device
 * handlers reply through updateCustomControl on success or updateCustomControlError on failure.
 * Each reply is keyed by the same event name it answers, so the front end can match it. Merging
 * collects in-use conflicts, requires a device for some invoice types, runs BillMergeHelper,
 * stores the merge relations and bill-number map in the page cache, and records the current user
 * against each selected pk in CacheHelper.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

public class BillTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillTabCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        // Event names not listed here fall through to the empty default and are ignored.
        switch (event) {
            case "bill/showOriginalBill":
                openOriginalBill(that, param);
                break;
            case "bill/mergebill":
                mergeBill(that, param);
                break;
            case "bill/changeJqbh":
                changeJqbh(that, param);
                break;
            default:
                ;
        }
    }

    /**
     * The event argument is the device code itself. The org id comes from the page cache under
     * "currentOrg", so a missing or non-numeric value fails in Long.parseLong and ends in the
     * catch below.
     */
    private void changeJqbh(AbstractFormPlugin that, String jqbh) {
        try {
            String orgIdStr = getPageCacheVal(that, "currentOrg");
            DynamicObject devObj = EquipmentUtil.getDevByCode(Long.parseLong(orgIdStr), jqbh);
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(Long.parseLong(orgIdStr)));
            List<String> terminalNos = new ArrayList<>(1);
            // Only devices whose equipmenttype is "8" look up their terminal numbers, using the
            // device code and the org's seller tax number; for every other type the reply carries
            // an empty list.
            if ("8".equals(devObj.getString("equipmenttype"))) {
                DynamicObject[] equipmentArr = EquipmentUtil.getEquipmentListByDevNo(jqbh, saleInfo.getSaleTaxNo());
                terminalNos = Stream.of(equipmentArr).map(e->e.getString("terminalno")).collect(Collectors.toList());
            }
            LimitAmountsDTO limitAmountsDTO = new LimitAmountsDTO(devObj);
            Map<String, Object> map = new HashMap<>(4);
            map.put("jqbh", jqbh);
            map.put("taxequipment", new BillMergeHelper().getItemsMaxTaxDiff(jqbh));
            map.put("limitAmounts", limitAmountsDTO);
            map.put("terminalNos", terminalNos);
            updateCustomControl(that, map, "bill/changeJqbh");
        }catch (Exception e){
            LOGGER.error("切换设备失败", e);
            // The error reply is sent before the exception is shown, so the front end is told the
            // switch failed even if showing the error itself goes wrong.
            updateCustomControlError(that, null, "bill/changeJqbh");
            handleExcepiton(that, e);
        }

    }

    /**
     * The argument is JSON with "pks" (selected bill ids), "deviceNo", and the flags "mergeBill"
     * and "mergeBillDetail".
     */
    private void mergeBill(AbstractFormPlugin that, String param) {
        try {
            JSONObject json = JSONObject.parseObject(param);
            List<String> pks = json.getJSONArray("pks").toJavaList(String.class);
            // With nothing selected, the front end first gets an error reply, then the user is
            // offered to leave the workbench.
            if (CollectionUtils.isEmpty(pks)) {
                updateCustomControlError(that, null, "bill/mergebill");
                openNoSelectConfirm(that);
                return;
            }
            String currentUserId = RequestContext.get().getUserId();

            // 查询所有要操作的单据内容
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pks.stream().map(Long::valueOf).toArray(), getMergeBillQueryField(), "originbillseq desc");
            // Both maps are filled by checkBillUsed for each bill. Any entry left in usedMap
            // aborts the whole merge with a message built by generateTips, before any device or
            // merge check runs.
            HashMap<String, StringBuilder> usedMap = new HashMap<>();
            HashMap<Long, String> userPkNameMap = new HashMap<>();
            for(DynamicObject bill : bills){
                checkBillUsed(usedMap, userPkNameMap, bill);
            }
            if (usedMap.size() > 0){
                String tips = generateTips(usedMap);
                throw new KDBizException(tips);
            }
            String deviceNo = json.getString("deviceNo");
            // The first bill's invoicetype and iselepaper decide for the whole batch. A device is
            // required only when that bill is neither all-electronic nor electronic-paper and
            // deviceNo is blank.
            if (!InvoiceUtils.isAllEInvoice(bills[0].getString("invoicetype"))
                    && !AllEleAuthHelper.isElePaper(bills[0].getString("iselepaper")) && StringUtils.isBlank(deviceNo)) {
                throw new KDBizException(ResManager.loadKDString("请先选择设备！", "BillTabCustomEvent_0", "imc-sim-service"));
            }

            //单据是否都符合条件
            Boolean mergeBill1 = json.getBoolean("mergeBill");
            // Completeness of the bills is checked through BotpHelper only when merge invoicing is
            // requested.
            if(mergeBill1){
               //是合并开票
                BotpHelper.checkBillsComplete(bills);
            }
            //红字确认单中存在信息表编号时，不合并单据
            boolean isMergeBill = json.getBoolean("mergeBill");
            // The merge flag starts from the request but is forced to false when the first bill is
            // a red confirmation bill and any bill has a non-blank infocode. For example, three
            // red bills where one carries an infocode are sent with mergeBill false.
            if (RedConfirmHelper.isRedConfirmBill(bills[0])) {
                for(DynamicObject bill : bills){
                    if(StringUtils.isNotBlank(bill.getString("infocode"))){
                        isMergeBill = false;
                    }
                }
            }

            MergeRequestDTO request = new MergeRequestDTO.Builder()
                    .mergeBill(isMergeBill)
                    .mergeBillDetail(json.getBoolean("mergeBillDetail"))
                    .setJqbh(deviceNo)
                    .bills(bills)
                    .build();
            MergeResponseDTO mergeResponse;
            // A MsgException is handled here: the message is chosen by error code, an error reply
            // is sent and the method returns without touching the page cache or CacheHelper. Any
            // other failure goes to the outer catch.
            try {
                mergeResponse = new BillMergeHelper().mergeBill(request);
            }catch (MsgException e){
                String message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。",
                        "BillTabCustomEvent_1", "imc-sim-service");
                if ("mergeMoreThanTaxControl".equals(e.getErrorCode())){
                    message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。",
                            "BillTabCustomEvent_2", "imc-sim-service");
                }
                that.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                updateCustomControlError(that, null, "bill/mergebill");
                return;
            }


            if(LOGGER.isInfoEnabled()){
                LOGGER.info("工作台合并后的单据数量为 : " + mergeResponse.getBills().size());
            }
            Map<String, Object> returnMap = new HashMap<>(4);
            // The reply combines the processed merged bills under "mergeBill" with the entries
            // returned by splitCacheBill. The combined map then passes through handleTaxDeviation
            // before it is sent.
            returnMap.put("mergeBill", dealMergeBill(mergeResponse.getBills()));
            returnMap.putAll(splitCacheBill(that, mergeResponse, deviceNo, null));
            handleTaxDeviation(returnMap);

            // Relations and bill-number map are kept as JSON strings in the page cache for later
            // steps on this page.
            putPageCache(that, "mergeRelations", JSONObject.toJSONString(mergeResponse.getRelations()));
            putPageCache(that, "billNoMap", JSONObject.toJSONString(mergeResponse.getBillNoMap()));

            // Keys use the originally selected pks, not the merged results: pk plus "workbench"
            // maps to the current user id.
            for(String pk : pks){
                CacheHelper.put(pk + "workbench", currentUserId);
            }
            updateCustomControl(that, returnMap, "bill/mergebill");
        } catch (Exception e) {
            LOGGER.error("进入单据处理页面失败", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, "bill/mergebill");
        }

    }

    /**
     * The callback id "bill/mergebill" routes the user's answer back to the plugin's confirm
     * handler under that name. The two buttons are relabeled as cancel and leave the workbench.
     */
    private void openNoSelectConfirm(AbstractFormPlugin that) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bill/mergebill", that);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "BillTabCustomEvent_3", "imc-sim-service"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("退出工作台", "BillTabCustomEvent_4", "imc-sim-service"));
        that.getView().showConfirm(ResManager.loadKDString("当前无可开票单据，请退出工作台重新选取单据",
                "BillTabCustomEvent_5", "imc-sim-service"),
                "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * A blank pk and a pk with no sim_original_bill record both show the same "not found" tip.
     * Otherwise the bill opens read-only in a new main tab, tagged with source "workbench".
     */
    private void openOriginalBill(AbstractFormPlugin that, String pk){
        if (StringUtils.isBlank(pk)){
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据", "BillTabCustomEvent_6", "imc-sim-service"));
            return;
        }
        if (!QueryServiceHelper.exists("sim_original_bill", Long.valueOf(pk))){
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据", "BillTabCustomEvent_6", "imc-sim-service"));
            return;
        }
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(pk);
        listParam.setStatus(OperationStatus.VIEW);
        listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listParam.setFormId("sim_original_bill");
        listParam.setCustomParam("source", "workbench");
        that.getView().showForm(listParam);
    }
    
}
