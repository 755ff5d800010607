/*
 * Stand-in for the invoice cloud and the tax channel server: what that side holds for one taxpayer (tax number).
 * This issue needs only the current tax period; the later issues add the invoices with their selection state, the
 * statistics table and its status, and the login state.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONObject;

public class TaxpayerModel {
    private final String taxNo;
    /** The current tax period, "yyyyMM". */
    private String skssq;

    public TaxpayerModel(String taxNo) {
        this.taxNo = taxNo;
    }

    /** A taxpayer of the script's "remote" section: {"taxNo": ..., "skssq": "yyyyMM"}. */
    static TaxpayerModel fromJson(JSONObject json) {
        TaxpayerModel model = new TaxpayerModel(json.getString("taxNo"));
        model.skssq = json.getString("skssq");
        return model;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public String getSkssq() {
        return skssq;
    }
}
