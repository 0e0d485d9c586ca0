/*
 * Ad stand-in for the ad network's library: a request for an ad.
 */
package com.google.ads;

/**
 * Carries no settings, unlike the SDK's request.
 */
public class AdRequest {
	/** Why no ad came; the stand-in reports none. */
	public enum ErrorCode {
	}
}
