/*
 * Action with no behavior of its own: execute only reports completion to the handler, and
 * parceling goes through the base class's JSON state.
 */
package com.elderix.sdk.triggerresponse.handlers;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.ResponseContext;

public class CommonHandler extends TriggerResponse {
    public static final Parcelable.Creator CREATOR = new CommonHandlerCreator();

    public CommonHandler() {
    }

    /**
     * These fields are set directly rather than from json, so writeState writes "{}" and a parcel
     * round trip restores actionName and value as null and repeatable as true.
     */
    public CommonHandler(String actionName, String value, boolean repeatable) {
        this.actionName = actionName;
        this.value = value;
        this.repeatable = repeatable;
    }

    public CommonHandler(Parcel in) {
        this.readState(in);
    }

    @Override
    public final void execute(ResponseContext handler) {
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
