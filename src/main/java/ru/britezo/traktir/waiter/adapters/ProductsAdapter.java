/*
 * Shows the products and product groups of a menu in list or grid mode, with text search. The
 * constructor stores a menu type and a set of group or product ids and loads items at once, and
 * updateItems builds the query from those fields. getItemViewType combines group-or-product with
 * the view mode into four row types, so each recycled row already has the layout and holder that
 * getView expects. The filter searches every product of the current menu type on the Filter worker
 * thread and publishes its result as the adapter's new items list. updateItems and the filter's
 * copy of items both lock on the adapter.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.helpers.Utils;

public class ProductsAdapter extends TraktirBaseAdapter implements Filterable {

    private Filter filter;

    /**
     * Resolved once from primary_dark_color and used for any product or group without its own text
     * color.
     */
    private final int defaultTextColor;

    /**
     * 0 means any menu type, in updateItems and in the filter's query alike.
     */
    private long menuTypeFilter;
    /**
     * Ids of groups or products to show; an empty array means the root items, and it must not be
     * null because updateItems reads its length.
     */
    private String[] productsFilter;

    /**
     * 1 selects the grid layouts; any other value selects the list layouts.
     */
    private int mCurrentViewMode;

    private List<Product> items = new ArrayList<Product>();
    private String mCurrency;

    /**
     * Passing no product filters gives an empty array, which makes updateItems load the root
     * items.
     */
    public ProductsAdapter(Context context, long menuTypeFilter, int currentViewMode, String... productFilters) {
        super(context.getApplicationContext());

        this.menuTypeFilter = menuTypeFilter;
        this.productsFilter = productFilters;
        this.mCurrentViewMode = currentViewMode;

        mCurrency = TraktirLogic.getInstance(context).getCurrency();
        defaultTextColor = context.getResources().getColor(R.color.primary_dark_color);

        // Items are loaded here, so the adapter has rows before it is first displayed.
        updateItems();
    }

    /**
     * The setters do not reload; the new value is used by the next updateItems call.
     */
    public void setMenuTypeFilter(long menuTypeId) {
        this.menuTypeFilter = menuTypeId;
    }

    public void setProductsFilter(String... productIds) {
        this.productsFilter = productIds;
    }

    public long getMenuTypeFilter() {
        return menuTypeFilter;
    }

    public String[] getProductFilter() {
        return productsFilter;
    }

    @Override
    public synchronized void updateItems() {
        items.clear();
        // "1" is an always-true condition, so each later clause can begin with " and"; with menu
        // type 0 and no filters the selection is "1 and prod_in_root>0".
        String selection = "1";

        if (menuTypeFilter != 0) {
            selection = "prod_menu_type=" + menuTypeFilter;
        }


        if (productsFilter.length > 0) {
            // For filters 5 and 7 this selects items whose group is '5' or '7', plus non-group
            // products whose own id is 5 or 7.
            String strFilter = Utils.join(productsFilter, "','");
            selection += " and (prod_group_id in ('" + strFilter + "') or (prod_tr_id in (" + Utils.join(productsFilter, ",") + ") and prod_is_gr = 0))"; //Учтен без подкатегорий
        } else {
            selection += " and prod_in_root>0";
        }

        // The sort order comes from Product, so it matches the order used elsewhere for products.
        String orderBy = Product.getDefaultOrderExpression();
        SmartCursor cur = new SmartCursor(context.getContentResolver().query(Product.CONTENT_URI, null, selection, null, orderBy));

        while (cur.moveToNext()) {
            Product product = new Product().setBy(cur);
            items.add(product);

        }
        cur.close();
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Product getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        Product product = getItem(position);
        // Unit groups are drawn like ordinary products. The grid's rows are types of their own, so
        // a list row is never recycled into the grid. Returned values must stay below
        // getViewTypeCount, which is 4.
        return (isGroupView(product) ? 0 : 1) + (mCurrentViewMode == 1 ? 2 : 0);
    }

    /**
     * A units group returns false here, so it is bound with the product holder, not the group
     * holder.
     */
    private boolean isGroupView(Product product) {
        return product.isGroup && !product.isUnitsGroup;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }


    /**
     * notifyDataSetChanged makes the list rebind its rows, so getItemViewType gives the new mode's
     * types and grid and list rows are not mixed.
     */
    public void changeViewMode(int newViewMode) {
        mCurrentViewMode = newViewMode;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder holder = null;
        ViewHolderGroup holderGroup = null;

        Product product = getItem(position);
        // view mode 1 is the grid layout
        boolean isGridView = mCurrentViewMode == 1;
        boolean isGroupView = isGroupView(product);

        // Separate view types mean a recycled row always holds the holder class and layout that match
        // this position's kind and the view mode.
        if (rowView == null) {
            if (isGroupView) {
                holderGroup = new ViewHolderGroup();
                if (isGridView) {
                    rowView = inflater.inflate(R.layout.list_item_product_group_grid, parent, false);
                } else {
                    rowView = inflater.inflate(R.layout.list_item_product_group_list, parent, false);
                }
                holderGroup.name = (TextView) rowView.findViewById(R.id.title);
                holderGroup.coloredBackground = rowView.findViewById(R.id.coloredBackground);

                rowView.setTag(holderGroup);
            } else {
                holder = new ViewHolder();
                if (isGridView) {
                    rowView = inflater.inflate(R.layout.list_item_product_grid, parent, false);
                } else {
                    rowView = inflater.inflate(R.layout.list_item_product_list, parent, false);
                }
                holder.rootView = rowView;
                holder.price = (TextView) rowView.findViewById(R.id.price);
                holder.number = (TextView) rowView.findViewById(R.id.number);

                // The number's visibility is fixed when the row is inflated, so a change to the
                // preference only reaches newly inflated rows; setViewProductElement relies on
                // this visibility to decide whether to fill the number.
                if(AppManager.getPrefs().isProductsIdShowing()) {
                    holder.number.setVisibility(View.VISIBLE);
                } else {
                    holder.number.setVisibility(View.GONE);
                }


                holder.name = (TextView) rowView.findViewById(R.id.title);
                holder.stopListStatus = (TextView) rowView.findViewById(R.id.stop_list_status);
                holder.coloredBackground = rowView.findViewById(R.id.coloredBackground);


                rowView.setTag(holder);
            }

        } else {
            if (isGroupView)
                holderGroup = (ViewHolderGroup) rowView.getTag();
            else
                holder = (ViewHolder) rowView.getTag();
        }

        if (isGroupView) {
            setViewProductGroup(holderGroup, product, isGridView);
        } else {
            setViewProductElement(holder, product, isGridView);
        }

        return rowView;
    }

    private void setViewProductGroup(ViewHolderGroup holder, Product product, boolean isGridView) {

        holder.name.setText(product.name);
        // A positive colorView gives a solid color; otherwise the grid uses the folder drawable
        // and the list stays transparent.
        if (product.colorView > 0) {
            holder.coloredBackground.setBackgroundColor(Utils.getColorTraktir(product.colorView));
        } else {
            int backResId = isGridView ? R.drawable.btn_food_menu_folder : R.color.transparent;

            holder.coloredBackground.setBackgroundResource(backResId);
        }

        if (product.colorText > 0) {
            holder.name.setTextColor(Utils.getColorTraktir(product.colorText));
        } else {
            holder.name.setTextColor(defaultTextColor);
        }
    }

    private void setViewProductElement(ViewHolder holder, Product product, boolean isGridView) {
        holder.name.setText(product.name);
        if (holder.price != null) {
            // A price of exactly zero hides the price text.
            if (product.price == 0) {
                holder.price.setVisibility(View.GONE);
            } else {
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setText(AppManager.floatFormatting(product.price) + " " + mCurrency);
            }
        }
        if (holder.number.getVisibility() == View.VISIBLE) {
            holder.number.setText("#" + product.getTrIdWithoutRootId());
        }
        // A stop-listed product shows its remaining amount; INVISIBLE keeps the space, so the row
        // keeps its layout when the badge is hidden.
        if (product.stopList) {
            holder.stopListStatus.setText(AppManager.floatFormatting(product.stopListRest));
            holder.stopListStatus.setVisibility(View.VISIBLE);
        } else {
            holder.stopListStatus.setVisibility(View.INVISIBLE);
        }
        if (product.colorView > 0) {
            holder.coloredBackground.setBackgroundColor(Utils.getColorTraktir(product.colorView));

        } else {
            // Without its own color, a grid cell uses the grid position drawable and a list row
            // stays transparent.
            int backResId = isGridView ? R.drawable.bg_food_menu_grid_position : R.color.transparent;
            holder.coloredBackground.setBackgroundResource(backResId);
        }

        if (product.colorText > 0) {
            int intColor = Utils.getColorTraktir(product.colorText);
            holder.price.setTextColor(intColor);
            holder.name.setTextColor(intColor);
            holder.number.setTextColor(intColor);
        } else {
            holder.price.setTextColor(defaultTextColor);
            holder.name.setTextColor(defaultTextColor);
            holder.number.setTextColor(defaultTextColor);
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first use and then reused.
        if (filter == null)
            filter = new ProductFilter();
        return filter;
    }

    public class ProductFilter extends Filter {


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty or null constraint takes the branch that copies the current items instead
            // of querying.
            return customPerformFiltering(constraint, false);
        }

        protected FilterResults customPerformFiltering(CharSequence constraint, boolean isFullFilter) {
            FilterResults result = new FilterResults();
            // With isFullFilter set, even an empty constraint runs the query; filterBy then keeps
            // every product, because any string contains the empty string.
            if (isFullFilter || !TextUtils.isEmpty(constraint)) {

                List<Product> listProducts = new ArrayList<Product>();

                // Unlike updateItems, this query ignores the group and product ids and the root
                // condition, so a search covers the whole menu type.
                String selection = null;
                if (menuTypeFilter != 0) {
                    selection = "prod_menu_type=" + menuTypeFilter;
                }
                String orderBy = "prod_ord_ind,prod_is_gr desc,prod_name";
                SmartCursor cur = new SmartCursor(context.getContentResolver().query(Product.CONTENT_URI,
                        null, selection, null, orderBy));

                while (cur.moveToNext()) {
                    Product product = new Product().setBy(cur);
                    listProducts.add(product);

                }
                cur.close();

                List<Product> filteredItems = filterBy(listProducts, constraint);
                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {

                // The copy keeps publishResults from reusing the list object the adapter already
                // holds. The adapter's lock keeps updateItems from refilling the list meanwhile.
                synchronized (ProductsAdapter.this) {
                    result.values = new ArrayList<Product>(items);
                    result.count = items.size();
                }
            }
            return result;
        }

        private List<Product> filterBy(List<Product> listProducts, CharSequence constraint) {
            List<Product> filteredItems = new ArrayList<Product>();
            // Matching is a case-insensitive substring test on name, description or short id; the
            // text "tea" matches a product named "Green Tea".
            String searchText = constraint.toString().toLowerCase();
            for (Product product : listProducts) {

                if (product.name.toLowerCase().contains(searchText) || product.description.toLowerCase().contains(searchText)
                        || product.getTrIdWithoutRootId().contains(searchText)) {
                    filteredItems.add(product);
                }
            }
            return filteredItems;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result list becomes the adapter's items, so later updateItems calls clear and
            // refill that list.
            items = (ArrayList<Product>) results.values;
            notifyDataSetChanged();
        }


    }

    private class ViewHolder {
        public TextView number;
        public TextView name;
        public TextView price;
        public View coloredBackground;
        public TextView stopListStatus;
        public View rootView;
    }

    private class ViewHolderGroup {
        public TextView name;
        public View coloredBackground;
    }
}
