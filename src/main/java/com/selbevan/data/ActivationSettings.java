package com.selbevan.data;

import com.google.b.f;
import com.tenpearls.android.utils.JsonUtils;

public class ActivationSettings extends ParsableResponse {
    boolean enrolleePayEnabled;

    public ActivationSettings() {
    }

    @Override
    public void parse2(String jsonInput) {
        f jdata = JsonUtils.parseObject(jsonInput);
        enrolleePayEnabled = JsonUtils.getBoolean(jdata, "enrollee_pay_enabled");
    }

    public boolean isEnrolleePayEnabled() {
        return enrolleePayEnabled;
    }

    public f toJson() {
        f data = new f();
        data.a("enrollee_pay_enabled", enrolleePayEnabled);
        return data;
    }
}
