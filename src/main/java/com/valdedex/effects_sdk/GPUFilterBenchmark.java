/*
 * Benchmarks GPU filters by running a fixed list of them on one image in an endless chain. Each
 * run starts only when the previous one reports completion. The dialog shows each result, and the
 * average time per completed filter is logged. The chain stops at the first failure.
 */
package com.valdedex.effects_sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Date;

/**
 * Super simple Benchmark tool for GPU stuff.
 * Runs the test filters one after another, each starting when the previous one completes.
 */
@SuppressWarnings( "CanBeFinal" )
class GPUFilterBenchmark {
    static R1Logger logger = new R1Logger( "LMT" );

    private long mCount;
    private long mStartTime;
    private ImageView mIv;
    private GPUFilterDefinition[] mTestFilters;
    private GPUFilterRunner mRunner;

    public GPUFilterBenchmark() {
    }

    public void benchmark( Context ctx, String pathName ) {
        Bitmap input = ImageUtils.createBitmap( pathName );

        logger.debug( "Benchmarking " + input.getWidth() + "x" + input.getHeight() + " image" );
        mRunner = GPUFilterRunner.getInstance();

        AlertDialog.Builder b = new AlertDialog.Builder( ctx );
        mIv = new ImageView( ctx );
        mIv.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        mIv.setImageBitmap( input );
        b.setView( mIv );
        // The dialog cannot be cancelled, so it stays up while the chain runs.
        b.setCancelable( false );
        b.show();

        mTestFilters = new GPUFilterDefinition[] { new ToonFilter( input.getWidth(), input.getHeight() ),
                             new GPUImageSketchFilter( input.getWidth(), input.getHeight() ),
                             new SepiaFilter(),
                             new GPUImagePinchFilter() };
        mStartTime = (new Date()).getTime();

        runTestFilter( input );
    }

    private void runTestFilter( final Bitmap input ) {
        // mCount counts finished runs, so the filters repeat in a cycle: with 4 filters, run 5
        // uses index 5 % 4 = 1.
        int n = (int) ( mCount % mTestFilters.length );

        GPUFilterDefinition f = mTestFilters[ n ];

        mRunner.run( input, f, new GPUFilterRunner.Callback() {
            @Override
            public void onRenderComplete( Bitmap bitmap ) {
                mCount++;
                mIv.setImageBitmap( bitmap );

                // The total is measured from the start of the whole benchmark, so the average is
                // total / mCount; for example, 2000 ms after 4 runs logs 500.
                long total = ( new Date() ).getTime() - mStartTime;

                logger.debug( String.format( "Completed filter %d (%d average ms)", mCount, (int) ( total / mCount ) ) );

                // Each completion queues the next run, so the benchmark continues until a run
                // fails.
                runTestFilter( input );

            }

            @Override
            public void onFail( String reason ) {
                // No new run is started here, so a single failure ends the benchmark.
                logger.debug( "Fail filter " + mCount + " " + reason );
            }
        } );

    }
}
