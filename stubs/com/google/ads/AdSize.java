// Stand-in for the AdMob banner size: no ad service is reached here.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
