/*
 * Lets the user edit a hotel search filter covering price, distance, star level, trade area and
 * brand, and hands the edited HotelFilter back to the calling screen. onCreate inflates the
 * layout, injects views and extras, and wires every listener in initViews. initData then restores
 * the screen from an incoming filter, or takes HotelFilter.getInstance() when none was passed.
 * Each control writes straight into the shared hotelFilter field and mirrors its choice in
 * colours, backgrounds and boolean flags that the handlers read to toggle. The two inner dialogs
 * write their pick into the same filter; the confirm button returns it and logs events.
 */
package com.garmevex.tonight.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.SAFUtil;

import com.garmevex.tonight.R;
import com.garmevex.tonight.adapter.HotelBrandAdapter;
import com.garmevex.tonight.adapter.TradeAreaAdapter;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.domain.HotelBrandData;
import com.garmevex.tonight.domain.HotelFilter;
import com.garmevex.tonight.domain.TradeAreaData;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.ui.RangeSeekBar;

import java.util.List;

public class HotelListFilterActivity extends BaseActivity {
	
	public static final String HOTEL_FILTER = "hotel_filter";
	public static final String TRADE_AREA = "trade_area";
	public static final String HOTEL_BRAND = "hotel_brand";

	/**
	 * Views below are filled by Injector.injectInto from these ids and stay null until onCreate
	 * has run it.
	 */
	@InjectView(id = R.id.title)
	private TextView titleView;
	
	/**
	 * There are five price labels, one for each seek bar stop: price1 for 0, price2 for 25, price3
	 * for 50, price4 for 75 and price5 for 100. updatePriceColor highlights the two labels under
	 * the thumbs.
	 */
	@InjectView(id = R.id.price1)
	private TextView price1;
	@InjectView(id = R.id.price2)
	private TextView price2;
	@InjectView(id = R.id.price3)
	private TextView price3;
	@InjectView(id = R.id.price4)
	private TextView price4;
	@InjectView(id = R.id.price5)
	private TextView price5;
	/**
	 * Built in code over 0..100 rather than injected, then added to filter_layout in initViews.
	 * initData and the click handlers read it, so initViews must run before them.
	 */
	private RangeSeekBar<Integer> seekBar;
	/**
	 * Thumb positions after the last settled change. The listener compares against originMin to
	 * tell whether the min thumb moved this time. They start at 0 and 100 to match the new seek
	 * bar.
	 */
	private int originMin = 0;
	private int originMax = 100;
	/**
	 * True when the current change moved the min thumb. It decides which thumb yields when both
	 * land on one stop.
	 */
	private boolean minMoveFlag = false;
	/**
	 * The four distance buttons and their labels. A selected button gets a pressed drawable and an
	 * orange label; the others get a transparent background and the title colour.
	 */
	@InjectView(id = R.id.five_hundred_m)
	private RelativeLayout fivehundredmLayout;
	@InjectView(id = R.id.one_km)
	private RelativeLayout onekmLayout;
	@InjectView(id = R.id.two_km)
	private RelativeLayout twokmLayout;
	@InjectView(id = R.id.five_km)
	private RelativeLayout fivekmLayout;
	@InjectView(id = R.id.five_hundred_m_text)
	private TextView fivehundredmText;
	@InjectView(id = R.id.one_km_text)
	private TextView onekmText;
	@InjectView(id = R.id.two_km_text)
	private TextView twokmText;
	@InjectView(id = R.id.five_km_text)
	private TextView fivekmText;

	/**
	 * The four star level buttons, styled the same way as the distance buttons.
	 */
	@InjectView(id = R.id.economy)
	private RelativeLayout economyLayout;
	@InjectView(id = R.id.three_star)
	private RelativeLayout threeStarLayout;
	@InjectView(id = R.id.four_star)
	private RelativeLayout fourStarLayout;
	@InjectView(id = R.id.five_star)
	private RelativeLayout fiveStarLayout;
	@InjectView(id = R.id.economy_text)
	private TextView economyText;
	@InjectView(id = R.id.three_star_text)
	private TextView threeStarText;
	@InjectView(id = R.id.four_star_text)
	private TextView fourStarText;
	@InjectView(id = R.id.five_star_text)
	private TextView fiveStarText;
	/**
	 * Open the trade area and brand dialogs. Their text and colour show the current pick.
	 */
	@InjectView(id = R.id.trade_area)
	private TextView tradeArea;
	@InjectView(id = R.id.hotel_brand)
	private TextView hotelBrand;
	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;
	/**
	 * A TextView that acts as the confirm button.
	 */
	@InjectView(id = R.id.confirm_btn)
	private TextView confirmBtn;
	
	/**
	 * A new dialog is built on every click of the matching text view, so each opening gets a fresh
	 * list adapter.
	 */
	private TradeAreaDialog tradeAreaDialog;
	private HotelBrandDialog hotelBrandDialog;
	
	/**
	 * These lists fill the two dialogs. updateTradeArea and updateHotelBrand also loop over them
	 * whenever the incoming filter names a trade area or brand.
	 */
	@InjectExtra(key = "trade_area")
	private List<TradeAreaData.TradeAreaItem> tradeAreaResults;
	@InjectExtra(key = "hotel_brand")
	private List<HotelBrandData.HotelBrandItem> hotelBrandResults;
    /**
     * The filter being edited. It is null when the caller passes none, in which case initData
     * replaces it. All listeners read this field when an event fires, so they see whatever
     * instance initData settles on.
     */
    @InjectExtra(key = "hotel_filter")
    private HotelFilter hotelFilter;
    
    /**
     * Mirror which distance button is selected. At most one is true, because every distance
     * handler clears the other three. A click on the selected button clears it instead.
     */
    private boolean fivehundredmFlag;
    private boolean onekmFlag;
    private boolean twokmFlag;
    private boolean fivekmFlag;
    
    /**
     * Same scheme for the star level buttons, kept in step with hotelFilter.starCode.
     */
    private boolean economyFlag;
    private boolean threeStarFlag;
    private boolean fourStarFlag;
    private boolean fiveStarFlag;


	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_filter);
        // Injection must follow setContentView so the annotated ids can be found. It must also
        // precede initViews, which dereferences the injected views.
        Injector.injectInto(this);
        initViews();
        // Runs after initViews because it moves the seek bar that initViews creates.
        initData();
    }
	
	private void initViews() {
		// Screen title, set in code.
		titleView.setText("筛选");
		// The seek bar starts at 0..100, so the labels at both ends start highlighted.
		price1.setTextColor(getResources().getColor(R.color.price_selected_color));
		price5.setTextColor(getResources().getColor(R.color.price_selected_color));
		// Setup the new range seek bar
        seekBar = new RangeSeekBar<Integer>(0, 100, this);
        // Snaps each thumb to the nearest of five stops and writes the matching price into
        // hotelFilter.priceRange. It then separates thumbs that landed on one stop, recolours the
        // labels and records the settled positions for the next change.
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // handle changed range values
                if (originMin != minValue) {
            		minMoveFlag = true;
            	} else {
            		minMoveFlag = false;
            	}
                
                // min
                if (minValue >= 0 && minValue <= 12.5) {
                	seekBar.setSelectedMinValue(0);
                	hotelFilter.priceRange.from = 0;
				} else if (minValue > 12.5 && minValue <= 25) {
					seekBar.setSelectedMinValue(25);
					hotelFilter.priceRange.from = 200;
				} else if (minValue > 25 && minValue <= 37.5) {
					seekBar.setSelectedMinValue(25);
					hotelFilter.priceRange.from = 200;
				} else if (minValue > 37.5 && minValue <= 50) {
					seekBar.setSelectedMinValue(50);
					hotelFilter.priceRange.from = 300;
				} else if (minValue > 50 && minValue <= 62.5) {
					seekBar.setSelectedMinValue(50);
					hotelFilter.priceRange.from = 300;
				} else if (minValue > 62.5 && minValue <= 75) {
					seekBar.setSelectedMinValue(75);
					hotelFilter.priceRange.from = 500;
				} else if (minValue > 75 && minValue <= 87.5) {
					seekBar.setSelectedMinValue(75);
					hotelFilter.priceRange.from = 500;
				} else if (minValue > 87.5 && minValue <= 100) {
					seekBar.setSelectedMinValue(100);
					hotelFilter.priceRange.from = 100000;
				}
                
                // max
                if (maxValue > 0 && maxValue <= 12.5) {
                	seekBar.setSelectedMaxValue(0);
                	hotelFilter.priceRange.to = 0;
				} else if (maxValue > 12.5 && maxValue <= 25) {
					seekBar.setSelectedMaxValue(25);
					hotelFilter.priceRange.to = 200;
				} else if (maxValue > 25 && maxValue <= 37.5) {
					seekBar.setSelectedMaxValue(25);
					hotelFilter.priceRange.to = 200;
				} else if (maxValue > 37.5 && maxValue <= 50) {
					seekBar.setSelectedMaxValue(50);
					hotelFilter.priceRange.to = 300;
				} else if (maxValue > 50 && maxValue <= 62.5) {
					seekBar.setSelectedMaxValue(50);
					hotelFilter.priceRange.to = 300;
				} else if (maxValue > 62.5 && maxValue <= 75) {
					seekBar.setSelectedMaxValue(75);
					hotelFilter.priceRange.to = 500;
				} else if (maxValue > 75 && maxValue <= 87.5) {
					seekBar.setSelectedMaxValue(75);
					hotelFilter.priceRange.to = 500;
				} else if (maxValue > 87.5 && maxValue <= 100) {
					seekBar.setSelectedMaxValue(100);
					hotelFilter.priceRange.to = 100000;
				}
                
                // mix
                // The collision checks below read the snapped positions, so two thumbs released
                // apart but snapped onto one stop count as a collision.
                minValue = seekBar.getSelectedMinValue();
                maxValue = seekBar.getSelectedMaxValue();
                // Both thumbs at 0 leave no range, so the max moves up to 25, giving a price of 0
                // to 200.
                if (minValue == 0 && maxValue == 0) {
                	seekBar.setSelectedMaxValue(25);
                	hotelFilter.priceRange.to = 200;
				} else if (minValue == 25 && maxValue == 25) {
					// Both thumbs are on the same stop. If the max thumb was moved onto the min,
					// the max is pushed up one stop; if the min thumb was moved onto the max, the
					// min is pulled back one stop. For example, dragging the min onto 50 while the
					// max sits at 50 gives 25..50, a price of 200 to 300.
					if (!minMoveFlag) {
						seekBar.setSelectedMinValue(25);
						hotelFilter.priceRange.from = 200;
						seekBar.setSelectedMaxValue(50);
						hotelFilter.priceRange.to = 300;
					} else {
						seekBar.setSelectedMinValue(0);
						hotelFilter.priceRange.from = 0;
						seekBar.setSelectedMaxValue(25);
						hotelFilter.priceRange.to = 200;
					}
				} else if (minValue == 50 && maxValue == 50) {
					if (!minMoveFlag) {
						seekBar.setSelectedMinValue(50);
						hotelFilter.priceRange.from = 300;
						seekBar.setSelectedMaxValue(75);
						hotelFilter.priceRange.to = 500;
					} else {
						seekBar.setSelectedMinValue(25);
						hotelFilter.priceRange.from = 200;
						seekBar.setSelectedMaxValue(50);
						hotelFilter.priceRange.to = 300;
					}
				} else if (minValue == 75 && maxValue == 75) {
					if (!minMoveFlag) {
						seekBar.setSelectedMinValue(75);
						hotelFilter.priceRange.from = 500;
						seekBar.setSelectedMaxValue(100);
						hotelFilter.priceRange.to = 100000;
					} else {
						seekBar.setSelectedMinValue(50);
						hotelFilter.priceRange.from = 300;
						seekBar.setSelectedMaxValue(75);
						hotelFilter.priceRange.to = 500;
					}
				} else if (minValue == 100 && maxValue == 100) {
					if (minMoveFlag) {
						seekBar.setSelectedMinValue(75);
						hotelFilter.priceRange.from = 500;
					}
				}
               
                // The colours follow the final, separated positions rather than the raw drag
                // values.
                updatePriceColor();
                
                // Saved after all adjustments, so the next change compares against where the
                // thumbs now sit.
                originMin = seekBar.getSelectedMinValue();
                originMax = seekBar.getSelectedMaxValue();
            }
        });
        
        // Add to layout
        ViewGroup layout = (ViewGroup) findViewById(R.id.filter_layout);
        // The seek bar is appended to filter_layout, after any children the layout file declares.
        layout.addView(seekBar);
        
        // Selects 0 to 0.5 as the distance range, or clears the distance when this button is
        // already selected. Both checks must pass first; otherwise the click changes nothing, and
        // the failing check shows its own toast. The left, centre and right pressed drawables mark
        // the end and middle buttons.
        fivehundredmLayout.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		// Having a trade area chosen lets both checks pass whatever the location state is.
        		if (checkSuccLocation() && checkEnable()) {
        			if (!fivehundredmFlag) {
                		// Range bounds are stored as strings; updateDistanceState and the confirm
                		// button compare these exact texts.
                		hotelFilter.location.range.from = "0";
        				hotelFilter.location.range.to = "0.5";
                		fivehundredmLayout.setBackgroundResource(R.drawable.filter_form_left_pressed);
        				onekmLayout.setBackgroundResource(android.R.color.transparent);
        				twokmLayout.setBackgroundResource(android.R.color.transparent);
        				fivekmLayout.setBackgroundResource(android.R.color.transparent);
        				
        				fivehundredmText.setTextColor(getResources().getColor(R.color.app_orange));
        				onekmText.setTextColor(getResources().getColor(R.color.title_color));
        				twokmText.setTextColor(getResources().getColor(R.color.title_color));
        				fivekmText.setTextColor(getResources().getColor(R.color.title_color));
                	} else {
                		// location.clear() drops the range. Only this layout needs its background
                		// reset, because selecting any distance already cleared the other three.
                		hotelFilter.location.clear();
                		fivehundredmLayout.setBackgroundResource(android.R.color.transparent);
                		fivehundredmText.setTextColor(getResources().getColor(R.color.title_color));
                		onekmText.setTextColor(getResources().getColor(R.color.title_color));
                		twokmText.setTextColor(getResources().getColor(R.color.title_color));
                		fivekmText.setTextColor(getResources().getColor(R.color.title_color));
        			}
                	// Toggled after the branch, so a second click on the same button takes the
                	// clearing path.
                	fivehundredmFlag = !fivehundredmFlag;
                	onekmFlag = false;
                	twokmFlag = false;
                	fivekmFlag = false;
        		}
        	}
        });
        
        // Same toggle as the 500 m button, with range 0 to 1 and the centre pressed drawable.
        onekmLayout.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		if (checkSuccLocation() && checkEnable()) {
        			if (!onekmFlag) {
                		hotelFilter.location.range.from = "0";
        				hotelFilter.location.range.to = "1";
        				fivehundredmLayout.setBackgroundResource(android.R.color.transparent);
                		onekmLayout.setBackgroundResource(R.drawable.filter_form_center_pressed);
        				twokmLayout.setBackgroundResource(android.R.color.transparent);
        				fivekmLayout.setBackgroundResource(android.R.color.transparent);
        				
        				fivehundredmText.setTextColor(getResources().getColor(R.color.title_color));
        				onekmText.setTextColor(getResources().getColor(R.color.app_orange));
        				twokmText.setTextColor(getResources().getColor(R.color.title_color));
        				fivekmText.setTextColor(getResources().getColor(R.color.title_color));
                	} else {
                		hotelFilter.location.clear();
                		onekmLayout.setBackgroundResource(android.R.color.transparent);
                		fivehundredmText.setTextColor(getResources().getColor(R.color.title_color));
                		onekmText.setTextColor(getResources().getColor(R.color.title_color));
                		twokmText.setTextColor(getResources().getColor(R.color.title_color));
                		fivekmText.setTextColor(getResources().getColor(R.color.title_color));
        			}
                	onekmFlag = !onekmFlag;
                	fivehundredmFlag = false;
                	twokmFlag = false;
                	fivekmFlag = false;
        		}
        	}
        });
        
        // Same toggle, with range 0 to 2 and the centre pressed drawable.
        twokmLayout.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		if (checkSuccLocation() && checkEnable()) {
        			if (!twokmFlag) {
                		hotelFilter.location.range.from = "0";
        				hotelFilter.location.range.to = "2";
        				fivehundredmLayout.setBackgroundResource(android.R.color.transparent);
        				onekmLayout.setBackgroundResource(android.R.color.transparent);
                		twokmLayout.setBackgroundResource(R.drawable.filter_form_center_pressed);
        				fivekmLayout.setBackgroundResource(android.R.color.transparent);
        				
        				fivehundredmText.setTextColor(getResources().getColor(R.color.title_color));
        				onekmText.setTextColor(getResources().getColor(R.color.title_color));
        				twokmText.setTextColor(getResources().getColor(R.color.app_orange));
        				fivekmText.setTextColor(getResources().getColor(R.color.title_color));
                	} else {
                		hotelFilter.location.clear();
                		twokmLayout.setBackgroundResource(android.R.color.transparent);
                		fivehundredmText.setTextColor(getResources().getColor(R.color.title_color));
                		onekmText.setTextColor(getResources().getColor(R.color.title_color));
                		twokmText.setTextColor(getResources().getColor(R.color.title_color));
                		fivekmText.setTextColor(getResources().getColor(R.color.title_color));
        			}
        			twokmFlag = !twokmFlag;
                	fivehundredmFlag = false;
                	onekmFlag = false;
                	fivekmFlag = false;
        		}
        	}
        });
        
        // Same toggle, with range 0 to 5 and the right end drawable.
        fivekmLayout.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		if (checkSuccLocation() && checkEnable()) {
        			if (!fivekmFlag) {
                		hotelFilter.location.range.from = "0";
        				hotelFilter.location.range.to = "5";
        				fivehundredmLayout.setBackgroundResource(android.R.color.transparent);
        				onekmLayout.setBackgroundResource(android.R.color.transparent);
        				twokmLayout.setBackgroundResource(android.R.color.transparent);
        				fivekmLayout.setBackgroundResource(R.drawable.filter_form_right_pressed);
        				
        				fivehundredmText.setTextColor(getResources().getColor(R.color.title_color));
        				onekmText.setTextColor(getResources().getColor(R.color.title_color));
        				twokmText.setTextColor(getResources().getColor(R.color.title_color));
        				fivekmText.setTextColor(getResources().getColor(R.color.app_orange));
                	} else {
                		hotelFilter.location.clear();
                		fivekmLayout.setBackgroundResource(android.R.color.transparent);
                		fivehundredmText.setTextColor(getResources().getColor(R.color.title_color));
                		onekmText.setTextColor(getResources().getColor(R.color.title_color));
                		twokmText.setTextColor(getResources().getColor(R.color.title_color));
                		fivekmText.setTextColor(getResources().getColor(R.color.title_color));
        			}
        			fivekmFlag = !fivekmFlag;
                	fivehundredmFlag = false;
                	onekmFlag = false;
                	twokmFlag = false;
        		}
        	}
        });
        
        // The star level buttons work like the distance ones but need no location checks. Each
        // clears starCode before adding its code, so the list holds at most one entry. The economy
        // button stores "12".
        economyLayout.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		if (!economyFlag) {
            		hotelFilter.starCode.clear();
            		hotelFilter.starCode.add("12");
            		economyLayout.setBackgroundResource(R.drawable.filter_form_left_pressed);
            		threeStarLayout.setBackgroundResource(android.R.color.transparent);
    				fourStarLayout.setBackgroundResource(android.R.color.transparent);
    				fiveStarLayout.setBackgroundResource(android.R.color.transparent);
    				
    				economyText.setTextColor(getResources().getColor(R.color.app_orange));
    				threeStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fourStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fiveStarText.setTextColor(getResources().getColor(R.color.title_color));
            	} else {
            		hotelFilter.starCode.clear();
            		economyLayout.setBackgroundResource(android.R.color.transparent);
    				economyText.setTextColor(getResources().getColor(R.color.title_color));
    				threeStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fourStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fiveStarText.setTextColor(getResources().getColor(R.color.title_color));
        		}
            	economyFlag = !economyFlag;
            	threeStarFlag = false;
            	fourStarFlag = false;
            	fiveStarFlag = false;
        	}
        });
        
        // Stores "3", which the confirm button logs as a three star pick.
        threeStarLayout.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		if (!threeStarFlag) {
            		hotelFilter.starCode.clear();
            		hotelFilter.starCode.add("3");
            		economyLayout.setBackgroundResource(android.R.color.transparent);
            		threeStarLayout.setBackgroundResource(R.drawable.filter_form_center_pressed);
    				fourStarLayout.setBackgroundResource(android.R.color.transparent);
    				fiveStarLayout.setBackgroundResource(android.R.color.transparent);
    				
    				economyText.setTextColor(getResources().getColor(R.color.title_color));
    				threeStarText.setTextColor(getResources().getColor(R.color.app_orange));
    				fourStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fiveStarText.setTextColor(getResources().getColor(R.color.title_color));
            	} else {
            		hotelFilter.starCode.clear();
            		threeStarLayout.setBackgroundResource(android.R.color.transparent);
    				economyText.setTextColor(getResources().getColor(R.color.title_color));
    				threeStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fourStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fiveStarText.setTextColor(getResources().getColor(R.color.title_color));
        		}
            	threeStarFlag = !threeStarFlag;
            	economyFlag = false;
            	fourStarFlag = false;
            	fiveStarFlag = false;
        	}
        });
        
        // Stores "4".
        fourStarLayout.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		if (!fourStarFlag) {
            		hotelFilter.starCode.clear();
            		hotelFilter.starCode.add("4");
            		economyLayout.setBackgroundResource(android.R.color.transparent);
            		threeStarLayout.setBackgroundResource(android.R.color.transparent);
    				fourStarLayout.setBackgroundResource(R.drawable.filter_form_center_pressed);
    				fiveStarLayout.setBackgroundResource(android.R.color.transparent);
    				
    				economyText.setTextColor(getResources().getColor(R.color.title_color));
    				threeStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fourStarText.setTextColor(getResources().getColor(R.color.app_orange));
    				fiveStarText.setTextColor(getResources().getColor(R.color.title_color));
            	} else {
            		hotelFilter.starCode.clear();
            		fourStarLayout.setBackgroundResource(android.R.color.transparent);
    				economyText.setTextColor(getResources().getColor(R.color.title_color));
    				threeStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fourStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fiveStarText.setTextColor(getResources().getColor(R.color.title_color));
        		}
            	fourStarFlag = !fourStarFlag;
            	economyFlag = false;
            	threeStarFlag = false;
            	fiveStarFlag = false;
        	}
        });
        
        // Stores "5", with the right end drawable.
        fiveStarLayout.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		if (!fiveStarFlag) {
            		hotelFilter.starCode.clear();
            		hotelFilter.starCode.add("5");
            		economyLayout.setBackgroundResource(android.R.color.transparent);
            		threeStarLayout.setBackgroundResource(android.R.color.transparent);
    				fourStarLayout.setBackgroundResource(android.R.color.transparent);
    				fiveStarLayout.setBackgroundResource(R.drawable.filter_form_right_pressed);
    				
    				economyText.setTextColor(getResources().getColor(R.color.title_color));
    				threeStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fourStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fiveStarText.setTextColor(getResources().getColor(R.color.app_orange));
            	} else {
            		hotelFilter.starCode.clear();
            		fiveStarLayout.setBackgroundResource(android.R.color.transparent);
    				economyText.setTextColor(getResources().getColor(R.color.title_color));
    				threeStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fourStarText.setTextColor(getResources().getColor(R.color.title_color));
    				fiveStarText.setTextColor(getResources().getColor(R.color.title_color));
        		}
            	fiveStarFlag = !fiveStarFlag;
            	economyFlag = false;
            	threeStarFlag = false;
            	fourStarFlag = false;
        	}
        });
        
        // The dialog window opens at the top centre with the drop animation. R.style.GoodDialog is
        // passed as the dialog theme.
        tradeArea.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		tradeAreaDialog = new TradeAreaDialog(HotelListFilterActivity.this, tradeAreaResults, R.style.GoodDialog);
        		// 设置窗口在顶部，并设置出入动画
                Window dialogWindow = tradeAreaDialog.getWindow();
                dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                dialogWindow.setWindowAnimations(R.style.Animations_DropWindow);
                tradeAreaDialog.show();
        	}
        });
        
        hotelBrand.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		// Same window setup as the trade area dialog, applied to the brand list.
        		hotelBrandDialog = new HotelBrandDialog(HotelListFilterActivity.this, hotelBrandResults, R.style.GoodDialog);
        		// 设置窗口在顶部，并设置出入动画
                Window dialogWindow = hotelBrandDialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                dialogWindow.setAttributes(lp);// 先设置属性
                dialogWindow.setWindowAnimations(R.style.Animations_DropWindow);
                hotelBrandDialog.show();
        	}
        });
        
        // Returns the filter only when whetherNeedHotelFilter finds a change from the defaults.
        // Otherwise the intent carries no extra, so the caller gets no filter. Both paths set
        // result code 1 and close with the slide out animation.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent();
		    	if (whetherNeedHotelFilter()) {
		    		i.putExtra(HOTEL_FILTER, hotelFilter);
		    		
		    		// The price event name joins both bounds. For example, a 25..50 selection logs
		    		// Filter_Price200_300.
		    		trackEvent("Filter_Price" + hotelFilter.priceRange.from + "_" + hotelFilter.priceRange.to, 1); //价格筛选单独打点
		    		
		    		// starCode holds at most one code, so its first entry decides the event.
		    		if (hotelFilter.starCode.size() > 0) {
		    			if ("12".equals(hotelFilter.starCode.get(0))) {
		    				trackEvent("Filter_经济型", 1);
		    			} else if ("3".equals(hotelFilter.starCode.get(0))) {
		    				trackEvent("Filter_三星", 1);
		    			} else if ("4".equals(hotelFilter.starCode.get(0))) {
		    				trackEvent("Filter_四星", 1);
		    			} else if ("5".equals(hotelFilter.starCode.get(0))) {
		    				trackEvent("Filter_五星", 1);
		    			}
		    		}
		    		
		    		// Every distance button sets the lower bound to "0", so events are keyed on
		    		// the upper bound alone.
		    		if (hotelFilter.location != null && hotelFilter.location.range != null && !TextUtils.isEmpty(hotelFilter.location.range.to)) {
		    			if (hotelFilter.location.range.to.equals("0.5")) {
		    				trackEvent("Filter_500米", 1);
		    			} else if (hotelFilter.location.range.to.equals("1")) {
		    				trackEvent("Filter_1公里", 1);
		    			} else if (hotelFilter.location.range.to.equals("2")) {
		    				trackEvent("Filter_2公里", 1);
		    			} else if (hotelFilter.location.range.to.equals("5")) {
		    				trackEvent("Filter_5公里", 1);
		    			}
		    		}
		    		
		    		// The trade area event uses the stored tag id, while the brand event uses the
		    		// brand name.
		    		if (!TextUtils.isEmpty(hotelFilter.tradeArea)) {
	    				trackEvent("Filter_" + hotelFilter.tradeArea, 1);
	    			}
		    		
		    		if (!TextUtils.isEmpty(hotelFilter.hotelBrand)) {
		    			trackEvent("Filter_" + hotelFilter.hotelBrand, 1);
		    		}
		    	}
		    	// Result code 1 is set on this path only; onBackPressed sets none.
		    	setResult(1, i);
	            finish();
	    		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
			}
		});
        
        // Resets the filter and every control to the unfiltered look. The seek bar goes to 0..100
        // with the end labels highlighted, no distance or star is selected, and the trade area and
        // brand labels return to their default texts.
        menuBtn.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		trackEvent("Filter_ClearButton", 1);
        		// hotelFilter.clear() resets the data; the lines below bring the views into line
        		// with it.
        		hotelFilter.clear();
        		
        		seekBar.setSelectedMinValue(0);
            	seekBar.setSelectedMaxValue(100);
            	// Same look that updatePriceColor gives for 0..100, set here by hand.
            	price1.setTextColor(getResources().getColor(R.color.price_selected_color));
            	price2.setTextColor(getResources().getColor(R.color.title_color));
            	price3.setTextColor(getResources().getColor(R.color.title_color));
            	price4.setTextColor(getResources().getColor(R.color.title_color));
            	price5.setTextColor(getResources().getColor(R.color.price_selected_color));
            	
            	fivehundredmLayout.setBackgroundResource(android.R.color.transparent);
				onekmLayout.setBackgroundResource(android.R.color.transparent);
				twokmLayout.setBackgroundResource(android.R.color.transparent);
				fivekmLayout.setBackgroundResource(android.R.color.transparent);
				fivehundredmText.setTextColor(getResources().getColor(R.color.title_color));
        		onekmText.setTextColor(getResources().getColor(R.color.title_color));
        		twokmText.setTextColor(getResources().getColor(R.color.title_color));
        		fivekmText.setTextColor(getResources().getColor(R.color.title_color));
        		
        		economyLayout.setBackgroundResource(android.R.color.transparent);
        		threeStarLayout.setBackgroundResource(android.R.color.transparent);
				fourStarLayout.setBackgroundResource(android.R.color.transparent);
				fiveStarLayout.setBackgroundResource(android.R.color.transparent);
				economyText.setTextColor(getResources().getColor(R.color.title_color));
				threeStarText.setTextColor(getResources().getColor(R.color.title_color));
				fourStarText.setTextColor(getResources().getColor(R.color.title_color));
				fiveStarText.setTextColor(getResources().getColor(R.color.title_color));
				
				// Flags are cleared so that the next click on any button selects rather than
				// clears.
				fivehundredmFlag = false;
				onekmFlag = false;
				twokmFlag = false;
				fivekmFlag = false;
				
				economyFlag = false;
			    threeStarFlag = false;
			    fourStarFlag = false;
			    fiveStarFlag = false;
				
				// Trade area and brand revert to their default label, background and colour.
				tradeArea.setText("商圈");
				tradeArea.setBackgroundResource(R.drawable.filter_form_bg);
				tradeArea.setTextColor(getResources().getColor(R.color.title_color));
				
				hotelBrand.setText("品牌");
				hotelBrand.setBackgroundResource(R.drawable.filter_form_bg);
				hotelBrand.setTextColor(getResources().getColor(R.color.title_color));
        	}
        });
		
	}
	
	/**
	 * With no incoming filter, the screen keeps its initial look and the filter comes from
	 * HotelFilter.getInstance(). Otherwise every control is set to match the given filter.
	 */
	private void initData() {
		if (hotelFilter == null) {
			// The listeners set up in initViews use this instance from here on.
			hotelFilter = HotelFilter.getInstance();
		} else {
			// 初始化价格位置
			if (hotelFilter.priceRange.from == 0) {
				seekBar.setSelectedMinValue(0);
			} else if (hotelFilter.priceRange.from == 200) {
				seekBar.setSelectedMinValue(25);
			} else if (hotelFilter.priceRange.from == 300) {
				seekBar.setSelectedMinValue(50);
			} else if (hotelFilter.priceRange.from == 500) {
				seekBar.setSelectedMinValue(75);
			} else if (hotelFilter.priceRange.from == 100000) {
				seekBar.setSelectedMinValue(100);
			}
			
			if (hotelFilter.priceRange.to == 0) {
				seekBar.setSelectedMaxValue(0);
			} else if (hotelFilter.priceRange.to == 200) {
				seekBar.setSelectedMaxValue(25);
			} else if (hotelFilter.priceRange.to == 300) {
				seekBar.setSelectedMaxValue(50);
			} else if (hotelFilter.priceRange.to == 500) {
				seekBar.setSelectedMaxValue(75);
			} else if (hotelFilter.priceRange.to == 100000) {
				seekBar.setSelectedMaxValue(100);
			}
			
			// TAG comes from BaseActivity, and SAFUtil.printObject renders the filter for the log.
			Log.i(TAG, "hotelFilter=" + SAFUtil.printObject(hotelFilter));
			
			updatePriceColor();
			// The first move is compared with these positions, as later moves are.
			originMin = seekBar.getSelectedMinValue();
			originMax = seekBar.getSelectedMaxValue();
			
			// These four read the filter to set buttons, flags and labels. The distance and star
			// methods style only the matching control, relying on the rest still having their
			// initial look.
			updateDistanceState();
			
			updateHotelTypeState();
			
			updateTradeArea();
			
			updateHotelBrand();
		}
	}
	
	/**
	 * Returns false when the session has no cur_cityid and no trade area is chosen. In that case
	 * it logs Filter_UnopenGPS and shows a toast saying location has not succeeded yet, so
	 * filtering by distance is unavailable. A chosen trade area makes this check pass even without
	 * a location.
	 */
	private boolean checkSuccLocation() { //请求位置没有成功
		if (app.session.get("cur_cityid") == null && TextUtils.isEmpty(hotelFilter.tradeArea)) {
			trackEvent("Filter_UnopenGPS", 1);
			new GarmeVexToast(this).showToast("还没有定位成功，无法按距离筛选哦");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false when a current city is known but differs from the selected city_id (both
	 * compared as strings) and no trade area is chosen. The toast names the selected city from
	 * selected_city_name. For example, cur_cityid 1 with city_id 2 and no trade area blocks
	 * filtering by distance.
	 */
	private boolean checkEnable() { //当前城市和选择城市不一致
		if ((app.session.get("cur_cityid") != null)
				&& !(app.session.get("city_id").toString().equals(app.session.get("cur_cityid").toString()))
				&& TextUtils.isEmpty(hotelFilter.tradeArea)) {
			trackEvent("Filter_Filter_NotGPSCity", 1);
			new GarmeVexToast(this).showToast("咦，你不在" + app.session.get("selected_city_name").toString() + "，无法按距离筛选哦");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false when the current and selected cities differ and a distance upper bound is set.
	 * That state can only be reached while a trade area is chosen. Unlike the two checks above, it
	 * shows no toast; the trade area dialog uses it to decide whether choosing all trade areas
	 * must drop the distance.
	 */
	private boolean checkAllTradeEnable() { //选择全城商圈时，当前城市和选择城市不一致且已按距离筛选
		if ((app.session.get("cur_cityid") != null)
				&& !(app.session.get("city_id").toString().equals(app.session.get("cur_cityid").toString()))
				&& hotelFilter.location.range != null
				&& !TextUtils.isEmpty(hotelFilter.location.range.to)) {
			trackEvent("Filter_Filter_NotGPSCity", 1);
			return false;
		}
		return true;
	}
	
	/**
	 * Highlights the label under each thumb and dims the others, handling each pairing where min
	 * is at or below max. For min 25 and max 75, it colours price2 and price4 and dims price1,
	 * price3 and price5. The blocks test distinct min stops, so only one of them runs per call.
	 */
	private void updatePriceColor() {
		if (seekBar.getSelectedMinValue() == 0) {
        	price1.setTextColor(getResources().getColor(R.color.price_selected_color));
        	if (seekBar.getSelectedMaxValue() == 0) {
        		price2.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.title_color));
        	} else if (seekBar.getSelectedMaxValue() == 25) {
        		price2.setTextColor(getResources().getColor(R.color.price_selected_color));
        		price3.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.title_color));
        	} else if (seekBar.getSelectedMaxValue() == 50) {
        		price2.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.price_selected_color));
        		price4.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.title_color));
        	} else if (seekBar.getSelectedMaxValue() == 75) {
        		price2.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.price_selected_color));
        		price5.setTextColor(getResources().getColor(R.color.title_color));
        	} else if (seekBar.getSelectedMaxValue() == 100) {
        		price2.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.price_selected_color));
        	}
        }
        
        // Min at 25: price2 is highlighted, and price1 is dimmed in every max case because the min
        // no longer sits on it.
        if (seekBar.getSelectedMinValue() == 25) {
        	price2.setTextColor(getResources().getColor(R.color.price_selected_color));
        	if (seekBar.getSelectedMaxValue() == 25) {
        		price1.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.title_color));
        	} else if (seekBar.getSelectedMaxValue() == 50) {
        		price1.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.price_selected_color));
        		price4.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.title_color));
        	} else if (seekBar.getSelectedMaxValue() == 75) {
        		price1.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.price_selected_color));
        		price5.setTextColor(getResources().getColor(R.color.title_color));
        	} else if (seekBar.getSelectedMaxValue() == 100) {
        		price1.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.price_selected_color));
        	}
        }
        
        if (seekBar.getSelectedMinValue() == 50) {
        	price3.setTextColor(getResources().getColor(R.color.price_selected_color));
        	if (seekBar.getSelectedMaxValue() == 50) {
        		price1.setTextColor(getResources().getColor(R.color.title_color));
        		price2.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.title_color));
        	} else if (seekBar.getSelectedMaxValue() == 75) {
        		price1.setTextColor(getResources().getColor(R.color.title_color));
        		price2.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.price_selected_color));
        		price5.setTextColor(getResources().getColor(R.color.title_color));
        	} else if (seekBar.getSelectedMaxValue() == 100) {
        		price1.setTextColor(getResources().getColor(R.color.title_color));
        		price2.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.price_selected_color));
        	}
        }
        
        if (seekBar.getSelectedMinValue() == 75) {
        	price4.setTextColor(getResources().getColor(R.color.price_selected_color));
        	if (seekBar.getSelectedMaxValue() == 75) {
        		price1.setTextColor(getResources().getColor(R.color.title_color));
        		price2.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.title_color));
        	} else if (seekBar.getSelectedMaxValue() == 100) {
        		price1.setTextColor(getResources().getColor(R.color.title_color));
        		price2.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.title_color));
        		price5.setTextColor(getResources().getColor(R.color.price_selected_color));
        	}
        }
        
        // With both thumbs at the top, only price5 stays highlighted.
        if (seekBar.getSelectedMinValue() == 100) {
        	price5.setTextColor(getResources().getColor(R.color.price_selected_color));
        	if (seekBar.getSelectedMaxValue() == 100) {
        		price1.setTextColor(getResources().getColor(R.color.title_color));
        		price2.setTextColor(getResources().getColor(R.color.title_color));
        		price3.setTextColor(getResources().getColor(R.color.title_color));
        		price4.setTextColor(getResources().getColor(R.color.title_color));
        	}
        }
	}
	
	/**
	 * Restores the distance buttons from the filter's range strings. Both bounds must be non-null
	 * and the lower bound must be "0". Any other pair leaves every distance flag false.
	 */
	private void updateDistanceState() {
		if (hotelFilter.location.range.from != null && hotelFilter.location.range.to != null) {
			if (hotelFilter.location.range.from.equals("0") && hotelFilter.location.range.to.equals("0.5")) {
				fivehundredmLayout.setBackgroundResource(R.drawable.filter_form_left_pressed);
        		fivehundredmFlag = true;
        		fivehundredmText.setTextColor(getResources().getColor(R.color.app_orange));
			} else if (hotelFilter.location.range.from.equals("0") && hotelFilter.location.range.to.equals("1")) {
				onekmLayout.setBackgroundResource(R.drawable.filter_form_center_pressed);
        		onekmFlag = true;
        		onekmText.setTextColor(getResources().getColor(R.color.app_orange));
			} else if (hotelFilter.location.range.from.equals("0") && hotelFilter.location.range.to.equals("2")) {
				twokmLayout.setBackgroundResource(R.drawable.filter_form_center_pressed);
        		twokmFlag = true;
        		twokmText.setTextColor(getResources().getColor(R.color.app_orange));
			} else if (hotelFilter.location.range.from.equals("0") && hotelFilter.location.range.to.equals("5")) {
				fivekmLayout.setBackgroundResource(R.drawable.filter_form_right_pressed);
        		fivekmFlag = true;
        		fivekmText.setTextColor(getResources().getColor(R.color.app_orange));
			} else {
				fivehundredmFlag = false;
				onekmFlag = false;
				twokmFlag = false;
				fivekmFlag = false;
			}
		}
	}
	
	/**
	 * Checks the codes in the order 12, 3, 4, 5 and selects the first one present. An empty list
	 * clears all four flags.
	 */
	private void updateHotelTypeState() {
		if (hotelFilter.starCode.contains("12")) {
			economyLayout.setBackgroundResource(R.drawable.filter_form_left_pressed);
			economyFlag = true;
			economyText.setTextColor(getResources().getColor(R.color.app_orange));
		} else if (hotelFilter.starCode.contains("3")) {
			threeStarLayout.setBackgroundResource(R.drawable.filter_form_center_pressed);
			threeStarFlag = true;
			threeStarText.setTextColor(getResources().getColor(R.color.app_orange));
		} else if (hotelFilter.starCode.contains("4")) {
			fourStarLayout.setBackgroundResource(R.drawable.filter_form_center_pressed);
			fourStarFlag = true;
			fourStarText.setTextColor(getResources().getColor(R.color.app_orange));
		} else if (hotelFilter.starCode.contains("5")) {
			fiveStarLayout.setBackgroundResource(R.drawable.filter_form_right_pressed);
			fiveStarFlag = true;
			fiveStarText.setTextColor(getResources().getColor(R.color.app_orange));
		} else {
			economyFlag = false;
		    threeStarFlag = false;
		    fourStarFlag = false;
		    fiveStarFlag = false;
		}
	}
	
	/**
	 * Looks the stored tag id up in tradeAreaResults and shows that item's name with its first
	 * character dropped and whitespace trimmed, the same text the dialog shows on selection. If no
	 * item matches, the pressed background is still applied but the label keeps its text.
	 */
	private void updateTradeArea() {
		if (!TextUtils.isEmpty(hotelFilter.tradeArea)) {
			tradeArea.setBackgroundResource(R.drawable.trade_area_pressed);
			for (TradeAreaData.TradeAreaItem item : tradeAreaResults) {
				if (hotelFilter.tradeArea.equals(item.tagId)) {
					tradeArea.setText(item.tagName.substring(1).trim());
					tradeArea.setTextColor(getResources().getColor(R.color.app_orange));
					break;
				}
			}
		}
	}
	
	/**
	 * Brands are stored by name, so the matching item's name is shown unchanged. If nothing
	 * matches, the label keeps its default text but still gets the pressed background.
	 */
	private void updateHotelBrand() {
		if (!TextUtils.isEmpty(hotelFilter.hotelBrand)) {
			hotelBrand.setBackgroundResource(R.drawable.trade_area_pressed);
			for (HotelBrandData.HotelBrandItem item : hotelBrandResults) {
				if (hotelFilter.hotelBrand.equals(item.brandName)) {
					hotelBrand.setText(item.brandName);
					hotelBrand.setTextColor(getResources().getColor(R.color.app_orange));
					break;
				}
			}
		}
	}
	
	/**
	 * True when any part differs from the unfiltered state: a price other than 0 to 100000, any
	 * star code, a trade area, either distance bound, or a brand. For example, a 0 to 100000 price
	 * with only star code "4" still returns true.
	 */
	private boolean whetherNeedHotelFilter() {
    	if (hotelFilter.priceRange.from != 0 || hotelFilter.priceRange.to != 100000
    			|| hotelFilter.starCode.size() != 0
    			|| hotelFilter.tradeArea != null
    			|| hotelFilter.location.range.from != null || hotelFilter.location.range.to != null
    			|| hotelFilter.hotelBrand != null) {
    		return true;
    	} else {
    		return false;
    	}
    }
	
	/**
	 * Leaves without setResult, so the caller receives the platform's default canceled result. It
	 * also stores false under refresh_status in the session.
	 */
	@Override public void onBackPressed() {
		app.session.put("refresh_status", false);
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
	}

	/**
	 * An inner class, so its list listener reads and writes the activity's hotelFilter, flags and
	 * views directly.
	 */
	class TradeAreaDialog extends Dialog {
		@InjectView(id = R.id.trade_area_list)
		private ListView tradeAreaList;
		private TradeAreaAdapter adapter;
		private List<TradeAreaData.TradeAreaItem> tradeAreaResults;
		
        /**
         * The content view must be set before injection so trade_area_list can be found. The
         * adapter then wraps the given list.
         */
        public TradeAreaDialog(Context context, List<TradeAreaData.TradeAreaItem> tradeAreaResults, int theme) {
            super(context, theme);
            this.tradeAreaResults = tradeAreaResults;
            setContentView(R.layout.dialog_trade_area);
            Injector.injectInto(this);

            adapter = new TradeAreaAdapter(context, tradeAreaResults);
            tradeAreaList.setAdapter(adapter);
            
            tradeAreaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Row 0 means all trade areas: the stored trade area is cleared and the label
					// shows R.string.all_trade_area.
					if (position == 0) {
						// Clearing the trade area removes what let checkEnable accept a distance
						// outside the current city. So a distance set in that state is dropped,
						// together with its button styling.
						if (!checkAllTradeEnable()) {
							hotelFilter.location.clear();
							
			        		fivehundredmFlag = false;
			    			onekmFlag = false;
			    			twokmFlag = false;
			    			fivekmFlag = false;
			    			fivehundredmLayout.setBackgroundResource(android.R.color.transparent);
			        		fivehundredmText.setTextColor(getResources().getColor(R.color.title_color));
			        		onekmLayout.setBackgroundResource(android.R.color.transparent);
			        		onekmText.setTextColor(getResources().getColor(R.color.title_color));
			        		twokmLayout.setBackgroundResource(android.R.color.transparent);
			        		twokmText.setTextColor(getResources().getColor(R.color.title_color));
			        		fivekmLayout.setBackgroundResource(android.R.color.transparent);
			        		fivekmText.setTextColor(getResources().getColor(R.color.title_color));
						}
						hotelFilter.tradeArea = null;
						tradeArea.setText(R.string.all_trade_area);
					} else {
						// Other rows are read back from the list view, so the item is whatever the
						// adapter returns at that position.
						TradeAreaData.TradeAreaItem item = (TradeAreaData.TradeAreaItem) tradeAreaList.getItemAtPosition(position);
						hotelFilter.tradeArea = item.tagId;
						// Same label text rule as updateTradeArea.
						tradeArea.setText(item.tagName.substring(1).trim());
					}
					// Every choice, including all, leaves the label pressed and orange.
					tradeArea.setBackgroundResource(R.drawable.trade_area_pressed);
					tradeArea.setTextColor(getResources().getColor(R.color.app_orange));
					TradeAreaDialog.this.dismiss();
				}
            });
        }
    }
	
	/**
	 * Works like TradeAreaDialog: row 0 clears hotelBrand and other rows store the brand name. No
	 * location state is involved.
	 */
	class HotelBrandDialog extends Dialog {
		@InjectView(id = R.id.hotel_brand_list)
		private ListView hotelBrandList;
		private HotelBrandAdapter adapter;
		private List<HotelBrandData.HotelBrandItem> hotelBrandResults;
		
        public HotelBrandDialog(Context context, List<HotelBrandData.HotelBrandItem> hotelBrandResults, int theme) {
            super(context, theme);
            this.hotelBrandResults = hotelBrandResults;
            // Content view before injection, as in TradeAreaDialog, so hotel_brand_list is found.
            setContentView(R.layout.dialog_hotel_brand);
            Injector.injectInto(this);

            adapter = new HotelBrandAdapter(context, hotelBrandResults);
            hotelBrandList.setAdapter(adapter);
            
            hotelBrandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position == 0) {
						// Row 0 means all brands; the label shows R.string.all_hotel_brand.
						hotelFilter.hotelBrand = null;
						hotelBrand.setText(R.string.all_hotel_brand);
					} else {
						HotelBrandData.HotelBrandItem item = (HotelBrandData.HotelBrandItem) hotelBrandList.getItemAtPosition(position);
						hotelFilter.hotelBrand = item.brandName;
						hotelBrand.setText(item.brandName);
					}
					hotelBrand.setBackgroundResource(R.drawable.trade_area_pressed);
					hotelBrand.setTextColor(getResources().getColor(R.color.app_orange));
					// Dismissed only after the filter and label are updated.
					HotelBrandDialog.this.dismiss();
				}
            });
        }
    }
	
}
