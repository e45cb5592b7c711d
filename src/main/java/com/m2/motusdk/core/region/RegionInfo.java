/*
 * Region record holding a code, display name and dial code, built from the SDK's country-code JSON
 * and the app's string resources. It adds or removes the dial-code prefix on a mobile number, and
 * leaves CN numbers unchanged.
 */
package com.m2.motusdk.core.region;

import android.content.Context;

import com.m2.motusdk.core.data.SdkData;

import org.json.JSONObject;

public class RegionInfo {
	public String code; // country code
	public String name;
	public String dialCode;
	public boolean checked;

	static public RegionInfo forCode(Context ctx, String code) {
		RegionInfo result = new RegionInfo();

		JSONObject countryCode = SdkData.getCountryCodeJson();
		if (countryCode == null) {
			// With no JSON available, every field of the returned record stays null.
			return result;
		}

		if(code == null || "".equals(code)){
			code = "CN";
		}else{
			if(!countryCode.has(code)){
				code = "CN";
			}
		}

		result.dialCode = countryCode.optString(code);
		// The name resource is looked up as name_ plus the lowercase code, so US gives name_us; an
		// id of 0 means no such resource, and name stays null.
		int resId = ctx.getResources().getIdentifier("name_" + code.toLowerCase(), "string", ctx.getPackageName());
		if(resId != 0) {
			result.name = ctx.getResources().getString(resId);
		}
		result.code = code;

		return result;
	}

	public String prefixDialCode(String mobile){
		if(code.equals("CN")){
			return mobile;
		}

		// For example, dial code 44 and number 7700 give 447700; no plus sign is added.
		return dialCode+mobile;
	}

	public String stripDialCode(String mobile){
		if(code.equals("CN")){
			return mobile;
		}

		if(mobile.startsWith(dialCode)) {
			return mobile.substring(dialCode.length());
		}else{
			return mobile;
		}

	}

	public void loadName(Context ctx){
		int resId = ctx.getResources().getIdentifier("name_" + code.toLowerCase(), "string", ctx.getPackageName());
		if(resId != 0) {
			this.name = ctx.getResources().getString(resId);
		}
	}
}
