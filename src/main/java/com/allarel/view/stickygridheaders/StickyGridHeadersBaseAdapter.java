/*
 * Adapter contract that supplies header views and reports how many headers exist and how many
 * items each holds.
 */
package com.allarel.view.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {

	View getHeaderView(int position, View convertView, ViewGroup parent);
	int getCountForHeader(int header);
	int getNumHeaders();

}
