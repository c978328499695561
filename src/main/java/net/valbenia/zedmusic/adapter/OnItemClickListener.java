/*
 * Callback that receives the clicked view and its adapter position.
 */
package net.valbenia.zedmusic.adapter;

import android.view.View;

public interface OnItemClickListener {
	void onItemClick(View view, int position);
}
