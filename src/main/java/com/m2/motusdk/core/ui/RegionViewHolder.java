/*
 * Holds one region row's name, dial-code and check-mark views, found once at inflation so that
 * binding avoids repeated lookups.
 */
package com.m2.motusdk.core.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.m2.motusdk.R;

class RegionViewHolder extends RecyclerView.ViewHolder {
	TextView nameView;
	TextView codeView;
	ImageView checkView;

	RegionViewHolder(View view) {
		super(view);
		nameView = view.findViewById(R.id.tv_name);
		codeView = view.findViewById(R.id.tv_code);
		checkView = view.findViewById(R.id.iv_check);
	}
}
