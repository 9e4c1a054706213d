/*
 * Shows a captured photo with the selected region outlined, saves the cropped region to the cache,
 * and on acceptance hands both files to GradingActivity. When grading comes back successfully, it
 * uploads the user-graded image, sends a finish message with file ids and grade data through
 * PiceaAssistant, and opens CompletionActivity with the upload responses. onCreate sets the
 * original file, the cropped file and the region array once, and the accept handler and result
 * builder read them. onPostCreate closes the screen if any of the three is missing. The inherited
 * mActivityFinished flag makes the button handlers act at most once.
 */
package com.syneto.piceaassistant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.syneto.components.FileManager;
import com.syneto.components.Log;
import com.syneto.components.ReportingAPIHelper;
import com.syneto.components.ResultBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewActivity extends CoreActivity
{
    private final static String CLASS_NAME = "PreviewActivity";
    /**
     * Request code for the grading screen; onActivityResult only reports grading results that come
     * back with this code.
     */
    private final static int REQUEST_GRADING_RESULT = 1;

    /**
     * Region as left, top, right and bottom pixel coordinates of the original image, read by
     * getBitmapData and by the outline drawing.
     */
    private float[]   mRegionData;
    private File      mOriginalFile;
    /**
     * Cache file that holds only the cropped region, written by onCreate.
     */
    private File      mModifiedFile;
    /**
     * Folder under the public pictures directory that both publish methods write into.
     */
    private File      mRootPath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        this.setTitle(R.string.app_result_title);

        final Intent previewData = getIntent();

        // The root path is set before the extras check, so it exists even when the intent lacks
        // them.
        mRootPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.root_file_path));

        // Both the image path and the session id must be present; otherwise nothing is loaded and
        // onPostCreate finishes the activity. Region data is optional at this point.
        if (previewData != null && previewData.hasExtra(Constants.PATH_DATA) &&
                previewData.hasExtra(Constants.ACTIVE_SESSION_ID))
        {
            PiceaAssistant.setActiveSessionID(previewData.getStringExtra(Constants.ACTIVE_SESSION_ID));
            mRegionData = previewData.getFloatArrayExtra(Constants.REGION_DATA);
            mOriginalFile = new File(previewData.getStringExtra(Constants.PATH_DATA));

            try
            {
                // When mRegionData is null, getBitmapData caches a full copy instead of a crop,
                // but onPostCreate still closes the screen in that case.
                mModifiedFile = FileManager.saveBitmapToCache(this, getBitmapData(mOriginalFile, mRegionData));

                if (mRegionData != null)
                {
                    ImageView previewImage = findViewById(R.id.preview);
                    // Passing null asks for a full-size mutable ARGB_8888 copy, which Canvas needs
                    // in order to draw.
                    Bitmap bitmap = getBitmapData(mOriginalFile, null);

                    Paint paint = new Paint();
                    paint.setStrokeWidth(6.0f);
                    paint.setColor(getResources().getColor(R.color.color_primary, null));
                    paint.setStyle(Paint.Style.STROKE);

                    Canvas canvas = new Canvas(bitmap);
                    // The outline uses the same four coordinates as the crop, so it marks exactly
                    // the area saved to the cache.
                    canvas.drawRect(mRegionData[0], mRegionData[1], mRegionData[2], mRegionData[3],
                            paint);

                    previewImage.setImageBitmap(bitmap);

                    Log.d(CLASS_NAME, "onCreate", "Drawing bitmap, height:" + bitmap.getHeight()
                            + " width: " + bitmap.getWidth());
                }
            }
            catch (Exception exception)
            {
                // Any failure while decoding, cropping or caching closes the screen instead of
                // showing a partial preview.
                Log.e(CLASS_NAME, "onCreate", "PreviewActivity initialization failed");
                exception.printStackTrace();
                finish();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // Runs after onCreate and also covers missing extras or a missing region array, since
        // nothing was assigned in those cases.
        if (mRegionData == null || mOriginalFile == null || mModifiedFile == null)
        {
            finish();
        }

        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful grading round uploads results and opens the completion screen; a
        // cancel or another request code is just logged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_GRADING_RESULT)
        {
            Log.d(CLASS_NAME, "onActivityResult", "Activity was finished (requestCode = %d).",
                    requestCode);
            launchCompletionActivity(data, sendGradingInformation(data));
        }
        else
        {
            Log.d(CLASS_NAME, "onActivityResult", "Activity was cancelled (requestCode = %d).",
                    requestCode);
        }

        // Either way this preview is done, so the flag blocks further button clicks while it
        // finishes.
        mActivityFinished = true;
        finish();
    }

    @Override
    protected void onHelpMenuSelected()
    {
        launchInstructionView(R.layout.instructions_preview,
                R.string.app_result_instructions_title);
    }

    @SuppressWarnings("unused") public void acceptClicked(View v)
    {
        // The flag is set before launching, so repeated taps start GradingActivity only once.
        if (!mActivityFinished)
        {
            mActivityFinished = true;
            Intent intent = new Intent(this, GradingActivity.class);

            intent.putExtra(Constants.REGION_DATA, mRegionData);
            // VIEW_DATA carries the cropped cache file and PATH_DATA the untouched original.
            intent.putExtra(Constants.VIEW_DATA, mModifiedFile.getAbsolutePath());
            intent.putExtra(Constants.PATH_DATA, mOriginalFile.getAbsolutePath());

            startActivityForResult(intent, REQUEST_GRADING_RESULT);
        }
    }

    @SuppressWarnings("unused") public void retryClicked(@SuppressWarnings("unused") View v)
    {
        if (!mActivityFinished)
        {
            // Finishing returns to the screen below without sending anything for this photo.
            mActivityFinished = true;
            finish();
        }
    }

    private void launchCompletionActivity(Intent data, ArrayList<String> result)
    {
        try
        {
            Intent intent = new Intent(this, CompletionActivity.class);
            // Prefers the image the user adjusted over the automatically graded one; if neither
            // extra exists the path is null.
            String cropPath =
                    (data.hasExtra(Constants.IMAGE_USER_GRADED) ?
                            data.getStringExtra(Constants.IMAGE_USER_GRADED) :
                            data.getStringExtra(Constants.IMAGE_GRADED));

            // KEY_RESULT holds the upload responses gathered by sendGradingInformation, which is
            // zero or one entries.
            intent.putExtra(Constants.KEY_RESULT, result);
            intent.putExtra(Constants.VIEW_DATA, data.getStringExtra(Constants.VIEW_DATA));
            intent.putExtra(Constants.PATH_DATA, cropPath);

            startActivity(intent);
        }
        catch (Exception exception)
        {
            // A launch failure is only logged; onActivityResult still finishes this screen
            // afterwards.
            Log.e(CLASS_NAME, "launchCompletionActivity", "Cannot launch activity");
            exception.printStackTrace();
        }
    }

    private void publishOriginalImage(String timestamp)
    {
        File filePath = new File(mRootPath, getString(R.string.original_file_path));

        // Creates the folder on demand; the copy below is attempted even if mkdirs fails.
        if (!filePath.exists() && filePath.mkdirs())
        {
            Log.d(CLASS_NAME, "publishOriginalImage", "Created /" +
                    getString(R.string.original_file_path) + " folder");
        }

        // The file name resource is formatted with the timestamp, so each new timestamp writes a
        // separate copy.
        FileManager.copyFile(mOriginalFile, new File(filePath,
                getString(R.string.original_file_name, timestamp)));
    }

    private void publishCroppedImage(String timestamp)
    {
        // Handles the folder the same way as publishOriginalImage, but copies the cropped cache
        // file into the processed-images folder.
        File filePath = new File(mRootPath, getString(R.string.processed_file_path));

        if (!filePath.exists() && filePath.mkdirs())
        {
            Log.d(CLASS_NAME, "publishCroppedImage", "Created /" +
                    getString(R.string.processed_file_path) + " folder");
        }

        Log.d(CLASS_NAME, "publishCroppedImage", "Saving original image");
        FileManager.copyFile(mModifiedFile, new File(filePath,
                getString(R.string.processed_file_name, timestamp)));
    }

    /**
     * Builds and sends the finish message for the screen-scratch test and returns the upload
     * responses. The list has one entry when IMAGE_USER_GRADED is present and none otherwise.
     */
    private ArrayList<String> sendGradingInformation(Intent data)
    {
        ArrayList<String> result = new ArrayList<>();
        try
        {
            File originalFile = null;
            File alteredFile = null;
            JSONObject piceaRoot = new JSONObject();
            // Read once, so the upload and every file entry in the result refer to the same
            // operation.
            String activeOperationId = PiceaAssistant.getActiveOperationID();

            piceaRoot.put(Constants.KEY_COMMAND, Constants.DGSHelperCommands.DHC_FINISH.toInteger());
            piceaRoot.put(Constants.KEY_TEST, Constants.DGSHelperTestCase.DHTC_SCREEN_SCRATCH.toInteger());
            piceaRoot.put(Constants.KEY_ERROR, Constants.DGSHelperErrors.DHE_OK.toInteger());
            piceaRoot.put(Constants.KEY_SESSION, PiceaAssistant.getActiveSessionID());

            String data_grades = data.getStringExtra(Constants.RESULT_GRADES);
            String data_text = data.getStringExtra(Constants.RESULT_DATA);

            if (data.hasExtra(Constants.IMAGE_GRADED))
                originalFile = new File(data.getStringExtra(Constants.IMAGE_GRADED));
            else
                Log.d(CLASS_NAME, "sendGradingInformation", "Result data did not contain graded image");

            if (data.hasExtra(Constants.IMAGE_USER_GRADED))
            {
                alteredFile = new File(data.getStringExtra(Constants.IMAGE_USER_GRADED));
                // The upload happens before the JSON is built, so its response is returned even if
                // building or sending the message fails later.
                String response = ReportingAPIHelper.submit(activeOperationId, alteredFile);
                result.add(response);
            }
            else
                Log.d(CLASS_NAME, "sendGradingInformation", "Result data did not contain altered graded image");

            JSONObject fileIds = new JSONObject();

            if(data.hasExtra(Constants.REPORTING_FILE_IDS))
            {
                String response = data.getStringExtra(Constants.REPORTING_FILE_IDS);
                // Nesting the ids under the same key lets optJSONObject below yield null when the
                // extra was absent, and generateResultData then adds no id entries.
                fileIds.put(Constants.REPORTING_FILE_IDS, new JSONObject(response));
            }
            else
            {
                Log.e(CLASS_NAME, "sendGradingInformation", "Result data did not contain reporting file ids.");
            }

            JSONArray resultData =
                    generateResultData(activeOperationId, mOriginalFile, mModifiedFile,
                            originalFile, alteredFile, data_grades, data_text, fileIds.optJSONObject(Constants.REPORTING_FILE_IDS));

            piceaRoot.put(Constants.KEY_RESULT, resultData);

            PiceaAssistant.sendData(piceaRoot);
        }
        catch (JSONException | IllegalStateException e)
        {
            // On a JSON or state error the message is not sent, but the result list, possibly
            // already holding the upload response, is still returned.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the result array in a fixed order. It adds entries for whichever original, cropped
     * and graded ids fileIds holds, one for the user-graded file by name, then the grade object
     * and the data object. For example, original and graded ids plus a user file give five
     * elements.
     */
    private static JSONArray generateResultData(String uid, File originalFile, File croppedFile,
                                                File gradedFile, File alteredFile, String resultGrades, String resultData, JSONObject fileIds)
    {
        JSONArray array = new JSONArray();

        try
        {
            if(fileIds != null)
            {
                if (fileIds.has(Constants.IMAGE_ORIGINAL))
                    array.put(ResultBuilder.createFileJSON(fileIds.getString(Constants.IMAGE_ORIGINAL), Constants.IMAGE_ORIGINAL, uid));

                if (fileIds.has(Constants.IMAGE_CROPPED))
                    array.put(ResultBuilder.createFileJSON(fileIds.getString(Constants.IMAGE_CROPPED), Constants.IMAGE_CROPPED, uid));

                if (fileIds.has(Constants.IMAGE_GRADED))
                    array.put(ResultBuilder.createFileJSON(fileIds.getString(Constants.IMAGE_GRADED), Constants.IMAGE_GRADED, uid));
            }

            if(alteredFile != null)
                array.put(ResultBuilder.createFileJSON(alteredFile.getName(), Constants.IMAGE_USER_GRADED, uid));

            // If resultGrades is not valid JSON, the exception skips this element and the data
            // object, but the file entries already added are kept and returned.
            array.put(new JSONObject(resultGrades));
            array.put(new JSONObject(resultData));
        }
        catch (JSONException e)
        {
            // Do nothing with it.
        }

        Log.d(CLASS_NAME, "generateResultData()", "Generating result data for test case: " +
                array);

        return array;
    }

    /**
     * Decodes the file and crops it when cropData holds exactly four values read as left, top,
     * right and bottom. For example, [10, 20, 110, 220] becomes a 100 by 200 bitmap starting at
     * (10, 20). Coordinates are truncated to ints before subtracting, so [10.7, 0, 110.2, 50]
     * gives width 100.
     */
    private static Bitmap getBitmapData(File filePath, float[] cropData)
    {
        Bitmap originalBitmap = BitmapFactory.decodeFile(filePath.getAbsolutePath());

        if (cropData != null && cropData.length == 4)
        {
            return Bitmap.createBitmap(originalBitmap,
                    (int) cropData[0],
                    (int) cropData[1],
                    (int) cropData[2] - (int) cropData[0],
                    (int) cropData[3] - (int) cropData[1]);
        }

        // Without four crop values, a mutable ARGB_8888 copy is returned so callers can draw on
        // it.
        return originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Copies the set into a new array of the same size, in the set's iteration order.
     */
    private static String[] convertSetToArray(Set<String> set)
    {
        String[] array = new String[set.size()];
        set.toArray(array);
        return array;
    }
}
