package com.common.common.act.v2.template;

import android.app.Activity;

/** Base of the framework's activities. */
public class TemplateActivity extends Activity {

	public Activity getAct() {
		return this;
	}
}
