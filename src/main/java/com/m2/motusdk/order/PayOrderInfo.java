/*
 * Holds one purchase order as string fields, built from a JSON string and written out as three
 * JSON shapes. toJson reports the result with the receipt and code. toWebJson builds a server-side
 * check with numeric fields and the package name. toDetailJson carries the full order details,
 * without the receipt, result and code. The setters fill the receipt, result and code after the
 * purchase; every other field is set only by the constructor.
 */
package com.m2.motusdk.order;

import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderInfo {
    public String iapId = "";
    public String orderId = "";
    public String productId = "";
    public String productName = "";
    public String productDes = "";
    public String orderAmount = "";
    public String serverId = "";
    public String serverName = "";
    public String userId = "";
    public String roleName = "";
    public String roleLevel = "";
    public String vipLevel = "";
    public String extendInfo = "";
    public String receipt = "";
    public String sign = "";
    /**
     * Kept when the input has no payType key.
     */
    public String payType = "google";
    /**
     * Stays "-1" until setResult is called.
     */
    public String result = "-1";
    public String code = "";
    public String webId = "";
    public String transactionId = "";

    /**
     * Missing keys become "", except payType, which keeps its default, and transactionId, which
     * optString turns into "". If the text is not valid JSON, the exception is printed and every
     * field keeps its default. If a later read throws, the fields set before it keep their parsed
     * values.
     */
    public PayOrderInfo(String strExtendInfo) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(strExtendInfo);

            this.iapId = jsonObj.has("iapId") ? jsonObj.getString("iapId") : "";
            this.orderId = jsonObj.has("orderId") ? jsonObj.getString("orderId") : "";
            this.productId = jsonObj.has("productId") ? jsonObj.getString("productId") : "";
            this.serverId = jsonObj.has("serverId") ? jsonObj.getString("serverId") : "";
            this.userId = jsonObj.has("userId") ? jsonObj.getString("userId") : "";
            this.extendInfo = jsonObj.has("extendInfo") ? jsonObj.getString("extendInfo") : "";
            this.productName = jsonObj.has("productName") ? jsonObj.getString("productName") : "";
            this.productDes = jsonObj.has("productDes") ? jsonObj.getString("productDes") : "";
            this.orderAmount = jsonObj.has("orderAmount") ? jsonObj.getString("orderAmount") : "";
            this.serverName = jsonObj.has("serverName") ? jsonObj.getString("serverName") : "";
            this.roleName = jsonObj.has("roleName") ? jsonObj.getString("roleName") : "";
            this.roleLevel = jsonObj.has("roleLevel") ? jsonObj.getString("roleLevel") : "";
            this.vipLevel = jsonObj.has("vipLevel") ? jsonObj.getString("vipLevel") : "";
            this.payType = jsonObj.has("payType") ? jsonObj.getString("payType") : this.payType;
            this.webId = jsonObj.has("webId") ? jsonObj.getString("webId") : "";
            this.transactionId = jsonObj.optString("transactionId");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setResult(String result) {
        this.result = result;
    }


    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The keys are ones the constructor also reads, plus receipt, result and code, which it
     * ignores.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("iapId", this.iapId);
            jsonObj.put("orderId", this.orderId);
            jsonObj.put("productId", this.productId);
            jsonObj.put("serverId", this.serverId);
            jsonObj.put("userId", this.userId);
            jsonObj.put("extendInfo", this.extendInfo);
            jsonObj.put("receipt", this.receipt);
            jsonObj.put("payType", this.payType);
            jsonObj.put("result", this.result);
            jsonObj.put("code", this.code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Parse failures are printed, not thrown, and the object built so far is returned. For
     * example, a userId of "" makes Long.parseLong throw after gameid and webid are put, so the
     * result holds only those two keys.
     */
    public JSONObject toWebJson() {
        JSONObject webObj = new JSONObject();
        try {
            webObj.put("gameid", SdkData.gameId);
            webObj.put("webid", this.webId);
            // userId, iapId and orderAmount must be numeric text: for example, an orderAmount of
            // "0.99" is sent as the number 0.99.
            webObj.put("userid", Long.parseLong(this.userId));
            webObj.put("platform", SdkData.platformId);
            webObj.put("iapid", Integer.parseInt(this.iapId));
            webObj.put("orderid", this.orderId);
            webObj.put("money", Double.parseDouble(this.orderAmount));
            webObj.put("purchasetoken", this.receipt);
            webObj.put("packagename", DeviceInfo.getPackageName());
            webObj.put("productid", this.productId);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        return webObj;
    }

    /**
     * Every key here is one the constructor reads, so the output can be passed back to the
     * constructor to rebuild the same details. The receipt, result and code are not carried over.
     */
    public JSONObject toDetailJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("iapId", this.iapId);
            jsonObj.put("orderId", this.orderId);
            jsonObj.put("productId", this.productId);
            jsonObj.put("serverId", this.serverId);
            jsonObj.put("userId", this.userId);
            jsonObj.put("extendInfo", this.extendInfo);
            jsonObj.put("productName", this.productName);
            jsonObj.put("productDes", this.productDes);
            jsonObj.put("orderAmount", this.orderAmount);
            jsonObj.put("serverName", this.serverName);
            jsonObj.put("roleName", this.roleName);
            jsonObj.put("roleLevel", this.roleLevel);
            jsonObj.put("vipLevel", this.vipLevel);
            jsonObj.put("payType", this.payType);
            jsonObj.put("webId", this.webId);
            jsonObj.put("transactionId", this.transactionId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }
}
