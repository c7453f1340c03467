/*
 * Opens MainActivity with notifications granted, waits for the server list, then lets 20 simulated
 * seconds pass. It then reads the result straight from the decor view: the status and splash
 * texts, which protocol buttons are visible and chosen, the texts of every sheet still open, and a
 * 1080 by 1920 drawing of the screen.
 */
package com.xd.vpn;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import net.spaider.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): opens the app on Robolectric against the backend stand-in, lets
 * the splash run, prints what the screen shows and writes target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Unlike the tests' open(), VPN consent is not granted here.
        Device device = new Device().grantNotifications();
        MainActivity activity = device.launch();
        device.await(() -> activity.prefs.reader.contains("server_list"));
        device.run(Duration.ofSeconds(20));
        View screen = activity.getWindow().getDecorView();
        System.out.println("status: " + ((TextView) screen.findViewById(R.id.TXT_ping_details)).getText());
        System.out.println("splash: " + ((TextView) screen.findViewById(R.id.TXT_circleView)).getText()
                + (screen.findViewById(R.id.linear_splash).getVisibility() == View.VISIBLE ? " (showing)" : " (gone)"));
        // Protocols the server disables are hidden, so only visible buttons are printed.
        for (int id : new int[]{R.id.XD_SH_RadioBtn, R.id.XD_TUNNEL_RadioBtn, R.id.XD_RAY_RadioBtn}) {
            RadioButton choice = screen.findViewById(id);
            if (choice.getVisibility() == View.VISIBLE) {
                System.out.println("protocol: " + choice.getText() + (choice.isChecked() ? " (chosen)" : ""));
            }
        }
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing filter.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("sheet: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        // The view is measured and laid out at the target size before drawing; NATIVE graphics
        // mode makes the drawing real pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    /**
     * Walks the tree depth first, giving each TextView's text (buttons included, as they extend
     * TextView) followed by " | ", and an empty string for other leaves.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
