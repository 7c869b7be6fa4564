/*
 * Answers a WebView file-chooser request with a picked image, video or document.
 * startPictureForUris stores the page's Uri[] callback and opens either the system document picker
 * or the media gallery. The host activity must then forward its onActivityResult here, where the
 * request code picks how the result becomes a Uri array for that callback. The callback set is
 * shared state held by the lazily created instance from getInstance; answers and cancels clear it.
 */
package com.ixtalor.sdk.ui.webmenu.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import com.ixtalor.sdk.core.util.ToastHelper;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * WebView调用相机，相册，兼容版本
 */
public class WebMediaCompatTools {

    private static final String TAG = "MediaCompatTools";

    /**
     * Lazily created by getInstance; the constructor is public, so other instances with their own
     * callback sets can still exist.
     */
    private static WebMediaCompatTools webMediaCompatTools;

    public WebMediaCompatTools() {
        this.valueCallbacks = new CopyOnWriteArraySet<>();
        this.valueCallback = new CopyOnWriteArraySet<>();
    }

    public static WebMediaCompatTools getInstance() {
        // Locking on the class makes the null check and the creation one step, so concurrent first
        // calls get the same instance.
        synchronized (WebMediaCompatTools.class) {
            if (webMediaCompatTools == null) {
                webMediaCompatTools = new WebMediaCompatTools();
            }
            return webMediaCompatTools;
        }
    }

    //文件选择回调
    private CopyOnWriteArraySet<ValueCallback<Uri[]>> valueCallbacks;
    private CopyOnWriteArraySet<ValueCallback<Uri>> valueCallback;

    //请求码
    private static final int TAKE_PHOTO_REQUEST_CODE = 4369;
    private static final int PICK_FILE_REQUEST_CODE = 17476;
    private static final int CROP_RESULT_REQUEST_CODE = 13107;
    //裁剪结果回调
    private OnMediaResultCallback callback;

    /**
     * All four request codes must stay distinct, because onActivityResult dispatches on them
     * alone.
     */
    public static final int PICTURE_SELECTOR_REQUEST_CODE = 8738;
    /**
     * File handed back by the photo and crop branches of onActivityResult; when null they show a
     * toast instead.
     */
    private File result;


    /**
     * 选择图片或文件
     *
     * @param activity    activity
     * @param valueFun    回调函数
     * @param acceptTypes 类型
     */
    public void startPictureForUris(Activity activity, ValueCallback<Uri[]> valueFun, String acceptTypes) {
        // Clearing first keeps only the newest callback, so an earlier pending chooser is dropped
        // without an answer.
        valueCallbacks.clear();
        valueCallbacks.add(valueFun);
        String type = getType(acceptTypes);
        // An empty type means no "image" or "video" in acceptTypes, and "*/*" means both, so a
        // generic document picker is used instead of the media gallery.
        if (type.isEmpty() || type.equals("*/*")) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            if (!type.isEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("file://"));
            activity.startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(type.equals("video/*") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, type);
            activity.startActivityForResult(intent, PICTURE_SELECTOR_REQUEST_CODE);
        }
    }

    private String getType(String acceptTypes) {
        if (acceptTypes.isEmpty()) {
            return "";
        }
        String type = "";
        if (acceptTypes.contains("video")) {
            type = "video/*";
        }
        if (acceptTypes.contains("image")) {
            type = type.isEmpty() ? "image/*" : "*/*";
        }
        return type;
    }


    /**
     * 回调函数
     *
     * @param requestCode 请求代码
     * @param resultCode  结果代码
     * @param data        数据
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Any non-OK result sends an empty array to each waiting callback, so the page's request
        // is completed rather than left pending. Later branches reuse this path by calling back
        // with RESULT_CANCELED.
        if (resultCode != Activity.RESULT_OK) {
            if (valueCallbacks.size() != 0) {
                Uri[] url = new Uri[]{};
                //判断当前点击返回的情况
                for (ValueCallback<Uri[]> valueCallback : valueCallbacks) {
                    valueCallback.onReceiveValue(url);
                }
                valueCallbacks.clear();
            }
            return;
        }
        switch (requestCode) {
            case TAKE_PHOTO_REQUEST_CODE:
                if (result != null) {
                    returnPic(result);
                } else {
                    ToastHelper.show("获取失败");
                }
                break;
            case PICK_FILE_REQUEST_CODE:
                Uri uri = data.getData();
                // A null Uri leaves the callbacks unanswered and still stored.
                if (uri != null) {
                    returnPic(uri);
                }
                break;
            case PICTURE_SELECTOR_REQUEST_CODE:
                if (data != null) {
                    String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA};
                    // Try-with-resources closes the cursor on every path, including the recursive
                    // cancel calls below.
                    try (Cursor cursor = activity.getContentResolver().query(data.getData(), proj, null, null, null)) {
                        // An empty or null cursor answers the chooser as a cancel does.
                        if (cursor != null && cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            String path = cursor.getString(column_index);
                            if (path != null) {
                                returnPic(path);
                            } else {
                                ToastHelper.show("获取失败");
                                // Re-entering with RESULT_CANCELED sends the empty array and
                                // clears the callbacks.
                                onActivityResult(activity, requestCode, Activity.RESULT_CANCELED, data);
                            }
                        } else {
                            onActivityResult(activity, requestCode, Activity.RESULT_CANCELED, data);
                        }
                    }
                }
                break;
            case CROP_RESULT_REQUEST_CODE:
                // Crop results go to the OnMediaResultCallback, not to valueCallbacks, which stay
                // untouched here.
                if (callback != null) {
                    if (data != null && result != null) {
                        callback.onMediaResult(result);

                    } else {
                        ToastHelper.show("获取失败");
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * The returnPic overloads clear valueCallbacks, so each chooser is answered once only.
     */
    private void returnPic(Uri data) {
        // The picker's Uri is passed on unchanged, as a one-element array.
        Uri[] url = new Uri[]{data};
        for (ValueCallback<Uri[]> valueCallback : valueCallbacks) {
            valueCallback.onReceiveValue(url);
        }
        valueCallbacks.clear();
    }

    private void returnPic(File destFile) {
        Uri fromFile = Uri.fromFile(destFile);
        Uri url[] = new Uri[]{fromFile};
        for (ValueCallback<Uri[]> valueCallback : valueCallbacks) {
            valueCallback.onReceiveValue(url);
        }
        valueCallbacks.clear();
    }

    private void returnPic(String path) {
        Uri uri = Uri.fromFile(new File(path));
        Uri url[] = new Uri[]{uri};
        for (ValueCallback<Uri[]> valueCallback : valueCallbacks) {
            valueCallback.onReceiveValue(url);
        }
        valueCallbacks.clear();
    }


    /**
     * 结果回调接口
     */
    public interface OnMediaResultCallback {
        /**
         * Receives the file held in result when a crop result arrives with data.
         */
        void onMediaResult(File file);
    }


}
