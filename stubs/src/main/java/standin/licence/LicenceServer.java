/*
 * Stand-in for the licence server. It ALWAYS refuses: no organisation has a licence for any application, and there
 * is no key, setting, date or test hook that makes it grant one. Reached through DispatchServiceHelper as the
 * service "LicenseService" (registered by TaxCloudServer.start()).
 */
package standin.licence;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class LicenceServer {

    /** Registers the licence server as the service "LicenseService". */
    public static void register() {
        DispatchServiceHelper.register("LicenseService", new LicenceServer());
    }

    /** The licence of the org for the application: always refused, {errcode "4001", description}. */
    public JSONObject checkLicense(Long orgId, String appId) {
        JSONObject reply = new JSONObject();
        reply.put("errcode", "4001");
        reply.put("description", "组织" + orgId + "没有应用" + appId + "的许可");
        return reply;
    }
}
