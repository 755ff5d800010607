/*
 * Stand-in for the invoice cloud's expense-bill and invoice-assistant routes: the invoices, cover and attachments of
 * an expense bill, the invoices by serial number, and the WeChat card link (user key, mini-program link) with the
 * polling of what the phone pushed. It answers from the seeded clients (TaxCloudState).
 */
package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A client of the "remote" section may carry: {@code encrypt_key} (AES key of the encrypted request bodies),
 * {@code expenses}: [{expenseId, entityId, invoices: [invoice-cloud invoices with serialNo], cover: [{fileName,
 * fileData}], attachment: [{attachName, fileType, createTime, fileData}]}] (fileData: Base64 file content), and
 * {@code pushed}: {linkKey: [invoices the phone pushed under that link]}.
 * <ul>
 * <li>{@code msg_getInvoiceByExpense_id}: body AES-encrypted {expenseId}; data {expenseId, entityId, invoice:
 * [{serialNo, invoiceCode, invoiceNo}], cover, attachment} of the token's client, "1004" for an unknown bill, "1002"
 * for a body that does not decrypt with the client's key.</li>
 * <li>{@code query_invoice}: {serialNo: [...]}; data: the client's invoices with those serial numbers, "1005" when
 * none is found.</li>
 * <li>{@code get_user_key} (no token): {client_id, timestamp, sign = MD5 hex of client_id + client_secret +
 * timestamp, linkKey, ...}; data {userKey}, "1001" for a wrong sign.</li>
 * <li>{@code get_url_scheme} (GET, no token): ?linkKey=&amp;userKey=&amp;socketVersion=; data {miniUrlLink} of that
 * mini-program version for a user key issued for that link, "1003" otherwise.</li>
 * <li>{@code poll_push_invoice}: {linkKey}; data: what was pushed under the link (given once), null when nothing
 * was.</li>
 * </ul>
 */
public final class ExpenseRoutes {
    /** user key → the link it was issued for. */
    private static final Map<String, String> USER_KEYS = new HashMap<>();

    private ExpenseRoutes() {
    }

    static void register() {
        TaxCloudServer.route("/api/msg_getInvoiceByExpense_id", ExpenseRoutes::expenseInvoices);
        TaxCloudServer.route("/api/query_invoice", ExpenseRoutes::queryInvoice);
        TaxCloudServer.openRoute("/api/get_user_key", ExpenseRoutes::userKey);
        TaxCloudServer.openRoute("/api/get_url_scheme", ExpenseRoutes::urlScheme);
        TaxCloudServer.route("/api/poll_push_invoice", ExpenseRoutes::pollPush);
    }

    private static JSONObject expenseInvoices(Map<String, String> query, String body) {
        JSONObject client = TaxCloudState.clientOfToken(query.get("access_token"));
        String expenseId;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
                    client.getString("encrypt_key").getBytes(StandardCharsets.UTF_8), "AES"));
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(body.trim())), StandardCharsets.UTF_8);
            expenseId = JSONObject.parseObject(plain).getString("expenseId");
        } catch (Exception e) {
            return TaxCloudServer.result("1002", "报文解密失败");
        }
        JSONArray expenses = client.getJSONArray("expenses");
        for (int i = 0; expenses != null && i < expenses.size(); i++) {
            JSONObject expense = expenses.getJSONObject(i);
            if (expense.getString("expenseId").equals(expenseId)) {
                JSONObject data = new JSONObject();
                data.put("expenseId", expenseId);
                data.put("entityId", expense.getString("entityId"));
                JSONArray invoices = new JSONArray();
                JSONArray seeded = expense.getJSONArray("invoices");
                for (int j = 0; seeded != null && j < seeded.size(); j++) {
                    JSONObject invoice = new JSONObject();
                    for (String key : new String[]{"serialNo", "invoiceCode", "invoiceNo"}) {
                        invoice.put(key, seeded.getJSONObject(j).get(key));
                    }
                    invoices.add(invoice);
                }
                data.put("invoice", invoices);
                data.put("cover", expense.getJSONArray("cover"));
                data.put("attachment", expense.getJSONArray("attachment"));
                return ok(data);
            }
        }
        return TaxCloudServer.result("1004", "报销单不存在:" + expenseId);
    }

    private static JSONObject queryInvoice(Map<String, String> query, String body) {
        JSONObject client = TaxCloudState.clientOfToken(query.get("access_token"));
        JSONArray serialNos = JSONObject.parseObject(body).getJSONArray("serialNo");
        JSONArray found = new JSONArray();
        JSONArray expenses = client.getJSONArray("expenses");
        for (int i = 0; expenses != null && i < expenses.size(); i++) {
            JSONArray invoices = expenses.getJSONObject(i).getJSONArray("invoices");
            for (int j = 0; invoices != null && j < invoices.size(); j++) {
                if (serialNos != null && serialNos.contains(invoices.getJSONObject(j).getString("serialNo"))) {
                    found.add(invoices.getJSONObject(j).clone());
                }
            }
        }
        return found.isEmpty() ? TaxCloudServer.result("1005", "发票不存在:" + serialNos) : ok(found);
    }

    private static synchronized JSONObject userKey(Map<String, String> query, String body) {
        JSONObject request = JSONObject.parseObject(body);
        String clientId = request.getString("client_id");
        String secret = TaxCloudState.secretOf(clientId);
        if (secret == null || !TaxCloudServer.md5Hex(clientId + secret + request.getString("timestamp"))
                .equals(request.getString("sign"))) {
            return TaxCloudServer.result("1001", "签名错误");
        }
        String userKey = java.util.UUID.randomUUID().toString().replace("-", "");
        USER_KEYS.put(userKey, request.getString("linkKey"));
        JSONObject data = new JSONObject();
        data.put("userKey", userKey);
        return ok(data);
    }

    private static synchronized JSONObject urlScheme(Map<String, String> query, String body) {
        String linkKey = query.get("linkKey");
        if (linkKey == null || !linkKey.equals(USER_KEYS.get(query.get("userKey")))) {
            return TaxCloudServer.result("1003", "userKey无效");
        }
        JSONObject data = new JSONObject();
        data.put("miniUrlLink", "weixin://dl/business/?userKey=" + query.get("userKey") + "&linkKey=" + linkKey
                + "&socketVersion=" + query.get("socketVersion"));
        return ok(data);
    }

    private static JSONObject pollPush(Map<String, String> query, String body) {
        JSONObject client = TaxCloudState.clientOfToken(query.get("access_token"));
        JSONObject pushed = client.getJSONObject("pushed");
        Object invoices = pushed == null ? null : pushed.remove(JSONObject.parseObject(body).getString("linkKey"));
        return ok(invoices);
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = TaxCloudServer.result("0000", "成功");
        reply.put("data", data);
        return reply;
    }
}
