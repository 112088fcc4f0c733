// Stand-in for the AdMob SDK: an ad whose events an AdListener receives.
package com.google.ads;

public interface Ad {
}
