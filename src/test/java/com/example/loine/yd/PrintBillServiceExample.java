package com.example.loine.yd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The caller's part on the device, with Robolectric as the host: sends PrintBillService the JSON
 * file named by -Dcontent as the "content" extra and -Dtype as "type", then prints the log, the
 * toast and the broadcast's ret. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintBillServiceExample {
    @Test
    public void print() throws Exception {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintBillService.class);
        intent.putExtra("content", new String(Files.readAllBytes(Paths.get(System.getProperty("content"))), StandardCharsets.UTF_8));
        intent.putExtra("type", Integer.parseInt(System.getProperty("type", "0")));
        Robolectric.buildIntentService(PrintBillService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println(toast == null ? "no toast" : "toast: " + toast);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        System.out.println(broadcasts.isEmpty() ? "no broadcast"
                : "broadcast " + broadcasts.get(0).getAction() + " ret " + broadcasts.get(0).getIntExtra("ret", 0));
    }
}
