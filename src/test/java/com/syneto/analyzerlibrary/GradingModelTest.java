package com.syneto.analyzerlibrary;

import static org.junit.Assert.assertEquals;

import com.syneto.analyzerlibrary.utils.Classification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GradingModelTest {

    private static Classification classification(int... classes) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < classes.length; i++) {
            result.put(new JSONObject().put("x", i).put("y", 0).put("classification", classes[i])
                    .put("confidences", new JSONArray().put(1.0)));
        }
        return new Classification(new JSONObject().put("squares_horizontal", classes.length)
                .put("squares_vertical", 1).put("result", result));
    }

    @Test
    public void mostSevereGroupWins() throws Exception {
        assertEquals("D", GradingModel.getGrade(classification(1, 4, 1, 0), true));
        assertEquals("C", GradingModel.getGrade(classification(1, 3, 1, 0), true));
        assertEquals("B", GradingModel.getGrade(classification(0, 1, 0, 0), true));
        assertEquals("A", GradingModel.getGrade(classification(0, 0, 0, 0), true));
        assertEquals(GradingModel.GradedCell.VALUE_MAJOR_CRACK, GradingModel.GradedCell.VALUE_MINOR_CRACK.nextGroupColor());
    }

    @Test
    public void alteredOnlyJsonHoldsTheCellsThatDiffer() throws Exception {
        Classification classification = classification(0, 2, 0);
        classification.getCell(1).alterClassification(4);
        classification.getCell(2).alterClassification(1);
        classification.getCell(2).alterClassification(0);

        JSONArray altered = classification.getJSONData(true).getJSONArray("squares");
        assertEquals(1, altered.length());
        assertEquals(1, altered.getJSONObject(0).getInt("x"));
        assertEquals(4, altered.getJSONObject(0).getInt("classification"));
        assertEquals("D", GradingModel.getGrade(classification, false));
        assertEquals("C", GradingModel.getGrade(classification, true));
    }
}
