package payment;

import android.os.Bundle;

/**
 * Stand-in for the payment SDK's transaction callback (see com.paytm.pgsdk.TransactionManager).
 */
public interface PaymentCallback {
    void onFailure(String message);

    void onClose();

    void onPageError(int code, String message, String url);

    void onMessage(String message, Bundle bundle);

    void onResult(Bundle bundle);

    void onError(String message);
}
