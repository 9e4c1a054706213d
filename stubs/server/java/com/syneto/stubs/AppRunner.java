/*
 * Each loop pass advances the main looper 100 ms, opens every activity the app started, closes the
 * top screen once it is finishing and passes its result to the one below, runs at most one queued
 * command, and saves a due screenshot. Screens form a stack of controllers: opening pauses and
 * stops the old top, and closing destroys the top and resumes the one below.
 */
package com.syneto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.otaliastudios.cameraview.CameraView;
import com.syneto.bootstrapservice.BootstrapService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app under Robolectric for Start: launches the idle screen with the configuration
 * intent, starts each screen the app asks for, prints each status and screen change and saves a
 * PNG of each new screen in target/screens. The camera permission is granted; "camera FILE",
 * "click VIEW_ID" and "cell X Y" from Start act on the screen shown, which is saved a second
 * later. Not a test; run only by Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    private final Deque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<>();
    private int mShots;
    private long mShotAt;

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        BlockingQueue<String> commands = (BlockingQueue<String>) System.getProperties().get("app.screen.commands");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BootstrapService.setBootstrapServerURL(System.getProperty("app.bootstrap"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.syneto.piceaassistant.IdleActivity");
        for (String key : new String[]{"room", "product_id", "picea_id", "lang"}) {
            String value = System.getProperty("app." + key);
            if (value != null) launcher.putExtra(key, value);
        }
        launcher.putExtra("allow_grading", Boolean.parseBoolean(System.getProperty("app.allow_grading", "false")));
        open(launcher);

        String status = "";
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);

            Object info = Class.forName("com.syneto.piceaassistant.PiceaAssistant").getMethod("getStatusInfo").invoke(null);
            if (!status.equals(String.valueOf(info))) {
                status = String.valueOf(info);
                System.out.println("Status: " + status);
            }

            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) open(next);

            ActivityController<? extends Activity> top = mScreens.peek();
            if (top != null && top.get().isFinishing()) close();

            String command = commands.poll();
            if (command != null && top != null) {
                try {
                    if (act(top.get(), command.split("\\s+", 2))) mShotAt = System.currentTimeMillis() + 1000;
                } catch (Exception e) {
                    System.out.println("Command failed: " + e);
                }
            }
            if (mShotAt != 0 && System.currentTimeMillis() >= mShotAt && !mScreens.isEmpty()) save(mScreens.peek().get());
        }
    }

    /** @return whether the command acted on the screen; if not, it prints why. */
    private static boolean act(Activity activity, String[] command) throws Exception {
        if (command.length < 2 || command[0].equalsIgnoreCase("cell") && command[1].split("\\s+").length < 2) {
            System.out.println("Usage: camera FILE | click VIEW_ID | cell X Y");
            return false;
        }
        View view;
        if (command[0].equalsIgnoreCase("camera")) {
            view = activity.findViewById(com.syneto.piceaassistant.R.id.previewView);
            if (view != null) CameraFeed.feed((CameraView) view, new File(command[1]));
            else System.out.println("No camera on this screen");
        } else if (command[0].equalsIgnoreCase("cell")) {
            ViewGroup grid = activity.findViewById(com.syneto.piceaassistant.R.id.grid);
            String[] xy = command[1].split("\\s+");
            int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
            ViewGroup row = grid == null ? null : (ViewGroup) grid.getChildAt(y);
            view = row == null || x < 0 ? null : row.getChildAt(x);
            if (view != null) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            else System.out.println("No grid cell " + x + " " + y + " on this screen");
        } else {
            int id = activity.getResources().getIdentifier(command[1], "id", activity.getPackageName());
            view = id == 0 ? null : activity.findViewById(id);
            if (view != null) view.performClick();
            else System.out.println("No view " + command[1] + " on this screen");
        }
        return view != null;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        ActivityController<? extends Activity> current = mScreens.peek();
        if (current != null) current.pause().stop();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        mScreens.push(screen);
        System.out.println("Screen: " + type.getSimpleName() + " \"" + screen.get().getTitle() + "\"");
        save(screen.get());
    }

    private void close() throws Exception {
        ActivityController<? extends Activity> finished = mScreens.pop();
        Activity activity = finished.get();
        finished.pause().stop().destroy();
        ActivityController<? extends Activity> below = mScreens.peek();
        if (below == null) return;
        int code = shadowOf(activity).getResultCode();
        Intent data = shadowOf(activity).getResultIntent();
        shadowOf(below.get()).receiveResult(activity.getIntent(), code, data);
        below.restart().start().resume();
        System.out.println("Screen: " + below.get().getClass().getSimpleName() + " \"" + below.get().getTitle() + "\"");
    }

    private void save(Activity activity) throws Exception {
        mShotAt = 0;
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++mShots, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + file);
    }
}
