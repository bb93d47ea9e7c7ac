// Stand-in for NiceSpinner's SpinnerTextFormatter (no registry serves NiceSpinner): turns the text
// of the selected item into what the spinner shows.
package org.angmarch.views;

import android.text.Spannable;

public interface SpinnerTextFormatter {
    Spannable format(String text);
}
