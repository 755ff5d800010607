/*
 * Exposes two service entry points over parameter maps: one forwards a cover query to
 * QueryCoverOpenService and returns the result as a map, the other pulls an expense bill's
 * invoices from the invoice cloud and stores them locally. The sync path resolves client
 * credentials from configuration via getClient, gets an access token, and posts an encrypted
 * expense-id request. It then collects the serial numbers of the returned invoices, posts them to
 * a second endpoint, saves the invoice data and syncs attachments and covers. Each failing step
 * returns an error map built by ResultContant rather than throwing.
 */
package kd.imc.rim.servicehelper.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.collector.InvoiceHisImageSyncService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.QueryCoverOpenService;

public class ImageFileService {

    private static Log LOGGER = LogFactory.getLog(ImageFileService.class);

    /**
     * Delegates to QueryCoverOpenService, passing the param map through unchanged, and converts
     * the ApiResult into a map.
     */
    public Map<String, Object> queryCover(Map<String, Object> param){
        QueryCoverOpenService qcos = new QueryCoverOpenService();
        return ApiResult.toMap(qcos.doCustomService(param));
    }

    /**
     * 同步报销单的发票
     */
    public Map<String, Object> invoiceHisDataSyncBill(Map<String, Object> param){
        if("2233".equals(System.getProperty("hey.local.dev"))){
        }
        // The values are cast directly, so an orgId stored as anything other than a Long raises
        // ClassCastException here.
        String clientId = (String) param.get("clientId");
        Long orgId = (Long) param.get("orgId");
        String billId = (String) param.get("billId");
        //查客户端信息
        Map<String, String> client = getClient(clientId);
        // getClient yields null when neither the org-level nor the group-level table has an
        // enabled row for this clientId; code 3000 separates this configuration error from the
        // 9999 remote failures.
        if(client == null){
            return ResultContant.createJSONObject("3000",
                    "系统服务云-基础资料-财务数据-发票云配置，配置信息有误。");
        }
        // When the caller supplies no orgId, the org of the matched configuration row is used,
        // parsed back from the string getClient stored.
        if(orgId == null){
            orgId = Long.parseLong(client.get("orgId"));
        }

        AwsFpyService service = AwsFpyService.newInstance("sync_his");
        String token = null;
        // If the token cannot be obtained, the sync stops before any request is posted and the
        // exception message is returned under 9999.
        try {
            token = service.getAccessToken(client.get("clientId"), client.get("clientSecret"));
        } catch (Exception e) {
            return ResultContant.createJSONObject("9999",
                    "获取token失败：" + e.getMessage());
        }

        String url = service.getUrl("msg_getInvoiceByExpense_id", token);
        JSONObject awsParam = new JSONObject();
        awsParam.put("expenseId",billId);
        // Only this first request body is encrypted with the client's key; the later query_invoice
        // request is posted as plain JSON.
        String postContent = service.encrypt(awsParam.toJSONString(), client.get("encryptKey"));

        //查询报销单信息
        JSONObject expenseInfo = null;
        try {
            // The current time in milliseconds followed by the result of UUID.getRandomNum(3) is
            // appended as reqid on every call.
            url = url + "&reqid=" + System.currentTimeMillis() + UUID.getRandomNum(3);
            LOGGER.info("请求信息：url：{}, postContent：{}", url, postContent);
            expenseInfo = service.postAppJson(url, postContent);
        } catch (Exception e) {
            LOGGER.info("报错了：url：{}, postContent：{}", url, postContent);
            return ResultContant.createJSONObject("9999",
                    "获取报销单信息失败：" + e.getMessage());
        }
        // Anything other than a success response falls through to the final failure return, which
        // appends the raw response text.
        if(ResultContant.isSuccess(expenseInfo)){
            JSONObject data = expenseInfo.getJSONObject("data");
            JSONArray array = data.getJSONArray("invoice");
            if (!CollectionUtils.isEmpty(array)) {
                List<String> serialList = new ArrayList<>(16);
                for (int i = 0; i < array.size(); i++){
                    JSONObject invoice = array.getJSONObject(i);
                    // A missing serialNo adds null to the list, and the list is still sent.
                    serialList.add(invoice.getString("serialNo"));
                }
                String syncUrl = service.getUrl("query_invoice", token);
                awsParam = new JSONObject();
                awsParam.put("serialNo",serialList);
                awsParam.put("syncWcy","1");
                awsParam.put("expenseInfo","1");
                try {
                    LOGGER.info("同步aws发票{},{}", syncUrl, awsParam.toJSONString());
                    JSONObject result = service.postAppJson(syncUrl, awsParam.toJSONString());
                    if(!ResultContant.isSuccess(result)){
                        return ResultContant.createJSONObject("9999", "同步失败：" + result);
                    }
                    //保存数据
                    JSONArray invoiceData = result.getJSONArray("data");
                    InvoiceHisDataSyncService.saveInvoice(orgId, RequestContext.get(), invoiceData);
                    //保存影像
                    InvoiceHisImageSyncService.getInstance().syncAttachAndCover(data, billId);
                } catch (Exception e) {
                    return ResultContant.createJSONObject("9999", "下载发票数据失败：" + e.getMessage());
                }
                return ResultContant.createSuccessJSONObject();
            } else {
                // A missing or empty invoice array is reported as an error, not as an empty
                // success.
                return ResultContant.createJSONObject("9999","发票不存在");
            }

        }
        return ResultContant.createJSONObject("9999", "查询报销单失败" + expenseInfo);

    }

    /**
     * Looks up credentials first in the org-level invoice cloud config and then in the
     * merged-group config, filtering both by the enabled flag and client_id and taking only the
     * first matching row. The map holds orgId, clientId, clientSecret and encryptKey as strings;
     * String.valueOf turns a null field into the text "null".
     */
    private Map<String, String> getClient(String clientId){
        boolean enable = true;
        QFilter filter = new QFilter("client_id", "=", clientId);
        QFilter enableQFilter = new QFilter("enable", "=", enable);
        //查组织的配置信息
        DynamicObjectCollection configResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfg", "id,org,taxregnum,firmname,client_id,client_secret,encrypt_key",
                new QFilter[]{enableQFilter, filter});
        if(configResult != null && !configResult.isEmpty()){
            Map<String, String> client = new HashMap<>(4);
            DynamicObject config = configResult.get(0);
            client.put("orgId", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(config.get("org"))));
            client.put("clientId", String.valueOf(config.get("client_id")));
            client.put("clientSecret", String.valueOf(config.get("client_secret")));
            client.put("encryptKey", String.valueOf(config.get("encrypt_key")));
            return client;
        }
        //查合并集团的配置
        DynamicObjectCollection groupResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfgct", "client_id,client_secret,encrypt_key,createorg,taxregnum,firmname",
                new QFilter[]{enableQFilter, filter});
        if(groupResult != null && !groupResult.isEmpty()){
            Map<String, String> client = new HashMap<>(4);
            DynamicObject config = groupResult.get(0);
            client.put("orgId", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(config.get("createorg"))));
            client.put("clientId", String.valueOf(config.get("client_id")));
            client.put("clientSecret", String.valueOf(config.get("client_secret")));
            client.put("encryptKey", String.valueOf(config.get("encrypt_key")));
            return client;
        }
        return null;
    }
}
