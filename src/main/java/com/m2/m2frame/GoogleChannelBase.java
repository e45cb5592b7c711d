/*
 * Bridges a game's Lua layer to the M2 account and payment SDK and to analytics, push and ad
 * helpers on Android. Lua requests arrive through the ChannelBase overrides, chiefly login, pay,
 * logout and the string-keyed extenInter dispatcher, and are forwarded to M2SDK, TDSDKUtil,
 * AdjustUtil, FacebookUtil or M2FCMService. Results flow back through the M2InitCallback
 * registered in initM2SDK, which relays each SDK event to Lua via ChannelUtils. Activity lifecycle
 * calls are passed on to M2SDK and to the ad layer through GlobalFuntion. SDK error logs that
 * arrive before Lua signals readiness with the "initSDK" request are held in a static map and
 * flushed once.
 */
package com.m2.m2frame;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.m2.motusdk.api.M2CommonCallback;
import com.m2.motusdk.api.M2InitCallback;
import com.m2.motusdk.api.M2SDK;
import com.m2.sdk.ChannelAndroid;
import com.m2.sdk.ChannelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleChannelBase extends ChannelBase {
    /**
     * Buffered SDK error logs keyed by arrival time in milliseconds; it is static, so every
     * instance shares it, and only resendLog empties it.
     */
    private static final HashMap<Long, String> sdkLogMap = new HashMap<>();
    private  boolean hasinit = false;
    private List<NameValuePair> param;
    private static final String TAG = "GoogleChannelBase";
    /**
     * Reads the platform id from PlatformInfo and falls back to "2" when it is null or empty; a
     * non-numeric value makes Integer.parseInt throw, so construction fails.
     */
    public GoogleChannelBase(){
    	 System.out.println("GoogleChannelBase");       
        String platform_id = PlatformInfo.getInfoWithKey("PLATFORM_ID", "");
        if(platform_id ==null || platform_id.equals(""))
			platform_id ="2";//默认平台
        ChannelAndroid.setPlatform(Integer.parseInt(platform_id));
        
    }
    private ProgressDialog progressDialog;
    @Override
    public void platformExit()
    {
    	    	
    }
    
    /**
     * A Toast must be shown on the UI thread, so the call is posted there and this method can be
     * called from any thread.
     */
    private void showTip(final String tips){
    	AppActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppActivity.getActivity(), tips, Toast.LENGTH_SHORT).show();				
			}
		});
    }
    
    @Override
    public void init(String extstr){
    	// Repeated calls return here, so Lua is notified and Adjust is initialised at most once
    	// per instance.
    	if(hasinit)return;
    	param = new ArrayList<>();

        ChannelUtils.onInitedRespone("");   //通知lua层初始化成功
        AdjustUtil.getInstance().init(AppActivity.getActivity());
    	hasinit = true;
    }
    
    @Override
    public void share(String extstr){

        M2SDK.share(extstr);

    }

    @Override
    public void pay(String param){
        // The raw JSON string is forwarded unchanged; the outcome comes back asynchronously
        // through onPayRespone in initM2SDK.
        Log.e(TAG, "pay param =" + param);
        M2SDK.pay(param);
    }
    
    @Override
    public void logout(String param){
              //通知Lua层登出状态成功 
		ChannelUtils.onLogoutRespone("");

        // Lua is notified before the SDK call, so its logout response does not depend on what the
        // SDK does.
        M2SDK.logout("");
    }

    public void setFacebookData(String key,String value){
        // Writes to preferences file "fb". commit writes synchronously and blocks the calling
        // thread.
        SharedPreferences shared = AppActivity.getActivity().getSharedPreferences("fb",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = shared.edit();		 //编辑文件
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Returns an empty string when the key was never stored by setFacebookData.
     */
    public String getFacebookData(String key){
        SharedPreferences shared = AppActivity.getActivity().getSharedPreferences("fb",Context.MODE_PRIVATE);
        return shared.getString(key,"");
    }

    public void facebookLogin(){

    }

    @Override
    public void login(String extstr){
    	 
        // The type defaults to empty, so valid JSON without a "type" key triggers no login, while
        // unparsable input falls back to "motu". Example: {"type":"motu"} and "abc" both reach
        // M2SDK.login, but {} does nothing.
        String type = "";
        try {
            JSONObject jsonObject = new JSONObject(extstr);
            if (jsonObject.has("type")) {
                type = jsonObject.getString("type");
            }
        }catch (JSONException e){
            e.printStackTrace();
            type = "motu";
        }

		 if(type.equals("motu")){

			 M2SDK.login(extstr);
		 }
    }
    
    @Override
    protected void showLoading(){    
            // Each call builds a new non-cancelable dialog and replaces the reference that
            // hideLoading later cancels and clears.
            progressDialog = new ProgressDialog(ChannelUtils.getActivity());
            progressDialog.setMessage("正在加载...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();      
    }
    
    @Override
    protected void showLoading(String message) {
            // Same as showLoading() but with caller-supplied text.
            progressDialog = new ProgressDialog(ChannelUtils.getActivity());
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
    }
    
    @Override
    protected void hideLoading(){   
    	// The null check makes hideLoading harmless when no dialog is showing or it was already
    	// hidden.
    	if(progressDialog != null)
    	{
                progressDialog.cancel();
                 progressDialog = null;
    	}
    }   

    private void showMessage(String title, String message){
        new AlertDialog.Builder(AppActivity.getActivity()).setTitle(title).setMessage(message)
                .setPositiveButton("確定", null).show();
    }
  
    @Override
    public void activityCreate(Bundle savedInstanceState) { 

    	String clientTime = Integer.toString(ChannelAndroid.getCurrentPlatform());
    	if(!ChannelAndroid.adId.equals("0"))
    		clientTime = ChannelAndroid.adId;

        // The SDK and its callbacks are set up before the ad layer's init call and the permission
        // request below.
        initM2SDK();

    	//广告界面的Init
        GlobalFuntion.mainAdReflectCall("init");

        // When requestPermissions returns false the flag is set here at once; when it returns true
        // the flag is left for onPermissionsOK to set.
        if(!M2SDK.requestPermissions(AppActivity.getActivity()))
            AppActivity.getActivity().isRequestPermissionsResult = true;

    }

    private void initM2SDK(){
        M2SDK.initSDK(AppActivity.getActivity(), new M2InitCallback() {
            @Override
            public void onInitSuccess(String userinfo) {
                // Stored for Lua to fetch later with the "getSdkInitResult" request; until then it
                // stays empty.
                sdkInitResult = userinfo;
            }

            @Override
            public void onShareRespone(String param){
                ChannelUtils.onShareRespone(param);
            }

            @Override
            public void onLoginRespone(String param){
                ChannelUtils.onLoginRespone(param);
            }


            @Override
            public void onSwitchRespone(String result) {
                ChannelUtils.onExtenInterRespone("switchAccount", result);
            }

            @Override
            public void onPwdChangeRespone(String result) {
                ChannelUtils.onExtenInterRespone("switchAccount", result);
            }

            @Override
            public void onPayRespone(String param){
                ChannelUtils .onPayRespone(param);
            }

            @Override
            public void onBindRespone(String bindUrl, M2CommonCallback callback) {
                // The callback is kept so Lua's later "checkBindResult" request can answer the
                // SDK; a newer bind request replaces it.
                checkBindCallback = callback;
                
                ChannelUtils.onExtenInterRespone("checkBind", bindUrl);

            }

            @Override
            public void onPermissionsOK(){
                AppActivity.getActivity().isRequestPermissionsResult = true;
            }

            @Override
            public void onLog(int logtype, String alog) {
                // 1: SDK error log, 0: charge log; error logs are buffered until Lua is ready
                if (!isLuaValid) {
                    // Before Lua is ready only error logs are kept; charge logs and any other type
                    // are dropped rather than buffered.
                    if (logtype == 1)
                        sdkLogMap.put(System.currentTimeMillis(), alog);
                    return;
                }

                // Once Lua is ready, logs go straight through and types other than 0 and 1 are
                // ignored.
                if (logtype == 1) {
                    ChannelUtils.onExtenInterRespone("m2SDKError", alog);
                }else if(logtype == 0){
                    ChannelUtils.onExtenInterRespone("sendChargeLog", alog);
                }
            }

            @Override
            public void onAccountDel(String param) {
                ChannelUtils.onExtenInterRespone("accountDelete", param);
            }
        });
    }

    /**
     * Set only by luaInit and never reset; it decides whether onLog buffers or forwards.
     */
    private boolean isLuaValid = false;
    //转发缓存的日志
    private synchronized void resendLog() {
        if (sdkLogMap.isEmpty())
            return ;
        // HashMap keeps no order, so buffered logs are sent in no particular order, and all of
        // them are cleared after the loop.
        Iterator<Long> iter = sdkLogMap.keySet().iterator();
        while (iter.hasNext()) {
            Long time = iter.next();
            String value = sdkLogMap.get(time);
            if (value == null)
                value = "";
            // The delay is whole seconds since the log was buffered: stored at 10,000 ms and sent
            // at 15,500 ms gives 5. If the clock now reads no later than the key, the delay stays
            // 0.
            long deltaTime = System.currentTimeMillis();
            long sendTime = 0;
            if (deltaTime > time) {
                sendTime = (deltaTime - time)/1000;
            }
            String values = "";
            try {
                // JSON logs get a "delayTime" field added; for non-JSON text parsing fails and
                // values stays empty.
                JSONObject jsonObject = new JSONObject(value);
                jsonObject.put("delayTime",sendTime);
                values = jsonObject.toString();
            }catch (JSONException e) {
                e.printStackTrace();
            }
            // Only a failed parse leaves values empty, since a parsed object never serialises to
            // an empty string; the delay is then prefixed, e.g. "delayTime:5/raw text".
            if ("".equals(values)) {
                values = "delayTime:" + sendTime + "/" + value;
            }
            ChannelUtils.onExtenInterRespone("m2SDKError", values);
            Log.d(TAG, "m2SDKError:" + values);
        }
        sdkLogMap.clear();
    }
    
  //是否存在用户中心
  	@Override
  	public boolean activityExist(){
  		return false;  		
  	}
  	
  //用户中心
    @Override
    public void userCenter(){
    	

    }       

    @Override
    public boolean checkNetwork() {
        return false;
    }

    @Override
    public  void saveInstanceState(Bundle outState){

    }

    @Override
    public void activityOnStart(){

    }

    @Override
    public void activityOnReStart(){

    }
    
    //SDK对平台活动的调用
    @Override
    public void activityPause() {
    	//通知广告界面界面Pause状态
        GlobalFuntion.mainAdReflectCall("onPause");
    }
    
    @Override
    public void activityResume() {
    	//通知广告界面界面Resume状态   	
        GlobalFuntion.mainAdReflectCall("onResume");
        // The ad layer resumes before the SDK; on destroy the order is reversed, SDK first.
        M2SDK.onResume();
    }
    
    @Override
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        M2SDK.onActivityResult(requestCode, resultCode, data);
        
    	// Returns true for every result, whether or not the SDK handled the request code.
    	return true;
    }

    @Override
    public void activityDestory() {
        M2SDK.onDestroy();
    	//通知广告界面界面destroy状态
        GlobalFuntion.mainAdReflectCall("onDestroy");
    }

    @Override
	public void activityConfigurationChanged(Configuration newConfig) {
    
    }

    @Override
    public void activityStop()
    {
      
    }

    @Override
    public void activityWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void activityRequestPermissions() {
        Log.i(TAG, "use sdk request permissions");
    }

    @Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
        M2SDK.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
    

    @Override
    public void onNewIntent(Intent intent) {
      
        
    }

    @Override
    public void extenInter(String params, String jsonparam) {

        Log.d(TAG,"extenInter type " + params);
        Log.d(TAG,"extenInter ext " + jsonparam);

        // Dispatches on the request name; names not matched below are ignored and get no response
        // to Lua.
        if (params.equals("keyBackActivity")) {
            ChannelUtils.actionActivity.showTips();
        }else if(params.equals("showVideo")){

            String type = "";
            try {
                JSONObject jsonObject = new JSONObject(jsonparam);
                // A missing videoType or bad JSON leaves type empty, and GlobalFuntion.showVideo
                // is still called with it.
                type = jsonObject.getString("videoType");

            }catch (JSONException e){
                e.printStackTrace();
            }

            GlobalFuntion.showVideo(type);

        }else if(params.equals("requestProductInfo")){
            // The product info comes back asynchronously and is returned to Lua under the same
            // request name.
            M2SDK.requestProductInfo(jsonparam, new M2CommonCallback() {
                @Override
                public void onResult(String s) {
                    ChannelUtils.onExtenInterRespone("requestProductInfo",s);
                }
            });
        }else if(params.equals("fbEvent")){
            FacebookUtil.getInstance().facebookEvent(jsonparam);
        }else if(params.equals("adjustEvent")){
            AdjustUtil.getInstance().adjustEvent(jsonparam);
        }else if(params.equals("checkOrder")){
            M2SDK.checkOrder(jsonparam);

        }else if(params.equals("accountInfo")){
            M2SDK.accountInfo();

        }else if(params.equals("checkBindResult")){
            // Answers the callback saved by onBindRespone with Lua's result.
            checkBindCallback.onResult(jsonparam);

        }else if(params.equals("m2sdkGetInfo")){
            String info = M2SDK.getSDKInfo();

            ChannelUtils.onExtenInterRespone("m2sdkGetInfo", info);
        }else if(params.equals("switchAccount")){
            M2SDK.switchAccount("");
        }else if(params.equals("getSdkInitResult")){
            // Returns whatever onInitSuccess stored, or an empty string if init has not succeeded
            // yet.
            ChannelUtils.onExtenInterRespone("getSdkInitResult", sdkInitResult);
        }else if(params.equals("config")){
            M2SDK.setConfig(jsonparam);
        }else if(params.equals("sendBiInstall")){
            M2SDK.sendBiEvent("install");
        }else if(params.equals("sendBiStartup")){
            M2SDK.sendBiEvent("start_up");
        }else if(params.equals("bindAccount")){
            M2SDK.bindAccount();
        }else if(params.equals("bindPhone")){
			M2SDK.bindPhone();
		}else if(params.equals("getBindInfo")) {
			M2SDK.getBindInfo(new M2CommonCallback() {
				@Override
				public void onResult(String ext) {
					ChannelUtils.onExtenInterRespone("getBindInfo", ext);
				}
			});
		}else if(params.equals("accountDelete")){
            M2SDK.accountDelete();
        }else if(params.equals("initSDK")){
            // Lua signals readiness here, which lets buffered SDK error logs be flushed.
            luaInit();
        }
        else if(params.equals("getFCMToken")){
            M2FCMService.getToken();
        }
        else if(params.equals("subscribeToTopic")){
            M2FCMService.subscribeToTopic(jsonparam);
        }
        else if(params.equals("unsubscribeFromTopic")){
            M2FCMService.unsubscribeFromTopic(jsonparam);
        }else if(params.equals("setAccountId")){
            TDSDKUtil.getInstance().login(jsonparam);

        }else if(params.equals("onLogout")){
            TDSDKUtil.getInstance().logout();
        }else if(params.equals("tdSetSuperProperties")){
            TDSDKUtil.getInstance().setSuperProperties(jsonparam);
        } else if(params.equals("tdTrackEvent")){
            TDSDKUtil.getInstance().trackEvent(jsonparam);
        } else  if(params.equals("tdTimeEvent")){
            TDSDKUtil.getInstance().timeEvent(jsonparam);
        }else  if(params.equals("tdUserSet")){
            TDSDKUtil.getInstance().userSet(jsonparam);
        }else  if(params.equals("tdUserSetOnce")){
            TDSDKUtil.getInstance().userSetOnce(jsonparam);
        }else  if(params.equals("tdUserAdd")){
            TDSDKUtil.getInstance().userAdd(jsonparam);
        }else if(params.equals("tdAjRegister")){
            AdjustUtil.getInstance().register(jsonparam);
        }else if(params.equals("tdGetPresetProp")){
            ChannelUtils.onExtenInterRespone("tdGetPresetProp", TDSDKUtil.getInstance().getPresetPropertiesString());
        }else if(params.equals("tdCalibrateTime")){
            try {
                // jsonparam must be a plain integer string; anything else is caught and the time
                // is not calibrated.
                TDSDKUtil.getInstance().calibrateTime(Long.parseLong(jsonparam));
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(params.equals("onStartHotfix")){
            TDSDKUtil.getInstance().onStartHotfix();
        }else if(params.equals("onEndHotfix")){
            TDSDKUtil.getInstance().onEndHotfix();
        }

    }

    private void luaInit() {
		// Acts once: only after the game has been entered and while Lua is not yet marked valid.
		// Later calls do nothing, and a call before entering the game leaves logs buffered.
		if (AppActivity.getActivity().hasEnterGame && !isLuaValid) {
			isLuaValid = true;
			resendLog();
		}
    }

	private M2CommonCallback checkBindCallback = null;

	private String sdkInitResult = "";
	
	public static void enterUncompObb() {
		
	}
	
	
	public static void addObbSearchPath() {

	}
}
