/*
 * Adapter contract where each position gives a header id and a header view is built from a
 * position.
 */
package com.allarel.view.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	View getHeaderView(int position, View convertView, ViewGroup parent);
	long getHeaderId(int position);

}
