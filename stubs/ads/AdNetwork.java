// Stand-in for a started ad network's SDK (ChartBoost, AppLovin, AdColony, Vungle, MMedia):
// the ad services are not part of this build, so it shows plain placeholders in place of ads.
package ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdNetwork {
    private final String name;
    private final TextView banner;

    public AdNetwork(String name, Activity activity) {
        this.name = name;
        banner = new TextView(activity);
        banner.setText(name + " ad");
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(30, 60, 140));
        banner.setGravity(Gravity.CENTER);
        Log.i("AdNetwork", "started " + name);
    }

    public View getBanner() {
        return banner;
    }

    public void showAdDialog(Activity activity, boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(name)
                .setPositiveButton("Close", null)
                .setCancelable(cancelable)
                .show();
    }
}
