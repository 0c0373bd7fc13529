/*
 * Shows password strength as four bars and a caption for levels 0 to 4. Level n paints the first n
 * bars in that level's colour and the rest in the level-0 colour, and sets the caption text and
 * colour to match. At level 0 the caption is set but hidden.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;

public class PasswordStrengthVerifierLayout extends LinearLayout {
    private Context context;
    /**
     * Colour resources indexed by strength 0..4; a strength outside that range throws at the array
     * lookup, before any view is changed.
     */
    private int[] strengthColors = new int[]{R.color.colorPasswordNone, R.color.colorPasswordWeak,
            R.color.colorPasswordFair, R.color.colorPasswordGood, R.color.colorPasswordStrong};
    private View verifierOne;
    private View verifierTwo;
    private View verifierThree;
    private View verifierFour;
    private TextView verifierText;

    public PasswordStrengthVerifierLayout(Context context) {
        this(context, null);
    }

    public PasswordStrengthVerifierLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordStrengthVerifierLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.password_strength_verifier, this);

        this.verifierOne = this.findViewById(R.id.verifier_one);
        this.verifierTwo = this.findViewById(R.id.verifier_two);
        this.verifierThree = this.findViewById(R.id.verifier_three);
        this.verifierFour = this.findViewById(R.id.verifier_four);
        this.verifierText = (TextView)this.findViewById(R.id.verifier_text);
    }

    public void setStrength(int strength) {
        int colorId = this.strengthColors[strength];
        // The array order is the order in which bars fill.
        View[] views = new View[]{this.verifierOne, this.verifierTwo, this.verifierThree, this.verifierFour};
        int i;
        switch (strength) {
            // Every bar takes the level-0 colour; INVISIBLE hides the caption but keeps its space
            // in the layout.
            case 0:
                for (i = 0; i < views.length; i++) {
                    views[i].setBackgroundResource(this.strengthColors[0]);
                }

                this.verifierText.setTextColor(ContextCompat.getColor(this.context, colorId));
                this.verifierText.setText(this.context.getString(R.string.item_none));
                this.verifierText.setVisibility(View.INVISIBLE);
                break;
            // One bar coloured. Each case resets the bars above its level to the level-0 colour,
            // so lowering the strength clears the bars that were painted before.
            case 1:
                views[0].setBackgroundResource(colorId);

                for (i = 1; i < views.length; i++) {
                    views[i].setBackgroundResource(this.strengthColors[0]);
                }

                this.verifierText.setTextColor(ContextCompat.getColor(this.context, colorId));
                this.verifierText.setText(this.context.getString(R.string.weak_text));
                this.verifierText.setVisibility(VISIBLE);
                break;
            // Example: strength 2 paints bars 0 and 1 in the fair colour and bars 2 and 3 in the
            // level-0 colour.
            case 2:
                views[0].setBackgroundResource(colorId);
                views[1].setBackgroundResource(colorId);

                for (i = 2; i < views.length; i++) {
                    views[i].setBackgroundResource(this.strengthColors[0]);
                }

                this.verifierText.setTextColor(ContextCompat.getColor(this.context, colorId));
                this.verifierText.setText(this.context.getString(R.string.fair_text));
                this.verifierText.setVisibility(VISIBLE);
                break;
            case 3:
                views[0].setBackgroundResource(colorId);
                views[1].setBackgroundResource(colorId);
                views[2].setBackgroundResource(colorId);

                for (i = 3; i < views.length; i++) {
                    views[i].setBackgroundResource(this.strengthColors[0]);
                }

                this.verifierText.setTextColor(ContextCompat.getColor(this.context, colorId));
                this.verifierText.setText(this.context.getString(R.string.good_text));
                this.verifierText.setVisibility(VISIBLE);
                break;
            // All four bars take the strong colour, so no reset loop is needed.
            case 4:
                for (i = 0; i < views.length; i++) {
                    views[i].setBackgroundResource(colorId);
                }

                this.verifierText.setTextColor(ContextCompat.getColor(this.context, colorId));
                this.verifierText.setText(this.context.getString(R.string.strong_text));
                this.verifierText.setVisibility(VISIBLE);
        }
    }
}
