package com.elderix.sdk.model.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.core.ActionContext;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.JsonUtils;
import com.elderix.sdk.triggerresponse.TriggerListener;
import com.elderix.sdk.triggerresponse.ResponseContext;
import com.elderix.sdk.triggerresponse.TriggerResponseUtils;
import com.torrobex.sdk.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TriggerResponse implements Parcelable {
    public String actionName = null;
    public String value = null;
    protected boolean inApp = false;
    /**
     * Defaults to true, and parse changes it only when the key is present.
     */
    public boolean repeatable = true;
    public JSONArray posts = null;
    protected ResponseContext handler = null;
    protected JSONObject json = null;

    /**
     * Returns false only for null input; absent keys leave the current field values as they are.
     */
    public boolean parse(JSONObject jsonObj) throws JSONException {
        if(jsonObj != null) {
            // Kept before any key is read so writeState can serialize the same object later.
            this.json = jsonObj;
            if(this.json.has("action")) {
                this.actionName = this.json.optString("action");
            }
            if(this.json.has("inapp")) {
                this.inApp = this.json.optBoolean("inapp", false);
            }
            if(this.json.has("repeatable")) {
                this.repeatable = this.json.optBoolean("repeatable", true);
            }
            return true;
        }
        return false;
    }

    public String getText() {
        return (this.value != null) ? this.value.toString() : "";
    }

    public String getValue() {
        return this.value;
    }

    public abstract void execute(ResponseContext handler);

    /**
     * Does nothing when context is null or url is empty, and swallows every exception, so callers
     * get no signal of failure.
     */
    public static void open(boolean inApp, Context context, ActionContext actionContext, String url, TriggerListener listener) {
        try {
            if(context != null && !JsonUtils.isEmpty(url)) {
                String resolvedUrl = TriggerResponseUtils.resolveUrl(url, actionContext, listener);
                boolean isWebUrl = (resolvedUrl.toLowerCase().startsWith("http://") || resolvedUrl.toLowerCase().startsWith("https://"));
                // An in-app request for a non-web URL still falls through to ACTION_VIEW.
                if(inApp && isWebUrl) {
                    Intent intent = new Intent();
                    intent.setClass(context, WebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle data = new Bundle();
                    // The resolved URL is passed to WebViewActivity under the extra key mUrlPath.
                    data.putString("mUrlPath", resolvedUrl);
                    intent.putExtras(data);
                    context.startActivity(intent);
                }
                else {
                    Uri uri = Uri.parse(resolvedUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch(android.content.ActivityNotFoundException e) {
            // The URL is resolved again because resolvedUrl only exists inside the try block.
            String tempUrl = TriggerResponseUtils.resolveUrl(url, actionContext, listener);
            boolean isFacebookUrl = tempUrl.toLowerCase().startsWith("fb://");
            String[] urlItems = tempUrl.split("/");
            // Without an app for fb:// links, open the page on the web instead
            if(isFacebookUrl && urlItems.length >= 4) {
                String webUrl = String.format("https://www.facebook.com/%s", urlItems[3]);
                try {
                    Uri uri = Uri.parse(webUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException e2) {
                } catch (Exception e2) {
                }
            }
        } catch(Exception e) {
        }
    }

    public final boolean isInApp() {
        return this.inApp;
    }

    public final void writeState(Parcel out) {
        // A null json is written as "{}", so readState always gets a parsable object back.
        out.writeString((this.json != null) ? this.json.toString() : "{}");
    }

    public final void readState(Parcel in) {
        String data = in.readString();
        if(data != null) {
            try {
                this.json = new JSONObject(data);
                // The subclass override of parse runs here, which restores the subclass's own
                // fields from the same JSON.
                this.parse(this.json);
            } catch (JSONException e) {
                // On malformed text the error is logged and the fields keep their defaults.
                Logger.log(e);
            }
        }
    }

}
