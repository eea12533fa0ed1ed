/*
 * Starts a Paytm transaction from a JSON string carrying orderId, mId, token and amount, and turns
 * each SDK callback into messages on one shared Handler. Callbacks that carry text queue a toast
 * of it at once and a relaunch of the app's launch Activity 300 ms later. onClose and onResult
 * queue only the relaunch. The Handler's what codes 1000 and 2000 select these two actions.
 */
package app.support;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zalrinex.rmpcs.debug.MaYa;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PaymentHelper {

    /**
     * Built during class initialisation with the current thread's Looper, so the toast and the
     * relaunch run on that thread. The class must first be used on a thread that has a Looper.
     */
    private static Handler handler=new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Code 1000 shows msg.obj as a long toast; obj must be a String or the cast fails.
                case 1000:
                    Toast.makeText(MaYa.instance, (String)msg.obj, Toast.LENGTH_LONG).show();
                    break;
                // Code 2000 starts the package's own launch intent. getLaunchIntentForPackage
                // returns null when the package has no launcher Activity.
                case 2000:
                    Intent launchIntent =
                            MaYa.instance.getPackageManager().getLaunchIntentForPackage(MaYa.instance.getPackageName());
                    MaYa.instance.startActivity(launchIntent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passed to startTransaction as the request code. It is public and not final, so the last
     * assigned value is used, 1000 by default.
     */
    public static int requestCode=1000;
    static Handler getHandler(){
        return handler;
    }

    /**
     * A missing key throws JSONException, which is only printed, so no transaction starts and no
     * message is posted.
     */
    public static void startPaytmPayment(String param) {
        try {
        JSONObject jsonObject = new JSONObject(param);
            // The order ID is appended to the gateway callback URL unencoded, so orderId "A1" ends
            // the URL in ORDER_ID=A1.
            String callback = "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=" + jsonObject.getString("orderId");

            com.paytm.pgsdk.PaytmOrder order = new com.paytm.pgsdk.PaytmOrder(
                    jsonObject.getString("orderId"),
                    jsonObject.getString("mId"),
                    jsonObject.getString("token"),
                    jsonObject.getString("amount"),
                    callback);

            // 设置支付回调事件
            com.paytm.pgsdk.TransactionManager service = new com.paytm.pgsdk.TransactionManager(order, new payment.PaymentCallback() {
                @Override
                public void onFailure(String s) {

                    Log.e("error", s);
                    // The toast is queued before the delayed relaunch, so the text is shown first.
                    Message message=new Message();
                    message.what=1000;
                    message.obj=s;
                    getHandler().sendMessage(message);
                    Message msg=new Message();
                    msg.what=2000;
                    getHandler().sendMessageDelayed(msg,300);


                }
                @Override
                public void onClose() {
                    // Closing the payment page shows nothing and only queues the relaunch.
                    Message msg=new Message();
                    msg.what=2000;
                    getHandler().sendMessageDelayed(msg,300);

                }

                @Override
                public void onPageError(int code, String description, String url) {

                    Log.e("error", description);
                    Message message=new Message();
                    message.what=1000;
                    message.obj=description;
                    getHandler().sendMessage(message);
                    Message msg=new Message();
                    msg.what=2000;
                    getHandler().sendMessageDelayed(msg,300);

                }

                @Override
                public void onMessage(String s, Bundle bundle) {

                    // Text from the SDK is shown as a toast like an error, and then the app
                    // relaunches.
                    Message message=new Message();
                    message.what=1000;
                    message.obj=s;
                    getHandler().sendMessage(message);
                    Message msg=new Message();
                    msg.what=2000;
                    getHandler().sendMessageDelayed(msg,300);

                }

                @Override
                public void onResult(Bundle bundle) {
                    // The result Bundle is not inspected; any result leads only to the relaunch.
                    Message msg=new Message();
                    msg.what=2000;
                    getHandler().sendMessageDelayed(msg,300);

                }

                @Override
                public void onError(String s) {

                    Log.e("error", s);
                    Message message=new Message();
                    message.what=1000;
                    message.obj=s;
                    getHandler().sendMessage(message);
                    Message msg=new Message();
                    msg.what=2000;
                    getHandler().sendMessageDelayed(msg,300);

                }
            });

            service.setShowPaymentUrl("https://securegw.paytm.in/theia/api/v1/showPaymentPage");

            // The payment page URL is set on the manager before this call launches the flow from
            // MaYa.instance with requestCode.
            service.startTransaction(MaYa.instance, requestCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
