/*
 * Shows messages joined with their location name, newest first, loaded by updateItems from a
 * content provider query that leaves out rows whose mes_stat is 3. Staff-type messages use a
 * compact layout with a bold title and the body on one line. Others use a full layout with an icon
 * for their type, a background for their read status and a formatted date. remove and insert
 * change only the loaded list and refresh the view without touching the database.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.MessagesJoinLocationsQuery;
import ru.britezo.traktir.waiter.database.entity.Message;

public class MessagesAdapter extends TraktirBaseAdapter {

	/**
	 * Null until updateItems runs: getCount then returns 0, and remove and insert need the list
	 * loaded first.
	 */
	private List<MessageItem> items;

	public MessagesAdapter(Context context) {
		super(context.getApplicationContext());
		// Inflates with the passed context rather than the application context, so the layouts use
		// that context's theme.
		inflater = LayoutInflater.from(context);
	}

	public void remove(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}

	public void insert(int position, Message message) {
		// The cast needs a MessageItem, such as one taken from getItem; a plain Message throws
		// ClassCastException.
		items.add(position, (MessageItem) message);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Message getItem(int position) {
		Message item = null;
		// A position past the end gives null.
		if (position < items.size()) {
			item = items.get(position);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reusing convertView is safe because getItemViewType keeps staff and other rows apart, so
		// a recycled view always carries the holder type expected here.
		View view = convertView;
		ViewHolderMessage holderMessage = null;
		ViewHolderStaff holderStaff = null;
		MessageItem item = (MessageItem) getItem(position);
		boolean isMessageStaff = isMessageStaff(item);
		if (view == null) {
			if (isMessageStaff) {
				holderStaff = new ViewHolderStaff();
				view = inflater.inflate(R.layout.list_item_message_staff, parent, false);
				holderStaff.date = (TextView) view.findViewById(R.id.date);
				holderStaff.title = (TextView) view.findViewById(R.id.title);
				view.setTag(holderStaff);
			} else {
				holderMessage = new ViewHolderMessage();
				view = inflater.inflate(R.layout.list_item_message, parent, false);
				holderMessage.title = (TextView) view.findViewById(R.id.message_title);
				holderMessage.body = (TextView) view.findViewById(R.id.message_body);
				holderMessage.date = (TextView) view.findViewById(R.id.date);
				holderMessage.icon = (ImageView) view.findViewById(R.id.image);
				view.setTag(holderMessage);
			}
		} else {
			if (isMessageStaff) {
				holderStaff = (ViewHolderStaff) view.getTag();
			} else {
				holderMessage = (ViewHolderMessage) view.getTag();
			}
		}
		if (isMessageStaff) {
			setTitle(holderStaff.title, item);
			setRealDate(holderStaff.date, item);
		} else {
			setStatus(view, item);
			setIcon(holderMessage.icon, item);
			holderMessage.title.setText(item.title);
			holderMessage.body.setText(item.body);
			setRealDate(holderMessage.date, item);
		}
		return view;
	}

	private void setStatus(View view, MessageItem message) {
		// New and unread share the light background; other statuses leave the background as it
		// was.
		switch (message.status) {
		case Message.STATUS_NEW:
		case Message.STATUS_UNREAD:
			view.setBackgroundResource(R.color.primary_light_color);
			break;
		case Message.STATUS_READ:
			view.setBackgroundResource(R.color.white);
			break;
		default:
			break;
		}
	}

	private void setRealDate(TextView dateTextView, MessageItem message) {
		// Message date is stored in seconds
		long dateReceived = message.date * 1000L;

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateReceived);

		// Shows hours:minutes, a bar, then year.month.day, in the device's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm | yyyy.MM.dd");
		String formatted = dateFormat.format(calendar.getTime());
		System.out.println("date: " + formatted);
		dateTextView.setText(formatted);
	}

	private void setIcon(ImageView icon, MessageItem item) {
		int iconId;
		// Order errors and added orders share the order icon; any unlisted type gets the generic
		// icon.
		switch (item.type) {
		case Message.TYPE_INTERNAL_ORDER_ERROR:
		case Message.TYPE_ORDER_ADD:
			iconId = R.drawable.ic_message_order;
			break;
		case Message.TYPE_READY:
			iconId = R.drawable.ic_message_food_done;
			break;
		case Message.TYPE_CALL:
			iconId = R.drawable.ic_message_call_waiter;
			break;
		case Message.TYPE_BILL:
			iconId = R.drawable.ic_message_bill;
			break;
		case Message.TYPE_STOP_LIST_PLUS:
			iconId = R.drawable.ic_message_stop_list;
			break;
		case Message.TYPE_STOP_LIST_MINUS:
			iconId = R.drawable.ic_message_out_of_stop_list;
			break;
		default:
			iconId = R.drawable.ic_messages_other;
			break;
		}
		icon.setImageResource(iconId);
	}

	private void setTitle(TextView title, Message message) {
		// The title and body are inserted into the HTML unescaped, so any markup in them is
		// rendered.
		title.setText(Html.fromHtml("<b>" + message.title + "</b>: " + message.body));
	}

	@Override
	public void updateItems() {
		items = new ArrayList<MessagesAdapter.MessageItem>();
		// Excludes status 3 and sorts by date descending, then by id descending, so messages with
		// the same date keep a stable order.
		SmartCursor cur = new SmartCursor(context.getContentResolver().query(
				MessagesJoinLocationsQuery.CONTENT_URI, new String[] { "messages.*",
						"locations.loc_name" }, "messages.mes_stat!=3", null,
				"messages.mes_date desc, messages._id desc"));

		while (cur.moveToNext()) {
			MessageItem message = (MessageItem) new MessageItem().setBy(cur);
			// loc_name comes from the locations join and is kept next to the message fields.
			message.locationName = cur.getString("loc_name");
			items.add(message);
		}

		cur.close();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		MessageItem item = (MessageItem) getItem(position);
		// Type 0 is a staff message and type 1 any other, matching the two holders and
		// getViewTypeCount.
		return isMessageStaff(item) ? 0 : 1;
	}

	private boolean isMessageStaff(MessageItem item) {
		return item.type == Message.TYPE_STAFF;
	}

	private class MessageItem extends Message {
		public String locationName;
	}

	private class ViewHolderMessage {
		public TextView title;
		public TextView body;
		public TextView date;
		public ImageView icon;
	}

	private class ViewHolderStaff {
		public TextView title;
		public TextView date;
	}

}
