/*
 * Groups small event classes, each carrying one final field set by its constructor (an IabHelper
 * or a pack id) or no data at all.
 */
package com.valdedex.effects_sdk;

import com.valdedex.effects_sdk.playstoreutil.IabHelper;

class Events {

	public static class IabHelperReady {
		public final IabHelper helper;
		
		public IabHelperReady( IabHelper helper ) {
			this.helper = helper;
		}
	}
	
	/**
	 * Holds no fields, so the type alone is the signal.
	 */
	public static class PackListReady {};
	
	public static class PackDownloaded {
		public final String packId;
		
		public PackDownloaded( String packId ) {
			this.packId = packId;
		}
	}
	
	public static class PackBeginDownload {
		public final String packId;
		
		public PackBeginDownload( String packId ) {
			this.packId = packId;
		}
	}
	
	public static class EffectsShutDown {};
}
