/*
 * Lets the user delete a quantity of one order item, found by itemUniqId, with a chosen deletion
 * reason. init loads the order item, its product and an ItemDeletion record, then fills the title
 * and the reason spinner. A child SimpleCountPickerFragment supplies the quantity through
 * onSetCount or onDoneInput. The spinner selection and the quantity are written into itemDeletion,
 * which survives recreation as instance state, and the OK button is enabled only for a valid
 * quantity. Cancel or confirm hands the record to the host Callback, which onAttach requires.
 */
package ru.britezo.traktir.waiter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.DeletionReason;
import ru.britezo.traktir.waiter.database.entity.ItemDeletion;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.database.entity.Product;

@EFragment(R.layout.fragment_item_deletion)
public class ItemDeletionFragment extends TraktirFragment implements SimpleCountPickerFragment.Callback {

    @FragmentArg
    String itemUniqId;

    /**
     * Restored after recreation, so initData loads it from the store only when it is null.
     */
    @InstanceState ItemDeletion itemDeletion;

    @ViewById(R.id.order_item_title)
    TextView titleText;
    @ViewById(R.id.deletion_reason_spinner)
    Spinner deletionReasonSpinner;
    @ViewById(R.id.confirm)
    TextView buttonOK;

    private Product product;
    private OrderItem orderItem;

    private Callback listener;
    /**
     * Reason ids in spinner order, parallel to the names shown, so a spinner position maps to an
     * id.
     */
    private long[] deletionReasonsId = null;

    @AfterViews
    void init(){
        // initData must run first, because the title, the spinner and the OK button all read
        // product, orderItem or itemDeletion.
        initData();
        initTitle();
        initDeletionReasonSpinner();
        updateOKButton();
    }

    private void initTitle(){
        titleText.setText(product.name);
    }

    private void initData(){
        TraktirLogic logic = TraktirLogic.getInstance(getActivity());
        orderItem = logic.getOrderItemByUniqId(itemUniqId);
        product = logic.getProductById(orderItem.productId);
        if (itemDeletion == null) {
            itemDeletion = logic.getItemDeletion(itemUniqId);
            // A stored count of 0 sets the deletion to the whole item quantity.
            if (itemDeletion.count == 0) itemDeletion.count = orderItem.count;
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker is added only on first creation; after recreation the child fragment manager
        // restores it. It relies on init having loaded itemDeletion and product.
        if (savedInstanceState == null) {
            final Fragment countPickerFragment = SimpleCountPickerFragment.newInstance(itemDeletion.count, product.multiplicity, null, true);
            getChildFragmentManager().beginTransaction().replace(R.id.container, countPickerFragment).commit();
        }
    }

    private void initDeletionReasonSpinner(){
        TraktirLogic logic = TraktirLogic.getInstance(getActivity());
        List<DeletionReason> deletionReasons = logic.getDeletionReasons();
        deletionReasonsId = new long[deletionReasons.size()];
        String[] deletionReasonsNames = new String[deletionReasons.size()];
        // Falls back to the first reason when none matches the stored deletionId.
        int selectedPosition = 0;
        for (int i = 0; i < deletionReasons.size(); i++) {
            DeletionReason deletionReason = deletionReasons.get(i);
            deletionReasonsId[i] = deletionReason.trId;
            deletionReasonsNames[i] = deletionReason.name;
            if (deletionReason.trId == itemDeletion.deletionId) {
                selectedPosition = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.view_accent_textview, deletionReasonsNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deletionReasonSpinner.setAdapter(adapter);
        deletionReasonSpinner.setSelection(selectedPosition);
    }

    @ItemSelect(R.id.deletion_reason_spinner)
    public void deletionReasonSelect(boolean selected, String selectedItem) {
        // Takes the position from the spinner and maps it to its id through deletionReasonsId.
        itemDeletion.deletionId = deletionReasonsId[deletionReasonSpinner.getSelectedItemPosition()];
    }

    @Override
    public void onSetCount(final int dialogResult, final float count) {
        // Both picker callbacks end in setCount, so either path updates the record and the OK
        // button.
        onDoneInput(count);
    }

    @Override
    public void onDoneInput(final float count) {
        setCount(count);
    }

    private void setCount(float count) {
        itemDeletion.count = count;
        updateOKButton();
    }

    private void updateOKButton() {
        // Enabled for 0 <= count <= ordered quantity; e.g. with 3 ordered, 4 disables it and 2.5
        // enables it.
        buttonOK.setEnabled(itemDeletion.count <= orderItem.count && itemDeletion.count >=0);
    }

    @Click({R.id.cancel, R.id.confirm})
    void onClickDialogButtons(View view) {
        // success is true only for the confirm button; the record is passed on cancel too.
        listener.onItemDeletionComplete(view.getId() == R.id.confirm, itemDeletion);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws unless a host parent implements Callback, so listener is non-null from attach
        // until detach.
        if (getHostParent() instanceof Callback) {
            listener = (Callback) getHostParent();
        } else {
            throw new ClassCastException(
                    "Host activity or parent fragment must implements " + Callback.class.getCanonicalName() + " interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface Callback {
        void onItemDeletionComplete(boolean success, ItemDeletion itemDeletion);
    }
}
