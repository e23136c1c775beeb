/*
 * Static helpers that return the device OS build details and the app's version code as strings.
 * The private constructor keeps the class from being instantiated.
 */
package zennovik.dominos.com.dominos.Tools;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class VersionTools {

    private VersionTools(){

    }

    public static String getIncrementalVersion(){
        return android.os.Build.VERSION.INCREMENTAL;
    }

    public static String getSDKVersion(){
        // Boxing to Integer lets toString produce the decimal text, for example "28".
        Integer sdkVersion = android.os.Build.VERSION.SDK_INT;
        return sdkVersion.toString();
    }

    public static String getVersionCode(Activity context){
        String versionCode = "0";
        try {
            PackageInfo pinfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            // The int version code is turned into text by concatenation. If the package lookup
            // throws, the initial "0" is returned.
            versionCode = pinfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

}
