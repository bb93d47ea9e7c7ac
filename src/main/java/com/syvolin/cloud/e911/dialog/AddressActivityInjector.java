/*
 * One static setter that stores an E911Repository in an E911DialogFragment's e911Service field.
 */
package com.syvolin.cloud.e911.dialog;

import com.syvolin.cloud.e911.api.E911Repository;


public final class AddressActivityInjector {
    public static void injectPresenter(E911DialogFragment instance, E911Repository e911Service) {
        instance.e911Service = e911Service;
    }
}
