/*
 * Sends two requests to the invoice collection platform: an invoice usage-status query and an
 * invoice check, which unpacks the invoice data returned on success. Both methods catch every
 * exception and only log it. The status query then returns an empty response, and the check
 * returns a response preset with the FAIL code. Beyond the shared logger, neither method keeps any
 * state.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.model.request.check.CheckRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckInvoiceResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.bdm.lqpt.service.check.CheckApiService;
import kd.imc.bdm.lqpt.service.collect.InvoiceCollectionService;
import kd.imc.sim.common.utils.ZipUtil;

/***
 * 归集平台查询
 */
public class RimLqptQueryHelper {
    private static final Log LOGGER = LogFactory.getLog(RimLqptQueryHelper.class);

    /***
     * 归集能力发票用途状态查询
     * @param taxNo         纳税人识别号
     * @param invoiceType   发票类型
     * @param invoiceCode   发票代码
     * @param invoiceNo     发票号码
     * @param issueTime     开票日期
     * @return 发票用途状态
     */
    public InvoiceStatusQueryResponse invoiceAccountingQuery(String taxNo, String invoiceType, String invoiceCode, String invoiceNo, Date issueTime) {
        try {
            // Request fields: taxpayer number, invoice code and number, the platform's type code
            // converted from the local type code, and the issue date formatted as yyyyMMdd.
            JSONObject json = new JSONObject();
            json.put("nsrsbh", taxNo);
            json.put("fpdm", invoiceCode);
            json.put("fphm", invoiceNo);
            json.put("fplx", InvoiceType.getRimLqptCodeByTypeCode(invoiceType));
            json.put("kprq", DateUtils.format(issueTime, "yyyyMMdd"));
            // This api_type value selects the status query operation on the collection service.
            json.put("api_type", "FPZTXXCX");
            JSONObject responseJson = new InvoiceCollectionService().send(json);
            // A non-success errcode falls through to the same empty response as an exception, so
            // callers cannot tell a failure apart from a result with no data.
            if (ErrorType.SUCCESS.getCode().equals(responseJson.getString("errcode"))) {
                return JSONObject.parseObject(responseJson.getString("data"), InvoiceStatusQueryResponse.class);
            }
        } catch (Exception e) {
            LOGGER.info("归集能力发票用途状态查询失败" + e.getMessage());
        }
        return new InvoiceStatusQueryResponse();
    }

    /***
     * 发票查验，成功时解压查验结果中的发票数据
     * @param request 查验请求
     * @return 查验结果
     */
    public LqptResponse allEInvoiceInspection(CheckRequest request) {
        LqptResponse response = new LqptResponse();
        // The FAIL code is preset so that an exception before the remote reply still leaves a
        // failure code.
        response.setErrcode(ErrorType.FAIL.getCode());
        try {
            JSONObject responseJson = new CheckApiService().send((JSONObject) JSONObject.toJSON(request));
            // Errcode, description and data are copied as received, whether or not the call
            // succeeded.
            response.setErrcode(responseJson.getString("errcode"));
            response.setDescription(responseJson.getString("description"));
            response.setData(JSONObject.parseObject(responseJson.getString("data"), CheckResponse.class));
            if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
                CheckResponse checkResponse = (CheckResponse) response.getData();
                // The cyjgxx field is Base64-decoded, then gunzipped as UTF-8 text and parsed into
                // the invoice. If this step fails, the success code already copied stays but the
                // invoice is left unset.
                String invoiceStr = ZipUtil.gunzipStr(Base64.getDecoder().decode(checkResponse.getCyjgxx()), StandardCharsets.UTF_8.name());
                LOGGER.info(String.format("查验成功，发票数据 : [%s]", invoiceStr));
                checkResponse.setInvoice(JSONObject.parseObject(invoiceStr, CheckInvoiceResponse.class));
            }
        } catch (Exception e) {
            // Logs the exception with its stack trace and returns the response as filled so far.
            LOGGER.info("归集能力发票用途状态查询失败" + e.getMessage(), e);
        }
        return response;
    }

}
