/*
 * Runs a countdown on a verification button. Each tick disables the button and shows the remaining
 * whole seconds in red on a gray background. onFinish restores the label, the clickability and the
 * normal background. Callers begin the countdown with CountDownTimer's start().
 */
package com.altelix.aikanbaobei.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import com.altelix.aikanbaobei.R;

public class TimeCountUtil extends CountDownTimer {
    private Button btn;
    private Activity mActivity;

    /**
     * 自定义时间倒计时
     *
     * @param mActivity          上下文源对象
     * @param millisInFuture    总毫秒数
     * @param countDownInterval 毫秒间隔数
     * @param btn               控制对象
     */
    public TimeCountUtil(Activity mActivity, long millisInFuture, long countDownInterval, Button btn) {
        super(millisInFuture, countDownInterval);
        this.mActivity = mActivity;
        this.btn = btn;
    }

    @SuppressLint("NewApi")
    @Override
    public void onTick(long millisUntilFinished) {
        btn.setClickable(false);
        // Integer division drops the fraction, so 59999 ms remaining shows 59.
        btn.setText(millisUntilFinished / 1000 + "秒后重发");
        btn.setBackground(mActivity.getResources().getDrawable(R.drawable.bt_register_gray));

        // The text is read back and wrapped in a span that covers its full length, so the whole
        // countdown label turns red.
        Spannable span = new SpannableString(btn.getText().toString());//获取按钮的文字
        span.setSpan(new ForegroundColorSpan(Color.RED), 0, btn.getText().toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        btn.setText(span);
    }

    @SuppressLint("NewApi")
    @Override
    public void onFinish() {
        btn.setText(R.string.btn_verify);
        btn.setClickable(true);
        btn.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_btn_verify_code));
    }
}
