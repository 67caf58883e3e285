package com.calretra.songs.chifayarab;

/**
 * Told which position of a list was clicked.
 */
public interface ItemClickListener
{
	void onItemClick(int position);
}
