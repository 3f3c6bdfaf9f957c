/*
 * Shows one specification group as a list of checkboxes, where each checked item adds its gravity
 * to the group's total and counts as one item in the result. Checking goes through
 * onClickSpecificityListener, which asks the parent's GravityMonitor whether enough gravity is
 * left and reports the old and new total. SpecificitiesListFragment, as monitor, then calls
 * onGravityAvailableChange, which enables only the boxes that may still change. The group and its
 * items are loaded in onCreate, which must run before onCreateView builds the boxes from them.
 * Checked codes are stored in the arguments on pause and take precedence over the parent's saved
 * counts when the view is rebuilt.
 */
package ru.britezo.traktir.waiter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.ItemSpecificity;
import ru.britezo.traktir.waiter.database.entity.Specificity;

public class SpecificityCheckFragment extends SpecificityFragment {

    private String STATE_CHECKED_SPECIFICITIES_ARRAY = "checked_specifities_array";

    private static final String SAVED_STATE = "saved_state";

    private SpecificityFragment.GravityMonitor gravityMonitor;
    private Specificity specGroup;
    private List<Specificity> specificities;
    /**
     * Sum of gravity over checked boxes, rebuilt from zero in onCreateView and then kept in step
     * by the click listener.
     */
    private int totalGravity = 0;

    /**
     * One box per item in specificities, in the same order; each carries its Specificity in the
     * view tag.
     */
    private List<CheckedTextView> checkedTextViews;


    /**
     * Создание нового экземпляра фрагмента
     *
     * @param specificityGroupCode код группы спецификаций
     * @return новый экземпляр
     */
    public static SpecificityCheckFragment newInstance(String specificityGroupCode) {
        SpecificityCheckFragment fragment = new SpecificityCheckFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_CONTENT_TYPE, CONTENT_TYPE_SPECIFICITIES);
        args.putString(ARG_GROUP_CODE, specificityGroupCode);
        fragment.setArguments(args);
        return fragment;
    }


    //Переопределение обработки от родительского фрагмента

    @Override
    public int getGravity() {
        return totalGravity;
    }

    @Override
    public void onGravityAvailableChange(int gravityAvailable) {
        // In a one-choice group, any checked box locks the others.
        boolean isOneInGroupChecked = specGroup.oneInGroup && !getResultSpecificities().isEmpty();
        for (CheckedTextView checkedTextView : checkedTextViews) {
            verifyCheckView(checkedTextView, gravityAvailable, isOneInGroupChecked);
        }
    }

    @Override
    public ArrayList<ItemSpecificity> getResultSpecificities() {
        ArrayList<ItemSpecificity> resultSpecs = new ArrayList<>();
        Specificity specificity;
        ItemSpecificity itemSpecificity;

        for (CheckedTextView checkedTextView : checkedTextViews) {
            if (checkedTextView.isChecked()) {
                specificity = (Specificity) checkedTextView.getTag();
                itemSpecificity = new ItemSpecificity();
                itemSpecificity.specTrId = specificity.trId;
                itemSpecificity.count = 1;
                resultSpecs.add(itemSpecificity);
            }
        }

        return resultSpecs;
    }

    @Override
    public void setDefault() {
        // Only a group with a single item gets a default, and it is checked through the click
        // listener, so the gravity check and the parent notification both apply.
        if (checkedTextViews.size() == 1) {
            CheckedTextView checkedTextView = checkedTextViews.get(0);
            if (checkedTextView.isEnabled() && !checkedTextView.isChecked())
                onClickSpecificityListener.onClick(checkedTextView);
        }
    }

    private void verifyCheckView(CheckedTextView checkView, int gravityAvailable, boolean isOneInGroupChecked) {
        Specificity specificity = (Specificity) checkView.getTag();
        // A checked box stays enabled so it can be cleared; an unchecked one needs enough
        // available gravity and, in a one-choice group, nothing checked and a group total of 0.
        // With 2 available, an unchecked item of gravity 3 is disabled.
        if (checkView.isChecked()
                || (!specGroup.oneInGroup && gravityAvailable >= specificity.gravity)
                || (!isOneInGroupChecked && getGravity() == 0 && gravityAvailable >= specificity.gravity)) {
            checkView.setEnabled(true);
        } else {
            checkView.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_item_specificities_group, container, false);
        TextView specTitle = (TextView) view.findViewById(R.id.title);
        specTitle.setText(specGroup.name);

        ViewGroup rootGroupView = (ViewGroup) view.findViewById(R.id.specificities_layout);


        Bundle args = getArguments();
        Bundle savedState = args.getBundle(SAVED_STATE);
        ArrayList<String> savedCheckedSpecs;
        // Checks saved by this fragment's onPause come first; failing that, the arguments' own
        // list is used, and when there is none the parent's saved counts decide.
        if (savedState != null && savedState.containsKey(STATE_CHECKED_SPECIFICITIES_ARRAY)) {
            savedCheckedSpecs = savedState.getStringArrayList(STATE_CHECKED_SPECIFICITIES_ARRAY);
        } else {
            savedCheckedSpecs = args.getStringArrayList(STATE_CHECKED_SPECIFICITIES_ARRAY);
        }

        CheckedTextView checkedTextView;
        View specItem;
        checkedTextViews = new ArrayList<>(specificities.size());
        // Reset because the view and its box list are rebuilt each time onCreateView runs.
        totalGravity = 0;
        for (Specificity specificity : specificities) {
            specItem = LayoutInflater.from(getActivity()).inflate(R.layout.spec_item_checkbox, rootGroupView, false);
            rootGroupView.addView(specItem);

            checkedTextView = (CheckedTextView) specItem.findViewById(R.id.specificity_check);
            checkedTextView.setTag(specificity);
            checkedTextView.setText(specificity.name);

            checkedTextView.setOnClickListener(onClickSpecificityListener);
            // Every box has the same id, so Android would restore one box's state into all of them;
            // the checks are restored below instead.
            checkedTextView.setSaveEnabled(false);

            if (savedCheckedSpecs != null ? savedCheckedSpecs.contains(specificity.trId) : gravityMonitor.getSavedCount(specificity.trId) > 0) {
                checkedTextView.setChecked(true);
                totalGravity += specificity.gravity;
            }
            checkedTextViews.add(checkedTextView);
        }

        // Applies the enable rules to the new boxes straight away, using the parent's current
        // available gravity.
        onGravityAvailableChange(gravityMonitor.getGravityAvailable());

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both must run before onCreateView, which reads gravityMonitor, specGroup and
        // specificities.
        initGravityMonitor();
        initData();
    }

    private View.OnClickListener onClickSpecificityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing a box always succeeds, while checking needs available gravity of at least
            // the item's gravity: with 1 left, an item of gravity 2 stays unchecked and the parent
            // is not told. oldGravity is taken before the change so the parent can apply the
            // difference.
            final int oldGravity = totalGravity;
            boolean needNotifyListener = true;
            CheckedTextView checkedTextView = (CheckedTextView) v;
            Specificity specificity = (Specificity) checkedTextView.getTag();
            //Вычислить общий уровень гравитации группы
            if (checkedTextView.isChecked()) {
                checkedTextView.setChecked(false);
                totalGravity -= specificity.gravity;
            } else {
                int gravityAvailable = gravityMonitor.getGravityAvailable();
                if (gravityAvailable >= specificity.gravity) {
                    checkedTextView.setChecked(true);
                    totalGravity += specificity.gravity;
                } else {
                    needNotifyListener = false;
                }
            }

            if (needNotifyListener) {
                gravityMonitor.onGravityChange(specGroup.trId, oldGravity, totalGravity);
            }
        }
    };

    private void initGravityMonitor() {
        gravityMonitor = getGravityMonitor();
    }

    private void initData() {
        // The group code comes from the arguments set in newInstance.
        specGroup = TraktirLogic.getInstance(getActivity()).getSpecificityGroup(getArguments().getString(ARG_GROUP_CODE));
        specificities = TraktirLogic.getInstance(getActivity()).getSpecificitiesByGroup(specGroup.trId);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the codes of the checked boxes in the arguments, where onCreateView finds them if
        // the view is built again.
        saveState();
    }

    private Bundle saveState() {
        Bundle savedState = new Bundle();
        ArrayList<String> checkedSpecificities = new ArrayList<>();
        Specificity specificity;
        for (CheckedTextView view : checkedTextViews) {
            if (view.isChecked()) {
                specificity = (Specificity) view.getTag();
                checkedSpecificities.add(specificity.trId);
            }
        }
        savedState.putStringArrayList(STATE_CHECKED_SPECIFICITIES_ARRAY, checkedSpecificities);
        getArguments().putBundle(SAVED_STATE, savedState);
        return savedState;
    }
}
