/*
 * Parses a game role's details from a JSON string into string fields and serialises a subset of
 * them back to JSON. The constructor reads each key through safeGetString, which turns a missing
 * key into an empty string, and toJson writes the server, role and cpUid fields. GameAction lists
 * string codes for role events.
 */
package com.m2.m2frame;

import org.json.JSONException;
import org.json.JSONObject;

public class RoleInfo {
    public String serverId = "";
    public String serverName = "";
    public String roleId = "";
    public String roleName = "";
    public String roleLevel = "";
    public String roleCreateTime = "0";
    public String cpUid = "";
    public String guildName = "无";
    public String guildId = "0";
    public String guildTitleId = "0";
    public String guildTitleName = "无";
    public String gender = "无";
    public String vipLevel = "0";
    public String power = "0";
    public String gameAction ="";
    public String friends = "";

    /**
     * Missing keys overwrite the defaults with empty strings, so {"roleId":"9"} leaves guildName
     * "" rather than "无"; gender is never read and keeps "无". Only input that is not a JSON object
     * keeps every default, via the catch.
     */
    public RoleInfo(String sRoleInfo) {
        try {
            JSONObject jsonObject = new JSONObject(sRoleInfo);
            serverId = safeGetString(jsonObject, "serverId");
            serverName = safeGetString(jsonObject, "serverName");
            roleId = safeGetString(jsonObject, "roleId");
            roleName = safeGetString(jsonObject, "roleName");
            roleLevel = safeGetString(jsonObject, "roleLevel");
            roleCreateTime = safeGetString(jsonObject, "roleCreateTime");
            cpUid = safeGetString(jsonObject, "cpUid");
            gameAction = safeGetString(jsonObject, "gameAction");
            vipLevel = safeGetString(jsonObject, "vipLevel");
            guildName = safeGetString(jsonObject, "guildName");
            guildId = safeGetString(jsonObject, "guildId");
            guildTitleId = safeGetString(jsonObject, "guildTitleId");
            guildTitleName = safeGetString(jsonObject, "guildTitleName");
            friends = safeGetString(jsonObject, "friends");
            power = safeGetString(jsonObject, "power");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string both when the key is absent and when getString fails for it.
     */
    private String safeGetString(JSONObject extjson, String word) {
        try {
            if (extjson.has(word)) {
                return extjson.getString(word);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Guild, VIP, power, gender, friends and gameAction are not written.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("serverId", serverId);
            json.put("serverName", serverName);
            json.put("roleId", roleId);
            json.put("roleName", roleName);
            json.put("roleLevel", roleLevel);
            json.put("roleCreateTime", roleCreateTime);
            json.put("cpUid", cpUid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Interface fields are implicitly public static final, so these codes are constants shared by
     * all users.
     */
    public interface GameAction {
        String ENTER_SERVER = "1";
        String LEVEL_UP = "2";
        String CREATE_ROLE = "3";
        String LOGIN = "4";
        String ROLE_LOGOUT = "5";
        String ENTER_GAME = "6";
        String GUIDE_COMPLETE = "7";
    }
}
