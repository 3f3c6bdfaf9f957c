/*
 * Builds one child fragment per specification group of a product and keeps a running total of the
 * gravity their choices carry, checked against the product's gravityMin and gravityMax. initData
 * loads the product, its own group with that group's subgroups, and the common groups into
 * specGroups. onCreateView adds a child for each distinct group code, tagged with that code, which
 * every later lookup uses. Children report changes through onGravityChange, and each change is
 * pushed back to all children as available gravity and to the host Callback as the current
 * selection. Choices are stored in the arguments bundle under SAVED_STATE on pause and read back
 * when the fragment is created again.
 */
package ru.britezo.traktir.waiter.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.ItemSpecificity;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.database.entity.Specificity;

/**
 * Родительский фрагмент для списка модификаторов блюда
 */
public class SpecificitiesListFragment extends TraktirFragment implements SpecificityFragment.GravityMonitor {

    /**
     * Sum of child gravities, recounted in full on resume and adjusted by differences in
     * onGravityChange between resumes.
     */
    private int gravityTotal = 0;

    private Product product;
    /**
     * Ordered as main group, its subgroups, then common groups; the same group code may appear
     * more than once, so the loops that count or collect skip repeated codes.
     */
    private List<Specificity> specGroups = new ArrayList<>();
    /**
     * Selections to restore, read by children through getSavedCount while they build their views.
     */
    private ArrayList<ItemSpecificity> savedSpecificities = new ArrayList<>();
    /**
     * Set only when the children are created fresh, and cleared once defaults are applied on the
     * next resume.
     */
    private boolean setDefaultRequired;

    private static final String SAVED_STATE = "saved_state";

    /**
     * Ключ передачи идентификатора блюда через аргументы
     */
    public static final String ARGS_PRODUCT_ID = "product_id";

    /**
     * Ключ передачи спецификаций для выбранного блюда
     */
    public static final String ARGS_SPECIFICITIES = "specificities_codes";

    /**
     * Создание нового экземпляра
     *
     * @param productId          код блюда к которому подбираются спецификации
     * @param specificitiesCodes ранее выбранные спецификации
     * @return Новый результат
     */
    public static SpecificitiesListFragment newInstance(String productId, ArrayList<ItemSpecificity> specificitiesCodes) {
        SpecificitiesListFragment fragment = new SpecificitiesListFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_CONTENT_TYPE, CONTENT_TYPE_SPECIFICITIES);

        args.putString(ARGS_PRODUCT_ID, productId);
        // A null list is replaced by an empty one, so getSavedCount has a list to scan.
        args.putParcelableArrayList(ARGS_SPECIFICITIES, specificitiesCodes != null ? specificitiesCodes : new ArrayList<ItemSpecificity>());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initData();
    }

    private void initData() {

        TraktirLogic logic = TraktirLogic.getInstance(getActivity());

        Bundle args = getArguments();

        product = logic.getProductById(args.getString(ARGS_PRODUCT_ID));
        // A product with id 0 gets no groups, so no children are created and the gravity total
        // stays 0.
        if (product.id != 0) {
            //Группа оэозиций указанная в блюде
            Specificity mainSpecGroup;
            if (!TextUtils.isEmpty(product.specGroup)) {
                mainSpecGroup = logic.getSpecificityGroup(product.specGroup);
                // The main group and its subgroups are added only when the group lookup returns an
                // id above 0.
                if (mainSpecGroup.id > 0) {
                    specGroups.add(mainSpecGroup);
                    //Спецификации основной группы
                    specGroups.addAll(logic.getGroupsSpecificitiesByGroup(product.specGroup, null, true));
                }
            }
            //Общие спецификации
            specGroups.addAll(logic.getCommonSpecificitiesGroups());
        }

        // A selection saved by onPause takes precedence over the one passed to newInstance, so
        // coming back to this fragment restores the latest choices.
        Bundle savedState = args.getBundle(SAVED_STATE);
        if (savedState != null && savedState.containsKey(ARGS_SPECIFICITIES)) {
            savedSpecificities = savedState.getParcelableArrayList(ARGS_SPECIFICITIES);
        } else {
            savedSpecificities = args.getParcelableArrayList(ARGS_SPECIFICITIES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_specificities, container, false);
        ViewGroup fragmentsContainer = (ViewGroup) contentView.findViewById(R.id.fragments_container);

        // The container gets the same fixed id every time the view is built, because child
        // transactions name it by that id.
        LinearLayout specificitiesLayout = new LinearLayout(inflater.getContext());
        specificitiesLayout.setOrientation(LinearLayout.VERTICAL);
        specificitiesLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        specificitiesLayout.setId(R.id.specificities_fragment_container);

        //Создаём фрагменты только при первой загрузке
        if (savedInstanceState == null && getArguments().getBundle(SAVED_STATE) == null) {
            setDefaultRequired = true;
            List<String> initSpecCodes = new ArrayList<>();
            SpecificityFragment fragment;
            for (Specificity specificity : specGroups) {
                // The group code is the child's tag, so a repeated code must not add a second
                // child under the same tag.
                if (!initSpecCodes.contains(specificity.trId)) {
                    initSpecCodes.add(specificity.trId);
                    // Groups that allow repeats and are not limited to one choice get a count
                    // picker; all others get checkboxes.
                    if (specificity.repeat && !specificity.oneInGroup) {
                        fragment = SpecificityCountFragment.newInstance(specificity.trId);
                    } else {
                        fragment = SpecificityCheckFragment.newInstance(specificity.trId);
                    }
                    getChildFragmentManager().beginTransaction()
                            .add(specificitiesLayout.getId(), fragment, specificity.trId)
                            .commit();
                }
            }
        }

        fragmentsContainer.addView(specificitiesLayout);

        return contentView;
    }

    /**
     * Calls setDefault on each child after a fresh creation; a repeated group code reaches the
     * same child again, which for a SpecificityCheckFragment does nothing because its single box
     * is already checked.
     */
    private void setDefaultSpecificities() {
        if (setDefaultRequired) {
            for (Specificity specificity : specGroups) {
                SpecificityFragment fragment = (SpecificityFragment) getChildFragmentManager().findFragmentByTag(specificity.trId);
                if (fragment != null) {
                    fragment.setDefault();
                }
            }
            setDefaultRequired = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Defaults are applied on the first resume alone, before the recount so the gravity they
        // add is included. Children check their initial boxes without notifying this fragment, so
        // this recount is what picks that gravity up.
        setDefaultSpecificities();
        calculateTotalGravity();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The selection is written to the arguments on pause, so initData and onCreateView see it
        // if the fragment is created again; its presence also keeps onCreateView from adding
        // children a second time.
        saveState();
    }

    private Bundle saveState() {
        Bundle savedState = new Bundle();
        savedSpecificities = getSpecificities();
        savedState.putParcelableArrayList(ARGS_SPECIFICITIES, savedSpecificities);
        getArguments().putBundle(SAVED_STATE, savedState);
        return savedState;
    }


    /**
     * Вычислить текущий уровень активной гравитации
     */
    private void calculateTotalGravity() {
        gravityTotal = 0;
        SpecificityFragment fragment;
        // A group repeated in specGroups has one child, counted once.
        List<String> countedSpecCodes = new ArrayList<>();
        for (Specificity specificity : specGroups) {
            fragment = (SpecificityFragment) getChildFragmentManager().findFragmentByTag(specificity.trId);
            if (fragment != null && !countedSpecCodes.contains(specificity.trId)) {
                countedSpecCodes.add(specificity.trId);
                gravityTotal += fragment.getGravity();
            }
        }

        sendGravityChangeEvent();
    }

    /**
     * Отправить дочерним фрагментам событие измеения доступной гравитации
     */
    private void sendGravityChangeEvent() {
        sendEventToChildListeners();
        sendEventToHostListener();
    }

    /**
     * Отправить всем дочерним фрагментам событие изменения доступной гравитации
     */
    private void sendEventToChildListeners() {
        SpecificityFragment fragment;
        // Available gravity is computed once, and the same value goes to every child.
        int gravityAvailable = getGravityAvailable();
        for (Specificity specificity : specGroups) {
            fragment = (SpecificityFragment) getChildFragmentManager().findFragmentByTag(specificity.trId);
            if (fragment != null) {
                fragment.onGravityAvailableChange(gravityAvailable);
            }
        }

    }

    private void sendEventToHostListener() {
        Object hostParent = getHostParent();
        if (hostParent instanceof SpecificitiesListFragment.Callback) {
            // The selection is sent only once the total reaches gravityMin: with gravityMin 2 and
            // a total of 1, the host gets false and null.
            boolean gravityEnough = gravityTotal >= product.gravityMin;
            ArrayList<ItemSpecificity> specificities = null;
            if (gravityEnough) {
                specificities = getSpecificities();
            }
            ((SpecificitiesListFragment.Callback) hostParent).onSetSpecificities(gravityEnough, specificities);
        }
    }

    //Обработка событий от дочерних фрагментов
    @Override
    public void onGravityChange(String specificityCode, int oldGravity, int newGravity) {
        // Applies only the difference: a total of 3 with a child going from 1 to 2 becomes 4.
        gravityTotal += -oldGravity + newGravity;
        sendGravityChangeEvent();
    }

    @Override
    public int getGravityAvailable() {
        // Never negative: gravityMax 5 with a total of 7 gives 0, so nothing with positive gravity
        // can be added.
        int gravityAvailable = product.gravityMax - gravityTotal;
        if (gravityAvailable < 0)
            gravityAvailable = 0;
        return gravityAvailable;
    }

    @Override
    public int getSavedCount(String specificityCode) {
        // Codes are compared ignoring case, and the first match wins; an unmatched code yields 0,
        // which SpecificityCheckFragment reads as not chosen.
        for (ItemSpecificity specificity : savedSpecificities) {
            if (specificity.specTrId.equalsIgnoreCase(specificityCode))
                return specificity.count;
        }
        return 0;
    }


    /**
     * Получить все выбранные спецификации
     *
     * @return коллекция выбранных спецификаций
     */
    public ArrayList<ItemSpecificity> getSpecificities() {
        // Collects the children's choices in specGroups order and numbers them from 1 in that
        // order, so two main-group picks and one common pick get orderIndex 1, 2 and 3; the
        // objects returned by the children are changed in place.
        SpecificityFragment fragment;
        ArrayList<ItemSpecificity> resultSpecificities = new ArrayList<>();

        // A group repeated in specGroups has one child, whose choice is taken once.
        List<String> takenSpecCodes = new ArrayList<>();
        for (Specificity specificity : specGroups) {
            fragment = (SpecificityFragment) getChildFragmentManager().findFragmentByTag(specificity.trId);
            if (fragment != null && !takenSpecCodes.contains(specificity.trId)) {
                takenSpecCodes.add(specificity.trId);
                resultSpecificities.addAll(fragment.getResultSpecificities());
            }
        }

        int size = resultSpecificities.size();
        for (int i = 0; i < size; ++i) {
            resultSpecificities.get(i).orderIndex = i + 1;
        }

        return resultSpecificities;
    }


    /**
     * Implemented by the host parent; specificities is null whenever gravityEnough is false.
     */
    public interface Callback {
        void onSetSpecificities(boolean gravityEnough, ArrayList<ItemSpecificity> specificities);
    }
}
