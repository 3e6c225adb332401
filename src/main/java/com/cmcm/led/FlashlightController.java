/*
 * Declares the common API that each flash back end implements: probe with isAvailable, switch with
 * toggle or setTorch, and free resources with release. errorListener is a public field that an
 * implementation may call when the device reports an error.
 */
package com.cmcm.led;

public abstract class FlashlightController {

    /**
     * 检测设备是否支持
     */
    public abstract boolean isAvailable();

    /**
     * 设置开关
     */
    public abstract boolean toggle(ToggleCallback callback);

    public abstract boolean isEnabled();

    /**
     * 设置开关
     */
    public abstract boolean setTorch(boolean flash);

    /**
     * 释放资源
     */
    public abstract boolean release();

    /**
     * 错误监听，不一定实现
     */
    public interface ErrorListener {
        public void onError();
    }

    /**
     * 操作回调
     */
    public interface ToggleCallback {
        public void onComplete();
        public void onCancel();
    }

    /**
     * 错误监听，不一定实现
     */
    public ErrorListener errorListener;

}
