/*
 * Gives typed access to the views of the channels screen layout: a ConstraintLayout root plus ten
 * required children, including a tab strip, a ViewPager2, two fragment containers and several
 * progress views. inflate builds the tree and hands its root to bind. bind finds each child by ID
 * in a fixed order, stops at the first one that is absent, and otherwise calls the private
 * constructor. The constructor is reachable only through bind, so every field is assigned once and
 * never holds null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.calvelia.nfresponder.apis.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ChannelsFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout channelsContainer;

  @NonNull
  public final RelativeLayout channelsProgressContainer;

  @NonNull
  public final TextView channelsProgressTextView;

  @NonNull
  public final FragmentContainerView chatFragmentContainer;

  @NonNull
  public final LinearProgressIndicator incidentTypeProgress;

  @NonNull
  public final ImageView loadingIncidentTypeImageView;

  @NonNull
  public final FrameLayout navigatingToChatOverlay;

  @NonNull
  public final FragmentContainerView pttBottomBarFragment;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Private so that instances come only from bind, after every argument has passed its null check;
   * it only stores the references.
   */
  private ChannelsFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout channelsContainer,
      @NonNull RelativeLayout channelsProgressContainer,
      @NonNull TextView channelsProgressTextView,
      @NonNull FragmentContainerView chatFragmentContainer,
      @NonNull LinearProgressIndicator incidentTypeProgress,
      @NonNull ImageView loadingIncidentTypeImageView,
      @NonNull FrameLayout navigatingToChatOverlay,
      @NonNull FragmentContainerView pttBottomBarFragment, @NonNull TabLayout tabLayout,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.channelsContainer = channelsContainer;
    this.channelsProgressContainer = channelsProgressContainer;
    this.channelsProgressTextView = channelsProgressTextView;
    this.chatFragmentContainer = chatFragmentContainer;
    this.incidentTypeProgress = incidentTypeProgress;
    this.loadingIncidentTypeImageView = loadingIncidentTypeImageView;
    this.navigatingToChatOverlay = navigatingToChatOverlay;
    this.pttBottomBarFragment = pttBottomBarFragment;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater derive the root's layout params from it, while attachToRoot
    // false makes the call return the layout's own root; with true it would return parent, and
    // bind would search the wrong view.
    View root = inflater.inflate(R.layout.channels_fragment_layout, parent, false);
    // Attaching by hand keeps root as the view that gets bound. When attachToParent is true,
    // parent must be non-null because it is dereferenced directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelsFragmentBinding bind(@NonNull View rootView) {
    // Set before each lookup, so on a break it still holds the ID of the view that was not found.
    int id;
    // Every failed check breaks out of this labelled block, so the return inside it is reached
    // only when all ten views exist. Example: if channelsContainer is found but
    // channelsProgressContainer is absent, the block exits with id equal to
    // R.id.channelsProgressContainer and the eight later lookups never run.
    missingId: {
      id = R.id.channelsContainer;
      LinearLayout channelsContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelsContainer == null) {
        break missingId;
      }

      id = R.id.channelsProgressContainer;
      RelativeLayout channelsProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelsProgressContainer == null) {
        break missingId;
      }

      id = R.id.channelsProgressTextView;
      TextView channelsProgressTextView = ViewBindings.findChildViewById(rootView, id);
      if (channelsProgressTextView == null) {
        break missingId;
      }

      id = R.id.chatFragmentContainer;
      FragmentContainerView chatFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatFragmentContainer == null) {
        break missingId;
      }

      id = R.id.incidentTypeProgress;
      LinearProgressIndicator incidentTypeProgress = ViewBindings.findChildViewById(rootView, id);
      if (incidentTypeProgress == null) {
        break missingId;
      }

      id = R.id.loadingIncidentTypeImageView;
      ImageView loadingIncidentTypeImageView = ViewBindings.findChildViewById(rootView, id);
      if (loadingIncidentTypeImageView == null) {
        break missingId;
      }

      id = R.id.navigatingToChatOverlay;
      FrameLayout navigatingToChatOverlay = ViewBindings.findChildViewById(rootView, id);
      if (navigatingToChatOverlay == null) {
        break missingId;
      }

      id = R.id.pttBottomBarFragment;
      FragmentContainerView pttBottomBarFragment = ViewBindings.findChildViewById(rootView, id);
      if (pttBottomBarFragment == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root cast runs only after all children are found, so a root of another class fails
      // with ClassCastException instead of the missing-ID message.
      return new ChannelsFragmentBinding((ConstraintLayout) rootView, channelsContainer,
          channelsProgressContainer, channelsProgressTextView, chatFragmentContainer,
          incidentTypeProgress, loadingIncidentTypeImageView, navigatingToChatOverlay,
          pttBottomBarFragment, tabLayout, viewPager);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name, so the message
    // names the layout ID rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as NullPointerException, in keeping with the @NonNull fields: no instance is ever
    // built with a view missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
