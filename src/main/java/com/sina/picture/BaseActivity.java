/*
 * Base Activity for screens that share a title bar and a sliding menu, and that report their
 * resume and pause to MobclickAgent. A subclass sets its layout, then calls initTitleBar and
 * initMenu; both look up views by id, and each view they register must be in the layout, or
 * setting its click listener throws. Every click goes through this class's onClick. Back closes
 * the screen, the menu switch shows or hides the menu group, and each menu item opens its screen
 * and finishes the current one.
 */
package com.sina.picture;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.sina.picture.view.SearchPicActivity;
import com.sina.picture.view.SettingActivity;
import com.sina.picture.view.UploadPicActivity;
import com.sina.picture.view.ViewPicTabActivity;

import java.util.List;

public class BaseActivity extends Activity implements OnClickListener {
    /**
     * Public flag not read or written in this class.
     */
    public boolean mBusy = false;
    /**
     * ARGB value: fully opaque light gray.
     */
    protected int BG_COLOR = 0xFFCCCCCC;
    protected TextView titleText;
    protected Button sortBtn;
    protected View menu;
    /**
     * The four menu icons are looked up but get no click listener here; clicks come through the
     * text views registered in addMenuListener.
     */
    protected ImageView view, search, upload, settings;
    protected View menuGroup, backBtn, menuSwitch,titleView;
    protected Button goBtn;
    protected ImageView optImage;
    protected ImageView uploadImage;
    protected TextView uploadText;
    private View seeImgText, searchImgText, uploadImgText, settingsText;
    private ScaleAnimation showAction, hideAction;

    protected void initMenu() {
        // The animations are built before the listeners are attached, so the first switch click
        // already has them.
        initAnim();
        menu = findViewById(R.id.menu);
        menuSwitch = findViewById(R.id.menu_swtich);
        menuGroup = findViewById(R.id.menu_group);
        seeImgText = findViewById(R.id.see_image);
        searchImgText = findViewById(R.id.search_image);
        uploadImgText = findViewById(R.id.upload_image);
        settingsText = findViewById(R.id.settings_image);
        view = (ImageView) findViewById(R.id.view);
        search = (ImageView) findViewById(R.id.search);
        upload = (ImageView) findViewById(R.id.upload_);
        settings = (ImageView) findViewById(R.id.settings);
        addMenuListener();

    }

    private void addMenuListener() {
        menuSwitch.setOnClickListener(this);
        seeImgText.setOnClickListener(this);
        searchImgText.setOnClickListener(this);
        uploadImgText.setOnClickListener(this);
        settingsText.setOnClickListener(this);
    }

    private void initAnim() {
        // Scales width only, from 0 to full, with the pivot on the left edge, so the menu grows to
        // the right over 200 ms; hideAction is the reverse.
        showAction = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f);
        showAction.setDuration(200);
        showAction.setRepeatCount(0);

        hideAction = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f);
        hideAction.setDuration(200);
        hideAction.setRepeatCount(0);

    }

    protected void initTitleBar() {
        sortBtn = (Button) findViewById(R.id.sort);
        titleText = (TextView)findViewById(R.id.title);
        titleView = findViewById(R.id.title_logo);
        goBtn = (Button) findViewById(R.id.go);
        backBtn = findViewById(R.id.back);
        optImage = (ImageView) findViewById(R.id.option);
        uploadImage = (ImageView) findViewById(R.id.upload_logo);
        uploadText = (TextView) findViewById(R.id.upload_text);
        // Back is the only title-bar view given a listener here; subclasses wire the rest as they
        // need.
        backBtn.setOnClickListener(this);
    }

    /**
     * Returns true for null or for a list with no elements, so a caller can test a result with one
     * check.
     */
    public boolean isEmpty(List result) {
        if (result == null || result.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.see_image:
                intent.setClass(this, ViewPicTabActivity.class);
                startActivity(intent);
                // Each menu item finishes the current screen after starting the next, so menu
                // navigation does not stack screens.
                finish();
                break;
            case R.id.search_image:
                intent.setClass(this, SearchPicActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.upload_image:
                intent.setClass(this, UploadPicActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_swtich:
                // The visibility is changed before the animation starts and any running animation
                // is cleared first, so quick repeated taps always flip the state; an INVISIBLE
                // group matches neither branch and is left as it is.
                if(menuGroup.getVisibility()==View.VISIBLE){
                    menuGroup.clearAnimation();
                    menuGroup.setVisibility(View.GONE);
                    menuGroup.startAnimation(hideAction);
                }else if(menuGroup.getVisibility()==View.GONE){
                    menuGroup.clearAnimation();
                    menuGroup.setVisibility(View.VISIBLE);
                    menuGroup.startAnimation(showAction);
                }
                break;
            case R.id.settings_image:
                intent.setClass(this, SettingActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
    
    protected void onResume() {
        super.onResume();
        // Called after super so the resume is reported once the Activity has finished resuming;
        // onPause follows the same pattern.
        MobclickAgent.onResume(this);
    }
    
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
