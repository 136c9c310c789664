/*
 * Calls the invoice rule helpers directly, without running a scenario. TailDifferenceHelper gets
 * JSON detail rows built by item(). IssueInvoiceControlHelper reads the remark from a HostView
 * initialised with a new sim_vatinvoice and CreateInvoicePlugin. RedInvoiceUtil turns blue rows
 * built by blueItem() into red rows, and then into JSON. Each test builds its own data, so no
 * state is shared between tests.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.TailCheckResult;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.issuing.helper.TailDifferenceHelper;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

/**
 * 开票页面依赖的规则：明细税额尾差、特殊商品须注明备注、蓝票转红票的红冲金额不超过蓝票
 */
public class CreateInvoiceRulesTest {

    /**
     * Builds one detail row using the keys the tail check reads: xmje for amount, se for tax,
     * slText for the rate text and kce for the deduction. An empty kce leaves the amount
     * undeducted, as the first case shows.
     */
    private static JSONObject item(String amount, String tax, String rate, String kce) {
        JSONObject item = new JSONObject();
        item.put("xmje", amount);
        item.put("se", tax);
        item.put("slText", rate);
        item.put("kce", kce);
        return item;
    }

    /**
     * Copies the rows into a JSONArray in argument order, so row numbers in messages count from
     * the first argument. The first argument to the helper is null.
     */
    private static TailCheckResult check(JSONObject... items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.add(item);
        }
        return TailDifferenceHelper.checkTailDifference(null, array);
    }

    @Test
    void tailDifferenceOfRowsAndTotal() {
        // 行误差 0.06 以内通过，超过时指出行号
        assertTrue(check(item("100.00", "13.06", "0.13", "")).isCheckSuccess());
        // Row 2: 200.00 × 0.13 = 26.00 against 25.93 is off by 0.07, so the check fails. Rows are
        // numbered from 1.
        TailCheckResult row = check(item("100.00", "13.00", "0.13", ""), item("200.00", "25.93", "0.13", ""));
        assertFalse(row.isCheckSuccess());
        assertEquals("发票数据不合法[第2行，税额误差大于0.06]", row.getFailDescription());
        // 扣除额先从金额中减去；免税等非数字税率按 0 计
        assertTrue(check(item("1000.00", "18.00", "0.06", "700.00"), item("50.00", "0", "0.00Z1", "")).isCheckSuccess());
        // 60.00 is what 1000 × 0.06 would give without the deduction; against 300 × 0.06 = 18 it
        // is 42 off, which proves the deduction is applied.
        assertFalse(check(item("1000.00", "60.00", "0.06", "700.00")).isCheckSuccess());
        // 各行误差合计不超过 1.27
        JSONObject[] rows = new JSONObject[22];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = item("100.00", "13.06", "0.13", "");
        }
        TailCheckResult total = check(rows);
        assertFalse(total.isCheckSuccess());
        assertEquals("发票数据不合法[合计税额误差大于1.27]", total.getFailDescription());
        // The first 21 rows sum to 1.26, which stays within the limit.
        assertTrue(check(java.util.Arrays.copyOf(rows, 21)).isCheckSuccess());
    }

    @Test
    void specialGoodsNeedTheRemark() {
        // A bare view over a new sim_vatinvoice object; its remark is not set until the second
        // check below.
        HostView view = new HostView("sim_vatinvoice", new FormShowParameter());
        view.init(new DynamicObject(EntityMetadataCache.getDataEntityType("sim_vatinvoice")), new CreateInvoicePlugin());
        IssueInvoiceControlHelper helper = new IssueInvoiceControlHelper();
        // The rows give their codes under two keys, spbm and goodscode. The error below names row
        // 2 and the code given under goodscode.
        String items = "[{\"spbm\":\"1090511030000000000\"},{\"goodscode\":\"3050100000000000000\"}]";
        ErrorMsgDTO error = helper.checkSpecialTypeRemark(view, items);
        assertEquals("第2行商品编码3050100000000000000须在发票备注中注明建筑服务发生地及项目名称", error.getFailmsg());
        // Once a remark is set, the same items return null, meaning no error.
        view.getModel().setValue("remark", "深圳市南山区 科技园项目");
        assertNull(helper.checkSpecialTypeRemark(view, items));
        // An empty items string also yields null.
        assertNull(helper.checkSpecialTypeRemark(view, ""));
    }

    /**
     * Adds one blue row at quantity 1 and rate 0.13. taxamount is amount plus tax, and the
     * remaining red amount starts at the full amount. In the red test, a rowtype "2" row is
     * followed by its rowtype "1" discount row.
     */
    private static void blueItem(DynamicObjectCollection items, long id, String rowType, String amount, String tax) {
        DynamicObject item = items.addNew();
        item.set("id", id);
        item.set("goodsname", "商品" + id);
        item.set("rowtype", rowType);
        item.set("num", BigDecimal.ONE);
        item.set("taxrate", "0.13");
        item.set("amount", new BigDecimal(amount));
        item.set("tax", new BigDecimal(tax));
        item.set("taxamount", new BigDecimal(amount).add(new BigDecimal(tax)));
        item.set("itemremainredamount", new BigDecimal(amount));
    }

    @Test
    void redItemsDoNotExceedTheBlue() {
        DynamicObject blue = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectCollection items = blue.getDynamicObjectCollection("items");
        // 被折扣行与折扣行合为一行；全额折扣的商品不再红冲
        blueItem(items, 1, "2", "1000", "130");
        blueItem(items, 2, "1", "-100", "-13");
        blueItem(items, 3, "0", "500", "65");
        blueItem(items, 4, "0", "200", "26");
        blueItem(items, 5, "1", "-200", "-26");
        // Red rows take the negated net amounts and point back to their source blue row through
        // originalinvoiceitemid.
        DynamicObjectCollection red = RedInvoiceUtil.convertItemsBlueToRed(blue, items, "sim_vatinvoice");
        assertEquals(2, red.size());
        assertEquals(0, new BigDecimal("-900").compareTo(red.get(0).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("-1017").compareTo(red.get(0).getBigDecimal("taxamount")));
        // The merged row is emitted as a plain rowtype "0" row.
        assertEquals("0", red.get(0).getString("rowtype"));
        assertEquals(1L, red.get(0).get("originalinvoiceitemid"));
        assertEquals(0, new BigDecimal("-500").compareTo(red.get(1).getBigDecimal("amount")));
        assertEquals(3L, red.get(1).get("originalinvoiceitemid"));

        // Each JSON row carries its red amount in xmje, with the blue row's remaining red amount
        // beside it for the cap check.
        JSONArray json = RedInvoiceUtil.convertRedDynamicObjectItemsToJsonArray(blue, red);
        BigDecimal redTotal = BigDecimal.ZERO;
        for (int i = 0; i < json.size(); i++) {
            JSONObject row = json.getJSONObject(i);
            redTotal = redTotal.add(row.getBigDecimal("xmje"));
            // 红冲上限为蓝票明细的剩余可红冲金额
            assertTrue(row.getBigDecimal("xmje").abs().compareTo(row.getBigDecimal("itemremainredamount")) <= 0);
        }
        // −900 + −500 = −1400.
        assertEquals(0, new BigDecimal("-1400.00").compareTo(redTotal));
    }
}
