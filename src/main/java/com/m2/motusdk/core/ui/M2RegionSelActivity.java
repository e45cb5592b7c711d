/*
 * Region picker screen: it loads the SDK's country list, shows it through M2Adapter, filters it as
 * the user types in the search box, and returns the tapped region's code to the caller. allRegions
 * holds the full list, and filteredRegions is the same list object the adapter displays. The
 * search filter therefore rebuilds filteredRegions in place and then notifies the adapter. The
 * back button finishes without setting a result.
 */
package com.m2.motusdk.core.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.m2.motusdk.R;
import com.m2.motusdk.core.base.M2Activity;
import com.m2.motusdk.core.data.SdkData;
import com.m2.motusdk.core.region.RegionInfo;
import com.m2.motusdk.utils.AppUtils;
import com.m2.motusdk.utils.ClickUtils;

import java.util.ArrayList;

public class M2RegionSelActivity extends M2Activity {

	private static String TAG = "M2RegionSelActivity";
	/**
	 * Shared with the adapter by reference, which is why it is final and is only cleared and
	 * refilled, never replaced.
	 */
	private final ArrayList<RegionInfo> filteredRegions = new ArrayList<>();
	private final ArrayList<RegionInfo> allRegions = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_m2_select_region);
		AppUtils.setupWindow(this);
		AppUtils.applyWindowInsets(this, findViewById(R.id.main));

		ImageButton backBtn = findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 防止重复点击
				if (ClickUtils.isFastClick()) {
					return;
				}

				finish();
			}
		});

		RecyclerView rv = findViewById(R.id.rv_country);
		final M2Adapter adapter = new M2Adapter(this);
		SdkData.refreshOnDeviceChange(M2RegionSelActivity.this);

		allRegions.clear();
		allRegions.addAll(SdkData.getCountryList());
		filteredRegions.clear();
		filteredRegions.addAll(allRegions);

		adapter.setRegions(filteredRegions);
		adapter.setItemClickListener(new RegionListener() {
			@Override
			public void onRegionSelected(RegionInfo region) {
				Intent result = new Intent();
				// The caller reads the chosen code from the regionCode extra, with result code
				// RESULT_OK.
				result.putExtra("regionCode", region.code);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		rv.setAdapter(adapter);
		rv.setLayoutManager(new LinearLayoutManager(this));
		DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.m2_split_divider, null);
		if(drawable != null) {
			divider.setDrawable(drawable);
		}
		rv.addItemDecoration(divider);

		EditText inputSearch = findViewById(R.id.input_search);
		Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.mt_fdj, null);
		if(icon != null) {
			// Draws the search icon 40 by 40 pixels, inset 10 pixels from the left edge.
			icon.setBounds(10, 0, 50, 40); //left up right down
			inputSearch.setCompoundDrawables(icon, null, null, null);
		}
		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String searchStr = editable.toString();
				filteredRegions.clear();
				for(RegionInfo region:allRegions) {
					// Name and dial code are joined, so name Xland with dial code 99 gives
					// xland+99. A query of xla or +99 matches it, and an empty query matches every
					// region. The query is lowercased so it can match the lowercased name.
					String searchText = region.name.toLowerCase() + "+" + region.dialCode;
					if(searchText.contains(searchStr.toLowerCase())){
						filteredRegions.add(region);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
}
