/*
 * Collects a card number, holder name, CVV, expiry month and year, ID number and bank. Text
 * watchers reformat each field as it is typed, copy the values into the shared creditCardInfo and
 * rerun checkInfo, which highlights bad fields and shows Done only when every field passes.
 * Construction fills the fields from the current user's stored card, shown masked, and starts
 * ForceGUATask to load the bank spinner. Done starts CheckCreditCardTask, which posts a signed
 * request. A 200 reply stores the card on the user and passes the request to the delegate.
 */
package com.garmevex.tonight.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.domain.BanksResponse;
import com.garmevex.tonight.domain.BanksResponse.Bank;
import com.garmevex.tonight.domain.CheckCreditCardRQ;
import com.garmevex.tonight.domain.CreditCardInfo;
import com.garmevex.tonight.domain.HttpResponse;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.Spinner2;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class CreditCardDialog extends Dialog {

	/**
	 * Receives the request that was actually posted, and only after the server replied with code
	 * 200.
	 */
	public interface CreditCardDelegate {
		public void creditCardCheckedSuccess(CheckCreditCardRQ info);
	}

	private CreditCardDelegate delegate;

	public void setDelegate(CreditCardDelegate aDelegate) {
		delegate = aDelegate;
	}

	private LinearLayout root;
	private RelativeLayout line2;
	private EditText creditCardView;
	private EditText cardHolderView;
	private EditText secureCodeView;
	private Spinner2 bankSpinner;

	private EditText monthView;
	private EditText yearView;

	BankAdapter bankAdapter;
	private List<Bank> banks;
	/**
	 * A code below zero means no bank has been chosen, and checkInfo fails while it stays so.
	 */
	private Bank selectedBank;
	private EditText idnumberView;

	public ImageButton closeButton;
	public Button doneButton;

	private PopupWindow ccvPopupWindow;
	CreditCardInfo creditCardInfo;

	boolean usingOldCardInfo;

	/**
	 * Written on the background thread by ForceGUATask and read in its onPostExecute on the UI
	 * thread.
	 */
	private BanksResponse banksResponse;
	/**
	 * Last request built by CheckCreditCardTask, kept so onPostExecute can hand the same object to
	 * the delegate.
	 */
	CheckCreditCardRQ creditCardRQ;
	private HttpResponse checkCardResponse;

	public CreditCardDialog(Context context) {
		super(context, R.style.Dialog2);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_credit_card);
		setCanceledOnTouchOutside(false);

		selectedBank = new Bank();
		banks = new ArrayList<BanksResponse.Bank>();

		// Must run before updateCreditCard, which writes into these views.
		findViews();

		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}

		creditCardInfo = User.currentUser().getCreditCard();
		// Runs while creditCardInfo is still the stored object, so the watchers fired by setText
		// write back into it. The masked texts contain '*', so the watchers leave the stored card
		// and ID numbers untouched.
		updateCreditCard(creditCardInfo);
		if (creditCardInfo == null) {
			creditCardInfo = new CreditCardInfo();
			selectedBank.code = -1;
		} else {
			selectedBank.code = creditCardInfo.bank;
			selectedBank.name = creditCardInfo.bankName;
		}

		AsyncTaskExecutor.executeAsyncTask(new ForceGUATask(), new String[0]);
	}

	public void updateCreditCard(CreditCardInfo info) {
		if (info != null) {

			// The stored number carries spaces, as 1234 5678 9012 3456 (19 chars). It keeps chars
			// 0-2 and 16-18, giving 123* **** **** *456, which is still 19 chars and so passes
			// checkInfo's length test.
			if (info.creditCard.length() > 16) {
				String masked = info.creditCard.substring(0, 3) + "* **** **** *" + info.creditCard.substring(16, 19);
				creditCardView.setText(masked);
			}

			// A stored ID of the form 123456 12345678 1234 (20 chars) keeps chars 0-2 and 17-19,
			// giving 123*** ******** *234, which is still 20 chars.
			if (info.credentialsNum.length() > 18) {
				String masked = info.credentialsNum.substring(0, 3) + "*** ******** *"
						+ info.credentialsNum.substring(17, 20);
				idnumberView.setText(masked);
			}

			monthView.setText(info.month);
			yearView.setText(info.year);
			cardHolderView.setText(info.userName);
			usingOldCardInfo = true;
		}
	}

	/**
	 * Index 0 is always a placeholder with code -1 and the server's banks follow it, so spinner
	 * position p maps to banks index p+1. It needs a non-null banksResponse and must run before
	 * updateBankList.
	 */
	void updateBanks() {
		banks.clear();

		Bank defaultBank = new Bank();
		defaultBank.code = -1;
		defaultBank.name = "请选择银行";
		banks.add(defaultBank);

		banks.addAll(banksResponse.result.banks);
	}

	void updateBankList() {
		bankAdapter = new BankAdapter(getContext(), android.R.layout.simple_spinner_item, banks);
		bankSpinner.setAdapter(bankAdapter);

		// The loop walks the server list without the placeholder, so i is already the spinner
		// position. For example, a stored bank that is third in the server list gives i = 2, and
		// the adapter then shows banks.get(3).
		if (creditCardInfo.bank > -1) {
			boolean isBankCached = false;
			int i = 0;
			for (Bank bank : banksResponse.result.banks) {
				if (bank.code == creditCardInfo.bank) {
					isBankCached = true;
					break;
				}
				i++;
			}

			if (isBankCached) {
				bankSpinner.setSelection(i);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void findViews() {
		root = (LinearLayout) findViewById(R.id.root);
		line2 = (RelativeLayout) findViewById(R.id.line2);

		bankSpinner = (Spinner2) findViewById(R.id.bank_list);
		creditCardView = (EditText) findViewById(R.id.credit_card);
		cardHolderView = (EditText) findViewById(R.id.card_holder_name);
		secureCodeView = (EditText) findViewById(R.id.secure_code);
		idnumberView = (EditText) findViewById(R.id.id_number);

		monthView = (EditText) findViewById(R.id.expires_month);
		yearView = (EditText) findViewById(R.id.expires_year);

		closeButton = (ImageButton) findViewById(R.id.close);
		doneButton = (Button) findViewById(R.id.done);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Stays hidden until checkInfo first finds every field valid.
		doneButton.setVisibility(View.GONE);

		// On screens of density 2 or more, both sides get 15 dp of padding, for example 45 px at
		// density 3.
		float density = Resources.getSystem().getDisplayMetrics().density;
		if (density >= 2) {
			int padding = (int) (15 * density);
			root.setPadding(padding, 0, padding, 0);
		}

		// month/year format
		monthView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A single typed char that makes the text longer than 2 cuts it back to 2. The
				// nested watcher call from setText reports count 2, not 1, so it does not cut
				// again.
				if (count == 1 && s.length() > 2) {
					monthView.setText(s.subSequence(0, 2));
					monthView.setSelection(2);
				}
				checkInfo();
			}

			@Override
			public void afterTextChanged(Editable s) {
				creditCardInfo.month = s.toString();
			}
		});

		yearView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count == 1 && s.length() > 2) {
					yearView.setText(s.subSequence(0, 2));
					yearView.setSelection(2);
				}
				checkInfo();
			}

			@Override
			public void afterTextChanged(Editable s) {
				creditCardInfo.year = s.toString();
			}
		});

		// The CVV is never copied into creditCardInfo; CheckCreditCardTask reads it straight from
		// the view.
		secureCodeView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count == 1 && s.length() > 3) {
					secureCodeView.setText(s.subSequence(0, 3));
					secureCodeView.setSelection(3);
				}
				checkInfo();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		creditCardView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// add space
				if (count == 1) {
					if (s.length() == 4) {
						creditCardView.setText(s + " ");
						creditCardView.setSelection(5);
					}
					if (s.length() == 9) {
						creditCardView.setText(s + " ");
						creditCardView.setSelection(10);
					}
					if (s.length() == 14) {
						creditCardView.setText(s + " ");
						creditCardView.setSelection(15);
					}
					if (s.length() > 19) {
						creditCardView.setText(s.subSequence(0, 19));
						creditCardView.setSelection(19);
					}
				} else if (count == 0) {
					// Any deletion in a masked stored number clears the whole field, because the
					// hidden digits cannot be edited piecemeal.
					if (s.toString().contains("*")) {
						creditCardView.setText("");
					} else {
						// Deleting an auto-inserted space leaves length 4, 9 or 14, and the digit
						// before it is then removed too. For example, 1234 followed by a space
						// becomes 123 on one backspace.
						if (s.length() == 4) {
							creditCardView.setText(s.subSequence(0, s.length() - 1));
							creditCardView.setSelection(3);
						}

						if (s.length() == 9) {
							creditCardView.setText(s.subSequence(0, s.length() - 1));
							creditCardView.setSelection(8);
						}

						if (s.length() == 14) {
							creditCardView.setText(s.subSequence(0, s.length() - 1));
							creditCardView.setSelection(13);
						}
					}
				}
				checkInfo();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Masked text is not stored, so the saved number is kept until the field is
				// cleared or retyped.
				if (!s.toString().contains("*")) {
					creditCardInfo.creditCard = s.toString();
				}
			}
		});

		cardHolderView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkInfo();
			}

			@Override
			public void afterTextChanged(Editable s) {
				creditCardInfo.userName = s.toString();
			}
		});

		idnumberView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// add space
				if (count == 1) {
					if (s.length() == 6) {
						idnumberView.setText(s + " ");
						idnumberView.setSelection(7);
					}
					if (s.length() == 15) {
						idnumberView.setText(s + " ");
						idnumberView.setSelection(16);
					}
					if (s.length() > 20) {
						idnumberView.setText(s.subSequence(0, 20));
						idnumberView.setSelection(20);
					}
				} else if (count == 0) {
					// Deleting in the masked stored ID clears the field, the same as for the card
					// number.
					if (s.toString().contains("*")) {
						idnumberView.setText("");
					} else {
						if (s.length() == 6) {
							idnumberView.setText(s.subSequence(0, s.length() - 1));
							idnumberView.setSelection(5);
						}

						if (s.length() == 15) {
							idnumberView.setText(s.subSequence(0, s.length() - 1));
							idnumberView.setSelection(14);
						}
					}
				}
				checkInfo();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().contains("*")) {
					creditCardInfo.credentialsNum = s.toString();
				}
			}
		});

		secureCodeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus closes the tip popup and drops it, so the next focus creates a new
				// one.
				if (!hasFocus) {
					ccvPopupWindow.dismiss();
					ccvPopupWindow = null;
				} else {
					showCVVTip();
				}
			}
		});
	}

	/**
	 * Show CVV Tips
	 */
	private void showCVVTip() {
		// The popup is built only when none is showing. It sits 10 dp from the left and 48 dp
		// below the top of line2; at density 2 that is x = 20 and y = top + 96.
		if (ccvPopupWindow == null) {
			ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(R.drawable.icon_ccv);
			ccvPopupWindow = new PopupWindow(imageView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			DisplayMetrics metric = new DisplayMetrics();
			getOwnerActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);

			float density = metric.density;
			int x = (int) (10 * density);
			int y = line2.getTop() + (int) (48 * density);

			ccvPopupWindow.setAnimationStyle(R.style.PopupAnimation0);
			ccvPopupWindow.showAtLocation(line2, Gravity.TOP, x, y);
		}
	}

	/**
	 * Revalidates every field on each keystroke and bank choice. Failing fields get the red
	 * background, but the bank has no highlight of its own.
	 */
	private void checkInfo() {
		boolean checkSuccess = true;

		if (selectedBank.code < 0) {
			checkSuccess = false;
		}

		// credit card
		if (creditCardView.getText().length() != 19) {
			creditCardView.setBackgroundResource(R.drawable.bg_red);
			checkSuccess = false;
		} else {
			creditCardView.setBackgroundResource(R.drawable.bg_white);
		}

		// CVV
		if (secureCodeView.getText().length() != 3) {
			secureCodeView.setBackgroundResource(R.drawable.bg_red);
			checkSuccess = false;
		} else {
			secureCodeView.setBackgroundResource(R.drawable.bg_white);
		}

		// month
		if (monthView.getText().length() != 2) {
			monthView.setBackgroundResource(R.drawable.bg_red);
			checkSuccess = false;
		} else {
			monthView.setBackgroundResource(R.drawable.bg_white);
		}

		// year
		if (yearView.getText().length() != 2) {
			yearView.setBackgroundResource(R.drawable.bg_red);
			checkSuccess = false;
		} else {
			yearView.setBackgroundResource(R.drawable.bg_white);
		}

		// id num
		if (((idnumberView.getText().toString().contains(" ")) && idnumberView.getText().length() != 20)
				|| (!idnumberView.getText().toString().contains(" ") && idnumberView.getText().length() != 18)) {
			idnumberView.setBackgroundResource(R.drawable.bg_red);
			checkSuccess = false;
		} else {
			idnumberView.setBackgroundResource(R.drawable.bg_white);
		}

		if (cardHolderView.getText().length() == 0) {
			cardHolderView.setBackgroundResource(R.drawable.bg_red);
			checkSuccess = false;
		} else {
			cardHolderView.setBackgroundResource(R.drawable.bg_white);
		}

		if (checkSuccess) {
			doneButton.setVisibility(View.VISIBLE);
		} else {
			doneButton.setVisibility(View.GONE);
		}

		// The listener is replaced on every call, so each tap starts exactly one check task.
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AsyncTaskExecutor.executeAsyncTask(new CheckCreditCardTask(), new String[0]);
			}
		});
	}

	/**
	 * Wraps the shared banks list, whose placeholder at index 0 is hidden from the count. A list
	 * that is null or holds only the placeholder shows no rows.
	 */
	class BankAdapter extends ArrayAdapter<Bank> {

		private List<Bank> banks;
		private SpinnerHandler handler;
		public View rootView = null;

		public BankAdapter(Context context, int textViewResourceId, List items) {
			super(context, textViewResourceId, items);
			this.banks = items;
			handler = new SpinnerHandler();
		}

		@Override
		public int getCount() {
			return banks == null || banks.size() <= 1 ? 0 : (banks.size() - 1);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int nPos;
			// With no bank chosen yet, the closed spinner shows the placeholder instead of the first
			// bank.
			if (selectedBank.code < 0) {
				nPos = 0;
			} else {
				nPos = position + 1;
			}
			Bank bank = banks.get(nPos);
			// ArrayAdapter builds the view from the same shifted index, and its text is then
			// replaced with the bank name and a down-arrow.
			TextView view = (TextView) super.getView(nPos, convertView, parent);
			view.setTextColor(getContext().getResources().getColor(R.color.white));
			view.setTextSize(20);
			view.setText(bank.name + " \u25BC");
			return view;
		}

		public View getCustomView(final int position, View convertView, ViewGroup parent) {

			// Inflates a new row on each call; convertView is not reused.
			View row = getLayoutInflater().inflate(R.layout.cell_bank, parent, false);

			final int p = position;

			ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
			TextView textView = (TextView) row.findViewById(R.id.textView);

			int nPos = position + 1;
			Bank bank = banks.get(nPos);
			// Looks up a drawable named bank_ plus the bank code. getIdentifier returns 0 when
			// there is no match, so that case falls back to bank_0.
			int resID = getContext().getResources().getIdentifier("bank_" + bank.code, "drawable",
					getContext().getPackageName());
			if (resID <= 0) {
				resID = getContext().getResources().getIdentifier("bank_0", "drawable", getContext().getPackageName());
			}
			imageView.setImageResource(resID);
			textView.setText(bank.name);

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the chosen bank, syncs the spinner, and rechecks the form, since a
					// bank is one of the required fields.
					Bank bank = banks.get(p + 1);
					selectedBank = bank;
					creditCardInfo.bank = bank.code;

					bankSpinner.setSelection(p);
					notifyDataSetChanged();

					checkInfo();
					rootView = v.getRootView();
					// Closing of the dropdown is put off by 100 ms through the handler instead of
					// happening inside the click.
					handler.sendEmptyMessageDelayed(1, 100);
				}
			});

			return row;
		}
	}

	/**
	 * Made in BankAdapter's constructor, which runs from ForceGUATask's onPostExecute, so messages
	 * are handled on the UI thread. Message 1 calls dismiss on the spinner once a row has been
	 * tapped.
	 */
	private class SpinnerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (bankAdapter.rootView != null) {
					bankSpinner.dismiss();
				}
				break;
			}
		}
	}

	class CheckCreditCardTask extends AsyncTask<String, String[], Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				checkCardResponse = null;

				UrlBuilder builder = new UrlBuilder(APIConstant.CHECK_CREDIT_CARD_URL);

				// Spaces are stripped from the card and ID numbers. The expiry is sent as 20YY-MM;
				// for example, year 27 and month 03 give 2027-03.
				CheckCreditCardRQ query = new CheckCreditCardRQ();
				query.credentialsType = 1;
				query.creditCard = creditCardInfo.creditCard.replace(" ", "");
				query.validityPeriod = "20" + yearView.getText().toString() + "-" + monthView.getText().toString();
				query.cvv2 = secureCodeView.getText().toString();
				query.bank = selectedBank.code;
				query.userName = cardHolderView.getText().toString();
				query.credentialsNum = creditCardInfo.credentialsNum.replace(" ", "");
				creditCardRQ = query;

				builder = AppUtil.getUrlBuilder(builder);
				// The MD5 of the whole query, URL-encoded, goes in the URL as signKey, and the
				// query itself is the POST body.
				builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(query)));
				String urlString = builder.buildUrl();

				// execute http request
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(query);
				client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							checkCardResponse = client.parseAs(HttpResponse.class, response);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// This check assumes the listener has already run by the time makeHTTPRequest
				// returns; a failed request or parse leaves the response null and ends as -2.
				if (checkCardResponse == null) {
					throw new IOException();
				}

			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// A result of -2 shows nothing. Result 1 means checkCardResponse is non-null, so its
			// fields can be read here.
			if (result == 1) {
				if (checkCardResponse.code == 200) {
					creditCardCheckSuccess(creditCardRQ);
				} else {
					Toast toast = Toast.makeText(getContext(), checkCardResponse.message, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	private void creditCardCheckSuccess(CheckCreditCardRQ rq) {
		// The card is stored on the user before the delegate is called; the dialog itself stays
		// open.
		User.currentUser().putCreditCard(creditCardInfo);
		if (delegate != null) {
			delegate.creditCardCheckedSuccess(rq);
		}
	}

	/**
	 * Fetches the bank list with the app's useCode and clientCode. It returns 1 only when the
	 * reply parsed into a non-null BanksResponse, and -2 otherwise.
	 */
	class ForceGUATask extends AsyncTask<String, String[], Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				GarmeVexApp app = GarmeVexApp.getInstance();
				banksResponse = null;

				// 1. create url with [uscode and clientcode]
				UrlBuilder builder = new UrlBuilder(APIConstant.GET_BANKS_URL);

				// 2. add client/device info
				builder = AppUtil.getUrlBuilder(builder);

				builder.parameter("useCode", app.useCode);
				builder.parameter("clientCode", app.clientCode);
				String urlString = builder.buildUrl();

				// 3. execute http request
				final HttpJsonClient client = new HttpJsonClient();

				client.makeHTTPRequest(urlString, null, new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							// 4. parse response to BanksResponse
							banksResponse = client.parseAs(BanksResponse.class, response);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				if (banksResponse == null) {
					throw new IOException();
				}

			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Result 1 guarantees banksResponse is non-null, so the code test cannot fail on null.
			// Any other outcome leaves the spinner as it was.
			if (result == 1 && banksResponse.code == 200) {
				updateBanks();
				updateBankList();
			}
		}
	}
}
