/*
 * Shows an explanatory screen whose feedback link opens a bottom-anchored dialog for rating with
 * up to three stars and entering text. The star listener keeps the selected stars contiguous from
 * the first, so the rating is the highest selected star. On submit, the dialog builds a
 * FeedbackBody from the rating, the trimmed text, the account's user id and the app's version
 * name. It signs the body with calcHmac and sends it through BabyInfoManager. The reply is handled
 * on the main thread and disposed with the activity's scope: success closes the dialog, and
 * failure shows a toast.
 */
package com.syvolin.babycam.report;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uber.autodispose.AutoDispose;
import com.syvolin.babycam.BabyInfoManager;
import com.syvolin.babycam.R;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.bean.UserInfo;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.ui.SimpleBarRootActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class HowitWorksActivity extends SimpleBarRootActivity implements View.OnClickListener {
    private static final String TAG = "HowitWorksActivity";
    /**
     * Link that opens the feedback dialog. Its listener is the activity itself, routed through
     * onClick.
     */
    private TextView feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_howitworks);
        setNavigationIcon(R.drawable.ic_back);
        setTitle(R.string.baby_report_howitwork);
        feedback = findViewById(R.id.feedback);
        feedback.setOnClickListener(this);
    }

    /**
     * Builds a new dialog and view on every call, so star state and text are not kept between
     * openings.
     */
    private void openFeedbackDialog(){
        final Dialog dialog = new Dialog(this);
        final View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_feedback,null);
        final ImageView star1 = contentView.findViewById(R.id.star1);
        final ImageView star2 = contentView.findViewById(R.id.star2);
        final ImageView star3 = contentView.findViewById(R.id.star3);
        final TextView submitView = contentView.findViewById(R.id.submit);
        final EditText content = contentView.findViewById(R.id.content);
        // One listener serves all three stars and the submit button and branches on the view id.
        // The star branches together keep the selection a prefix: none, star1, star1+2, or all
        // three.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             int id = view.getId();
             // Clicking star1 while star2 is on cuts the rating to 1; otherwise it toggles star1.
             // Example: rating 3 → star2 and star3 cleared → rating 1. Rating 1 → star1 toggled
             // off → the check below clears the rest → rating 0.
             if (id == R.id.star1) {
                     if(star2.isSelected()){
                         star2.setSelected(false);
                         star3.setSelected(false);
                     }else{
                         view.setSelected(!view.isSelected());
                     }
                     if(!view.isSelected()){
                         star3.setSelected(false);
                         star2.setSelected(false);
                     }
             } else if (id == R.id.star2) {
                     if(star3.isSelected()){
                         star3.setSelected(false);
                     }else{
                         view.setSelected(!view.isSelected());
                     }
                     if(view.isSelected()){
                         star1.setSelected(true);
                     }else{
                         star3.setSelected(false);
                     }
             } else if (id == R.id.star3) {
                     view.setSelected(!view.isSelected());
                     if(view.isSelected()){
                         star1.setSelected(true);
                         star2.setSelected(true);
                     }
             } else if (id == R.id.submit) {
                     FeedbackBody body = new FeedbackBody();
                     // Picks the highest selected star. Because the selection is contiguous, star3
                     // on means 3, else star2 means 2, else star1 means 1, otherwise 0.
                     body.star = String.valueOf(star3.isSelected()?3:(star2.isSelected()?2:(star1.isSelected()?1:0)));
                     body.content = content.getText().toString().trim();
                     body.feedbackType = "0";
                     UserInfo userInfo = BaseApplication.getApplication().appComponent.userSettings().getAccountInfo();
                     // Any exception while reading the user id, including a null account info,
                     // aborts the submit and leaves the dialog open with nothing sent.
                     try {
                         body.userId = userInfo.getUserId();
                     }catch (Exception e){
                         e.printStackTrace();
                         Log.e(TAG,"get userid failed!!!");
                         return;
                     }
                     PackageManager packageManager = HowitWorksActivity.this.getPackageManager();
                     // If the package lookup fails, version keeps its default empty string and the
                     // submit still continues.
                     try {
                         PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),128);
                         body.version = packageInfo.versionName;
                     } catch (PackageManager.NameNotFoundException e) {
                         e.printStackTrace();
                     };
                     // Signing comes after every field is filled, because the body must not change
                     // after calcHmac. The key passed is the token and token secret joined by '&'.
                     body.calcHmac(userInfo.getUserId(),userInfo.getToken()+"&"+userInfo.getTokenSecret());
                     // The manager is looked up per user id. observeOn moves the result to the
                     // main thread so the dialog and toast are touched there. AutoDispose ties the
                     // subscription to this activity's scope.
                     BabyInfoManager.Companion
                             .instance(userInfo.getUserId())
                             .feedback(body)
                             .observeOn(AndroidSchedulers.mainThread())
                             .as(AutoDispose.<Boolean>autoDisposable(getScopeProvider()))
                             .subscribe(new Consumer<Boolean>() {
                                         @Override
                                         public void accept(Boolean b) throws Exception {
                                             // true means accepted and closes the dialog. false
                                             // keeps it open with the entered text and stars so
                                             // the user can retry.
                                             if(b){
                                                 dialog.dismiss();
                                             }else {
                                                 Toast.makeText(HowitWorksActivity.this,"Failed",Toast.LENGTH_SHORT).show();
                                             }
                                         }
                                     });
             }
            }
        };
        star1.setOnClickListener(clickListener);
        star2.setOnClickListener(clickListener);
        star3.setOnClickListener(clickListener);
        submitView.setOnClickListener(clickListener);
        dialog.setContentView(contentView);
        // Window attributes are changed after setContentView, so the window already exists. They
        // pin the dialog to the bottom at full width with a height of 374 dp converted to pixels.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = (int) ScreenUtils.dpToPx(374f, this); // 高度
        lp.horizontalMargin = 0; // 宽度持平
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawableResource(R.drawable.bg_upside_corner16_white);
        dialog.show();
    }


    @Override
    public void onClick(View view) {
        // Only the feedback view is registered with this listener, so any other id is ignored.
        if (view.getId() == R.id.feedback) {
                openFeedbackDialog();
        }
    }
}
