package com.syneto.analyzerlibrary;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.syneto.analyzerlibrary.utils.Classification;

/**
 * This class describes how the current grid selection can be summarized into a simple grade value.
 */
final class GradingModel {

    // +--------------------------------------------------------------------------+
    // |                               Constants                                  |
    // +--------------------------------------------------------------------------+

    private static final String CLASS_NAME = "GradingModel";

    /**
     * These must match the indices in GradedCell and the switch in analyzeCells.
     */
    private static final int VALUE_NO_DEFECTS = 0;          // No defects (no color; grade A)
    private static final int VALUE_MINOR_SCRATCH = 1;       // Minor defects (green; grade B)
    private static final int VALUE_MAJOR_SCRATCH = 2;       // Medium defects (yellow; grade C)
    private static final int VALUE_MINOR_CRACK = 3;         // Medium defects (yellow; grade C)
    private static final int VALUE_MAJOR_CRACK = 4;         // Major defect (red; grade D)

    private static final float LABEL_SIZE = 150.0f;         // The label font size

    // +--------------------------------------------------------------------------+
    // |                              Private Fields                              |
    // +--------------------------------------------------------------------------+

    private static int minorDefects = 0;
    private static int majorDefects = 0;
    private static int mediumDefects = 0;


    // +--------------------------------------------------------------------------+
    // |                              Estimation logic                            |
    // +--------------------------------------------------------------------------+

    /**
     * Resets all statistical information regarding a new grade.
     */
    private static void resetStats() {
        minorDefects = 0;
        mediumDefects = 0;
        majorDefects = 0;
    }

    /**
     * Analyzes the grid and calculates the count of each kind of defect.
     *
     * @param classification  The classification containing a valid 2D array of cells
     * @param initialValues  true to use the original classification, false to use the user's changes
     */
    private static void analyzeCells(Classification classification, boolean initialValues) {
        resetStats();
        for (int i = 0; i < classification.getCellCount(); i++) {
            Classification.Cell cell = classification.getCell(i);
            // initialValues is inverted into the cell's edited-value flag. Value 0 and unknown
            // values are counted in no bucket.
            switch (cell.getClassification(!initialValues)) {
                case VALUE_MINOR_SCRATCH:
                    minorDefects++;
                    break;
                case VALUE_MAJOR_SCRATCH:
                case VALUE_MINOR_CRACK:
                    mediumDefects++;
                    break;
                case VALUE_MAJOR_CRACK:
                    majorDefects++;
                    break;
            }
        }
    }

    /**
     * Gets the grade for a given classification. If there were any defects in the grid, then the
     * most advanced one will be displayed.
     *
     * @param classification  The classification containing the twodimensional cell array
     * @param initialValues  true to use the original classification, false to use the user's changes
     * @return a String representation of the current grade, null if the input parameter is null
     */
    static String getGrade(Classification classification, boolean initialValues) {
        // The most severe category present wins, regardless of counts. One value-4 cell among
        // fourteen value-1 cells gives "D".
        String ret = null;
        if (classification != null) {
            analyzeCells(classification, initialValues);
            if (majorDefects > 0) {
                ret = GradedCell.VALUE_MAJOR_CRACK.getGroupLabel();
            } else if (mediumDefects > 0) {
                ret = GradedCell.VALUE_MAJOR_SCRATCH.getGroupLabel();
            } else if (minorDefects > 0) {
                ret = GradedCell.VALUE_MINOR_SCRATCH.getGroupLabel();
            } else {
                ret = GradedCell.VALUE_NO_DEFECTS.getGroupLabel();
            }
        }
        return ret;
    }


    // +--------------------------------------------------------------------------+
    // |                                Static Helpers                            |
    // +--------------------------------------------------------------------------+

    /**
     * Generalized value list used to iterate through cells and assign colors and labels.
     */
    enum GradedCell {

        /**
         * Declaration order must follow ascending index, because nextGroupColor walks values() in
         * order. Index 0 has color 0, so its fill is fully transparent.
         */
        VALUE_NO_DEFECTS(0, "A", 0),
        VALUE_MINOR_SCRATCH(1, "B", Color.rgb(0, 255, 64)),
        VALUE_MAJOR_SCRATCH(2, "C", Color.rgb(255, 255, 0)),
        VALUE_MINOR_CRACK(3, "C", Color.rgb(255, 255, 0)),
        VALUE_MAJOR_CRACK(4, "D", Color.rgb(255, 0, 0));

        /**
         * Enum constants are built before this field is assigned, so the constructors must not use
         * labelPaint.
         */
        private static Paint labelPaint = new Paint();              // The label paint for text

        private int index;                                          // The index of this class
        private int color;                                          // The cell color
        private String groupLabel;                                  // The letter designating a label

        // The font description of the paint
        static {
            labelPaint.setTextAlign(Paint.Align.LEFT);
            // Labels stay invisible until setLabelColor is called.
            labelPaint.setColor(Color.TRANSPARENT);
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setTextSize(LABEL_SIZE);
        }

        /**
         * Constructor of an enumerated graded cell. Hold the index of the defect, the corresponding
         * color and the associated grade.
         *
         * @param index  The index of the enum
         * @param groupLabel  The group's corresponding label
         * @param color The color to display
         */
        GradedCell(int index, String groupLabel, int color) {
            this.index = index;
            this.color = color;
            this.groupLabel = groupLabel;
        }

        /**
         * @return index index of the current cell type
         */
        public int getIndex() {
            return this.index;
        }

        /**
         * @return The color of the current cell type
         */
        public int getColor() {
            return this.color;
        }

        /**
         * @return The grade of the current cell type
         */
        public String getGroupLabel() {
            return this.groupLabel;
        }

        /**
         * A function to find which cell object matches the provided integer. If this number does
         * not match an enum, then the function will return {@link GradedCell#VALUE_NO_DEFECTS}
         *
         * @param s  The index to find
         * @return A {@link GradedCell} enum if found or {@link GradedCell#VALUE_NO_DEFECTS} if s
         *      does not match a known index.
         */
        public static GradedCell fromInteger(int s) {
            for (GradedCell c : values()) {
                if (c.getIndex() == s) {
                    return c;
                }
            }
            // Never returns null. Unknown indices map to grade A.
            return VALUE_NO_DEFECTS;
        }

        /**
         * Draws a label of the cell on the provided canvas, using the bounds of the cell to position
         * itself. This assumes the labels are centered in the canvas.
         *
         * @param x1  The X1 position of the cell canvas
         * @param y1  The Y1 position of the cell canvas
         * @param x2  The X2 position of the cell canvas
         * @param y2  The Y2 position of the cell canvas
         * @param c   The canvas
         */
        public void drawLabel(int x1, int y1, int x2, int y2, Canvas c) {
            // This centers the text: x = (x1 + x2 - textWidth) / 2. With x1=0, x2=333 and a 90
            // px-wide label, x is 121.5. Ascent is negative, so subtracting descent + ascent moves
            // the baseline down to center the glyphs vertically.
            float xPos = (x1 + x2 - labelPaint.measureText(groupLabel));
            float yPos = (y1 + y2 - (labelPaint.descent() +
                labelPaint.ascent()));
            c.drawText(groupLabel, xPos / 2, yPos / 2, labelPaint);
        }

        /**
         * @return The next cell grade in a rotation
         */
        public GradedCell nextGroupColor() {
            for (GradedCell group : values()) {
                // Skips any constant with the same label. Index 2 goes to 4, skipping 3 ("C"), so
                // the user cycle is A, B, C, D, A. Index 3 comes only from server data and
                // advances to D.
                if (group.index > index && !group.groupLabel.equals(groupLabel)) {
                    return group;
                }
            }
            // The last group wraps around to grade A.
            return GradedCell.VALUE_NO_DEFECTS;
        }

        /**
         * Sets the label's color for all graded cells.
         *
         * @param c  The color to which all labels will be set
         */
        public static void setLabelColor(int c) {
            labelPaint.setColor(c);
        }
    }
}
