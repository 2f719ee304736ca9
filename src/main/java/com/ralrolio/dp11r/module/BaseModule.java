/*
 * Base for device modules that holds an id and a context, and dataChange broadcasts the
 * DATA_CHANGE action that MainActivity's receiver listens for.
 */
package com.ralrolio.dp11r.module;

import android.content.Context;
import android.content.Intent;

import com.ralrolio.dp11r.receiver.DataChangeReceiver;

public class BaseModule {

	Context mContext;
	private String mId;

	public BaseModule(Context context, String id) {
		this.mId = id;
		mContext = context;
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	void dataChange() {
		Intent intent = new Intent();
		intent.setAction(DataChangeReceiver.DATA_CHANGE);
		mContext.sendBroadcast(intent);
	}

	@Override
	public boolean equals(Object o) {
		// Equality depends only on the id, so two instances with the same id are equal whatever
		// their context.
		if (o instanceof BaseModule) {
			BaseModule d = (BaseModule) o;
			return getId().equals(d.getId());
		}
		return false;
	}

}
