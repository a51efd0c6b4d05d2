/*
 * Shows the hashtag edition upgrade screen and takes payment for it through the PayPal Android
 * SDK. onCreate starts PayPalService with the shared AppController configuration and fills two
 * text views, the second ending in a tappable support link built from styled spans. It also wires
 * the card so a tap launches PaymentActivity with request code 1. onActivityResult branches on
 * that code: a confirmed payment is recorded through AppController and the screen closes, while
 * request code 2 carries the future-payment authorization started by onFuturePaymentPressed.
 * onDestroy stops the service that onCreate started.
 */
package com.dradelia.theplug.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dradelia.theplug.R;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.json.JSONException;

public class HashtagActivity extends AppCompatActivity {

    private static final String TAG = HashtagActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is attached, so this call has to stay
        // ahead of setContentView or Android throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hashtag);

        //Start PayPal Service
        Intent sIntent = new Intent(this, PayPalService.class);
        // The SDK activities launched later from this screen read their configuration from the
        // running PayPalService, so the configuration travels in the start intent here rather than
        // in each payment intent.
        sIntent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppController.payPalConfiguration);
        startService(sIntent);

        //Set hashtag list text
        TextView hashtagListTV = (TextView) findViewById(R.id.tvHashtagList);
        // Html.fromHtml turns the markup held in the string resource into styled text before it is
        // shown.
        hashtagListTV.setText(Html.fromHtml(getString(R.string.hashtag_list)));

        //Placeholder for Appended Spans
        String msg = "These features will be unlocked for the currently logged in user (" + AppController.USERNAME + "), and will be in effect for 1 year from day of purchase.";
        String contact = "\n\nContact support@tunesstore.example for queries and support.";

        //Set Font Sizes
        int textSize1 = getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        getResources().getDimensionPixelSize(R.dimen.text_size_large);

        //Message Placeholder Span
        SpannableString span1 = new SpannableString(msg);
        // The size span covers the whole message, and INCLUSIVE_INCLUSIVE makes text inserted at
        // either edge take the same size.
        span1.setSpan(new AbsoluteSizeSpan(textSize1), 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);//size in pixels

        //Button Placeholder Span
        SpannableString span2 = new SpannableString(contact);
        // Tapping the span opens the support e-mail flow in AppController, using this activity as
        // the context.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                AppController.emailSupport(HashtagActivity.this);
            }
        };
        // The leading two newlines plus "Contact " take positions 0 to 9, so the span starts at 10
        // and ends 26 characters later at 36 (exclusive), covering just the address. Editing the
        // contact text means moving both indices on all three spans, and an end past the string
        // length makes setSpan throw IndexOutOfBoundsException.
        span2.setSpan(clickableSpan, 10, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span2.setSpan(new AbsoluteSizeSpan(textSize1), 10, 36, 0);//size in pixels
        // The colour is an ARGB int whose top byte gives full opacity.
        span2.setSpan(new ForegroundColorSpan(0xFF00FFFF), 10, 36, 0);

        //Concatenated text
        CharSequence finalText = TextUtils.concat(span1, " ", span2);

        //Set Hashtag TV Text
        TextView hashtagTV = (TextView) findViewById(R.id.tvHashtag);
        hashtagTV.setText(finalText);
        // LinkMovementMethod routes touch events on the text to its ClickableSpan; a plain
        // TextView ignores them.
        hashtagTV.setMovementMethod(LinkMovementMethod.getInstance());// Necessary to get the link to work

        //Subscribe Button
        CardView hcv = (CardView) findViewById(R.id.hashtag_card_view);
        hcv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Building the amount from a string keeps exactly 5.99, and PAYMENT_INTENT_SALE
                // asks PayPal for an immediate sale rather than a later capture.
                PayPalPayment payPalPayment_Hashtag = new PayPalPayment(new BigDecimal("5.99"), "GBP", "The Plug #ashtag Edition", PayPalPayment.PAYMENT_INTENT_SALE);

                // Launch PayPal from within the application:
                Intent intent = new Intent(HashtagActivity.this, PaymentActivity.class);

                intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payPalPayment_Hashtag);
                // Request code 1 is what onActivityResult uses to tell this payment result apart
                // from the future-payment flow.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The confirmation is read by its literal extra key; if it is absent the result is
                // ignored.
                PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");

                if (confirm != null) {
                    try {
                        // toString(4) pretty-prints with four-space indents and can throw
                        // JSONException, which jumps to the catch and skips both the purchase call
                        // and finish.
                        System.out.println(confirm.toJSONObject().toString(4));
                        System.out.println(confirm.getPayment().toJSONObject().toString(4));
                        AppController.purchaseAdfree(this);
                        // Closing the screen once the purchase is recorded returns the user to
                        // where the upgrade was opened.
                        finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                System.out.println("The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                // The SDK returns RESULT_EXTRAS_INVALID when it rejects the payment object or the
                // configuration passed to the service.
                System.out.println("An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Request code 2 comes from onFuturePaymentPressed; the authorization arrives
                // under the SDK's result extra key.
                PayPalAuthorization auth = data.getParcelableExtra(PayPalFuturePaymentActivity.EXTRA_RESULT_AUTHORIZATION);
                if (auth != null) {
                    ThePlugLog.i("FuturePaymentExample", "Authorization received");
                    sendAuthorizationToServer(auth);
                    AppController.showToastLong(this, "Future Payment code received from PayPal");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ThePlugLog.i("FuturePaymentExample", "The user canceled.");
            } else if (resultCode == PayPalFuturePaymentActivity.RESULT_EXTRAS_INVALID) {
                ThePlugLog.i("FuturePaymentExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
            }
        }
    }

    /**
     * Starts PayPal's future-payment consent screen; its outcome is handled in onActivityResult
     * under request code 2.
     */
    public void onFuturePaymentPressed(View pressed) {
        Intent intent = new Intent(HashtagActivity.this, PayPalFuturePaymentActivity.class);
        startActivityForResult(intent, 2);
    }

    private void sendAuthorizationToServer(PayPalAuthorization authorization) {

    }

    /**
     * Asks the SDK for the application correlation id, logs it and tells the user that it was
     * received.
     */
    public void onFuturePaymentPurchasePressed(View pressed) {
        // Get the Application Correlation ID from the SDK
        String correlationId = PayPalConfiguration.getApplicationCorrelationId(this);

        ThePlugLog.i("FuturePaymentExample", "Application Correlation ID: " + correlationId);

        AppController.showToastLong(this, "App Correlation ID received from SDK");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the PayPalService started in onCreate so the service does not outlive this screen.
        stopService(new Intent(this, PayPalService.class));
    }
}
