// Stand-in for the Emar reward ad SDK (com.emar.reward), which no registry serves: it shows no ad
// and grants no reward.
// The app's listener overrides nothing: no callbacks.
package com.emar.reward.listener;

public interface OnLoginListener {
}
