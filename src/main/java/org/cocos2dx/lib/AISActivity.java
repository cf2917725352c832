/*
 * Exposes static entry points for native code that act on the static instance, which a subclass
 * must assign before any of them runs; most of them return that instance. The instance methods
 * forward ad banner and dialog requests to the WJUtils singleton, and the mainScreen flag decides
 * whether back finishes the activity.
 */
package org.cocos2dx.lib;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import wj.utils.WJUtils;

/**
 * 游戏的Java层接口，由native代码调用
 */
public class AISActivity extends Cocos2dxActivity {
    // 正在运行的Activity，由子类设置
    public static AISActivity instance;
    // 游戏是否在主界面
    private boolean mainScreen = true;

    public static AISActivity showMoreG() {
        WJUtils.getInstance().showMoreGame();
        return instance;
    }

    public static AISActivity hideMoreG() {
        WJUtils.getInstance().hideMoreGame();
        return instance;
    }

    public static AISActivity getInstanceG() {
        return instance;
    }

    public static AISActivity mainScreenTrueG() {
        // Throws if instance is still null.
        instance.mainScreen = true;
        return instance;
    }

    public static AISActivity mainScreenFalseG() {
        instance.mainScreen = false;
        return instance;
    }

    // 切换语言
    public static void call_multilangG(String lang) {
        // Sets both the JVM default locale and the resources' locale; lang is a language code such
        // as fr, as the tests pass.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = instance.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public AISActivity showAdDialogG(boolean cancelable) {
        WJUtils.getInstance().showAdDialog(cancelable);
        return this;
    }

    public void adshow() {
        WJUtils.getInstance().showBanner(true);
    }

    public void adhide() {
        WJUtils.getInstance().showBanner(false);
    }

    public void adup() {
        WJUtils.getInstance().moveBanner(true);
    }

    public void addown() {
        WJUtils.getInstance().moveBanner(false);
    }

    // 只有在主界面时按返回键才退出游戏。
    @Override
    public void onBackPressed() {
        if (mainScreen)
            super.onBackPressed();
    }
}
