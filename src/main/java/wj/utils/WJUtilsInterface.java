/*
 * Defines the callbacks the game activity provides to WJUtils: its activity, purchase success and
 * more-game events.
 */
package wj.utils;

import android.app.Activity;

/**
 * 游戏Activity实现的回调接口
 */
public interface WJUtilsInterface {
    Activity getActivity();

    void iapSuccess(String sku);

    void moregameDialogOpened();

    void moregameAppClicked(String packagename);
}
