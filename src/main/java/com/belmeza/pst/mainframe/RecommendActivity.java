/*
 * Lists the contacts' mobile numbers, lets the user tick recipients and sends them an editable
 * recommendation SMS, then reports the sent list to the server. onCreate binds contactMobiles to
 * the adapter and starts collectContacts under a progress dialog, with afterCollect as its
 * follow-up, so the visible list changes only once collection ends. The send button counts the
 * ticked rows and opens an editor. Its confirm handler stores the edited text in messageToSend and
 * runs sendSMS under another progress dialog. sendSMS reads the same Selected flags that row
 * clicks and the check-all button set.
 */
package com.belmeza.pst.mainframe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.ObjectListAdapter;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecommendActivity extends Activity implements ObjectListAdapter.AdapterViewInflater {
	ObjectListAdapter adapter;
	ArrayList<ContactInfo> contactMobiles = new ArrayList<ContactInfo>();
	// collectContacts fills this list off the UI thread; afterCollect shows it in contactMobiles
	ArrayList<ContactInfo> collectedMobiles = new ArrayList<ContactInfo>();

	AdapterView.OnItemClickListener recommendItemClicker = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row's tag holds its ContactInfo, as UpdateView also assumes; flipping Selected
			// and invalidating the adapter redraws that row's checkbox.
			ContactInfo ci = (ContactInfo) view.getTag();
			ci.Selected = !ci.Selected;
			adapter.notifyDataSetInvalidated();
		}
	};

	Runnable collectContacts = new Runnable() {
		@Override
		public void run() {
			collectedMobiles.clear();
			// 保存所有联系人
			ContentResolver cr = getContentResolver();
			// Contacts are read by id and display name only; each id then drives a separate phone
			// query in collectMobile.
			Cursor people_select = cr.query(Contacts.CONTENT_URI, new String[] {
					Contacts._ID, Contacts.DISPLAY_NAME }, null, null,
					Contacts.DISPLAY_NAME);
			int nameFieldColumnIndex = people_select
					.getColumnIndex(Contacts.DISPLAY_NAME);
			int idFieldColumnIndex = people_select
					.getColumnIndex(Contacts._ID);
			if (people_select.moveToFirst()) {
				do {
					collectMobile(people_select.getString(idFieldColumnIndex),
							people_select.getString(nameFieldColumnIndex));
					// Progress shows the zero-based cursor position against the total, so the
					// first of 120 contacts reads "0/120".
					WidgetFunctions.setProgressTitleExtra(people_select.getPosition() + "/"
							+ people_select.getCount());
				} while (people_select.moveToNext());
			}
			people_select.close();
			// Names are sorted again after filtering with String.compareTo, a case-sensitive order
			// by character code.
			Collections.sort(collectedMobiles, new Comparator<ContactInfo>() {
				@Override
				public int compare(ContactInfo lhs, ContactInfo rhs) {
					return lhs.Name.compareTo(rhs.Name);
				}
			});
		}

		// Adds one ContactInfo for each phone row of the given contact whose number, after prefix
		// stripping, is 11 characters long and starts with "1"; a contact with two such numbers
		// appears twice.
		void collectMobile(String id, String name) {
			String[] projection = new String[] { Phone.NUMBER, Phone.TYPE };
			Cursor phone_select = getContentResolver().query(
					Phone.CONTENT_URI, projection, "contact_id = " + id, null,
					null);
			int phoneFieldColumnIndex = phone_select
					.getColumnIndex(Phone.NUMBER);
			if (phone_select.moveToFirst()) {
				do {
					String phoneNum = phone_select.getString(
							phoneFieldColumnIndex).trim();
					// The three prefix checks run in order, each at most once: "+8613812345678"
					// fails the first check, loses "+86" at the second and becomes "13812345678",
					// which then passes the length test.
					if (phoneNum.startsWith("86"))
						phoneNum = phoneNum.substring(2);
					if (phoneNum.startsWith("+86"))
						phoneNum = phoneNum.substring(3);
					if (phoneNum.startsWith("0086"))
						phoneNum = phoneNum.substring(4);
					if (phoneNum.length() == 11 && phoneNum.startsWith("1")) {
						ContactInfo ci = new ContactInfo();
						ci.Name = name;
						ci.Mobile = phoneNum;
						collectedMobiles.add(ci);
					}
				} while (phone_select.moveToNext());
			}
			phone_select.close();
		}
	};

	Runnable afterCollect = new Runnable() {
		@Override
		public void run() {
			// Copying into contactMobiles here, rather than filling it during collection, keeps
			// the adapter's list untouched while collectContacts works on its own list.
			contactMobiles.clear();
			contactMobiles.addAll(collectedMobiles);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);

		ListView listView = (ListView) findViewById(R.id.listViewRecommend);
		adapter = new ObjectListAdapter(this, contactMobiles);
		adapter.setViewInflater(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(recommendItemClicker);

		ImageView imageViewCheckAll = (ImageView) findViewById(R.id.imageButtonRecommendCheckAll);
		imageViewCheckAll.setOnClickListener(checkAllClicker);
		Button buttonRecommend = (Button) findViewById(R.id.buttonRecommendDo);
		buttonRecommend.setOnClickListener(recommendClicker);

		WidgetFunctions.ShowProgress("好应用要分享，给您的亲友发个短信，把我告诉他们吧！\n正在加载数据...", collectContacts,
				afterCollect);
	}

	@Override
	public View CreateViewOf(Object o) {
		return View.inflate(this, R.layout.list_item_recommend, null);
	}

	@Override
	public void UpdateView(View v) {
		ContactInfo ci = (ContactInfo) v.getTag();
		TextView textViewName = (TextView) v
				.findViewById(R.id.textViewRecommendName);
		textViewName.setText(ci.Name);
		TextView textViewMobile = (TextView) v
				.findViewById(R.id.textViewRecommendMobile);
		textViewMobile.setText(ci.Mobile);
		ImageView imageView = (ImageView) v
				.findViewById(R.id.imageViewRecommendCheck);
		imageView
				.setImageResource(ci.Selected ? R.drawable.checkbox_checked
						: R.drawable.checkbox_normal);
	}

	String messageToSend = "";
	View.OnClickListener recommendClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This count is only for the dialog prompt; sendSMS counts the ticked rows again when
			// it sends.
			int count = 0;
			for (ContactInfo ci : contactMobiles)
				if (ci.Selected)
					count++;

			String smsMessage = "您好!我发现了一款用来管理和查看孩子学习状况,帮助孩子制定学习计划的软件,"
					+ "还能随时查看孩子的位置,也能防止孩子用手机打游戏,真的挺不错的!"
					+ "现在正式推荐给你!在各大应用市场搜索[校讯Q]就可以了^_^";
			WidgetFunctions.ShowEditor(null, "向您的亲友推荐我", "您选择向" + count
					+ "位亲友发送推荐短信（当然也可以把我当成短信群发器）：", smsMessage, doRecommend);
		}
	};

	DialogInterface.OnClickListener doRecommend = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The editor's text field is looked up by id 1, so the dialog built by ShowEditor has
			// to give its EditText that id.
			EditText editText = (EditText) ((AlertDialog) dialog)
					.findViewById(1);
			messageToSend = editText.getText().toString();
			WidgetFunctions.ShowProgress("正在发送短信..", sendSMS, null);
		}
	};

	Runnable sendSMS = new Runnable() {
		@Override
		public void run() {
			SmsManager smsManager = SmsManager.getDefault();
			// The message plus its fixed suffix is split into SMS-sized parts once, and the same
			// parts go to every recipient.
			ArrayList<String> messageList = smsManager
					.divideMessage(messageToSend + "(校讯Q,与孩子轻松沟通)");
			AODeliver recommendOut = new AODeliver();
			int count = 0;
			for (ContactInfo ci : contactMobiles)
				if (ci.Selected)
					count++;
			int progress = 0;
			// Each ticked contact gets one multipart send, and its name and number are added to
			// recommendOut in matching order; with three recipients the progress reads "1/3",
			// "2/3", "3/3".
			for (ContactInfo ci : contactMobiles) {
				if (ci.Selected) {
					smsManager.sendMultipartTextMessage(ci.Mobile, null,
							messageList, null, null);
					recommendOut.AddName(ci.Name);
					recommendOut.AddString(ci.Mobile);
					progress++;
					WidgetFunctions.setProgressTitleExtra(progress + "/" + count);
				}
			}
			recommendOut.setName(messageToSend);
			AOList Result = new AOList();
			// The server is told only when at least one message went out and the text still holds
			// the bracketed tag from the default message. On a successful request the first
			// returned object is added to the user's notifications.
			if (count >= 1 && messageToSend.contains("[校讯Q]")
					&& GeneralApplication.Request("Recommend", recommendOut, Result)) {
				PSTApplication.User.getNotifications().add(
						Result.get(0));
				WidgetFunctions.ShowMessage(RecommendActivity.this, "感谢您的支持！", "您向您的" + count
						+ "位亲友推荐了我！\n我们会越做越好的！", null);
			}
		}
	};

	private View.OnClickListener checkAllClicker = new View.OnClickListener() {
		// The toggle state lives in the listener, not in the rows, so the first press ticks every
		// row and the next press clears them all, whatever single taps changed in between.
		boolean checked = false;

		@Override
		public void onClick(View v) {
			checked = !checked;
			ImageView imageViewCheckAll = (ImageView) findViewById(R.id.imageButtonRecommendCheckAll);
			imageViewCheckAll
					.setImageResource(checked ? R.drawable.checkbox_checked
							: R.drawable.checkbox_normal);
			for (ContactInfo ci : contactMobiles)
				ci.Selected = checked;
			adapter.notifyDataSetInvalidated();
		}
	};

	/**
	 * Holds one list row: the display name, the normalized mobile number and whether the row is
	 * ticked, which stays false until the row is clicked or check-all is pressed.
	 */
	static class ContactInfo {
		String Name;
		String Mobile;
		boolean Selected = false;
	}
}
