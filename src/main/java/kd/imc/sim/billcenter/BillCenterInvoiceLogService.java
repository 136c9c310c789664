/*
 * Writes, reads and deletes rows of the sim_bill_log entity, which serves as an intermediate table
 * for interface calls and approval notices. Each approval notice method takes a JSON object with
 * systemCode and paramContent, rejects blank content, parses it into an ApprovalProcessFlowVO and
 * builds a billno key of the form wxOpenId-flowNo. In-process notices save a row under the
 * PROCESS_RESULT operate type, and success notices delete that row. Reject notices delete that row
 * and then save a row under the APPROVAL_RESULT operate type, which the list-based clear method
 * removes later. The query methods order rows newest first by createtime.
 */
package kd.imc.sim.billcenter;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.billcenter.domain.ApprovalProcessFlowVO;
import kd.imc.sim.common.constant.BillCenterInvoiceEnum;
import kd.imc.sim.common.constant.BillCenterLogEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 系统发票日志服务类
 *
 */
public class BillCenterInvoiceLogService {

    /** 日志对象 */
    private static final Log LOGGER = LogFactory.getLog(BillCenterInvoiceLogService.class);

    /**
     * Description: 保存参数与接口结果日志方法
     * @param systemCode 系统编码
     * @param opType 操作类型
     * @param billNo 单据编号
     * @param paramContent 参数内容
     * @param result 请求结果
     * @param billStatus 单据状态
     */
    public void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNo, String paramContent, String result, String billStatus) {
        // Builds a new unsaved log row, and each call inserts exactly one row. Here the caller
        // chooses billStatus, unlike the five-argument overload, which fixes it to the receive
        // status.
        DynamicObject billInvoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_bill_log");
        billInvoiceObj.set("billno", billNo);
        billInvoiceObj.set("billstatus", billStatus);
        billInvoiceObj.set("inner_param_tag", paramContent);
        billInvoiceObj.set("outter_param_tag", result);
        // Both overloads set deal_type to the same active value.
        billInvoiceObj.set("deal_type", BillCenterInvoiceEnum.ACTIVE_DATA_TYPE.getValue());
        billInvoiceObj.set("system_code", systemCode);
        billInvoiceObj.set("operate_type", opType);
        // creator comes from the user of the current request, and createtime comes from the server
        // clock at the moment of the call.
        billInvoiceObj.set("creator", RequestContext.get().getCurrUserId());
        billInvoiceObj.set("createtime", new Date());

        SaveServiceHelper.save(new DynamicObject[] {billInvoiceObj});
    }

    /**
     * Description: 保存参数与接口结果日志方法
     * @param systemCode 系统编码
     * @param opType 操作类型
     * @param billNo 单据编号
     * @param paramContent 参数内容
     * @param result 请求结果
     */
    public void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNo, String paramContent, String result) {
        DynamicObject billInvoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_bill_log");
        billInvoiceObj.set("billno", billNo);
        // billStatus comes from RECEIVE_DEAL_TYPE, so every row saved by the approval methods
        // below carries this status.
        billInvoiceObj.set("billstatus", BillCenterLogEnum.RECEIVE_DEAL_TYPE.getBillStatus());
        billInvoiceObj.set("inner_param_tag", paramContent);
        billInvoiceObj.set("outter_param_tag", result);
        billInvoiceObj.set("deal_type", BillCenterInvoiceEnum.ACTIVE_DATA_TYPE.getValue());
        billInvoiceObj.set("system_code", systemCode);
        billInvoiceObj.set("operate_type", opType);
        billInvoiceObj.set("creator", RequestContext.get().getCurrUserId());
        billInvoiceObj.set("createtime", new Date());

        SaveServiceHelper.save(new DynamicObject[] {billInvoiceObj});
    }

    /**
     * Description: 通过日志Id获取日志对象
     * @param pkId 日志Id
     * @return 日志数据
     */
    public static DynamicObject loadSingle(Object pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, "sim_bill_log");
    }

    /**
     * Description: 按系统编码与单据编号加载最新的日志数据
     * @param systemCode 系统编码
     * @param billNo 单据编号
     * @return 日志数据
     */
    public DynamicObject dealLoadInvoiceLogMethod(String systemCode, String billNo) {

        // The like pattern is billNo exactly as given, so the caller must supply any % wildcards
        // inside billNo.
        QFilter qFilter = new QFilter("billno", "like", billNo)
                .and("system_code", "=", systemCode);

        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_log", true);
        // Sorting by createtime descending puts the newest row first, so element 0 is the latest
        // log for this system code and bill number. Null is returned when nothing matches.
        DynamicObject[] billInvoiceLogObjs = BusinessDataServiceHelper.load("sim_bill_log", selectProperties, qFilter.toArray(), "createtime desc");
        if (billInvoiceLogObjs != null && billInvoiceLogObjs.length > 0) {
            return billInvoiceLogObjs[0];
        }
        return null;
    }

    /**
     * Description: 单据中心加载中间库发票消息数据方法
     * @param qFilter 查询条件
     * @return 发票消息数据
     */
    public DynamicObject dealLoadInvoiceLogByCondition(QFilter qFilter) {

        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_log", true);
        // Uses the same newest-first selection as dealLoadInvoiceLogMethod, but with a filter
        // built by the caller.
        DynamicObject[] billInvoiceLogObjs = BusinessDataServiceHelper.load("sim_bill_log", selectProperties, qFilter.toArray(), "createtime desc");
        if (billInvoiceLogObjs != null && billInvoiceLogObjs.length > 0) {
            return billInvoiceLogObjs[0];
        }
        return null;
    }

    /**
     * Description: 单据中心加载中间库发票消息数据方法
     * @param qFilter 查询条件
     * @return 发票消息数据
     */
    public DynamicObject[] dealLoadBillCenterLogMethod(QFilter qFilter) {
        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_log", true);
        // Passes the loaded array through unchanged and newest first, without the emptiness check
        // that the single-row variants make.
        DynamicObject[] billInvoiceLogObjs = BusinessDataServiceHelper.load("sim_bill_log", selectProperties, qFilter.toArray(), "createtime desc");
        return billInvoiceLogObjs;
    }

    /**
     * Description: 通知驳回相关操作方法(入中间表)
     * @param paramObject 参数对象
     */
    public void dealNoticeApprovalRejectMethod(JSONObject paramObject) {

        // Only paramContent is validated. systemCode is copied onto the VO as read, even if it is
        // absent.
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");

        // Blank means null, empty or whitespace only. Such input stops the flow with a localized
        // KDBizException before anything is parsed or written.
        if (StringUtils.isBlank(paramContent)) {
            String errorMsg = ResManager.loadKDString("驳回返回的参数不能为空", "CenterElectronicsDataImpl_18", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        LOGGER.info("dealSaveApprovalRejectMethod, systemCode:{}, paramContent:{}", systemCode, paramContent);
        // paramContent must be JSON that maps onto ApprovalProcessFlowVO. If parsing yields null,
        // nothing is cleared or saved.
        ApprovalProcessFlowVO approvalProcessFlowVO = JSONObject.parseObject(paramContent, ApprovalProcessFlowVO.class);
        if (approvalProcessFlowVO != null) {
            approvalProcessFlowVO.setSystemCode(systemCode);
            // The order matters. The in-process row for this wxOpenId-flowNo key is deleted first
            // and the reject row is written after it, so after a reject the key has a reject
            // record and no in-process record.
            dealClearApprovalDataMethod(approvalProcessFlowVO);
            dealSaveApprovalRejectMethod(approvalProcessFlowVO, paramContent);
            LOGGER.info("驳回通知的操作结果已经完成！");
        }
    }

    /**
     * Description: 保存驳回记录数据(入中间表)
     * @param approvalProcessFlowVO 变量
     * @param paramContent 参数内容
     */
    private void dealSaveApprovalRejectMethod(ApprovalProcessFlowVO approvalProcessFlowVO, String paramContent) {
        // A blank wxOpenId skips the save entirely, because the billno key is built from it.
        String wxOpenId = approvalProcessFlowVO.getWxOpenId();
        if (StringUtils.isNotBlank(wxOpenId)) {
            String systemCode = approvalProcessFlowVO.getSystemCode();
            String flowNo = approvalProcessFlowVO.getFlowNo();
            // For example, wxOpenId "abc" and flowNo "F1" give billno "abc-F1". A null flowNo
            // gives "abc-null" through Java string concatenation.
            String billNoParam = wxOpenId + "-" + flowNo;
            // The enum's bill status value is passed as the operate type. The result argument is
            // null, so outter_param_tag stays null, and the five-argument overload stores the
            // receive bill status.
            dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus(), billNoParam,
                    paramContent, null);
        }
    }

    /**
     * Description: 保存审批中记录数据(入中间表)
     * @param approvalProcessFlowVO 变量
     * @param paramContent 参数内容
     */
    private void dealSaveApprovalProcessMethod(ApprovalProcessFlowVO approvalProcessFlowVO, String paramContent) {
        String wxOpenId = approvalProcessFlowVO.getWxOpenId();
        if (StringUtils.isNotBlank(wxOpenId)) {
            String systemCode = approvalProcessFlowVO.getSystemCode();
            String flowNo = approvalProcessFlowVO.getFlowNo();
            String billNoParam = wxOpenId + "-" + flowNo;
            // Uses the same key scheme as the reject save, but under the PROCESS_RESULT operate
            // type that dealClearApprovalDataMethod later searches for.
            dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.PROCESS_RESULT_OP_TYPE.getBillStatus(), billNoParam,
                    paramContent, null);
        }
    }

    /**
     * Description: 通知审批相关操作方法(入中间表)
     * @param paramObject 参数对象
     */
    public void dealNoticeApprovalProcessMethod(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");

        if (StringUtils.isBlank(paramContent)) {
            String errorMsg = ResManager.loadKDString("进入审批中返回的参数不能为空", "CenterElectronicsDataImpl_20", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        LOGGER.info("dealNoticeApprovalProcessMethod, systemCode:{}, paramContent:{}", systemCode, paramContent);
        ApprovalProcessFlowVO approvalProcessFlowVO = JSONObject.parseObject(paramContent, ApprovalProcessFlowVO.class);
        if (approvalProcessFlowVO != null) {
            approvalProcessFlowVO.setSystemCode(systemCode);
            // This path only saves. Unlike the reject path, it clears no earlier record first.
            dealSaveApprovalProcessMethod(approvalProcessFlowVO, paramContent);
            LOGGER.info("保存审批中的记录数据成功！");
        }
    }

    /**
     * Description: 通知审批通过相关操作方法(清理审批中记录)
     * @param paramObject 参数对象
     */
    public void dealNoticeApprovalSuccessMethod(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");

        if (StringUtils.isBlank(paramContent)) {
            String errorMsg = ResManager.loadKDString("审核通过返回的参数不能为空", "CenterElectronicsDataImpl_19", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        LOGGER.info("dealNoticeApprovalSuccessMethod, paramContent:{}", paramContent);
        ApprovalProcessFlowVO approvalProcessFlowVO = JSONObject.parseObject(paramContent, ApprovalProcessFlowVO.class);
        if (approvalProcessFlowVO != null) {
            approvalProcessFlowVO.setSystemCode(systemCode);
            // A success notice only deletes the in-process record and writes no new row.
            dealClearApprovalDataMethod(approvalProcessFlowVO);
            LOGGER.info("清理之前进入审批中的数据已经完成！");
        }
    }

    /**
     * Description: 清理审批中的记录数据
     * @param approvalProcessFlowVO 变量
     */
    public void dealClearApprovalDataMethod(ApprovalProcessFlowVO approvalProcessFlowVO) {
        String wxOpenId = approvalProcessFlowVO.getWxOpenId();
        // A blank wxOpenId leaves no key to match, so nothing is deleted.
        if (StringUtils.isNotBlank(wxOpenId)) {
            String systemCode = approvalProcessFlowVO.getSystemCode();
            String flowNo = approvalProcessFlowVO.getFlowNo();
            String billNoParam = wxOpenId + "-" + flowNo;
            String opType = BillCenterLogEnum.PROCESS_RESULT_OP_TYPE.getBillStatus();
            QFilter qFilter = new QFilter("system_code", "=", systemCode)
                    .and("operate_type", "=", opType)
                    .and("billno", "=", billNoParam);
            // Matches on the system code, the PROCESS_RESULT operate type and the exact
            // wxOpenId-flowNo key.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_bill_log", qFilter.toArray());
            if (dynamicObject != null) {
                // The delete filter is the primary key of the row that was found, so only that
                // single row is removed.
                QFilter pkFilter = new QFilter("id", "=", dynamicObject.getPkValue());
                DeleteServiceHelper.delete("sim_bill_log", pkFilter.toArray());
            }
        }
    }

    /**
     * Description: 清理驳回记录数据
     * @param wxOpenIdList 变量
     * @param systemCode 系统编码
     */
    public void dealClearApprovalDataMethod(List<String> wxOpenIdList, String systemCode) {

        // This overload targets reject rows with the APPROVAL_RESULT operate type, not the
        // in-process rows that the VO overload removes.
        String opType = BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus();

        // wxOpenIdList must be non-null. Each id is handled on its own, with one query and at most
        // one delete per id.
        for (String wxOpenId : wxOpenIdList) {

            QFilter qFilter = new QFilter("system_code", "=", systemCode)
                    .and("operate_type", "=", opType)
                    .and("billno", "like", wxOpenId + "%");
            DynamicObject[] billLogArray = BusinessDataServiceHelper.load("sim_bill_log", "id", qFilter.toArray());
            // When this id has no matching rows, the loop moves on to the next id without a
            // delete.
            if (billLogArray == null || billLogArray.length == 0) {
                continue;
            }

            List<Long> billLogIdList = new ArrayList<>(billLogArray.length);
            for (DynamicObject billLogObject : billLogArray) {
                billLogIdList.add(billLogObject.getLong("id"));
            }

            LOGGER.info("dealClearApprovalDataMethod, billLogIdList大小:{}", billLogIdList.size());

            // Deletes all the collected ids in one call with an in filter.
            QFilter billLogFilter = new QFilter("id", "in", billLogIdList);
            DeleteServiceHelper.delete("sim_bill_log", billLogFilter.toArray());
            LOGGER.info("dealClearApprovalDataMethod, 清理驳回数据成功！");
        }
    }
}
