package com.tencent.component.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.tencent.maxvideo.MaxVideoEntry;
import com.tencent.maxvideo.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host stand-in shows the plug-in's entry, or the fragment that -Dhost.start names,
 * with the arguments of -Dhost.args ("key=value,…"; 123L is a long, digits an int, the rest a
 * string), on a device with one camera; an activity that -Dhost.start names is started with them
 * as its extras. Prints what is shown and saves a screenshot to target/host.png.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
    @Test
    public void start() throws Exception {
        Bundle args = new Bundle();
        // An empty or unset host.args gives one empty pair, which is skipped below like any pair
        // without '='.
        for (String pair : System.getProperty("host.args", "").split(",")) {
            // Limit 2 lets a value contain '='.
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            // "123L" is a long. Plain digits must fit an int or parseInt throws, so "3000000000"
            // needs to be written "3000000000L".
            if (kv[1].matches("-?\\d+L")) {
                args.putLong(kv[0], Long.parseLong(kv[1].substring(0, kv[1].length() - 1)));
            } else if (kv[1].matches("-?\\d+")) {
                args.putInt(kv[0], Integer.parseInt(kv[1]));
            } else {
                args.putString(kv[0], kv[1]);
            }
        }
        TestHost.device(false);
        Class<?> start = Class.forName(System.getProperty("host.start", MaxVideoEntry.class.getName()));
        // an activity is started with the arguments as its extras, a fragment is shown in the host
        Activity host = Activity.class.isAssignableFrom(start)
                ? Robolectric.buildActivity(start.asSubclass(Activity.class),
                        new Intent(RuntimeEnvironment.getApplication(), start).putExtras(args)).setup().get()
                : TestHost.show(start, args).get();
        // Runs posted main-thread work before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("host.args: " + args);
        System.out.println("shown: " + (host instanceof PluginHostActivity ? ((PluginHostActivity) host).getPluginFragment() : host));
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read from the shadow's private "text" field.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        // A host that finished at start also reports its result code and extras.
        if (host.isFinishing()) {
            Intent result = shadowOf(host).getResultIntent();
            System.out.println("finished: result " + shadowOf(host).getResultCode()
                    + " extras " + (result == null ? null : result.getExtras()));
        }
        View root = host.getWindow().getDecorView();
        // At least 1x1, since createBitmap rejects a zero size when the decor view was never laid
        // out.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/host.png");
        // target/ must already exist, or this throws FileNotFoundException.
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
