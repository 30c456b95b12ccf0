/*
 * Shows one effects pack's store page, with its thumbnail, name, description and showcase web
 * page, and turns a buy tap into a pack download. The tap passes through tryDownload's network
 * checks. A paid pack with no purchase then goes to launchPurchaseFlow, and any other pack goes
 * straight to finishAndFlagDownload, which is also where a successful purchase ends. mHelper is
 * created in launchPurchaseFlow and later receives the billing result in onActivityResult.
 */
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

public class EffectsStoreActivity extends Activity {

    static R1Logger logger = new R1Logger("EffectsStoreActivity");

    protected static final String EXTRA_PACK_ID = "extra_pack_id";

    /**
     * Passed to launchPurchaseFlow so that handleActivityResult in onActivityResult can recognize
     * the returning purchase result.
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

        // Without the SDK's application context, the page closes before any pack lookup happens.
        if (R1PhotoEffectsSDK.getManager().ApplicationContext == null) {
            logger.error("Application Context is null");
            finish();
            return;
        }

        mBuyButton = (Button)findViewById(R.id.buy);
        WebView webView = (WebView)findViewById(R.id.sticker_pack_view);
        webView.setWebViewClient( new EffectsWebViewClient() );

        // initialize ui elements
        ImageView sticker_thumb = (ImageView)findViewById(R.id.sticker_thumb);
        TextView sticker_description = (TextView)findViewById(R.id.sticker_description);
        TextView sticker_name = (TextView)findViewById(R.id.sticker_name);

        String productId = getIntent().getStringExtra(EXTRA_PACK_ID);
        // The launching intent must carry, under EXTRA_PACK_ID, the id of a pack in the manifest,
        // because mPack is dereferenced below without a null check.
        mPack = ManifestManager.getInstance().getPackById(productId);

        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks repeated taps. Only a canceled or failed purchase
                // enables it again, while the download paths finish the activity.
                v.setEnabled(false);
                tryDownload();
            }
        });
        // Only an unpurchased paid pack with a known price shows that price as its label;
        // otherwise the layout's text stays.
        if (mPack.paid && mPack.purchase == null) {
            if (mPack.price != null) {
                mBuyButton.setText(mPack.price);
            }
        }

        // Set text values
        sticker_name.setText(mPack.name);
        sticker_description.setText(mPack.description);

        // load the thumbnail
        File file = EffectsAssetManager.getInstance().assetFileFromUri(mPack, Uri.parse(mPack.thumb));
        // The thumbnail is read from the cached asset file for pack.thumb, and a null bitmap falls
        // back to the bundled default image.
        Bitmap bm = ImageUtils.createBitmap(file.getAbsolutePath());
        if ( null == bm ) {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);
        }
        sticker_thumb.setImageBitmap(bm);

        // R1Net expands the showcase path into a full URL, and load errors swap in local error
        // HTML through EffectsWebViewClient.
        String url = R1Net.getInstance().getUrl( mPack.showcase );
        webView.loadUrl(url);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    protected void tryDownload() {
        // if they don't have network, let them know
        if ( ! NetworkManager.getInstance().hasActiveNetwork() ) {
            Toast.makeText(this, getResources().getString(R.string.no_network_message), Toast.LENGTH_LONG).show();
            return;
        }

        if ( ! NetworkManager.getInstance().isConnectedFast() ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.slow_network));
            builder.setMessage(getString(R.string.slow_network_desc));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ( mPack.paid && mPack.purchase == null ) {
                        launchPurchaseFlow();
                    }
                    else {
                        finishAndFlagDownload();
                    }
                }
            });
            builder.show();
        } else {
            // A paid pack without a purchase must be bought first. Free or already bought packs
            // download at once, and downloadPack posts an existing purchase as a receipt.
            if ( mPack.paid && mPack.purchase == null ) {
                launchPurchaseFlow();
            }
            else {
                finishAndFlagDownload();
            }
        }
    }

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

        try {
            // After queueing, this blocks the main thread for 130 ms before the result is
            // returned.
            Thread.sleep(130);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // pass the original intent back, which includes the pack id
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private class EffectsWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            String errorHtml = getResources().getString(R.string.effects_store_error_html);
            // The base URL points at the app's drawable resources, so relative image paths in the
            // error HTML load from them.
            webView.loadDataWithBaseURL("file:///android_res/drawable/", errorHtml, "text/html", "utf-8", null);
        }
    }


    void launchPurchaseFlow() {

        R1PhotoEffectsSDK r1sdk = R1PhotoEffectsSDK.getManager();
        mHelper = new IabHelper(r1sdk.ApplicationContext, r1sdk.getBillingLicenseKey());
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                mHelper.launchPurchaseFlow(EffectsStoreActivity.this, mPack.store_id, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {

                        // billing response codes: 0 ok, 7 item already owned, 1 user canceled
                        switch ( result.getResponse() ) {
                        case 0: // ok
                        case 7: // item already owned
                            // Storing the purchase before finishAndFlagDownload makes downloadPack
                            // send it as a POST to the receipts endpoint instead of a plain GET.
                            if (null != info) {
                                mPack.purchase = info;
                            }
                            EffectsStoreActivity.this.finishAndFlagDownload();
                            break;
                        case 1: // user canceled
                            logger.debug("Canceled");
                            // A cancel or any other failure re-enables the buy button and keeps
                            // the page open for another try.
                            mBuyButton.setEnabled(true);
                            break;
                        default:
                            logger.debug("Purchase result: " + result.toString());
                            mBuyButton.setEnabled(true);
                            break;
                        }

                        mHelper.dispose();
                    }
                });
            }
        });


    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // mHelper handles billing results first, and only results it does not recognize reach the
        // default handling. mHelper is set only after launchPurchaseFlow has run.
        if ( ! mHelper.handleActivityResult(requestCode,resultCode,data) ) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



}
