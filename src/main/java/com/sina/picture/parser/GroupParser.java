/*
 * Turns a JSON array, or the "car_photoArray_detail" array inside a JSON object, into a Group. It
 * passes each element to a sub-parser and collects the non-null results. When caching is enabled,
 * the raw array text is first written to a file through FileUtil.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.AutoType;
import com.sina.picture.domain.Group;
import com.sina.picture.util.FileUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupParser<T extends AutoType> extends AbstractParser<Group> {

    /**
     * Receives every element; its result decides whether an element becomes an item.
     */
    private Parser<? extends AutoType> mSubParser;
    private boolean mCache;
    private String fileName;
    
    public String ENCODE ="UTF-8";
	
    /**
     * Caching stays off here, because mCache defaults to false.
     */
    public GroupParser(Parser<? extends AutoType> subParser) {
		mSubParser = subParser;
	}
    
    /**
     * When cache is true, fileName names where FileUtil.saveJson writes the raw array before each
     * array parse.
     */
    public GroupParser(Parser<? extends AutoType> subParser, String fileName, boolean cache) {
        mCache = cache;
        this.fileName = fileName;
		mSubParser = subParser;
	}

	public Group parse(JSONArray jsonArray) throws JSONException {
		if(mCache){
			// The whole array is saved before parsing, so the saved text does not depend on
			// whether parsing succeeds.
			FileUtil.saveJson(fileName, jsonArray.toString());
		}
		Group<AutoType> group = new Group<AutoType>();
		parse(group, jsonArray);
		return group;
	}
	@Override
	public Group parse(JSONObject json) throws JSONException {
	    Group<AutoType> group = new Group<AutoType>();
	    // Only the "car_photoArray_detail" key is used. An object without it gives an empty group.
	    Iterator<String> it = json.keys();
	    while (it.hasNext()) { 
	        //获得key 
	        String key = it.next(); 
	        
	        if (key.equals("car_photoArray_detail")) { 
	            parse(group,json.getJSONArray("car_photoArray_detail"));
	        } 
	    } 
		return group;
	}
	
	private void parse(Group<AutoType> group,JSONArray jsonArray) throws JSONException{
	    int len = jsonArray.length();
		for(int i = 0; i < len; i++){
			Object element = jsonArray.get(i);
			AutoType item;
			// Nested arrays go to the sub-parser's array form, which in AbstractParser returns
			// null unless overridden. Any other element is cast to JSONObject, so a string or
			// number element throws ClassCastException.
			if (element instanceof JSONArray) {
			    item = mSubParser.parse((JSONArray)element);
            } else {
                item = mSubParser.parse((JSONObject)element);
            }
			// Null results, such as a Brand2Parser brand with an empty initial, are skipped, so
			// the group can be shorter than the array.
			if (item != null) {
			    group.add(item);
            }
		}
	}

}
