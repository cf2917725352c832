/*
 * Registers ad networks by display name, where call order picks the one used for banners. It also
 * ties a PlayBilling instance to registerIap and unRegisterIap.
 */
package wj.utils;

import android.content.Intent;

import billing.PlayBilling;

/**
 * Google Play版本：广告平台与应用内支付
 */
public class WJUtilsGoogle extends WJUtils {
    private PlayBilling billing;

    public void startChartBoost() {
        startAdNetwork("ChartBoost");
    }

    public void startChartBoostVideo() {
        startAdNetwork("ChartBoost Video");
    }

    public void startApplovin() {
        startAdNetwork("AppLovin");
    }

    public void startAdColony() {
        startAdNetwork("AdColony");
    }

    public void startVungle() {
        startAdNetwork("Vungle");
    }

    public void startMMediaForAdmob() {
        startAdNetwork("MMedia for AdMob");
    }

    public void registerIap() {
        billing = new PlayBilling();
    }

    public void unRegisterIap() {
        // Requires registerIap to have run first, and onActivityResult needs a registered billing
        // object as well.
        billing.dispose();
        billing = null;
    }

    // 支付结果交给支付模块，只有已支付的商品才通知成功。
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String sku = billing.handleActivityResult(requestCode, resultCode, data);
        if (sku != null)
            listener.iapSuccess(sku);
    }
}
