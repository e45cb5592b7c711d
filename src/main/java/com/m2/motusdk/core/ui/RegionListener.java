/*
 * Callback that M2Adapter invokes with the region of a tapped row.
 */
package com.m2.motusdk.core.ui;

import com.m2.motusdk.core.region.RegionInfo;

interface RegionListener {
	void onRegionSelected(RegionInfo region);
}
