/*
 * Profile form for first name, last name and birth date. Submit is enabled only when both trimmed
 * names and the birth label are filled. The birth row toggles a BirthDatePopup, whose listener
 * dims the background while it is shown and restores it on dismiss. Picking a date fills the label
 * and computes birthDate in a compact year-month-day form. On submit, birthDate and the names go
 * to UserManager.changePassword; on success they are cached in UserInfo, MainActivity is started
 * and this screen finishes.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.view.BirthDatePopup;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;

public class UserInfoActivity extends SimpleBarRootActivity implements View.OnClickListener {

    private EdittextLayout firstNameLayout;
    private EdittextLayout lastNameLayout;
    private LabelLayout birthLayout;
    private TextView birthText;
    private Button submitButton;
    private BirthDatePopup datePicker;
    /**
     * Set only in onDateSelected through formatBirthDate; it is the value sent and cached, while
     * the label holds the readable form.
     */
    private String birthDate;

    private BirthDatePopup.DateSelectListener dateListener = new BirthDatePopup.DateSelectListener() {
        @Override
        public void onDismiss() {
            getHelper().setBackgroundAlpha(1.0f, false);
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onShow() {
            // A background alpha of 0.5 dims the activity while the picker is up. onDismiss
            // restores 1.0, so the two calls must stay paired or the screen stays dimmed.
            getHelper().setBackgroundAlpha(0.5f, true);
        }

        @Override
        public void onDateSelected(int year, int month, int day) {
            // The label reads as month name, day and year, for example "<month name> 7, 1990".
            String date = datePicker.getMonthName(month) + " " + day + ", " + year;
            birthText.setText(date);
            birthDate = formatBirthDate(year, month, day);
            // Filling the label can be the last condition needed to enable submit.
            updateSubmitState();
        }

    };

    /**
     * Called before the date popup is toggled; asks the input method manager to hide the soft
     * keyboard for the name fields' windows.
     */
    private void hideKeyboard() {
        EditText etFName = firstNameLayout.getEdittext();
        EditText etLName = lastNameLayout.getEdittext();
        InputMethodManager imm1 = (InputMethodManager) etFName.getContext()
                .getSystemService(INPUT_METHOD_SERVICE);
        InputMethodManager imm2 = (InputMethodManager) etFName.getContext()
                .getSystemService(INPUT_METHOD_SERVICE);

        if (imm1 != null) {
            imm1.hideSoftInputFromWindow(etFName.getWindowToken(), 0);
        }
        if (imm2 != null) {
            imm1.hideSoftInputFromWindow(etLName.getWindowToken(), 0);
        }
    }

    private void initViews() {
        setTitle(R.string.profile_userInfo_hint01);

        firstNameLayout = findView(R.id.user_first_name_et);
        lastNameLayout = findView(R.id.user_last_name_et);
        EditText etFName = firstNameLayout.getEdittext();
        etFName.addTextChangedListener(textWatcher);
        // Moves the cursor to the end of any prefilled text. The 40-character filter below
        // replaces any filters already set.
        etFName.setSelection(etFName.getText().length());
        etFName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        EditText etLName = lastNameLayout.getEdittext();
        etLName.addTextChangedListener(textWatcher);
        etLName.setSelection(etLName.getText().length());
        etLName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});

        birthLayout = findView(R.id.user_birth_ll);
        birthLayout.getTitleView().setTextColor(getResources().getColor(R.color.black40));
        birthText = birthLayout.getDescriptionView();
        submitButton = findView(R.id.submit_btn);
        submitButton.setOnClickListener(this);
        birthLayout.setOnClickListener(this);

        // Run once at startup so the button reflects the fields' initial contents before any
        // typing.
        updateSubmitState();

        datePicker = new BirthDatePopup(this);
        datePicker.setDateListener(dateListener);
        String year = DateTimeUtil.getTodayYear();
        String month = DateTimeUtil.getTodayMonth();
        String date = DateTimeUtil.getTodayDay();
        // the picker starts 35 years before today
        datePicker.setDate(Integer.valueOf(year) - 35, Integer.valueOf(month), Integer.valueOf(date));
    }

    /**
     * Enabled only when both names and the birth label are non-empty. Names are checked trimmed
     * here, as submit sends them trimmed.
     */
    private void updateSubmitState() {
        // The birth date is judged by the label text, not by birthDate.
        boolean isBirthEmpty = TextUtils.isEmpty(birthText.getText());
        boolean isNameEmpty = TextUtils.isEmpty(firstNameLayout.getEdittext().getText().toString().trim()) || TextUtils.isEmpty(lastNameLayout.getEdittext().getText().toString().trim());
        submitButton.setEnabled(!isBirthEmpty && !isNameEmpty);
        // The text color follows the same condition as the enabled state.
        submitButton.setTextColor(!isBirthEmpty&&!isNameEmpty ? getResources().getColor(R.color.camera_network_monitor) :
                getResources().getColor(R.color.color_803fb57d));
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both name fields share this watcher, so an edit in either one re-checks all three
            // conditions.
            updateSubmitState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        hideNavigationIcon(true);
        initViews();
    }

    /**
     * Zero-pads month and day to two digits and joins them after the year with no separators. For
     * example, month 3 and day 7 become "0307", and month 12 and day 25 stay "1225".
     */
    private String formatBirthDate(int year, int month, int day) {
        String strMonth = String.valueOf(month);
        String strDay = String.valueOf(day);
        return String.valueOf(year) + (month < 10 ? ("0" + strMonth) : strMonth) +
                (day < 10 ? ("0" + strDay) : strDay);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                showLoading();
                // Trimmed, and final so the callback can cache exactly what was sent.
                final String firstName = firstNameLayout.getEdittext().getText().toString().trim();
                final String lastName = lastNameLayout.getEdittext().getText().toString().trim();
                // If onSuccess arrives with isSuccess false, the loading is dismissed and nothing
                // else happens: no toast, no caching, and the screen stays.
                UserManager.getInstance().changePassword(birthDate, firstName, lastName, new Callback2<Boolean>() {
                    @Override
                    public void onSuccess(int code, Boolean isSuccess) {
                        dismissLoading();
                        if (isSuccess) {
                            UserManager.getInstance().getUserInfo().setBirthday(birthDate);
                            UserManager.getInstance().getUserInfo().setFirstName(firstName);
                            UserManager.getInstance().getUserInfo().setLastName(lastName);
                            Intent intent = new Intent(UserInfoActivity.this, MainActivity.class);
                            UserInfoActivity.this.startActivity(intent);
                            UserInfoActivity.this.finish();
                        }
                    }

                    @Override
                    public void onFailure(int code, Bundle result) {
                        dismissLoading();
                        getHelper().showToast(R.string.account_saveFailed);
                    }
                });
                break;
            case R.id.user_birth_ll:
                hideKeyboard();
                // Acts as a toggle: clicking the row while the popup is showing hides it.
                datePicker.setVisible(!datePicker.isShowing());
                break;
            default:
                break;
        }
    }
}
