/*
 * Checks two static helpers of RapidAgentConstant under Robolectric. initWorkDirs must set
 * basePath and create the working folders only on its first call; getCpuInfo must return a single
 * line of bracketed fields.
 */
package rapid.agent.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RapidAgentConstantTest {
    @Test
    public void initWorkDirsRunsOnce() throws Exception {
        // basePath is static; resetting it makes the next call count as the first even if another
        // test ran before.
        RapidAgentConstant.basePath = null;
        String first = Files.createTempDirectory("work").toString();
        RapidAgentConstant.initWorkDirs(first);
        assertEquals(first + File.separator, RapidAgentConstant.basePath);
        for (String dir : new String[]{"sdklog", "prt", "prt_pm/cache", "pct", "rdns"}) {
            assertTrue(dir, new File(first, dir).isDirectory());
        }
        String second = Files.createTempDirectory("work").toString();
        // A second call with another folder must change nothing: rdnsDir stays under the first
        // folder, and nothing is created in the second.
        RapidAgentConstant.initWorkDirs(second);
        assertEquals(first + File.separator + "rdns", RapidAgentConstant.rdnsDir);
        assertFalse(new File(second, "sdklog").exists());
    }

    @Test
    public void cpuInfoIsOneLine() {
        RapidAgentConstant.hardwareName = "hw";
        String info = RapidAgentConstant.getCpuInfo();
        assertTrue(info, info.startsWith("[hw] [" + Build.PRODUCT + "] [" + Build.DEVICE + "] ["));
        assertFalse(info.contains("\n"));
    }
}
