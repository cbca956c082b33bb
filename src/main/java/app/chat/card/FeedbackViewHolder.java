/*
 * Shows a conversation-feedback card, either with the visitor's rating or with a prompt that opens
 * the feedback dialog. The constructor styles the feedback button once. Each bind picks the
 * message text, the rating icon and whether the button shows, from the attachment's rating and
 * comment. showRatingIcon and createRatedBackground are used only for ratings with a known icon.
 */
package app.chat.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import prefs.AppPrefs;

import viewutils.FileSizeFormatter;
import viewutils.ViewBackgroundUtil;

import java.util.Arrays;

import androidx.core.content.res.ResourcesCompat;

import androidx.core.view.ViewCompat;

public class FeedbackViewHolder extends MessagesBaseViewHolder {

    private TextView feedbackButton;

    public FeedbackViewHolder(View itemView, ConstraintLayout containerLayout) {
        super(itemView);

        super.setContainerLayout(containerLayout);

        feedbackButton = itemView.findViewById(R.id.siq_feedback_button_text);
        feedbackButton.setTypeface(AppPrefs.getMediumTypeface());

        // The first four array entries are zero and the last four take the card's corner radius,
        // so only part of the button's corners are rounded.
        float radius = getCornerRadius();
        float[] radii = new float[]{0.0f, 0.0f, 0.0f, 0.0f, radius, radius, radius, radius};
        ViewBackgroundUtil.setRoundedBackground(
                feedbackButton,
                ThemeUtils.getColorAttribute(getContext(), R.attr.siq_chat_feedback_buttonlayout_background_color),
                radii,
                null,
                true);

    }

    /**
     * Builds a fresh pill-shaped drawable for each call. It has a 20dp radius on all eight corner
     * values, the themed rated-view fill and a 0.67dp border in the operator-message colour.
     */
    private GradientDrawable createRatedBackground(Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();

        float cornerRadius = AppPrefs.dpToPx(20F);
        float[] cornerRadii = new float[8];
        Arrays.fill(cornerRadii,cornerRadius);
        gradientDrawable.setCornerRadii(cornerRadii);
        gradientDrawable.setColor(ThemeUtils.getColorAttribute(context, R.attr.siq_chat_card_rattedview_background_color));
        gradientDrawable.setStroke(AppPrefs.dpToPx(0.67f), ThemeUtils.getColorAttribute(context, R.attr.siq_chat_message_backgroundcolor_operator));

        return gradientDrawable;
    }

    /**
     * The click listener is set again on every bind, so the dialog always gets the chat from the
     * latest bind.
     */
    private void onFeedbackClick(SalesIQChat chat, View v) {
        LiveChatUtil.showFeedbackDialog(getContext(),chat, 0);
    }

    @Override
    public void bind(SalesIQChat chat, Message Item) {

        // The card is drawn when there is no attachment, when the card is expired, or when a
        // rating exists. For an attachment that is neither expired nor rated, bind returns without
        // touching any view.
        if (Item.getAttachment() == null ||(Item.getAttachment() != null && Item.getAttachment().isFeedbackCardExpired() == Boolean.TRUE || Item.getAttachment().getRating() != null)) {

            super.bind(chat, Item);

            getHeaderView().setVisibility(View.GONE);

            // Zero means "no rating", both when there is no attachment and when the attachment's
            // rating is null.
            int rating = 0;

            String feedbackComment = null;
            if (Item.getAttachment() != null) {
                if (Item.getAttachment().getRating() != null) {
                    rating = Item.getAttachment().getRating();
                }
                feedbackComment = Item.getAttachment().getRatingMessage();
            }

            feedbackButton.setOnClickListener(v -> onFeedbackClick(chat, v));

            // Only ratings 1, 2 and 3 map to an icon; any other non-zero rating keeps iconRes at 0
            // and shows no icon. For example, rating 2 gives the neutral icon, the rating response
            // text and a hidden button.
            int iconRes = 0;
            switch (rating) {
                case 1:
                    iconRes = ThemeUtils.getResourceIdAttribute(getContext(), R.attr.siq_feedback_rating_sad_icon);
                    break;
                case 2:
                    iconRes = ThemeUtils.getResourceIdAttribute(getContext(), R.attr.siq_feedback_rating_neutral_icon);
                    break;
                case 3:
                    iconRes = ThemeUtils.getResourceIdAttribute(getContext(), R.attr.siq_feedback_rating_happy_icon);
                    break;
            }

            String ratingMessage;
            // A rated card never offers the button again, whatever the comment holds.
            if (rating != 0) {
                ratingMessage = LiveChatUtil.getRatingResponse(getContext(), rating);
                if (iconRes > 0) {
                    Drawable drawable = ResourcesCompat.getDrawable(itemView.getResources(), iconRes, itemView.getContext().getTheme());
                    if(drawable != null) {
                        showRatingIcon(drawable);
                    }
                }
                feedbackButton.setVisibility(View.GONE);
            } else {
                // Without a rating, a non-empty comment counts as feedback already given, so the
                // button is hidden. A null or empty comment shows the thanking text and the
                // button.
                getIconView().setVisibility(View.GONE);

                if (feedbackComment != null && !feedbackComment.isEmpty()) {
                    ratingMessage = LiveChatUtil.getFeedbackResponse(chat,getContext());
                    feedbackButton.setVisibility(View.GONE);
                } else {
                    ratingMessage = LiveChatUtil.getThankingResponse(chat,getContext());
                    feedbackButton.setVisibility(View.VISIBLE);
                }
            }

            MessagesAdapter.setMessageText(getMessageTextView(), ratingMessage, Item, getMessageTextOptions());

            // A positive feedback time is shown in 24-hour HH:mm form. Zero or less falls back to
            // the message's own client time.
            if (Item.getAttachment() != null && Item.getAttachment().getFeedbackTime() > 0) {
                getTimeTextView().setText(DateFormat.format("HH:mm", Item.getAttachment().getFeedbackTime()));
            } else {
                getTimeTextView().setText(Item.getFormattedClientTime());
            }
        }
    }

    /**
     * Sets the icon, makes it visible and gives its container the rated pill background.
     */
    void showRatingIcon(Drawable drawable) {
        getIconView().setImageDrawable(drawable);
        getIconView().setVisibility(View.VISIBLE);
        ViewCompat.setBackground(getIconContainer(), createRatedBackground(getContext()));
    }
}
