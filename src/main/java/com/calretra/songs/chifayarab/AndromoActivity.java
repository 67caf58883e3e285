/*
 * Base screen that builds its layout and action bar in onCreate and handles Up navigation.
 * onCreate calls the subclass's setContentView, then shows the Up arrow when isToolbarEnabled and
 * isParentReachable are both true, or hides the action bar when the toolbar is off. Pressing Up
 * starts the first class named in getParentClassNamesArray and finishes this screen.
 * ParentNavigation checks a Context for a parent class that can be loaded.
 */
package com.calretra.songs.chifayarab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, the action bar title and Up navigation
 * to the first class that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView();
		final ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			if(this.isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
			}
			else {
				actionBar.hide();
			}
		}
	}

	protected void setToolbarTitle(final int resId) {
		this.setTitle(resId);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// Up is taken over only when a parent is reachable; otherwise, and for every other item,
		// the press goes to the default handling.
		if(menuItem.getItemId() == android.R.id.home && this.isParentReachable()) {
			try {
				// Only the first name is used, so isParentReachable must be true only when the
				// array has one, because an empty array is not caught here.
				final Intent intent = new Intent(this, Class.forName(this.getParentClassNamesArray()[0]));
				// If the parent is already in the task, the screens above it are closed instead of
				// a new copy being stacked on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
				this.finish();
				return true;
			}
			catch(ClassNotFoundException ex) {}
		}
		// Also reached when the parent class cannot be loaded, so Up then falls back to the
		// default behaviour.
		return super.onOptionsItemSelected(menuItem);
	}

	static class ParentNavigation
	{
		/**
		 * A parent is reachable when the screen names a parent class that exists.
		 */
		boolean isReachable(final Context context, final String navigationType) {
			// A context that is not an AndromoActivity has no parent list to consult.
			if(!(context instanceof AndromoActivity)) {
				return false;
			}
			final String[] parents = ((AndromoActivity)context).getParentClassNamesArray();
			if(parents == null || parents.length == 0) {
				return false;
			}
			try {
				Class.forName(parents[0]);
				return true;
			}
			catch(ClassNotFoundException ex) {
				return false;
			}
		}
	}
}
