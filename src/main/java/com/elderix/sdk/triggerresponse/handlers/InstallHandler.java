package com.elderix.sdk.triggerresponse.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.util.JsonUtils;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.ResponseContext;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallHandler extends TriggerResponse {
    public static final Parcelable.Creator CREATOR = new InstallHandlerCreator();

    private boolean httpLink = false;

    public InstallHandler() {
    }

    public InstallHandler(Parcel in) {
        this.readState(in);
    }

    @Override
    public final boolean parse(JSONObject jsonObj) throws JSONException {
        if(super.parse(jsonObj)) {
            if(jsonObj.has("value")) {
                this.value = jsonObj.getString("value");
                if(!JsonUtils.isEmpty(this.value)) {
                    this.httpLink = (this.value.indexOf("http://") != -1 || this.value.indexOf("https://") != -1);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void execute(ResponseContext handler) {
        if(this.httpLink) {
            this.open(this.isInApp(), handler.session.context, handler.session.actionContext, this.value, handler.listener);
        } else {
            // A market URL is not http(s), so open always sends it through ACTION_VIEW, even when
            // inApp is set.
            this.open(this.isInApp(), handler.session.context, handler.session.actionContext, String.format("market://details?id=%s", this.value), handler.listener);
        }
        handler.complete();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeState(dest);
    }
}
