package com.syneto.pbkuikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syneto.bootstrapservice.BootstrapService;
import com.syneto.pbkuikit.example.BrandingExampleActivity;
import com.syneto.stubs.BootstrapServer;
import com.syneto.stubs.LicApiServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PBKServiceTest {

    private static final String BRANDING = "{'navigation_bar':{'background_color':'#1B5E20','content_color':'#FFFFFF','title':'Branded'},"
            + "'status_bar':{'background_color':'#103810','light_content':'true'},"
            + "'header_text':{'text_color':'#1B5E20'},"
            + "'button':{'background_color':'#FF6F00','text_color':'#FFFFFF'},"
            + "'imageview_icon':{'background_color':'#FFFFFF','image_tint':'#FF6F00','visibility':false}}";

    private BootstrapServer bootstrap;
    private LicApiServer licApi;

    @Before
    public void startServers() throws Exception {
        for (String name : new String[]{"mContext", "mBrandingID", "mBrandingData", "mLogo"}) {
            Field field = PBKService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        bootstrap = new BootstrapServer();
        licApi = new LicApiServer("target/licapi.p12");
        bootstrap.setService("LicApi", licApi.getUrl());
        licApi.setBranding("p1", new JSONObject(BRANDING), true, java.awt.Color.ORANGE);
        licApi.setBranding("p2", new JSONObject(BRANDING), false, java.awt.Color.ORANGE);
        BootstrapService.serviceCache.clear();
        BootstrapService.setBootstrapServerURL(bootstrap.getUrl());
    }

    @After
    public void stopServers() {
        licApi.stop();
        bootstrap.stop();
    }

    private static void download(String productId) throws Exception {
        AtomicInteger calls = new AtomicInteger();
        PBKService.downloadBranding(RuntimeEnvironment.getApplication(), productId, calls::incrementAndGet);
        long end = System.currentTimeMillis() + 10000;
        while (calls.get() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(200);
        assertEquals(1, calls.get());
    }

    private static ActivityController<BrandingExampleActivity> example(String productId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrandingExampleActivity.class).putExtra("product_id", productId);
        ActivityController<BrandingExampleActivity> controller = Robolectric.buildActivity(BrandingExampleActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 10000;
        while (!controller.get().isBrandingDownloaded() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View screen = controller.get().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return controller;
    }

    private static void assertBranded(View root) {
        assertEquals(Color.parseColor("#1B5E20"), ((TextView) root.findViewById(R.id.pbk_header)).getCurrentTextColor());
        TextView button = root.findViewById(R.id.pbk_button);
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        assertEquals(Color.parseColor("#FF6F00"), ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        PBKImageView icon = root.findViewById(R.id.pbk_icon);
        assertEquals(Color.parseColor("#FF6F00"), icon.getImageTintList().getDefaultColor());
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void downloadFillsTheBrandingAndLogoAndTheIdOnlyWhenPdfBranded() throws Exception {
        download("p1");
        assertEquals("brand-p1", PBKService.getBrandingID());
        assertTrue(PBKService.getComponentBrand("button").has("background_color"));
        Bitmap logo = ((BitmapDrawable) PBKService.getToolbarLogo("navigation_bar")).getBitmap();
        assertEquals(Color.rgb(255, 200, 0), logo.getPixel(10, 10));

        download("p2");
        assertNull(PBKService.getBrandingID());
    }

    @Test
    public void viewsBrandThemselvesBeforeOrAfterTheDownload() throws Exception {
        BrandingExampleActivity activity = example("p1").get();
        assertBranded(activity.findViewById(R.id.pbk_layout));
        assertBranded(LayoutInflater.from(activity).inflate(R.layout.pbk_example, null));
    }

    @Test
    public void toolbarAndStatusBarTakeTheBranding() throws Exception {
        ActivityController<BrandingExampleActivity> controller = example("p1");
        controller.windowFocusChanged(true);
        PBKToolbar toolbar = controller.get().findViewById(R.id.pbk_toolbar);

        assertEquals("Branded", toolbar.getTitle().toString());
        assertEquals(Color.parseColor("#1B5E20"), ((GradientDrawable) toolbar.getBackground()).getColor().getDefaultColor());
        assertTrue(toolbar.getLogo() instanceof BitmapDrawable);
        assertEquals(Color.parseColor("#103810"), controller.get().getWindow().getStatusBarColor());
    }

    @Test
    public void missingServiceOrFailedDownloadCallsTheListenerOnceAndLeavesTheViews() throws Exception {
        BootstrapService.setBootstrapServerURL(new BootstrapServer().getUrl());
        download("p1");
        licApi.stop();
        BootstrapService.setBootstrapServerURL(bootstrap.getUrl());
        download("p1");

        assertNull(PBKService.getComponentBrand("button"));
        BrandingExampleActivity activity = example("p1").get();
        TextView header = activity.findViewById(R.id.pbk_header);
        assertNotEquals(Color.parseColor("#1B5E20"), header.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbk_icon).getVisibility());
    }

    private static AttributeSet brandId(String id) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.PBKid, id).build();
    }

    private static void draw(View screen) {
        screen.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 400, 400);
        screen.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void viewsWithoutABackgroundBrandOnTheirNextDrawAndUnreadableColoursAreLeftOut() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light_NoActionBar);
        View[] layouts = {new PBKRelativeLayout(context, brandId("layout")), new PBKLinearLayout(context, brandId("layout")),
                new PBKRadioGroup(context, brandId("layout")), new PBKSurfaceView(context, brandId("layout")),
                new PBKVideoView(context, brandId("layout"))};
        PBKSwitch toggle = new PBKSwitch(context, brandId("switch"));
        PBKTabLayout tabs = new PBKTabLayout(context, brandId("tabs"));
        tabs.addTab(tabs.newTab().setText("1"));
        tabs.addTab(tabs.newTab().setText("2"));
        FrameLayout screen = new FrameLayout(context);
        for (View view : layouts) screen.addView(view, new FrameLayout.LayoutParams(50, 50));
        screen.addView(toggle);
        screen.addView(tabs);

        PBKService.setBranding(new JSONObject("{'layout':{'background_color':'#1B5E20'},"
                + "'switch':{'background_color':'#FFF','border_width':'2','border_color':'#103810'},"
                + "'tabs':{'background_color':'#FF6F00','ripple_color':'#00FF00'}}"));
        draw(screen);

        for (View view : layouts) {
            assertEquals(Color.parseColor("#1B5E20"), ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
        }
        assertNull(((GradientDrawable) toggle.getBackground()).getColor());
        RippleDrawable ripple = (RippleDrawable) tabs.getTabAt(0).view.getBackground();
        Object rippleState = ReflectionHelpers.getField(ripple, "mState");
        assertEquals(Color.GREEN, ((android.content.res.ColorStateList) ReflectionHelpers.getField(rippleState, "mColor")).getDefaultColor());
        draw(screen);
        assertSame(ripple, tabs.getTabAt(0).view.getBackground());
    }
}
