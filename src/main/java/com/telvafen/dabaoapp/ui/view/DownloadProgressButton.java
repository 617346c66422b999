/*
 * A TextView that draws a grey track and a coloured fill under its label. The state picks the
 * colour and whether the fill follows progress; the show methods set state and label together and
 * ask for a redraw. setProgress changes the label only while downloading, and the bar in the
 * downloading and paused states.
 */
package com.telvafen.dabaoapp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A button that fills with the download's progress and names what a click does in each state.
 */
public class DownloadProgressButton extends TextView {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_PAUSED = 2;
    /**
     * Finished: progress no longer changes the button.
     */
    public static final int STATE_FINISHED = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_WAITING = 5;
    public static final int STATE_COMPLETED = 6;

    /**
     * Background drawn across the whole width before the fill.
     */
    public static final int COLOR_TRACK = Color.parseColor("#555555");

    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One of the STATE_ constants; it picks the fill colour and width in onDraw.
     */
    public int state = STATE_NORMAL;
    /**
     * Percent from 0 to 100; onDraw scales it to the view's width.
     */
    public float progress;

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setText("下载");
    }

    public int getState() {
        return state;
    }

    /**
     * The label truncates, so 37.9 shows as "37%". In every state the value is kept and a redraw
     * is asked for, so a later showDownloading starts from it.
     */
    public void setProgress(float percent) {
        progress = percent;
        if (state == STATE_DOWNLOADING) {
            setText((int) percent + "%");
        }
        invalidate();
    }

    public void showWaiting() {
        show(STATE_WAITING, "等待中");
    }

    public void showDownloading() {
        show(STATE_DOWNLOADING, (int) progress + "%");
    }

    public void showPaused() {
        show(STATE_PAUSED, "继续");
    }

    public void showFinished() {
        show(STATE_FINISHED, "安装");
    }

    public void showError() {
        show(STATE_ERROR, "重试");
    }

    public void showCompleted() {
        show(STATE_COMPLETED, "打开");
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    /**
     * The show methods all come here, so state and label never change apart.
     */
    public void show(int state, CharSequence text) {
        this.state = state;
        setText(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        paint.setColor(COLOR_TRACK);
        canvas.drawRect(0, 0, width, getHeight(), paint);
        // Full width unless the state below narrows it.
        float filled = width;
        switch (state) {
            case STATE_DOWNLOADING:
                paint.setColor(Color.parseColor("#0B7A3E"));
                // Example: width 200 and progress 37.5 give a fill of 75.
                filled = width * progress / 100f;
                break;
            case STATE_PAUSED:
                paint.setColor(Color.parseColor("#B35C00"));
                filled = width * progress / 100f;
                break;
            case STATE_ERROR:
                paint.setColor(Color.parseColor("#C62828"));
                break;
            case STATE_COMPLETED:
                paint.setColor(Color.parseColor("#1565C0"));
                break;
            case STATE_WAITING:
                // Width zero, so only the grey track shows.
                filled = 0;
                break;
            default:
                // Normal and finished come here: a full green fill.
                paint.setColor(Color.parseColor("#0B7A3E"));
        }
        canvas.drawRect(0, 0, filled, getHeight(), paint);
        // The text is drawn last, so it sits on top of both bars.
        super.onDraw(canvas);
    }
}
