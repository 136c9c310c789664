/*
 * Routes bill-center requests to per-source-system implementations of ExternalSystemsDataService.
 * The implementation class for a source code comes from the SimClassMappingService mapping,
 * through getClassImplMethod. For source "PW", the lookup key also gets a two-character suffix
 * taken from a bill or extraction code, giving keys such as "PW-AB". createRequestParam turns a
 * caller's parameters into a {systemCode, paramContent} object. Each dispatch method passes such
 * an object to getExternalSystemDataServiceMethod, which builds the mapped class by reflection and
 * hands the call to it. No state is kept between calls, and every dispatch creates a fresh
 * implementation instance.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.service.SimClassMappingService;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc:构建外部系统请求参数以及获取外部系统获取数据的统一处理程序
 * 
 */
public class ExternalSystemDataHandler {

    private static final Log LOG = LogFactory.getLog(ExternalSystemDataHandler.class);

    /**
     * Builds the object that the dispatch methods consume later. systemCode is copied from
     * sysSource, and paramContent holds source-specific fields chosen by the simple name of the
     * mapped class.
     */
    public static JSONObject createRequestParam(JSONObject param) {
        JSONObject returnObject = new JSONObject();
        String systemCode = param.getString("sysSource");
        returnObject.put("systemCode", systemCode);
        // 根据系统来源获取对应的实现类
        String classImpl = getClassImplMethod(systemCode, param);
        LOG.info("createRequestParam, classImpl:{}", classImpl);
        if (StringUtils.isEmpty(classImpl)) {
            // 当实现类为空时返回null
            return null;
        }
        // Stripping the package prefix leaves the simple name that the branches below compare
        // against. A mapped class in any other package keeps its full name, matches no named
        // branch, and falls to the default billNo/opKey content.
        classImpl = classImpl.replace("kd.imc.sim.billcenter.sys.impl.", "");

        if ("OperaDataImpl".equals(classImpl)) {
            // 当调用Opera数据拉取时走的逻辑实现
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo", param.getString("ddh"));
            paramContent.put("phoneNumber", param.getString("phoneNumber"));
            paramContent.put("opKey", "APP");
            returnObject.put("paramContent", paramContent);
        } else if ("GalaSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("codeNo", param.getString("ddh"));
            paramContent.put("date", param.getString("date"));
            returnObject.put("paramContent", paramContent);
        } else if ("FuJiSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            String fphm = param.getString("FPHM");
            if (StringUtils.isEmpty(fphm)) {
                fphm = param.getString("ddh");
            }
            paramContent.put("FPHM", fphm);
            paramContent.put("SYJH", param.getString("SYJH"));
            returnObject.put("paramContent", paramContent);
        } else if ("HeroGourmetSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("location", param.getString("location"));
            paramContent.put("businessDate", param.getString("businessDate"));
            paramContent.put("checkNumber", param.getString("checkNumber"));
            returnObject.put("paramContent", paramContent);
        } else if ("CenterElectronicsDataImpl".equals(classImpl)) {
            // 订单号以英文逗号分隔，逐个封装
            JSONObject paramContent = new JSONObject();
            JSONArray billNoList = new JSONArray();
            String ddh = param.getString("ddh");
            // Each comma-separated piece becomes one {billNo} entry, untrimmed, so "A1, B2" yields
            // "A1" and " B2"; split also drops trailing empty pieces, so "A1," yields only "A1".
            String[] ddhs = ddh.split(",");
            for (String billNo : ddhs) {
                JSONObject noObject = new JSONObject();
                noObject.put("billNo", billNo);
                billNoList.add(noObject);
            }
            paramContent.put("billNoList", billNoList);
            returnObject.put("paramContent", paramContent);
        } else if ("FuShiImageDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo", param.getString("ddh"));
            returnObject.put("paramContent", paramContent);
        } else if ("JieShunDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo", param.getString("ddh"));
            paramContent.put("opKey", "APP");
            returnObject.put("paramContent", paramContent);
        } else if ("NewTaxSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo", param.getString("ddh"));
            returnObject.put("paramContent", paramContent);
        } else {
            // 外部系统调用时，封装对应的参数
            LOG.info("包装其他系统的参数开始。。。");
            // Any class name without its own branch gets billNo plus opKey "APP", the same two
            // fields as the opKey branch a few lines above.
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo", param.getString("ddh"));
            paramContent.put("opKey", "APP");
            returnObject.put("paramContent", paramContent);
        }
        return returnObject;
    }

    /**
     * @desc:从适配器配置表中查询实现类
     * 
     */
    private static ExternalSystemsDataService getExternalSystemDataServiceMethod(JSONObject paramObject) {
        // 首先根据系统来源，从系统适配配置表中查询出对应的逻辑，然后创建对应实例对象进行调用
        String systemCode = paramObject.getString("systemCode");
        // paramContent may be a nested JSONObject built by createRequestParam; fastjson getString
        // returns its JSON text, which is re-parsed below so the PW rule can read billNo or codeNo
        // from it.
        String paramContent = paramObject.getString("paramContent");
        // 从推送的参数中获取对应的适配实现方法
        if (StringUtils.isEmpty(systemCode)) {
            // A missing systemCode fails with a parameter-is-null error before any mapping lookup.
            throw new KDBizException(
                    new ErrorCode(ErrorType.FAIL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }
        String classImpl;
        // PW系统需要根据参数内容区分实现类
        if (StringUtils.isNotEmpty(paramContent)) {
            JSONObject jsonObject = JSONObject.parseObject(paramContent);
            classImpl = getClassImplMethod(systemCode, jsonObject);
        } else {
            // Without paramContent the PW suffix rule is skipped and the plain code is looked up,
            // which is why dealUpdateOpenInvoiceStatus puts an already-suffixed code into
            // systemCode.
            classImpl = getClassImplMethod(systemCode, null);
        }
        LOG.info("getExternalSystemDataServiceMethod, classImpl:{}", classImpl);
        ExternalSystemsDataService externalSystemsDataService;
        try {
            // Errors from getClassImplMethod are thrown above, outside this try. Only reflection
            // failures are caught here: an unknown class, no usable no-argument constructor, a
            // constructor exception, or a class that does not implement the interface. Each of
            // these becomes a null return, which every caller turns into a KDBizException.
            Class<ExternalSystemsDataService> clazz = (Class<ExternalSystemsDataService>)Class.forName(classImpl);
            externalSystemsDataService = clazz.newInstance();
            return externalSystemsDataService;
        } catch (Exception e) {
            LOG.error("账单中心获取处理对象异常", e);
            return null;
        }
    }

    /**
     * @desc:根据系统编码，获取对应的实现类
     * 
     */
    private static String getClassImplMethod(String systemCode, JSONObject paramObject) {
        LOG.info("getClassImplMethod, systemCode:{}, paramObject:{}", systemCode, paramObject);
        // For PW with parameters, the first key present among ddh, codeNo and billNo, checked in
        // that order, supplies the code; these names cover both the raw caller parameters and the
        // paramContent shapes built by createRequestParam.
        if ("PW".equals(systemCode) && paramObject != null) {
            String conditionParam = null;
            if (paramObject.containsKey("ddh")) {
                conditionParam = paramObject.getString("ddh");
            } else if (paramObject.containsKey("codeNo")) {
                conditionParam = paramObject.getString("codeNo");
            } else if (paramObject.containsKey("billNo")) {
                conditionParam = paramObject.getString("billNo");
            }
            // A missing or blank code throws instead of falling back to the plain PW mapping.
            if (conditionParam == null || !StringUtils.isNotBlank(conditionParam)) {
                throw new KDBizException(ResManager.loadKDString("当前提取码的规则不正确，不能够查询相关的订单数据！",
                    "ExternalSystemDataHandler_2", "imc-sim-service", new Object[0]));
            }
            // The first two characters pick the variant: ddh "AB1234" turns the lookup key into
            // "PW-AB", so the code must be at least two characters long.
            String param = conditionParam.substring(0, 2);
            systemCode = systemCode + "-" + param;
        }
        // A missing mapping record or an empty class_name both throw, so a normal return is always
        // a non-empty class name.
        DynamicObject dynamicObject = SimClassMappingService.getInterfaceByCode(systemCode);
        if (dynamicObject == null) {
            String errorMsg = ResManager.loadKDString("获取不到对应的系统来源配置数据！", "ExternalSystemDataHandler_1",
                "imc-sim-service", new Object[0]);
            throw new KDBizException(new ErrorCode(ErrorType.SYSTEM_TYPE_IS_ENDINFUN.getErrcode(), errorMsg), systemCode);
        }
        String class_name = dynamicObject.getString("class_name");
        if (StringUtils.isEmpty(class_name)) {
            throw new KDBizException(new ErrorCode(ErrorType.SYSTEM_TYPE_IS_ENDINFUN.getErrcode(),
                ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }
        LOG.info("读取映射的实现子类名称是:{}", class_name);
        return class_name;
    }

    /**
     * @desc:调用逻辑层方法，同步外部系统数据
     * 
     */
    public static List<BillVo> getExternalSystemData(JSONObject paramObject) {
        // 创建执行的业务逻辑类实例对象
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        // The implementation receives the same paramObject, still holding systemCode and
        // paramContent, and its list is returned as is; a null service is logged and then reaches
        // the throw below.
        if (externalSystemsDataService != null) {
            List<BillVo> applyBillList = externalSystemsDataService.getData(paramObject);
            return applyBillList;
        } else {
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
        }
        // 如果对象是空的，则抛出异常进行提示
        throw new KDBizException(
            String.format(ResManager.loadKDString("当前系统编码:%1$s，未匹配相关的处理业务逻辑类！", "ExternalSystemDataHandler_0",
                "imc-sim-service", new Object[0]), paramObject.getString("systemCode")));
    }

    /**
     * @desc:调用逻辑层方法，更新前台系统的开票结果状态
     * 
     */
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // Only systemCode is set, so getExternalSystemDataServiceMethod skips the PW rule; the
        // suffix is therefore resolved beforehand from the invoice batch by
        // dealSpecialSystemCodeMethod.
        JSONObject paramObject = new JSONObject();
        String systemSource = dynamicObject.getString("systemsource");
        String systemCode = dealSpecialSystemCodeMethod(systemSource, invoiceVo);
        paramObject.put("systemCode", systemCode);
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        if (externalSystemsDataService != null) {
            externalSystemsDataService.dealUpdateOpenInvoiceStatus(dynamicObject, invoiceVo);
        } else {
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(
                String.format(ResManager.loadKDString("当前系统编码:%1$s，未匹配相关的处理业务逻辑类！", "ExternalSystemDataHandler_0",
                    "imc-sim-service", new Object[0]), paramObject.getString("systemCode")));
        }
    }

    /**
     * @desc:处理特殊的系统来源编码的问题
     * 
     */
    private String dealSpecialSystemCodeMethod(String systemSource, InvoiceVo invoiceVo) {
        // Only PW with a non-null invoice can get a suffix; any other source is returned as given.
        if ("PW".equals(systemSource) && invoiceVo != null && StringUtils.isNotEmpty(systemSource)) {
            List<String> queryNos = new ArrayList<>(8);
            String batch = invoiceVo.getBatch();
            // batch is read as a comma-separated list of bill numbers, all queried at once
            // together with the same system source.
            String[] array = batch.split(",");
            for (String billNo : array) {
                queryNos.add(billNo);
            }
            String value = null;
            QFilter filter1 = new QFilter("billno", "in", queryNos);
            QFilter filter2 = new QFilter("systemsource", "=", systemSource);
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("sim_original_bill",
                "id,billno,textfield1, textfield2,textfield3", new QFilter[] {filter1, filter2});
            // When several rows match, the loop keeps the textfield2 of the last row returned.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                value = dynamicObject.getString("textfield2");
            }
            LOG.info("dealSpecialSystemCodeMethod, value:{}", value);
            // Example: a last row with textfield2 "XY77" turns "PW" into "PW-XY"; no matching rows
            // or an empty textfield2 leave plain "PW".
            if (value != null && StringUtils.isNotEmpty(value)) {
                String param = value.substring(0, 2);
                systemSource = systemSource + "-" + param;
            }
        }
        LOG.info("dealSpecialSystemCodeMethod, systemSource:{}", systemSource);
        return systemSource;
    }

    /**
     * @desc:根据系统来源编码不同，调用相关接口推送开票状态到前台业务系统
     * 
     */
    public static void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        // As with the other dispatchers, paramObject must carry systemCode and, for PW, a
        // paramContent holding ddh, codeNo or billNo so that the suffixed mapping is found.
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        if (externalSystemsDataService != null) {
            externalSystemsDataService.dealPushCallBackStatusToFrontSystem(paramObject);
        } else {
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(
                String.format(ResManager.loadKDString("当前系统编码:%1$s，未匹配相关的处理业务逻辑类！", "ExternalSystemDataHandler_0",
                    "imc-sim-service", new Object[0]), paramObject.getString("systemCode")));
        }
    }

    /**
     * @desc:根据系统来源编码不同，调用相关接口获取发票二维码数据info
     * 
     */
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        // The implementation's text is returned without further checks here.
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        if (externalSystemsDataService != null) {
            String qrCodeInfo = externalSystemsDataService.dealGetQrCodeMethod(paramObject);
            return qrCodeInfo;
        } else {
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(
                String.format(ResManager.loadKDString("当前系统编码:%1$s，未匹配相关的处理业务逻辑类！", "ExternalSystemDataHandler_0",
                    "imc-sim-service", new Object[0]), paramObject.getString("systemCode")));
        }
    }

    /**
     * @desc:推送审批结果状态
     */
    public void dealPushApprovalResultMethod(JSONObject paramObject) {
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        if (externalSystemsDataService != null) {
            // Approval results go through the implementation's
            // dealPushCallBackStatusToFrontSystem, the same entry point used by the static
            // callback dispatcher above.
            externalSystemsDataService.dealPushCallBackStatusToFrontSystem(paramObject);
        } else {
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(
                String.format(ResManager.loadKDString("当前系统编码:%1$s，未匹配相关的处理业务逻辑类！", "ExternalSystemDataHandler_0",
                    "imc-sim-service", new Object[0]), paramObject.getString("systemCode")));
        }
    }
}
