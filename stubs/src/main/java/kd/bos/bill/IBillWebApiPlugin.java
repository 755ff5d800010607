/*
 * Stand-in for the platform's custom web-API plug-in of a bill (kd.bos.bill.IBillWebApiPlugin).
 */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
