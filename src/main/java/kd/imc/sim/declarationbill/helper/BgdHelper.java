/*
 * Builds the collection config for customs declarations from an organization's issue rule, fills
 * collected declaration bills with currencies and monthly customs rates, and calls the declaration
 * system over HTTP. getBgdConfig loads the rule and starts a new batch with empty maps for new
 * exchange rates and detail ids. fillData then stamps each bill and, through setCurrency and
 * getExchangeRate, resolves each currency's rate, reusing rates already placed in that map during
 * the batch. Every remote call goes through post, which reads the server URL from configuration,
 * sends the rule's appKey header and turns any non-success errorCode into a MsgException. New
 * rates are only collected in the config map here and are not saved.
 */
package kd.imc.sim.declarationbill.helper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.common.dto.bgd.request.BgdDetailRequestDTO;
import kd.imc.sim.common.dto.bgd.request.BgdExchangeRateRequestDTO;
import kd.imc.sim.common.dto.bgd.request.BgdListRequestDTO;
import kd.imc.sim.common.dto.bgd.response.BgdDetailResponseDTO;
import kd.imc.sim.common.dto.bgd.response.BgdExchangeRateResponseDTO;
import kd.imc.sim.common.dto.bgd.response.BgdListResponseDTO;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;

/**
 * 报关单：开票规则配置、开票数量、汇率，以及申报系统（报关单列表、详情、海关月汇率）的调用。
 * 申报系统地址取发票云参数配置 sim_declaration_bill / bgd_server_url，请求头 appKey 为组织在申报系统的应用标识。
 */
public class BgdHelper {

    private static final Log LOGGER = LogFactory.getLog(BgdHelper.class);

    /** 申报系统地址的配置 */
    private static final String CONFIG_TYPE = "sim_declaration_bill";
    private static final String CONFIG_URL = "bgd_server_url";

    private static final String LIST_PATH = "/bgd/list";
    private static final String DETAIL_PATH = "/bgd/detail";
    private static final String EXCHANGE_RATE_PATH = "/bgd/exchangerate";

    /** 开票规则实体 */
    private static final String RULE_ENTITY = "sim_declaration_rule";
    /** 海关月汇率 */
    private static final String EXCHANGE_RATE_ENTITY = "bdm_cur_exchange_rate";

    /** 开票方式：人民币FOB价开票 */
    private static final String ISSUE_WAY_RMB_FOB = "1";
    /** 开票数量：成交数量（否则取法定第一数量） */
    private static final String ISSUE_NUM_DEAL = "2";
    /** 成交方式 FOB */
    private static final String TRANS_MODE_FOB = "FOB";

    /** 本位币、美元 */
    private static final String LOCAL_CURRENCY = "CNY";
    private static final String DOLLAR_CURRENCY = "USD";

    /** 采集状态：成功、失败；推送状态：未推送 */
    private static final String COLLECT_SUCCESS = "1";
    private static final String COLLECT_FAIL = "0";
    private static final String UN_PUSHED = "0";

    private BgdHelper() {
    }

    /**
     * 采集用的配置：取组织的开票规则
     */
    public static BgdConfig getBgdConfig(BgdCollectDTO dto) {
        // A missing org and an org with no rule end in the same error. When several rules match,
        // only the first loaded one is used.
        DynamicObject rule = null;
        if (dto.getOrg() != null) {
            DynamicObject[] rules = BusinessDataServiceHelper.load(RULE_ENTITY, "org,appkey,issueway,issuenumtype",
                    new QFilter("org", "=", dto.getOrg().getPkValue()).toArray());
            if (rules.length > 0) {
                rule = rules[0];
            }
        }
        if (rule == null) {
            throw new MsgException("当前组织未配置报关单开票规则");
        }
        return getBgdConfig(dto, rule);
    }

    /**
     * 按指定开票规则的配置，新批次
     */
    public static BgdConfig getBgdConfig(BgdCollectDTO dto, DynamicObject issueRule) {
        // Each call gets a new batch number and fresh maps, so rates and ids cached in one batch
        // are not visible to the next.
        BgdConfig config = getBaseConfig(issueRule);
        config.setOrg(dto.getOrg());
        // A null rule is accepted here and in getBaseConfig, leaving appKey, the issue way and the
        // issue-number setting all null.
        config.setAppKey(issueRule == null ? null : issueRule.getString("appkey"));
        config.setBatchNo(UUID.getBatchNumber());
        config.setNewExchangeRateMap(new HashMap<>(8));
        config.setDetailMap(new HashMap<>(8));
        return config;
    }

    /**
     * 开票规则的开票方式与开票数量取值
     */
    public static BgdConfig getBaseConfig(DynamicObject issueRule) {
        BgdConfig config = new BgdConfig();
        config.setIssueRule(issueRule);
        if (issueRule != null) {
            config.setIssueConfig(issueRule.getString("issueway"));
            config.setIssueNumConfig(issueRule.getString("issuenumtype"));
        }
        return config;
    }

    /**
     * 开票数量：规则为成交数量时取成交数量，否则取法定第一数量
     */
    public static BigDecimal getIssueNum(DynamicObject item, BgdConfig config) {
        // A null config or any rule value other than "2" selects the legal first quantity qty1.
        // For example, issuenumtype "1" gives qty1.
        if (config != null && ISSUE_NUM_DEAL.equals(config.getIssueNumConfig())) {
            return item.getBigDecimal("gqty");
        }
        return item.getBigDecimal("qty1");
    }

    /**
     * 是否按人民币FOB开票（不冲减运保杂费）：开票方式为人民币FOB，或成交方式本就是FOB
     */
    public static boolean isRmbFobWay(String issueWay, String transModeName) {
        // For example, issue way "2" with transaction mode "fob" still returns true, because the
        // mode is compared ignoring case.
        return ISSUE_WAY_RMB_FOB.equals(issueWay) || TRANS_MODE_FOB.equalsIgnoreCase(transModeName);
    }

    /**
     * 两个币别是否同一币别（任一为空时不是）
     */
    public static boolean isEqualsCurr(DynamicObject curr1, DynamicObject curr2) {
        // Primary keys are compared, so two separately loaded objects of the same currency count
        // as equal.
        return curr1 != null && curr2 != null && curr1.getPkValue().equals(curr2.getPkValue());
    }

    /**
     * 币别在出口日期所在月的海关汇率（1外币 = 汇率 人民币）：本位币为1；
     * 依次取本次新采集的、已保存的汇率，都没有时向申报系统查询并记入待保存的新汇率
     */
    public static BigDecimal getExchangeRate(Date ieDate, DynamicObject currency, BgdConfig config) {
        // A missing date or currency yields zero rather than an error, so the bill's rate field is
        // set to 0.
        if (ieDate == null || currency == null) {
            return BigDecimal.ZERO;
        }
        String bzdm = currency.getString("number");
        // The local currency converts at 1 and needs no lookup.
        if (LOCAL_CURRENCY.equalsIgnoreCase(bzdm)) {
            return BigDecimal.ONE;
        }
        String nf = DateUtils.format(ieDate, "yyyy");
        String yf = DateUtils.format(ieDate, "MM");
        // The key joins the currency number, the four-digit year and the two-digit month. For
        // example, currency "USD" in month "03" gives "USD", then the year, then "03".
        String key = bzdm + nf + yf;
        Map<String, DynamicObject> newRates = config.getNewExchangeRateMap();
        DynamicObject rate = newRates == null ? null : newRates.get(key);
        // The lookup order is the batch map first, then saved rows, then the remote system. A rate
        // found in saved rows is returned without being added to the map, so later calls for the
        // same key load it again.
        if (rate == null) {
            DynamicObject[] saved = BusinessDataServiceHelper.load(EXCHANGE_RATE_ENTITY, "bzdm,nf,yf,hl",
                    new QFilter("bzdm", "=", bzdm).and("nf", "=", nf).and("yf", "=", yf).toArray());
            if (saved.length > 0) {
                return saved[0].getBigDecimal("hl");
            }
            BgdExchangeRateRequestDTO request = new BgdExchangeRateRequestDTO();
            request.setBzdm(bzdm);
            request.setNf(nf);
            request.setYf(yf);
            // queryExchangeRate throws when no rate comes back, so a missing remote rate aborts
            // the whole fillData call instead of storing a null rate.
            BgdExchangeRateResponseDTO response = queryExchangeRate(request, config);
            rate = BusinessDataServiceHelper.newDynamicObject(EXCHANGE_RATE_ENTITY);
            rate.set("bzdm", bzdm);
            rate.set("nf", nf);
            rate.set("yf", yf);
            rate.set("hl", response.getHl());
            // The new object is only kept in the map for later saving and is not persisted here.
            // With a null map, the same rate is queried remotely again on the next call.
            if (newRates != null) {
                newRates.put(key, rate);
            }
        }
        return rate.getBigDecimal("hl");
    }

    /**
     * 封装采集的报关单：单号、组织、开票规则、批次、采集状态，币别及出口日期当月汇率；
     * 详情为空时为采集失败的报关单（只记单号与状态），计入失败条数
     */
    public static void fillData(DynamicObject bill, BgdDetailResponseDTO detail, BgdListResponseDTO listDto, BgdConfig config) {
        // These fields are set for both successful and failed details, so a failed bill still
        // carries its number, org, rule and batch.
        bill.set("billno", listDto.getCusCiqNo());
        bill.set("cusdecstatus", listDto.getCusDecStatus());
        bill.set("org", config.getOrg());
        bill.set("issuerule", config.getIssueRule());
        bill.set("issueway", config.getIssueConfig());
        bill.set("batchno", config.getBatchNo());
        bill.set("pushstatus", UN_PUSHED);
        if (detail == null) {
            bill.set("collectstatus", COLLECT_FAIL);
            // failNum accumulates on the shared config, so the count covers every bill filled with
            // the same config.
            config.setFailNum(config.getFailNum() + 1);
            return;
        }
        bill.set("collectstatus", COLLECT_SUCCESS);
        Date ieDate = detail.getIeDate();
        // A blank currency code is skipped, which leaves both the currency field and its rate
        // field unset.
        setCurrency(bill, "tradecurr", "dealexchangerate", detail.getTradeCurrCode(), ieDate, config);
        setCurrency(bill, "feecurr", "feeexchangerate", detail.getFeeCurrCode(), ieDate, config);
        setCurrency(bill, "insurcurr", "insurexchangerate", detail.getInsurCurrCode(), ieDate, config);
        setCurrency(bill, "othercurr", "otherexchangerate", detail.getOtherCurrCode(), ieDate, config);
        // The US dollar rate is looked up for every successful bill, whatever currencies the
        // detail uses.
        setCurrency(bill, "dollar", "dollarexchangerate", DOLLAR_CURRENCY, ieDate, config);
        // 进销项详情：报关单号 -> 报关单id
        long id = DBServiceHelper.genGlobalLongId();
        bill.set("id", id);
        if (config.getDetailMap() != null) {
            config.getDetailMap().put(listDto.getCusCiqNo(), String.valueOf(id));
        }
    }

    private static void setCurrency(DynamicObject bill, String currField, String rateField, String code, Date ieDate,
                                    BgdConfig config) {
        if (StringUtils.isBlank(code)) {
            return;
        }
        DynamicObject[] currencies = BusinessDataServiceHelper.load("bd_currency", "number",
                new QFilter("number", "=", code).toArray());
        // An unknown currency code throws, leaving the fields already set on the bill in place.
        if (currencies.length == 0) {
            throw new MsgException(String.format("币别[%s]不存在", code));
        }
        bill.set(currField, currencies[0]);
        bill.set(rateField, getExchangeRate(ieDate, currencies[0], config));
    }

    /**
     * 申报系统：按申报日期区间查询报关单列表
     */
    public static List<BgdListResponseDTO> queryBgdList(BgdListRequestDTO requestDTO, BgdConfig config) {
        JSONArray data = post(LIST_PATH, requestDTO, config).getJSONArray("data");
        // A response without data gives an empty list, not null.
        return data == null ? new ArrayList<>(0) : data.toJavaList(BgdListResponseDTO.class);
    }

    /**
     * 申报系统：报关单详情；调用失败时返回失败编码与原因
     */
    public static BgdDetailResponseDTO queryBgdDetail(BgdDetailRequestDTO requestDTO, BgdConfig config) {
        BgdDetailResponseDTO response;
        // Only MsgException is caught, so a missing URL, an IO failure or a non-success code from
        // post becomes a failure response. Other runtime exceptions still propagate.
        try {
            response = post(DETAIL_PATH, requestDTO, config).getObject("data", BgdDetailResponseDTO.class);
        } catch (MsgException e) {
            LOGGER.error(String.format("报关单[%s]详情查询失败:%s", requestDTO.getCusCiqNo(), e.getMessage()), e);
            response = new BgdDetailResponseDTO();
            response.setErrorCode(ErrorType.FAIL.getCode());
            response.setErrorMsg(e.getMessage());
            return response;
        }
        // An empty data object is also turned into a failure, so callers only need to check
        // errorCode.
        if (response == null) {
            response = new BgdDetailResponseDTO();
            response.setErrorCode(ErrorType.FAIL.getCode());
            response.setErrorMsg(String.format("报关单[%s]详情为空", requestDTO.getCusCiqNo()));
            return response;
        }
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        return response;
    }

    /**
     * 申报系统：币制在某年某月的海关汇率
     */
    public static BgdExchangeRateResponseDTO queryExchangeRate(BgdExchangeRateRequestDTO requestDTO, BgdConfig config) {
        BgdExchangeRateResponseDTO response = post(EXCHANGE_RATE_PATH, requestDTO, config)
                .getObject("data", BgdExchangeRateResponseDTO.class);
        // Unlike the detail query, a missing rate throws, since the bill cannot be filled without
        // it.
        if (response == null || response.getHl() == null) {
            throw new MsgException(String.format("未查询到币制[%1$s]%2$s年%3$s月的汇率", requestDTO.getBzdm(),
                    requestDTO.getNf(), requestDTO.getYf()));
        }
        return response;
    }

    /**
     * POST JSON 到申报系统，返回结果编码为成功的响应
     */
    private static JSONObject post(String path, Object request, BgdConfig config) {
        // The path constant is appended to the configured base URL, so a list query goes to the
        // base URL followed by "/bgd/list".
        String url = ImcConfigUtil.getValue(CONFIG_TYPE, CONFIG_URL);
        if (StringUtils.isBlank(url)) {
            throw new MsgException("未配置报关单申报系统地址");
        }
        Map<String, String> header = new HashMap<>(2);
        // appKey is put into the header even when it is null because the rule has none.
        header.put("appKey", config.getAppKey());
        String text;
        try {
            // fastjson converts the DTO to a JSON tree that is cast to JSONObject, so the request
            // must serialise as an object, not as an array or a scalar.
            text = HttpClientUtils.postAppJson(url + path, header, (JSONObject) JSON.toJSON(request));
        } catch (IOException e) {
            throw new MsgException(String.format("调用报关单申报系统失败:%s", e.getMessage()));
        }
        JSONObject result = JSON.parseObject(text);
        // An empty body (null parse result) and any errorCode other than the success code both
        // throw. The thrown code and message come from the response when there is one.
        if (result == null || !ErrorType.SUCCESS.getCode().equals(result.getString("errorCode"))) {
            throw new MsgException(result == null ? ErrorType.FAIL.getCode() : result.getString("errorCode"),
                    result == null ? "申报系统无响应内容" : result.getString("errorMsg"));
        }
        return result;
    }
}
