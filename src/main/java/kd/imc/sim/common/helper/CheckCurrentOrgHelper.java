/*
 * Checks permissions on rows selected in a list by collecting their distinct orgid values and
 * asking PermissionHelper about each organization, under the sim app and the rows' entity name.
 * One entry point also rejects a selection spanning more than one organization before checking;
 * the other checks every organization found.
 */
package kd.imc.sim.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 列表选中数据的组织权限校验：当前用户须在所选数据的组织（orgid）下有该权限项
 */
public class CheckCurrentOrgHelper {

    private static final String APP_ID = "sim";

    private CheckCurrentOrgHelper() {
    }

    /**
     * 所选数据须属于同一组织，且当前用户在该组织下有权限
     */
    public static void checkPermissonAndIsSameOrg(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] objects) {
        Set<Long> orgIds = getOrgIds(objects);
        // Thrown before any permission check, so a mixed selection fails with this message even
        // where the user has rights in both organizations.
        if (orgIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选数据不属于同一组织，请选择同一组织的数据",
                    "CheckCurrentOrgHelper_0", "imc-sim-common"));
        }
        checkOrgs(objects, orgIds, permItem);
    }

    /**
     * 当前用户在所选数据的每个组织下都须有权限
     */
    public static void checkSelectRowsCurrentAuthor(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] objects) {
        checkOrgs(objects, getOrgIds(objects), permItem);
    }

    private static void checkOrgs(DynamicObject[] objects, Set<Long> orgIds, ImcPermItemEnum permItem) {
        for (Long orgId : orgIds) {
            // The entity name comes from the first row, so all rows are taken to share one entity
            // type; an empty array gives an empty set and no check at all.
            PermissionHelper.checkPermission(APP_ID, objects[0].getDataEntityType().getName(), orgId, permItem);
        }
    }

    private static Set<Long> getOrgIds(DynamicObject[] objects) {
        // A LinkedHashSet drops duplicate organizations and keeps first-seen order, so each
        // organization is checked once.
        Set<Long> orgIds = new LinkedHashSet<>(objects.length);
        for (DynamicObject object : objects) {
            orgIds.add(DynamicObjectUtil.getDynamicObjectLongValue(object.get("orgid")));
        }
        return orgIds;
    }
}
