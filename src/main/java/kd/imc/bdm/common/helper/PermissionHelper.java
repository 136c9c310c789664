/*
 * Checks function permissions by looking for a row in perm_user_permitem that matches the current
 * user, app, entity and permission item. When no row exists it throws a business exception with a
 * localized message. The org-specific check also requires the org to match, while the temp-file
 * check adds no org condition, so a grant in any org passes it.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 功能权限校验：当前用户在组织下对应用的业务对象是否有权限项（用户权限项 perm_user_permitem），没有时抛出异常
 */
public class PermissionHelper {

    private static final String USER_PERM_ITEM = "perm_user_permitem";

    private PermissionHelper() {
    }

    /**
     * 校验当前用户在当前组织下的权限
     */
    public static void checkPermission(String appId, String entityNum, ImcPermItemEnum permItem) {
        // Takes the org from the current request context.
        checkPermission(appId, entityNum, RequestContext.get().getOrgId(), permItem);
    }

    /**
     * 校验当前用户在指定组织下的权限
     */
    public static void checkPermission(String appId, String entityNum, long orgId, ImcPermItemEnum permItem) {
        QFilter filter = userPermFilter(appId, entityNum, permItem.getPermId()).and("org", "=", orgId);
        if (!QueryServiceHelper.exists(USER_PERM_ITEM, filter.toArray())) {
            // %1$s receives the permission item id and %2$s the entity number.
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户在该组织下无权限项[%1$s]的权限（业务对象%2$s）",
                    "PermissionHelper_0", "imc-bdm-common"), permItem.getPermId(), entityNum));
        }
    }

    /**
     * 下载临时文件前校验当前用户有该业务对象的权限项
     */
    public static void checkTempFilePermission(String url, String appId, String entityNum, String permItemId) {
        if (!QueryServiceHelper.exists(USER_PERM_ITEM, userPermFilter(appId, entityNum, permItemId).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户无权限项[%1$s]的权限，不能下载文件%2$s",
                    "PermissionHelper_1", "imc-bdm-common"), permItemId, url));
        }
    }

    private static QFilter userPermFilter(String appId, String entityNum, String permItemId) {
        // The user always comes from the request context, so these checks only ever cover the
        // current user.
        return new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and("appid", "=", appId)
                .and("entitynum", "=", entityNum)
                .and("permitem", "=", permItemId);
    }
}
