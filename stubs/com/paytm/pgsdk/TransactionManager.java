/*
 * answer is a shared static, so a replacement stays in force for later transactions until set
 * back; showPaymentUrl is only logged.
 */
package com.paytm.pgsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.Consumer;

import payment.PaymentCallback;

/**
 * Stand-in for Paytm's transaction manager (billing, not served). No payment can be made here:
 * a started transaction is logged under the tag Paytm and answered on the main thread as unpaid.
 * Only a test's own call may set another answer.
 */
public class TransactionManager {
    public static Consumer<PaymentCallback> answer = callback -> callback.onFailure("Payment not completed");
    private final PaytmOrder order;
    private final PaymentCallback callback;
    private String showPaymentUrl;

    public TransactionManager(PaytmOrder order, PaymentCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    public void setShowPaymentUrl(String url) {
        showPaymentUrl = url;
    }

    public void startTransaction(Activity activity, int requestCode) {
        Log.i("Paytm", "order " + order.orderId + " of " + order.amount + " for " + order.mid
                + ", callback " + order.callbackUrl + ", page " + showPaymentUrl + ", request " + requestCode);
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(callback));
    }
}
