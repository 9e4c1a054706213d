/*
 * Decodes only the picture's bounds to size a one-frame FrameManager holding the raw JPEG bytes.
 * It then calls dispatchFrame on CameraView's private mCameraCallbacks by reflection.
 */
package com.syneto.stubs;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameManager;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * Stand-in for the camera device, which Robolectric doesn't have: turns a JPEG file into a camera
 * frame and hands it to the CameraView as its camera engine would, so the view's frame processors
 * run on it.
 */
public class CameraFeed {

    public static void feed(CameraView camera, File picture) throws Exception {
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        if (bounds.outWidth <= 0) throw new IOException("Not a picture: " + picture);

        FrameManager<byte[]> frames = new FrameManager<byte[]>(1, byte[].class) {
            @Override
            protected void onFrameDataReleased(byte[] data, boolean recycled) {
            }

            @Override
            protected byte[] onCloneFrameData(byte[] data) {
                return data.clone();
            }
        };
        frames.setUp(ImageFormat.JPEG, new Size(bounds.outWidth, bounds.outHeight), new Angles());
        Frame frame = frames.getFrame(jpeg, System.currentTimeMillis());

        Field field = CameraView.class.getDeclaredField("mCameraCallbacks");
        field.setAccessible(true);
        Object callbacks = field.get(camera);
        Method dispatch = callbacks.getClass().getMethod("dispatchFrame", Frame.class);
        dispatch.setAccessible(true);
        dispatch.invoke(callbacks, frame);
    }
}
