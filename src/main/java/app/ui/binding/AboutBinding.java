/*
 * Keeps typed references to the views of the about screen, so callers never look them up
 * themselves. inflate builds R.layout.activity_about and passes the new tree to bind. bind finds
 * each required child by id and hands them all to the private constructor, so a binding exists
 * only once every view has been found. getRoot returns the top ConstraintLayout, which is the view
 * an activity or parent should show.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.calvelia.nfresponder.apis.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AboutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView aboutBuildName;

  @NonNull
  public final ProgressBar aboutBusy;

  @NonNull
  public final ConstraintLayout aboutContentLayout;

  @NonNull
  public final TextView aboutLastLocationSentTime;

  @NonNull
  public final TextView aboutLastLocationSentTimeCaption;

  @NonNull
  public final Guideline aboutLogoGuideline;

  @NonNull
  public final ImageView aboutLogoView;

  @NonNull
  public final ConstraintLayout aboutMasterLayout;

  @NonNull
  public final TextView aboutReleaseName;

  @NonNull
  public final Button aboutSendLogReportButton;

  @NonNull
  public final TextView aboutServerText;

  @NonNull
  public final Button aboutSyncButton;

  @NonNull
  public final TextView aboutUserName;

  /**
   * Private, so bind is the only way to create an instance, and it calls this only after every
   * lookup has succeeded.
   */
  private AboutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView aboutBuildName,
      @NonNull ProgressBar aboutBusy, @NonNull ConstraintLayout aboutContentLayout,
      @NonNull TextView aboutLastLocationSentTime,
      @NonNull TextView aboutLastLocationSentTimeCaption, @NonNull Guideline aboutLogoGuideline,
      @NonNull ImageView aboutLogoView, @NonNull ConstraintLayout aboutMasterLayout,
      @NonNull TextView aboutReleaseName, @NonNull Button aboutSendLogReportButton,
      @NonNull TextView aboutServerText, @NonNull Button aboutSyncButton,
      @NonNull TextView aboutUserName) {
    this.rootView = rootView;
    this.aboutBuildName = aboutBuildName;
    this.aboutBusy = aboutBusy;
    this.aboutContentLayout = aboutContentLayout;
    this.aboutLastLocationSentTime = aboutLastLocationSentTime;
    this.aboutLastLocationSentTimeCaption = aboutLastLocationSentTimeCaption;
    this.aboutLogoGuideline = aboutLogoGuideline;
    this.aboutLogoView = aboutLogoView;
    this.aboutMasterLayout = aboutMasterLayout;
    this.aboutReleaseName = aboutReleaseName;
    this.aboutSendLogReportButton = aboutSendLogReportButton;
    this.aboutServerText = aboutServerText;
    this.aboutSyncButton = aboutSyncButton;
    this.aboutUserName = aboutUserName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the inflater builds no layout params for the root from a parent, and the
    // root is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is always told not to attach. A non-null parent still lets it build the root's
    // layout params, and attaching is left to the step below.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a required view is absent the exception comes after the
    // root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static AboutBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Each lookup sets id before its result is tested, so a break leaves id naming the first
    // absent view, and no later view is searched. Example: if aboutBuildName is found but
    // aboutBusy is not, id ends as R.id.aboutBusy.
    missingId: {
      TextView aboutBuildName = ViewBindings.findChildViewById(rootView, id = R.id.aboutBuildName);
      if (aboutBuildName == null) {
        break missingId;
      }

      ProgressBar aboutBusy = ViewBindings.findChildViewById(rootView, id = R.id.aboutBusy);
      if (aboutBusy == null) {
        break missingId;
      }

      ConstraintLayout aboutContentLayout = ViewBindings.findChildViewById(rootView, id = R.id.aboutContentLayout);
      if (aboutContentLayout == null) {
        break missingId;
      }

      TextView aboutLastLocationSentTime = ViewBindings.findChildViewById(rootView, id = R.id.aboutLastLocationSentTime);
      if (aboutLastLocationSentTime == null) {
        break missingId;
      }

      TextView aboutLastLocationSentTimeCaption = ViewBindings.findChildViewById(rootView, id = R.id.aboutLastLocationSentTimeCaption);
      if (aboutLastLocationSentTimeCaption == null) {
        break missingId;
      }

      Guideline aboutLogoGuideline = ViewBindings.findChildViewById(rootView, id = R.id.aboutLogoGuideline);
      if (aboutLogoGuideline == null) {
        break missingId;
      }

      ImageView aboutLogoView = ViewBindings.findChildViewById(rootView, id = R.id.aboutLogoView);
      if (aboutLogoView == null) {
        break missingId;
      }

      // The master layout is the root itself, so it is cast rather than searched for, and id is
      // left unchanged. A root that is not a ConstraintLayout fails here with ClassCastException.
      ConstraintLayout aboutMasterLayout = (ConstraintLayout) rootView;

      TextView aboutReleaseName = ViewBindings.findChildViewById(rootView, id = R.id.aboutReleaseName);
      if (aboutReleaseName == null) {
        break missingId;
      }

      Button aboutSendLogReportButton = ViewBindings.findChildViewById(rootView, id = R.id.aboutSendLogReportButton);
      if (aboutSendLogReportButton == null) {
        break missingId;
      }

      TextView aboutServerText = ViewBindings.findChildViewById(rootView, id = R.id.aboutServerText);
      if (aboutServerText == null) {
        break missingId;
      }

      Button aboutSyncButton = ViewBindings.findChildViewById(rootView, id = R.id.aboutSyncButton);
      if (aboutSyncButton == null) {
        break missingId;
      }

      TextView aboutUserName = ViewBindings.findChildViewById(rootView, id = R.id.aboutUserName);
      if (aboutUserName == null) {
        break missingId;
      }

      // Reached only when all twelve lookups found their view. rootView and aboutMasterLayout end
      // up as the same object.
      return new AboutBinding((ConstraintLayout) rootView, aboutBuildName, aboutBusy,
          aboutContentLayout, aboutLastLocationSentTime, aboutLastLocationSentTimeCaption,
          aboutLogoGuideline, aboutLogoView, aboutMasterLayout, aboutReleaseName,
          aboutSendLogReportButton, aboutServerText, aboutSyncButton, aboutUserName);
    }
    // Turns the numeric id into its resource name, of the form package:id/entry, for the message.
    // This String shares the label's name, which Java allows because labels and variables are kept
    // apart.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
