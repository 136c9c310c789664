/*
 * Handles two list actions. Issue loads the selected confirmation bills, runs batch issuing on
 * them and saves them back, so any changes made during issuing are stored. Download opens a dialog
 * whose return builds a one-page request for the current org. The code then fetches bill heads,
 * queries and parses one detail per head, and hands the request and details to
 * RedConfirmBillHelper.download.
 */
package kd.imc.sim.formplugin.redconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 红字确认单列表（sim_red_confirm_bill）：批量开具红字发票，从乐企下载红字确认单。
 * <p>
 * 按钮：tblissue 开具红票（所选确认单），tbldownload 下载（打开 sim_red_confirm_download，
 * 关闭时返回 {identity 0 销方 1 购方, startdate, enddate}，下载第 1 页至多 {@value #PAGE_SIZE} 张）。
 */
public class RedConfirmBillListPlugin extends AbstractListPlugin {

    private static final String ITEM_ISSUE = "tblissue";

    private static final String ITEM_DOWNLOAD = "tbldownload";

    private static final String DOWNLOAD_DIALOG = "sim_red_confirm_download";

    /**
     * The action id that links the download dialog to closedCallBack.
     */
    private static final String CALLBACK_DOWNLOAD = "download";

    /**
     * Only page 1 is requested, so one download brings at most 50 heads; later pages are not
     * fetched here.
     */
    private static final int PAGE_SIZE = 50;

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (ITEM_DOWNLOAD.equals(evt.getItemKey())) {
            ViewUtil.openDialog(this, new HashMap<String, Object>(), DOWNLOAD_DIALOG, CALLBACK_DOWNLOAD);
        } else if (ITEM_ISSUE.equals(evt.getItemKey())) {
            BillList billList = getView().getControl("billlistap");
            Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
            // With no rows selected, the action stops with a tip and loads nothing.
            if (pks.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要开具的红字确认单", "RedConfirmBillListPlugin_0", "imc-sim-formplugin"));
                return;
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"));
            RedConfirmBillHelper.batchIssueRedConfirm(bills, null);
            // The update runs after batch issuing, so changes made to the bills during issuing are
            // saved.
            ImcSaveServiceHelper.update(bills);
            // The success message is shown after the update; no issuing result is read here.
            getView().showSuccessNotification(ResManager.loadKDString("提交开票成功", "RedConfirmBillListPlugin_1", "imc-sim-formplugin"));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Other callbacks and non-Map returns, such as a cancelled dialog, are ignored.
        if (!CALLBACK_DOWNLOAD.equals(evt.getActionId()) || !(evt.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        AllEleRedConfirmDownLoadRequestDTO request = new AllEleRedConfirmDownLoadRequestDTO();
        request.setOrgId(RequestContext.get().getOrgId());
        // identity is read as a String, "0" for seller and "1" for buyer.
        request.setIdentity((String) returnData.get("identity"));
        request.setStartDate((String) returnData.get("startdate"));
        request.setEndDate((String) returnData.get("enddate"));
        request.setPage(1);
        request.setPageSize(PAGE_SIZE);
        // The org's sale info supplies the taxpayer number that goes into every detail request.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(request.getOrgId());
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> heads = RedConfirmBillHelper.downloadRedConfirmHeadFromLq(request, saleInfo);
        // A non-success errcode shows the description and stops before any detail query.
        if (!ErrorType.SUCCESS.getCode().equals(heads.getErrcode())) {
            getView().showErrorNotification(heads.getDescription());
            return;
        }
        List<AllEleRedConfirmDownLoadResponseDTO> details = new ArrayList<>(heads.getData().size());
        // One detail query runs per head, in head order. Each bill is identified by its government
        // uuid and the seller tax number taken from the head.
        for (AllEleRedConfirmDownLoadResponseDTO head : heads.getData()) {
            RedConfirmDetailRequest detailRequest = new RedConfirmDetailRequest();
            detailRequest.setNsrsbh(saleInfo.getSaleTaxNo());
            detailRequest.setUuid(head.getGovRedConfirmBillUuid());
            detailRequest.setXsfnsrsbh(head.getSalerTaxNo());
            details.add(RedConfirmBillHelper.parseDownloadResponse(RedConfirmBillHelper.queryRedConfirmDetailByLq(detailRequest)));
        }
        new RedConfirmBillHelper().download(request, details);
        // The count shown equals the number of heads, because each head adds exactly one detail.
        getView().showSuccessNotification(String.format(ResManager.loadKDString("下载红字确认单%s张", "RedConfirmBillListPlugin_2", "imc-sim-formplugin"), details.size()));
    }
}
