package com.syneto.pbkuikit.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.syneto.bootstrapservice.BootstrapService;
import com.syneto.stubs.BootstrapServer;
import com.syneto.stubs.LicApiServer;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the UI kit example (see the README): the bootstrap and LicApi stand-ins serve a branding,
 * BrandingExampleActivity downloads it, and the branded screen is saved as
 * target/screens/pbk-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrandingExample {

    static final String BRANDING = "{'navigation_bar':{'background_color':'#1B5E20','content_color':'#FFFFFF','title':'Branded'},"
            + "'status_bar':{'background_color':'#103810','light_content':'true'},"
            + "'general_layout':{'background_color':'#E8F5E9'},"
            + "'header_text':{'text_color':'#1B5E20'},"
            + "'button':{'background_color':'#FF6F00','text_color':'#FFFFFF','border_width':'4','border_radius':'8','border_color':'#1B5E20'},"
            + "'imageview_icon':{'background_color':'#FFFFFF','image_tint':'#FF6F00'}}";

    @Test
    public void show() throws Exception {
        BootstrapServer bootstrap = new BootstrapServer();
        LicApiServer licApi = new LicApiServer("target/licapi.p12");
        bootstrap.setService("LicApi", licApi.getUrl());
        licApi.setBranding("example-product", new JSONObject(BRANDING), true, Color.ORANGE);
        BootstrapService.setBootstrapServerURL(bootstrap.getUrl());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrandingExampleActivity.class)
                .putExtra("product_id", "example-product");
        ActivityController<BrandingExampleActivity> controller = Robolectric.buildActivity(BrandingExampleActivity.class, intent).setup();
        while (!controller.get().isBrandingDownloaded()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        controller.windowFocusChanged(true);

        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/pbk-example.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.printf("Branding downloaded (id %s); status bar #%08X; saved %s%n",
                com.syneto.pbkuikit.PBKService.getBrandingID(), controller.get().getWindow().getStatusBarColor(), file);
        licApi.stop();
        bootstrap.stop();
    }
}
