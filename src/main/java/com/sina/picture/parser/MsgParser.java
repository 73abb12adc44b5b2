/*
 * Maps a server reply to a Msg with a code and a text: 1 with a success text, or -1 with the
 * default upload-failure text. Errors are printed and the current Msg is returned.
 */
package com.sina.picture.parser;

import com.sina.picture.domain.Msg;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgParser extends AbstractParser<Msg> {

	@Override
	public Msg parse(JSONObject json) throws JSONException {
		Msg msg = new Msg(-1, "上传失败");
		try {
			if (json.has("result")) {
				
				// "suc" and "succ" are distinct values that give different success texts.
				if (json.getString("result").equals("suc")) {
					msg = new Msg(1, "上传成功");
				}
				
			    if (json.getString("result").equals("succ")) {
                    msg = new Msg(1, "发送成功");
                }
			}
			// Checked last, so "res" equal to "true" overrides whatever "result" produced.
			if (json.has("res")) {
				
			    String status = json.getString("res");
			    if (status != null) {
			        if (status.equals("true")) {
			            msg = new Msg(1, "发送成功");
                    }
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}

}
