package com.zenretia.snapon.ui.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field for whole numbers: it opens the number keyboard.
 */
public class NumericEditText extends AppCompatEditText {

    public NumericEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
