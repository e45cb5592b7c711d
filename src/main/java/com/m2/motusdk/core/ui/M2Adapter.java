/*
 * RecyclerView adapter that shows regions as rows of name, plus-prefixed dial code and a check
 * mark, and passes a row tap to the registered RegionListener. setRegions keeps the caller's list
 * itself, so a caller that later edits that list must call notifyDataSetChanged on this adapter.
 */
package com.m2.motusdk.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.m2.motusdk.R;
import com.m2.motusdk.core.region.RegionInfo;

import java.util.ArrayList;

public class M2Adapter extends RecyclerView.Adapter {
	private ArrayList<RegionInfo> regions = new ArrayList<>();
	private final LayoutInflater inflater;
	private Context context;
	private RegionListener itemClickListener = null;

	public  M2Adapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void setRegions(ArrayList<RegionInfo> regions) {
		this.regions = regions;
		this.notifyDataSetChanged();
	}
	public void setItemClickListener(RegionListener item) {
		this.itemClickListener = item;
	}

	public RegionViewHolder createHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.m2_adapter_view, parent, false);
		return new RegionViewHolder(view);
	}

	public void bindHolder(RegionViewHolder holder, final int position) {
		final RegionInfo region = regions.get(position);
		holder.nameView.setText(region.name);
		holder.codeView.setText("+" + region.dialCode);
		// INVISIBLE rather than GONE keeps the check mark's space, so checked and unchecked rows
		// stay aligned.
		holder.checkView.setVisibility(region.checked ? View.VISIBLE : View.INVISIBLE);
		// The listener captures the region bound at this position, and a later rebind replaces it;
		// a tap with no listener set does nothing.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(itemClickListener != null){
					itemClickListener.onRegionSelected(region);
				}
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createHolder(viewGroup, i);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindHolder((RegionViewHolder)viewHolder, i);
	}

	@Override
	public int getItemCount() {
		return regions.size();
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
}
