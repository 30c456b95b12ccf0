package com.valdedex.effects_sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdedex.effects_sdk.playstoreutil.IabHelper;
import com.valdedex.effects_sdk.playstoreutil.IabResult;
import com.valdedex.effects_sdk.playstoreutil.Purchase;

import java.io.File;

/**
 * Store page for a single pack. It shows the pack's details and thumbnail, and its buy button
 * either starts the purchase flow or the pack download.
 */
public class EffectsStoreActivity extends Activity {
    static R1Logger logger = new R1Logger("EffectsStoreActivity");
    protected static final String EXTRA_PACK_ID = "extra_pack_id";

    /**
     * Request code that ties the purchase result in onActivityResult back to this flow.
     */
    private final int PURCHASE_REQUEST_CODE = 291;

    private IabHelper mHelper;
    private Pack mPack;
    private Button mBuyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.store);

        if (R1PhotoEffectsSDK.getManager().ApplicationContext == null) {
            logger.error("Application Context is null");
            finish();
            return;
        }

        mBuyButton = (Button) findViewById(R.id.buy);
        WebView mWebView = (WebView)  findViewById(R.id.sticker_pack_view);
        mWebView.setWebViewClient(new EffectsWebViewClient());

        // initialize ui elements
        ImageView sticker_thumb  = (ImageView)  findViewById(R.id.sticker_thumb);
        TextView sticker_description   = (TextView)  findViewById(R.id.sticker_description);
        TextView sticker_name   = (TextView)  findViewById(R.id.sticker_name);

        Intent intent = getIntent();
        String productId = intent.getStringExtra(EXTRA_PACK_ID);
        // Assumes the extra names a pack known to the manifest. A null pack fails at its first use
        // below.
        mPack = ManifestManager.getInstance().getPackById(productId);

        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeat taps. It is re-enabled only when a purchase is canceled
                // or fails.
                v.setEnabled(false);
                tryDownload();
            }
        });

        if (mPack.paid && mPack.purchase == null) {
            if (mPack.price != null) {
                mBuyButton.setText(mPack.price);
            }
        }
        // Set text values
        sticker_name.setText(mPack.name);
        sticker_description.setText(mPack.description);

        // Falls back to a bundled image when the thumbnail file is missing or cannot be decoded.
        File file = EffectsAssetManager.getInstance().assetFileFromUri(mPack, Uri.parse(mPack.thumb));
        Bitmap bm = ImageUtils.createBitmap(file.getAbsolutePath());
        if (bm == null){
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);
        }

        sticker_thumb.setImageBitmap(bm);

        String url = R1Net.getInstance().getUrl(mPack.showcase);
        mWebView.loadUrl(url);

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    protected void tryDownload() {
        if (!NetworkManager.getInstance().hasActiveNetwork()) {
            Toast.makeText(this, getString(R.string.no_network_message), Toast.LENGTH_LONG).show();
            return;
        }

        // On a slow connection, the user must confirm in a dialog before the purchase or download
        // goes ahead.
        if (!NetworkManager.getInstance().isConnectedFast()) {
            AlertDialog.Builder b = new AlertDialog.Builder(EffectsStoreActivity.this);
            b.setTitle(getString(R.string.slow_network));
            b.setMessage(getString(R.string.slow_network_desc));
            b.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mPack.paid && mPack.purchase == null) {
                        launchPurchaseFlow();
                    } else {
                        finishAndFlagDownload();
                    }
                }
            });
            b.show();
            return;
        }

        if (mPack.paid && mPack.purchase == null) {
            launchPurchaseFlow();
        } else {
            finishAndFlagDownload();
        }
    }

    /**
     * Hands the download to the dispatcher thread, then returns RESULT_OK and closes the store.
     */
    protected void finishAndFlagDownload() {
        // start the pack download on the dispatcher thread
        Runnable r = new Runnable() {
            @Override
            public void run() {
                logger.info("Thread in dispatcher " + Thread.currentThread().getName());
                EffectsAssetManager.getInstance().downloadPack(mPack);
            }
        };

        R1ThreadManager.getInstance().runOnDispatcher(r);

        // Brief pause before finishing. If it is interrupted, the stack trace is printed and the
        // activity still finishes.
        try {
            Thread.sleep(130);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        setResult(RESULT_OK, getIntent());
        finish();
    }

    private class EffectsWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with bundled error HTML. Relative references resolve
            // against the app's drawable resources.
            String errorUrl = getResources().getString(R.string.effects_store_error_html);
            view.loadDataWithBaseURL("file:///android_res/drawable/", errorUrl,
                    "text/html", "utf-8", null);
        }
    }

    void launchPurchaseFlow() {
        R1PhotoEffectsSDK r1sdk = R1PhotoEffectsSDK.getManager();
        mHelper = new IabHelper(r1sdk.ApplicationContext, r1sdk.getBillingLicenseKey());
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The purchase is launched without checking the setup result.
                mHelper.launchPurchaseFlow(EffectsStoreActivity.this, mPack.store_id, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {

                        // billing response codes: 0 ok, 7 item already owned, 1 user canceled
                        switch (result.getResponse()) {
                            case 0:
                            case 7:
                                if (null != info) {
                                    // A null purchase keeps the previous value, so an already
                                    // owned item can still download without a receipt.
                                    mPack.purchase = info;
                                }
                                finishAndFlagDownload();
                                break;
                            case 1:
                                logger.debug("Canceled");
                                mBuyButton.setEnabled(true);
                                break;
                            default:
                                logger.debug("Purchase result: " + result.toString());
                                mBuyButton.setEnabled(true);
                                break;
                        }
                        // The helper is disposed after every outcome, so each purchase attempt
                        // builds a new one.
                        mHelper.dispose();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mHelper is set only after a purchase flow has started, so any other result arriving
        // first would find it null.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
