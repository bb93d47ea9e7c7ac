/*
 * Lets the user share the camera named by the "uid" extra with another account, entered as a phone
 * number or email. The share button runs searchAccount. On success it saves the match into a list
 * of at most three recent contacts and opens a confirmation dialog. Confirming calls
 * sendShareInvitation, which then either finishes or moves on to DeviceShareActivity. Recent
 * contacts persist in preferences as a JSON array and feed the autocomplete drop-down through the
 * suggestions list, which the activity and ContactSuggestAdapter share, so onCreate must load
 * contacts and rebuild suggestions before initView builds the adapter.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareSearchUserInfo;
import com.dorvania.yicamera.bean.deviceshare.ShareLinkInfo;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.util.AccountUtils;
import com.dorvania.yicamera.util.ImageLoader;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceShare2YiAccountActivity extends SimpleBarRootActivity {
    LinearLayout editLayout;
    AutoCompleteTextView accountInput;
    Button shareButton;
    ImageView dragIcon;
    /**
     * Camera id from the launching intent; used for the invitation and passed on to
     * DeviceShareActivity.
     */
    String deviceUid;
    /**
     * Trimmed input captured by searchAccount; saveRecentContact reads it afterwards, so a search
     * must set it before a contact is stored.
     */
    String account;
    /**
     * Oldest entry first, each map holding one userId-to-account entry; non-null after onCreate
     * because updateSuggestions replaces a null value with an empty list.
     */
    List<Map<String, String>> recentContacts;
    /**
     * The same list object the adapter is built with, so clearing and refilling it in
     * updateSuggestions changes what the adapter shows until a filter pass swaps the adapter's
     * items.
     */
    ArrayList<String> suggestions = new ArrayList<>();

    ContactSuggestAdapter contactAdapter;
    /**
     * True when the launching intent sets "DEVICE_SHARE_FROM_BIND"; a successful invitation then
     * just finishes instead of opening DeviceShareActivity.
     */
    boolean fromBind;
    /**
     * Flipped on each tap of the drag icon to choose between showing and dismissing the drop-down.
     */
    private boolean dropDownShown = false;

    private Intent intent;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Enables sharing only for non-blank input; for example "  " trims to empty and keeps
            // the button disabled, while " a" enables it.
            String input = accountInput.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                shareButton.setEnabled(false);
            } else {
                shareButton.setEnabled(true);
            }
        }
    };


    /**
     * Adapter plus prefix filter for the autocomplete drop-down; items is what the rows show, and
     * originalList is the unfiltered snapshot that every filter pass starts from.
     */
    private static class ContactSuggestAdapter extends BaseAdapter implements Filterable {

        private Context context;
        private ArrayList<String> items;
        private ArrayList<String> originalList;

        private SuggestFilter filter;

        ContactSuggestAdapter(Context con, ArrayList<String> items) {
            this.context = con;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Filter getFilter() {
            // Created lazily once and then reused, so the view always works with the same filter
            // instance.
            if (filter == null) {
                filter = new SuggestFilter();
            }
            return filter;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when no old view is offered, and its
            // TextView is cached in a ViewHolder tag so reuse skips the lookup.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_device_share_yi_account, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView
                        .findViewById(R.id.text);
                convertView.findViewById(R.id.line);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(items.get(position));
            return convertView;
        }

        static class ViewHolder {
            public TextView textView;
        }

        private class SuggestFilter extends Filter {

            /**
             * Reads only originalList and never items, so each query filters the full set rather
             * than the previous result.
             */
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                // Keep a copy of the unfiltered items on first use
                if (originalList == null) {
                    originalList = new ArrayList<String>(items);
                }

                // if there is no query,return all the original items
                if (prefix == null || prefix.length() == 0) {
                    // An empty query restores the full snapshot, including the lone "" entry that
                    // updateSuggestions inserts when there are no contacts.
                    results.values = originalList;
                    results.count = originalList.size();
                } else {
                    // The query and stored entries are both lower-cased before comparing.
                    String prefixString = prefix.toString().toLowerCase();

                    ArrayList<String> originalLocalItems = originalList;
                    int count = originalLocalItems.size();

                    ArrayList<String> filterList = new ArrayList<String>(count);

                    String filterableString;
                    String newFilterableString;
                    for (int i = 0; i < count; i++) {
                        filterableString = originalLocalItems.get(i);
                        newFilterableString = filterableString == null ? null : filterableString.toLowerCase();

                        if (!TextUtils.isEmpty(newFilterableString)
                                && newFilterableString.startsWith(prefixString)) {
                            filterList.add(filterableString);
                        }
                    }

                    results.values = filterList;
                    results.count = filterList.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence prefix,
                                          FilterResults results) {

                // Replaces items with the filter's list, detaching the adapter from the shared
                // suggestions list until saveRecentContact points it back.
                items = (ArrayList<String>) results.values;

                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }
        }
    }

    private void updateSuggestions(List<Map<String, String>> recentContacts) {
        // Rebuild from the contacts instead of appending to the previous entries
        suggestions.clear();
        if (recentContacts == null) {
            this.recentContacts = new LinkedList<>();
        } else {
            for (int i = 0; i < recentContacts.size(); i++) {
                Map<String, String> map = recentContacts.get(i);
                for (Map.Entry<String, String> item : map.entrySet()) {
                    this.suggestions.add(item.getValue());
                }
            }
        }

        // Keeps the adapter from holding zero rows; the placeholder is an empty string, which the
        // filter drops as soon as any prefix is typed.
        if (suggestions.size() == 0) {
            suggestions.add("");
        }
    }

    /**
     * Adds the searched account unless some stored value already equals it exactly
     * (case-sensitive), so repeat searches neither reorder nor duplicate entries. The new map's
     * key is the found user's id and its value is the typed account.
     */
    private void saveRecentContact(DeviceShareSearchUserInfo userInfo) {
        boolean hasExist = false;
        for (int i = 0; i < recentContacts.size(); i++) {
            Map<String, String> map = recentContacts.get(i);
            for (Map.Entry<String, String> item : map.entrySet()) {
                if (account.equals(item.getValue())) {
                    hasExist = true;
                    break;
                }
            }
        }

        if (!hasExist) {
            LinkedHashMap<String, String> contact = new LinkedHashMap<>();
            contact.put(userInfo.getUserId(), account);
            // Caps the list at three by evicting the oldest entry at index 0; for example [a, b,
            // c] plus d becomes [b, c, d].
            if (recentContacts.size() >= 3) {
                recentContacts.remove(0);
            }
            recentContacts.add(contact);
            // Persists first, then rebuilds suggestions from the same list, so storage and
            // drop-down hold the same entries.
            writeContacts("deviceShareRecentContacts", recentContacts);
            updateSuggestions(recentContacts);
            // Clearing the snapshot makes the next filter pass copy the rebuilt suggestions, and
            // pointing items back at the shared list undoes any earlier filter's replacement.
            contactAdapter.originalList = null;
            contactAdapter.items = suggestions;
            contactAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Hides the soft keyboard for the given field's window; null inputs return early, and any
     * exception from the input service is printed instead of thrown.
     */
    private void hideKeyboard(EditText editText, Context context) {
        if (context == null || editText == null) {
            return;
        }
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAccountExistedHint() {
        getHelper().showConfirmDialog(R.string.share_hint_accountExisted, false, null);
    }

    /**
     * Builds the confirmation dialog from the search result; only the right-button callback sends
     * the invitation, while the left one just dismisses.
     */
    private void showSuccessDialog(final DeviceShareSearchUserInfo userInfo) {
        View view = this.getLayoutInflater().inflate(R.layout.dialog_device_share_yi_account_success, null);
        Button btnOK = view.findViewById(R.id.btnOk);
        ImageView ivClose = view.findViewById(com.syvolin.cloud.R.id.ivClose);
        ImageView ivIcon = view.findViewById(com.syvolin.yiplayer.R.id.ivUserIcon);
        TextView tvNickname = view.findViewById(R.id.tvUserNickname);
        TextView tvAccount = view.findViewById(R.id.tvAccount);

        tvAccount.setText(userInfo.getUserId());
        // The user id is set but the view is made INVISIBLE, so it keeps its layout space without
        // showing.
        tvAccount.setVisibility(View.INVISIBLE);

        tvNickname.setText(userInfo.getNickName());
        loadUserIcon(ivIcon, userInfo.getImage());

        getHelper().showCustomDialog(view, btnOK, ivClose, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                dialog.dismiss();
                sendShareInvitation(userInfo, deviceUid);
            }
        });
    }

    /**
     * Opens the device share screen for the same camera and finishes this one, so Back does not
     * return to the search form.
     */
    private void openDeviceShare() {
        Intent intent = new Intent(this, DeviceShareActivity.class);
        intent.putExtra("uid", deviceUid);
        startActivity(intent);
        finish();
    }

    /**
     * Stores the trimmed input in account and classifies it as a phone first and an email second.
     * Only the matching value goes to searchUserInfo, with the other left null; input that is
     * neither shows a format toast and sends no request.
     */
    private void searchAccount() {
        account = accountInput.getText().toString().trim();
        AntsLog.d("DeviceShare2YiAccountActivity", "searchUserInfo account=" + account);
        String phone = null;
        String email = null;

        if (AccountUtils.isValidPhone(account)) {
            phone = account;
        } else if (AccountUtils.isValidEmail(account)) {
            email = account;
        } else {
            getHelper().showToast(R.string.account_err_accountFormat);
            return;
        }

        showLoading();
        DeviceShareManager.getInstance().searchUserInfo(null, phone, email, new Callback2<DeviceShareSearchUserInfo>() {
            @Override
            public void onFailure(int errorCode, Bundle errorInfo) {
                dismissLoading();
                // Error code 20200 is shown as user-not-found; every other failure gets the
                // generic network toast.
                if (errorCode == 20200) {
                    getHelper().showToast(R.string.share_userNotFound);
                } else {
                    getHelper().showToast(R.string.networlk_failed_getInfo);
                }

            }

            @Override
            public void onSuccess(int resultCode, DeviceShareSearchUserInfo result) {
                dismissLoading();
                String localUserId = UserManager.getInstance().getUserInfo().getUserId();
                AntsLog.d("DeviceShare2YiAccountActivity", "localUserId=" + localUserId);
                // A match on the logged-in user's own id stops here with a toast, so no contact is
                // saved and no dialog opens.
                if (result.getUserId().equals(localUserId)) {
                    getHelper().showToast(R.string.share_yourself);
                } else {
                    // The contact is stored before the dialog opens, so it is kept even if the
                    // user closes the dialog without sending.
                    saveRecentContact(result);
                    showSuccessDialog(result);
                }
            }
        });
    }

    /**
     * Sends the invitation for camera uid to the found user's id. The callback first hides the
     * loading indicator, then routes the result: success shows a toast and leaves the screen, and
     * failure picks a message by result code.
     */
    private void sendShareInvitation(final DeviceShareSearchUserInfo userInfo, String uid) {
        showLoading();
        DeviceShareManager.getInstance().sendDeviceShareMessage(uid, null, null, 2, userInfo.getUserId(),
                new DeviceShareManager.ResultCallback<ShareLinkInfo>() {
                    @Override
                    public void onResult(boolean success, int result, ShareLinkInfo data) {
                        dismissLoading();
                        if (success) {
                            getHelper().showToast(R.string.share_hint_shareNotificationSuccessful);
                            // When opened from the bind flow the screen simply finishes; otherwise
                            // it continues to DeviceShareActivity.
                            if (fromBind) {
                                finish();
                            } else {
                                openDeviceShare();
                            }
                        } else {
                            // Code 41412 opens a confirm dialog, 41413 and 41402 get their own
                            // toasts, and any other code gets the generic failure toast.
                            if (41412 == result) {
                                showAccountExistedHint();
                            } else if (41413 == result) {
                                getHelper().showToast(R.string.share_hint_existedSharing);
                            } else if (41402 == result) {
                                getHelper().showToast(R.string.share_hint_MaxNumber);
                            } else {
                                getHelper().showToast(R.string.share_hint_shareNotificationFailed);
                            }
                        }

                    }
                });
    }

    private void loadUserIcon(ImageView ivIcon, String icon) {
        // Skips loading for a null or empty URL; otherwise the default user drawable shows as
        // placeholder while the image loads.
        if (!TextUtils.isEmpty(icon)) {
            ImageLoader.displayWithPlaceholder(this, icon, ivIcon, R.drawable.ic_user_def);
        }
    }

    /**
     * Must run after setContentView, since every findView call looks up views in that layout.
     */
    private void initView() {
        shareButton = findView(R.id.btnShare);
        dragIcon = findView(R.id.ivDrag);
        editLayout = findView(R.id.llEdit);
        accountInput = findView(R.id.actvShareAccount);

        accountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Enter only hides the keyboard and consumes the event; it does not start
                // a search, which stays on the share button.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard(accountInput, DeviceShare2YiAccountActivity.this);
                    return true;
                }
                return false;
            }
        });

        dragIcon.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // Starts disabled because the text watcher fires only on later edits, not for the initial
        // empty text.
        shareButton.setEnabled(false);
        accountInput.addTextChangedListener(textWatcher);
        accountInput.setHorizontallyScrolling(true);
        accountInput.setOnClickListener(this);
        // The adapter wraps the shared suggestions list, so updateSuggestions must have filled it
        // before this point.
        contactAdapter = new ContactSuggestAdapter(this, suggestions);
        accountInput.setAdapter(contactAdapter);

        // Waits for a layout pass so the edit row has a real width, sizes the drop-down to match,
        // then removes itself so this runs once.
        editLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = editLayout.getWidth();
                        accountInput.setDropDownWidth(width);
                        // removeOnGlobalLayoutListener exists only from API 16, so older versions
                        // use the earlier method name.
                        if (Build.VERSION.SDK_INT < 16) {
                            editLayout.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } else {
                            editLayout.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * 读取联系人
     */
    public List<Map<String, String>> readContacts(String key) {

        // Parses the stored string as a JSON array of objects, turning each object's keys and
        // string values into one insertion-ordered map.
        List<Map<String, String>> list = new LinkedList<>();
        String contactStr = PreferenceManager.getInstance().getString(key);

        // Returns null rather than an empty list when nothing is stored; onCreate passes that to
        // updateSuggestions, which turns it into an empty list.
        if (TextUtils.isEmpty(contactStr)) {
            return null;
        }

        // A malformed string stops parsing at the failing element and returns the maps read so
        // far; an array whose third item is not an object yields two maps.
        try {
            JSONArray contactArray = new JSONArray(contactStr);
            for (int i = 0; i < contactArray.length(); i++) {
                JSONObject contactObj = contactArray.getJSONObject(i);

                Map<String, String> contact = new LinkedHashMap<>();

                JSONArray names = contactObj.names();
                if (names != null) {
                    for (int j = 0; j < names.length(); j++) {
                        String name = names.getString(j);
                        contact.put(name, contactObj.getString(name));
                    }
                }
                list.add(contact);
            }
        } catch (JSONException e) {
        }

        return list;
    }


    /**
     * 写入联系人
     */
    public void writeContacts(String key, List<Map<String, String>> contacts) {
        // Writes the same JSON layout that readContacts parses; a null list removes the key
        // instead of storing anything.
        if (contacts != null) {
            JSONArray array = new JSONArray();

            for (int i = 0; i < contacts.size(); i++) {
                Map<String, String> contact = contacts.get(i);
                Iterator<Map.Entry<String, String>> it = contact.entrySet().iterator();
                JSONObject object = new JSONObject();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    try {
                        // An entry that JSONObject rejects is skipped, and the rest of that map is
                        // still written.
                        object.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        continue;
                    }
                }
                array.put(object);
            }

            PreferenceManager.getInstance().putString(key, array.toString());
        } else {
            PreferenceManager.getInstance().remove(key);
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.actvShareAccount:
                AntsLog.d("DeviceShare2YiAccountActivity", "onclick actvShareAccount");
                break;
            case R.id.ivDrag:
                // The flag changes only on these taps, so successive taps alternate between show
                // and dismiss.
                dropDownShown = !dropDownShown;
                if (dropDownShown) {
                    accountInput.showDropDown();
                } else {
                    accountInput.dismissDropDown();
                }
                break;

            case R.id.btnShare:
                searchAccount();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_device_share_to_yi_account);
        setTitle(R.string.share_YIAccount);
        intent = getIntent();
        deviceUid = intent.getStringExtra("uid");
        fromBind = intent.getBooleanExtra("DEVICE_SHARE_FROM_BIND", false);

        // Contacts are loaded and suggestions built before initView, because initView creates the
        // adapter over the suggestions list; a missing preference yields null here, and
        // updateSuggestions replaces it with an empty list.
        recentContacts = readContacts("deviceShareRecentContacts");
        updateSuggestions(recentContacts);

        initView();
    }
}
