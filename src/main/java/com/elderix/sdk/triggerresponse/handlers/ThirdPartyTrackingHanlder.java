/*
 * Action that only fires tracking and opens nothing. value holds a string array of URLs and posts
 * an optional array, and execute passes both to TriggerResponseUtils.trackUrls. getValue reports
 * the URLs as text.
 */
package com.elderix.sdk.triggerresponse.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.util.JsonUtils;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.ResponseContext;
import com.elderix.sdk.triggerresponse.TriggerResponseUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyTrackingHanlder extends TriggerResponse {
    public static final Parcelable.Creator CREATOR = new ThirdPartyTrackingHandlerCreator();

    private String[] trackingUrls = null;

    public ThirdPartyTrackingHanlder() {
        
    }
    
    public ThirdPartyTrackingHanlder(Parcel in) {
        this.readState(in);
    }

    @Override
    public final boolean parse(JSONObject jsonObj) throws JSONException {
        if(super.parse(jsonObj)) {
            if(jsonObj.has("value")) {
                // The URLs go into trackingUrls, so the base value field stays null for this
                // action.
                this.trackingUrls = JsonUtils.getStringArray(jsonObj, "value");
            }
            if(jsonObj.has("posts")) {
                this.posts = jsonObj.getJSONArray("posts");
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getValue() {
        // Arrays.toString gives "[a, b]" for two URLs and "null" when no value key was parsed.
        return Arrays.toString(this.trackingUrls);
    }

    @Override
    public final void execute(ResponseContext handler) {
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
