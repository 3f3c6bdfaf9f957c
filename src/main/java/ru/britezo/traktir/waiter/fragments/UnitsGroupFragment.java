/*
 * Lists the unit variants of one product, loaded by product id, with each row showing the name and
 * formatted price. A tap passes the chosen product to the host if the host implements this class's
 * Callback. An empty list passes null at once, while the view is still being built. The list's
 * scroll position is saved with the instance state and restored on recreation.
 */
package ru.britezo.traktir.waiter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.helpers.ListScrollState;

public class UnitsGroupFragment extends TraktirFragment {

    /**
     * Key of the product id whose unit products fill the list.
     */
    private static final String ARGS_UNITS_GROUP_PRODUCT_ID = "product_id";

    private ListView listView;

    public static UnitsGroupFragment newInstance(String productId) {
        UnitsGroupFragment fragment = new UnitsGroupFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_CONTENT_TYPE, CONTENT_TYPE_UNITS_GROUP);
        args.putString(ARGS_UNITS_GROUP_PRODUCT_ID, productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_units_group, container, false);
        listView = (ListView) contentView;
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(onItemClickListener);
        // Restores the position saved in onSaveInstanceState; on first creation the bundle is
        // null.
        ListScrollState.restoreState(savedInstanceState, listView);
        return contentView;
    }

    private void onChooseProduct(Product product) {
        Object parent = getHostParent();
        // Callback here is this class's own interface, which hides TraktirFragment.Callback. A
        // host without it gets no notification.
        if (parent instanceof Callback) {
            ((Callback) parent).onChooseUnitProduct(product);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListScrollState.saveState(outState, listView);
    }

    public interface Callback {
        public void onChooseUnitProduct(Product product);
    }

    private ListAdapter getAdapter() {

        List<Product> products = TraktirLogic.getInstance(getActivity())
                .getUnitsProducts(getArguments().getString(ARGS_UNITS_GROUP_PRODUCT_ID));

        // With no unit products, the host is told at once with null, before the list is shown; the
        // empty adapter is still returned.
        if (products.size() == 0) {
            onChooseProduct(null);
        }

        ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(getActivity(), R.layout.list_item_unit_product, products) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = null;
                // Reuses a recycled row when the list offers one, so only new rows are inflated.
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_unit_product, null);
                }

                Product product = getItem(position);
                ((TextView) view.findViewById(R.id.product_name)).setText(product.name);
                ((TextView) view.findViewById(R.id.product_price)).setText(AppManager.floatFormatting(product.price));
                return view;
            }

            @Override
            public long getItemId(int position) {
                // Item ids are product ids, not positions.
                return getItem(position).id;
            }
        };
        return adapter;
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the item from the list's own adapter, which is the one built by getAdapter.
            Product product = (Product) parent.getAdapter().getItem(position);
            onChooseProduct(product);
        }
    };
}
