// Stand-in for the Emar reward ad SDK (com.emar.reward), which no registry serves: it shows no ad
// and grants no reward.
// The app's listener overrides nothing, and no ad ever comes: no callbacks.
package com.emar.reward.ads;

public interface ADListener {
}
