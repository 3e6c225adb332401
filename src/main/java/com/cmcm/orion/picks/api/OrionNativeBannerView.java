/*
 * Renders a single native ad as a banner inside this layout. Callers set a position id, a size and
 * a listener, then call loadAd. loadAd creates an ad object and waits for its loaded callback. It
 * then inflates one of two layouts by size, fills in the icon, title, body, button text and
 * images, and swaps the new layout in as the only child. Outcomes reach the listener through
 * onBannerLoaded, onBannerFailed or onBannerClicked, while onResume, onPause and destroy forward
 * to the current ad.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.AdStatus;
import com.cmcm.orion.adsdk.BitmapListener;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.GifStreamListener;
import com.cmcm.orion.adsdk.ImageDownloadListener;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.internal.AdEventReporter;
import com.cmcm.orion.picks.internal.data.AdData;
import com.cmcm.orion.picks.impl.GifImageView;
import com.cmcm.orion.picks.impl.ImageLoadTask;
import com.cmcm.orion.utils.ThreadUtils;
import com.cmcm.orion.utils.UrlUtils;

import java.io.InputStream;

public class OrionNativeBannerView extends RelativeLayout {

    public static final String TAG = "OrionNativeBannerView";

    public OrionNativeBannerView(Context context) {
        this(context, null);
    }

    public OrionNativeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    private String posId;
    NativeBannerViewSize viewSize;
    OrionNativeBannerListener listener;
    /**
     * Guards against overlapping loads: it is set when a load starts and cleared by a rendered
     * banner or by notifyFailed, so a second loadAd call while one is pending does nothing.
     */
    boolean loading = false;
    /**
     * Replaced by each new load and cleared by destroy; the lifecycle methods skip it while it is
     * null.
     */
    private OrionNativeAd nativeAd;
    Context mContext;

    public enum NativeBannerViewSize {
        // 小图
        BANNER_320_50,
        // 中图
        BANNER_300_250
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setBannerViewSize(NativeBannerViewSize viewSize) {
        this.viewSize = viewSize;
    }

    public void setNativeBannerAdListener(OrionNativeBannerListener listener) {
        this.listener = listener;
    }

    public interface OrionNativeBannerListener {
        /**
         * banner load failed method
         *
         * @param view
         * @param errorCode
         */
        void onBannerFailed(OrionNativeBannerView view, int errorCode);

        /**
         * banner loaded success method
         *
         * @param view
         */
        void onBannerLoaded(OrionNativeBannerView view);

        /**
         * banner clicked method
         *
         * @param view
         */
        void onBannerClicked(OrionNativeBannerView view);
    }

    /**
     * All three of posId, size and listener are required before an asynchronous load starts; a
     * missing one fails with code 138, which reaches no one when the listener is the missing
     * piece.
     */
    public void loadAd() {
        if (TextUtils.isEmpty(posId) || viewSize == null || listener == null) {
            // invalid parameters
            notifyFailed(138);
            return;
        }
        // While a load is pending, this call returns without any callback.
        if (!loading) {
            loading = true;

            nativeAd = new OrionNativeAd(posId);
            nativeAd.setSupportGif();
            nativeAd.setListener(new OrionNativeAd.OrionNativeListener() {
                @Override
                public void onAdLoaded(OrionNativeAd ad) {
                    // A null ad counts as a failure with code 125 rather than being rendered.
                    if (ad == null) {
                        notifyFailed(125);
                        return;
                    }
                    // only these show types can be rendered as a banner
                    if (!(ad.getAppShowType() == 0 || ad.getAppShowType() == 50000 || ad.getAppShowType() == 50001)) {
                        // A rejected ad is reported as abandoned on the UI thread using the raw
                        // data captured here. The banner then fails with code 121, which also
                        // clears the loading flag.
                        final AdData raw = ad.getRawAd();
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AdEventReporter.reportStatus(raw.getPosid(), raw, AdStatus.ABANDON);
                            }
                        });
                        notifyFailed(121);
                        return;
                    }
                    ad.setClickDelegateListener(new OrionNativeAd.OrionClickDelegateListener() {
                        @Override
                        public boolean handleClick() {
                            return true;
                        }
                    });
                    // From here on the load counts as finished, so a new loadAd call can start
                    // another one.
                    loading = false;
                    View layout = null;
                    // Only the medium layout loads a cover image. Because viewSize was checked for
                    // null and the enum has only these two values, layout is always assigned.
                    if (viewSize == NativeBannerViewSize.BANNER_300_250) {
                        // 加载中图
                        layout = LayoutInflater.from(mContext).inflate(R.layout.cm_banner_mid, null);
                        loadImage(ad.getCoverImageUrl(), (GifImageView) layout.findViewById(R.id.img_mainbackground));
                    } else if (viewSize == NativeBannerViewSize.BANNER_320_50) {
                        // 加载小图
                        layout = LayoutInflater.from(mContext).inflate(R.layout.cm_banner_smail, null);
                    }
                    // Interaction tracking is bound to the layout's parent group view rather than
                    // to this banner view itself.
                    ad.registerViewForInteraction(layout.findViewById(R.id.ll_parentGroup));

                    loadImage(ad.getIconUrl(), (GifImageView) layout.findViewById(R.id.img_icon));
                    ((TextView) layout.findViewById(R.id.tv_title)).setText(ad.getTitle());
                    ((TextView) layout.findViewById(R.id.tv_description)).setText(ad.getAdBody());
                    // A null or empty button text falls back to the fixed label.
                    String text = ad.getButtonTxt();
                    ((TextView) layout.findViewById(R.id.tv_btn)).setText(TextUtils.isEmpty(text) ? "LEARN MORE" : text);

                    // The mark opens a detail page from a constant URI. Any exception from parsing
                    // or starting the activity is swallowed, so a failed tap does nothing.
                    ImageView mark = (ImageView) layout.findViewById(R.id.cm_icon);
                    mark.setVisibility(VISIBLE);
                    mark.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            try {
                                intent = Intent.parseUri(Const.CM_AD_DETAIL_URL, 0);
                                mContext.startActivity(intent);
                            } catch (Exception e) {
                            }

                        }
                    });

                    // Clearing first keeps the newest banner as the only child when loadAd runs
                    // again.
                    removeAllViews();
                    addView(layout);

                    if (listener != null) {
                        listener.onBannerLoaded(OrionNativeBannerView.this);
                    }
                }

                @Override
                public void onFailed(int errorCode) {
                    notifyFailed(errorCode);
                }
            });
            // Only clicks are forwarded; impressions produce no banner callback.
            nativeAd.setImpressionListener(new OrionNativeAd.OrionImpressionListener() {
                @Override
                public void onAdImpression() {
                }

                @Override
                public void onAdClick() {
                    if (listener != null) {
                        listener.onBannerClicked(OrionNativeBannerView.this);
                    }
                }
            });
            nativeAd.load();
        }
    }

    /**
     * The loading flag is reset before notifying, so the listener may call loadAd again from
     * inside onBannerFailed.
     */
    final void notifyFailed(int errorCode) {
        loading = false;
        if (listener != null) {
            listener.onBannerFailed(this, errorCode);
        }
    }

    /**
     * Without a host-supplied download listener, the built-in task loads the image in the
     * background. Otherwise the URL suffix picks a GIF stream (for "gif" in any case) or a bitmap.
     * Failures and null results leave the view unchanged.
     */
    final void loadImage(String url, final GifImageView imageView) {
        ImageDownloadListener listener = OrionSdk.getImageDownloadListener();
        if (listener == null) {
            ThreadUtils.runInBackground(new ImageLoadTask(url, imageView), new String[0]);
            return;
        }
        String suf = UrlUtils.getSuffix(url);

        if ("gif".equalsIgnoreCase(suf)) {
            listener.getGifStream(url, new GifStreamListener() {
                @Override
                public void onSuccessed(InputStream input) {
                    if (input != null) {
                        imageView.setSource(input);
                    }
                }

                @Override
                public void onFailed(String reason) {
                }
            });
        } else {
            listener.getBitmap(url, new BitmapListener() {
                @Override
                public void onSuccessed(Bitmap bitmap) {
                    if (bitmap != null && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onFailed(String reason) {
                }
            });
        }
    }

    /**
     * Forwards lifecycle calls to the current ad; nothing happens before the first load or after
     * destroy.
     */
    public void onResume() {
        if (nativeAd != null) {
            nativeAd.onResume();
        }
    }

    public void onPause() {
        if (nativeAd != null) {
            nativeAd.onPause();
        }
    }

    /**
     * Drops the rendered banner and releases the ad; a later loadAd builds a fresh one.
     */
    public void destroy() {
        removeAllViews();
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

}
