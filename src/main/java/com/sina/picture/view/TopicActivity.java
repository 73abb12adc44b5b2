/*
 * Lets the user pick or type a topic, then returns it to the caller with '#' on each side as the
 * "topic" extra and RESULT_OK before finishing. On creation, topics stored through DBInterface are
 * listed under a heading row. When Auto.msgPush is set, a background TopicTask also fetches hot
 * topics from AutoHttpApi and appends them under a second heading. One TopicAdapter holds both
 * kinds of row and tells heading rows apart by their positions. A typed topic is saved to
 * DBInterface before it is returned, whether the create button is pressed or the user types a
 * newline.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.picture.AutoApplication;
import com.sina.picture.BaseActivity;
import com.sina.picture.R;
import com.sina.picture.db.DBInterface;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.Group;
import com.sina.picture.domain.Topic;
import com.sina.picture.http.AutoHttpApi;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TopicActivity extends BaseActivity {
    private ListView topicListView;
    private EditText newTopicText;
    private Button createBtn;
    /**
     * Shared with TopicTask, which appends hot topics to it once the fetch completes.
     */
    private TopicAdapter mAdapter;
    /**
     * Kept so that starting a new fetch can cancel one that is still running.
     */
    private TopicTask topicTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_activity);
        initView();
        // initView must run first, because initData sets the adapter on the list view that
        // initView looks up.
        initData();
        addListener();
    }
    
    private void initView() {
        topicListView   = (ListView)findViewById(R.id.topic_list);
        createBtn       = (Button)findViewById(R.id.create);
        newTopicText    = (EditText)findViewById(R.id.new_topic);
    }
    
    private void initData() {
        mAdapter = new TopicAdapter();
        topicListView.setAdapter(mAdapter);
        List<String> topList = DBInterface.getInstance(this).getTopicList();
        // The heading is added only when there is at least one stored topic; a null list adds
        // neither heading nor rows.
        if (topList != null && topList.size() > 0) {
            mAdapter.addSeparatorItem("我的话题");
        }
        if (topList != null) {
            // Walks the stored list backwards, so a database list [a, b, c] is shown as c, b, a
            // under the heading.
            for (int i = topList.size() - 1; i >= 0; i--) {
                mAdapter.addItem(topList.get(i));
            }
        }
        if (Auto.msgPush) {
            exeTopicTask();
        }
    }
    
    private void exeTopicTask() {
        if (topicTask != null) {
            topicTask.cancelTask();
        }
        topicTask = new TopicTask(this);
        topicTask.startTask();
    }
    
    private void addListener() {
        topicListView.setOnItemClickListener(mOnItemClickListener);
        createBtn.setOnClickListener(mOnClickListener);
        newTopicText.addTextChangedListener(textWatcher);
    }
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.create:
                create();
                break;
            default:
                break;
            }
        }
    };
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String topic = (String) parent.getItemAtPosition(position);
            Intent intent = new Intent(TopicActivity.this, UploadActivity.class);
            TopicAdapter topicAdapter = (TopicAdapter)(parent.getAdapter());
            // Heading rows are ignored on click, so tapping one leaves the activity open; any
            // other row is returned as the result.
            if (topicAdapter.getItemViewType(position) != TopicAdapter.TYPE_SEPARATOR) {
                intent.putExtra("topic", "#" + topic + "#");
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };
    
    public void create() {
        String newTopic = newTopicText.getText().toString();
        // The trim is used only for the emptiness check. Input " x " is saved as " x " and
        // returned as "# x #".
        if (newTopic.trim().equals("")) {
            Toast.makeText(TopicActivity.this, "话题不能为空", Toast.LENGTH_SHORT).show();
        } else {
            DBInterface.getInstance(TopicActivity.this).addTopic(newTopic);
            Intent intent = new Intent(TopicActivity.this, UploadActivity.class);
            newTopic = "#" + newTopic + "#";
            intent.putExtra("topic", newTopic);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        // Treats a trailing newline as the end of input. For "abc\n", the text is reset to "abc",
        // the cursor is placed at index 3, and create runs.
        @Override
        public void afterTextChanged(Editable s) {
            String word = s.toString();
            if (word.length() > 0 && word.charAt(word.length() - 1) == '\n') {
                // setText fires afterTextChanged again, but the new text no longer ends in a
                // newline, so the handler does not recurse.
                newTopicText.setText(word.subSequence(0, word.length()-1));
                newTopicText.setSelection(word.length()-1);
                // 执行输入完成操作
                create();
            }
        }
    };
    
    /**
     * List adapter over a flat list of strings in which selected positions are rendered as section
     * headings. Rows are only ever appended, so a stored position keeps pointing at the same
     * string.
     */
    private class TopicAdapter extends BaseAdapter {
        
        private final static int TYPE_ITEM = 0;
        private final static int TYPE_SEPARATOR = 1;
        private final static int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
        
        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater mInflater;
        /**
         * Positions in mData that are headings; getItemViewType looks them up to choose the
         * layout.
         */
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
        
        public TopicAdapter(){
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public void addItem(String item) {
            mData.add(item);
            this.notifyDataSetChanged();
        }
        
        public void addSeparatorItem(String item) {
            mData.add(item);
            // Records the index of the string just appended, so the heading's position matches its
            // place in mData.
            mSeparatorsSet.add(mData.size() - 1);
            this.notifyDataSetChanged();
        }
        
        @Override
        public int getItemViewType(int position) {
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }
        
        @Override
        public int getViewTypeCount() {
            // Reports two view types so that the ListView only hands back a recycled view of the
            // type being requested, which keeps the holder cast in getView valid.
            return TYPE_MAX_COUNT;
        }
        
        @Override
        public int getCount() {
            return mData.size();
        }
        
        @Override
        public String getItem(int position) {
            return mData.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            System.out.println("getView " + position + " " + convertView + " type = " + type);
            // A new view is inflated with the layout for its type, and its holder is stored as the
            // tag. A recycled view reuses its tagged holder, so findViewById runs only once per
            // view.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.topic_item, null);
                    holder.textView = (TextView)convertView.findViewById(R.id.topic);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.title_item, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.title);
                    break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Every row is shown with '#' on each side, heading rows included.
            holder.textView.setText("#" + mData.get(position) + "#");
            return convertView;
        }
        
    }
    
    public static class ViewHolder {
        public TextView textView;
    }
    
    /**
     * Fetches hot topics off the main thread. The result is added to the activity's adapter on the
     * main thread in onPostExecute.
     */
    private class TopicTask extends AsyncTask<Void, Void, Group<Topic>> {
        private Exception mReason;
        private AutoApplication application;
        private TopicActivity mActivity;
        private AutoHttpApi mHttpApi;
        
        public TopicTask(TopicActivity activity) {
            mActivity = activity;
            application = (AutoApplication)mActivity.getApplication();
            mHttpApi = application.getAutoHttpApi();
        }
        
        public void startTask() {
            execute();
        }
        
        @Override
        protected Group<Topic> doInBackground(Void... params) {
            Group<Topic> group = null;
            try {
                // Any exception from the HTTP call is caught and stored in mReason, and the task
                // then returns null.
                group = mHttpApi.getHotTopic();
            } catch (Exception e) {
                mReason = e;
            }
            return group;
        }
        
        @Override
        protected void onPostExecute(Group<Topic> result)
        {
            // A null result, as after a failed request, leaves the list unchanged.
            if (result != null) {
                // The heading goes after all rows already present, so hot topics always follow the
                // stored topics.
                mAdapter.addSeparatorItem("热门话题");
                for (int i = 0; i < result.size(); i++) {
                    mAdapter.addItem(result.get(i).getName());
                }
            }
        }
        
        public void cancelTask()
        {
            // cancel(true) may interrupt the thread running doInBackground. A cancelled task does
            // not call onPostExecute, so its results are never added.
            if (!isCancelled())
            {
                this.cancel(true);
            }
        }
    }

}
