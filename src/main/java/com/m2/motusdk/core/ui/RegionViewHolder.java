package com.m2.motusdk.core.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.m2.motusdk.R;

/**
 * Caches the row's name, dial code and check views so binding skips repeated lookups.
 */
class RegionViewHolder extends RecyclerView.ViewHolder {
	TextView nameView;
	TextView codeView;
	ImageView checkView;

	RegionViewHolder(View view) {
		super(view);
		nameView = (TextView)view.findViewById(R.id.tv_name);
		codeView = (TextView)view.findViewById(R.id.tv_code);
		checkView = (ImageView)view.findViewById(R.id.iv_check);
	}
}
