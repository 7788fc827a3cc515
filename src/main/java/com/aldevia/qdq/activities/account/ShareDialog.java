/*
 * Shows a full-screen dialog that first offers to share one item and then renders a card for that
 * item to an image and hands it to the system share sheet. The constructor stores up to six
 * possible content sources, and setup() fills the prompt and the share card from the first
 * non-null one in a fixed order. Progress bars are sized from measured view widths, so
 * setupProgress() runs again 300 ms after creation and again just before capture. Tapping the
 * share button swaps the prompt for the card, queues setupProgress() and then share(), which
 * captures the card, stores it through MediaStore and opens a chooser.
 */
package com.aldevia.qdq.activities.account;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.model.Achievement;
import com.aldevia.qdq.model.Challenge;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 An alert pop up to show information for sharing someone's results.
 */
public class ShareDialog extends Dialog implements
        View.OnClickListener {

  /**
   * Switches the plan and challenge wording between "completed" and "in progress" texts; the
   * recipe, workout and achievement branches ignore it.
   */
  private boolean forCompletion = false;
  /**
   * Host activity, used as the Context for image loading, DataManager and MediaStore, and for
   * runOnUiThread and startActivity.
   */
  public BaseActivity c;

  /**
   * Content sources; callers may pass several, but setup() and setupProgress() only act on the
   * first non-null one in the order recipe, workout, plan, achievement, challenge, server
   * challenge.
   */
  private Challenge challenge;
  private ServerChallenge serverChallenge;
  private RealTimeWorkout realTimeWorkout;
  private Recipe recipe;
  private SearchOptions searchModel;
  private Achievement achievement;

  public Dialog d;

  /**
   * Views of the on-screen prompt the user sees first, including the share and close buttons.
   */
  private View promptContainer;
  private TextView promptTitle;
  private TextView promptSubTitle;
  private View promptBannerContainer;
  private ImageView promptBannerImage;
  private TextView promptBannerTitle;
  private TextView promptBannerPercentComplete;
  private View promptBannerPercentCompleteBG;
  private View promptBannerPercentCompleteFG;
  private TextView promptBannerTrainerName;
  private TextView promptShareButtonText;
  private View promptShareButton;
  private ImageButton closeButton;

  private View promptAchievementContainer;
  private ImageView promptAchievementImage;
  private TextView promptAchievementTitle;

  private View promptChallengeContainer;
  private ImageView promptChallengeImage;
  private TextView promptChallengeTitle;

  private View recipePromptContainer;
  private ImageView recipePromptImage;
  private TextView recipePromptName;

  /**
   * Recipe card that becomes the shared image when a recipe is given; its bars show the recipe's
   * share of the user's daily totals.
   */
  private View recipeShareContainer;
  private ImageView recipeShareImage;
  private TextView recipeShareName;
  private TextView recipeShareCalories;
  private TextView recipeShareFat;
  private TextView recipeShareProtein;
  private TextView recipeShareCarbs;
  private ProgressBar recipeShareCaloriesProgress;
  private ProgressBar recipeShareFatProgress;
  private ProgressBar recipeShareProteinProgress;
  private ProgressBar recipeShareCarbsProgress;

  /**
   * Card captured as the shared image for every source other than a recipe, with banner,
   * achievement and challenge variants toggled by setup().
   */
  private View mainShareContainer;
  private TextView mainShareTitle;
  private TextView mainShareSubTitle;
  private View mainShareAchievementContainer;
  private ImageView mainShareAchievementImage;
  private TextView mainShareAchievementTitle;
  private View mainShareChallengeContainer;
  private ImageView mainShareChallengeImage;
  private TextView mainShareChallengeTitle;
  private View mainShareBannerContainer;
  private ImageView mainShareBannerImage;
  private TextView mainShareBannerTitle;
  private TextView mainShareBannerPercentComplete;
  private View mainShareBannerPercentCompleteBG;
  private View mainShareBannerPercentCompleteFG;
  private TextView mainShareBannerTrainerName;

  /**
   * Parent of both share cards; it is the view turned into the shared bitmap, so only what is
   * visible inside it ends up in the image.
   */
  private View shareImageContainer;

  /**
   * Uses a full-screen theme so the dialog covers the activity. Nothing is inflated here; views
   * exist only after onCreate.
   */
  public ShareDialog(BaseActivity activity, Challenge challenge, ServerChallenge serverChallenge,
                     RealTimeWorkout realTimeWorkout, Recipe recipe, SearchOptions searchModel, Achievement achievement,
                     boolean forCompletion) {
    super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    this.c = activity;
    this.challenge = challenge;
    this.serverChallenge = serverChallenge;
    this.realTimeWorkout = realTimeWorkout;
    this.recipe = recipe;
    this.searchModel = searchModel;
    this.achievement = achievement;
    this.forCompletion = forCompletion;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_share);

    promptContainer = this.findViewById(R.id.SharepromptContainer);
    promptTitle = (TextView) this.findViewById(R.id.SharepromptTitle);
    promptSubTitle = (TextView) this.findViewById(R.id.SharepromptSubTitle);
    promptBannerContainer = this.findViewById(R.id.SharepromptBannerContainer);
    promptBannerImage = (ImageView) this.findViewById(R.id.SharepromptBannerImage);
    promptBannerTitle = (TextView) this.findViewById(R.id.SharepromptBannerTitle);
    promptBannerPercentComplete = (TextView) this.findViewById(R.id.SharepromptBannerPercentComplete);
    promptBannerPercentCompleteBG = this.findViewById(R.id.SharepromptBannerPercentCompleteBG);
    promptBannerPercentCompleteFG = this.findViewById(R.id.SharepromptBannerPercentCompleteFG);
    promptBannerTrainerName =(TextView)  this.findViewById(R.id.SharepromptBannerTrainerName);
    promptShareButtonText = (TextView) this.findViewById(R.id.SharepromptShareButtonText);
    promptShareButton = this.findViewById(R.id.SharepromptShareButton);
    // Both listeners point at this dialog, and onClick tells the two buttons apart by object
    // identity.
    promptShareButton.setOnClickListener(this);
    closeButton = (ImageButton)this.findViewById(R.id.SharecloseButton);
    closeButton.setOnClickListener(this);

    promptAchievementContainer = this.findViewById(R.id.SharepromptAchievementContainer);
    promptAchievementImage = (ImageView) this.findViewById(R.id.SharepromptAchievementImage);
    promptAchievementTitle = (TextView) this.findViewById(R.id.SharepromptAchievementTitle);

    promptChallengeContainer = this.findViewById(R.id.SharepromptChallengeContainer);
    promptChallengeImage = (ImageView) this.findViewById(R.id.SharepromptChallengeImage);
    promptChallengeTitle = (TextView) this.findViewById(R.id.SharepromptChallengeTitle);

    recipePromptContainer = this.findViewById(R.id.SharerecipePromptContainer);
    recipePromptImage = (ImageView) this.findViewById(R.id.SharerecipePromptImage);
    recipePromptName = (TextView) this.findViewById(R.id.SharerecipePromptName);

    recipeShareContainer = this.findViewById(R.id.SharerecipeShareContainer);
    recipeShareImage = (ImageView) this.findViewById(R.id.SharerecipeShareImage);
    recipeShareName = (TextView) this.findViewById(R.id.SharerecipeShareName);
    recipeShareCalories = (TextView) this.findViewById(R.id.SharerecipeShareCalories);
    recipeShareFat = (TextView) this.findViewById(R.id.SharerecipeShareFat);
    recipeShareProtein = (TextView) this.findViewById(R.id.SharerecipeShareProtein);
    recipeShareCarbs = (TextView) this.findViewById(R.id.SharerecipeShareCarbs);
    recipeShareCaloriesProgress = (ProgressBar) this.findViewById(R.id.SharerecipeShareCaloriesProgress);
    recipeShareFatProgress = (ProgressBar) this.findViewById(R.id.SharerecipeShareFatProgress);
    recipeShareProteinProgress = (ProgressBar) this.findViewById(R.id.SharerecipeShareProteinProgress);
    recipeShareCarbsProgress = (ProgressBar) this.findViewById(R.id.SharerecipeShareCarbsProgress);

    mainShareContainer = this.findViewById(R.id.SharemainShareContainer);
    mainShareTitle = (TextView) this.findViewById(R.id.SharemainShareTitle);
    mainShareSubTitle = (TextView) this.findViewById(R.id.SharemainShareSubTitle);

    mainShareAchievementContainer = this.findViewById(R.id.SharemainShareAchievementContainer);
    mainShareAchievementImage = (ImageView) this.findViewById(R.id.SharemainShareAchievementImage);
    mainShareAchievementTitle = (TextView) this.findViewById(R.id.SharemainShareAchievementTitle);

    mainShareChallengeContainer = this.findViewById(R.id.SharemainShareChallengeContainer);
    mainShareChallengeImage = (ImageView) this.findViewById(R.id.SharemainShareChallengeImage);
    mainShareChallengeTitle = (TextView) this.findViewById(R.id.SharemainShareChallengeTitle);

    mainShareBannerContainer = this.findViewById(R.id.SharemainShareBannerContainer);
    mainShareBannerImage = (ImageView) this.findViewById(R.id.SharemainShareBannerImage);
    mainShareBannerTitle = (TextView) this.findViewById(R.id.SharemainShareBannerTitle);
    mainShareBannerPercentComplete = (TextView) this.findViewById(R.id.SharemainShareBannerPercentComplete);
    mainShareBannerPercentCompleteBG = this.findViewById(R.id.SharemainShareBannerPercentCompleteBG);
    mainShareBannerPercentCompleteFG = this.findViewById(R.id.SharemainShareBannerPercentCompleteFG);
    mainShareBannerTrainerName =(TextView)  this.findViewById(R.id.SharemainShareBannerTrainerName);

    shareImageContainer = this.findViewById(R.id.ShareshareImageContainer);

    // At this point no view has been laid out, so the widths read in setup() can still be 0 and
    // the bars may be drawn empty until the delayed pass below.
    setup();

    // Re-run the progress layout once the views have been measured
    final Timer timer = new Timer();
    // TimerTask runs on the Timer's own background thread, so the view work is passed to the UI
    // thread through the activity.
    timer.schedule(new TimerTask() {
      public void run() {
        c.runOnUiThread(new Runnable() {
          public void run() {
            setupProgress();
          }
        });
        // Cancelling after the single run stops the Timer's thread; the task is never rescheduled.
        timer.cancel();
      }
    }, 300);
  }

  /**
   * Puts every optional section into a known hidden state, then fills both the prompt and the
   * share card for the chosen source. Both cards are filled with the same data so the image
   * matches what the prompt showed.
   */
  private void setup() {
    // The cards start INVISIBLE and their parent GONE; onClick makes the right one visible only
    // when sharing starts.
    recipeShareContainer.setVisibility(View.INVISIBLE);
    mainShareContainer.setVisibility(View.INVISIBLE);
    shareImageContainer.setVisibility(View.GONE);

    recipePromptContainer.setVisibility(View.GONE);
    promptBannerContainer.setVisibility(View.GONE);

    mainShareAchievementContainer.setVisibility(View.GONE);
    promptAchievementContainer.setVisibility(View.GONE);

    mainShareBannerContainer.setVisibility(View.GONE);
    promptChallengeContainer.setVisibility(View.GONE);

    mainShareChallengeContainer.setVisibility(View.GONE);

    // If all six sources are null, only the hiding above takes effect and the prompt keeps the
    // layout's default texts.
    if (recipe != null) {
      promptShareButtonText.setText("Share Recipe");

      recipePromptContainer.setVisibility(View.VISIBLE);
      promptTitle.setText("Get that goddess glow ✨");
      promptSubTitle.setText("Recommend this meal to your fellow Queens");

      UserInterfaceUtils.safeSetImage(c, recipePromptImage, recipe.getImage());
      recipePromptName.setText(recipe.getTitle());

      UserInterfaceUtils.safeSetImage(c, recipeShareImage, recipe.getImage());
      recipeShareName.setText(recipe.getTitle());
      recipeShareCalories.setText(recipe.getCalories() + "");
      recipeShareCarbs.setText(recipe.getCarbs() + "");
      recipeShareFat.setText(recipe.getFat() + "");
      recipeShareProtein.setText(recipe.getProtein() + "");

      // Each bar shows percent of the user's daily total; for example, 600 kcal against a 2000
      // kcal total gives 30.0, set as progress 30 after the int cast drops any fraction. The
      // overload used depends on each getter's return type.
      double calories = safeRatio(recipe.getCaloriesInt(), MyApplication.user.getTotalKcal(c));
      recipeShareCaloriesProgress.setProgress((int) calories);
      double fat = safeRatio(recipe.getFat(), MyApplication.user.getTotalFat(c));
      recipeShareFatProgress.setProgress((int) fat);
      double carbs = safeRatio(recipe.getCarbs(), MyApplication.user.getTotalCarbs(c));
      recipeShareCarbsProgress.setProgress((int) carbs);
      double protein = safeRatio(recipe.getProtein(), MyApplication.user.getTotalProtein(c));
      recipeShareProteinProgress.setProgress((int) protein);
    } else if (realTimeWorkout != null) {
      // A workout counts as complete only if its id is in the DataManager's completed set; this
      // decides both the subtitle and the percent text.
      boolean isComplete = DataManager.getSharedInstance(c).completedWorkouts.contains(realTimeWorkout.getId());

      promptShareButtonText.setText("Share Workout");
      promptBannerContainer.setVisibility(View.VISIBLE);
      mainShareBannerContainer.setVisibility(View.VISIBLE);
      promptTitle.setText("Getting stronger! 💪");
      promptSubTitle.setText(isComplete ? "Class completed" : "Try this class");

      mainShareTitle.setText("Getting stronger! 💪");
      mainShareSubTitle.setText(isComplete ? "Class completed" : "Try this class");

      UserInterfaceUtils.safeSetImage(c, promptBannerImage, realTimeWorkout.getImageBanner());
      UserInterfaceUtils.safeSetImage(c, mainShareBannerImage, realTimeWorkout.getImageBanner());

      promptBannerTitle.setText(realTimeWorkout.getName());
      mainShareBannerTitle.setText(realTimeWorkout.getName());

      // Cleared first so a reused view never keeps an old name when the workout has no trainer.
      mainShareBannerTrainerName.setText("");
      promptBannerTrainerName.setText("");

      if (realTimeWorkout.getTrainer() != null) {
        mainShareBannerTrainerName.setText(realTimeWorkout.getTrainer().name);
        promptBannerTrainerName.setText(realTimeWorkout.getTrainer().name);
      }

      // The percent label reads "100%" only for a completed workout and is blank otherwise.
      promptBannerPercentComplete.setText(isComplete ? 100 + "%" : "");
      mainShareBannerPercentComplete.setText(isComplete ? 100 + "%" : "");

      // The factor is 100 / 100 = 1, so the foreground bar takes the background's full width
      // whether or not the workout is complete, for example 320 px against a 320 px background.
      promptBannerPercentCompleteFG.getLayoutParams().width = (int) (promptBannerPercentCompleteBG.getWidth() *
              ((double) 100 / 100.0));
      mainShareBannerPercentCompleteFG.getLayoutParams().width = (int) (mainShareBannerPercentCompleteBG.getWidth() *
              ((double) 100 / 100.0));
    } else if (searchModel != null) {
      promptShareButtonText.setText("Share Plan");

      promptBannerContainer.setVisibility(View.VISIBLE);
      mainShareBannerContainer.setVisibility(View.VISIBLE);

      promptTitle.setText(forCompletion ? "You did it, Queen! 🎉" : "You’ve got this, babe! 🙌");
      promptSubTitle.setText(forCompletion ? "Plan completed" : "Recommend this plan to your fellow Queens");

      mainShareTitle.setText(!forCompletion ? "I’ve got this! 🙌" : "I smashed it! 🎉");
      mainShareSubTitle.setText(!forCompletion ? "Try this workout programme" : "Plan completed");

      UserInterfaceUtils.safeSetImage(c, promptBannerImage, searchModel.category.imageBanner);
      UserInterfaceUtils.safeSetImage(c, mainShareBannerImage, searchModel.category.imageBanner);

      promptBannerTitle.setText(searchModel.category.name);
      mainShareBannerTitle.setText(searchModel.category.name);

      mainShareBannerTrainerName.setText("");
      promptBannerTrainerName.setText("");

      // Foreground width is background width times percent / 100; with a 400 px background and 40
      // percent complete, the bar becomes 160 px.
      int completeValue = searchModel.category.getPercentComplete(c);
      promptBannerPercentComplete.setText(completeValue + "%");
      mainShareBannerPercentComplete.setText(completeValue + "%");
      promptBannerPercentCompleteFG.getLayoutParams().width = (int) (promptBannerPercentCompleteBG.getWidth() * ((double) completeValue / 100.0));
      mainShareBannerPercentCompleteFG.getLayoutParams().width = (int) (mainShareBannerPercentCompleteBG.getWidth() * ((double) completeValue / 100.0));
    } else if (achievement != null) {
      promptShareButtonText.setText("Share Your Progress");

      promptAchievementContainer.setVisibility(View.VISIBLE);
      mainShareAchievementContainer.setVisibility(View.VISIBLE);

      promptTitle.setText("Rockin’ like an all-star 🌟");
      promptSubTitle.setText("Achievement unlocked!");

      mainShareTitle.setText("Rockin’ like an all-star 🌟");
      mainShareSubTitle.setText("Achievement unlocked!");

      // image1 is passed as a drawable resource id, so it loads locally instead of through
      // safeSetImage.
      promptAchievementImage.setImageResource(achievement.image1);
      mainShareAchievementImage.setImageResource(achievement.image1);

      promptAchievementTitle.setText(achievement.title);
      mainShareAchievementTitle.setText(achievement.title);
    } else if (challenge != null) {
      promptShareButtonText.setText("Share Challenge");

      promptChallengeContainer.setVisibility(View.VISIBLE);
      mainShareChallengeContainer.setVisibility(View.VISIBLE);

      promptTitle.setText(!forCompletion ? "You’ve joined the challenge!" : "You smashed it, Queen! 🎉");
      // When the user has only joined, the prompt subtitle is left empty while the share card says
      // "Try this challenge".
      promptSubTitle.setText(forCompletion ? "Challenge completed" : "");

      mainShareTitle.setText(!forCompletion ? "I did it! 🎉" : "I smashed it! 🎉");
      mainShareSubTitle.setText(forCompletion ? "Challenge completed" : "Try this challenge");

      UserInterfaceUtils.safeSetImage(c, promptChallengeImage, challenge.image);
      UserInterfaceUtils.safeSetImage(c, mainShareChallengeImage, challenge.image);

      promptChallengeTitle.setText(challenge.title);
      mainShareChallengeTitle.setText(challenge.title);
    } else if (serverChallenge != null) {
      promptShareButtonText.setText("Share Challenge");

      promptChallengeContainer.setVisibility(View.VISIBLE);
      mainShareChallengeContainer.setVisibility(View.VISIBLE);

      promptTitle.setText(!forCompletion ? "You’ve joined the challenge!" : "You smashed it, Queen! 🎉");
      promptSubTitle.setText(forCompletion ? "Challenge completed" : "");

      mainShareTitle.setText(!forCompletion ? "I did it! 🎉" : "I smashed it! 🎉");
      mainShareSubTitle.setText(forCompletion ? "Challenge completed" : "Try this challenge");

      UserInterfaceUtils.safeSetImage(c, promptChallengeImage, serverChallenge.imageBanner);
      UserInterfaceUtils.safeSetImage(c, mainShareChallengeImage, serverChallenge.imageBanner);

      promptChallengeTitle.setText(serverChallenge.name);
      mainShareChallengeTitle.setText(serverChallenge.name);
    }
  }

  /**
   * Repeats the bar sizing for the workout and plan sources once views have real widths. The
   * requestLayout calls always run, so the bars are relaid even for sources that change no width.
   */
  private void setupProgress() {
    if (realTimeWorkout != null) {
      boolean isComplete = DataManager.getSharedInstance(c).completedWorkouts.contains(realTimeWorkout.getId());

      promptBannerPercentComplete.setText(isComplete ? 100 + "%" : "");
      mainShareBannerPercentComplete.setText(isComplete ? 100 + "%" : "");
      promptBannerPercentCompleteFG.getLayoutParams().width = (int) (promptBannerPercentCompleteBG.getWidth() *
              ((double) 100 / 100.0));
      mainShareBannerPercentCompleteFG.getLayoutParams().width = (int) (mainShareBannerPercentCompleteBG.getWidth() *
              ((double) 100 / 100.0));
    } else if (searchModel != null) {
      int completeValue = searchModel.category.getPercentComplete(c);
      promptBannerPercentComplete.setText(completeValue + "%");
      mainShareBannerPercentComplete.setText(completeValue + "%");
      promptBannerPercentCompleteFG.getLayoutParams().width = (int) (promptBannerPercentCompleteBG.getWidth() * ((double) completeValue / 100.0));
      mainShareBannerPercentCompleteFG.getLayoutParams().width = (int) (mainShareBannerPercentCompleteBG.getWidth() * ((double) completeValue / 100.0));
    }
    // Width is changed directly on the LayoutParams object, which does not trigger a new layout by
    // itself; without these calls the new width would not show.
    promptBannerPercentCompleteFG.requestLayout();
    mainShareBannerPercentCompleteFG.requestLayout();
  }

  /**
   * Gives recipeValue as a percentage of userValue, and 0.0 for a null string or a total that is
   * zero or negative.
   */
  private double safeRatio(String recipeValue, double userValue) {
    if (recipeValue == null) {
      return 0.0;
    }

    // Every character that is not a digit or a dot is removed before parsing, so "12.5g" becomes
    // "12.5"; a minus sign is removed too. With a total of 50 this gives 25.0.
    double rawValue = UserInterfaceUtils.safeParseDouble(recipeValue.replaceAll("[^\\d.]", ""));

    // Guarding the divisor keeps the result finite when the user has no total set.
    if (userValue <= 0) {
      return 0.0;
    }

    return rawValue * 100.0 / userValue;
  }

  /**
   * Numeric form of the same ratio, with the same zero or negative total guard.
   */
  private double safeRatio(double recipeValue, double userValue) {
    if (userValue <= 0) {
      return 0.0;
    }

    return recipeValue * 100.0 / userValue;
  }

  @Override
  public void onClick(View view) {
    // Share flow: hide the prompt, show the matching card, resize its bars, then capture it.
    if (view == promptShareButton) {
      promptContainer.setVisibility(View.GONE);
      shareImageContainer.setVisibility(View.VISIBLE);

      // Exactly one card is visible: the recipe card when a recipe is given, the main card
      // otherwise.
      recipeShareContainer.setVisibility(recipe == null ? View.GONE : View.VISIBLE);
      mainShareContainer.setVisibility(recipe == null ? View.VISIBLE : View.GONE);

      // The first post runs after the visibility change, when the card can have widths.
      // setupProgress then asks for a layout, and the nested post queues the capture behind that
      // layout so the bitmap shows the resized bars.
      shareImageContainer.post(new Runnable() {
        @Override
        public void run() {
          setupProgress();

          shareImageContainer.post(new Runnable() {
            @Override
            public void run() {
              share();
            }
          });
        }
      });
    } else if (view == closeButton) {
      dismiss();
    }
  }

  /**
   * Turns the visible card into an image and hands it with the title text to an ACTION_SEND
   * chooser, then closes the dialog.
   */
  private void share() {
    // If this gives null, only the text is shared.
    Bitmap bitmap = UserInterfaceUtils.getBitmapFromView(shareImageContainer);

    String text = getTitle();

    Intent intent = new Intent();

    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, text);

    if (bitmap != null) {
      // The bitmap is written to the shared image store with the title as its name and an empty
      // description. A null path means the insert failed, and the intent then carries only
      // EXTRA_TEXT with no type set.
      String path = MediaStore.Images.Media.insertImage(c.getContentResolver(), bitmap, text, "");
      if (path != null) {
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        intent.setType("image/*");
      }
    }

    // The chooser lets the user pick the receiving app; the dialog is dismissed right after the
    // chooser starts, not after sharing ends.
    c.startActivity(Intent.createChooser(intent, "Share"));

    dismiss();
  }

  /**
   * Returns an empty string, so the shared text and the stored image's title stay empty unless a
   * subclass overrides this method.
   */
  public String getTitle() {
    return "";
  }

}
