/*
 * Supplies three pager pages: dialpad, contacts and call history. FragmentPagerAdapter asks
 * getItem for a new fragment at each position, and the titles are fixed literals. Every
 * constructed adapter stores itself in the static instance. On notifyDataSetChanged,
 * getItemPosition makes the pager drop and rebuild any page that implements CallActionListener,
 * while other pages keep their position.
 */
package com.selsafen.ui2.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.imoplushd.demo.R;
import com.selsafen.ui2.contacts.CallHistoryFragment;
import com.selsafen.ui2.contacts.ContactsListFragment;
import com.selsafen.ui2.contacts.DialpadFragment;
import com.selsafen.ui2.listener.CallActionListener;

public final class MainPagerAdapter extends FragmentPagerAdapter {

	public static MainPagerAdapter instance;
	/**
	 * The number of titles sets the page count, which is 3.
	 */
	private int[] titles = {R.string.dialpad,
							R.string.contacts, R.string.history};
	private int[] icons = {R.drawable.keypadiconon,
							R.drawable.userid, R.drawable.keypadicon};

	public MainPagerAdapter(FragmentManager fm) {
		
		super(fm);
		instance = this;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
			case 0:
				fragment = new DialpadFragment();
				break;
			case 1:
				fragment = new ContactsListFragment();
				break;
			case 2:
				fragment = new CallHistoryFragment();
				break;
			// Positions beyond 2 also give the dialpad, though with a count of 3 the pager asks
			// only for 0 to 2.
			default:
				fragment = new DialpadFragment();
				break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public int getItemPosition(Object item) {
		// POSITION_NONE tells the pager to destroy and recreate such pages when the data set
		// changes.
		return item instanceof CallActionListener ? POSITION_NONE : super.getItemPosition(item);
	}
	
	
	@Override
    public CharSequence getPageTitle(int position) {
        String pageTitle = null;
        switch (position) {
        case 0:
            pageTitle = "Dialpad";
            break;
        case 1:
            pageTitle = "Contacts";
            break;
        case 2:
            pageTitle = "History";
            break;
        default:
            // For example, position 3 would be titled "Section 4".
            pageTitle = "Section " + (position + 1);
            break;
        }
        return pageTitle;
    }


}
