/*
 * Shows one instruction page whose layout and title resource ids arrive as intent extras. onCreate
 * stores the layout id in a static field and sets activity_instruction as the content.
 * InstructionFragment, which is hosted by that layout, inflates the stored layout, numbers its
 * ordered list items and wires an optional back button.
 */
package com.syneto.piceaassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.syneto.components.Log;

public class InstructionActivity extends CoreActivity {

    private static final String CLASS_NAME = "InstructionActivity";

    /**
     * Static so that InstructionFragment, a static nested class, can read it without an activity
     * reference. It holds whatever the most recent onCreate stored, and 0 when the extra was
     * missing.
     */
    private static int instructionView;

    public static class InstructionFragment extends Fragment {

        /**
         * Shared across the recursive calls, so numbering continues through every ordered_layout
         * in the same view tree.
         */
        private int currentItemNumber = 1;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(instructionView, container, false);
            setupOrderedListItems(view, false);
            Button backButton = view.findViewById(R.id.backButton);
            // Layouts without a backButton are allowed, so the lookup can return null.
            if (backButton != null) backButton.setOnClickListener(this::genericButtonHandler);
            return view;
        }

        private void genericButtonHandler(View view) {
            Activity activity = getActivity();
            if (activity != null) {
                switch (view.getId()) {
                    case R.id.backButton:
                        activity.onBackPressed();
                        break;
                }
            }
        }

        /**
         * The root call passes false, so direct children of the root are never numbered, even when
         * tagged ordered_item. Only TextViews tagged ordered_item inside a view tagged
         * ordered_layout, or inside nested ordered_layout views, get a number. Untagged ViewGroups
         * are not searched. Example: two ordered_layout groups holding three and two items produce
         * item_number_format text for 1, 2, 3 and then 4, 5.
         */
        private void setupOrderedListItems(View view, boolean isSubRootView) {
            if (view instanceof ViewGroup) {
                ViewGroup rootLayout = (ViewGroup) view;
                for (int childIndex = 0; childIndex < rootLayout.getChildCount(); childIndex++) {
                    View sourceItem = rootLayout.getChildAt(childIndex);
                    if (isSubRootView && "ordered_item".equals(sourceItem.getTag()) && sourceItem instanceof TextView) {
                        TextView item = (TextView) sourceItem;
                        item.setText(getString(R.string.item_number_format, currentItemNumber++));
                    }
                    else if ("ordered_layout".equals(sourceItem.getTag())) {
                        this.setupOrderedListItems(sourceItem, true);
                    }
                }
            }
        }

    }

    public InstructionActivity() {
        mShowHelpButton = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure while reading the extras or setting the content is logged, and the activity
        // then finishes instead of showing a broken page.
        try {
            Intent startingIntent = getIntent();
            // Must run before setContentView, because the fragment created from that layout reads
            // instructionView during inflation.
            instructionView = startingIntent.getIntExtra(Constants.VIEW_DATA, 0);
            setTitle(startingIntent.getIntExtra(Constants.TITLE_DATA, 0));
            setContentView(R.layout.activity_instruction);
        }
        catch (Exception e) {
            Log.e(CLASS_NAME, "onCreate", "Exception while creating instruction view.");
            e.printStackTrace();
            finish();
        }
    }

}
