/*
 * Action that opens the URL held in value, either in the in-app web view or externally as inapp
 * says, and then reports completion to the handler.
 */
package com.elderix.sdk.triggerresponse.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.ResponseContext;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectHandler extends TriggerResponse {
    public static final Parcelable.Creator CREATOR = new RedirectHandlerCreator();

    public RedirectHandler() {
        
    }
    
    public RedirectHandler(Parcel in) {
        this.readState(in);
    }

    @Override
    public final boolean parse(JSONObject jsonObj) throws JSONException {
        if(super.parse(jsonObj)) {
            if(jsonObj.has("value")) {
                this.value = jsonObj.optString("value");
            }
            return true;
        }
        return false;
    }

    @Override
    public final void execute(ResponseContext handler) {
        // open ignores a null or empty value, but complete still runs afterwards.
        this.open(this.isInApp(), handler.session.context, handler.session.actionContext, this.value, handler.listener);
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
