/*
 * Stand-in for the invoice cloud and the tax channel server: its state. The taxpayer models by tax number, the API
 * clients it knows (client id and secret; for Bw the app key and secret) and the access tokens it has issued.
 */
package standin.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class TaxCloudState {
    private static final Map<String, TaxpayerModel> TAXPAYERS = new LinkedHashMap<>();
    /** client_id (Bw: app_key) → client_secret (Bw: app_secret). */
    private static final Map<String, String> CLIENTS = new HashMap<>();
    /** access token → the client it was issued to. */
    private static final Map<String, String> TOKENS = new HashMap<>();
    /** client_id → the client as seeded (the keys a channel reads besides the secret, e.g. encrypt_key). */
    private static final Map<String, JSONObject> CLIENT_ROWS = new HashMap<>();

    private TaxCloudState() {
    }

    /**
     * Adds what the script's "remote" section holds: {"taxpayers": [{"taxNo", "skssq"}], "clients": [{"client_id",
     * "client_secret"}]} (both optional; a taxpayer with a known tax number replaces it). A client may carry more keys
     * that a channel reads (ExpenseRoutes: encrypt_key, expenses, pushed).
     */
    public static synchronized void seed(JSONObject remote) {
        JSONArray taxpayers = remote.getJSONArray("taxpayers");
        for (int i = 0; taxpayers != null && i < taxpayers.size(); i++) {
            TaxpayerModel model = TaxpayerModel.fromJson(taxpayers.getJSONObject(i));
            TAXPAYERS.put(model.getTaxNo(), model);
        }
        JSONArray clients = remote.getJSONArray("clients");
        for (int i = 0; clients != null && i < clients.size(); i++) {
            JSONObject client = clients.getJSONObject(i);
            CLIENTS.put(client.getString("client_id"), client.getString("client_secret"));
            CLIENT_ROWS.put(client.getString("client_id"), (JSONObject) client.clone());
        }
    }

    /** Forgets the taxpayers, the clients and the tokens. */
    public static synchronized void clear() {
        TAXPAYERS.clear();
        CLIENTS.clear();
        TOKENS.clear();
        CLIENT_ROWS.clear();
    }

    /** The taxpayer's model, or null for a tax number it does not know. */
    public static synchronized TaxpayerModel taxpayer(String taxNo) {
        return TAXPAYERS.get(taxNo);
    }

    /** The seeded taxpayers, in seeding order. */
    public static synchronized List<TaxpayerModel> taxpayers() {
        return new ArrayList<>(TAXPAYERS.values());
    }

    /** The secret the client was seeded with, or null for an unknown client. */
    static synchronized String secretOf(String clientId) {
        return clientId == null ? null : CLIENTS.get(clientId);
    }

    static synchronized String issueToken(String clientId) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, clientId);
        return token;
    }

    /** The client the token was issued to, as seeded, or null for an unknown token. */
    static synchronized JSONObject clientOfToken(String token) {
        return token == null || !TOKENS.containsKey(token) ? null : CLIENT_ROWS.get(TOKENS.get(token));
    }

    static synchronized boolean knowsToken(String token) {
        return token != null && TOKENS.containsKey(token);
    }
}
