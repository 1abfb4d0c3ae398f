/*
 * Drives the booking form for one room plan of one hotel: it works out check-in and check-out
 * dates, the room count, guest name and phone, an optional cashback coupon and the guarantee
 * rules, then submits an order and moves on to a result screen. The dates come from the server
 * time kept in app.session under "server_date" and from dates saved in appPrefs. Several
 * background tasks refresh that server time after each reply. HotelDetailTask re-checks
 * availability and can replace the room plan, GetAvailableCouponTask and AddCouponTask fill the
 * coupon state, and CreateOrderTask sends the request built by createOrderRQ. Every change to
 * dates, room count or coupon is followed by the update* methods so that labels, prices and the
 * next button stay in step.
 */
package com.garmevex.tonight.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;
import cn.salesuite.saf.view.LightDialog;

import com.baidu.location.BDLocation;
import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.db.GuestOrdersTable;
import com.garmevex.tonight.domain.AddCouponResponse2;
import com.garmevex.tonight.domain.CheckCreditCardRQ;
import com.garmevex.tonight.domain.CouponResponse;
import com.garmevex.tonight.domain.CouponResult;
import com.garmevex.tonight.domain.CreateOrderRQ;
import com.garmevex.tonight.domain.HotelDetailResponse;
import com.garmevex.tonight.domain.HotelDetailResponse.HotelInfo;
import com.garmevex.tonight.domain.HotelDetailResponse.RoomPlan;
import com.garmevex.tonight.domain.LoginRS;
import com.garmevex.tonight.domain.OrderResponse;
import com.garmevex.tonight.domain.OrderResponse.OrderResult;
import com.garmevex.tonight.domain.PriceInfo;
import com.garmevex.tonight.domain.event.RefreshCouponListEvent;
import com.garmevex.tonight.domain.event.RefreshOrderListEvent;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.domain.event.user.UserLoginEvent;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.DateBox;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.ui.SAutoBgButton;
import com.garmevex.tonight.ui.dialog.BookLoginDialog;
import com.garmevex.tonight.ui.dialog.BookLoginDialog.LoginInterface;
import com.garmevex.tonight.ui.dialog.CreditCardDialog;
import com.garmevex.tonight.ui.dialog.CreditCardDialog.CreditCardDelegate;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.EventBusManager;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * Booking screen for one room plan. The Intent extras and views are filled by Injector in
 * onCreate, and the mutable fields below are the state that the update* methods read whenever the
 * screen is redrawn.
 */
@SuppressLint("ResourceAsColor")
public class HotelBookingActivity extends BaseActivity {

	/**
	 * Hotel being booked. Its hotelId, cityId and coordinates go into every request and into the
	 * distance tracking done after an order succeeds.
	 */
	@InjectExtra(key="hotelInfo")
    private HotelInfo hotelInfo;
	@InjectExtra(key="room")
    private RoomPlan room;
	/**
	 * When true, onCreate always asks HotelDetailTask to re-check the room. When false, it
	 * re-checks only if the saved check-in date is later than the server date, and otherwise shows
	 * the room as full.
	 */
	@InjectExtra(key="status")
	private boolean status;

	@InjectView(id=R.id.parent)
	private LinearLayout parent;
	@InjectView(id=R.id.date_parent)
	private RelativeLayout dateParent;
	@InjectView(id=R.id.checkin)
	private LinearLayout checkinLayout;
	@InjectView(id=R.id.date_arrow)
	private ImageView dateArrowView;
    @InjectView(id=R.id.checkout)
    private LinearLayout checkoutLayout;
    @InjectView(id=R.id.day_count)
    private TextView dayCountView;

    @InjectView(id=R.id.spinner)
    private Spinner roomCountSpinner;

    @InjectView(id=R.id.name)
    private EditText nameView;
    @InjectView(id=R.id.mobile)
    private EditText mobileView;
    @InjectView(id=R.id.contacts)
    private Button contactsButton;
    /**
     * Request code passed to startActivityForResult for the contact picker, and matched again in
     * onActivityResult.
     */
    private final static int PICK_CONTACT = 1;

    @InjectView(id=R.id.coupon_content)
    private TextView couponContentView;
    @InjectView(id=R.id.price)
    private TextView priceView;
    @InjectView(id=R.id.menuBtn)
    private Button menuBtn;
    @InjectView(id = R.id.coupon2)
    private TextView coupon2View;
    @InjectView(id=R.id.title)
    private TextView titleView;
    @InjectView(id = R.id.pig_icon)
    private ImageView pigImageView;
    @InjectView(id = R.id.scrollView)
    private ScrollView scrollView;
    /**
     * Set to true in onCreate and again after every HotelDetailTask reply, so the "has room" toast
     * is skipped unless this is cleared somewhere else first.
     */
    private boolean dontShowHasRoomTip;

    private DateBox checkinDateBox;
    private DateBox checkoutDateBox;

    /**
     * Rooms chosen in the spinner, 1 or 2 (spinner position + 1). It multiplies the price in
     * getRealPrice and is compared against the room-count guarantee threshold.
     */
    private int currentRoomCount;
    /**
     * Never assigned in this class, so the "天" label set in initData shows 0 until
     * updateDateSection replaces it with the real number of nights.
     */
    private int dayCount;

    @InjectView(id=R.id.date_desc)
    private TextView dateDescView;
    @InjectView(id=R.id.date_desc2)
    private TextView dateDescView2;

    /**
     * Dates the user picked earlier, read from appPrefs by updateDates. For non-LM rooms they push
     * the default dates later; they are never used to move them earlier.
     */
    Date lastSelectedCheckInDate;
    Date lastSelectedCheckOutDate;
    /**
     * Server time parsed from app.session "server_date", including hours and minutes. It is the
     * base for the default dates, for the "tonight" checks and for the arrive-time guarantee test.
     */
    private Date baseDate;
    /**
     * Dates sent with the order and the hotel-detail query. They are reset by updateDates,
     * replaced by the date chooser result, and forced to yesterday/today by updateDateSection for
     * dawn LM rooms.
     */
    private Date checkinDate;
    private Date checkoutDate;

    @InjectView(id=R.id.date_choose_parent)
    private LinearLayout dateChooseParent;
    @InjectView(id=R.id.date_desc_parent)
    private LinearLayout dateDescParent;

    @InjectView(id=R.id.get_coupon_btn)
    private Button getCouponButton;

    private HotelDetailResponse hotelDetailResponse;

    @InjectView(id=R.id.room_type)
    private TextView roomTypeView;

    @InjectView(id = R.id.use_coupon)
    private RelativeLayout couponLayout;
    Dialog couponListDialog;
    BookLoginDialog dialog;
    private CouponsAdapter couponsAdapter;
    private List<CouponResult> coupons;
    private CouponResponse couponResponse;

	private ArrayList<String> allPhoneNum;

    /**
     * Starts as false and gates the next button in updateNextButtonAndGUA. It becomes true after a
     * date choice, and HotelDetailTask sets it from the matching room's status.
     */
    private boolean hasRoom;

    /**
     * Set by checkArriveTimeGUA and checkRoomCountGUA. When either is true, submitting needs a
     * credit card, and the success screen marks the order as guaranteed.
     */
    private boolean isForceArriveTimeGUA;
    private boolean isForceRoomCountGUA;

    private EventBus eventBus;

    @InjectView(id = R.id.next)
    private SAutoBgButton nextButton;

    /**
     * Request built at submit time and read later by CreateOrderTask and orderSuccess, so it must
     * be assigned before that task starts.
     */
    private CreateOrderRQ orderRQ;
    private OrderResponse orderResponse;

    /**
     * Coupon applied to this order, or null. It is cleared whenever the room count or the dates
     * change, because the server's coupon eligibility depends on the order amount.
     */
    private CouponResult selectedCoupon;
    /**
     * Raised while GetAvailableCouponTask runs and lowered in its onPostExecute. Nothing in this
     * class reads it.
     */
    private boolean isRequestingCoupons;

    CreditCardDialog creditCardDialog;

    private AddCouponResponse2 addCouponResponse;

    /**
     * Day-only format used to compare dates by calendar day and to send the in/out dates.
     * SimpleDateFormat is not thread-safe, yet CreateOrderTask's background work reads orderRQ
     * that was formatted on the UI thread, not this object.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Order matters here. Dates are computed before findViews and initData, and the DateBox
	 * objects created in findViews must exist before updateDateSection runs. After that,
	 * availability is re-queried unless the room is already known to be full.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking);
        Injector.injectInto(this);

        // Matches spinner position 0, which findViews selects.
        currentRoomCount = 1;

        dontShowHasRoomTip = true;

        // Runs before any view update because updateDateSection and updateNextButtonAndGUA read
        // checkinDate, checkoutDate and baseDate.
        updateDates();

        findViews();
        initData();
        updateDateSection();
        updateRoomCount();
        updateCouponSection();

        // Decides whether to re-check availability. The else branch only relabels the views, and
        // hasRoom stays false, so the next button remains disabled.
        if (status) {
            AsyncTaskExecutor.executeAsyncTask(new HotelDetailTask(), new String[0]);
        } else {
            // Compared against the saved check-in date. If the user earlier chose a future
            // check-in, the room is re-queried for those dates instead of being shown as full
            // tonight.
            Date tempDate = DateHelper.parseDate((String)app.session.get("server_date"));
            if (lastSelectedCheckInDate != null && lastSelectedCheckInDate.getTime() > tempDate.getTime()) {
                AsyncTaskExecutor.executeAsyncTask(new HotelDetailTask(), new String[0]);
            } else {
                dateDescView.setText("今晚满房");
                dateDescView2.setText("");
                if (room.isDawnTime) {
                    dateDescView.setText("凌晨已满");
                }

                if (!room.isLmRoom) {
                    dayCountView.setText("选择日期");
                }
            }
        }

	}

    /**
     * Computes the default stay from server time and then widens it with the saved dates. Example
     * for a normal room: if the server says day D 20:00, check-in is D and check-out is D+1. For a
     * dawn room, check-in is D-1 and check-out is D.
     */
    private void updateDates() {
        lastSelectedCheckInDate = appPrefs.getSelectedCheckInDate();
        lastSelectedCheckOutDate = appPrefs.getSelectedCheckOutDate();
        baseDate = DateHelper.parseDate((String)app.session.get("server_date"), "yyyy-MM-dd HH:mm:ss");

        // Dawn bookings belong to the previous night, so check-in moves back one day and check-out
        // is the server day itself.
        if (room.isDawnTime) {
            checkinDate = DateHelper.addDay(baseDate, -1);
            checkoutDate = baseDate;
        } else {
            checkinDate = baseDate;
            checkoutDate = DateHelper.addDay(baseDate, 1);
        }

        // For non-LM rooms a saved check-in later than the default replaces it. Example: default D
        // and saved D+2 gives check-in D+2. A saved date earlier than the default is ignored.
        if (!room.isLmRoom && lastSelectedCheckInDate != null && checkinDate.getTime() < lastSelectedCheckInDate.getTime()) {
            checkinDate = lastSelectedCheckInDate;
        }

        // Same rule for check-out: a later saved date wins. Each bound is checked on its own, so
        // the result depends on both saved values being consistent.
        if (!room.isLmRoom && lastSelectedCheckOutDate != null && lastSelectedCheckOutDate.getTime() > checkoutDate.getTime()) {
            checkoutDate = lastSelectedCheckOutDate;
        }
    }

    /**
     * Binds listeners and static content. Apart from the title it does not touch the date or price
     * fields, which later update* calls fill.
     */
    private void findViews() {
		titleView.setText(hotelInfo.hotelName);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        menuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Wraps the two included layouts. updateDateSection calls updateDate on them, so they must
        // exist before that first call in onCreate.
        checkinDateBox = new DateBox(this.checkinLayout);
        checkoutDateBox = new DateBox(this.checkoutLayout);
        checkinDateBox.titleLabel.setText("入住时间");
        checkoutDateBox.titleLabel.setText("离店时间");

        dateParent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
        		Log.d(TAG, "===> room.isLmRoom : " + room.isLmRoom);
                chooseDate();
            }
        });

        checkinLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseDate();
            }
        });

        checkoutLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseDate();
            }
        });

        Log.d(TAG, "roomCountSpinner : " + roomCountSpinner.toString());

        nameView.setSelection(nameView.getText().length());
        mobileView.setSelection(mobileView.getText().length());

        // Room count choices are fixed at two entries. The chosen position maps to
        // currentRoomCount as position + 1.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item2);
        adapter.add("1间");
        adapter.add("2间");
        roomCountSpinner.setAdapter(adapter);
        roomCountSpinner.setSelection(0);
        roomCountSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the count drops the chosen coupon, then re-evaluates the guarantee
                // rules and the price and asks the server again for coupons valid for the new
                // amount. Setting the adapter may also fire this listener once for position 0.
                currentRoomCount = position + 1;
                if (selectedCoupon != null) {
                    new GarmeVexToast(HotelBookingActivity.this).showToast("请重新选择返现券");
                    selectedCoupon = null;
                }
                updateNextButtonAndGUA();
                updateCouponSection();
                fetchCoupons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        dateDescParent.setVisibility(View.GONE);

        contactsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	trackEvent("SendingOrderPage_AddressBook", 1);
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }
        });
        
        // Shows the refund explanation as a full-width popup anchored at the top-left of the root
        // layout, with its own close button.
        coupon2View.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) HotelBookingActivity.this.getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
    		    final View popupView=inflater.inflate(R.layout.dialog_refund_instrument, null);
    		    final Button closeButton=(Button) popupView.findViewById(R.id.close);
    		    final PopupWindow mPopupWindow=new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		    closeButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
		                 if (mPopupWindow.isShowing()) {
		                    mPopupWindow.dismiss();
		  				}
					}
		        });
    		    // Offset of 15 density-independent pixels converted to screen pixels. For example,
    		    // density 2.0 gives (int)(15 × 2.0) = 30 px below the top.
    		    DisplayMetrics metric = new DisplayMetrics();
    		    getWindowManager().getDefaultDisplay().getMetrics(metric);
    		    float density = metric.density;
    		    int yOffset = (int)(15*density);
    		    mPopupWindow.showAtLocation(parent,  (Gravity.LEFT | Gravity.TOP), 0,  yOffset);
			}
        });
        
        // Hides the soft keyboard as soon as the user drags the form. Returning false leaves the
        // event unconsumed, so the ScrollView still scrolls.
        scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					hideKeyboard();
					break;

				default:
					break;
				}
				return false;
			}
		});
    }

	/**
	 * Handles two results. The date chooser returns new dates and possibly a different room plan.
	 * The contact picker returns a contact whose numbers fill the mobile field, directly or
	 * through a chooser dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == DateChooseActivity.DateChooseRequestCode && data != null) { // call from date activity
			long checkInTimestamp = data.getExtras().getLong("checkin");
			long checkOutTimestamp = data.getExtras().getLong("checkout");
			// The chooser sends back its own room plan, which replaces the current one. All later
			// price and guarantee checks use that new plan.
			room = (RoomPlan) data.getExtras().getSerializable("room");
			// A returned date choice is treated as available, which enables the next button in
			// updateNextButtonAndGUA.
			hasRoom = true;
			checkinDate = new Date(checkInTimestamp);
			checkoutDate = new Date(checkOutTimestamp);

            // As with the room count, a date change invalidates the coupon, so it is dropped with
            // a toast before the sections are recomputed and coupons are fetched again.
            if (selectedCoupon != null) {
                selectedCoupon = null;
                new GarmeVexToast(this).showToast("请重新选择返现券");
            }

            updateDateSection();
            updateCouponSection();
            fetchCoupons();
			updateNextButtonAndGUA();

			Log.i(TAG, "checkin : " + checkinDate.toString() + " checkOutDate :" + checkoutDate.toString());
		} else if(requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK){
    		Uri contactUri = data.getData();     
            // Reads the picked contact row. getContactPhone fills allPhoneNum from it and leaves
            // the list null when the contact has no phone number.
            Cursor c = managedQuery(contactUri, null, null, null, null);
            c.moveToFirst();
            getContactPhone(c);
            if(allPhoneNum !=null)
            {
            	// Exactly one number is written straight into the mobile field and the list is
            	// discarded. Any other non-null list goes to phoneSelect.
            	if(allPhoneNum.size()==1)
                {
            		mobileView.setText(allPhoneNum.get(0));
                    allPhoneNum.clear();
                    allPhoneNum = null;
                }else
                {
                	phoneSelect();
                }
        	}
		}
	}
	
	/**
	 * Reads HAS_PHONE_NUMBER from the contact row, then queries the phone table for that contact
	 * ID and collects every number with "-" and "+86" removed. For example, "+86 138-1234-5678"
	 * becomes " 13812345678", keeping the leading space.
	 */
	private void getContactPhone(Cursor cursor)
    {
       //取得电话号码(可能存在多个号码)
       int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
       try{
       // A CursorIndexOutOfBoundsException thrown from here or below is reported as missing
       // permission to read contacts.
       int phoneNum = cursor.getInt(phoneColumn);
       if (phoneNum > 0)
       {
          //获得联系人的ID号
          int idColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
          String contactId = cursor.getString(idColumn);
          //获得联系人电话的cursor
          Cursor phone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                 null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
          // A fresh list is created only when the contact reports phone numbers. Otherwise the
          // field stays as it was, which may be null.
          allPhoneNum = new ArrayList<String>();
          if (phone.moveToFirst())
          {
             for (; !phone.isAfterLast(); phone.moveToNext())
             {
                int index = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phoneNumber = phone.getString(index);
                // Only "-" and the "+86" prefix are removed. Spaces and other characters remain,
                // so the number may still fail the 11-digit check at submit time.
                allPhoneNum.add(phoneNumber.replace("-", "").replace("+86", ""));
             }
             if (!phone.isClosed())
             {
                phone.close();
             }
          }
       }
       
       }catch(CursorIndexOutOfBoundsException e)
       {
    	   new GarmeVexToast(this).showToast("无读取通讯录权限");
       }
    }
	
	/**
	 * Lists every collected number. The tapped one goes into the mobile field and the list is
	 * discarded, so the next contact pick starts clean.
	 */
	private void phoneSelect() {
		new AlertDialog.Builder(this).setTitle("选择手机号")
				.setItems(allPhoneNum.toArray(new String[allPhoneNum.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mobileView.setText(allPhoneNum.get(which));
						allPhoneNum.clear();
						allPhoneNum = null;
					}
				}).show();
	}

	/**
	 * Registers on the shared event bus, which onDestroy undoes, and pre-fills guest details. It
	 * also wires the coupon picker and the submit and login buttons, and starts a coupon fetch for
	 * logged-in users.
	 */
	private void initData() {
        eventBus = EventBusManager.getInstance();
        eventBus.register(this);

    	roomTypeView.setText(room.roomName);
    	dayCountView.setText(dayCount+"天");

    	// The phone last used for a booking takes priority. A logged-in user's own mobile is used
    	// only when that is empty.
    	String phone = User.currentUser().getLastCheckInPhone();
    	if (TextUtils.isEmpty(phone)  && User.currentUser().isLoggedIn()) {
    		phone = User.currentUser().getMobile();
    	}
    	if (phone != null) {
        	mobileView.setText(phone);
        	mobileView.setSelection(phone.length());
    	}

    	String name = User.currentUser().getLastCheckInName();
    	if (name != null) {
        	nameView.setText(name);
        	nameView.setSelection(name.length());
    	}

    	// The coupon dialog is built once on the first tap by a logged-in user and reused
    	// afterwards. Its adapter reads the shared coupons list, so a later fetch updates it
    	// through notifyDataSetChanged.
    	couponLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if (User.currentUser().isLoggedIn()) {
                    if (couponListDialog == null) {
                        couponListDialog = new Dialog(HotelBookingActivity.this);
                        couponListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        couponListDialog.setContentView(R.layout.dialog_coupons);
                        ListView listView = (ListView) couponListDialog.findViewById(R.id.listView);
                        couponsAdapter = new CouponsAdapter();
                        listView.setAdapter(couponsAdapter);
                        listView.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                int count = 1;
                                if (coupons != null) {
                                    count += coupons.size();
                                    // Rows 0..size-1 pick a coupon and row size is the extra
                                    // "don't use" row. For example, with 3 coupons, positions 0–2
                                    // select and position 3 clears.
                                    if (position < coupons.size()) {
                                        CouponResult coupon = coupons.get(position);
                                        selectedCoupon = coupon;
                                        updateCouponSection();
                                        updatePrice();
                                    } else if (position == coupons.size()) {
                                        selectedCoupon = null;
                                        updateCouponSection();
                                        updatePrice();
                                    }
                                    couponListDialog.dismiss();
                                } else {
                                    // With no coupon list the adapter shows only the "don't use"
                                    // row at position 0, and tapping it clears the selection.
                                    if (position == 0) {
                                        selectedCoupon = null;
                                        updateCouponSection();
                                        updatePrice();
                                        couponListDialog.cancel();
                                    }
                                }
                            }
                        });
                    }

                    couponListDialog.show();
                }
            }
        });

        // Guests have no coupons, so only logged-in users get the initial fetch.
        if (User.currentUser().isLoggedIn()) {
            AsyncTaskExecutor.executeAsyncTask(new GetAvailableCouponTask(), new String[0]);
        }

		updateNextButtonAndGUA();

        nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Submission checks run in order and stop at the first failure: name, then mobile,
                // then the mobile format for non-loyal users, then the guarantee path.
                if (TextUtils.isEmpty(nameView.getText().toString())) {
                    new GarmeVexToast(HotelBookingActivity.this).showToast("您要为哪位订房？请输入姓名");
                    return;
                }
                if (TextUtils.isEmpty(mobileView.getText().toString())) {
                    new GarmeVexToast(HotelBookingActivity.this).showToast("请留下手机号码以便我们联系你哦～");
                    return;
                }

                // Loyal users skip the format check entirely. Others need exactly 11 characters
                // matching the pattern, for example "13812345678" (1, then 3/4/5/8, then nine
                // digits).
                if (!User.currentUser().isLoyal()) {
                    if (mobileView.getText().toString().length() != 11) {
                        new GarmeVexToast(HotelBookingActivity.this).showToast("手机号不对，不会是山寨的吧^_^");
                        return;
                    }

                    if (!mobileView.getText().toString().matches("^([1][3,4,5,8])([0-9]{9})$")) {
                        new GarmeVexToast(HotelBookingActivity.this).showToast("手机号不对，不会是山寨的吧^_^");
                        return;
                    }
                }

                // Any forced guarantee needs a verified credit card first. The dialog and its
                // delegate are created once and reused, and the order is sent only from
                // creditCardCheckedSuccess.
                if (room.guaInfo.isForceGua || isForceArriveTimeGUA || isForceRoomCountGUA) {
                    if (creditCardDialog == null) {
                        creditCardDialog = new CreditCardDialog(HotelBookingActivity.this);
                        creditCardDialog.setDelegate(new CreditCardDelegate() {
                            @Override
                            public void creditCardCheckedSuccess(CheckCreditCardRQ creditCardRQ) {

                                orderRQ = createOrderRQ();
                                orderRQ.updateCreditCard(creditCardRQ);
                                // A guaranteed order overrides the plan's hold time with this
                                // fixed window and marks itself as guaranteed before it is sent.
                                orderRQ.userHoldTime = "0:00-4:00";
                                orderRQ.isGua = true;

                                creditCardDialog.dismiss();

                                AsyncTaskExecutor.executeAsyncTask(new CreateOrderTask(), new String[0]);
                            }
                        });
                    }

                    creditCardDialog.show();
                    return;
                }

                // An arrive-time guarantee that is not forced hands the prepared request to
                // ArriveTimeGuaActivity instead of submitting here.
                if (room.guaInfo.isArriveTimeGua) { // show Arrive Time Gua sheet
                    orderRQ = createOrderRQ();

                    Intent i = new Intent(HotelBookingActivity.this, ArriveTimeGuaActivity.class);
                    i.putExtra("orderRQ", orderRQ);
                    i.putExtra("room", room);
                    i.putExtra("hotelName", hotelInfo.hotelName);

                    startActivity(i);

                } else {
                    // 创建订单，创建成功后跳转到提交成功页面
                    orderRQ = createOrderRQ();
                    // Plain path: no guarantee is involved, so the order is sent at once.
                    AsyncTaskExecutor.executeAsyncTask(new CreateOrderTask(), new String[0]);
                }

			}
		});

        // Opens the login dialog, pre-filled with any typed mobile. On success it broadcasts the
        // login, fills an empty mobile field from the account, shows the logged-in coupon UI and
        // fetches coupons.
        getCouponButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog = new BookLoginDialog(HotelBookingActivity.this, R.style.GoodDialog);
                String mobile = mobileView.getText().toString();
                if(mobile != null && mobile.length() != 0){
                	dialog.setMobileString(mobile);
                }
                dialog.setLoginDelegate(new LoginInterface() {

                    @Override
                    public void loginResult(User user, LoginRS loginRS, boolean loginSuccess) {
                        if (loginSuccess) {
                            dialog.dismiss();

                            eventBus.post(new UserLoginEvent());
                            
                        	String message = loginRS.result.bTicketMsg;
                            new GarmeVexToast(HotelBookingActivity.this).showToast(message);

                            String mobile = mobileView.getText().toString();
                            if(mobile == null || mobile.length() == 0){
                            	mobileView.setText(User.currentUser().getMobile());
                            	mobileView.setSelection(User.currentUser().getMobile().length());
                            }

                            updateCouponSection();
                            trackEvent("SendingOrderPage_UseTicket", 1);
                            AsyncTaskExecutor.executeAsyncTask(new GetAvailableCouponTask(), new String[0]);
                        } else {
                            new GarmeVexToast(HotelBookingActivity.this).showToast(
                                    loginRS.message);
                        }
                    }

                });
                dialog.show();
            }
        });
	}

    /**
     * Balances the register call in initData so the bus keeps no reference to this finished
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    /**
     * Builds a fresh request from the current dates, room, count, guest fields, location and
     * coupon. Callers use it for every submit path, so it reflects the form as it is at tap time.
     */
    private CreateOrderRQ createOrderRQ() {
        CreateOrderRQ orderRQ = new CreateOrderRQ();

        orderRQ.inDateString = dateFormat.format(checkinDate);
        orderRQ.outDateString = dateFormat.format(checkoutDate);
        orderRQ.priceCode = room.priceCode;
        orderRQ.useCodeVersionParam = app.useCodeVersion;
        orderRQ.cityId = app.session.get("city_id").toString();

        // Users with a mobile are sent with their user ID and login mobile. Others are sent with
        // the original user ID only.
        String mobile = User.currentUser().getMobile();
        if (mobile != null) {
            orderRQ.userId = User.currentUser().getUserId();
            orderRQ.loginMobile = User.currentUser().getMobile();
        } else {
            orderRQ.userId = User.currentUser().getOriginalUserId();
        }

        // Also stores the location in the mLocation field that orderSuccess reads. The coordinates
        // are added only when a GPS fix exists in the session.
        mLocation = (BDLocation) app.session.get("gps_cur_location");
        if (mLocation != null) {
            orderRQ.orderLatitude = "" + mLocation.getLatitude();
            orderRQ.orderLongitude = "" + mLocation.getLongitude();
        }

        orderRQ.contactTel = mobileView.getText().toString();
        orderRQ.bookRoomNum = currentRoomCount;
        orderRQ.bookPrice = "" + room.totalPrice;
        orderRQ.guestNames = nameView.getText().toString();
        orderRQ.roomTypeName = room.roomName;
        orderRQ.bookRemark = "LM ANDROID";
        orderRQ.useCodeParam = "LM_ANDROID";
        orderRQ.hotelId = hotelInfo.hotelId;
        orderRQ.isReserve = room.guaInfo.resvStatus;
        orderRQ.clientCodeParam = "GARMEVEX";
        orderRQ.contactName = nameView.getText().toString();
        orderRQ.payMethod = "" + app.paymentCodeFromPriceCode(room.priceCode);
        orderRQ.roomTypeCode = room.roomCode;
        orderRQ.isVisitor = !User.currentUser().isLoggedIn();

        orderRQ.resvGuaHoldTime = room.guaInfo.resvGuaHoldTime;
        orderRQ.userHoldTime = room.guaInfo.resvGuaHoldTime;
        orderRQ.isRoomCountGua = room.guaInfo.isRoomCountGua;
        orderRQ.resvCxl = room.guaInfo.resvCxl;
        orderRQ.resvCxlDesc = room.guaInfo.resvCxlDesc;
        // An empty reservation status from the plan falls back to "A". orderSuccess applies the
        // same rule to the result it passes on.
        if (!TextUtils.isEmpty(room.guaInfo.resvStatus)) {
            orderRQ.resvStatus = room.guaInfo.resvStatus;
        } else {
            orderRQ.resvStatus = "A";
        }

        // The coupon is sent by amount and user code. orderSuccess later uses a non-null
        // ticketUsercode to flag that a coupon was used.
        if (selectedCoupon != null) {
            orderRQ.ticketAmount = selectedCoupon.ticketAmt;
            orderRQ.ticketUsercode = selectedCoupon.ticketUserCode;
        }
        orderRQ.chargeDesc = room .chargeDesc;
        orderRQ.bookPersonTel = User.currentUser().getMobile();

        // A single price entry dated to the check-in day carries the plan's total price, whatever
        // the number of nights.
        PriceInfo priceInfo = new PriceInfo();
        priceInfo.hasNet = room.hasNet;
        priceInfo.bookPrice = "" + room.totalPrice;
        priceInfo.breakfastNum = room.breakfastNum;
        priceInfo.date = dateFormat.format(checkinDate);
        orderRQ.priceInfo = new ArrayList<PriceInfo>();
        orderRQ.priceInfo.add(priceInfo);

        orderRQ.isForceGua = room.guaInfo.isForceGua;
        orderRQ.resvGua = room.guaInfo.resvGua;
        orderRQ.resvGuaDesc = room.guaInfo.resvGuaDesc;
        orderRQ.isRoomCountGua = room.guaInfo.isRoomCountGua;

        return orderRQ;
    }

    /**
     * Only non-LM rooms can change dates. It opens DateChooseActivity with the current selection,
     * and the result comes back through onActivityResult.
     */
    private void chooseDate() {
		if (!room.isLmRoom) {
			trackEvent("SendingOrderPage_ChangeDate", 1);
			trackPageView("ChangeCheckOutDate");
			Intent i = new Intent(this, DateChooseActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("hotelInfo", hotelInfo);
			bundle.putSerializable("room", room);
			bundle.putSerializable("checkinDate", checkinDate);
			bundle.putSerializable("checkoutDate", checkoutDate);
			i.putExtras(bundle);
			startActivityForResult(i, DateChooseActivity.DateChooseRequestCode);
		}
    }

    /**
     * Redraws the coupon area and the price. Logged-in users see the coupon row. Guests see it
     * hidden and pay the total price, which equals the real price because they cannot hold a
     * coupon.
     */
    private void updateCouponSection() {
        if (User.currentUser().isLoggedIn()) {
            getCouponButton.setVisibility(View.GONE);
            couponContentView.setVisibility(View.VISIBLE);
            pigImageView.setVisibility(View.VISIBLE);
            couponLayout.setVisibility(View.VISIBLE);
            if (selectedCoupon != null) {
            	couponContentView.setText("已选择￥" + selectedCoupon.ticketAmt + "返现券");
            	// For "LMBAR" plans the coupon is deducted from the shown price. Other plans show
            	// the full price and show the coupon as cashback instead.
            	if(room.priceCode.equals("LMBAR")){
            		coupon2View.setVisibility(View.INVISIBLE);
            		priceView.setText("￥" + getTotalPrice());
            	}else{
        			coupon2View.setVisibility(View.VISIBLE);
        			// Cashback shown is capped at the real price. For example, a 200 coupon on a
        			// 150 order shows cashback 150 and price 150.
        			int tempCoupon = selectedCoupon.ticketAmt;
        			if(tempCoupon > getRealPrice()){
        				tempCoupon = getRealPrice();
        			}
            		coupon2View.setText("返现￥" + tempCoupon);
            		priceView.setText("￥" + getRealPrice());
            	}
            } else {
            	couponContentView.setText("选择返现券");
            	coupon2View.setVisibility(View.GONE);
            	priceView.setText("￥" + getRealPrice());
            }
            couponContentView.setBackgroundResource(R.drawable.triangle);
            pigImageView.setBackgroundResource(R.drawable.order_coupon);
            couponLayout.setBackgroundResource(android.R.color.transparent);
        } else {
        	getCouponButton.setVisibility(View.GONE);
        	couponContentView.setVisibility(View.GONE);
        	pigImageView.setVisibility(View.GONE);
        	couponLayout.setVisibility(View.GONE);
        	couponContentView.setText("领取" + GarmeVexApp.getInstance().getRegisterCoupon() + "元返现券");
        	couponLayout.setBackgroundResource(R.color.app_light_blue);
        	coupon2View.setVisibility(View.GONE);
        	priceView.setText("￥" + getTotalPrice());
        	pigImageView.setBackgroundResource(R.drawable.order_coupon2);
        	couponContentView.setBackgroundColor(android.R.color.transparent);
        }
    }
    
    private void fetchCoupons() {
        AsyncTaskExecutor.executeAsyncTask(new GetAvailableCouponTask(), new String[0]);
    }

    private void updatePrice() {
    }

    /**
     * Delegates to the room plan so callers outside this class can read its extra-service text.
     */
    public String getOtherService(){
    	return room.getOtherService();
    }

    /**
     * The cast applies to showPrice before the multiplication. For example, showPrice 199.9 with 2
     * rooms gives 199 × 2 = 398.
     */
    private int getRealPrice() {
        return (int)room.showPrice * currentRoomCount;
    }

    /**
     * Real price minus the selected coupon, never below 0. For example, 398 - 50 = 348, and 398 -
     * 500 is clamped to 0.
     */
    private int getTotalPrice() {
        int price = getRealPrice();

        if (selectedCoupon != null) {
            price -=  selectedCoupon.ticketAmt;
        }

        if (price < 0) {
            price = 0;
        }

        return price;
    }

	/**
	 * Sets the button label and the guarantee flags. The plan's flags say which rules apply, and
	 * the check* helpers decide whether the current dates and count trigger them. The enabled
	 * state follows hasRoom only.
	 */
	private void updateNextButtonAndGUA() {
        if (room.priceCode.equals("LMBAR")) {
            nextButton.setText("提交订单");
        } else {
            nextButton.setText("确认预订");
        }

        boolean isGUA = false;

        // A forced guarantee on the plan always makes the booking guaranteed, whatever the dates
        // or count.
        if (room.guaInfo.isForceGua) {
            isGUA = true;
        }

        // The helper refreshes isForceArriveTimeGUA and also sets a label, which the final label
        // logic below may override.
        if (room.guaInfo.isArriveTimeGua) {
            checkArriveTimeGUA();
            if (isGUA || isForceArriveTimeGUA) {
                isGUA = true;
            }
        }

        if (room.guaInfo.isRoomCountGua) {
            checkRoomCountGUA();
            if (isGUA || isForceRoomCountGUA) {
                isGUA = true;
            }
        }

        // Final label: a guaranteed booking wins. Otherwise an arrive-time plan shows "next step"
        // and a room-count plan shows "confirm". Plans with neither rule keep the price-code label
        // set at the top.
        if (isGUA) {
            nextButton.setText("立即担保");
        } else {
            if(room.guaInfo.isArriveTimeGua) {
                nextButton.setText("下一步");
            } else if(room.guaInfo.isRoomCountGua) {
                nextButton.setText("确认预订");
            }
        }

        // Without confirmed availability the button stays disabled, so none of the submit checks
        // can run.
        nextButton.setEnabled(hasRoom);
	}

    /**
     * Decides whether the arrive-time guarantee is forced. A normal stay is forced when check-in
     * is the server day and check-in time is past the hold time. For example, hold "19:00" with
     * check-in at 20:15 gives 20 > 19, so forced. A dawn stay is forced when check-in plus one day
     * is the server day.
     */
    private void checkArriveTimeGUA() {
    	//resvGuaHoldTime :19:00
        String guaTime = room.guaInfo.resvGuaHoldTime;
        try {
	        // Expects "HH:mm". Hours come from characters 0–1 and minutes from 3–4. A null or
	        // malformed value throws, the catch below logs it and the flag keeps its previous
	        // value.
	        int guaHour = Integer.parseInt(guaTime.substring(0, 2));
	        int guaMinute = Integer.parseInt(guaTime.substring(3, 5));
	
	        // The clock values come from checkinDate, not the device. For a today stay that date
	        // is baseDate, so this is the server time.
	        Calendar cal = Calendar.getInstance();
	        cal.setTime(checkinDate);
	        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
	        int currentMinute = cal.get(Calendar.MINUTE);
	        
	        String baseDate2Str = dateFormat.format(baseDate);
	        
	        if (room.isDawnTime) {
	        	Date checkinDate2 = DateHelper.addDay(checkinDate, 1);
	        	String checkinDate2Str = dateFormat.format(checkinDate2);
	        	
	        	if(checkinDate2Str.equals(baseDate2Str)){
	        		nextButton.setText("立即担保");
	        		isForceArriveTimeGUA = true;
	        	}else{
	        		isForceArriveTimeGUA = false;
	        		nextButton.setText("下一步");
	        	}
	        } else {
	        	String checkinDateStr = dateFormat.format(checkinDate);
	            // A later hour, or the same hour with later minutes, passes the hold time. Exactly
	            // 19:00 against "19:00" does not.
	            if (checkinDateStr.equals(baseDate2Str) && (currentHour > guaHour || (currentHour == guaHour && currentMinute > guaMinute))) {
	                nextButton.setText("立即担保");
	                isForceArriveTimeGUA = true;
	            } else {
	            	isForceArriveTimeGUA = false;
	                nextButton.setText("下一步");
	            }
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forced when the requested rooms reach the plan's threshold. For example, threshold 2 with 2
     * rooms means 2 <= 2, so forced. With 1 room it is not.
     */
    private void checkRoomCountGUA() {
        // if real input room over room count Gua
        if (room.guaInfo.isRoomCountGua) {
            if (room.guaInfo.roomCount <= currentRoomCount) {
                isForceRoomCountGUA = true;
                nextButton.setText("立即担保");
            } else {
                isForceRoomCountGUA = false;
                nextButton.setText("确认预订");
            }
        }
    }

    /**
     * Runs updateNextButtonAndGUA first, then draws the date area. LM rooms get a fixed one-night
     * label with no chooser. Other rooms show both dates and a night count, and a "tonight" or
     * "dawn" label when the stay is exactly one night starting on the default day.
     */
    private void updateDateSection() {

        updateNextButtonAndGUA();

        if (room.isLmRoom) {
            dateArrowView.setVisibility(View.INVISIBLE);
            if (room.isDawnTime) {
                dateDescView.setText("凌晨入住");
                dateDescView2.setVisibility(View.VISIBLE);
                // Dawn LM stays are pinned to yesterday/today here too, overriding any dates set
                // before. This runs after updateNextButtonAndGUA has already used the old dates.
                checkinDate = DateHelper.addDay(baseDate, -1);
                checkoutDate = baseDate;
            } else {
                dateDescView.setText("今晚入住");
                dateDescView2.setVisibility(View.GONE);
            }
            dateDescParent.setVisibility(View.VISIBLE);
            dateChooseParent.setVisibility(View.GONE);

            dayCountView.setText("1晚");
        } else {
            dateArrowView.setVisibility(View.VISIBLE);
            checkinDateBox.updateDate(checkinDate);
            checkoutDateBox.updateDate(checkoutDate);

            // Both dates are copied and truncated to midnight so the time of day does not affect
            // the night count.
            Date checkout = (Date) checkoutDate.clone();
            checkout.setHours(0);
            checkout.setMinutes(0);
            checkout.setSeconds(0);

            Date checkin = (Date) checkinDate.clone();
            checkin.setHours(0);
            checkin.setMinutes(0);
            checkin.setSeconds(0);

            // Whole days between the midnights. For example, check-in at 20:00 on day D and
            // check-out at 12:00 on day D+1 give one 86,400,000 ms gap, so 1 night.
            int days = (int)((checkout.getTime() - checkin.getTime()) / (1000 * 60 * 60 * 24));

            // The "dawn" label replaces the date boxes only for a one-night stay starting the day
            // before the server day. Any other choice shows the full date boxes.
            if (room.isDawnTime) {
                if (dateFormat.format(checkinDate).equals(dateFormat.format(DateHelper.addDay(baseDate, -1))) && days == 1) {
                    dateDescView.setText("凌晨入住");
                    dateDescParent.setVisibility(View.VISIBLE);
                    dateDescView2.setVisibility(View.VISIBLE);
                    dateChooseParent.setVisibility(View.GONE);
                } else {
                    dateDescParent.setVisibility(View.GONE);
                    dateChooseParent.setVisibility(View.VISIBLE);
                }
            } else {
                // Same idea for normal rooms: one night starting on the server day shows "tonight"
                // in place of the date boxes.
                if (days == 1 && dateFormat.format(checkinDate).equals(dateFormat.format(baseDate))) {
                    dateChooseParent.setVisibility(View.GONE);
                    dateDescView.setText("今晚入住");
                    dateDescParent.setVisibility(View.VISIBLE);
                    dateDescView2.setVisibility(View.GONE);
                } else {
                    dateDescParent.setVisibility(View.GONE);
                    dateChooseParent.setVisibility(View.VISIBLE);
                }
            }

            dayCountView.setText(days + "晚");
        }
	}

    private void updateRoomCount() {
    }

    /**
     * Coupon-code entry dialog, built once and reused. Done runs AddCouponTask with the typed code
     * and does nothing when the field is empty.
     */
    private Dialog couponDialog;
    public void showAddCouponDialog() {
        if (couponDialog == null) {
            couponDialog = new Dialog(this, R.style.GoodDialog);

            couponDialog.setContentView(R.layout.dialog_add_coupon);
            Button cancelButton = (Button) couponDialog.findViewById(R.id.cancel);
            final EditText couponEdit = (EditText) couponDialog.findViewById(R.id.coupon_edit);

            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    couponEdit.setText("");
                    couponDialog.cancel();
                }
            });
            Button doneButton = (Button) couponDialog.findViewById(R.id.done);

            doneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

    				// 验证
    				if (couponEdit.getText().toString().length() == 0) {
    				} else {
                    	trackEvent("SendingOrderPage_AddTicket", 1);
    					AsyncTaskExecutor.executeAsyncTask(new AddCouponTask(), new String[]{couponEdit.getText().toString()});
    				}
                }
            });
        }

        couponDialog.show();
    }

    /**
     * Sends a typed coupon code for validation against this order. On success the coupon becomes
     * selectedCoupon and the coupon list is refreshed.
     */
    class AddCouponTask extends AsyncTask<String, String[], Integer> {

        @Override
        protected Integer doInBackground(String... packageCodes) {
            try {
                // Build URL
                UrlBuilder builder = new UrlBuilder(APIConstant.SAVE_AND_CHECK_COUPON_URL);
                builder = AppUtil.getUrlBuilder(builder);
                // Set query item to filter
                HashMap<String, String> queries = new HashMap<String, String>();
                // The signKey parameter is an MD5 over this query map, so every value that is sent
                // must be in the map before getMd5 runs.
                queries.put("userId", User.currentUser().mobile);
                queries.put("packageCode",packageCodes[0]);
                queries.put("clientCodeParam", "GARMEVEX");
                queries.put("useCodeParam", HotelBookingActivity.app.useCode);

                // The amount sent already has any selected coupon deducted, unlike the coupon list
                // query, which sends getRealPrice.
                queries.put("ordamt", "" + getTotalPrice());
                queries.put("cityId", (String) app.session.get("city_id"));
                queries.put("hotelId", hotelInfo.hotelId);
                queries.put("priceCode", room.priceCode);
            	
                builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance()
                        .getMd5(queries)));

                // network request
                String urlString = builder.buildUrl();
                final HttpJsonPost client = new HttpJsonPost();
                StringEntity entity = client.objToEntity(queries);

                // The listener stores the parsed reply in a field. The null check right after
                // treats a still-missing reply as an IO failure.
                client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {

                    @Override
                    public void onResponseReceived(InputStream response) {
                        try {
                            addCouponResponse = client.parseAs(AddCouponResponse2.class, response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (addCouponResponse == null) {
                    throw new IOException();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return Constant.RESULT_IOERROR; // return error code
            }

            return Constant.RESULT_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Code 200 with no result means the code is valid but cannot apply to this order. Any
            // other code shows the server's message.
            if (result == Constant.RESULT_SUCCESS && addCouponResponse != null) {
                if (addCouponResponse.code == 200) {
                	if(addCouponResponse.result == null){

                		String mess = getResources().getString(R.string.coupon_cant_use_in_this_order);
                		new GarmeVexToast(HotelBookingActivity.this).showToast(mess);
                	}else{
	                    selectedCoupon = addCouponResponse.result;
	
	                    updateCouponSection();
	                    if (couponDialog != null) {
	                        couponDialog.cancel();
	                    }
                	
	                
	                    String mess = getResources().getString(R.string.add_coupon_success);
	                    new GarmeVexToast(HotelBookingActivity.this).showToast(mess);
	                    // 刷新 coupon list
	                	AsyncTaskExecutor.executeAsyncTask(new GetAvailableCouponTask(), new String[0]);
                	}
                } else {
                    new GarmeVexToast(HotelBookingActivity.this).showToast(addCouponResponse.message);
                }

                // Each reply also refreshes the shared server time that later date calculations
                // read.
                app.session.put("server_date", addCouponResponse.foot.operationTime);
            }
        }

    }

    /**
     * Returns early when nothing has focus or the focused view has no window token.
     */
    void hideKeyboard() {
    	if(this.getCurrentFocus() == null){
    		return;
    	}if(this.getCurrentFocus().getWindowToken() == null){
    		return;
    	}
    	
        InputMethodManager manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * Fetches the coupons usable for this hotel, price code and amount, stores them in the shared
     * coupons list and refreshes the dialog's adapter if it exists.
     */
    class GetAvailableCouponTask extends AsyncTask<String, String[], Integer> {
        @Override
        protected Integer doInBackground(String... strings) {
            isRequestingCoupons = true;
            try {
                // Build URL
                UrlBuilder builder = new UrlBuilder(APIConstant.TICKET_AVAILABLE_LIST);
                builder = AppUtil.getUrlBuilder(builder);
                // Set query item to filter
                HashMap<String, String> queries = new HashMap<String, String>();
                // Sends the undiscounted amount so that eligibility does not depend on a coupon
                // already chosen.
                queries.put("ordamt", "" + getRealPrice());
                queries.put("cityId", hotelInfo.cityId);
                String mobile = User.currentUser().getMobile();
                // The user ID is added only for logged-in users. Guests send the query without it.
                if (User.currentUser().isLoggedIn()) {
                    queries.put("userId", mobile);
                }
                queries.put("priceCode", room.priceCode);
                queries.put("hotelId", hotelInfo.hotelId);
                queries.put("clientCodeParam", "GARMEVEX");
                queries.put("useStatus", "1");
                queries.put("useCodeParam", app.useCode);

                builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance()
                        .getMd5(queries)));

                // network request
                String urlString = builder.buildUrl();
                final HttpJsonPost client = new HttpJsonPost();
                StringEntity entity = client.objToEntity(queries);
                client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(InputStream response) {
                        try {
                            couponResponse = client.parseAs(CouponResponse.class, response);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (couponResponse == null) {
                    throw new IOException();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return Constant.RESULT_IOERROR; // return error code
            }

            return Constant.RESULT_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // On success with code 200 the list and the server time are updated. On any failure
            // the previous coupons list is kept as it was.
            if (result == Constant.RESULT_SUCCESS) {
                if (couponResponse.code == 200) {
    				coupons = couponResponse.result;
    				
                    if (couponsAdapter != null) {
                        couponsAdapter.notifyDataSetChanged();
                    }
    				app.session.put("server_date", couponResponse.foot.operationTime);
    		}

            }
            isRequestingCoupons = false;
        }
    }

    /**
     * Lists the fetched coupons plus one trailing "don't use" row, which matches the positions
     * handled by the dialog's click listener.
     */
    class CouponsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Always at least one row. For example, no list gives 1 and three coupons give 4.
            return (coupons != null ? coupons.size() + 1 : 1); //for close one
        }

        @Override
        public Object getItem(int i) {
            return i < coupons.size() ? coupons.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycles rows through the ViewHolder stored as the view tag. A recycled row is fully
         * rewritten by either the coupon branch or the "don't use" branch.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = getLayoutInflater().inflate(R.layout.cell_coupon2, viewGroup, false);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.bind(view);
            }

            // A missing list counts as zero coupons, so row 0 becomes the "don't use" row.
            int count = coupons != null ? coupons.size() : 0;

            if (i < count) {
                CouponResult coupon = (CouponResult) getItem(i);
                holder.update(coupon);
                holder.couponAmountView.setTextColor(getResources().getColor(R.color.app_blue));
            } else if (i == count) {
                holder.couponAmountView.setText("不使用");
                holder.couponAmountView.setTextColor(getResources().getColor(R.color.title_color));
                holder.descView.setText("");
            }
            return view;
        }
    }

    /**
     * Caches the amount and description views of one coupon row. update clears both texts when
     * given null.
     */
    class ViewHolder {
        public TextView couponAmountView;
        public TextView descView;

        public ViewHolder() {
        }

        public void bind(View view) {
            couponAmountView = (TextView) view.findViewById(R.id.amount);
            descView = (TextView) view.findViewById(R.id.desc);
        }

        public void update(CouponResult coupon) {
            if (coupon != null) {
                couponAmountView.setText("¥" + coupon.ticketAmt);
                descView.setText("(" + coupon.getEndDate() + ")到期");
            } else {
                couponAmountView.setText("");
                descView.setText("");
            }
        }
    }

    class RoomCountCell {
        public TextView roomCountView;
    }

    /**
     * Shows a progress dialog, posts orderRQ signed with an MD5 signKey, and on code 200 hands
     * over to orderSuccess. Other codes show the server's message.
     */
    class CreateOrderTask extends AsyncTask<String, String[], Integer> {

        @Override
        protected void onPreExecute() {
            progressDialog = showProgress(HotelBookingActivity.this, "正在创建订单", "请稍候...", false, true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Build URL
                UrlBuilder builder = new UrlBuilder(APIConstant.CREATE_ORDER_URL);
                builder.parameter("isTest", getResources().getBoolean(R.bool.test));
                builder = AppUtil.getUrlBuilder(builder);

                // The signature covers the whole request object, so orderRQ must not change
                // between building it and sending it.
                builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance()
                        .getMd5(orderRQ)));

                // network request
                String url = builder.buildUrl();
                final HttpJsonPost client = new HttpJsonPost();
                StringEntity entity = client.objToEntity(orderRQ);
                client.makeHTTPRequest(url, null, entity, new CommHttpClient.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(InputStream response) {
                        try {
                            orderResponse = client.parseAs(OrderResponse.class, response);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (orderResponse == null) {
                    throw new IOException();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return Constant.RESULT_IOERROR; // return error code
            }

            return Constant.RESULT_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	
            super.onPostExecute(result);

            closeProgressDialog();

            // The progress dialog is closed on every outcome. An IO error only closes it and shows
            // nothing else.
            if(result == Constant.RESULT_SUCCESS){
	            if(orderResponse.code == 200 ){
	            	orderSuccess();
	            }else {
					new GarmeVexToast(HotelBookingActivity.this).showToast(orderResponse.message);
	            }
            }

        }

    }

    private BDLocation mLocation;
    /**
     * Runs after a successful order. It records the distance to the hotel, stores the server time,
     * remembers the guest's name and phone, saves guest orders locally and opens the matching
     * result screen. Then it finishes this activity and broadcasts user, order and coupon refresh
     * events.
     */
    private void orderSuccess() {

        mLocation = (BDLocation)app.session.get("gps_cur_location");
        if(mLocation != null){
        	float result = AppUtil.distanceBetween(
        			Double.parseDouble(hotelInfo.hotelLatitude),
        			Double.parseDouble(hotelInfo.hotelLongitude),
        			mLocation.getLatitude(), mLocation.getLongitude());
	        	
	    	// Distance format: 1500 m becomes "1.5 km", 150,000 m becomes "150 km", and 800 m
	    	// becomes "800 m".
	    	if(result >= 1000){
	    		float kmDistance = result/1000;
	    		if(kmDistance < 100){
	        		trackCustomVariable(VAR_CUSTOMER_DISTANCE_INDEX, "距我"+ String.format("%.1f km", kmDistance));
	    		}else{
	        		trackCustomVariable(VAR_CUSTOMER_DISTANCE_INDEX, "距我"+ String.format("%.0f km", kmDistance));
	    		}
	    	}else{
	    		trackCustomVariable(VAR_CUSTOMER_DISTANCE_INDEX, "距我"+ String.format("%.0f m", result));
	    	}    		
        }else{//距我未知
        	trackCustomVariable(VAR_CUSTOMER_DISTANCE_INDEX, "距离未知");
        }

        app.session.put("server_date", orderResponse.foot.operationTime);

    	User.currentUser().setLastCheckInName(nameView.getText().toString());
    	User.currentUser().setLastCheckInPhone(mobileView.getText().toString());
    	// Users without a mobile keep their orders only on the device through saveOrders.
    	if(TextUtils.isEmpty(User.currentUser().getMobile())){
    		// 非会员把订单保存到本地
    		saveOrders();
    	}

        // "LMBAR" orders go straight to the order detail screen by confirmation number. Other
        // orders get the success screen with the order result.
        if (room.priceCode.equals("LMBAR")) {
            Intent i = new Intent(HotelBookingActivity.this, OrderDetailActivity.class);
            i.putExtra("orderId", orderResponse.result.cnfnum);
            if (orderRQ.ticketUsercode != null) {
                i.putExtra("usingCoupon", true);
            }
            startActivity(i);
            finish();
        } else {
            Intent i = new Intent(HotelBookingActivity.this, OrderSuccessActivity.class);
            i.putExtra("orderId", orderResponse.result.cnfnum);
            OrderResult result = orderResponse.result;
            // The status shown on the success screen follows the same "A" fallback used in
            // createOrderRQ.
            if (!TextUtils.isEmpty(room.guaInfo.resvStatus)) {
                result.resvStatus = room.guaInfo.resvStatus;
            } else {
                result.resvStatus = "A";
            }
            // Marked as guaranteed when the plan forces it, or when an arrive-time or room-count
            // rule applied and was triggered at the last button update.
            if (room.guaInfo.isForceGua || (room.guaInfo.isArriveTimeGua && isForceArriveTimeGUA) || (room.guaInfo.isRoomCountGua && isForceRoomCountGUA)) {
                result.isGua = true;
                trackEvent("SendingOrderPage_ShowWaranty", 1);
            } else {
                trackEvent("SendingOrderPage_SubmitOrder", 1);
            }
            i.putExtra("orderResult", result);
            if (orderRQ.ticketUsercode != null) {
                i.putExtra("usingCoupon", true);
            }
            startActivity(i);
            finish();
        }
        // Posted after finish() has been requested, while the bus registration is still active
        // until onDestroy.
        eventBus.post(new GetUserInfoEvent());
        eventBus.post(new RefreshOrderListEvent());
        eventBus.post(new RefreshCouponListEvent());
    }

    /**
     * Offered when the re-queried room is unavailable. One choice reopens the date chooser and the
     * other returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void showNoRoomDialog() {
        LightDialog lightDialog = LightDialog.create(this, R.string.app_name, "果真要删除消息?");
        lightDialog.setTitle("抱歉啦～");
        lightDialog.setMessage("该段时间房间都满啦");

        lightDialog.setPositiveButton("更改时间", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                chooseDate();
                dialog.cancel();
            }
        });

        lightDialog.setNegativeButton("重选酒店", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(HotelBookingActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        lightDialog.show();
    }

    /**
     * Stores the order under the date part of the server time. For example, "2000-01-01 12:00:00"
     * is stored as its first 10 characters. A value of 10 characters or fewer falls back to the
     * device date.
     */
    void saveOrders() {
        GuestOrdersTable ordersTable = new GuestOrdersTable(this);
        String today = (String) GarmeVexApp.getInstance().session.get("server_date");
        if (today.length() > 10) {
            today = today.substring(0, 10);
        } else {
            today = DateHelper.format(new Date(), "yyyy-MM-dd");
        }
        ordersTable.insertOrder(orderResponse.result, today);
        ordersTable.close();
    }

    /**
     * Re-reads the hotel for the current dates, replaces the room plan with the one that has the
     * same room code, sets hasRoom from its status and then recomputes dates and every section.
     */
    class HotelDetailTask extends AsyncTask<String, String[], Integer> {

        @Override
        protected void onPreExecute() {
            progressDialog = showProgress(HotelBookingActivity.this, "正在查询", "请稍候...", false, true);
        }

        @Override
        protected Integer doInBackground(String... dummy) {
            try {
                // Build URL
                UrlBuilder builder = new UrlBuilder(APIConstant.GET_HOTEL_DETAIL_URL);

                builder = AppUtil.getUrlBuilder(builder);
                builder.parameter("imgSize", "400");
                builder.parameter("inDate", DateHelper.formatDate(checkinDate));
                builder.parameter("outDate", DateHelper.formatDate(checkoutDate));
                builder.parameter("hotelId", hotelInfo.hotelId);
                builder.parameter("isToday", getResources().getBoolean(R.bool.isToday));
                builder.parameter("isTest", getResources().getBoolean(R.bool.test));
                // Dawn plans are excluded from this query.
                builder.parameter("allowDawn", false);

                // network request
                String urlString = builder.buildUrl();
                final HttpJsonClient client = new HttpJsonClient();
                client.makeHTTPRequest(urlString, null, new CommHttpClient.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(InputStream response) {
                        try{
                        	hotelDetailResponse = client.parseAs(HotelDetailResponse.class, response);
                        }catch(IOException e){
                        	e.printStackTrace();
                        }catch(Exception e){
                        	e.printStackTrace();
                        }
                    }
                });

                // A missing parsed reply becomes an IO error, so onPostExecute only closes the
                // progress dialog.
                if(hotelDetailResponse == null){
                	throw new IOException();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return Constant.RESULT_IOERROR; // return error code
            }

            return Constant.RESULT_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            closeProgressDialog();
            if(result == Constant.RESULT_SUCCESS){
                if(hotelDetailResponse.code == 200 ){
                	boolean roomStatus = false;
                    // find this room
                	List<RoomPlan> rooms = hotelDetailResponse.result.roomPlans;
                	// If no plan has the same room code, the old plan stays and the room is
                	// reported as unavailable.
                	for(RoomPlan r : rooms){
                		if(r.roomCode.equals(room.roomCode)){
                			roomStatus = r.status;
                			room = r;
                			break;
                		}
                	}
                    // This is the only source of hasRoom from the server. A false value disables
                    // the next button and shows the no-room dialog.
                    hasRoom = roomStatus;
                    if (hasRoom) {
                        if(!dontShowHasRoomTip){
                        	new GarmeVexToast(HotelBookingActivity.this).showToast("有房哦");
                        }
                    } else {
                        showNoRoomDialog();
                    }
                    dontShowHasRoomTip = true;

                    // The fresh server time is stored before updateDates runs, so the default
                    // dates below are recomputed from it.
                    app.session.put("server_date", hotelDetailResponse.foot.operationTime);

                    // Recomputing the dates also discards any date chooser result, so the stay
                    // falls back to server-based defaults and the saved preferences.
                    updateDates();
                    updateDateSection();
                    updateRoomCount();
                    updateCouponSection();
                    updateNextButtonAndGUA();
                }
            }
        }
    }

}
