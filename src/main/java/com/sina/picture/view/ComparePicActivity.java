/*
 * Shows two car pictures side by side for comparison. The first car comes from the launching
 * intent. The second is picked through a ViewFlipper of search and browse pages, which talk back
 * to this activity through "flipper" broadcasts carrying an int "dowhat" extra. carInfoMap holds
 * the chosen cars under "carInfo1" and "carInfo2", and the compare button hands that map to
 * CompareDetailActivity. indexList records visited flipper pages so back() can step through them.
 * The receiver is registered in onStart and dropped in onStop, which also recycles both bitmaps,
 * so onStart reloads the pictures each time the screen returns.
 */
package com.sina.picture.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Brand;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.domain.Model;
import com.sina.picture.domain.Price;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.AnimUtil;
import com.sina.picture.util.Constants;
import com.sina.picture.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComparePicActivity extends BaseActivity {
	
	private ImageView image1, image2;
	private ViewFlipper container;
	private View imageInfo1, imageInfo2;
	private TextView imageNameText1, imageNameText2;
	private View compare, cutLine;
	private ImageView replaceBtn1, replaceBtn2;
	private CarBrandListView carBrandListView;
	private SearchListView searchListView;
	private SubBrandListView subBrandListView;
	private BroadcastReceiver receiver;
	
	private ChildBrand childBrand;
	private ImageView shadeImage;
	private InputMethodManager inputMethodManager;
	public ImageLoader imageLoader ;
	/**
	 * Bitmaps currently shown in image1 and image2, kept so onStop and the replace buttons can
	 * recycle them.
	 */
	private Bitmap curImage1;
	private Bitmap curImage2;
	private Context context;
	/**
	 * Layout params for the two info panels: downLp pins a panel to the bottom, upLp adds no rule,
	 * and the replace animation moves panel 2 into downLp.
	 */
	private RelativeLayout.LayoutParams downLp, upLp;
	private View loadBar1, loadBar2;
	/**
	 * Flipper page history, oldest first; add() keeps each page at most once and back() pops from
	 * the end.
	 */
	private List<Integer> indexList = new ArrayList<Integer>();
	public interface CompareObserver {
		public void callBack(int type, Object o);
	}
	/**
	 * Keyed only by "carInfo1" and "carInfo2": slot 1 is filled from the intent and slot 2 by a
	 * COMPARE_VIEW broadcast.
	 */
	private HashMap<String, ChildBrand> carInfoMap = new HashMap<String, ChildBrand>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.compare_pic_activity);
		
		// Views must be found before listeners are attached, and the receiver must exist before
		// onStart registers it, so these three calls keep this order.
		initView();
		addListener();
		initBroadcastReceiver();
		Toast.makeText(this, "请选一张图片进行对比", Toast.LENGTH_SHORT).show();;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("flipper");
		registerReceiver(receiver, filter);
		// Picture 1 is reloaded on every start because onStop recycled the previous bitmap.
		sendServer();
		
		// Picture 2 is only restored from the cache here, using the 950-size URL when the image
		// tag is 1; if it is not cached, image2 stays empty after onStop cleared it.
		ChildBrand carInfo2 = carInfoMap.get("carInfo2");
		if(carInfo2 != null){
			int tag = carInfo2.getImageTag();
			String url = carInfo2.getImg();
			if(tag == 1){
				url = StringUtil.getImgUrlBySize(url, Constants.IMG_950);
			}
			curImage2 = imageLoader.getImageFromCache(url, 1);
			if(curImage2 != null)
				image2.setImageBitmap(curImage2);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
		if(imageLoader != null){
			imageLoader.restartThread();
		}
		//防止OUTMOEN
		image1.setImageBitmap(null);
		image2.setImageBitmap(null);
		// Both views were cleared first so neither keeps drawing a recycled bitmap, and the fields
		// are nulled so the next onStop skips them.
		if(curImage1 != null && curImage1.isRecycled() == false){
			curImage1.recycle();
			curImage1 = null;
		}
		if(curImage2 != null && curImage2.isRecycled() == false){
			curImage2.recycle();
			curImage2 = null;
		}
		System.gc();
	}
	private void initView() {
		context = this;
		container = (ViewFlipper) findViewById(R.id.container);
		Animation inAnim = new TranslateAnimation(
				Animation.ABSOLUTE, 320.0f, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		inAnim.setDuration(150);
		inAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		
		Animation outAnim = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -320.0f,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		outAnim.setDuration(150);
		outAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		container.setInAnimation(AnimUtil.inFromRightAnimation());
		container.setOutAnimation(AnimUtil.outToLeftAnimation());
		// Child positions are fixed: 0 SearchPicView, 1 SearchListView, 2 CarModelListView, 3
		// CarPriceListView, 4 CarBrandListView, 5 SubBrandListView. The receiver and back()
		// address pages by these numbers, so inserting or reordering views shifts every case.
		container.addView(new SearchPicView(context), 0);
		searchListView = new SearchListView(context);
		container.addView(searchListView, 1);
		container.addView(new CarModelListView(context), 2);
		container.addView(new CarPriceListView(context), 3);
		carBrandListView = new CarBrandListView(context);
		container.addView(carBrandListView,4);
		subBrandListView = new SubBrandListView(context);
		container.addView(subBrandListView,5);
		container.setDisplayedChild(0);
		// Seeds the history with page 0, which back() never pops because it only removes an entry
		// while more than one remains.
		add(0);
		
		cutLine = findViewById(R.id.cut_line);
		cutLine.setVisibility(View.GONE);
		imageInfo1 = findViewById(R.id.image1_info);
		imageInfo2 = findViewById(R.id.image2_info);
		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		shadeImage = (ImageView) findViewById(R.id.shade);
		// Each info panel is half the screen height plus 7, e.g. 407 for a height of 800.
		downLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				Auto.SCREENHEIGHT/2+7);
		downLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		imageInfo1.setLayoutParams(downLp);
		upLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				Auto.SCREENHEIGHT/2+7);
		imageInfo2.setLayoutParams(upLp);
		loadBar1 = findViewById(R.id.loading1);
		loadBar2 = findViewById(R.id.loading2);
		compare = findViewById(R.id.compare);
		replaceBtn1 = (ImageView) findViewById(R.id.image1_replace);
		replaceBtn2 = (ImageView) findViewById(R.id.image2_replace);
		imageNameText1 = (TextView) findViewById(R.id.image1_name);
		imageNameText2 = (TextView) findViewById(R.id.image2_name);
		inputMethodManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
		// The first replace button and the shade stay hidden until a picture has loaded.
		replaceBtn1.setVisibility(View.GONE);
		shadeImage.setVisibility(View.GONE);
		imageLoader = new ImageLoader(1);
		// Runs last so imageNameText1 is already found when the car name from the intent is
		// written.
		getDataFromIntent();
	}
	
	/**
	 * The launching intent must carry a ChildBrand under "childBrand"; it fills slot 1 and its
	 * name labels picture 1.
	 */
	private void getDataFromIntent() {
		childBrand = (ChildBrand) getIntent().getSerializableExtra("childBrand");
		carInfoMap.put("carInfo1", childBrand);
		imageNameText1.setText(childBrand.getName());
	}
	/**
	 * Loads picture 1 for the car in slot 1. With image tag 1 it first shows any cached copy of
	 * the plain URL as a quick preview, then requests the 950-size URL instead. A bitmap returned
	 * directly by loadImage is shown at once; otherwise the callback shows it when a non-null
	 * bitmap arrives. Either path hides the loading bar.
	 */
	private void sendServer(){
		ChildBrand cb = carInfoMap.get("carInfo1");
		if(cb != null){	
			String url = cb.getImg();
			int tag = cb.getImageTag();
			if(tag == 1){
				Bitmap bitmap = imageLoader.getImageFromCache(url, 1);
				if(bitmap != null){
					Log.i("crash", "initView");
					image1.setVisibility(View.VISIBLE);
					curImage1 = bitmap;
					image1.setImageBitmap(bitmap);
					imageInfo1.setVisibility(View.VISIBLE);
					shadeImage.setVisibility(View.VISIBLE);
				}
				url = StringUtil.getImgUrlBySize(url, Constants.IMG_950);
			}
			Log.i("crash","compic:" +  url);
			Bitmap bitmap = imageLoader.loadImage(url, image1, new ImageLoader.ImageCallBack() {
				
				@Override
				public void imageLoaded(Bitmap bm, String imageUrl) {
					Log.i("crash", "bm:"+bm);
					if(bm != null){
						curImage1 = bm;
						image1.setImageBitmap(bm);
						shadeImage.setVisibility(View.VISIBLE);
						imageInfo1.setVisibility(View.VISIBLE);
						loadBar1.setVisibility(View.GONE);
					}
				}
			});
			Log.i("crash", "bitmap:"+bitmap);
			if(bitmap != null){
				Log.i("crash", bitmap.isRecycled()+" ::: ");
				curImage1 = bitmap;
				image1.setImageBitmap(bitmap);
				image1.setVisibility(View.VISIBLE);
				imageInfo1.setVisibility(View.VISIBLE);
				shadeImage.setVisibility(View.VISIBLE);
				loadBar1.setVisibility(View.GONE);
			}
		}
	}

	private void addListener() {
		replaceBtn1.setOnClickListener(onClickListener);
		replaceBtn2.setOnClickListener(onClickListener);
		compare.setOnClickListener(onClickListener);
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Replacing picture 1 promotes picture 2: panel 2 slides down into the lower slot.
			// When the animation ends, its name and drawable move to panel 1, panel 2 is cleared,
			// and the old first bitmap is recycled after image1 has stopped showing it.
			case R.id.image1_replace:
				
				compare.setVisibility(View.GONE);
				imageInfo1.setVisibility(View.INVISIBLE);
				Animation animation = AnimUtil.moveUpToDownAnimation(imageInfo2, downLp);
				imageInfo2.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						replaceBtn1.setVisibility(View.GONE);
						imageNameText1.setText(imageNameText2.getText());
						image1.setImageDrawable(image2.getDrawable());
						image2.setImageBitmap(null);
						/**
						 * 防止OUTMOEMORY
						 */
						if(curImage1 != null && !curImage1.isRecycled()){
							curImage1.recycle();
						}
						imageInfo1.setVisibility(View.VISIBLE);
						imageInfo2.setVisibility(View.GONE);
					}
				});
				
				// The map is rekeyed the same way, so "carInfo1" then names the promoted car and
				// slot 2 is free; with only one car the map is left alone.
				if(carInfoMap.size() == 2){
					carInfoMap.remove("carInfo1");
					ChildBrand car = carInfoMap.remove("carInfo2");
					carInfoMap.put("carInfo1", car);
				}
				shadeImage.setVisibility(View.VISIBLE);
				cutLine.setVisibility(View.GONE);
				// Both lists are made visible again so the user can pick a new second car.
				searchListView.visibleList();
				subBrandListView.visibleList();
				break;
			// Replacing picture 2 drops the second car and keeps picture 1 in place.
			case R.id.image2_replace:
				compare.setVisibility(View.GONE);
				imageInfo2.setVisibility(View.GONE);
				imageInfo1.setVisibility(View.VISIBLE);
				
				replaceBtn1.setVisibility(View.GONE);
				if(carInfoMap.size() == 2){
					carInfoMap.remove("carInfo2");
				}
				image2.setImageBitmap(null);
				/**
				 * 防止OUTMOEMORY
				 */
				if(curImage2 != null && !curImage2.isRecycled()){
					curImage2.recycle();
				}
				shadeImage.setVisibility(View.VISIBLE);
				cutLine.setVisibility(View.GONE);
				searchListView.visibleList();
				subBrandListView.visibleList();
				break;
			case R.id.compare:
				// Sends the whole map under the "carInfo" extra; HashMap is Serializable, so
				// putExtra accepts it.
				Intent intent = new Intent(ComparePicActivity.this, CompareDetailActivity.class);
				intent.putExtra("carInfo", carInfoMap);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds the receiver that drives page changes and slot 2; an absent "dowhat" extra reads as
	 * 0.
	 */
	private void initBroadcastReceiver() {
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if("flipper".equals(intent.getAction())){
					int flipperTo = intent.getIntExtra("dowhat", 0);
					switch (flipperTo) {
					case Constants.SEARCH_VIEW://车款搜索
						/**
						 * 打开搜索页
						 */
						//隐藏键盘
						View view = getCurrentFocus();
						if(view!=null)
							inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						// Search results go to page 1, filtered by the "keyword" extra, and the
						// page is recorded in the history.
						container.setDisplayedChild(1);
						String key = intent.getStringExtra("keyword");
						searchListView.updateUI(Constants.FLAG_SEARCH, key);
						add(1);
						break;
					case Constants.COMPARE_VIEW://汽车信息，车款
						imageInfo1.setVisibility(View.VISIBLE);
						// The chosen car becomes slot 2, the old picture 2 is cleared and its
						// loading bar shown, and the image is then loaded the same way sendServer
						// loads picture 1.
						ChildBrand carInfo = (ChildBrand) intent.getSerializableExtra("childBrand");
						carInfoMap.put("carInfo2", carInfo);
						imageNameText2.setText(carInfo.getName());
						replaceBtn2.setVisibility(View.GONE);
						image2.setImageBitmap(null);
						imageInfo2.setVisibility(View.VISIBLE);
						loadBar2.setVisibility(View.VISIBLE);
						/**
						 * 如果有图片就显示，加快对比的速度
						 */
						String url = carInfo.getImg();
						int tag = carInfo.getImageTag();
						if(tag == 1){
							Bitmap bitmap = imageLoader.getImageFromCache(url, 1);
							if(bitmap != null){
								curImage2 = bitmap;
								image2.setImageBitmap(bitmap);
								imageInfo2.setVisibility(View.VISIBLE);
								shadeImage.setVisibility(View.VISIBLE);
							}
							url = StringUtil.getImgUrlBySize(url, Constants.IMG_950);
						}
						Bitmap bitmap = imageLoader.loadImage(url, image2, new ImageLoader.ImageCallBack() {
							
							@Override
							public void imageLoaded(Bitmap bm, String imageUrl) {
								if(bm != null){
									curImage2 = bm;
									image2.setImageBitmap(bm);
									// The compare button and both replace buttons are shown only
									// after picture 2 has a bitmap.
									compare.setVisibility(View.VISIBLE);
									replaceBtn1.setVisibility(View.VISIBLE);
									loadBar2.setVisibility(View.GONE);
									replaceBtn2.setVisibility(View.VISIBLE);
								}
							}
						});
						if(bitmap != null){
							curImage2 = bitmap;
							image2.setImageBitmap(bitmap);
							compare.setVisibility(View.VISIBLE);
							replaceBtn1.setVisibility(View.VISIBLE);
							loadBar2.setVisibility(View.GONE);
							replaceBtn2.setVisibility(View.VISIBLE);
						}
						
						shadeImage.setVisibility(View.GONE);
						cutLine.setVisibility(View.VISIBLE);
						break;
					case Constants.TYPE_VIEW://汽车信息，车型
						container.setDisplayedChild(2);
						add(2);
						break;
					case Constants.PRICE_VIEW://汽车信息，价格
						container.setDisplayedChild(3);
						add(3);
						break;
					case Constants.BRAND_VIEW://汽车信息，品牌
						container.setDisplayedChild(4);
						carBrandListView.updatUI();
						add(4);
						break;
					case Constants.TYPE_CHILD_VIEW:
						/**搜索车型，搜索页更新数据**/
						Model carModel = (Model) intent.getSerializableExtra("carModel");
						// The chosen Model becomes the search-list filter, and page 1 is shown and
						// recorded.
						searchListView.updateUI(Constants.FLAG_TYPE, carModel);
						container.setDisplayedChild(1);
						add(1);
						break;
					case Constants.PRICE_CHILD_VIEW:/**搜索价格，搜索页更新数据**/
						Price carPrice = (Price) intent.getSerializableExtra("carPrice");
						searchListView.updateUI(Constants.FLAG_PRICE, carPrice);
						container.setDisplayedChild(1);
						add(1);
						break;
					case Constants.BRAND_CHILD_VIEW://品牌，子品牌列表
						Brand  carBrand = (Brand) intent.getSerializableExtra("carBrand");
						// Sub-brands of the chosen Brand fill page 5 before it is shown.
						subBrandListView.updateUI(Constants.FLAG_BRAND, carBrand);
						container.setDisplayedChild(5);
						add(5);
						break;
					case Constants.SCROLL_VIEW://隐藏图片信息
						// Only a visible panel 1 is animated away, and the shade and dividing line
						// are hidden with it.
						if(imageInfo1.getVisibility() == View.VISIBLE){
							Animation animation1 = AnimUtil.moveUpToDownAnimation(imageInfo1);
							imageInfo1.startAnimation(animation1);
							imageInfo1.setVisibility(View.GONE);
							shadeImage.setVisibility(View.GONE);
							cutLine.setVisibility(View.GONE);
						}
						break;
					case Constants.BACK://点击返回键
						back();
						break;
					default:
						break;
					}
				}
				
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("event", "code:"+event.getAction());
		// The back key goes to back(), so the flipper history is stepped through before the
		// activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			back();
			return false;
		}else{
			return super.onKeyDown(keyCode, event);			
		}
	}
	/**
	 * finish() is called when page 0 is showing or when both info panels are visible. Separately,
	 * when the history holds more than one page, the last page is dropped and the one before it is
	 * shown. For example, [0, 4, 5] becomes [0, 4] and page 4 appears. A single entry is never
	 * popped.
	 */
	public void back(){
		if(container.getDisplayedChild() == 0){
			finish();
		}
		if((imageInfo1.getVisibility() == View.VISIBLE) && 
				(imageInfo2.getVisibility() == View.VISIBLE)){
			finish();
		}
		
		
		if(indexList.size() > 1){
			indexList.remove(indexList.size()-1);
			int index = indexList.get(indexList.size()-1);
			container.setDisplayedChild(index);
		}
	}
	/**
	 * index is an Integer, so remove(index) deletes that value rather than the item at that
	 * position; e.g. [0, 1, 4] with add(1) becomes [0, 4, 1]. Changing the parameter to int would
	 * switch to removal by position.
	 */
	public void add(Integer index){
		if(indexList.contains(index)){
			indexList.remove(index);
		}
		indexList.add(index);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the brand list's letter overlay from the window manager when the activity is
		// destroyed.
		getWindowManager().removeView(carBrandListView.getLetterOverlay());
		System.gc();
	}
}
