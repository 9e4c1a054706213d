package com.syneto.analyzerlibrary;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * All callbacks are invoked on the main thread through a Handler, except during a replay from
 * setup, where they run on the caller's thread. After a system update they arrive as
 * onCellsUpdated, then onBitmapUpdated, onResultUpdated and onGradeUpdated. canUpdateResultData is
 * asked on every press of a cell, so an implementation can lock or unlock editing at any time.
 * onClassificationFinish fires at most once per submitted request and never when a saved response
 * is replayed.
 */
public interface AnalyzerLibraryEventInterface {

    /**
     * This function gets called whenever a successful HTTP communication with the server took place
     * and the result JSON was populated to the library. From here on, assume that data is available.
     *
     * @param reportingFileID  A reporting ID of the received JSON, used for any communications to the
     *      server regarding a finished classification process.
     */
    void onClassificationFinish(JSONObject reportingFileID);

    /**
     * This function gets called whenever the classification has been canceled. Mind that this will
     * be triggered when a HTTP communication attempt was failed, but will not trigger when a HTTP
     * communication attempt was still in progress.
     */
    void onClassificationCanceled();

    /**
     * This function gets called with the grid dimensions whenever the classification result is
     * updated by the SYSTEM.
     *
     * @param numRows  The number of rows originally used during the classification process and the
     *                 current result
     * @param numCols  The number of columns originally used during the classification process and the
     *                 current result
     */
    void onCellsUpdated(int numRows, int numCols);

    /**
     * This function gets called whenever the classification was started and the library received
     * everything it has awaited to communicate with the server.
     */
    void onClassificationStart();

    /**
     * This function gets called whenever the bitmap is updated.
     *
     * @param bitmap  The current bitmap that includes the selected classification. The results
     *                are drawn out as colored cells with a label of either "A", "B", "C" or "D" where
     *                "A" is undamaged and "D" is most damaged.
     * @param gradedByUser  true whenever the bitmap updates due to USER input, false otherwise
     */
    void onBitmapUpdated(Bitmap bitmap, boolean gradedByUser);

    /**
     * This function gets called whenever the classification result was updated (either by USER or
     * by SYSTEM).
     *
     * @param resultJSON The simplified version of the JSON result that can be re-uploaded to the server
     * @param gradedByUser  true whenever the bitmap updates due to USER input, false otherwise
     */
    void onResultUpdated(JSONObject resultJSON, boolean gradedByUser);

    /**
     * This function gets called whenever the graded result has been updated (either by USER or
     * by SYSTEM).
     *
     * @param grade The simplified representation of the graded result (as Strings)
     * @param gradedByUser  true whenever the bitmap updates due to USER input, false otherwise
     */
    void onGradeUpdated(String grade, boolean gradedByUser);

    /**
     * This function gets called whenever the data about a result can be updated. Usually, true will
     * be returned here, but you can use this to set the result in a non-graded state to later allow
     * the user to correctly grade his damages without user influence.
     *
     * @return true whenever the result data can be updated, false otherwise
     */
    boolean canUpdateResultData();
}
