/*
 * Holds the process-wide branding state that the PBK views read, all in static fields:
 * per-component JSON entries, a logo, a branding id and a PDF flag. Branding arrives either
 * directly through setBranding and setBrandingLogo, or from downloadBranding, which fetches it in
 * two requests on a new thread and then calls the listener. Views call getComponentBrand at
 * construction and on each draw until it returns an entry, so data stored after inflation reaches
 * them on their next draw.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.syneto.bootstrapservice.BootstrapService;
import com.syneto.bootstrapservice.Constants;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PBKService  {

    /**
     * Set by the first downloadBranding call only. The worker thread uses it for the service
     * lookup and for the logo's resources.
     */
    private static Context mContext;

    private static String mBrandingID;
    private static JSONObject mBrandingData;
    /**
     * Taken from the configuration's pdf_branded value and false when absent; it decides whether
     * getBrandingID reveals the id.
     */
    private static boolean mPdfBranded;
    private static Drawable mLogo;
    // Sample branding data for testing; real branding is set with setBranding or downloadBranding.
    private static String mBrandString = "{'navigation_bar' : {'background_color' : '#000C12','content_color' : '#359700'}," +
            "'button' : {'background_color' : '#000C12','text_color' : '#F48D00','border_width' : '1','border_radius' : '0','border_color' : '#061E29'}," +
            "'button_ok' : {'background_color' : '#000C12','text_color' : '#359700','border_width' : '1','border_radius' : '0','border_color' : '#061E29'}," +
            "'button_error' : {'background_color' : '#000C12','text_color' : '#470AA6','border_width' : '1','border_radius' : '0','border_color' : '#061E29'}," +
            "'imageview' : {'background_color' : '#005500'}," +
            "'imageview_check' : {'background_color' : '#000C12','image_tint' : '#006652'}," +
            "'imageview_error' : {'background_color' : '#000C12','image_tint' : '#470AA6'}," +
            "'imageview_icon' : {'background_color' : '#550C12','image_tint' : '#FFFFFF'}," +
            "'progressbar' : {'background_color' : '#000C12','border_width' : '1','border_radius' : '0','border_color' : '#061E29','bar_color' : '#359700'}," +
            "'status_bar' : {'background_color' : '#000C12','light_content' : 'true'}," +
            "'general_layout' : {'background_color' : '#550C12'}," +
            "'tab_layout' : {'background_color' : '#550C12','text_color' : '#359700','selected_text_color' : '#904C6F','ripple_color' : '#FFFF00'}," +
            "'general_text' : {'text_color' : '#359700','border_color' : '#904C6F'}," +
            "'header_text' : {'text_color' : '#904C6F'}," +
            "'running_clock_text' : {'text_color' : '#483A68','background_color' : '#A9AD5B'}," +
            "'text_separator' : {'background_color' : '#904C6F'}}";

    /**
     * Called once per downloadBranding run, on its worker thread rather than the main thread,
     * whether or not anything was loaded.
     */
    public interface PBKServiceListener {
        void onBrandingDownloaded();
    }

    public static String getBrandingID() {
        return mPdfBranded ? mBrandingID : null;
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setBranding(JSONObject brandData) {
        // Null is ignored, so this cannot clear branding that is already loaded.
        if (brandData != null) {
            mBrandingData = brandData;
        }
    }

    public static void setBrandingLogo(Drawable logo) {
        mLogo = logo;
    }

    /**
     * Returns at once; results land in the static fields from the background thread.
     */
    public static void downloadBranding(Context context, final String productID, final PBKServiceListener listener) {
        if (mContext == null) {
            mContext = context;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                URL url = BootstrapService.getServiceSync(mContext, Constants.Service.LIC_API, productID);
                // With no service URL nothing is fetched. The listener is called here because this
                // return comes before the try whose finally would call it.
                if (url == null) {
                     listener.onBrandingDownloaded();
                     return;
                }
                try {
                    // The first request goes to the service URL with the path segment get_branding
                    // added, plus target=mobile and the product id as query parameters.
                    Uri.Builder uriBuilder = Uri.parse(url.toString()).buildUpon()
                            .appendPath("get_branding")
                            .appendQueryParameter("target", "mobile")
                            .appendQueryParameter("product_id", productID);

                    JSONObject brandingObject = PBKUtils.downloadJSON(new URL(uriBuilder.build().toString()));

                    if (brandingObject != null) {
                        // optString yields an empty string when branding_id is absent, and the
                        // configuration request below is then skipped.
                        mBrandingID = brandingObject.optString("branding_id");
                        String logo_url = brandingObject.optString("logo_url");
                        // An empty logo_url, or a download that returns no bitmap, keeps the
                        // current logo.
                        if (!logo_url.isEmpty()) {
                            try {
                                Bitmap bitmap = PBKUtils.downloadBitmap(new URL(logo_url));
                                if (bitmap != null) {
                                    mLogo = new BitmapDrawable(mContext.getResources(),bitmap);
                                }
                            } catch (MalformedURLException e) {
                                // A bad logo URL keeps the previous logo and still fetches the configuration.
                                e.printStackTrace();
                            }
                        }
                        if (!mBrandingID.isEmpty()) {
                            uriBuilder = Uri.parse(url.toString()).buildUpon()
                                    .appendPath("get_branding_conf")
                                    .appendQueryParameter("branding_id", mBrandingID);

                            JSONObject brandingConfig = PBKUtils.downloadJSON(new URL (uriBuilder.build().toString()));
                            if (brandingConfig != null) {
                                // If the nested branding object is missing or not an object,
                                // mBrandingData becomes null and views get no entries until
                                // branding is set again.
                                mBrandingData = brandingConfig.optJSONObject("picea_one_branding");
                                mPdfBranded = brandingConfig.optBoolean("pdf_branded",false);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A failure keeps whatever an earlier step already stored: the branding id and
                    // logo can be new while the entries are still the previous ones.
                    e.printStackTrace();
                } finally {
                    // Runs on success and failure alike, so each run that gets a URL calls the
                    // listener once.
                    listener.onBrandingDownloaded();
                }
            }
        });
        t.start();
    }

    /**
     * Null when no branding is loaded or the component has no object entry; views treat null as
     * "try again on next draw". A colour that Color.parseColor can't read is left out.
     */
    static JSONObject getComponentBrand(String component) {
        if (mBrandingData != null) {
            // optJSONObject returns null when the component key is missing or not an object, and
            // withReadableColors passes that null on.
            return withReadableColors(mBrandingData.optJSONObject(component));
        }
        return null;
    }

    /**
     * A copy of the entry without the colours (keys ending in _color or _tint) that
     * Color.parseColor can't read, so a view keeps its own colour there.
     */
    private static JSONObject withReadableColors(JSONObject brand) {
        if (brand == null) return null;
        // A new object is built on each call, so mBrandingData itself is never altered and an
        // unreadable colour is dropped again every time.
        JSONObject readable = new JSONObject();
        for (Iterator<String> keys = brand.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                // Non-colour values, such as a border_width of "1", are copied without any check.
                // For {"background_color":"#zz","border_radius":"4"} the copy is
                // {"border_radius":"4"}, because parseColor rejects "#zz".
                if (key.endsWith("_color") || key.endsWith("_tint")) Color.parseColor(brand.optString(key));
                readable.put(key, brand.opt(key));
            } catch (IllegalArgumentException | JSONException ignored) {
                // Left out.
            }
        }
        return readable;
    }

    /**
     * Returns the stored logo, which may be null, only when the branding has an object entry for
     * the given component; the entry's contents are not read.
     */
    static Drawable getToolbarLogo(String component) {
        if (mBrandingData != null) {
            JSONObject toolbar = mBrandingData.optJSONObject(component);
            if (toolbar != null) {
                return mLogo;
            }
        }
        return null;
    }

}
