/*
 * Walks the user through editing one order item as a chain of steps shown one at a time in a
 * single fragment container: an optional unit sub-group choice, a count picker, then
 * specificities. When no step remains, it saves the item through TraktirLogic and returns it to
 * the caller. The activity mode from the intent chooses between this full chain and a count-only
 * edit. nextStep asks nextFragment what follows the fragment now on screen. Fragment callbacks
 * update product, orderItem and newCount and switch the forward button on or off. These fields and
 * minCount are carried through recreation in the saved state.
 */
package ru.britezo.traktir.waiter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.ItemSpecificity;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.database.exceptions.TraktirException;
import ru.britezo.traktir.waiter.fragments.SimpleCountPickerFragment;
import ru.britezo.traktir.waiter.fragments.SpecificitiesListFragment;
import ru.britezo.traktir.waiter.fragments.TraktirFragment;
import ru.britezo.traktir.waiter.fragments.UnitsGroupFragment;
import ru.britezo.traktir.waiter.helpers.Utils;

public class OrderItemActivity extends TraktirActivity
		implements SpecificitiesListFragment.Callback, UnitsGroupFragment.Callback, SimpleCountPickerFragment.Callback {

	/**
	 * Required on a fresh start: the OrderItem parcelable to edit; its productId selects the
	 * product.
	 */
	public static final String EXTRA_ORDER_ITEM = "extra_order_item";
	public static final String EXTRA_ACTIVITY_MODE = "extra_activity_mode";

	/**
	 * MODE_SET_ALL runs every step that applies and saves the whole item; MODE_SET_COUNT shows
	 * only the count picker and saves through updateOrderItemCount.
	 */
	public static final int MODE_SET_ALL = 0;
	public static final int MODE_SET_COUNT = 1;

	private static final String STATE_ORDER_ITEM = "state_order_item";
	private static final String STATE_PRODUCT = "state_product";
	private static final String STATE_MIN_COUNT = "state_min_count";
	private static final String STATE_NEW_COUNT = "state_new_count";

	private int activityMode;

	private OrderItem orderItem;
	private Product product;
	/**
	 * Lower bound that isCountSet enforces on newCount. It is the product multiplicity for a new
	 * item that requires a count, 0 when the count may be changed, and otherwise the item's
	 * current count.
	 */
	private float minCount;  // переменная нужна будет для проверки изменения количества позиции в заказе

	private EditText editTextComment;

	private TextView buttonForward;

	private TextView buttonBack;

	/**
	 * Count being edited; it is written into orderItem only in completeOrderItem, so backing out
	 * leaves orderItem.count as it was.
	 */
	private float newCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hideActionBar();

		// Must run before setContentView and updateTitle, which read product and orderItem.
		initData(savedInstanceState);
		setContentView(R.layout.activity_order_item);
		updateTitle();

		editTextComment = (EditText) findViewById(R.id.comment);
		editTextComment.setText(orderItem.comment);

		buttonForward = (TextView) findViewById(R.id.confirm);
		buttonForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nextStep();
			}
		});

		buttonBack = (TextView) findViewById(R.id.back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// After recreation the fragment manager restores the shown step and its back stack, so
		// pushing the first step again would duplicate it. On a fresh start, forward stays
		// disabled until a step reports valid input.
		if (savedInstanceState == null) {
			setButtonForwardEnable(false);
			nextStep();
		}
	}

	private void updateTitle() {
		// Example: name "Tea" with unitDim "cup" gives "Tea (cup)"; an empty unitDim leaves just
		// "Tea".
		String title = product.name;
		if (!TextUtils.isEmpty(product.unitDim))
			title += " (" + product.unitDim + ')';

		TextView objectName = (TextView)findViewById(R.id.order_item_title);
		objectName.setText(title);
	}

	private void nextStep() {

		TraktirFragment nextFragment = nextFragment(activityMode);

		// если следующий фрагмент не пустой...
		if (nextFragment != null)
			// ... переходим на него
			replaceMainFragment(nextFragment, true);

		// иначе пора уже заканчивать
		else completeOrderItem();

	}

	private void hideActionBar() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) getSupportActionBar().hide();
	}

	private TraktirFragment getSpecificitiesFragment() {
		return SpecificitiesListFragment.newInstance(product.trId, orderItem.specificities);
	}

	private TraktirFragment getCountPickerFragment() {
		// The picker starts from newCount only when that value already passes isCountSet. For a
		// new item that requires a count, newCount is 0 and below minCount, so the picker starts
		// at 1.
		Float originalCount = isCountSet() ? newCount : 1;
		String caption = getString(R.string.enter_count_with_multiplicity
				, AppManager.floatFormatting(product.multiplicity));

		return SimpleCountPickerFragment.newInstance(originalCount, product.getDefaultCount(), caption, true);
	}

	private void initData(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		activityMode = extras.getInt(EXTRA_ACTIVITY_MODE, MODE_SET_ALL);

		if (savedInstanceState == null) {
			orderItem = extras.getParcelable(EXTRA_ORDER_ITEM);
			// On a fresh start the product is loaded from TraktirLogic; on recreation it comes
			// from saved state, so a unit product chosen in onChooseUnitProduct is kept.
			product = TraktirLogic.getInstance(this).getProductById(orderItem.productId);

			newCount = orderItem.count;
			initMinCount();

		} else {    // на случай пересоздания активити при повороте экрана
			orderItem = savedInstanceState.getParcelable(STATE_ORDER_ITEM);
			product = savedInstanceState.getParcelable(STATE_PRODUCT);

			newCount = savedInstanceState.getFloat(STATE_NEW_COUNT);
			minCount = savedInstanceState.getFloat(STATE_MIN_COUNT);
		}

	}

	private void initMinCount() {
		// для товара, еще не добавленного в заказ и требующего ввода количества,
		// количество сбрасывается, а минимальное количество равно кратности
		if (!orderItem.isExist() && product.reqCount) {
			newCount = 0;
			minCount = product.multiplicity;
		}

		// если это сервис разрешает изменять количество позиций - то 0, иначе - текущее
		else minCount = TraktirLogic.getInstance(this).isModifyItemCountPossible(orderItem) ? 0 : orderItem.count;
	}

	private void saveProductComment() {
		// The comment field is read only here, so it must be called before the state is saved and
		// before the item is saved.
		orderItem.comment = editTextComment.getText().toString();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		saveProductComment();

		outState.putParcelable(STATE_ORDER_ITEM, orderItem);
		outState.putParcelable(STATE_PRODUCT, product);
		outState.putFloat(STATE_MIN_COUNT, minCount);
		outState.putFloat(STATE_NEW_COUNT, newCount);
	}

	@Override
	public void onBackPressed() {
		TraktirFragment fragment = getMainFragment();

		boolean isHandled = false;
		// The current step gets the first chance to consume the back press.
		if(fragment != null) isHandled = fragment.onBackPressed();

		// Every step, including the first, is added to the back stack, so popping at count 1 would
		// leave an empty container. Back on the first step cancels instead. Forward is re-enabled
		// because the step returned to was already passed with a valid value. A back press that the
		// step handled itself is left alone.
		if (!isHandled && getSupportFragmentManager().getBackStackEntryCount() > 1) {
			getSupportFragmentManager().popBackStack();
			setButtonForwardEnable(true);
		}
		else if (!isHandled) sendResult(RESULT_CANCELED);
	}

	private void sendResult(int resultCode) {
		// Both OK and CANCELED results carry the current orderItem and product, under the STATE_
		// keys used as extra names.
		Intent data = new Intent();
		data.putExtra(STATE_ORDER_ITEM, (Parcelable) orderItem);
		data.putExtra(STATE_PRODUCT, (Parcelable) product);
		setResult(resultCode, data);
		finish();
	}

	private void setButtonForwardEnable(boolean enabled) {
		buttonForward.setEnabled(enabled);
	}

	@Override
	public void onChooseUnitProduct(Product newProduct) {
		// Only a product with a different trId replaces the current one. Specificities are
		// cleared, and minCount and the title are recomputed for the new product. nextStep runs in
		// every case, including a null or unchanged choice.
		if (newProduct != null && !product.trId.equals(newProduct.trId)) {
			product = newProduct;
			orderItem.setBy(newProduct);
			orderItem.setSpecificities(null);
			initMinCount();
			updateTitle();
		}

		nextStep();
	}

	@Override
	public void onSetCount(int dialogResult, float count) {
		// Stores any picked value; forward is enabled only if isCountSet accepts it, so invalid
		// counts are kept but cannot be confirmed.
		newCount = count;
		setButtonForwardEnable(isCountSet());
	}

	@Override
	public void onDoneInput(float count) {
		newCount = count;
		setButtonForwardEnable(isCountSet());
	}

	@Override
	public void onSetSpecificities(boolean isSpecificitiesSet, ArrayList<ItemSpecificity> specificities) {
		// The list is copied into orderItem only when the step reports it as set; otherwise the
		// previous specificities stay.
		setButtonForwardEnable(isSpecificitiesSet);
		if (isSpecificitiesSet)
			orderItem.setSpecificities(specificities);
	}

	/**
	 * Count mode returns the picker, or null once the picker is on screen, which ends the flow.
	 * Full mode returns the units group step when nothing is shown yet and the product is a group.
	 * It returns the picker while the count is invalid, provided nothing is shown or the product
	 * is not a group. Otherwise it returns specificities if they are required and not already
	 * shown, and null when nothing is left. Example: a new plain product that requires a count
	 * gives picker, then specificities if required, then null, which saves the item.
	 */
	private TraktirFragment nextFragment(int activityMode) {
		TraktirFragment curFragment = getMainFragment();
		TraktirFragment nextFragment = null;

		// В режиме MODE_SET_COUNT нужно отображать только SimpleCountPickerFragment
		if (activityMode == MODE_SET_COUNT) {
			// если текущий фрагмент не SimpleCountPickerFragment
			if (!(curFragment instanceof SimpleCountPickerFragment))
				nextFragment = getCountPickerFragment();
		}
		else
			// Если надо выбирать подгруппу и текущий фрагмент не задан -
			// выполним первый шаг в цепочке переходов - переход на фрагмент UnitsGroupFragment
			if (curFragment == null && isUnitsGroup()) {
				nextFragment = UnitsGroupFragment.newInstance(product.trId);
			}
			else if (!isCountSet() && (curFragment == null || !isUnitsGroup()))
				nextFragment = getCountPickerFragment();
			else {
				if (!(curFragment instanceof SpecificitiesListFragment))
					if (specificitiesRequired()) nextFragment = getSpecificitiesFragment();
			}

		return nextFragment;
	}

	private boolean isCountSet() {
		// Example: with minCount 1, a count of 0 fails at once. An infinite value would pass the
		// minCount test, so it is rejected separately. The multiplicity test is left to
		// Utils.isRemainderZero.
		return  newCount >= minCount
				&& !Float.isInfinite(newCount)
				&& Utils.isRemainderZero(newCount, product.multiplicity);
	}

	private void completeOrderItem() {
		saveProductComment();
		boolean isSaveSuccess = true;
		try {
			if (activityMode == MODE_SET_COUNT) {
				// Count mode calls the backend only when the value differs by exact float
				// comparison; in full mode the count and the whole item are always written.
				if (orderItem.count != newCount)
					TraktirLogic.getInstance(this).updateOrderItemCount(orderItem, newCount);
			}
			else {
				orderItem.setCount(newCount);
				TraktirLogic.getInstance(this).updateOrderItem(orderItem);
			}
		} catch (TraktirException exception) {
			// On a TraktirException the activity still finishes, but with RESULT_CANCELED after
			// TraktirLogic handles the exception; any info text is shown as a toast.
			isSaveSuccess = false;
			TraktirLogic.getInstance(this).handleTraktirException(exception);
			if (!TextUtils.isEmpty(exception.getInfo()))
				Toast.makeText(this, exception.getInfo(), Toast.LENGTH_SHORT).show();
		}

		sendResult(isSaveSuccess ? RESULT_OK : RESULT_CANCELED);
	}

	/**
	 * Метод для проверки, нужно ли выбирать подробности для установленного продукта
	 * @return true если нужно, false - если нет
	 */
	private boolean specificitiesRequired() {
		// True only when common or product-specific specificities exist and either the product has
		// gravityMin above 0 or the item already exists in the order.
		return (TraktirLogic.getInstance(this).hasCommonSpecificities()
				|| TraktirLogic.getInstance(this).hasSpecificities(product))
				&& (product.gravityMin > 0 || orderItem.isExist());
	}

	private boolean isUnitsGroup() {
		return product.isUnitsGroup;
	}

	private void replaceMainFragment(TraktirFragment newFragment, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, newFragment);
		// nextStep always pushes to the back stack, which onBackPressed relies on when it counts
		// entries.
		if (addToBackStack) ft.addToBackStack(null);
		ft.commit();
	}

	private TraktirFragment getMainFragment() {
		// Assumes every fragment placed in the container is a TraktirFragment.
		return (TraktirFragment) getSupportFragmentManager().findFragmentById(R.id.container);
	}

}
