/*
 * Hosts four list screens as tabs under a custom title bar, with a slide-out menu and a
 * collapsible tab strip. onCreate builds the title bar, then the tabs, then picks the starting tab
 * from the launching intent's "tag" extra, and only then wires listeners. Each tab has an inflated
 * indicator view kept in tagList under the keys 1 to 4, and onTabChanged and onTouch both flip the
 * "vline"/"vline_1" divider views on those indicators, with curTag as their shared record of the
 * selected tab. The static views let the static toggleTitle reach the tab strip and its arrow.
 */
package com.sina.picture.view;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sina.picture.R;
import com.sina.picture.util.AnimUtil;
import com.sina.picture.util.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 查看图文Tab页面
 */
public class ViewPicTabActivity extends TabActivity implements View.OnTouchListener {
	/** 标签 页 */
	private TabHost mTabHost;
	/** 标题右侧菜单项 状态 切换控 */
	private View menuSwitch;
	/** 标题右侧菜单项组 */
	private static View menuGroup;
	/** 查看图文 菜单项 */
	private View seeImgText;
	/** 查看按钮 */
	private ImageView view;
	/** 搜索按钮 */
	private ImageView search;
	/** 上载 按钮 */
	private ImageView upload;
	/** 设置 按钮 */
	private ImageView settings;
	/** 搜索图文 菜单项 */
	private View searchImgText;
	/** 上载图文 菜单项 */
	private View uploadImgText;
	/** 设置菜单项 */
	private View settingText;
	/** 标签 列表 */
	private Map<Integer, View> tagList = new HashMap<Integer, View>();
	/** 当前选中 标签 */
	private Integer curTag = 1;

	/**
	 * Keys for tagList and indicator tags, also compared with the intent's "tag" extra. They are
	 * not the TabHost indexes, which run 0 to 3.
	 */
	public static final int RECOMMEND = 1;
	public static final int NEW = 2;
	public static final int CAR = 3;
	public static final int MM = 4;
	private View titleBar;
	private View titleView;
	/**
	 * Static so static code can reach the title bar views. toggleTitle throws NullPointerException
	 * if no onCreate has set tabs and showMore yet.
	 */
	public static ImageView uploadImage;
	private static ImageView showMore;
	private static View tabs;
	private View backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView, because every findViewById below reads from it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pic_tab);
		initView();
		addListener();
	}

	private void initView() {
		initTitleBar();
		// setup with the local activity manager is needed before addTab can take Intent content.
		// setTab must run after it, and the tab selection after setTab.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabs = findViewById(android.R.id.tabs);
		tabs.setVisibility(View.VISIBLE);
		mTabHost.setup(this.getLocalActivityManager());
		setTab();
		// The tag is a card's list type (comm.php type: 2 car, 3 girl, 4 new); 2 and 3 are also the
		// indexes of the car and girl tabs. Any other tag, including the default 1 when the extra
		// is missing, keeps the first tab added.
		int tag = this.getIntent().getIntExtra("tag", 1);
		Log.i("tag", "tag:" + tag);
		// setCurrentTab takes an index in add order (0 recommend, 1 new, 2 car, 3 mm). So tag 2
		// selects the "car" tab, 3 selects "mm", and 4 selects "new" by its spec tag.
		switch (tag) {
		case NEW:
			mTabHost.setCurrentTab(NEW);
			break;
		case CAR:
			mTabHost.setCurrentTab(CAR);
			break;
		case 4:
			mTabHost.setCurrentTabByTag("new");
			break;
		default:
			break;
		}
		menuSwitch = findViewById(R.id.menu_swtich);
		menuGroup = findViewById(R.id.menu_group);
		seeImgText = findViewById(R.id.see_image);
		view = (ImageView) findViewById(R.id.view);
		search = (ImageView) findViewById(R.id.search);
		upload = (ImageView) findViewById(R.id.upload_);
		settings = (ImageView) findViewById(R.id.settings);
		// Only the view button starts in its pressed image, since this screen is the view section.
		view.setImageResource(R.drawable.view_pressed);
		search.setImageResource(R.drawable.search);
		upload.setImageResource(R.drawable.upload);
		settings.setImageResource(R.drawable.settings);
		searchImgText = findViewById(R.id.search_image);
		uploadImgText = findViewById(R.id.upload_image);
		settingText = findViewById(R.id.settings_image);
	}

	/**
	 * Must follow initView, which sets every view used here. The back button comes from
	 * initTitleBar, so a null there would throw on the last line.
	 */
	private void addListener() {
		menuSwitch.setOnClickListener(onClickListener);
		seeImgText.setOnClickListener(onClickListener);
		searchImgText.setOnClickListener(onClickListener);
		uploadImgText.setOnClickListener(onClickListener);
		settingText.setOnClickListener(onClickListener);
		mTabHost.setOnTabChangedListener(onTabChangeListener);
		backBtn.setOnClickListener(onClickListener);
	}

	/**
	 * Also registers titleView's click, which calls toggleTitle through onClickListener. The
	 * refresh image replaces the upload logo, and the show_more arrow is made visible.
	 */
	protected void initTitleBar() {
		titleBar = findViewById(R.id.top_bar);
		titleView = findViewById(R.id.title_logo);
		backBtn = findViewById(R.id.back);
		backBtn.setVisibility(View.VISIBLE);
		titleView.setOnClickListener(onClickListener);
		titleBar.setBackgroundResource(R.drawable.topbar2);
		uploadImage = (ImageView) findViewById(R.id.upload_logo);
		uploadImage.setImageResource(R.drawable.refresh);
		showMore = (ImageView) findViewById(R.id.show_more);
		showMore.setVisibility(View.VISIBLE);
		uploadImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Each tab gets its own freshly inflated indicator with no parent. The TabHost then attaches
	 * it, so one view can't be reused for two tabs.
	 */
	private void setTab() {

		View tabIndictor = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView tag = (TextView) tabIndictor.findViewById(R.id.tab_tag);
		
		tag.setText(R.string.reommend);
		// The Integer tag is what onTouch casts back with (Integer) v.getTag(). Without it,
		// onTouch would throw.
		tabIndictor.setTag(RECOMMEND);
		tabIndictor.setOnTouchListener(this);
		tagList.put(RECOMMEND, tabIndictor);
		tabIndictor.setBackgroundResource(R.drawable.recommend_tab);

		mTabHost.addTab(mTabHost.newTabSpec("recommend").setIndicator(tabIndictor).setContent(new Intent(this, RecommendListActivity.class)));

		tabIndictor = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		tabIndictor.setBackgroundResource(R.drawable.new_tab);
		tag = (TextView) tabIndictor.findViewById(R.id.tab_tag);
		tabIndictor.setTag(NEW);
		tabIndictor.setOnTouchListener(this);
		tag.setText(R.string.new_pic);
		// dip2px turns 30 dp into pixels for this screen's density, so the left inset looks the
		// same across devices.
		tag.setPadding(ScreenUtil.dip2px(this, 30), 0, 0, 0);
		tagList.put(NEW, tabIndictor);
		mTabHost.addTab(mTabHost.newTabSpec("new").setIndicator(tabIndictor).setContent(new Intent(this, NewListActivity.class)));
		mTabHost.setOnTabChangedListener(onTabChangeListener);

		tabIndictor = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		tag = (TextView) tabIndictor.findViewById(R.id.tab_tag);
		tabIndictor.setTag(CAR);
		tabIndictor.setOnTouchListener(this);
		tag.setText(R.string.car);
		tag.setCompoundDrawablePadding(0);

		tabIndictor.setBackgroundResource(R.drawable.car_tab);
		tagList.put(CAR, tabIndictor);
		mTabHost.addTab(mTabHost.newTabSpec("car").setIndicator(tabIndictor).setContent(new Intent(this, CarListActivity.class)));

		tabIndictor = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		tag = (TextView) tabIndictor.findViewById(R.id.tab_tag);
		// The fourth and last indicator hides its own right-hand line, so no divider trails the
		// last tab.
		tabIndictor.findViewById(R.id.vline).setVisibility(View.GONE);
		tabIndictor.setTag(MM);
		tabIndictor.setOnTouchListener(this);
		tag.setText(R.string.mm);
		tabIndictor.setBackgroundResource(R.drawable.girl_tab);
		tagList.put(MM, tabIndictor);
		mTabHost.addTab(mTabHost.newTabSpec("mm").setIndicator(tabIndictor).setContent(new Intent(this, GirlListActivity.class)));

	}

	/** Tab 切换 监听 */
	private TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {

		/** Tab 切换 */
		public void onTabChanged(String tabId) {
			// Shows the lines for the new selection and hides neighbouring lines, so the divider
			// next to the selected tab isn't drawn twice. Unknown tab ids change nothing,
			// including curTag.
			if (tabId.equals("recommend")) {
				curTag = RECOMMEND;
				tagList.get(RECOMMEND).findViewById(R.id.vline).setVisibility(View.VISIBLE);
				tagList.get(NEW).findViewById(R.id.vline_1).setVisibility(View.GONE);

			} else if (tabId.equals("car")) {
				curTag = CAR;
				tagList.get(CAR).findViewById(R.id.vline_1).setVisibility(View.VISIBLE);
				tagList.get(CAR).findViewById(R.id.vline).setVisibility(View.VISIBLE);
				tagList.get(MM).findViewById(R.id.vline_1).setVisibility(View.GONE);
				tagList.get(NEW).findViewById(R.id.vline).setVisibility(View.GONE);
			} else if (tabId.equals("mm")) {
				curTag = MM;
				tagList.get(MM).findViewById(R.id.vline_1).setVisibility(View.VISIBLE);
				tagList.get(CAR).findViewById(R.id.vline).setVisibility(View.GONE);
				tagList.get(MM).findViewById(R.id.vline).setVisibility(View.GONE);
			} else if (tabId.equals("new")) {
				curTag = NEW;
				tagList.get(RECOMMEND).findViewById(R.id.vline).setVisibility(View.GONE);
				tagList.get(NEW).findViewById(R.id.vline_1).setVisibility(View.VISIBLE);
				tagList.get(NEW).findViewById(R.id.vline).setVisibility(View.VISIBLE);
				tagList.get(CAR).findViewById(R.id.vline_1).setVisibility(View.GONE);
				tagList.get(MM).findViewById(R.id.vline).setVisibility(View.GONE);
			}
		}
	};
	/** 控件对象监听 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		/** 按钮点击 */
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.see_image:
				// With FLAG_ACTIVITY_SINGLE_TOP, if this activity is already on top, Android hands
				// the intent to it instead of creating a second copy.
				intent.setClass(ViewPicTabActivity.this, ViewPicTabActivity.class);
				startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
				break;
			case R.id.search_image:
				// Search, upload and settings each start their screen and finish this one, so back
				// does not return here.
				intent.setClass(ViewPicTabActivity.this, SearchPicActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.upload_image:
				intent.setClass(ViewPicTabActivity.this, UploadPicActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.menu_swtich:
			     // Scales x from 0 to 1 while y stays 1, with the pivot at the view's left edge (0
			     // relative to self). The menu grows rightward over 200 ms. hideAction runs the
			     // reverse.
			     ScaleAnimation showAction = new ScaleAnimation(0f,1f,1f,1f,ScaleAnimation.RELATIVE_TO_SELF, 0f,ScaleAnimation.RELATIVE_TO_SELF,0f);
			        showAction.setDuration(200);
			        showAction.setRepeatCount(0);
			        
			        ScaleAnimation hideAction = new ScaleAnimation(1f,0f,1f,1f,ScaleAnimation.RELATIVE_TO_SELF, 0f,ScaleAnimation.RELATIVE_TO_SELF,0f);
			        hideAction.setDuration(200);
			        hideAction.setRepeatCount(0);
	
				// Visibility changes before the animation starts, so layout takes the final state
				// at once. If the group is INVISIBLE, neither branch runs and the click does
				// nothing.
				if (menuGroup.getVisibility() == View.VISIBLE) {
					menuGroup.clearAnimation();
					menuGroup.setVisibility(View.GONE);
					menuGroup.startAnimation(hideAction);
				} else if (menuGroup.getVisibility() == View.GONE) {
					menuGroup.clearAnimation();
					menuGroup.setVisibility(View.VISIBLE);
					menuGroup.startAnimation(showAction);
				}
				break;
			case R.id.settings_image:
				intent.setClass(ViewPicTabActivity.this, SettingActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.title_logo:
				toggleTitle();
				break;
			case R.id.back:
				finish();
				break;
			}
		};
	};

	/** TAB 触屏切换 */
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the selected tab's indicator return early, so its lines stay as onTabChanged
		// left them.
		int tag = (Integer) v.getTag();
		if (tag == curTag)
			return false;

		// DOWN and MOVE draw the pressed look on the touched indicator's lines. Any other action,
		// such as UP or CANCEL, puts the neighbouring lines back. If the tab really changes,
		// onTabChanged then sets the final state.
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			if (tag == RECOMMEND) {
				tagList.get(RECOMMEND).findViewById(R.id.vline).setVisibility(View.VISIBLE);
				tagList.get(NEW).findViewById(R.id.vline_1).setVisibility(View.GONE);
			} else if (tag == NEW) {
				tagList.get(NEW).findViewById(R.id.vline_1).setVisibility(View.VISIBLE);
				tagList.get(NEW).findViewById(R.id.vline).setVisibility(View.VISIBLE);
				tagList.get(CAR).findViewById(R.id.vline_1).setVisibility(View.GONE);
				tagList.get(RECOMMEND).findViewById(R.id.vline).setVisibility(View.GONE);
			} else if (tag == CAR) {
				tagList.get(CAR).findViewById(R.id.vline_1).setVisibility(View.VISIBLE);
				tagList.get(CAR).findViewById(R.id.vline).setVisibility(View.VISIBLE);
				tagList.get(NEW).findViewById(R.id.vline).setVisibility(View.GONE);
				tagList.get(MM).findViewById(R.id.vline_1).setVisibility(View.GONE);
				tagList.get(MM).findViewById(R.id.vline).setVisibility(View.GONE);
			} else if (tag == MM) {
				tagList.get(CAR).findViewById(R.id.vline).setVisibility(View.GONE);
				tagList.get(MM).findViewById(R.id.vline_1).setVisibility(View.VISIBLE);
			}
		} else {
			if (tag == RECOMMEND) {
				tagList.get(RECOMMEND).findViewById(R.id.vline).setVisibility(View.GONE);
				tagList.get(NEW).findViewById(R.id.vline_1).setVisibility(View.VISIBLE);
			} else if (tag == NEW) {
				tagList.get(NEW).findViewById(R.id.vline_1).setVisibility(View.GONE);
				tagList.get(NEW).findViewById(R.id.vline).setVisibility(View.GONE);
				tagList.get(CAR).findViewById(R.id.vline_1).setVisibility(View.VISIBLE);
				tagList.get(RECOMMEND).findViewById(R.id.vline).setVisibility(View.VISIBLE);
			} else if (tag == CAR) {
				tagList.get(CAR).findViewById(R.id.vline_1).setVisibility(View.GONE);
				tagList.get(CAR).findViewById(R.id.vline).setVisibility(View.GONE);
				tagList.get(NEW).findViewById(R.id.vline).setVisibility(View.VISIBLE);
				tagList.get(MM).findViewById(R.id.vline_1).setVisibility(View.VISIBLE);
				tagList.get(MM).findViewById(R.id.vline).setVisibility(View.VISIBLE);
			} else if (tag == MM) {
				tagList.get(CAR).findViewById(R.id.vline).setVisibility(View.VISIBLE);
				tagList.get(MM).findViewById(R.id.vline_1).setVisibility(View.GONE);
			}
		}
		// Returning false leaves the event unconsumed, so the indicator's own handling still runs
		// and the TabHost can switch tabs.
		return false;
	}

	/** 隐藏 菜单项  */
	public void hiddenMenu() {
		
	     ScaleAnimation showAction = new ScaleAnimation(0f,1f,1f,1f,ScaleAnimation.RELATIVE_TO_SELF, 0f,ScaleAnimation.RELATIVE_TO_SELF,0f);
	        showAction.setDuration(200);
	        showAction.setRepeatCount(0);
	        
	        ScaleAnimation hideAction = new ScaleAnimation(1f,0f,1f,1f,ScaleAnimation.RELATIVE_TO_SELF, 0f,ScaleAnimation.RELATIVE_TO_SELF,0f);
	        hideAction.setDuration(200);
	        hideAction.setRepeatCount(0);

		// The null checks let this run before any onCreate has set the static views.
		if (menuGroup != null && menuGroup.getVisibility() == View.VISIBLE) {
			menuGroup.clearAnimation();
			menuGroup.setVisibility(View.GONE);
			menuGroup.startAnimation(hideAction);
		}
		if (tabs != null && tabs.getVisibility() == View.VISIBLE) {
			// The tab strip slides up and is removed from layout, and the arrow switches to
			// arrow_more to offer expanding again.
			Animation anim = AnimUtil.moveDownToUpAnimation(tabs);
			tabs.setAnimation(anim);
			tabs.setVisibility(View.GONE);
			showMore.setImageResource(R.drawable.arrow_more);
		}
	}

	/**
	 * Flips the tab strip each call. Hiding slides it up and shows arrow_more, and showing slides
	 * it down and shows arrow_more_up. Any state other than VISIBLE, including INVISIBLE, counts
	 * as hidden and gets shown.
	 */
	public static void toggleTitle() {
		if (tabs.getVisibility() == View.VISIBLE) {
			Animation anim = AnimUtil.moveDownToUpAnimation(tabs);
			tabs.setAnimation(anim);
			tabs.setVisibility(View.GONE);
			showMore.setImageResource(R.drawable.arrow_more);
		} else {
			Animation anim = AnimUtil.moveUpToDownAnimationSelf(tabs);
			tabs.setAnimation(anim);
			tabs.setVisibility(View.VISIBLE);
			showMore.setImageResource(R.drawable.arrow_more_up);
		}
	}
}
