/*
 * Holds a grid of per-cell classification results, indexed row by row. Each cell keeps its
 * original class, its confidence values and a separately editable altered class. A grid is built
 * either empty from its dimensions or from a JSON object. Cells are filled through setCellData:
 * the first write for a cell sets the original class, and later writes only change the altered
 * class. getJSONData serialises either every filled cell in full or only the cells whose altered
 * class differs, and the JSON constructor also keeps an optional file_ids object for callers.
 */
package com.syneto.analyzerlibrary.utils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Classification {
    private static final String CLASS_NAME = "Classification";

    /**
     * Inner, non-static class so that its constructor can read the grid's column count; x and y
     * are fixed when the cell is created.
     */
    public class Cell {
        private int x;
        private int y;
        private int classification;
        private int alteredClassification;
        /**
         * Kept by reference as passed to setCellData, so later writes to that array show up in the
         * exported JSON.
         */
        private float confidences[];

        private Cell(int index, float confidences[], int classification) {
            this.confidences = confidences;
            // Row-major split: with 4 columns, index 9 gives x = 9 % 4 = 1 and y = 9 / 4 = 2.
            x = index%mIndexMultiplier;
            y = index/mIndexMultiplier;
            this.classification = classification;
            alteredClassification = classification;
        }

        /**
         * With alteredOnly, only x, y and the altered class are written; otherwise the original
         * class and all confidences are written, but never the altered class. A JSONException
         * leaves the object as filled so far.
         */
        JSONObject getJSONData(boolean alteredOnly) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("x", x);
                jsonObject.put("y", y);
                if(alteredOnly)
                    jsonObject.put("classification", alteredClassification);
                else {
                    JSONArray jsonArray = new JSONArray();
                    jsonObject.put("classification", classification);
                    for (float confidence : confidences)
                        jsonArray.put(confidence);
                    jsonObject.put("confidences", jsonArray);
                }
            } catch (JSONException ignored) {}
            return jsonObject;
        }

        /**
         * Setting the altered class back to the original value, directly or through
         * resetClassification, makes the cell count as unaltered again.
         */
        public boolean isAltered() {
            return alteredClassification != classification;
        }

        public void alterClassification(int newClassification) {
            alteredClassification = newClassification;
        }

        public void resetClassification() {
            alteredClassification = classification;
        }

        public int getClassification(boolean altered) {
            if(altered)
                return alteredClassification;
            else
                return classification;
        }
    }


    /**
     * Set in both constructors before any cell is created or addressed, because every x, y
     * conversion depends on it.
     */
    private int mIndexMultiplier;   // = mColumns for x, y calculation
    private Cell mCells[] = new Cell[0];    // empty while the grid size is unknown
    private JSONObject mReportingFileIDs;


    private boolean isValidIndex(int index) {
        return (0 <= index && index < mCells.length);
    }

    /**
     * An out-of-range index is dropped silently. The first write creates the cell with this class
     * as both original and altered; any later write only sets the altered class and discards the
     * new confidences.
     */
    private void setCellData(int index, int classification, float confidences[]) {
        if(isValidIndex(index)) {
            if (mCells[index] == null)
                mCells[index] = new Cell(index, confidences, classification);
            else
                mCells[index].alterClassification(classification);
        }
    }


    /**
     * A zero dimension gives an empty grid in which every write is ignored; a negative product
     * makes the array allocation throw.
     */
    public Classification(int squares_vertical, int squares_horizontal) {
        mCells = new Cell[squares_vertical * squares_horizontal];
        mIndexMultiplier = squares_horizontal;
        Arrays.fill(mCells, null);
    }

    /**
     * If any key is missing or malformed, reading stops silently. Cells read before the failure
     * are kept; without a grid size there are none. mReportingFileIDs stays null when "file_ids"
     * is absent. If "result" lists the same x, y twice, the second entry becomes that cell's
     * altered class.
     */
    public Classification(JSONObject jsonObjectClassifications) {
        try {
            int squaresHorizontal = jsonObjectClassifications.getInt("squares_horizontal");
            int squaresVertical = jsonObjectClassifications.getInt("squares_vertical");
            JSONArray jsonArrayClassifications = jsonObjectClassifications.getJSONArray("result");
            // Size and column count must be set before the loop, since each entry's index is
            // computed from them and checked against the array length.
            mCells = new Cell[squaresVertical * squaresHorizontal];
            mIndexMultiplier = squaresHorizontal;
            for (int i = 0; i < jsonArrayClassifications.length(); i++)
                setCellData(jsonArrayClassifications.getJSONObject(i));
            // Read last, so it is only kept when every entry in "result" parsed.
            mReportingFileIDs = jsonObjectClassifications.getJSONObject("file_ids");
        } catch (JSONException ignored) {}
    }


    public void setCellData(int x, int y, int classification, float confidences[]) {
        // Row-major index: with 4 columns, x = 3 and y = 1 give 1 * 4 + 3 = 7.
        setCellData((y * mIndexMultiplier) + x, classification, confidences);
    }

    /**
     * Throws on a missing key or a non-numeric value. The confidences are read first, so a failure
     * there leaves the grid unchanged. Each double is narrowed to float.
     */
    public void setCellData(JSONObject jsonObjectCellData) throws JSONException {
        JSONArray jsonArrayConfidences = jsonObjectCellData.getJSONArray("confidences");
        float confidences[] = new float[jsonArrayConfidences.length()];
        for(int i=0; i<confidences.length; i++)
            confidences[i] = (float)jsonArrayConfidences.getDouble(i);
        setCellData(
                jsonObjectCellData.getInt("x"),
                jsonObjectCellData.getInt("y"),
                jsonObjectCellData.getInt("classification"),
                confidences
        );
    }


    public int getCellCount() {
        return mCells.length;
    }

    /**
     * Returns null both for an out-of-range index and for a cell never written.
     */
    public Cell getCell(int index) {
        if(isValidIndex(index))
            return mCells[index];
        else
            return null;
    }

    public Cell getCell(int x, int y) {
        return getCell((y * mIndexMultiplier) + x);
    }


    /**
     * Unwritten cells are skipped. Cells go under "squares" with no grid size, so the result is
     * not in the shape the JSON constructor reads.
     */
    public JSONObject getJSONData(boolean alteredOnly) {
        JSONObject jsonObjectClassifications = new JSONObject();
        try {
            JSONArray jsonArrayCells = new JSONArray();
            for (Cell cell : mCells) {
                if (cell == null)
                    continue;
                if(!alteredOnly)
                    jsonArrayCells.put(cell.getJSONData(false));
                else if(cell.isAltered())
                    jsonArrayCells.put(cell.getJSONData(true));
            }
            jsonObjectClassifications.put("squares", jsonArrayCells);
        } catch (JSONException ignored) {}
        return jsonObjectClassifications;
    }


    /**
     * Null unless the JSON constructor found "file_ids".
     */
    public JSONObject getReportingFileIDs() {
        return mReportingFileIDs;
    }
}
