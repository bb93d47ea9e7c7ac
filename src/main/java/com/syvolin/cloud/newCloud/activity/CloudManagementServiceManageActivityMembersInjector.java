/*
 * Writes the given CloudRepository into the serviceRepository field of a
 * CloudManagementServiceManageActivity, with no null check and no other side effect.
 */
package com.syvolin.cloud.newCloud.activity;

import com.syvolin.cloud.newCloud.interactor.CloudRepository;


public final class CloudManagementServiceManageActivityMembersInjector {
  public static void injectKField(
      CloudManagementServiceManageActivity cloudManagementServiceManageActivity,
      CloudRepository serviceRepository) {
    cloudManagementServiceManageActivity.serviceRepository = serviceRepository;
  }
}
