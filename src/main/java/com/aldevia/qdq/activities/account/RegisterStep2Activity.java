/*
 * Collects name, date of birth, gender, height, weight and an optional photo for a sign-up and
 * writes them into the shared static user. The user and photo are then passed on through
 * RegisterQuestionActivity's static fields. Height and weight come from two sliders whose labels
 * redraw on every value change. The photo arrives through setupImageBitmap after takePhoto.
 */
package com.aldevia.qdq.activities.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RegisterStep2Activity extends BaseActivity implements Slider.OnChangeListener {

    private EditText firstName;
    private EditText lastName;
    private EditText gender;
    private EditText dob;
    private ImageView photoImageView;
    private Slider heightSlider;
    private TextView heightText;
    private Slider weightSlider;
    private TextView weightText;
    /**
     * Labels show one decimal, so 160 becomes "160.0cm"; String.format uses the default locale, so
     * the decimal separator may be a comma.
     */
    private String format = "%.1f";
    /**
     * Null until a photo is taken; it is passed on as is, so registration skips saving a photo
     * when none was chosen.
     */
    private Bitmap chosenImage;

    public static User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step2);

        firstName = (EditText) findViewById(R.id.RegisterStep2FirstName);
        lastName = (EditText) findViewById(R.id.RegisterStep2LastName);
        gender = (EditText) findViewById(R.id.RegisterStep2Gender);
        dob = (EditText) findViewById(R.id.RegisterStep2Dob);
        photoImageView = (ImageView) findViewById(R.id.RegisterStep1PhotoImageView);

        heightSlider = findViewById(R.id.RegisterStep2HeightSlider);
        heightText = findViewById(R.id.RegisterStep2HeightText);
        weightSlider = findViewById(R.id.RegisterStep2WeightSlider);
        weightText = findViewById(R.id.RegisterStep2WeightText);

        // Listeners are added before the values are set, so each setValue below fires
        // onValueChange and fills in the labels.
        heightSlider.addOnChangeListener(this);
        weightSlider.addOnChangeListener(this);

        // Height ranges from 60 to 300 cm with a default of 160; weight ranges from 30 to 200 kg
        // with a default of 70.
        heightSlider.setValueTo(300);
        heightSlider.setValue(160);
        heightSlider.setValueFrom(60);

        weightSlider.setValueTo(200);
        weightSlider.setValue(70);
        weightSlider.setValueFrom(30);

        // Stored values outside the slider range are ignored and the defaults kept; weight accepts
        // 30 to 200 inclusive, while height must be above 60 and at most 300.
        if(user.getWeightDouble() >= 30 && user.getWeightDouble() <= 200) {
            weightSlider.setValue((float) user.getWeightDouble());
        }

        if(user.getHeightDouble() > 60 && user.getHeightDouble() <= 300) {
            heightSlider.setValue((float) user.getHeightDouble());
        }
    }


    public void chooseGender(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Gender");
        List<String> genders = new ArrayList<String>();
        genders.add("Female");
        genders.add("Male");
        genders.add("Other");
        String[] titles = new String[genders.size()];
        for(int i=0;i<genders.size();i++) {
            titles[i] = genders.get(i);
        }
        // Nothing is preselected (-1) and the item listener is null, so the choice is read from
        // the list view only when OK is pressed.
        builder.setCancelable(false).setSingleChoiceItems(titles, -1, null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int pos = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
                // Pressing OK with no item checked gives -1, which this check ignores, leaving the
                // field unchanged.
                if (pos >= 0 && pos < titles.length) {
                    gender.setText(genders.get(pos));
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Validates first name, last name, date of birth and gender in that order and shows only the
     * first failure; height and weight always hold slider values, so they need no check.
     */
    public void next(View v) {
        String message = null;
        String sDob = dob.getText().toString();
        SimpleDateFormat f = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy");
        Date dobDate = null;
        try {
            // Expects day-month-year separated by dashes, such as "05-03-1990"; text that does not
            // parse leaves dobDate null.
            dobDate = f.parse(sDob);
        } catch (ParseException pe) {
            // an invalid date leaves dobDate null and is reported below
        }
        if (UserInterfaceUtils.isBlank(firstName.getText().toString())) {
            message = "Please fill in your first name";
        } else if (UserInterfaceUtils.isBlank(lastName.getText().toString())) {
            message = "Please fill in your last name";
        } else if (dobDate == null) {
            message = "Please enter a valid date of birth";
        } else if (UserInterfaceUtils.isBlank(gender.getText().toString())) {
            message = "Please choose your gender";
        }

        if(message != null) {
            UserInterfaceUtils.showToastMessage(this, message);
        } else {
            user.setFirstName(firstName.getText().toString());
            user.setLastName(lastName.getText().toString());
            user.setDobToUse(dobDate);
            user.setHeightDouble(heightSlider.getValue());
            user.setWeightDouble(weightSlider.getValue());
            // Stores the gender lower-cased, so "Female" becomes "female".
            user.setGender(gender.getText().toString().toLowerCase());

            Intent intent = new Intent(this, RegisterQuestionActivity.class);
            // The next screen reads the user and photo from its static fields and starts at
            // question index 0, because no extra is set.
            RegisterQuestionActivity.user = user;
            RegisterQuestionActivity.chosenImage = chosenImage;
            startActivity(intent);
        }
    }

    private void setupValues() {
        heightText.setText(String.format(format, heightSlider.getValue()) + "cm");
        weightText.setText(String.format(format, weightSlider.getValue()) + "kg");
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        setupValues();
    }

    public void takePhoto(View v) {
        checkStoragePermissionAndTakePhoto();
    }

    @Override
    protected void setupImageBitmap(Bitmap bmp) {
        chosenImage = bmp;
        photoImageView.setImageBitmap(chosenImage);
    }
}
