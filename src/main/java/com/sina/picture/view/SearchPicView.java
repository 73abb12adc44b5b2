/*
 * Shows a search box and brand, price, type and back controls, and turns each use into a broadcast
 * with action "flipper" that carries a "dowhat" code from Constants. Clicks go through one shared
 * listener keyed on view id. A newline typed into the box is trimmed off and sends SEARCH_VIEW
 * with the keyword. The constructor inflates the layout into this view, then looks up the children
 * and then attaches the listeners, in that order, since the lookups need the inflated children and
 * the listeners need the lookups.
 */
package com.sina.picture.view;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sina.picture.R;
import com.sina.picture.util.Constants;

public class SearchPicView extends LinearLayout {
	private Context context;
	private View view;
	private EditText searchText;
	private Button brandBtn;
	private Button priceBtn;
	private Button typeBtn;
	private View backView;
	InputMethodManager inputMethodManager;
	
	 /**
	  * Shared by the brand, price, type and back views, which are told apart by their ids.
	  */
	 private View.OnClickListener onClickListener = new View.OnClickListener() {
		 
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction("flipper");
				switch (v.getId()) {
				
				
				case R.id.back:
					i = new Intent();
					i.setAction("flipper");
					i.putExtra("dowhat", Constants.BACK);
					break;

				// Back, brand, price and type only set the code; the broadcast after the switch
				// sends it.
				case R.id.brand:
					i.putExtra("dowhat", Constants.BRAND_VIEW);
					break;
				case R.id.price:
					i.putExtra("dowhat", Constants.PRICE_VIEW);
					break;
				case R.id.type:
					i.putExtra("dowhat", Constants.TYPE_VIEW);
					break;
				}
				// Only the four views wired in addListener use this listener, so every broadcast
				// sent here carries one of the four codes.
				context.sendBroadcast(i);
			}
		};
	
		
		private TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String word = s.toString();
				// a trailing newline submits the search
				if(word.length() > 0 && word.charAt(word.length() - 1) == '\n') {
					// All trailing newlines go at once, so setText re-enters this watcher with no
					// newline left at the end. The cursor moves to the end of the trimmed text:
					// "car\n\n" becomes "car" with the cursor at 3.
					searchText.setText(word.replaceAll("\n+$", ""));
					searchText.setSelection(searchText.length());
					Intent i = new Intent();
					i.setAction("flipper");
					i.putExtra("dowhat", Constants.SEARCH_VIEW);
					// Read after setText, so the keyword is the trimmed text: pressing Enter after
					// "car" sends "car".
					i.putExtra("keyword", searchText.getText().toString());
					context.sendBroadcast(i);
				}
			}
		};
	
	
	public SearchPicView(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	 /**
	  * The layout is inflated with no parent and then added as a child, so the findViewById calls
	  * in initComponent only find the children once addView has run.
	  */
	 private void initView() {
			view = LayoutInflater.from(context).inflate(R.layout.search_pic_view, null);
			view.setBackgroundDrawable(null);
			addView(view);
			initComponent();
			addListener();
		}
	 
	 private void initComponent() {
		 searchText = (EditText) findViewById(R.id.search_text);
		 brandBtn = (Button) findViewById(R.id.brand);
		 priceBtn = (Button) findViewById(R.id.price);
		 typeBtn = (Button) findViewById(R.id.type);
		 backView = findViewById(R.id.back);
	 }
	 
	 private void addListener() {
		 searchText.addTextChangedListener(textWatcher);
		 
		 brandBtn.setOnClickListener(onClickListener);
		 priceBtn.setOnClickListener(onClickListener);
		 typeBtn.setOnClickListener(onClickListener);
		 
		 backView.setOnClickListener(onClickListener);
	 }
	
}
