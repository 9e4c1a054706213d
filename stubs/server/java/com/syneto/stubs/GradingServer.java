package com.syneto.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the screen grading API, on loopback: POST v2/primary takes the request the app
 * builds (image, cropped_coordinates, squares_horizontal, squares_vertical) and grades each cell of
 * the cropped picture by the share of its pixels that differ from the screen's colour (the most
 * common colour of the crop): under 30 % class 0, then 1 to 4 in steps of 15 %.
 */
public class GradingServer extends SignedApiServer {

    private static final int COLOUR_DISTANCE = 60;

    public GradingServer() throws Exception {
        super("/v2/primary");
    }

    @Override
    JSONObject handle(JSONObject request) throws Exception {
        byte[] jpeg = Base64.getDecoder().decode(request.getString("image"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        JSONObject corners = request.getJSONObject("cropped_coordinates");
        int left = corners.getJSONObject("top_left").getInt("x"), top = corners.getJSONObject("top_left").getInt("y");
        int right = corners.getJSONObject("bottom_right").getInt("x"), bottom = corners.getJSONObject("bottom_right").getInt("y");
        int columns = request.getInt("squares_horizontal"), rows = request.getInt("squares_vertical");

        int screen = screenColour(image, left, top, right, bottom);
        JSONArray result = new JSONArray();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                float share = differingShare(image, screen, left + (right - left) * x / columns, top + (bottom - top) * y / rows,
                        left + (right - left) * (x + 1) / columns, top + (bottom - top) * (y + 1) / rows);
                int classification = share < 0.3f ? 0 : Math.min(4, 1 + (int) ((share - 0.3f) / 0.15f));
                JSONArray confidences = new JSONArray();
                for (int c = 0; c <= 4; c++) confidences.put(c == classification ? 1.0 : 0.0);
                result.put(new JSONObject().put("x", x).put("y", y).put("classification", classification)
                        .put("confidences", confidences));
            }
        }
        JSONObject fileIds = new JSONObject();
        for (String type : new String[]{"original", "original_cropped", "graded_original"}) {
            fileIds.put(type, UUID.randomUUID() + ".jpg");
        }
        return new JSONObject().put("status", 0).put("squares_horizontal", columns).put("squares_vertical", rows)
                .put("result", result).put("file_ids", fileIds);
    }

    private static int screenColour(BufferedImage image, int left, int top, int right, int bottom) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) counts.merge(image.getRGB(x, y) & 0xF0F0F0, 1, Integer::sum);
        }
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    private static float differingShare(BufferedImage image, int screen, int left, int top, int right, int bottom) {
        int differing = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int rgb = image.getRGB(x, y);
                int distance = 0;
                for (int shift = 0; shift <= 16; shift += 8) {
                    distance = Math.max(distance, Math.abs(((rgb >> shift) & 0xF0) - ((screen >> shift) & 0xF0)));
                }
                if (distance > COLOUR_DISTANCE) differing++;
            }
        }
        return (float) differing / Math.max(1, (right - left) * (bottom - top));
    }
}
