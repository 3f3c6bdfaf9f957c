/*
 * Shows one specificity group as rows with minus and plus buttons and keeps a count for each
 * specificity. It sums count times gravity into a total that the host reads through getGravity.
 * The group and its specificities are loaded in onCreate into an ordered map, and the map's
 * holders are filled only when onCreateView builds the rows. Each click changes one count, updates
 * the total and reports the old and new totals to the host's GravityMonitor.
 * onGravityAvailableChange enables plus buttons only for specificities that still fit the budget,
 * and counts are written back into the arguments on pause so a rebuilt view restores them.
 */
package ru.britezo.traktir.waiter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.ItemSpecificity;
import ru.britezo.traktir.waiter.database.entity.Specificity;

public class SpecificityCountFragment extends SpecificityFragment {
    /**
     * Key for the chosen counts in both the initial arguments and the saved bundle, so one lookup
     * reads either.
     */
    private static final String STATE_SPECIFICITIES_ARRAY = "specifities_codes";

    /**
     * Key of the bundle that saveState stores inside the fragment's own arguments.
     */
    private static final String SAVED_STATE = "saved_state";
    private Specificity specGroup;
    /**
     * Ordered like the group's specificity list. Each value is null until onCreateView builds that
     * row, and it is replaced every time the view is rebuilt.
     */
    private Map<Specificity, ViewHolder> specificitiesMap;
    private TextView specTitle;
    private GravityMonitor gravityMonitor;
    /**
     * Sum over rows of count times gravity. For example, counts 2 and 1 with gravities 3 and 4
     * give 2*3 + 1*4 = 10.
     */
    private int totalGravity = 0;

    /**
     * The group code is read back by initData, and the content type identifies the fragment to
     * getContentType.
     */
    public static SpecificityCountFragment newInstance(String specGroupId) {
        SpecificityCountFragment fragment = new SpecificityCountFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_CONTENT_TYPE, CONTENT_TYPE_SPECIFICITIES);
        args.putString(ARG_GROUP_CODE, specGroupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getGravity() {
        return totalGravity;
    }

    @Override
    public void onGravityAvailableChange(int gravityAvailable) {
        // A specificity stays addable while the available gravity is at least its own gravity.
        // With 5 available, one of gravity 5 is enabled and one of gravity 6 is not.
        verifyViewHolders(gravityAvailable);
    }

    @Override
    public ArrayList<ItemSpecificity> getResultSpecificities() {
        // Requires the view to have been built, since a row still holding null would fail at
        // getCount. Only counts above zero are returned, in the map's order.
        ArrayList<ItemSpecificity> resultSpecificities = new ArrayList<ItemSpecificity>();
        for (Map.Entry<Specificity, ViewHolder> entry : specificitiesMap.entrySet()) {
            if (entry.getValue().getCount() > 0) {
                ItemSpecificity itemSpecificity = new ItemSpecificity();
                itemSpecificity.specTrId = entry.getKey().trId;
                itemSpecificity.count = entry.getValue().getCount();
                resultSpecificities.add(itemSpecificity);
            }
        }
        return resultSpecificities;
    }

    private void verifyViewHolders(int gravityAvailable) {
        for (Map.Entry<Specificity, ViewHolder> entry : specificitiesMap.entrySet()) {
            verifyViewHolder(entry.getValue(), entry.getKey(), gravityAvailable);
        }
    }

    private void verifyViewHolder(ViewHolder viewHolder, Specificity spec, int gravityAvailable) {
        // Only the plus button follows the budget; the minus button is governed by the count
        // alone.
        viewHolder.setEnabled(gravityAvailable >= spec.gravity);
    }

    View.OnClickListener onClickButtonDecListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addSpecificityCount((Specificity) v.getTag(), -1);
        }
    };

    View.OnClickListener onClickButtonIncListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addSpecificityCount((Specificity) v.getTag(), 1);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.list_item_specificities_group, container, false);
        specTitle = (TextView) contentView.findViewById(R.id.title);
        specTitle.setText(specGroup.name);

        ViewGroup rootGroupView = (ViewGroup) contentView.findViewById(R.id.specificities_layout);

        Bundle args = getArguments();
        // saveState writes this on pause, so it holds the latest counts and takes precedence over
        // the list passed at creation.
        Bundle savedState = args.getBundle(SAVED_STATE);
        ArrayList<ItemSpecificity> savedSpecificities = null;

        if (savedState != null && savedState.containsKey(STATE_SPECIFICITIES_ARRAY)) {
            savedSpecificities = savedState.getParcelableArrayList(STATE_SPECIFICITIES_ARRAY);
        } else {
            savedSpecificities = args.getParcelableArrayList(STATE_SPECIFICITIES_ARRAY);
        }

        // Reset because the loop below rebuilds the total from the restored counts each time the
        // view is created.
        totalGravity = 0;
        for (Map.Entry<Specificity, ViewHolder> entry : specificitiesMap.entrySet()) {
            Specificity spec = entry.getKey();
            View specView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.spec_item_count, null, false);

            ((TextView) specView.findViewById(R.id.title)).setText(spec.name);

            Button buttonDec = (Button) specView.findViewById(R.id.button_dec);
            buttonDec.setOnClickListener(onClickButtonDecListener);
            // The tag is the same Specificity instance that is the map key, so addSpecificityCount
            // finds its holder by that key.
            buttonDec.setTag(spec);

            Button buttonInc = (Button) specView.findViewById(R.id.button_inc);
            buttonInc.setOnClickListener(onClickButtonIncListener);
            buttonInc.setTag(spec);

            ViewHolder viewHolder = new ViewHolder(buttonDec,
                    (TextView) specView.findViewById(R.id.text_count), buttonInc);
            // The new holder replaces any holder from a previous view, so clicks and results act
            // on the visible rows.
            entry.setValue(viewHolder);

            // If a saved list exists but lacks this specificity, the count stays at zero; the
            // monitor is asked only when there is no list at all. Matching by trId ignores case.
            int count = 0;
            if (savedSpecificities != null) {
                for (ItemSpecificity savedSpec : savedSpecificities) {
                    if (savedSpec.specTrId.equalsIgnoreCase(spec.trId)) {
                        count = savedSpec.count;
                        break;
                    }
                }
            } else {
                // The host must implement GravityMonitor, otherwise gravityMonitor is null here
                // and in addSpecificityCount.
                count = gravityMonitor.getSavedCount(spec.trId);
            }

            if (count > 0) {
                viewHolder.setCount(count);
                // Example: a restored count of 2 at gravity 3 adds 6 to the total.
                totalGravity += viewHolder.getCount() * spec.gravity;
            }
            // Applied to each row as it is built, so plus buttons start in the right state before
            // any budget change arrives.
            verifyViewHolder(viewHolder, spec, gravityMonitor.getGravityAvailable());

            rootGroupView.addView(specView);
        }
        return contentView;
    }

    /**
     * Removes the row's old contribution, applies the change and adds the new contribution back.
     * From count 1 at gravity 2, a plus subtracts 2 and adds 4, a net change of 2. A minus at
     * count 0 is clamped to 0, and the monitor is still called with equal old and new totals.
     */
    private void addSpecificityCount(Specificity spec, int add) {
        int oldGravity = totalGravity;
        ViewHolder viewHolder = specificitiesMap.get(spec);
        totalGravity -= viewHolder.getCount() * spec.gravity;
        viewHolder.setCount(viewHolder.getCount() + add);
        totalGravity += viewHolder.getCount() * spec.gravity;
        gravityMonitor.onGravityChange(spec.trId, oldGravity, totalGravity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The monitor is fetched before the data, and both are set up before onCreateView, which
        // reads the group name, the map and the monitor.
        initGravityMonitor();
        initData();
    }

    private void initGravityMonitor() {
        gravityMonitor = getGravityMonitor();

    }

    private void initData() {
        specGroup = TraktirLogic.getInstance(getActivity())
                .getSpecificityGroup(getArguments().getString(ARG_GROUP_CODE));
        // LinkedHashMap keeps the row order of the returned list; a key with a null value marks a
        // row not yet built.
        specificitiesMap = new LinkedHashMap<Specificity, ViewHolder>();
        List<Specificity> specificities = TraktirLogic.getInstance(getActivity())
                .getSpecificitiesByGroup(specGroup.trId);
        for (Specificity spec : specificities) {
            specificitiesMap.put(spec, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Counts go into the arguments, which outlive the view, so the next onCreateView reads
        // them back.
        saveState();
    }

    private Bundle saveState() {
        Bundle savedState = new Bundle();
        ArrayList<ItemSpecificity> specificities = new ArrayList<ItemSpecificity>();
        for (Map.Entry<Specificity, ViewHolder> entry : specificitiesMap.entrySet()) {
            int specCount = entry.getValue().getCount();
            if (specCount > 0) {
                ItemSpecificity spec = new ItemSpecificity();
                spec.specTrId = entry.getKey().trId;
                spec.count = specCount;
                specificities.add(spec);
            }
        }
        savedState.putParcelableArrayList(STATE_SPECIFICITIES_ARRAY, specificities);
        // Stored in the arguments bundle, and the same bundle is also returned.
        getArguments().putBundle(SAVED_STATE, savedState);
        return savedState;
    }

    /**
     * Holds one row's buttons and count. A count below zero is clamped to zero, and the minus
     * button is enabled only while the count is above zero.
     */
    private class ViewHolder {
        public Button buttonDec;
        public TextView textViewCount;
        public Button buttonInc;
        private int count = 0;
        private boolean isEnabled = true;

        private ViewHolder(Button buttonDec, TextView text, Button buttonInc) {
            this.buttonDec = buttonDec;
            this.textViewCount = text;
            this.buttonInc = buttonInc;
            // Shows 0 and disables the minus button before any count is restored.
            setCount(count);
        }

        public void setCount(int count) {
            this.count = count;
            if (this.count < 0) {
                this.count = 0;
            }
            updateTextView();
            updateButtonDec();
        }

        private void updateButtonDec() {
            buttonDec.setEnabled(count > 0);
        }

        private void updateTextView() {
            textViewCount.setText(count + "");
        }

        public int getCount() {
            return count;
        }

        /**
         * The flag is stored and applied to the plus button only.
         */
        public void setEnabled(boolean enabled) {
            this.isEnabled = enabled;
            updateAvailability();
        }

        private void updateAvailability() {
            buttonInc.setEnabled(isEnabled);
        }
    }
}
