/*
 * Compound view for a pairing result. It inflates its own child layout into itself, then fills the
 * icon, title, description and button label from XML attributes. Setters change those values
 * later, and setActionListener attaches the button's click handler.
 */
package com.obsatro.mydrive.gui.fragments.tlspairing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.mydrive.R;

import nl.sylevia.commons.ui.TextViewWithCustomizableFont;

public class PairResultLinearLayout extends LinearLayout {

    private ImageView mImageView;
    private TextViewWithCustomizableFont mTitleTextView;
    private TextView mDescriptionTextView;
    private Button mPrimaryButton;

    /**
     * Only the two-argument constructor exists, so creating this view in code requires an
     * AttributeSet.
     */
    public PairResultLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initControl(context, attrs);
    }

    private void initControl(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this layout, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.pair_result_linear_layout, this);


        mImageView = (ImageView) this.findViewById(R.id.iv_pair_icon);
        mTitleTextView = (TextViewWithCustomizableFont) this.findViewById(R.id.tv_pair_title);
        mDescriptionTextView = (TextView) this.findViewById(R.id.tv_pair_text);
        mPrimaryButton = (Button) this.findViewById(R.id.btn_pair_primary);

        // Attributes left out of the XML come back as null, which then clears the matching text or
        // image.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PairResultLinearLayout, 0, 0);

        setTitle(a.getString(R.styleable.PairResultLinearLayout_pairTitle));
        setDescription(a.getString(R.styleable.PairResultLinearLayout_pairDescription));
        setButtonText(a.getString(R.styleable.PairResultLinearLayout_pairButtonText));
        setImageViewDrawable(a.getDrawable(R.styleable.PairResultLinearLayout_pairIcon));
        // Returns the TypedArray to the system for reuse; every read from it has to happen before
        // this call.
        a.recycle();
    }

    public void setImageViewDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public void setDescription(String description) {
        mDescriptionTextView.setText(description);
    }

    public void setButtonText(String buttonText) {
        mPrimaryButton.setText(buttonText);
    }

    public void setActionListener(OnClickListener clickListener) {
        mPrimaryButton.setOnClickListener(clickListener);
    }
}
