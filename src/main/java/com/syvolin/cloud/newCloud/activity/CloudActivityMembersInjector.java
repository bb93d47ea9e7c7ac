/*
 * Static helpers that a dependency-injection setup calls to write dependencies straight into a
 * CloudManageFragment's fields; each method sets one field with no checks, so call order does not
 * matter.
 */
package com.syvolin.cloud.newCloud.activity;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.HttpEngine;


public final class CloudActivityMembersInjector {
  public static void injectAccountHolder(CloudManageFragment cloudManageFragment, HttpEngine httpEngine) {
    cloudManageFragment.accountHolder = httpEngine;
  }

  public static void injectSessionHolder(
      CloudManageFragment cloudManageFragment, UserSettings sessionHolder) {
    cloudManageFragment.sessionHolder = sessionHolder;
  }

  public static void injectAnalytics(
      CloudManageFragment cloudManageFragment, DeviceBuilder analytics) {
    cloudManageFragment.analytics = analytics;
  }
}
