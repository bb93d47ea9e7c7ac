/*
 * A dialog that cannot be cancelled, shows a time-lapse tips layout on a transparent window, and
 * closes only through its two close controls. The sample-video entry opens a fixed web address
 * with an ACTION_VIEW intent, so any app that handles it, such as a browser, plays it. The click
 * handler is wired to the three views once the layout is inflated.
 */
package com.syvolin.devicefunction.timelapse.iot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.syvolin.devicefunction.R;

public class TimelapsedSampleDialog extends DialogFragment implements View.OnClickListener {

    public static TimelapsedSampleDialog newInstance() {
        return new TimelapsedSampleDialog();
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Builds the address, wraps it in an ACTION_VIEW intent and starts whatever app is
        // registered for it.
        if(viewId == R.id.tvTimelapsedSampleVideo){
            String videoUrl = "http://www.camera-vendor.example/mobile/delayvideo/delayvideo_demo.html?" +
                    "resource=http%3A%2F%2Fpublicfiles.camera-vendor." +
                    "example%2Fshared_files%2FY30delay.mp4";
            Uri uri = Uri.parse(videoUrl);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }else if(viewId == R.id.btnKnown || viewId == R.id.ivClose){
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Back press and taps outside do not close the dialog, so the close controls are the only
        // way out.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            // The transparent window lets the layout's own background and corners show.
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return inflater.inflate(R.layout.devfun_floating_timelapsed_tips, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.tvTimelapsedSampleVideo).setOnClickListener(this);
        view.findViewById(R.id.btnKnown).setOnClickListener(this);
        view.findViewById(R.id.ivClose).setOnClickListener(this);
    }

    /**
     * Shows the dialog under a fixed tag.
     */
    public void show(FragmentManager fm) {
        super.show(fm, "TimelapsedSampleDialogFragment");
    }
}
