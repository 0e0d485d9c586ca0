/*
 * Ad stand-in for the ad network's library. There is no ad network here.
 */
package com.google.ads;

/**
 * Declares nothing, unlike the SDK's Ad.
 */
public interface Ad {
}
