/*
 * Shows two cars side by side, one pair of pictures per comparison option, and lets the user step
 * through the options by a horizontal fling or by tapping the gallery strip. onCreate reads two
 * ChildBrand entries from the intent, then DetailTask refetches both by id in the background and
 * passes the result to onTaskComplete on the UI thread. onTaskComplete builds photoMap,
 * optionNameList and logoList and fills the first page. Each later step changes curPos, fills the
 * ViewSwitcher's hidden page through getDataFromServer and flips to it; when the in-animation
 * ends, the bitmaps of the page just left are recycled.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.ChildBrand;
import com.sina.picture.domain.Picture;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.AnimUtil;
import com.sina.picture.util.NotificationUtil;
import com.sina.picture.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareDetailActivity extends BaseActivity implements ViewSwitcher.ViewFactory,
        GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Always this activity, set in initView; used for resources and toasts.
     */
    private Context context;
    private TextView titleText;

    /**
     * Holds the two pages made by makeView: getCurrentView is on screen, and getNextView is filled
     * before showNext flips to it.
     */
    private ViewSwitcher container;
    /**
     * Bitmaps of the page being left, copied from curBitmap1 and curBitmap2 at the start of
     * getDataFromServer and recycled in onAnimationEnd or onDestroy.
     */
    private Bitmap preBitmap1;
    private Bitmap preBitmap2;
    /**
     * Latest bitmaps loaded for the shown page, set either from a non-null loader return value or
     * from the loader callback.
     */
    private Bitmap curBitmap1;
    private Bitmap curBitmap2;

    /**
     * Each getDataFromServer call appends the requested URL; a loader callback is accepted only if
     * its URL equals the last entry.
     */
    private List<String> url1List;
    private List<String> url2List;
    
    private LayoutInflater inflater;

    /**
     * Read from the intent extra "carInfo", with entries under the keys "carInfo1" and "carInfo2".
     */
    private Map<String, ChildBrand> carInfoMap;

    private ChildBrand carInfo1;
    private ChildBrand carInfo2;

    /**
     * 1 or 2, set by onTouch from the touched image and read by onSingleTapUp to choose the car.
     */
    private int which = 1;

    private GestureDetector mGestureDetector;
    /**
     * A fling must exceed both the horizontal distance and the horizontal speed thresholds.
     */
    private static final int FLING_MIN_DISTANCE = 100;
    private static final int FLING_MIN_VELOCITY = 200;

    private ImageLoader imageLoader;

    private AsyncTask<Void, Void, Void> serverTask;

    /**
     * Option index to its picture pair; its size is the page count that bounds curPos in onFling.
     */
    private Map<Integer, CompareCar> photoMap;

    /**
     * Gallery TextView to the position it last displayed; a reused view overwrites its own entry,
     * so fishEye styles only the views currently held.
     */
    private Map<TextView, Integer> viewMap;

    /**
     * Drawable id for each option, index-aligned with photoMap and optionNameList.
     */
    private List<Integer> logoList;

    private List<String> optionNameList;
    private OptionAdatper optionAdatper;
    private Gallery optionsGallery;

    /**
     * Index of the shown option in photoMap, kept between 0 and photoMap.size() - 1 by onFling.
     */
    private int curPos = 0;

    private DetailTask detailTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compare_detail_activity);
        initView();
        addListener();
        getDataFromIntent();
        sendServer();
    }
    
    private void sendServer(){
        exeDetailTask();
    }
    
    /**
     * Keeps at most one detail request running by cancelling the previous one before starting a
     * new one.
     */
    private void exeDetailTask() {
		if (detailTask != null) {
			detailTask.cancelTask();
		}
		detailTask = new DetailTask(this);
		detailTask.startTask();
	}
    
    /**
     * Called from DetailTask.onPostExecute on the UI thread, after carInfo1 and carInfo2 have been
     * replaced by the server's versions. On failure it only shows a toast when there is a reason,
     * and the page stays unfilled.
     */
    public void onTaskComplete(Boolean result, Exception reason) {
        if (result) {
            // The length of the option array bounds the loop, so pictures past that length are
            // never shown.
            String[] optionArr = context.getResources().getStringArray(R.array.compare_options);
            List<Picture> photoList1 = carInfo1.getCarPhotoList();
            List<Picture> photoList2 = carInfo2.getCarPhotoList();
            int count = 0;
            for (int i = 0; i < optionArr.length; i++) {
                String img1 = "";
                if (photoList1 != null && photoList1.size() > i) {
                    img1 = photoList1.get(i).getImg();
                }
                String img2 = "";
                if (photoList2 != null && photoList2.size() > i) {
                    img2 = photoList2.get(i).getImg();
                }

                // An option is kept when at least one car has a picture at that index. photoMap
                // keys, optionNameList and logoList stay index-aligned from 0 to count-1. For
                // example, with three options where only the first and third have pictures, the
                // keys are 0 and 1. A car whose list stops short of the index gets a blank picture
                // under the other car's label.
                if (!img1.equals("") || !img2.equals("")) {
                    Picture label = !img1.equals("") ? photoList1.get(i) : photoList2.get(i);
                    Picture blank = new Picture("", label.getName(), "", label.getDrawableId());
                    photoMap.put(count++, new CompareCar(
                            photoList1 != null && photoList1.size() > i ? photoList1.get(i) : blank,
                            photoList2 != null && photoList2.size() > i ? photoList2.get(i) : blank));
                    optionNameList.add(StringUtil.subString(label.getName(), 2));
                    logoList.add(label.getDrawableId());
                }
            }
            
            optionAdatper = new OptionAdatper();
            optionsGallery.setAdapter(optionAdatper);
            
            // The first page is filled straight into the visible view, with no flip or animation.
            ImageView image1 = (ImageView) container.getCurrentView().findViewById(R.id.image1);
            ImageView image2 = (ImageView) container.getCurrentView().findViewById(R.id.image2);
            TextView imageName1 = (TextView) container.getCurrentView().findViewById(R.id.image1_name);
            TextView imageName2 = (TextView) container.getCurrentView().findViewById(R.id.image2_name);

            String url1 = "";
            String url2 = "";
            
            // With no options, each car's main image is shown instead, and the title is left
            // unchanged.
            if (photoMap.size() > 0) {
                url1 = photoMap.get(0).carPhoto1.getImg(); // 优先取对比图
                url2 = photoMap.get(0).carPhoto2.getImg();
                titleText.setText(photoMap.get(0).carPhoto2.getName()); // 对比图的描述
            } else {
                url1 = carInfo1.getImg();
                url2 = carInfo2.getImg();
            }

            if (url1 != null && !url1.equals("")) {
                image1.setTag(url1);
                Log.i("sina", "url1:" + url1);
                // A non-null return value is used at once; the callback covers a bitmap that
                // arrives later.
                Bitmap bm1 = imageLoader.loadResizeImage(url1, image1, new ImageLoader.ImageCallBack() {
                    
                    @Override
                    public void imageLoaded(Bitmap bm, String imageUrl) {
                        curBitmap1 = bm;
                    }
                }, 640);
                if (bm1 != null) {
                    curBitmap1 = bm1;
                }
            } else {
                // A car without a URL gets the placeholder drawable instead of a load.
                image1.setImageResource(R.drawable.nocar_img);
            }

            if (url2 != null && !url2.equals("")) {
                Log.i("sina", "url2:" + url2);
                image2.setTag(url2);
                Bitmap bm2 = imageLoader.loadResizeImage(url2, image2, new ImageLoader.ImageCallBack() {
                    
                    @Override
                    public void imageLoaded(Bitmap bm, String imageUrl) {
                        curBitmap2 = bm;
                    }
                }, 640);
                if (bm2 != null) {
                    curBitmap2 = bm2;
                }
            } else {
                image2.setImageResource(R.drawable.nocar_img);
            }

            imageName1.setText(carInfo1.getName());
            imageName2.setText(carInfo2.getName());

            // curPos is still 0 here, so the first gallery item gets the highlighted style.
            if (optionNameList.size() > 0) {
                fishEye(0);
            } else {
                // With no options there is nothing to pick, so the strip is hidden.
                optionsGallery.setVisibility(View.GONE);
            }
        } else {
            if (reason != null) {
                NotificationUtil.ToastReason(this, reason);
            }
        }
    }

    /**
     * inflater is assigned before setFactory because ViewSwitcher.setFactory calls makeView right
     * away for both pages.
     */
    private void initView() {
        context = this;
        titleText = (TextView) findViewById(R.id.title);
        imageLoader = ImageLoader.getInstance();
        inflater = LayoutInflater.from(this);

        container = (ViewSwitcher) findViewById(R.id.container);
        optionsGallery = (Gallery) findViewById(R.id.option_container);
        optionNameList = new ArrayList<String>();
        container.setFactory(this);
        container.setInAnimation(AnimUtil.inFromRightAnimation());
        container.setOutAnimation(AnimUtil.outToLeftAnimation());
        // The listener belongs to the animation object, so it must be attached again whenever the
        // animations are replaced, as onFling does.
        container.getInAnimation().setAnimationListener(animationListener);

        photoMap = new HashMap<Integer, CompareCar>();
        mGestureDetector = new GestureDetector(this);

        url1List = new ArrayList<String>();
        url2List = new ArrayList<String>();
        
        logoList = new ArrayList<Integer>();
        viewMap = new HashMap<TextView, Integer>();
    }

    @Override
    public View makeView() {
        View view = inflater.inflate(R.layout.two_image_info, null);
        ImageView image1 = (ImageView) view.findViewById(R.id.image1);
        image1.setOnTouchListener(this);
        ImageView image2 = (ImageView) view.findViewById(R.id.image2);
        image2.setOnTouchListener(this);
        return view;
    }

    @SuppressWarnings("unchecked")
    private void getDataFromIntent() {
        carInfoMap = (HashMap<String, ChildBrand>) getIntent().getSerializableExtra("carInfo");
        carInfo1 = carInfoMap.get("carInfo1");
        carInfo2 = carInfoMap.get("carInfo2");
    }

    /**
     * Prepares the hidden page for option pos, and the caller then calls showNext. It clears the
     * old images, shows both spinners, sets names and title, records the requested URLs and shifts
     * the current bitmaps into the pre slots before starting the loads.
     */
    private void getDataFromServer(int pos) {
        ImageView image1 = (ImageView) container.getNextView().findViewById(R.id.image1);
        ImageView image2 = (ImageView) container.getNextView().findViewById(R.id.image2);
        final ProgressBar loadBar1 = (ProgressBar) container.getNextView().findViewById(R.id.loading1);
        final ProgressBar loadBar2 = (ProgressBar) container.getNextView().findViewById(R.id.loading2);

        // Clearing the images first stops the hidden page from showing the pictures it held two
        // steps earlier while the new ones load.
        image1.setImageBitmap(null);
        image2.setImageBitmap(null);
        System.gc();

        loadBar1.setVisibility(View.VISIBLE);
        loadBar2.setVisibility(View.VISIBLE);

        TextView imageName1 = (TextView) container.getNextView().findViewById(R.id.image1_name);
        TextView imageName2 = (TextView) container.getNextView().findViewById(R.id.image2_name);

        CompareCar compareCar = photoMap.get(pos);
        String img1 = compareCar.carPhoto1.getImg();
        String img2 = compareCar.carPhoto2.getImg();
        imageName1.setText(carInfo1.getName());
        imageName2.setText(carInfo2.getName());
        titleText.setText(compareCar.carPhoto1.getName());

        image1.setTag(img1);
        url1List.add(img1);
        url2List.add(img2);
        
        // From here the outgoing page's bitmaps are owned by the pre slots, which onAnimationEnd
        // recycles once the flip is done.
        preBitmap1 = curBitmap1;
        preBitmap2 = curBitmap2;
        
        if (img1 != null && !img1.equals("")) {
            Bitmap bm1 = imageLoader.loadResizeImage(img1, image1, new ImageLoader.ImageCallBack() {

				@Override
                public void imageLoaded(Bitmap bm, String imageUrl) {
					// Example: two quick flings append A and then B. If A arrives first, it does
					// not match B and is recycled; when B arrives it is accepted and the list is
					// cleared. Callbacks that arrive after the clear find an empty list and do
					// nothing.
					if(url1List.size()>0){
						String curUrl1 = url1List.get(url1List.size()-1);
						if (imageUrl.equals(curUrl1)) {
							curBitmap1 = bm;
							url1List.clear();
							loadBar1.setVisibility(View.GONE);
						}else{
							if(bm != null && !bm.isRecycled()){
								Log.i("pre", "recycle1");
								bm.recycle();
								System.gc();
							}
						}
					}
                }
            },640);

            // On an immediate result the spinner is hidden here, and the list entry stays until a
            // callback clears it.
            if (bm1 != null) {
                curBitmap1 = bm1;
                loadBar1.setVisibility(View.GONE);
            }
        } else {
            image1.setImageResource(R.drawable.nocar_img);
            loadBar1.setVisibility(View.GONE);
        }

        // Same as for the first car, with the second car's URL list and spinner.
        if (img2 != null && !img2.equals("")) {
            image2.setTag(img2);
            Bitmap bm2 = imageLoader.loadResizeImage(img2, image2, new ImageLoader.ImageCallBack() {

                @Override
                public void imageLoaded(Bitmap bm, String imageUrl) {
                	if(url2List.size()>0){
                		String curUrl2 = url2List.get(url2List.size()-1);
                        if (imageUrl.equals(curUrl2)) {
                            curBitmap2 = bm;
                            url2List.clear();
                            loadBar2.setVisibility(View.GONE);
                        }else{
                        	if(bm != null && !bm.isRecycled()){
                        		bm.recycle();
                    			System.gc();
                        	}
                        }
                	}
                }
            },640);

            if (bm2 != null) {
                curBitmap2 = bm2;
                loadBar2.setVisibility(View.GONE);
            }
        } else {
            image2.setImageResource(R.drawable.nocar_img);
            loadBar2.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(preBitmap1!=null){
            preBitmap1.recycle();
            preBitmap1 = null;
        }
        if(preBitmap2!=null){
        	preBitmap2.recycle();
        	preBitmap2 = null;
        }
        if(curBitmap1!=null){
        	curBitmap1.recycle();
        	curBitmap1 = null;
        }
        if(curBitmap2!=null){
        	curBitmap2.recycle();
        	curBitmap2 = null;
        }
        // A detail request still running ends with the screen.
        if (detailTask != null) {
            detailTask.cancelTask();
        }
        System.gc();
    }    
    
    @Override
    protected void onStop() {
        super.onStop();
        if (serverTask != null && !serverTask.isCancelled()) {
            serverTask.cancel(true);
        }
        if(imageLoader!=null){
            imageLoader.restartThread();
        }
    }

    private void addListener() {
        container.setOnTouchListener(this);
        optionsGallery.setOnItemClickListener(mOnItemClickListener);
        optionsGallery.setOnItemSelectedListener(onItemSelectedListener);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            // At the last option a toast is shown instead of moving, and the same holds at the
            // first option below.
            if (curPos < photoMap.size() - 1) {
                container.setInAnimation(AnimUtil.inFromRightAnimation());
                container.setOutAnimation(AnimUtil.outToLeftAnimation());
                container.getInAnimation().setAnimationListener(animationListener);
                curPos++;
                getDataFromServer(curPos);
                optionsGallery.setSelection(curPos);
                container.showNext();
            } else {
                Toast.makeText(context, "已经是最后一张了", Toast.LENGTH_SHORT).show();
            }
        } else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            if (curPos > 0) {
                // Going back uses the mirrored animations so the page enters from the left.
                container.setInAnimation(AnimUtil.inFromLeftAnimation());
                container.setOutAnimation(AnimUtil.outToRightAnimation());
                container.getInAnimation().setAnimationListener(animationListener);
                curPos--;
                getDataFromServer(curPos);
                optionsGallery.setSelection(curPos);
                container.showNext();
            } else {
                Toast.makeText(context, "已经是第一张了", Toast.LENGTH_SHORT).show();
            }
        }
        // Returns false whether or not a page changed.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Intent intent = new Intent();
        intent.setClass(this, ImageViewActivity.class);
        if (which == 1) {
            if (photoMap.size() > 0) {
                intent.putExtra("carInfo", photoMap.get(curPos).carPhoto1);
            }else{
                Picture cp1 = new Picture(carInfo1.getId(),carInfo1.getImg());
                intent.putExtra("carInfo", cp1);
            }
        }else if(which == 2){
            if (photoMap.size() > 0) {
                intent.putExtra("carInfo", photoMap.get(curPos).carPhoto2);
            }else{
                Picture cp2 = new Picture(carInfo2.getId(),carInfo2.getImg());
                intent.putExtra("carInfo", cp2);
            }
        }

        startActivity(intent);
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.image1) {
            which = 1;
        } else if (v.getId() == R.id.image2) {
            which = 2;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * A tap on another gallery item jumps straight to that option, using whatever animations were
     * last set; a tap on the current item does nothing.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (curPos != position) {
                curPos = position;
                getDataFromServer(curPos);
                container.showNext();
            }
        }
    };

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.i("anim","anim");
            ImageView image1 = (ImageView)container.getNextView().findViewById(R.id.image1);
            ImageView image2 = (ImageView)container.getNextView().findViewById(R.id.image2);
            if(preBitmap1!=null){
            	Log.i("recycle1", "preBitmap1");
            	image1.setImageBitmap(null);
            	preBitmap1.recycle();
            	preBitmap1 = null;
            }
            if(preBitmap2 != null){
            	Log.i("recycle1", "preBitmap2");
            	image2.setImageBitmap(null);
            	preBitmap2.recycle();
            	preBitmap2 = null;
            }
            System.gc();
        }
    };

    /**
     * Restyles every TextView recorded in viewMap, so items not currently held by the gallery keep
     * whatever style they last had.
     */
    private void fishEye(int pos) {
    	
        Log.i("pos", "optionsList:"+viewMap.size()+" logoList:"+logoList.size()+" curPos:"+curPos);
    	// Styling goes by curPos, not by the argument. The TextView at curPos gets white 22 text
    	// and an underline drawable, and every other recorded TextView gets grey 14 text and just
    	// its logo.
    	for(Map.Entry<TextView, Integer> entry : viewMap.entrySet()){
    		int itemPos = entry.getValue();
    		TextView txt = entry.getKey();
    		if(itemPos!=curPos){
    			Log.i("pos", "pos:"+itemPos+" curPos:"+curPos);
    			// Back to the layout's grey 14 text, as an option left behind may have been current.
    			txt.setTextColor(Color.LTGRAY);
    			txt.setTextSize(14);
    			txt.setCompoundDrawablesWithIntrinsicBounds(0, logoList.get(itemPos),
                        0, 0);
    		}else{
    			txt.setTextColor(Color.WHITE);
    			txt.setTextSize(22);
    			Log.i("pos", "set:"+txt.getTag());
    			txt.setCompoundDrawablesWithIntrinsicBounds(0, logoList.get(itemPos), 0, 
    			        R.drawable.white_line);
    		}
    	}
    }

    /**
     * Builds the gallery items from optionNameList and logoList, recording each view's position in
     * viewMap for fishEye.
     */
    class OptionAdatper extends BaseAdapter {

        @Override
        public int getCount() {
            return optionNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return optionNameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.options_text, null);
                viewHolder.option = (TextView) convertView.findViewById(R.id.option);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The view's tag and its viewMap entry are updated on every bind, so a reused TextView
            // is tied to its new position.
            viewHolder.option.setTag(position);
            viewMap.put(viewHolder.option, position);
            // Binding sets only the logo; the text styling comes from fishEye or from the layout.
            viewHolder.option.setCompoundDrawablesWithIntrinsicBounds(0, logoList.get(position),
                    0, 0);

            return convertView;
        }

        class ViewHolder {
            TextView option;
        }
    }

    /**
     * The two pictures for one option: carPhoto1 for the first car and carPhoto2 for the second,
     * either of which may be a blank picture.
     */
    class CompareCar {

        public CompareCar(Picture carPhoto1, Picture carPhoto2) {
            this.carPhoto1 = carPhoto1;
            this.carPhoto2 = carPhoto2;
        }

        Picture carPhoto1;
        Picture carPhoto2;
    }

    /**
     * Runs on every gallery selection change, including the setSelection calls in onFling, and
     * restyles the items.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			fishEye(curPos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

    class OptionAttribute {
        int fontSize;
        int fontColor;
    }
    
	/**
	 * Refetches both cars by id off the UI thread and reports success or failure back to the
	 * activity.
	 */
	private class DetailTask extends AsyncTask<Void, Void, Boolean> {

		private CompareDetailActivity mActivity;
		private AutoHttpApi mHttpApi;
		private Exception mReason;

		/**
		 * Takes the HTTP API from the application object, so this task is created after the
		 * activity is attached to it.
		 */
		public DetailTask(CompareDetailActivity activity) {
			mActivity = activity;

			AutoApplication application = (AutoApplication) mActivity
					.getApplication();
			mHttpApi = application.getAutoHttpApi();

		}

		public void startTask() {
			/** 注意该接口必须在主线程调用,规范成最后执行execute方法 **/
			this.execute();
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
            try {
                carInfo1 = mHttpApi.getChildBrandById(carInfo1.getId());
                carInfo2 = mHttpApi.getChildBrandById(carInfo2.getId());
            } catch (Exception e) {
                mReason = e;
                result = false;
            }
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mActivity.onTaskComplete(result, mReason);
		}

		/**
		 * Cancels with interruption only if the task is not already cancelled.
		 */
		public void cancelTask() {
			if (!isCancelled()) {
				this.cancel(true);
			}
		}

	}
}
