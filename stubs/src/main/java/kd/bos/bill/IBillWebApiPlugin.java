// Stand-in for the Kingdee Cosmic platform (kd.bos): the custom open API service a request is routed to, members this app calls only.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    /** the platform hands over the request body's fields */
    default ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.success(null);
    }
}
