/*
 * Declares four callbacks, each passed a VerificationDialogFragment; the rename callback also
 * receives the new name as a String.
 */
package com.dorvania.yicamera.j;

import com.dorvania.yicamera.fragment.VerificationDialogFragment;

public interface ItemActionListener {
    void onItemSelected(VerificationDialogFragment fragment);
    void onItemEdited(VerificationDialogFragment fragment);
    void onItemRenamed(VerificationDialogFragment fragment, String newName);
    void onItemRemoved(VerificationDialogFragment fragment);
}
