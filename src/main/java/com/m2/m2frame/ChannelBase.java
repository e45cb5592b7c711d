/*
 * Declares, as abstract methods, everything a channel must provide: the game-facing calls such as
 * init, login, logout, pay and share, the loading indicators, and one hook per activity lifecycle
 * event or result. AppActivity forwards its lifecycle callbacks to the matching activity methods,
 * so an implementation receives create, start, resume, pause, stop and destroy in Android's order.
 */
package com.m2.m2frame;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * One channel's bridge: the game's calls and the activity's lifecycle, forwarded by AppActivity.
 */
public abstract class ChannelBase {

    public abstract void platformExit();

    public abstract void init(String extstr);

    public abstract void share(String extstr);

    public abstract void pay(String param);

    public abstract void logout(String param);

    public abstract void login(String extstr);

    protected abstract void showLoading();

    protected abstract void showLoading(String message);

    protected abstract void hideLoading();

    public abstract void activityCreate(Bundle savedInstanceState);

    public abstract boolean activityExist();

    public abstract void userCenter();

    public abstract boolean checkNetwork();

    public abstract void saveInstanceState(Bundle outState);

    public abstract void activityOnStart();

    public abstract void activityOnReStart();

    public abstract void activityPause();

    public abstract void activityResume();

    /**
     * Returns a boolean, though AppActivity discards it.
     */
    public abstract boolean activityResult(int requestCode, int resultCode, Intent data);

    public abstract void activityDestory();

    public abstract void activityConfigurationChanged(Configuration newConfig);

    public abstract void activityStop();

    public abstract void activityWindowFocusChanged(boolean hasFocus);

    public abstract void activityRequestPermissions();

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public abstract void onNewIntent(Intent intent);

    public abstract void extenInter(String params, String jsonparam);
}
