// Stand-in for an AdMob ad request: no ad service is reached here.
package com.google.ads;

public class AdRequest {
}
