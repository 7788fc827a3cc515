/*
 * Button that draws its text in one of five asset fonts, chosen by an integer XML attribute. The
 * attribute constructors first read the index into fontIndex. setupFont(Context) then loads the
 * shared static fonts if needed and applies FONTS[fontIndex]. QDQEditText and QDQTextView use the
 * same fonts. In the layout editor the font step is skipped.
 */
package com.aldevia.qdq.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.aldevia.qdq.R;

public class QDQButton extends AppCompatButton {
    public Object object1;
    public Object object2;

    /**
     * Index into FONTS: 0 AKTIV_EXB, 1 AKTIV_LT, 2 AKTIV_RG, 3 CARDEA_IT, 4 DHARM_EXB; any other
     * value throws ArrayIndexOutOfBoundsException in getCustomTypeface.
     */
    private int fontIndex = 0;

    public static Typeface AKTIV_EXB;
    public static Typeface AKTIV_LT;
    public static Typeface AKTIV_RG;
    public static Typeface CARDEA_IT;
    public static Typeface DHARM_EXB;
    /**
     * Empty until initialiseFontsIfNeeded runs, so any lookup before then throws.
     */
    public static Typeface[] FONTS = new Typeface[0];

    public QDQButton(Context context) {
        super(context);
        setupFont(context);
    }

    public QDQButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFont(context, attrs);
        setupFont(context);
    }

    public QDQButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupFont(context, attrs);
        setupFont(context);
    }

    // Get the font
    private void setupFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.QDQButton, 0, 0);
        try {
            // Reads the first attribute in the QDQButton styleable, defaulting to 0 when it is
            // absent.
            this.fontIndex = typedArray.getInteger(0, 0);
        } finally {
            typedArray.recycle();
        }
    }

    // Set the font
    private void setupFont(Context context) {
        // Removes the state-driven animator, so the button's elevation does not change when
        // pressed.
        this.setStateListAnimator(null);

        if (!isInEditMode()) {
            QDQButton.initialiseFontsIfNeeded(context);

            setTypeface(getCustomTypeface());
        }
    }

    protected Typeface getCustomTypeface() {
        return QDQButton.FONTS[this.fontIndex];
    }

    // Font initialisation, each font is loaded only on the first call
    public static void initialiseFontsIfNeeded(Context context) {
        // Each call loads only fonts still null, but FONTS is rebuilt as a new array on every
        // call.
        QDQButton.AKTIV_EXB = QDQButton.initialiseFont(context, QDQButton.AKTIV_EXB, "aktiv_exb.ttf");
        QDQButton.AKTIV_LT = QDQButton.initialiseFont(context, QDQButton.AKTIV_LT, "aktiv_lt.ttf");
        QDQButton.AKTIV_RG = QDQButton.initialiseFont(context, QDQButton.AKTIV_RG, "aktiv_rg.ttf");
        QDQButton.CARDEA_IT = QDQButton.initialiseFont(context, QDQButton.CARDEA_IT, "cardea_it.otf");
        QDQButton.DHARM_EXB = QDQButton.initialiseFont(context, QDQButton.DHARM_EXB, "dharm_exb.otf");
        QDQButton.FONTS = new Typeface[] {AKTIV_EXB, AKTIV_LT, AKTIV_RG, CARDEA_IT, DHARM_EXB};
    }

    public static Typeface initialiseFont(Context context, Typeface font, String interfaceName) {
        if (font == null) {
            // Looks under "fonts/" in the app's assets for the given file name.
            font = Typeface.createFromAsset(context.getAssets(), "fonts/" + interfaceName);
        }
        return font;
    }
}
