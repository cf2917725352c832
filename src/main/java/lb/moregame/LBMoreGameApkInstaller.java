/*
 * Keeps a snapshot of installed package names so that isInstalled is a set lookup; answers reflect
 * only the latest refresh, and before the first refresh no package counts as installed.
 */
package lb.moregame;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * 已安装应用的列表
 */
public class LBMoreGameApkInstaller {
    // 已安装应用的包名
    private static final Set<String> installedPackages = new HashSet<String>();

    public static void refreshPackageList(Activity activity) {
        installedPackages.clear();
        for (PackageInfo info : activity.getPackageManager().getInstalledPackages(0))
            installedPackages.add(info.packageName);
    }

    public static boolean isInstalled(String packageName) {
        return installedPackages.contains(packageName);
    }
}
