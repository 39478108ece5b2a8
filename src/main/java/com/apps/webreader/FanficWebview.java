package com.apps.webreader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.apps.webreader.interfaces.FanficWebviewInterface;

/**
 * A WebView that tells its listener, once per load, when the loaded page first has a content
 * height, so that a scroll position can be restored on it.
 */
public class FanficWebview extends WebView {

    private FanficWebviewInterface _listener;
    private boolean _loadPending;

    public FanficWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadCompleteListener(FanficWebviewInterface listener) {
        _listener = listener;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        _loadPending = true;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_loadPending && getContentHeight() > 0) {
            _loadPending = false;
            if (_listener != null) {
                _listener.onLoadComplete();
            }
        }
    }
}
