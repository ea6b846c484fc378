/*
 * Activity base class that adds empty initSuccess and initFail hooks and implements finishAct by
 * calling finish.
 */
package app.activity;

import app.contract.ActivityHost;

/** Base activity. */
public class BaseActivity extends com.common.common.act.v2.template.TemplateActivity implements ActivityHost {

    public void initSuccess() { }

    public void initFail() { }

    @Override
    public void finishAct() {
        finish();
    }
}
