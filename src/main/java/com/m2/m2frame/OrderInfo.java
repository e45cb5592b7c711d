/*
 * Holds one purchase order parsed from a JSON string and turns it back into JSON to report its
 * outcome. The constructor fills fields from the order, the setters add receipt, result, pay type
 * and error code after the purchase, and toJson emits the combined record. Every field starts with
 * a default, so a partly parsed order still serialises.
 */
package com.m2.m2frame;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo {
    public String iapId = "";    // google playCode
    public String orderId = "";  // 支付订单ID
    public String productId = "";    // 商品ID
    public String productName = ""; // 商品名称
    public String productDes = "";   // 商品描述
    public String orderAmount = "";  // 商品价格
    public String serverId = "";     //服务器ID
    public String serverName = "";   // 服务器名称
    public String userId = "";       // 平台账号ID
    public String roleName = ""; // 角色名
    public String roleLevel = "";    // 角色等级
    public String vipLevel = "0";    // VIP等级
    public String extendInfo = "";   // 扩展参数
    public String receipt = "";      // 购买凭证data-json
    public String payType = "google";   // google、gash
    public String result = "-1";         // 购买结果： 0：成功； -1：失败
    public String code = "";            // 错误码，无错误时可为空
    public Integer sandbox = 1;     //掉单补单接口环境配置，1：正式环境  ，0：测试环境  ，不传默认为1
    public Integer audit = 1;       //掉单补单接口处理，1：立即处理，0：不处理，不传默认为1

    /**
     * All thirteen keys up to vipLevel are required; the first missing one throws, is caught, and
     * leaves it and every later field at its default while earlier ones are already set. Example:
     * without "serverId", iapId, orderId and productId are filled but userId stays empty, payType
     * "google" and sandbox 1.
     */
    public OrderInfo(String orderExt){
        try {
            JSONObject jsonObject = new JSONObject(orderExt);
            iapId = jsonObject.getString("iapId");
            orderId =jsonObject.getString("orderId");
            productId = jsonObject.getString("productId");
            serverId = jsonObject.getString("serverId");
            userId = jsonObject.getString("userId");
            extendInfo = jsonObject.getString("extendInfo");
            productName = jsonObject.getString("productName");
            productDes = jsonObject.getString("productDes");
            orderAmount = jsonObject.getString("orderAmount");
            serverName = jsonObject.getString("serverName");
            roleName = jsonObject.getString("roleName");
            roleLevel = jsonObject.getString("roleLevel");
            vipLevel = jsonObject.getString("vipLevel");

            // The optional keys are read only when all required ones were present; otherwise their
            // defaults remain.
            if(jsonObject.has("payType")) {
                payType = jsonObject.getString("payType");
            }

            if(jsonObject.has("sandbox")) {
                sandbox = jsonObject.getInt("sandbox");
            }

            if(jsonObject.has("audit")) {
                audit = jsonObject.getInt("audit");
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    public void setReceipt(String re){
        this.receipt = re;
    }
    public void setResult(String re){
        this.result = re;
    }
    public void setPayType(String re){
        this.payType = re;
    }
    public void setCode(String re){
        this.code = re;
    }

    /**
     * Only the identity, receipt and result fields are emitted; product name, description, amount,
     * server name, role and VIP data stay out of the output.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("iapId",this.iapId);
            json.put("orderId",this.orderId);
            json.put("productId",this.productId);
            json.put("serverId",this.serverId);
            json.put("userId",this.userId);
            json.put("extendInfo",this.extendInfo);
            json.put("receipt",this.receipt);
            json.put("payType",this.payType);
            json.put("result",this.result);
            json.put("code",this.code);
            json.put("sandbox",this.sandbox);
            json.put("audit",this.audit);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return json;
    }
}
