/*
 * Test fixture that starts the tax platform server in its constructor and loads scenario data into
 * DataStore, putting the server's address in place of ${stub}. It drives issuing: submit queues an
 * invoice and delivers the published messages, and the task methods run the sync tasks and then
 * deliver again. Reads go straight to DataStore. An instance must be closed to stop the server, so
 * tests use try-with-resources; scenario and lqptData are static and need no running server.
 */
package kd.imc.sim.task;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.TaxPlatformServer;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 开票测试夹具：启动税务平台替身，载入场景数据（${stub} 换成平台地址），提交开票队列、运行定时任务、读库
 */
public class IssuePlatformFixture implements AutoCloseable {

    private final TaxPlatformServer platform = new TaxPlatformServer();

    private final String url;

    public IssuePlatformFixture() {
        // start returns the address that replaces ${stub} in scenario data.
        url = platform.start();
    }

    public static String scenario(String name) throws IOException {
        // Resources come from the classpath under /scenarios/ and are read as UTF-8.
        try (InputStream in = IssuePlatformFixture.class.getResourceAsStream("/scenarios/" + name)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** 载入场景文件的 data，平台地址中的 /hold/... 换成 hold（空为不压单） */
    public void load(String scenarioName, String fromHold, String toHold) throws IOException {
        // The hold path is replaced before ${stub}, and passing the same value twice leaves the
        // text unchanged. clear runs first so no rows from an earlier load remain.
        String text = scenario(scenarioName).replace(fromHold, toHold).replace("${stub}", url);
        DataStore.clear();
        DataStore.load(JSON.parseObject(text).getJSONObject("data"));
    }

    /** issue-device-held.json 的数据改为乐企开票：数电发票，乐企地址 lqptUrl，一段已分配的发票号码 */
    public static JSONObject lqptData(String lqptUrl) throws IOException {
        // Only the first row of each edited table is changed.
        JSONObject data = JSON.parseObject(scenario("issue-device-held.json")).getJSONObject("data");
        data.getJSONArray("bdm_imc_config").getJSONObject(0).fluentPut("configtype", "bdm_lqpt").put("configvalue", lqptUrl);
        data.getJSONArray("bdm_enterprise_baseinfo").getJSONObject(0).put("issuechannel", "lqpt");
        data.getJSONArray("sim_vatinvoice").getJSONObject(0).put("invoicetype", "082");
        data.put("bdm_lqpt_yfm", JSONArray.parseArray(
                "[{\"id\": 1, \"nsrsbh\": \"91440300MA5DEV0001\", \"fpqshm\": \"26442000000000000101\", \"fpzzhm\": \"26442000000000000199\"}]"));
        return data;
    }

    public void load(JSONObject data) {
        DataStore.clear();
        // Serialized to text so ${stub} can be replaced anywhere in the data, then parsed back for
        // the store.
        DataStore.load(JSON.parseObject(data.toJSONString().replace("${stub}", url)));
    }

    /** 提交开票队列；如队列，在提交返回后投递 */
    public void submit(long invoiceId) {
        // deliverPublished hands over the messages published during submit, so the consumer has
        // already run when this method returns.
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{row("sim_vatinvoice", invoiceId)});
        MqPublishUtils.deliverPublished();
    }

    public void runTgTask() {
        // Runs with a null context and empty parameters.
        new SyncTGInvoiceTask().execute(null, new HashMap<>());
        MqPublishUtils.deliverPublished();
    }

    public void runLqptTask() {
        new SyncLqptInvoiceTask().execute(null, new HashMap<>());
        MqPublishUtils.deliverPublished();
    }

    public DynamicObject row(String entity, long id) {
        return DataStore.find(entity, id);
    }

    public List<DynamicObject> rows(String entity) {
        return DataStore.all(entity);
    }

    @Override
    public void close() {
        platform.stop();
    }
}
