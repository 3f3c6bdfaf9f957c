/*
 * Asks which serving order, from 1 to 9, applies to a list of order items. Each of the nine
 * buttons, b1 to b9, is bound by generated code to a handler that passes its own number to
 * selectServingOrder. That method hands the untouched items and the number to the target fragment
 * if it implements Callback, then dismisses the dialog either way.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.entity.OrderItem;

@EFragment(R.layout.dialog_serving_order)
public class ServingOrderDialog extends DialogFragment {

    public static final String TAG = "ServingOrderDialog";

    @FragmentArg
    ArrayList<OrderItem> mItemsArgs;

    public static ServingOrderDialog newInstance(ArrayList<OrderItem> items) {
        return ServingOrderDialog_.builder()
                .mItemsArgs(items)
                .build();
    }

    @AfterViews
    void init() {
        getDialog().setTitle(getActivity().getString(R.string.title_select_serving_order));
    }

    /**
     * Button b5, for example, sends 5 with the items given to newInstance.
     */
    private void selectServingOrder(long servingOrder) {
        if (getTargetFragment() instanceof Callback) {
            ((Callback) getTargetFragment()).onSetServingOrder(mItemsArgs, servingOrder);
        }
        dismiss();
    }

    @Click(R.id.b1)
    protected void onB1Click() {
        selectServingOrder(1);
    }

    @Click(R.id.b2)
    protected void onB2Click() {
        selectServingOrder(2);
    }

    @Click(R.id.b3)
    protected void onB3Click() {
        selectServingOrder(3);
    }

    @Click(R.id.b4)
    protected void onB4Click() {
        selectServingOrder(4);
    }

    @Click(R.id.b5)
    protected void onB5Click() {
        selectServingOrder(5);
    }

    @Click(R.id.b6)
    protected void onB6Click() {
        selectServingOrder(6);
    }

    @Click(R.id.b7)
    protected void onB7Click() {
        selectServingOrder(7);
    }

    @Click(R.id.b8)
    protected void onB8Click() {
        selectServingOrder(8);
    }

    @Click(R.id.b9)
    protected void onB9Click() {
        selectServingOrder(9);
    }

    /**
     * servingOrder is always between 1 and 9, one value per button.
     */
    public interface Callback {
        void onSetServingOrder(ArrayList<OrderItem> items, long servingOrder);
    }
}
