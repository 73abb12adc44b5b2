package com.sina.picture.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.picture.AppTestUtil;
import com.sina.picture.R;
import com.sina.picture.domain.Model;
import com.sina.picture.domain.Price;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchPagingRunTest {
	void show(String what, ListView l) {
		String last = "";
		int lv = l.getLastVisiblePosition();
		if (l.getAdapter() != null && lv >= 0 && lv < l.getAdapter().getCount() - l.getFooterViewsCount()) {
			View c = l.getChildAt(lv - l.getFirstVisiblePosition());
			last = c == null ? "?" : ((TextView) c.findViewById(R.id.name)).getText() + " " + ((TextView) c.findViewById(R.id.desc)).getText();
		}
		System.out.println("RUN " + what + ": count=" + l.getCount() + " footers=" + l.getFooterViewsCount()
				+ " first=" + l.getFirstVisiblePosition() + " lastVisible=" + lv + " children=" + l.getChildCount() + " last=" + last);
	}

	void run(Intent intent, String name) {
		final SearchListActivity a = SearchJobsTest.start(SearchListActivity.class, intent);
		final ListView l = (ListView) a.findViewById(R.id.listview);
		AppTestUtil.waitFor(() -> SearchJobsTest.rows(l) >= 30 && l.getChildCount() > 0, 15000);
		show(name + " first page", l);
		l.setSelection(l.getCount() - 1);
		AppTestUtil.waitFor(() -> l.getLastVisiblePosition() == l.getCount() - 1, 3000);
		show(name + " at end", l);
		shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		show(name + " right after scroll stops", l);
		View footer = l.getFooterViewsCount() > 0 ? l.getChildAt(l.getChildCount() - 1) : null;
		System.out.println("RUN footer visible? " + (footer == null ? "none" : footer.getVisibility() + " " + footer.isShown()));
		AppTestUtil.waitFor(() -> SearchJobsTest.rows(l) > 30, 15000);
		AppTestUtil.waitFor(() -> false, 1000);
		show(name + " after load", l);
		l.setSelection(l.getCount() - 1);
		AppTestUtil.waitFor(() -> l.getLastVisiblePosition() == l.getCount() - 1, 3000);
		show(name + " at end 2", l);
		shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppTestUtil.waitFor(() -> false, 1500);
		show(name + " after second stop", l);
	}

	@Test
	public void keyword() {
		run(SearchJobsTest.results("云途"), "key");
	}

	@Test
	public void band() {
		Price p = new Price();
		p.setLowPrice("5");
		p.setMaxPrice("8");
		run(new Intent(RuntimeEnvironment.getApplication(), SearchListActivity.class).putExtra("flag", 3).putExtra("carPrice", p), "band");
	}
}
