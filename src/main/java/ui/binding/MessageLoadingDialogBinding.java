/*
 * Binds the item_message_loading_dialog layout: a ConstraintLayout root with a progress bar, an
 * inner loading layout, a modal background view and a loading message text. inflate builds the
 * view unattached, optionally adds it to the parent, and passes it to bind. bind checks the four
 * children in a fixed order and fails with a NullPointerException naming the first absent one, so
 * any returned binding has every field set.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * View binding for the item_message_loading_dialog layout.
 */
public final class MessageLoadingDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as the root view, exposed under a second name.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ProgressBar loader;

  @NonNull
  public final ConstraintLayout loadingLayout;

  /**
   * Typed as a plain View, so bind accepts whatever view carries this ID without a cast.
   */
  @NonNull
  public final View modalBackground;

  @NonNull
  public final MobilistenTextView textLoadingMessages;

  private MessageLoadingDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull ProgressBar loader,
      @NonNull ConstraintLayout loadingLayout, @NonNull View modalBackground,
      @NonNull MobilistenTextView textLoadingMessages) {
    this.rootView = rootView;
    this.container = container;
    this.loader = loader;
    this.loadingLayout = loadingLayout;
    this.modalBackground = modalBackground;
    this.textLoadingMessages = textLoadingMessages;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageLoadingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets it supply layout parameters without adding the
    // view; attachToParent true with a null parent throws on addView.
    View root = inflater.inflate(R.layout.item_message_loading_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageLoadingDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Cast first, so a root that is not a ConstraintLayout throws ClassCastException before any
      // child lookup.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.loader;
      ProgressBar loader = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.loading_layout;
      ConstraintLayout loadingLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.modal_background;
      View modalBackground = ViewBindings.findChildViewById(rootView, id);
      if (modalBackground == null) {
        break missingId;
      }

      id = R.id.text_loading_messages;
      MobilistenTextView textLoadingMessages = (MobilistenTextView) ViewBindings.findChildViewById(rootView, id);
      if (textLoadingMessages == null) {
        break missingId;
      }

      return new MessageLoadingDialogBinding((ConstraintLayout) rootView, container, loader,
          loadingLayout, modalBackground, textLoadingMessages);
    }
    // For example, if loading_layout is absent, id still equals R.id.loading_layout here, and the
    // modal background and message text are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
