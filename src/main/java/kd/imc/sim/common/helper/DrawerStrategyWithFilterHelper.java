/*
 * Works out the drawer, payee and reviewer for a saved original bill. It resolves the bill's org
 * and jqbh, then picks a drawer strategy by testing each of the org's strategies against the bill.
 * The strategy then passes through dealDrawer, dealPayee and dealReviewer in turn, each filling
 * the same DrawerInfo.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

public class DrawerStrategyWithFilterHelper {


    private static final Log LOGGER = LogFactory.getLog(DrawerStrategyWithFilterHelper.class);


    public static DrawerInfo getOriginalBillDrawerStrategy(Object jqbh, DynamicObject originalBill) {

        // An unsaved bill has no usable primary key, so the lookup stops here with a MsgException
        // before any strategy query runs.
        if (null == originalBill.getPkValue() || "0".equals(originalBill.getPkValue())) {
            throw new MsgException(ResManager.loadKDString("原始单据没有保存，不能获取获取开票人策略"
                    , "DrawerStrategyWithFilterHelper_0", "imc-sim-service"));
        }
        Long orgId = DrawerStrategyHelper.getOrgId(originalBill);
        // The caller's jqbh is replaced by whatever DrawerStrategyHelper derives from it and the
        // bill.
        jqbh = DrawerStrategyHelper.getJqbh(jqbh, originalBill);
        DrawerInfo drawerInfo = new DrawerInfo();
        DrawerStrategyDTO strategy = getDrawerStrategyFromCache(orgId, originalBill);
        LOGGER.info(String.format("getOriginalBillDrawerStrategy获取开票人参数：orgId:%s,jqbh:%s,originalBillDrawer:%s,Strategy:%s,originalBillPk:%s"
                , orgId, jqbh, originalBill.getString("drawer"), JSONObject.toJSONString(strategy), originalBill.getPkValue()));
        DynamicObject devDynamicObject = DrawerStrategyHelper.dealDrawer(orgId, jqbh, originalBill.getString("drawer"), drawerInfo, strategy);
        // Order matters: the device object returned by dealDrawer is handed to dealPayee, and
        // dealPayee's result is handed to dealReviewer.
        devDynamicObject = DrawerStrategyHelper.dealPayee(orgId, jqbh, originalBill.getString("payee"), drawerInfo, devDynamicObject, strategy);
        DrawerStrategyHelper.dealReviewer(orgId, jqbh, originalBill.getString("reviewer"), drawerInfo, devDynamicObject, strategy);
        return drawerInfo;
    }

    /**
     * Returns the special strategy of the first org strategy whose filter_tag matches the bill, so
     * the query's row order decides between overlapping filters. It falls back to the default
     * strategy when the org has none or none match.
     */
    private static DrawerStrategyDTO getDrawerStrategyFromCache(Long orgId, DynamicObject originalBill) {

        DynamicObject[] array = DrawerStrategyHelper.queryDrawerStrategyByOrg(orgId);
        if (array.length == 0) {
            return DrawerStrategyHelper.getDefaultStrategy();
        }
        for (DynamicObject drawerConfig : array) {
            String filterStr = drawerConfig.getString("filter_tag");
            if (ConditionMatchHelper.verify(filterStr, originalBill)) {
                LOGGER.info(String.format("开票人策略已匹配到，策略id为[%s]，策略条件为[%s]", drawerConfig.getPkValue(), filterStr));
                return DrawerStrategyHelper.getSpecialStrategy(drawerConfig);
            }
        }

        return DrawerStrategyHelper.getDefaultStrategy();
    }


}
