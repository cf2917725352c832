/*
 * Hosts the cocos2d-x game in an Android activity and connects it to ad, in-app purchase and
 * analytics services. onCreate stores the activity in the static instance, runs Config.init and
 * the base setup, then creates a WJUtilsGoogle helper and starts its ad networks and purchase
 * registration in a fixed order. Start, stop, pause, resume and activity results are forwarded to
 * the helper, back presses are first offered to WJUtils, and pause and resume also go to
 * MobclickAgent. Static methods return base-class results cast to this type, and several interface
 * hooks do nothing or return false or null.
 */
package com.mimelor.royalprincesssistersmakeup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.AbsoluteLayout;

import com.ais.constants.Config;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.AISActivity;

import wj.utils.WJUtils;
import wj.utils.WJUtilsGoogle;
import wj.utils.WJUtilsInterface;

public class royalprincesssistersmakeup extends AISActivity implements WJUtilsInterface{

    private WJUtilsGoogle utils;

    static {
        // Loads the native cocos2dcpp library once, when the class is first initialized and before
        // any instance exists.
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // instance is set before super.onCreate so that static accessors such as getAd can return
        // this activity during base setup.
        instance = this;
        Config.init();
        super.onCreate(savedInstanceState);

        // utils is created only here, and every later lifecycle method and getLayout dereference
        // it, so they depend on onCreate having completed.
        utils = new WJUtilsGoogle();
        // start(this) hands the helper this activity first; the ad network and in-app purchase
        // start calls follow it.
        utils.start(this);
        utils.startChartBoost();
        utils.startChartBoostVideo();
        utils.startApplovin();
        utils.startAdColony();
        utils.startVungle();
        utils.registerIap();
        utils.startMMediaForAdmob();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(getClass().getSimpleName(), "onDestroy");
        // unRegisterIap pairs with the registerIap call made in onCreate.
        utils.unRegisterIap();
    }
    public static  royalprincesssistersmakeup showMore() {
        return (royalprincesssistersmakeup) showMoreG();
    }
    public static  royalprincesssistersmakeup hideMore() {
        return (royalprincesssistersmakeup) hideMoreG();
    }
    public static  royalprincesssistersmakeup getInstance() {
        Log.e("Called", "getInstance");
        // getInstance returns whatever getInstanceG yields, cast to this class; a different activity
        // type would throw ClassCastException.
        return (royalprincesssistersmakeup) getInstanceG();
    }

    public static  royalprincesssistersmakeup mainScreenTrue() {
        return (royalprincesssistersmakeup) mainScreenTrueG();
    }
    public static  royalprincesssistersmakeup mainScreenFalse() {
        return (royalprincesssistersmakeup) mainScreenFalseG();
    }

    public  royalprincesssistersmakeup showAdDialog() {
        return (royalprincesssistersmakeup) super.showAdDialogG(false);
    }
    public static void call_multilang(String lang)
    {
        call_multilangG(lang);

    }

    protected void onStart()
    {
        super.onStart();
        utils.onStart();
        // Sets the MobclickAgent session continuation time to 30 * 1000 = 30,000 ms, i.e. 30
        // seconds, and repeats this on every onStart.
        MobclickAgent.setSessionContinueMillis(30  * 1000);
    }

    public void onStop()
    {
        // The helper is stopped before the base class, the reverse of onStart, where super.onStart
        // comes first.
        utils.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        utils.onPause();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        utils.onResume(-1, -1L, -1L);
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    public void iapSuccess(String sku) {

    }

    @Override
    public void moregameDialogOpened() {

    }

    @Override
    public void moregameAppClicked(String packagename) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the helper; super.onActivityResult is not called.
        utils.onActivityResult(requestCode, resultCode, data);
    }


    public void onBackPressed() {
        // If WJUtils.onBackPressed returns exactly "1", the press counts as handled and the
        // default behavior is skipped; any other value, including null, lets super.onBackPressed
        // run.
        if (!"1".equals(WJUtils.onBackPressed()))
            super.onBackPressed();

    }

    public Activity getActivity()
    {
        return this;
    }


    public AbsoluteLayout getLayout()
    {
        // Returns the helper's absolute layout, so it needs the utils created in onCreate.
        return utils.getAbsLayout();
    }


    /**
     * The hooks from here on do nothing and return false or null.
     */
    public boolean onBeforeShowARDialogPrompt(String prompt)
    {
        return false;
    }


    public boolean onShowARCameraDialog(Uri photouri, String prompt)
    {
        return false;
    }


    public boolean onARCameraComplete(String fullpath)
    {
        return false;
    }


    public boolean onBeforeHandleMessage(Message msg)
    {
        return false;
    }


    public boolean isUnity()
    {
        return false;
    }


    public void unityCallback(int actiontype, String message, int errCode)
    {

    }


    public String onBeforeHandleRetStringMessage(int actiontype, String message)
    {
        return null;
    }

    public static  royalprincesssistersmakeup getAd()
    {
        Log.e("devuser", "getad");
        // Returns the instance field assigned in onCreate, cast to this class.
        return (royalprincesssistersmakeup) instance;
    }
    /**
     * These four ad methods only delegate to the AISActivity versions.
     */
    public void adhide() {
        super.adhide();
    }


    public void adshow() {

        super.adshow();
    }
    public void adup() {
        super.adup();
    }
    public void addown() {
        super.addown();
    }


}
