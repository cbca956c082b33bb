/*
 * Binds the siq_item_bot_skip layout, whose root is a CardView, to typed fields for its skip
 * parent, skip text and skip view. inflate builds the view without attaching it and then hands the
 * result to bind. bind checks the three children in order and throws a NullPointerException naming
 * the first one absent.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * View binding for the siq_item_bot_skip layout.
 */
public final class BotSkipItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Same object as the root view: bind casts the root itself rather than searching for a child.
   */
  @NonNull
  public final CardView container;

  @NonNull
  public final LinearLayout skipParent;

  @NonNull
  public final MobilistenTextView skipText;

  @NonNull
  public final RelativeLayout skipView;

  private BotSkipItemBinding(@NonNull CardView rootView, @NonNull CardView container,
      @NonNull LinearLayout skipParent, @NonNull MobilistenTextView skipText,
      @NonNull RelativeLayout skipView) {
    this.rootView = rootView;
    this.container = container;
    this.skipParent = skipParent;
    this.skipText = skipText;
    this.skipView = skipView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BotSkipItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the CardView root is returned; when attachToParent is true the
    // view is added by hand, which requires a non-null parent.
    View root = inflater.inflate(R.layout.siq_item_bot_skip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BotSkipItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a CardView throws
      // ClassCastException before a missing child can be reported.
      CardView container = (CardView) rootView;

      id = R.id.siq_skip_parent;
      LinearLayout skipParent = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (skipParent == null) {
        break missingId;
      }

      id = R.id.siq_skip_text;
      MobilistenTextView skipText = (MobilistenTextView) ViewBindings.findChildViewById(rootView, id);
      if (skipText == null) {
        break missingId;
      }

      id = R.id.siq_skip_view;
      RelativeLayout skipView = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (skipView == null) {
        break missingId;
      }

      return new BotSkipItemBinding((CardView) rootView, container, skipParent, skipText,
          skipView);
    }
    // getResourceName turns the numeric ID left in id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
