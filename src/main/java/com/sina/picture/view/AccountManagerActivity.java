/*
 * Lists the saved accounts from the database, marks the one equal to Auto.user, and lets the user
 * add, delete or switch accounts. Tapping a row runs LoginTask, which logs in on a background
 * thread and, on success, sets curPos, updates the database, stores the current uid in preferences
 * and moves the marker through curMap. getView fills delMap and curMap with each bound row's views
 * and positions, which the edit toggle and LoginTask later walk. Starting a switch cancels any
 * earlier task, and onStop cancels the running one.
 */
package com.sina.picture.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.db.DBInterface;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.User;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.preferences.Preferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账号管理界面
 * @Title: AccountManagerActivity.java
 */
public class AccountManagerActivity extends BaseActivity{
	private ListView accountListView;
	private Button addAccountBtn;
	private UserAdapter userAdapter;
	private List<User> userList;
	private final int ADD_ACCOUNT = 1;
	/**
	 * Keys are the delete buttons of rows bound so far; recycled views keep one key, whose value
	 * is overwritten with the latest position. The edit toggle reads only the keys.
	 */
	private HashMap<View, Integer> delMap = new HashMap<View , Integer>();
	/**
	 * Holds each bound row's current-account marker with its position, so LoginTask can show the
	 * marker whose value equals curPos and hide the others.
	 */
	private HashMap<View , Integer> curMap = new HashMap<View , Integer>();
    private LayoutInflater inflater;
    /**
     * EDIT and FINISH are stored as the uploadImage tag, and the click handler reads the tag back
     * to choose the next state.
     */
    private final int EDIT = 1;
    private final int FINISH = 2;
    /**
     * Index into userList of the current account, or -1 when none matched or the current row was
     * deleted.
     */
    private int curPos = -1;
    
    private LoginTask loginTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.account_manager);

    	initView();
    	initData();
    	addListener();
    }
    
    private void initView(){
    	initTitleBar();
    	accountListView = (ListView) findViewById(R.id.account_list);
    	inflater = LayoutInflater.from(this);
    	View footerView = inflater.inflate(R.layout.footer_add_account, null);
    	addAccountBtn = (Button) footerView.findViewById(R.id.add_account);
    	// Passing false makes the footer unselectable, so it starts no account switch.
    	accountListView.addFooterView(footerView, null, false);
    }
    
    @Override
    protected void initTitleBar() {
    	super.initTitleBar();
		uploadImage.setImageResource(R.drawable.edit);
		// onClick casts this tag to Integer, so it must be set before the first click.
		uploadImage.setTag(EDIT);
		uploadImage.setVisibility(View.VISIBLE);
    	
    	titleText.setText("账号管理");
    	titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    	titleText.setVisibility(View.VISIBLE);
    	
    	titleView.setVisibility(View.GONE);
    }
    
    /**
     * Must run after initView, which creates accountListView. If Auto.user is null or matches no
     * stored user, the loop ends and curPos stays -1.
     */
    private void initData(){
    	//用户列表数据
    	userList = DBInterface.getInstance(this).getUserList();
    	User curUser = Auto.user;
    	int i = 0;
    	for(User user : userList){
    		if(curUser != null && curUser.equals(user)){
    			curPos = i;
    			break;
    		}
    		i ++;
    	}
    	userAdapter = new UserAdapter();
    	accountListView.setAdapter(userAdapter);
    }
    
    private void addListener(){
    	//添加account
    	addAccountBtn.setOnClickListener(onClickListener);
    	//编辑/完成切换
    	uploadImage.setOnClickListener(onClickListener);
    	//切换当前账号
    	accountListView.setOnItemClickListener(onItemClickListener);
    }
    
    /**
     * An AsyncTask can run only once, so every switch builds a new task after cancelling the
     * previous one.
     */
    private void exeLoginTask(int pos, User user){
        if (loginTask != null) {
            loginTask.cancelTask();
        }
        //切换用户
        loginTask = new LoginTask(this);
        loginTask.startTask(user , pos);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        // Cancelling here also dismisses the progress dialog while the window still exists.
        if (loginTask != null) {
            loginTask.cancelTask();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		 Intent data) {
		// The new account is appended at the end without reloading the database, so curPos still
		// points at the same row.
		if(ADD_ACCOUNT == requestCode && resultCode == RESULT_OK){
			User user = (User) data.getSerializableExtra("user");
			userList.add(user);
			userAdapter.notifyDataSetChanged();
		}
    };
    
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
    	@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
    		final int pos = position;
    		// Row positions map directly onto userList indexes because the footer is not
    		// selectable.
    		final User user = userList.get(position);
    		exeLoginTask(pos , user);
			}
    };
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_account:
				Intent intent = new Intent(AccountManagerActivity.this , LoginActivity.class);
				intent.putExtra("flag", LoginActivity.ACCOUNT_MANAGER);
				startActivityForResult(intent, ADD_ACCOUNT);
				break;
			case R.id.upload_logo://编辑/完成切换
				// Only delete buttons already recorded in delMap change visibility. getView never
				// sets that visibility, so a row inflated later takes it from the layout.
				int flag = (Integer) uploadImage.getTag();
				switch (flag) {
				case EDIT:
					for(Map.Entry<View, Integer> entry : delMap.entrySet()){
						View view = entry.getKey();
						view.setVisibility(View.VISIBLE);
					}
					uploadImage.setTag(FINISH);
					uploadImage.setImageResource(R.drawable.finish);
					break;
				case FINISH:
					for(Map.Entry<View ,Integer> entry : delMap.entrySet()){
						View view = entry.getKey();
						view.setVisibility(View.GONE);
					}
					uploadImage.setImageResource(R.drawable.edit);
					uploadImage.setTag(EDIT);
					break;
				default:
					break;
				}
				break;

			default:
				break;
			}
		}
	};
	
    /**
     * Captures the position the row had when bound. After a delete, notifyDataSetChanged rebinds
     * the rows, so each button gets a fresh index.
     */
    private void addListener(Button delete , int position){
    	final int pos = position;
    	delete.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// Example: with rows a, b, c and curPos 2, deleting row 1 lowers curPos to 1.
    			// Deleting row 2 instead logs in to row 1, which is b.
    			User user = userList.remove(pos);
        		// Removing the row first leaves index pos - 1 unchanged. Only a current row that
        		// is not the first switches to the row above; deleting the current first row
        		// starts no switch. Either way no row is marked until a switch succeeds.
        		if(curPos == pos && pos > 0){
        			curPos = -1;
        			exeLoginTask(pos - 1 , userList.get(pos - 1));
        		} else if(pos < curPos){
        			// The current row moved up with the row deleted above it.
        			curPos--;
        		} else if(curPos == pos){
        			curPos = -1;
        		}
        		
        		// The database row is removed after the in-memory list, using the removed User
        		// object.
        		DBInterface.getInstance(AccountManagerActivity.this).deleteUser(user);
    			userAdapter.notifyDataSetChanged();
    		}
    	});
    }
	
	class UserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return userList.size();
		}

		@Override
		public Object getItem(int position) {
			return userList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_list_item, null);
				viewHolder  = new ViewHolder();
				viewHolder.username = (TextView)convertView.findViewById(R.id.username);
				viewHolder.delete  = (Button)convertView.findViewById(R.id.delete);
				viewHolder.current = (ImageView) convertView.findViewById(R.id.current);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Each bind overwrites the map value for these reused views, so a view's value is
			// always the row it shows now.
			delMap.put(viewHolder.delete, position);
			curMap.put(viewHolder.current, position);
			// The marker is hidden first because a recycled view may still show the previous row's
			// marker.
			viewHolder.current.setVisibility(View.INVISIBLE);
			if(position == curPos){
				viewHolder.current.setVisibility(View.VISIBLE);
			}
			// Setting a new listener replaces the one left from the view's previous row.
			addListener(viewHolder.delete ,position);
			viewHolder.username.setText(userList.get(position).getUserName());
			return convertView;
		}
		
		class ViewHolder{
			TextView username;
			Button delete;
			ImageView current;
		}
	}
	
    /**
     * Runs a single login for the chosen user. pos is the row index to mark as current once the
     * login succeeds.
     */
    private class LoginTask extends AsyncTask<Void, Void , User>{
    	ProgressDialog pd = null;
    	private AutoApplication application;
        private AutoHttpApi mHttpApi;
        private User user;
        private Exception mReason;
        private int pos;
        private AccountManagerActivity mActivity;
        
        public LoginTask(AccountManagerActivity activity) {
            mActivity = activity;
            application = (AutoApplication)mActivity.getApplication();
            mHttpApi = application.getAutoHttpApi();
        }

        public void startTask(User user , int pos) {
            this.user = user;
            this.pos = pos;
            // execute runs onPreExecute on the calling thread to show the dialog before
            // doInBackground starts.
            execute(new Void[]{});
        }
        
        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(AccountManagerActivity.this);
            pd.setMessage("账号切换中");
            pd.setTitle("请稍候");
            pd.show();
        }
    	@Override
    	protected User doInBackground(Void... params) {
    		User userR = null;
            try {
				// Any exception is kept in mReason and leaves userR null, which onPostExecute
				// reports as a failed switch.
				userR = mHttpApi.login(user.getUserName(), user.getPassword());
			} catch (Exception e) {
				mReason = e;
			}
			return userR;
    	}
    	
    	@Override
    	protected void onPostExecute(User result) {
            if (null != pd && pd.isShowing()) {
                pd.dismiss();     
            }
    		if (result != null) {
    			// pos is the index captured when the task started.
    			curPos = pos;
    			//如果该用户已存在，需要更新
    			if(DBInterface.getInstance(AccountManagerActivity.this).userIsExist(result.getUserName(), result.getPassword())){
    				DBInterface.getInstance(AccountManagerActivity.this).updateUser(Auto.user);
    			}
    			//将当前用户id写入Preferences
    			Preferences.insertCache(application.getPreferences(), "current_uid", result.getId());
    			
    			// Only views already bound are in curMap. Comparing the Integer value with the int
    			// curPos unboxes it.
    			for(Map.Entry<View, Integer> entry : curMap.entrySet()){
    				if(entry.getValue() == curPos){
    					entry.getKey().setVisibility(View.VISIBLE);
    				}else{
    					entry.getKey().setVisibility(View.INVISIBLE);
    				}
    			}
    			Toast.makeText(AccountManagerActivity.this, "切换用户成功", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(AccountManagerActivity.this, "切换用户失败", Toast.LENGTH_SHORT).show();
			}
    	}
    	
        /**
         * The dialog goes here, while the screen's window is still there; onCancelled may come
         * after it is gone.
         */
        public void cancelTask() {
            // cancel(true) asks the task to stop and allows the background thread to be
            // interrupted. It also keeps onPostExecute from running.
            if (!isCancelled()) {
                cancel(true);
            }
            if (null != pd && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }
}
