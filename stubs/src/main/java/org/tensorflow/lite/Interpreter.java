package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Stand-in for the TensorFlow Lite runtime (Android native only). It takes any model and, like an
 * object detection model, answers one box: the part of the input picture that stands out from the
 * colour of its border, with score 1, or no box when nothing does.
 * Input 0: float[1][height][width][3] (RGB, 0..1). Outputs: 0 boxes float[1][n][4] (top, left,
 * bottom, right, relative), 1 scores float[1][n], 2 count float[1].
 */
public class Interpreter {

    private static final float COLOUR_DISTANCE = 0.15f;

    public Interpreter(ByteBuffer model) {
        // Only emptiness is checked here and the bytes are never parsed, while TensorFlow Lite
        // rejects a buffer that is not a valid model.
        if (model == null || model.capacity() == 0) throw new IllegalArgumentException("Model is empty");
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        float[][][] image = ((float[][][][]) inputs[0])[0];
        float[][][] boxes = (float[][][]) outputs.get(0);
        float[][] scores = (float[][]) outputs.get(1);
        float[] count = (float[]) outputs.get(2);

        int height = image.length, width = image[0].length;
        float[] border = new float[3];
        int borderPixels = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (y != 0 && x != 0 && y != height - 1 && x != width - 1) continue;
                for (int c = 0; c < 3; c++) border[c] += image[y][x][c];
                borderPixels++;
            }
        }
        for (int c = 0; c < 3; c++) border[c] /= borderPixels;

        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float distance = 0;
                for (int c = 0; c < 3; c++) distance = Math.max(distance, Math.abs(image[y][x][c] - border[c]));
                if (distance > COLOUR_DISTANCE) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }

        // Here boxes and scores keep their old values, unlike a real model run, which fills every
        // output.
        if (right < 0) {
            count[0] = 0;
            return;
        }
        boxes[0][0] = new float[]{(float) top / height, (float) left / width,
                (float) (bottom + 1) / height, (float) (right + 1) / width};
        scores[0][0] = 1f;
        count[0] = 1;
    }
}
