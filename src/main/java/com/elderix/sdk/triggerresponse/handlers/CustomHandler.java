/*
 * Action whose value key holds an object: data is a URL or text, tracking is a list of URLs, and
 * should_open decides whether data is opened. parse fills these fields after the base keys and
 * also keeps posts. execute opens data through the shared open path when allowed, then always
 * hands the tracking URLs and posts to TriggerResponseUtils.trackUrls. getText reports data.
 */
package com.elderix.sdk.triggerresponse.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.util.JsonUtils;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.ResponseContext;
import com.elderix.sdk.triggerresponse.TriggerResponseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomHandler extends TriggerResponse {
    public static final Parcelable.Creator CREATOR = new CustomHandlerCreator();

    private JSONObject valueObject = null;
    private String data = null;
    private String[] trackingUrls = null;
    /**
     * Defaults to true, so a value object without should_open still opens data.
     */
    private boolean shouldOpen = true;

    public CustomHandler() {
    }

    public CustomHandler(Parcel in) {
        this.readState(in);
    }

    @Override
    public final boolean parse(JSONObject jsonObj) throws JSONException {
        if(super.parse(jsonObj)) {
            if(jsonObj.has("value")) {
                // getJSONObject throws JSONException when value is not an object, and that ends
                // parse with the exception.
                this.valueObject = jsonObj.getJSONObject("value");
                if(valueObject.has("data")) {
                    this.data = valueObject.getString("data");
                }
                if(valueObject.has("tracking")) {
                    this.trackingUrls = JsonUtils.getStringArray(valueObject, "tracking");
                }
                if(valueObject.has("should_open")) {
                    this.shouldOpen = valueObject.getBoolean("should_open");
                }
            }
            if(jsonObj.has("posts")) {
                this.posts = jsonObj.getJSONArray("posts");
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getText() {
        return (this.data != null) ? this.data : "";
    }

    @Override
    public final void execute(ResponseContext handler) {
        if(this.shouldOpen) {
            this.open(this.isInApp(), handler.session.context, handler.session.actionContext, this.data, handler.listener);
        }
        // Tracking runs whether or not data was opened.
        TriggerResponseUtils.trackUrls(handler, this.trackingUrls, this.posts);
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
