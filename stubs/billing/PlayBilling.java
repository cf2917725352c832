// Stand-in for Google Play in-app billing, a service that is not part of this build: no product
// is ever paid, unless a test's own call to setPaidProduct says one is.
package billing;

import android.content.Intent;
import android.util.Log;

public class PlayBilling {
    private static final String TAG = "PlayBilling";
    private static String paidProduct;

    public static void setPaidProduct(String sku) {
        paidProduct = sku;
    }

    public PlayBilling() {
        Log.i(TAG, "registered");
    }

    // 返回已支付的商品，没有则返回null
    public String handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "activity result " + requestCode + "/" + resultCode + ", paid: " + paidProduct);
        return paidProduct;
    }

    public void dispose() {
        Log.i(TAG, "disposed");
    }
}
