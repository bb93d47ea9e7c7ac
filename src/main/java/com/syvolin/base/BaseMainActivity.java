package com.syvolin.base;

import com.syvolin.base.ui.BaseActivity;

/**
 * Base of the app's top-level screens (the main tabs and the camera player). It is a BaseActivity
 * under its own name: BaseActivity's Tracker handling already leaves an activity named
 * "MainActivity" open, and everything else these screens call comes from BaseActivity.
 */
public class BaseMainActivity extends BaseActivity {
}
