/*
 * Shows products one per page in a swipeable pager, loaded once in onCreate through TraktirLogic:
 * the product given by id and the products of its group, with the pager opening on that product.
 * The inner adapter inflates each page when it is needed and fills it through bindPage. A page's
 * add button is shown only when an order can be modified, and it adds that page's product to the
 * order. currentPosition is shared by the page listener and getInstanceTitle, so the title follows
 * the page the user swipes to. While the fragment is resumed, a local broadcast receiver shows a
 * toast when a database change touches an item of this order.
 */
package ru.britezo.traktir.waiter.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.database.exceptions.TraktirException;
import ru.britezo.traktir.waiter.helpers.ToastMessage;

/**
 * One product per page, starting at the given one, with the other products of its group on the
 * neighbouring pages. With an order given (orderId above 0) each page can add its product to that
 * order; OrderItemActivity opens instead when a count, specificities or a unit must be chosen.
 */
public class ProductsSliderFragment extends TraktirFragment {

    /**
     * Argument keys; newInstance writes them and onCreate reads them back.
     */
    private static final String ARGS_PRODUCT_ID = "arg_product_id";
    private static final String ARGS_ORDER_ID = "arg_order_id";
    /**
     * Kept with the other arguments; the slider adds new items and does not change this one.
     */
    private static final String ARGS_ORDER_ITEM_ID = "arg_order_item_id";

    private TraktirLogic logic;
    /**
     * Filled once in onCreate in the same order as the group's ids; the adapter's page count and
     * page positions index straight into this list.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Set in onCreate to the index of the start product, updated on every page change, and read by
     * getInstanceTitle.
     */
    private int currentPosition;
    /**
     * A value of 0 or below means there is no order, and isAddPossible then stays false.
     */
    private long orderId;
    /**
     * Computed once in onCreate; pages bound later read it, so a later change to the order's state
     * does not change the buttons of this instance.
     */
    private boolean isAddPossible;
    /**
     * Currency label put after each shown price; it is read once.
     */
    private String currency;

    /**
     * productId picks the start page, and an orderId of 0 or below gives a slider for browsing
     * only, with no add buttons.
     */
    public static ProductsSliderFragment newInstance(String productId, long orderId, long orderItemId) {
        ProductsSliderFragment fragment = new ProductsSliderFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_CONTENT_TYPE, CONTENT_TYPE_PRODUCT);
        args.putInt(ARGS_ICON, R.drawable.ic_side_menu_food_menu);
        args.putString(ARGS_PRODUCT_ID, productId);
        args.putLong(ARGS_ORDER_ID, orderId);
        args.putLong(ARGS_ORDER_ITEM_ID, orderItemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logic = TraktirLogic.getInstance(getActivity());
        String productId = getArguments().getString(ARGS_PRODUCT_ID);
        orderId = getArguments().getLong(ARGS_ORDER_ID);
        // The && short-circuits, so isModifyOrderPossible is only asked about a positive order id.
        isAddPossible = orderId > 0 && logic.isModifyOrderPossible(orderId);
        currency = logic.getCurrency();

        // The products of the group tree the product belongs to. A units group is not among them
        // (its units are), so it gets a page of its own.
        Product product = logic.getProductById(productId);
        List<String> productIds = logic.getProductsInGroup(product.groupId);
        if (!productIds.contains(product.trId)) {
            // The list cannot be changed, but it is only read from here on.
            productIds = Collections.singletonList(product.trId);
        }
        // Each id is looked up again in the same order, so page i of the pager always shows the
        // product with id productIds.get(i).
        for (String id : productIds) {
            products.add(logic.getProductById(id));
        }
        // Always a valid index, because the list now contains trId; for example, with ids [a, b,
        // c] and b given, the result is 1 and the pager opens on the second page.
        currentPosition = productIds.indexOf(product.trId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_products_slider, container, false);
        ViewPager pager = (ViewPager) contentView.findViewById(R.id.products_pager);
        pager.setAdapter(new ProductsPagerAdapter());
        // With smoothScroll set to false the pager jumps straight to the start page and does not
        // animate past the earlier pages.
        pager.setCurrentItem(currentPosition, false);
        // Keeps currentPosition in step with swipes and requests a title update, so the shown name
        // follows the page.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateTitleRequest();
            }
        });
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the fragment is resumed, so no toasts appear while it is in the
        // background.
        BroadcastManager.registerLocalReceiver(databaseReceiver, "broadcast_database_updated");
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, which pairs with the registration in onResume.
        BroadcastManager.unregisterLocalReceiver(databaseReceiver);
        super.onPause();
    }

    @Override
    public String getInstanceTitle() {
        // The bounds check covers an empty list or an out-of-range index; null then means there is
        // no product title.
        return currentPosition >= 0 && currentPosition < products.size() ? products.get(currentPosition).name : null;
    }

    /**
     * Fills one inflated page_product view. Each optional field hides its view when it has no
     * value instead of showing it blank. Called from instantiateItem each time the pager creates
     * the page.
     */
    private void bindPage(View page, final Product product) {
        ((TextView) page.findViewById(R.id.title)).setText(product.name);

        TextView price = (TextView) page.findViewById(R.id.price);
        // A price of exactly 0 hides the price line; any other value is formatted by AppManager
        // and followed by a space and the currency label.
        if (product.price == 0) {
            price.setVisibility(View.GONE);
        } else {
            price.setText(AppManager.floatFormatting(product.price) + " " + currency);
        }

        setTextOrHide((TextView) page.findViewById(R.id.weight), product.weight);
        setTextOrHide((TextView) page.findViewById(R.id.description), product.description);

        TextView stopListStatus = (TextView) page.findViewById(R.id.stop_list_status);
        if (product.stopList) {
            // The remaining stop-list amount is formatted into the stop_list_rest string.
            stopListStatus.setText(getString(R.string.stop_list_rest, AppManager.floatFormatting(product.stopListRest)));
        } else {
            stopListStatus.setVisibility(View.GONE);
        }

        // The full image, or the preview when there is no full one.
        ImageView image = (ImageView) page.findViewById(R.id.product_image);
        String imageUrl = TextUtils.isEmpty(product.imageUrl) ? product.imageUrlMini : product.imageUrl;
        if (TextUtils.isEmpty(imageUrl)) {
            image.setVisibility(View.GONE);
        } else {
            // Universal Image Loader loads the image asynchronously, using the app's shared
            // display options.
            ImageLoader.getInstance().displayImage(imageUrl, image, AppManager.getDisplayImageOptions());
        }

        View buttonAdd = page.findViewById(R.id.button_add);
        // The listener captures this page's product, so a click always adds the product shown on
        // that page, whichever page is current.
        if (isAddPossible) {
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToOrder(product.trId);
                }
            });
        } else {
            buttonAdd.setVisibility(View.GONE);
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either one hides the view.
     */
    private void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }

    /**
     * The product is read again, so the stop list is checked as it is now. A refusal is shown
     * here; a saved item is reported by the database broadcast.
     */
    private void addToOrder(String productId) {
        try {
            // Success shows nothing here; the broadcast receiver reports the saved item.
            logic.addProductToOrder(logic.getProductById(productId), orderId);
        } catch (TraktirException e) {
            // The exception goes to the logic's handler first, then its info is shown as an alert
            // toast.
            logic.handleTraktirException(e);
            showToast(new ToastMessage(e.getInfo(), ToastMessage.ALERT));
        }
    }

    /**
     * Shows the message of a change to an item of this order, e.g. the item just added.
     */
    private BroadcastReceiver databaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the items extra is ignored.
            ArrayList<OrderItem> items = intent.getParcelableArrayListExtra("extra_order_items");
            if (items != null) {
                for (OrderItem item : items) {
                    // One item of this order is enough; break stops the loop there, so each
                    // broadcast shows at most one toast.
                    if (item.orderId == orderId) {
                        showToast(intent.getParcelableExtra("extra_toast_message"));
                        break;
                    }
                }
            }
        }
    };

    /**
     * Pages are created on demand and removed when the pager drops them; each page view also
     * serves as its own key object.
     */
    private class ProductsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so comparing identity is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.page_product, container, false);
            bindPage(page, products.get(position));
            // The adapter must add the page to the container itself before returning it.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key object is the page view returned by instantiateItem, so it can be removed
            // directly.
            container.removeView((View) object);
        }
    }
}
