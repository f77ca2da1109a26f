/*
 * Builds a reusable error panel by inflating a fixed layout into this LinearLayout and filling it
 * from XML attributes. The constructor inflates the child views first, then reads the styled
 * attributes and passes each one to a public setter, so the same setters work at inflation time
 * and later from code. The four setters only change text, and the last one swaps the action
 * button's layout parameters.
 */
package com.obsatro.mydrive.gui.customelement;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.mydrive.R;

import nl.sylevia.commons.ui.TextViewWithCustomizableFont;

/**
 * Universal error view which takes care of Title, first and second line of description as well
 * as text on main action button. In addition also size of action button can be configured.
 * The View will be loaded from the defined XML and all defined properties such as:
 * TitleText, DescriptionLineOneText, DescriptionLineTwoText, ActionButtonText and
 * ActionButtonToMatchViewSize will be overwritten where values are set.
 */
public class ErrorLinearLayout extends LinearLayout {

    private TextView mTitleTextView;
    private TextView mDescriptionLineOneTextView;
    private TextView mDescriptionLineTwoTextView;
    private Button mActionButton;

    public ErrorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context, attrs);
    }

    /**
     * Order matters here: the layout must be inflated into this view before findViewById can find
     * the children, and the children must be found before the setters run.
     */
    private void initControl(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.error_linear_layout, this);

        // The title view is cast to TextViewWithCustomizableFont, so the layout must declare that
        // type under this id, or a ClassCastException is thrown during inflation.
        mTitleTextView = (TextViewWithCustomizableFont) findViewById(R.id.error_tv_title);
        mDescriptionLineOneTextView = (TextView) findViewById(R.id.error_tv_text_line1);
        mDescriptionLineTwoTextView = (TextView) findViewById(R.id.error_tv_text_line2);
        mActionButton = (Button) findViewById(R.id.error_btn_action);

        // Attribute lookups read from this TypedArray, which must be recycled after the last read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ErrorLinearLayout, 0, 0);

        setTitleText(typedArray.getString(R.styleable.ErrorLinearLayout_errorTitleText));
        setDescriptionLineOneText(typedArray.getString(R.styleable.ErrorLinearLayout_errorDescriptionLineOneText));
        setDescriptionLineTwoText(typedArray.getString(R.styleable.ErrorLinearLayout_errorDescriptionLineTwoText));
        setActionButtonText(typedArray.getString(R.styleable.ErrorLinearLayout_errorActionButtonText));
        // When the attribute is absent the default false applies, so the button wraps its content.
        setActionButtonToMatchViewSize(typedArray.getBoolean(R.styleable.ErrorLinearLayout_errorActionButtonMatchViewSize, false));
        typedArray.recycle();
    }

    public void setTitleText(String aTitle) {
        mTitleTextView.setText(aTitle);
    }

    public void setDescriptionLineOneText(String aDescriptionLineOne) {
        mDescriptionLineOneTextView.setText(aDescriptionLineOne);
    }

    public void setDescriptionLineTwoText(String aDescriptionLineTwo) {
        mDescriptionLineTwoTextView.setText(aDescriptionLineTwo);
    }

    public void setActionButtonText(String aButtonText) {
        mActionButton.setText(aButtonText);
    }

    /**
     * Each call builds new LayoutParams that replace whatever the button had from XML. Width is
     * MATCH_PARENT for true and WRAP_CONTENT for false, and height is always WRAP_CONTENT.
     */
    public void setActionButtonToMatchViewSize(boolean aBooleanMatchViewSize) {
        LayoutParams params = new LayoutParams(aBooleanMatchViewSize ?
                LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Only the top margin is set, from a dimension resource. getDimension returns pixels as a
        // float and the cast truncates, so 24.6 becomes 24.
        params.setMargins(0, (int) getResources().getDimension(R.dimen.error_action_button_large_margin_top), 0, 0);
        mActionButton.setLayoutParams(params);
    }
}
