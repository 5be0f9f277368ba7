/*
 * Shows a sensor's stored history as four charts in a swipeable pager, with a row of tabs above
 * it, for the MAC passed in the launching intent. onCreate runs initViews before initPager,
 * because the tab views must exist before the pager can report page changes. Tabs and pager stay
 * in step both ways: a tap moves the pager, and a swipe recolours the tabs. Each onResume asks
 * DeviceApiClient for the history. On success, the callback parses the JSON once and hands that
 * one object to all four charts, each with its own key.
 */
package com.CloudGarden.CloudGardenPlus.ui.Sensor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.ble.DeviceApiClient;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.sensorhistories;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class sensor_mychart extends BaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener{
	
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// resetTabs greys every tab first, so exactly one tab ends up highlighted. Positions
		// follow the order of the fragments list: 0 gm, 1 sd, 2 ec, 3 wd.
		resetTabs();
		switch (position){
		case 0:
			gmText.setTextColor(getResources().getColor(R.color.dodgerblue));
			gmIndicator.setVisibility(View.VISIBLE);
			break;
		case 1:
			sdText.setTextColor(getResources().getColor(R.color.dodgerblue));
			sdIndicator.setVisibility(View.VISIBLE);
			break;
		case 2:
			ecText.setTextColor(getResources().getColor(R.color.dodgerblue));
			ecIndicator.setVisibility(View.VISIBLE);
			break;
		case 3:
			wdText.setTextColor(getResources().getColor(R.color.dodgerblue));
			wdIndicator.setVisibility(View.VISIBLE);
			break;
		}
		
	}

	// view pager
	private List<Fragment> fragments;
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	/**
	 * All four charts receive the same parsed history object; the key passed to setData picks
	 * which series each one draws.
	 */
	Sensor_Chart wdChart,sdChart,gmChart,ecChart;
	
	Context context;
	private MyAcitonBar actionBar;
	
	private void initPager(){

		// The add order below fixes the page positions that onPageSelected and onClick both
		// hard-code, so reordering it means changing both switches.
		fragments = new ArrayList<Fragment>();
		
        wdChart= new Sensor_Chart();
        sdChart= new Sensor_Chart();
        gmChart= new Sensor_Chart();
        ecChart= new Sensor_Chart();
        
		fragments.add(gmChart);
		fragments.add(sdChart);
		fragments.add(ecChart);
		fragments.add(wdChart);
		
		
		//viewpager
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
		    @Override public Fragment getItem(int position) { return fragments.get(position); }
		    @Override public int getCount() { return fragments.size(); }
		};
		viewPager = (ViewPager) findViewById(R.id.id_viewpager);
		viewPager.setOnPageChangeListener(this);
		// With four pages, a limit of 3 keeps every other page alive from any position, so no
		// chart is torn down while swiping.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);

	}
	
	// tab choose
			private LinearLayout wdLayout,gmLayout,sdLayout,ecLayout;
			private TextView wdText,gmText,sdText,ecText;
			private View  wdIndicator,gmIndicator,sdIndicator,ecIndicator;
			
			/**
			 * Must run before initPager, since onPageSelected and onClick use the tab views looked
			 * up here.
			 */
			public void initViews(){
				
				actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
				actionBar.setTitle(getString(R.string.sensor));
				
				
				wdLayout = (LinearLayout) findViewById(R.id.ll_wd);
				sdLayout = (LinearLayout) findViewById(R.id.ll_sd);
				gmLayout = (LinearLayout) findViewById(R.id.ll_gm);
				ecLayout = (LinearLayout) findViewById(R.id.ll_ec);
				
				
				
				wdLayout.setOnClickListener(this);
				sdLayout.setOnClickListener(this);
				gmLayout.setOnClickListener(this);
				ecLayout.setOnClickListener(this);
				
				wdText = (TextView) findViewById(R.id.tv_wd);
				sdText =(TextView) findViewById(R.id.tv_sd);
				gmText =(TextView) findViewById(R.id.tv_gm);
				ecText =(TextView) findViewById(R.id.tv_ec);
				
				
				
				wdIndicator = findViewById(R.id.v_wd);
				sdIndicator = findViewById(R.id.v_sd);
				gmIndicator = findViewById(R.id.v_gm);
				ecIndicator = findViewById(R.id.v_ec);
				
			}
			
			
			private void resetTabs(){
				ecText.setTextColor(getResources().getColor(R.color.gray_normal));
				wdText.setTextColor(getResources().getColor(R.color.gray_normal));
				sdText.setTextColor(getResources().getColor(R.color.gray_normal));
				gmText.setTextColor(getResources().getColor(R.color.gray_normal));
				wdIndicator.setVisibility(View.GONE);
				sdIndicator.setVisibility(View.GONE);
				ecIndicator.setVisibility(View.GONE);
				gmIndicator.setVisibility(View.GONE);
			}
			@Override
			public void onClick(View v) {
				resetTabs();
				switch (v.getId()){
				case R.id.ll_gm:
					gmText.setTextColor(getResources().getColor(R.color.dodgerblue));
					gmIndicator.setVisibility(View.VISIBLE);
					viewPager.setCurrentItem(0,false);
					break;
				case R.id.ll_sd:
					sdText.setTextColor(getResources().getColor(R.color.dodgerblue));
					sdIndicator.setVisibility(View.VISIBLE);
					viewPager.setCurrentItem(1,false);
					break;
				case R.id.ll_ec:
					ecText.setTextColor(getResources().getColor(R.color.dodgerblue));
					ecIndicator.setVisibility(View.VISIBLE);
					viewPager.setCurrentItem(2,false);
					break;
				case R.id.ll_wd:
					wdText.setTextColor(getResources().getColor(R.color.dodgerblue));
					wdIndicator.setVisibility(View.VISIBLE);
					viewPager.setCurrentItem(3,false);
					break;
					
				}
				
				
			}
		     
		     String mac;
		     private DeviceApiClient historyClient;
		     sensorhistories histories;
		     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_mychart);
		this.context = this;
	    initViews();
	    initPager();
	    
	    // mac is read here and used by the fetch in onResume, which runs after onCreate.
	    mac=getIntent().getStringExtra("mac");	    
	    historyClient = new DeviceApiClient(this);
	    
        // Only a response whose type is "sensorhistories" and whose message is "OK" updates the
        // charts; any other response is ignored, and the charts keep their previous data.
        historyClient.setCallback(new DeviceApiClient.ApiCallback() {
			
			@Override
			public void onResult(Bundle result) {
				String message = result.getString("message");
				String type = result.getString("type");
				if(type.equals("sensorhistories")&&message.equals("OK")){
					Gson gson= new Gson();
					Type historiesType = new TypeToken<sensorhistories>() {}.getType();
					// The data string is parsed straight into a sensorhistories object. A later
					// successful fetch replaces it and redraws all four charts.
					histories =gson.fromJson(result.getString("data"), historiesType);
					wdChart.setData("wd", histories);
					sdChart.setData("sd", histories);
					gmChart.setData("gm", histories);
					ecChart.setData("ec", histories);
				}
			}
		});
 
	    
	}
	 @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	// Clearing the callback stops a response that arrives after destruction from reaching
	    	// this activity's charts.
	    	historyClient.setCallback(null);
	    }
	 @Override
		protected void onResume() {
			super.onResume();
	    	// Fetching in onResume reloads the history each time the screen returns to the
	    	// foreground, not just on first creation.
	    	historyClient.fetchHistories(Aes.APIKEY, mac);

		};
	
	

}
