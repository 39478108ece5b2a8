/*
 * Modal dialog that lets the user pick a page with a SeekBar. The caller passes 0-based current
 * and last pages, and the labels show them 1-based. The layout is built in onCreate. Moving the
 * bar only updates the current-page label. OK reports the bar's 0-based progress to the listener
 * and closes the dialog, while Cancel closes it without a call.
 */
package com.apps.webreader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.webreader.R;

public class PageSeekDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener{

    private SeekBar _pageseek;
    private TextView _curPos;
    private TextView _maxPos;
    private Button _ok;
    private Button _cancel;

    /**
     * Receives the chosen page only on OK; it is not null-checked, so a null value fails when OK
     * is pressed.
     */
    private OnPageChangedListener _listener;

    /**
     * Both values are 0-based; _maxPage becomes the SeekBar's max, so the range is 0 to _maxPage
     * inclusive.
     */
    private int _curPage;
    private int _maxPage;

    public interface OnPageChangedListener {
        public abstract void pageChanged(int page);
    }

    /**
     * Only stores the arguments, because the views exist only once onCreate has run.
     */
    public PageSeekDialog(Context context, OnPageChangedListener okListener, int curPage, int maxPage) {
        super(context);
        _listener = okListener;
        _curPage = curPage;
        _maxPage = maxPage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_seeker_dialog);
        setTitle("Select Page:");

        _pageseek = (SeekBar) findViewById(R.id.pageseek);
        _curPos = (TextView) findViewById(R.id.curpos);
        _maxPos = (TextView) findViewById(R.id.maxpos);
        // The max must be set before the progress, or SeekBar clamps the progress to its default
        // max of 100; curPage 120 with maxPage 150 would otherwise show 100.
        _pageseek.setMax(_maxPage);
        _pageseek.setProgress(_curPage);
        // The listener is attached after the initial progress is set, so the current label is
        // filled in explicitly below.
        _pageseek.setOnSeekBarChangeListener(this);
        _ok = (Button) findViewById(R.id.ok);
        _cancel = (Button) findViewById(R.id.cancel);

        _ok.setOnClickListener(this);
        _cancel.setOnClickListener(this);

        // Back presses and outside touches do not close the dialog, so it closes only through OK
        // or Cancel.
        setCancelable(false);

        // pages are shown 1-based
        _curPos.setText(_curPage + 1 + "");
        _maxPos.setText(_maxPage + 1 + "");

    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.cancel:
                dismiss();
                break;
            case R.id.ok:

                // Passes the raw 0-based progress, in the same numbering the constructor received.
                _listener.pageChanged(_pageseek.getProgress());

                dismiss();
                break;
            default:
                break;

        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Updates for every change, whether by the user or not, keeping the label 1-based like the
        // initial text.
        _curPos.setText(progress + 1 + "");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
