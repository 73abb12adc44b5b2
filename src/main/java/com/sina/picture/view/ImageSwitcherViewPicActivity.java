/*
 * Shows a list of pictures one at a time in an ImageSwitcher, with a Gallery of thumbnails, and
 * fetches the list from AutoHttpApi in pages through ImageTask. onCreate reads did and isParse,
 * builds the views and asks for the first page; onTaskComplete appends each page to photoList,
 * moves curPosition forward and calls requestBigImage, which shows a cached or thumbnail bitmap
 * and then loads the full image. Flings, gallery taps, pinches and double taps either change
 * curPosition or zoom the current ImageViewTouch, and a fling past the last loaded picture
 * requests the next page. The menu actions read the shared state curPosition, curPhotoId,
 * curBigImg and imageUrl, and back() returns the whole loaded list to PicListActivity.
 */
package com.sina.picture.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Picture;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.http.ImageLoader;
import com.sina.picture.util.AnimUtil;
import com.sina.picture.util.Constants;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.MenuUtil;
import com.sina.picture.util.NotificationUtil;
import com.sina.picture.util.StringUtil;
import com.sina.picture.widget.ImageViewTouch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 切换方式查看图片
 * 
 */
public class ImageSwitcherViewPicActivity extends BaseActivity implements ViewSwitcher.ViewFactory, GestureDetector.OnGestureListener, View.OnTouchListener {
    public static final int UPLOAD = 1;
    /**
     * Set to true by a recognised fling; the next click on the switcher then only clears it and
     * does not toggle the title bar and gallery.
     */
    private boolean isTouch;

    /**
     * Index in photoList of the picture on screen; it starts at -1 so that the increment in
     * onTaskComplete lands on 0 for the first page.
     */
    private int curPosition = -1;
    /**
     * Chooses which Picture fields supply the thumbnail and full-image URLs in getImageUrl,
     * requestBigImage and the adapter.
     */
    private boolean isParse;
    private ImageSwitcher switcher;
    private GestureDetector mGestureDetector;
    private Context context;
    private List<Picture> photoList;
    /**
     * Group id sent to ImageTask for every page and handed back to PicListActivity.
     */
    private String did;
    /**
     * Set when a page comes back shorter than pageSize, or empty without an error; onFling then
     * stops asking for more pages.
     */
    private boolean isLast;
    private Gallery gallery;

    /**
     * At most one fetch runs at a time, because exeImageTask cancels the previous task before it
     * starts a new one.
     */
    private ImageTask imageTask;
    private ImageAdapter imageAdapter;
    private View loadBar;
    private ImageView menuButton;
    private View titleBar;
    private ImageView gridImage;
    /**
     * Photo id of the current picture, passed to ShareWeiboActivity.
     */
    private String curPhotoId;
    /**
     * URL of the full image most recently requested; the load callback compares against it so that
     * late results for earlier pictures are dropped.
     */
    private String curBigImg;

    /**
     * Shared loader for gallery thumbnails; bigImageLoader is a separate instance that onStop
     * stops and onRestart restarts.
     */
    private ImageLoader imageLoader;
    private ImageLoader bigImageLoader;

    private static final String TAG = "Touch";
    // We can be in one of these 3 states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Touch state kept between onTouch calls: DRAG after the first finger goes down, ZOOM only
     * when a second finger lands more than 50 px away, NONE after a finger lifts.
     */
    private int mode = NONE;
    // Remember some things for zooming
    private PointF mid = new PointF();
    /**
     * Finger spacing when the pinch began; each move zooms to the current spacing divided by this
     * value.
     */
    private float oldDist = 1f;
    /**
     * A fling must cover more than this many pixels horizontally and move faster than
     * FLING_MIN_VELOCITY pixels per second before it changes the picture.
     */
    private static final int FLING_MIN_DISTANCE = 100;
    private static final int FLING_MIN_VELOCITY = 200;

    /**
     * Page size for every request; a page shorter than this marks the end of the list.
     */
    private int pageSize = 36;
    /**
     * True from onPreExecute until onPostExecute or onCancelled, so a fling at the end cannot
     * start a second request while one is running.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.image_switcher_activity);
        did = getIntent().getStringExtra("did");
        isParse = getIntent().getBooleanExtra("isParse", false);
        initView();
        // requestImageList reads photoList.size(), and photoList is only created in initView, so
        // this call must come after it.
        requestImageList();
    }

    private void initView() {
        context = this;
        photoList = new Group<Picture>();
        gallery = (Gallery) findViewById(R.id.gallery);
        menuButton = (ImageView) findViewById(R.id.next);
        titleBar = findViewById(R.id.titlebar);
        gridImage = (ImageView) findViewById(R.id.grid);

        mGestureDetector = new GestureDetector(this);
        switcher = (ImageSwitcher) findViewById(R.id.switcher);
        // setFactory has the switcher build its two child views through makeView, so getNextView
        // and getCurrentView only work after this call.
        switcher.setFactory(this);
        switcher.setInAnimation(AnimUtil.inFromRightAnimation());
        switcher.setOutAnimation(AnimUtil.outToLeftAnimation());
        loadBar = findViewById(R.id.loading);
        // Full images get their own loader instance, apart from the shared singleton that fills
        // the gallery.
        bigImageLoader = new ImageLoader(1);
        findViewById(R.id.desc_info).setVisibility(View.GONE);
        imageLoader = ImageLoader.getInstance();
        addListener();
    }

    private void addListener() {
        switcher.setLongClickable(true);
        menuButton.setOnClickListener(onClickListener);
        switcher.setOnClickListener(onClickListener);
        gallery.setOnItemClickListener(onItemClickListener);
        gallery.setOnItemSelectedListener(onItemSelectedListener);
        gridImage.setOnClickListener(onClickListener);
        // Double taps toggle the zoom, and confirmed single taps show or hide the title bar and
        // gallery.
        mGestureDetector.setOnDoubleTapListener(onDoubleTapListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyDown = false;
        Log.i("event", "code:" + event.getAction());
        // The back key goes through back() so that the list screen gets the loaded pictures; the
        // key is not passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        } else {
            isKeyDown = super.onKeyDown(keyCode, event);
        }
        return isKeyDown;
    }

    /**
     * Hands the list screen the loaded pictures along with isParse, did and flag FLAG_VIEWPIC, then finishes
     * this screen.
     */
    private void back() {
        Intent intent = new Intent(this, PicListActivity.class);
        intent.putExtra("isParse", isParse);
        intent.putExtra("did", did);
        intent.putExtra("flag", PicListActivity.FLAG_VIEWPIC);
        // Passing photoList lets the list screen show every page fetched here, which may be more
        // than it sent.
        intent.putExtra("photoList", (ArrayList<Picture>) photoList);
        startActivity(intent);
        finish();

    }

    /**
     * 请求列表中点击的图片的源图
     * 
     * @param url
     */
    private void requestBigImage(String url) {
        String bigImg;
        if (isParse) {
            bigImg = photoList.get(curPosition).getImg();
        } else {
            // Without isParse the full image is the list URL resized to IMG_950; with isParse it is
            // the picture's own img field.
            bigImg = StringUtil.getImgUrlBySize(url, Constants.IMG_950);
        }
        curBigImg = bigImg;
        // A cache hit shows the full image at once and points imageUrl at it, so the menu actions
        // work on the full picture.
        Bitmap curBitmap = bigImageLoader.getImageFromCache(curBigImg, Constants.BIG_PIC);
        if (curBitmap != null) {
            imageUrl = bigImg;
            setBitmap(curBitmap);
            setImageScaleType(ScaleType.FIT_CENTER);
        } else {
            // On a cache miss the IMG_140 thumbnail is shown at once while the full image loads, and
            // imageUrl points at the thumbnail until the full image arrives.
            imageUrl = StringUtil.getImgUrlBySize(url, Constants.IMG_140);
            // The thumbnail may also be missing from the cache; setBitmap then flips to the other
            // view without putting a new bitmap on it.
            Bitmap curBitmapSmall = bigImageLoader.getImageFromCache(imageUrl, 1);
            // 显示小图
            setBitmap(curBitmapSmall);
            setImageScaleType(ScaleType.FIT_CENTER);
            // After the showNext inside setBitmap, the next view is the one that was just hidden,
            // and it is the view passed to the loader.
            ImageViewTouch imageView = (ImageViewTouch) switcher.getNextView();
            // Fades are set after the thumbnail has slid in, so the full image replaces it by
            // fading; callers set the slide animations again before the next move.
            switcher.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            switcher.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            // 请求大图
            loadBar.setVisibility(View.VISIBLE);
            bigImageLoader.loadImage(curBigImg, imageView, new ImageLoader.ImageCallBack() {

                @Override
                public void imageLoaded(Bitmap bm, String imageUrl) {
                    // A full image that arrives after the user has moved on no longer matches
                    // curBigImg and is ignored.
                    if (curBigImg.equals(imageUrl)) {
                        ImageSwitcherViewPicActivity.this.imageUrl = curBigImg;
                        loadBar.setVisibility(View.GONE);
                        // If the load fails, the thumbnail stays on screen, centred at its own
                        // size instead of stretched.
                        if (bm != null) {
                            setBitmap(bm);
                            setImageScaleType(ScaleType.FIT_CENTER);
                        } else {
                            setImageScaleType(ScaleType.CENTER);
                        }
                    }
                }
            });
        }
    }

    private void requestImageList() {
        // Derives the next page number from how many pictures are loaded, in pages of pageSize
        // (36): 0 loaded gives page 1, 36 gives page 2 and 72 gives page 3.
        int curPage = photoList.size() / pageSize + 1;
        exeImageTask(did, curPage);
    }

    private void exeImageTask(String groupId, int page) {
        // An AsyncTask runs only once, so each page needs a new task; a cancelled task gets
        // onCancelled instead of onPostExecute, so its page is never delivered.
        if (imageTask != null) {
            imageTask.cancelTask();
        }
        imageTask = new ImageTask(this);
        imageTask.startTask(groupId, page, pageSize);
    }

    /**
     * Receives each page from ImageTask on the UI thread, with either a result or the exception
     * that stopped the fetch.
     */
    public void onTaskComplete(Group<Picture> result, Exception reason) {
        if (!isEmpty(result)) {
            List<Picture> picInfoList = result;
            // For example, a page of 20 is shorter than 36, so no further pages are requested.
            if (picInfoList.size() < pageSize) {
                isLast = true;
            }
            // The adapter is created once, when the first page arrives, and reads photoList
            // directly.
            if (photoList.size() == 0 && imageAdapter == null) {
                imageAdapter = new ImageAdapter(context);
                gallery.setAdapter(imageAdapter);
            }
            photoList.addAll(picInfoList);
            imageAdapter.notifyDataSetChanged();
            // Moves to the next picture: from -1 to 0 on the first page, and on later pages from
            // the last old item to the first new one (curPosition 35 becomes 36 when a second page
            // of 36 arrives).
            if (curPosition < photoList.size() - 1) {
                switcher.setInAnimation(AnimUtil.inFromRightAnimation());
                switcher.setOutAnimation(AnimUtil.outToLeftAnimation());
                curPosition++;
                curPhotoId = photoList.get(curPosition).getPhotoId();
                gallery.setSelection(curPosition);
                requestBigImage(getImageUrl());
            } else {
                Toast.makeText(context, "\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u5f20\u4e86", Toast.LENGTH_SHORT).show();
            }

        } else {
            // An exception is shown to the user; an empty result without one is treated as the end
            // of the list.
            if (reason != null) {
                NotificationUtil.ToastReason(this, reason);
            } else {
                isLast = true;
            }
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hides the loading bar left over from the previous picture's request.
            loadBar.setVisibility(View.GONE);
            // Tapping the thumbnail that is already shown does nothing.
            if (curPosition != position) {
                Picture carPhoto = (Picture) parent.getAdapter().getItem(position);
                // The slide direction follows whether the tapped picture comes after or before the
                // current one.
                if (position > curPosition) {
                    switcher.setInAnimation(AnimUtil.inFromRightAnimation());
                    switcher.setOutAnimation(AnimUtil.outToLeftAnimation());
                } else {
                    switcher.setInAnimation(AnimUtil.inFromLeftAnimation());
                    switcher.setOutAnimation(AnimUtil.outToRightAnimation());
                }
                curPosition = position;
                curPhotoId = carPhoto.getPhotoId();
                requestBigImage(getImageUrl());
            }
        }
    };

    /**
     * Does nothing, so the setSelection calls elsewhere move the gallery highlight without
     * changing the picture; only clicks do that.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private void setImageScaleType(ScaleType scaleType) {
        // Works on the view currently shown, which after setBitmap is the one just flipped in.
        ImageViewTouch curImage = (ImageViewTouch) switcher.getCurrentView();
        curImage.setScaleType(scaleType);
    }

    /**
     * 设置新图片
     * 
     * @param bm
     */
    public void setBitmap(Bitmap bm) {
        ImageViewTouch nextImage = (ImageViewTouch) switcher.getNextView();
        // A null bitmap leaves whatever the next view already holds.
        if (bm != null) {
            nextImage.setImageBitmap(bm);
        }
        // The listener goes on the current in-animation, so the view that has just been hidden is
        // cleared once each transition ends.
        Animation inAnim = switcher.getInAnimation();
        if (inAnim != null) {
            inAnim.setAnimationListener(animationListener);
        }
        switcher.showNext();
    }

    /**
     * 设置图片比例
     */
    public void setScaleTypeBig() {
        ImageViewTouch imageView = (ImageViewTouch) switcher.getCurrentView();
        imageView.setScaleType(ScaleType.MATRIX);
        // Toggles between two zoom levels: a picture at scale 1 or less goes to 2, and anything
        // larger goes back to 1.
        if (imageView.getScale() <= 1) {
            imageView.zoomTo(2);
        } else {
            imageView.zoomTo(1);
        }
    }

    /**
     * 判断当前图片是否是宽度大于高度
     * 
     * @param bm
     * @return
     */
    public boolean isWidthMore(Bitmap bm) {
        // A null bitmap counts as wider; a square one does not, so 100x100 returns false.
        if (bm == null || bm.getWidth() > bm.getHeight()) {
            return true;
        } else {
            return false;
        }

    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // Once the transition ends, the next view is the one that just left the screen;
            // clearing it means only the visible picture's bitmap stays referenced.
            ImageViewTouch imageView = (ImageViewTouch) switcher.getNextView();
            imageView.setImageBitmap(null);
            System.gc();
        }
    };

    @Override
    public View makeView() {
        // Called twice by setFactory; each view sends its touches to onTouch, which handles
        // pinches and passes other events to the gesture detector.
        ImageViewTouch i = new ImageViewTouch(this);
        i.setOnTouchListener(this);
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling the fetch here also closes its progress dialog while the window is still
        // there.
        if (imageTask != null) {
            imageTask.cancelTask();
        }
        if (bigImageLoader != null) {
            bigImageLoader.stopThread();
        }
        // The shared thumbnail loader is given restartThread here while the full-image loader is
        // stopped; onRestart restarts only the full-image loader.
        if (imageLoader != null) {
            imageLoader.restartThread();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop stopped the full-image loader's thread; the screen shown again needs it back.
        bigImageLoader.restartThread();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for the down event keeps the rest of the gesture coming, which onFling
        // and onScroll need.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // 放大时不切换图片
        ImageViewTouch imageView = (ImageViewTouch) switcher.getCurrentView();
        // A zoomed picture reads swipes as panning, so flings do nothing until the scale is back
        // to 1 or below.
        if (imageView.getScale() > 1) {
            return false;
        }
        Log.i("test2", "action e1:" + e1.getAction() + " e2:" + e2.getAction());
        // A left fling: for example, from x=400 to x=250 is 150 px, more than 100, and the speed
        // must also be over 200 px/s.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            isTouch = true;
            // Fling left
            if (curPosition < photoList.size() - 1) {
                loadBar.setVisibility(View.GONE);
                switcher.setInAnimation(AnimUtil.inFromRightAnimation());
                switcher.setOutAnimation(AnimUtil.outToLeftAnimation());
                curPosition++;
                curPhotoId = photoList.get(curPosition).getPhotoId();
                requestBigImage(getImageUrl());
                gallery.setSelection(curPosition);
            } else {
                // At the last loaded picture a new page is requested only if no fetch is running,
                // the end has not been reached and at least one full page has been loaded; for
                // example, with 20 pictures the end is already known.
                if (!isLoading && !isLast && photoList.size() >= pageSize) {
                    requestImageList();
                } else {
                    // While a fetch is running and the end is not known, nothing happens; the
                    // toast appears only when no more pages can come.
                    if (isLast || photoList.size() < pageSize) {
                        Toast.makeText(context, "\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u5f20\u4e86", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            isTouch = true;
            // Fling right
            if (curPosition > 0) {
                loadBar.setVisibility(View.GONE);
                switcher.setInAnimation(AnimUtil.inFromLeftAnimation());
                switcher.setOutAnimation(AnimUtil.outToRightAnimation());
                curPosition--;
                curPhotoId = photoList.get(curPosition).getPhotoId();
                requestBigImage(getImageUrl());
                gallery.setSelection(curPosition);
            } else {
                Toast.makeText(context, "\u5df2\u7ecf\u662f\u7b2c\u4e00\u5f20\u4e86", Toast.LENGTH_SHORT).show();
            }
        }
        // Returns false even when a fling changes the picture.
        return false;
    }

    public String getImageUrl() {
        String imageUrl;
        // Requires curPosition to be a valid index. With isParse this gives the 140 thumbnail;
        // without it, the plain img URL, which requestBigImage and the adapter then resize.
        if (isParse) {
            imageUrl = photoList.get(curPosition).getImg140();
        } else {
            imageUrl = photoList.get(curPosition).getImg();
        }
        return imageUrl;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        ImageViewTouch imageView = (ImageViewTouch) switcher.getCurrentView();
        // At scale 1 or less the scroll is consumed without moving anything; when zoomed, the
        // picture pans with the finger, because distanceX and distanceY are the previous position
        // minus the current one.
        if (imageView.getScale() <= 1) {
            return true;
        }
        imageView.postTranslateCenter(-distanceX, -distanceY);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageViewTouch view = (ImageViewTouch) v;
        // The mask removes the pointer-index bits, so second-finger down and up events match these
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                Log.i("point", "X0:" + event.getX(0) + "Y0:" + event.getY(0));
                Log.i("point", "X1:" + event.getX(1) + "Y1:" + event.getY(1));
                oldDist = spacing(event);
                Log.d("Touch1", "oldDist=" + oldDist);
                // The fingers must start more than 50 px apart; two fingers at 30 px do not enter
                // zoom mode.
                if (oldDist > 50) {
                    midPoint(mid, event);
                    Log.d(TAG, "mid:" + mid.x + ":" + mid.y);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    float newDist = spacing(event);
                    Log.d(TAG, "newDist=" + newDist + "   " + newDist / oldDist);
                    if (newDist > 50) {
                        // For example, fingers that start 100 px apart and are now 200 px apart
                        // zoom to 2; pinching inward is held at 1, so the picture never shrinks
                        // below its start size.
                        float scale = newDist / oldDist;
                        if (scale < 1) {
                            scale = 1;
                        }
                        view.setScaleType(ScaleType.MATRIX);
                        view.zoomTo(scale, mid.x, mid.y, 200);
                        // Returning here keeps pinch moves away from the gesture detector, so a
                        // pinch does not also fling or scroll.
                        return true;
                    }

                }

                break;
        }
        Log.i("test", "gesture");
        // Every other event, and moves outside zoom mode, go to the gesture detector, which drives
        // onFling, onScroll and the tap callbacks.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (switcher != null) {
            ImageViewTouch nextImage = (ImageViewTouch) switcher.getNextView();
            ImageViewTouch curImage = (ImageViewTouch) switcher.getCurrentView();
            // Drops the bitmaps held by both switcher views when the screen is destroyed.
            nextImage.setImageBitmap(null);
            curImage.setImageBitmap(null);
        }

        if (imageAdapter != null) {
            imageAdapter.clearCache();
            imageAdapter = null;
        }
    }

    private float spacing(MotionEvent event) {
        // Distance between the first two pointers: (0,0) and (30,40) give 50, which is not above
        // the 50 px threshold.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        // Midpoint of the first two pointers: (0,0) and (100,40) give (50,20).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private GestureDetector.OnDoubleTapListener onDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // The title bar and the gallery are each flipped on their own visibility.
            if (titleBar.getVisibility() == View.GONE) {
                titleBar.setVisibility(View.VISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }
            if (gallery.getVisibility() == View.GONE) {
                gallery.setVisibility(View.VISIBLE);
            } else {
                gallery.setVisibility(View.GONE);
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            setScaleTypeBig();
            return false;
        }
    };

    /**
     * URL of the bitmap on screen, which is the thumbnail until the full image arrives; save,
     * wallpaper and MMS share use it.
     */
    private String imageUrl;

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.next:
                    createMenu();
                    break;
                case R.id.grid:
                    back();
                    break;
                case R.id.switcher:
                    // A fling sets isTouch, so the next switcher click is taken up clearing it and
                    // does not toggle the bars.
                    if (isTouch) {
                        isTouch = false;
                    } else {
                        // 标题和文字的显示
                        if (titleBar.getVisibility() == View.GONE) {
                            titleBar.setVisibility(View.VISIBLE);
                        } else {
                            titleBar.setVisibility(View.GONE);
                        }
                        if (gallery.getVisibility() == View.GONE) {
                            gallery.setVisibility(View.VISIBLE);
                        } else {
                            gallery.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 创建弹出对话框
     */
    public void createMenu() {
        // Menu entries come from the image_menu array, and items 0 to 3 are handled by position,
        // so the array order must match these cases.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.select).setItems(R.array.image_menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File cacheFile;
                switch (which) {
                    case 0:
                        // Saving works from the cache file that belongs to imageUrl.
                        cacheFile = FileUtil.getCacheFile(imageUrl);
                        if (FileUtil.saveImage(context, cacheFile, imageUrl)) {
                            Toast.makeText(context, "\u4fdd\u5b58\u5230sdcard\u4e0bsina_auto/download\u6587\u4ef6\u5939\u4e2d", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "\u4fdd\u5b58\u5931\u8d25", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        MenuUtil.setWallpaper(ImageSwitcherViewPicActivity.this, imageUrl);
                        break;
                    case 2:
                        cacheFile = FileUtil.getCacheFile(imageUrl);
                        Intent intent1 = new Intent(Intent.ACTION_SEND);
                        // The intent names a fixed compose activity class; if that activity is not
                        // installed, the ActivityNotFoundException below is caught and a toast is
                        // shown.
                        intent1.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
                        // The stream is a file URI built from the cache file path for imageUrl.
                        String url = "file://" + cacheFile.getAbsolutePath();
                        Log.i("url", url);
                        intent1.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
                        intent1.setType("image/jpeg");
                        try {
                            startActivity(intent1);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "\u65e0\u6cd5\u6253\u5f00\u5f69\u4fe1", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        Intent intent = new Intent();
                        // Without a signed-in user, login is opened first, with flag SEND_WEIBO.
                        if (Auto.user == null) {
                            intent.setClass(ImageSwitcherViewPicActivity.this, LoginActivity.class);
                            intent.putExtra("flag", LoginActivity.SEND_WEIBO);
                            // A negative request code means no result is delivered back to this
                            // screen.
                            startActivityForResult(intent, -1);
                        } else {
                            intent.setClass(ImageSwitcherViewPicActivity.this, ShareWeiboActivity.class);
                            intent.putExtra("photoId", curPhotoId);
                            intent.putExtra("userPhoto", "no");
                            // Sharing uses curBigImg, the full-image URL, even if that image has
                            // not finished loading.
                            intent.putExtra("imageUrl", curBigImg);
                            startActivity(intent);
                        }
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Gallery adapter that reads photoList directly, so every page appended in onTaskComplete
     * appears after notifyDataSetChanged.
     */
    protected class ImageAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return photoList.size();
        }

        @Override
        public Object getItem(int position) {
            return photoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pic_grid_item, null);
                viewHolder = new ViewHolder();
                viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
                convertView.setTag(viewHolder);
            } else {
                Log.i("test", convertView.getTag().getClass().getSimpleName());
                // A recycled view may carry a tag other than a ViewHolder (its class is logged
                // above); a fresh holder then replaces that tag.
                if (convertView.getTag() instanceof ViewHolder) {
                    viewHolder = (ViewHolder) convertView.getTag();
                } else {
                    viewHolder = new ViewHolder();
                    viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
                    convertView.setTag(viewHolder);
                }
            }
            Picture photo = photoList.get(position);
            // Same URL rule as getImageUrl: the IMG_140 resize of img, or the img140 field when
            // isParse is set.
            String img140 = StringUtil.getImgUrlBySize(photo.getImg(), Constants.IMG_140);
            if (isParse) {
                img140 = photo.getImg140();
            }
            // The view is tagged with the URL requested for it before the loader is called.
            viewHolder.pic.setTag(img140);
            imageLoader.DisplayImage(img140, viewHolder.pic);
            return convertView;
        }

        /**
         * Drops the inflater; onDestroy calls this when it releases the adapter.
         */
        public void clearCache() {
            if (inflater != null) {
                inflater = null;
            }
        }

        class ViewHolder {
            ImageView pic;
        }
    }

    /**
     * Fetches one page of pictures on a background thread, shows a progress dialog meanwhile and
     * reports back through onTaskComplete.
     */
    private class ImageTask extends AsyncTask<String, String, Group<Picture>> {

        private String groupId;
        private int page, pageSize;

        ProgressDialog pd = null;

        private AutoHttpApi mHttpApi;
        /**
         * Used only to reach the application object for the HTTP API.
         */
        private ImageSwitcherViewPicActivity mActivity;
        private Exception mReason;

        public ImageTask(ImageSwitcherViewPicActivity activity) {
            mActivity = activity;
            AutoApplication application = (AutoApplication) mActivity.getApplication();
            mHttpApi = application.getAutoHttpApi();
        }

        /**
         * The parameters are stored in fields before execute, so doInBackground takes nothing from
         * its varargs.
         */
        public void startTask(String groupId, int page, int pageSize) {
            this.page = page;
            this.pageSize = pageSize;
            this.groupId = groupId;
            execute();
        }

        /**
         * Shows the progress dialog before the data retrieval.
         */
        protected void onPreExecute() {
            pd = new ProgressDialog(ImageSwitcherViewPicActivity.this);
            pd.setTitle("\u8bf7\u7a0d\u5019");
            pd.setMessage("\u6b63\u5728\u8bf7\u6c42\u6570\u636e");
            pd.show();
            // Set on the UI thread before the fetch starts, so a fling that follows sees the
            // request as running.
            isLoading = true;
        }

        /**
         * Perform the data retrieval.
         * 
         * @param params ignored.
         */
        protected Group<Picture> doInBackground(String... params) {
            Group<Picture> group = null;
            try {
                // Any exception is kept in mReason and the result stays null; onPostExecute passes
                // both to onTaskComplete.
                group = mHttpApi.getPhotoList(groupId, page, pageSize);
            } catch (Exception e) {
                mReason = e;
            }
            return group;
        }

        /**
         * Runs on the UI thread after the data retrieval.
         * 
         * @param result The retrieved page of pictures.
         */
        protected void onPostExecute(Group<Picture> result) {
            if (null != pd && pd.isShowing()) {
                pd.dismiss();
            }
            isLoading = false;
            onTaskComplete(result, mReason);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the loading flag has to be cleared here.
            isLoading = false;
        }

        /**
         * Cancels the task if it is not cancelled yet. The dialog goes here, while the screen's
         * window is still there; onCancelled may come after it is gone.
         */
        public void cancelTask() {
            if (!isCancelled()) {
                // cancel(true) may also interrupt the background thread during the HTTP call.
                cancel(true);
            }
            if (null != pd && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

}
