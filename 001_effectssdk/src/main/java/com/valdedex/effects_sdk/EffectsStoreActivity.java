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
	 * Request code passed to the billing helper. onActivityResult hands results to the helper to
	 * match against it.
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

        mBuyButton = (Button)findViewById(R.id.buy);
        WebView webView = (WebView)findViewById(R.id.sticker_pack_view);
        webView.setWebViewClient( new EffectsWebViewClient() );
        ImageView sticker_thumb = (ImageView)findViewById(R.id.sticker_thumb);
        TextView sticker_description = (TextView)findViewById(R.id.sticker_description);
        TextView sticker_name = (TextView)findViewById(R.id.sticker_name);

        String productId = getIntent().getStringExtra(EXTRA_PACK_ID);
        // A pack id that is unknown or missing from the intent leaves mPack null, and the accesses
        // below then throw.
        mPack = ManifestManager.getInstance().getPackById(productId);
        
        mBuyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled at once to stop repeat taps. It is re-enabled only when a purchase is
				// canceled or fails.
				v.setEnabled(false);
				tryDownload();
			}        	
        });
        // Shows the price only for a paid pack that has not been bought yet, otherwise the button
        // keeps its layout text.
        if ( mPack.paid && mPack.purchase == null && mPack.price != null) {
        	mBuyButton.setText(mPack.price);
        }
        
        sticker_name.setText(mPack.name);
        sticker_description.setText(mPack.description);

        // load the thumbnail
        File file = EffectsAssetManager.getInstance().assetFileFromUri(mPack, Uri.parse(mPack.thumb));
        // The thumbnail may not be downloaded yet, in which case decoding returns null and the
        // bundled default image is used.
        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        if ( null == bm ) {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);
        }
        sticker_thumb.setImageBitmap(bm);
            
        String url = R1Net.getInstance().getUrl( mPack.showcase );
        webView.loadUrl(url);
	}
	
    protected void tryDownload() {
        // if they don't have network, let them know
        if ( ! NetworkManager.getInstance().hasActiveNetwork() ) {
        	Toast.makeText(this, getResources().getString(R.string.no_network_message), Toast.LENGTH_LONG).show();
            return;
        }
        
        //if the network is slow, pop an alert
        if ( ! NetworkManager.getInstance().isConnectedFast() ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Slow network"); 
	        builder.setMessage("It appears you are connected to a slow network. Download could take time"); 
	        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) { 
	        		// A slow connection only warns the user. Choosing OK continues with the same
	        		// purchase-or-download choice as the fast path.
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
	        if ( mPack.paid && mPack.purchase == null ) {
				launchPurchaseFlow();
			} 
			else {
    			finishAndFlagDownload();
			}        	
        }
    }

    protected void finishAndFlagDownload() {
    	// pass the original intent back, which includes the pack id
        setResult(RESULT_OK, getIntent());
        finish();
    }
    
	private class EffectsWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            String errorHtml = getResources().getString(R.string.effects_store_error_html);
            // The error page is loaded with a base URL under android_res/drawable so it can
            // reference bundled drawables.
            webView.loadDataWithBaseURL("file:///android_res/drawable/", errorHtml, "text/html", "utf-8", null);
        }
	}
	
	
	void launchPurchaseFlow() {
		
		R1PhotoEffectsSDK r1sdk = R1PhotoEffectsSDK.getManager();
		mHelper = new IabHelper(r1sdk.ApplicationContext, r1sdk.getBillingLicenseKey());
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// The setup result is not checked, so the purchase flow is launched even if setup
			// failed.
			public void onIabSetupFinished(IabResult result) {
				mHelper.launchPurchaseFlow(EffectsStoreActivity.this, mPack.store_id, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
				    	switch ( result.getResponse() ) {
				    	// Billing response 0 (ok) and 7 (already owned) both unlock the download.
				    	// info may be null when the item is already owned.
				    	case 0: // ok
				    	case 7: // item already owned
				    		if ( null != info ) mPack.purchase = info; 
				    		EffectsStoreActivity.this.finishAndFlagDownload();
				    		break;
				    	case 1: // user canceled
				    		logger.debug("Canceled");
				    		mBuyButton.setEnabled(true);				    		
				    		break;
				    	default:
				    		logger.debug("Purchase result: " + result.toString());
				    		mBuyButton.setEnabled(true);
				    	}
				    	
				        // The helper is disposed after every outcome, and the next purchase
				        // attempt creates a new one.
				        mHelper.dispose();						
					}
				});
			}
		});
		

	}
    
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
	    // mHelper is only set once a purchase has been launched, so any result arriving before
	    // then throws.
	    if ( ! mHelper.handleActivityResult(requestCode,resultCode,data) ) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}


	
}
