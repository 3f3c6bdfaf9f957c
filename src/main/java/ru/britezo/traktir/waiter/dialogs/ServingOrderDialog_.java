/*
 * Creates ServingOrderDialog instances through a builder and wires them up during the fragment
 * lifecycle. onCreate takes the item list from the arguments; no field is written to saved state,
 * so on recreation the list comes again from the arguments. Once the view exists, the notifier
 * fires onViewChanged, which attaches a click handler to each of the nine buttons found in the
 * layout and then calls init(). Each handler calls the parent's matching onB1Click to onB9Click.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.entity.OrderItem;

/**
 * Dialog subclass that inflates dialog_serving_order, wires the buttons b1 to b9 and reads the
 * items argument.
 */
public final class ServingOrderDialog_
        extends ServingOrderDialog
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public static final String M_ITEMS_ARGS_ARG = "mItemsArgs";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ attaches to whichever notifier is current, so this one is
        // installed for that call and the previous one restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // There is no content view before onCreateView or after onDestroyView, so a lookup then
        // returns null and the button wiring below is skipped.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent wins; only when it returns null is dialog_serving_order
        // inflated, not attached to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.dialog_serving_order, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent's teardown, so findViewById stops finding views of the
        // destroyed hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // There is no saved-state restore step here, unlike the other dialogs; the arguments are
        // the only source of mItemsArgs.
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only once the view exists, so the buttons can be found; this happens again each
        // time the view is recreated, and fresh listeners replace the old ones.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ServingOrderDialog_.FragmentBuilder_ builder() {
        return new ServingOrderDialog_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(M_ITEMS_ARGS_ARG)) {
                // The list is the one the builder stored as parcelables, and it is read again from
                // the arguments on every onCreate.
                mItemsArgs = args_.getParcelableArrayList(M_ITEMS_ARGS_ARG);
            }
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        {
            // Each of the nine blocks looks up one button; a button missing from the layout gets
            // no listener and the rest are still wired.
            View view = hasViews.findViewById(R.id.b1);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The handler calls the parent's method through the outer instance, so a
                        // subclass override of onB1Click is the one that runs.
                        ServingOrderDialog_.this.onB1Click();
                    }
                });
            }
        }
        {
            // Same wiring for b2, mapped to onB2Click.
            View view = hasViews.findViewById(R.id.b2);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServingOrderDialog_.this.onB2Click();
                    }
                });
            }
        }
        {
            // Same wiring for b3, mapped to onB3Click.
            View view = hasViews.findViewById(R.id.b3);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServingOrderDialog_.this.onB3Click();
                    }
                });
            }
        }
        {
            // Same wiring for b4, mapped to onB4Click.
            View view = hasViews.findViewById(R.id.b4);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServingOrderDialog_.this.onB4Click();
                    }
                });
            }
        }
        {
            // Same wiring for b5, mapped to onB5Click.
            View view = hasViews.findViewById(R.id.b5);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServingOrderDialog_.this.onB5Click();
                    }
                });
            }
        }
        {
            // Same wiring for b6, mapped to onB6Click.
            View view = hasViews.findViewById(R.id.b6);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServingOrderDialog_.this.onB6Click();
                    }
                });
            }
        }
        {
            // Same wiring for b7, mapped to onB7Click.
            View view = hasViews.findViewById(R.id.b7);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServingOrderDialog_.this.onB7Click();
                    }
                });
            }
        }
        {
            // Same wiring for b8, mapped to onB8Click.
            View view = hasViews.findViewById(R.id.b8);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServingOrderDialog_.this.onB8Click();
                    }
                });
            }
        }
        {
            // Same wiring for b9, mapped to onB9Click.
            View view = hasViews.findViewById(R.id.b9);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServingOrderDialog_.this.onB9Click();
                    }
                });
            }
        }
        // Called only after all nine listeners are set, so init() runs with the buttons already
        // wired and mItemsArgs already injected.
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<ServingOrderDialog_.FragmentBuilder_, ServingOrderDialog> {

        @Override
        public ServingOrderDialog build() {
            // The subclass is built so that its injection and wiring run; for example
            // builder().mItemsArgs(items).build() gives a fragment whose mItemsArgs holds the
            // items once onCreate has run, while a builder without items leaves the field at the
            // parent's initial value.
            ServingOrderDialog_ fragment_ = new ServingOrderDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public ServingOrderDialog_.FragmentBuilder_ mItemsArgs(ArrayList<OrderItem> mItemsArgs) {
            args.putParcelableArrayList(M_ITEMS_ARGS_ARG, mItemsArgs);
            return this;
        }
    }
}
