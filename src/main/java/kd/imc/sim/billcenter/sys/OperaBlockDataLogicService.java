/*
 * Synchronises group-booking bills from one or several configured source systems. It selects
 * configuration records by number and parses billNo, phoneNumber, blockCode and date from the JSON
 * paramContent. These go as one array to a shared connection service, called once per
 * configuration, which appends results to the caller-owned success and error lists. After the
 * loop, the same array and both list sizes are saved as an interface log.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;

public class OperaBlockDataLogicService {

    private static final Log logger = LogFactory.getLog(OperaBlockDataLogicService.class);

    /**
     * @desc:处理Opera系统中的会议团队账单数据的同步
     * 
     */
    public void dealSyncOperaBlockBillDataMethod(String systemCode, String paramContent, List<Object> successMsgList,
        List<Object> errorMsgList) {
        logger.info("dealSyncOperaBlockBillDataMethod, systemCode:{}, paramContent:{}", systemCode, paramContent);

        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        QFilter qFilter;
        // This code expands to every system code listed by the org-mapping service, so one call
        // can reach many configurations; any other code selects only records numbered with that
        // code.
        if ("Opera".equals(systemCode)) {
            List<String> systemCodeList = orgMappingService.getSystemCodeListMethod();
            qFilter = new QFilter("number", "in", systemCodeList);
        } else {
            qFilter = new QFilter("number", "=", systemCode);
        }
        // 获取对应的Opera系统配置集合
        DynamicObjectCollection dynamicObjectCollection = orgMappingService.loadSystemCfgDataByCondition(qFilter);
        // No matching configuration throws before paramContent is parsed, so nothing is logged in
        // that case.
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("当前系统编码：%1$s，未匹配相关的系统配置数据！", "OperaDataImpl_0", "imc-sim-service", new Object[0]),
                systemCode));
        } else {
            logger.info("dealSyncOperaBlockBillDataMethod, 读取的Opera数据源共有：{}", dynamicObjectCollection.size());
            // 每个公司都能配置自己的Opera系统连接数据
            OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();
            JSONObject jsonObject = JSONObject.parseObject(paramContent);
            // 前台传过来的账单号
            String billNo = jsonObject.getString("billNo");
            String phoneNumber = jsonObject.getString("phoneNumber");
            // 前台传过来会议团代码
            String blockCode = jsonObject.getString("blockCode");
            String date = jsonObject.getString("date");
            logger.info("dealSyncOperaBlockBillDataMethod, billNo:{}, phoneNumber:{}, blockCode:{}, date:{}", billNo,
                phoneNumber, blockCode, date);
            // The fifth slot stays null; the same array goes to every connection call and to the
            // log, so its positions must stay aligned with what those calls read.
            String[] paramArray = new String[] {billNo, phoneNumber, blockCode, date, null};
            for (DynamicObject frontSystemObject : dynamicObjectCollection) {
                // 获取Opera数据库链接，并进行数据查询
                operaCommonLogicService.dealCreateDBConnMethod(frontSystemObject, paramArray, successMsgList,
                    errorMsgList);
            }
            logger.info("dealSyncOperaBlockBillDataMethod, blockCode:{}, 同步会议团订单数据结束！", billNo, phoneNumber, blockCode);
            // The label fills the log's bill-number field; the counts passed with it are the
            // lists' total sizes, so entries already present before this call are counted too.
            String billNoParam = ResManager.loadKDString("手工同步账单数据——会议团", "OperaDataImpl_18", "imc-sim-service",
                new Object[0]);
            // 保存会议团接口执行日志
            operaCommonLogicService.dealSaveInterfaceLogMethod(systemCode, paramArray, billNoParam,
                successMsgList.size(), errorMsgList.size());
        }
    }

}
