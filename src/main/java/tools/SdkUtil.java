/*
 * Detects Huawei and Xiaomi devices through the single enum constant INSTANSE. getEMUI reads the
 * ro.build.version.emui system property by reflecting on android.os.SystemProperties, and falls
 * back to "EmotionUI_4.0" if reflection fails. getMANUFACTURER uses that value to mark older
 * Huawei builds with a "low" prefix. isHuaweiPushSupport accepts only an unprefixed HUAWEI result.
 */
package tools;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public enum SdkUtil {
    INSTANSE;
    public String getEMUI(){
        //华为手机系统版本
        String emui_version = "EmotionUI_4.0";
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get",new  Class<?>[]{String.class});
             emui_version = (String)getMethod.invoke(classType, "ro.build.version.emui");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emui_version;
    }
    public String getMANUFACTURER(){
        String manufacturer=Build.MANUFACTURER;
        if(Build.MANUFACTURER.compareToIgnoreCase("HUAWEI") == 0){
            Log.e("SdkUtil", "MANUFACTURER "+getEMUI()+" SDK_INT="+Build.VERSION.SDK_INT+" RELEASE="+Build.VERSION.RELEASE);
            //判断emui版本号是否低于4.1
            try {
                // Compares the first 13 characters as strings, so "EmotionUI_4.0" sorts before
                // "EmotionUI_4.1" and yields "lowHUAWEI". A shorter value makes substring throw,
                // and the catch adds the prefix too.
                if("EmotionUI_4.1".compareToIgnoreCase(getEMUI().substring(0, 13))>0){
                    Log.e("SdkUtil", "MANUFACTURER HUAWEI EmotionUI < 4.1");
                    manufacturer="low"+Build.MANUFACTURER;
                }
            } catch (Exception e) {
                e.printStackTrace();
                manufacturer="low"+Build.MANUFACTURER;
            }
        }
        Log.e("SdkUtil", "MANUFACTURER manufacturer="+manufacturer+" MODEL="+Build.MODEL);
        return manufacturer;
    }
    //判断华为Push是否可用
    public boolean isHuaweiPushSupport(){
        // Returns true only when getMANUFACTURER left the name unprefixed, so Huawei devices
        // marked "low" get false.
        if(getMANUFACTURER().compareToIgnoreCase("HUAWEI") == 0){
            return true;
        }
        return false;
    }

    /**
     * 判断是否是小米系统
     * @return
     */
	public boolean isXiaomi() {
		// The model prefixes MI and HM are matched case-sensitively, unlike the two equality
		// checks.
		return Build.MODEL.startsWith("MI")
                || Build.MODEL.startsWith("HM")
                || Build.MODEL.equalsIgnoreCase("xiaomi")
                || Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
	}

}
