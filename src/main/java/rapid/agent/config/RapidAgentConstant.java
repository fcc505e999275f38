/*
 * Holds process-wide static device, app and path values, and prepares the SDK working directories.
 * initWorkDirs acts only once: the first call sets basePath, and later calls return without
 * change. getCpuInfo builds a one-line summary from hardwareName, the build product and device,
 * and each core's maximum frequency.
 */
package rapid.agent.config;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class RapidAgentConstant {
    public static String sdkVersionName;
    public static String packageName;
    public static String userAgent;

    // 终端设备相关属性
    public static int deviceLevel;
    public static String hardwareName;
    public static String uuid;
    public static String deviceId;
    public static String manufacturer;
    public static String imei;
    public static String model;
    public static String osVersion;
    public static long startTime;
    public static String appId;
    public static int appVersion;
    public static int platformId;
    public static String channel;
    public static int deviceType;

    /** 屏幕属性 */
    public static int screenWidth;
    public static int screenHeight;

    public static String userId;

    public static String appKey;

    /** 工作目录 */
    public static String basePath;
    public static String sdkLogDir;
    public static String prtLogDir;
    public static String prtPmCacheDir;
    public static String configFileName;

    public static String pctDir;
    public static String rdnsDir;

    /**
     * basePath is given a trailing separator, for example "/data/x" becomes "/data/x/" with
     * sdkLogDir "/data/x/sdklog" and prtPmCacheDir "/data/x/prt_pm/cache". A failed mkdirs is only
     * logged, and the path fields are set either way.
     */
    public static void initWorkDirs(@NonNull String workPath) {
        if(!TextUtils.isEmpty(RapidAgentConstant.basePath)) {
            return;
        }
        RapidAgentConstant.basePath = workPath.endsWith(File.separator) ? workPath : (workPath + File.separator);
        RapidAgentConstant.sdkLogDir = RapidAgentConstant.basePath+"sdklog";
        File file = new File(RapidAgentConstant.sdkLogDir);
        if (!file.exists()) {
            if(!file.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create sdk log dir");
            }
        }
        RapidAgentConstant.prtLogDir = RapidAgentConstant.basePath+"prt";
        file = new File(RapidAgentConstant.prtLogDir);
        if (!file.exists()) {
            if(!file.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create prt log dir");
            }
        }
        RapidAgentConstant.prtPmCacheDir = RapidAgentConstant.basePath+"prt_pm"+File.separator+"cache";
        file = new File(RapidAgentConstant.prtPmCacheDir);
        if (!file.exists()) {
            if(!file.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create pm cache dir");
            }
        }

        RapidAgentConstant.pctDir = RapidAgentConstant.basePath+"pct";
        file = new File(RapidAgentConstant.pctDir);
        if (!file.exists()) {
            if(!file.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create pct work path");
            }
        }

        RapidAgentConstant.rdnsDir = RapidAgentConstant.basePath+"rdns";
        file = new File(RapidAgentConstant.rdnsDir);
        if (!file.exists()) {
            if(!file.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create rdns work path");
            }
        }
        // Only a file name is set here; it is not joined to basePath.
        RapidAgentConstant.configFileName = "cfgFile.txt";
    }

    public static String getCpuInfo() {
        List<String> cpuFreqList = new ArrayList<>();
        try {
            File cpuDir = new File("/sys/devices/system/cpu/");
            // The pattern matches names with exactly one digit, cpu0 to cpu9, which excludes
            // entries such as cpufreq. listFiles gives no order, so the frequency list order may
            // vary.
            File[] files = cpuDir.listFiles((dir, filename) -> Pattern.matches("cpu[0-9]", filename));
            if(files != null && files.length > 0) {
                byte[] buffer = new byte[1024];
                for(File child : files) {
                    // Each core reads into the shared 1024-byte buffer. An empty file makes read
                    // return -1, so the String constructor throws and that core is only logged and
                    // skipped.
                    try (FileInputStream fis = new FileInputStream(child.getAbsolutePath() + File.separator + "cpufreq" + File.separator + "cpuinfo_max_freq")) {
                        int len = fis.read(buffer);
                        cpuFreqList.add(new String(buffer, 0, len));
                    } catch (Exception ex) {
                        Log.e("RapidAgentConstant", "fail to read " + child.getName() + " freq: " + ex);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("RapidAgentConstant", "fail to read cpu info: "+ex);
        }
        // The newline at the end of each frequency file is stripped so the summary stays on one
        // line.
        return ("["+RapidAgentConstant.hardwareName+"] ["+ Build.PRODUCT+"] ["+Build.DEVICE+"] "+cpuFreqList).replace("\n", "");
    }
}
