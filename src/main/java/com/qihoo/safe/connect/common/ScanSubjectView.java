/*
 * Row view for one scan subject: a title with an optional left icon, plus a spinner, a done or
 * warning icon and a threat count that updateStatus shows or hides for the waiting, scanning and
 * finished states. The latest state is kept so callers can read it back through getStatus.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.ViewAnimations;

public class ScanSubjectView extends RelativeLayout{
    public ScanSubjectView(Context context) {
        this(context,null,0);
    }
    public ScanSubjectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the row layout with this view as its parent, so the child views found below
        // belong to this layout.
        inflater.inflate(R.layout.action_subject_item,this);
        subjectText=(TextView)findViewById(R.id.subject_text);
        progressView=(ImageView)findViewById(R.id.subject_progress);
        // The done icon is set here and again on each FINISH; a FINISH with threats shows the warning
        // icon.
        doneIcon= IconFont.createSmallIcon(this.context, R.string.ic_done,ContextCompat.getColor(this.context, R.color.colorTabIconDone));
        doneView=(ImageView)findViewById(R.id.subject_done);
        doneView.setImageDrawable(doneIcon);
        threatCountView=(TextView)findViewById(R.id.subject_threat_count);
        // The warning icon is built once here and swapped into the done view on a FINISH with
        // threats.
        warningIcon=IconFont.createSmallIcon(this.context, R.string.ic_warning,ContextCompat.getColor(this.context, R.color.colorTabIconWarning));
    }
    public void setTitle(String title){
        subjectText.setText(title);
    }
    /**
     * The drawable is placed at the left without setting bounds here, so it must already have
     * bounds to show.
     */
    public void setIcon(Drawable drawable){
        subjectText.setCompoundDrawables(drawable,null,null,null);
    }
    @SuppressLint("SetTextI18n")
    public void updateStatus(ScanStatus newStatus,int threadCount){
        // The status is recorded before the views change, so getStatus reflects the newest call.
        status=newStatus;
        switch(newStatus){
            case WAITING:
                ViewAnimations.stopLoading(progressView);
                progressView.setVisibility(View.INVISIBLE);
                doneView.setVisibility(View.INVISIBLE);
                threatCountView.setVisibility(View.INVISIBLE);
                break;
            case SCANNING:
                ViewAnimations.startLoading(context, progressView);
                progressView.setVisibility(View.VISIBLE);
                doneView.setVisibility(View.INVISIBLE);
                threatCountView.setVisibility(View.INVISIBLE);
                // The count was hidden just above and is shown only when positive, so an old count
                // never lingers; 3 renders "3 " followed by the threat_text string.
                if(threadCount>0){
                    threatCountView.setVisibility(View.VISIBLE);
                    threatCountView.setText(threadCount+" "+context.getString(R.string.threat_text));
                }
                break;
            case FINISH:
                ViewAnimations.stopLoading(progressView);
                progressView.setVisibility(View.INVISIBLE);
                doneView.setVisibility(View.VISIBLE);
                doneView.setImageDrawable(doneIcon);
                threatCountView.setVisibility(View.INVISIBLE);
                // A finished scan with threats keeps the done view visible but swaps in the
                // warning icon.
                if(threadCount>0){
                    threatCountView.setVisibility(View.VISIBLE);
                    threatCountView.setText(threadCount+" "+context.getString(R.string.threat_text));
                    doneView.setImageDrawable(warningIcon);
                }
                break;
        }
    }
    public ScanStatus getStatus(){
        return status;
    }
    /*status scan event
    * waiting scanning finish*/
    public enum ScanStatus{
        WAITING,SCANNING,FINISH
    }
    private Context context;
    private TextView subjectText;
    private ImageView progressView;
    private ImageView doneView;
    private TextView threatCountView;
    private Drawable doneIcon,warningIcon;
    /**
     * Starts as WAITING; the child views keep the layout's initial visibility until updateStatus
     * is first called.
     */
    private ScanStatus status=ScanStatus.WAITING;
}
