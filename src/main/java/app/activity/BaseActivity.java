package app.activity;

import app.contract.ActivityProvider;

/** Base activity. */
public class BaseActivity extends com.common.common.act.v2.template.TemplateActivity implements ActivityProvider {

    public void initSuccess() { }

    public void initFail() { }

    @Override
    public void finishAct() {
        finish();
    }
}
