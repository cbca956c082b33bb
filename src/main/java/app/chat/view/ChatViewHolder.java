/*
 * Looks up the chat screen's controls in an inflated layout once, styles them, and hands out the
 * same instances through getters. The constructor pairs each findViewById with its styling.
 * Typefaces come from AppPrefs and colours from theme attributes through ThemeUtils, so the passed
 * view must contain each id, and each view whose background is tinted must have a background. The
 * constructor sets visibility only on the audio input and the queue subtitle, and leaves all other
 * visibility to callers. updateConnectedBanner is the one method that changes content after
 * construction, and several views are reachable through two getter names.
 */
package app.chat.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.conversations.ui.ConversationsHelper;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.MobilistenUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import app.chat.format.NameSpanFormatter;
import prefs.AppPrefs;
import viewutils.ViewBackgroundUtil;

public class ChatViewHolder {
    private ConstraintLayout parentLayout;
    private LinearLayout bottomLayout;
    private LinearLayout timerLayout;
    private TextView timerText;
    private EditText messageInput;
    private RelativeLayout actionLayout;
    private ImageView actionButton;
    private RecyclerView messagesRecycler;
    private RelativeLayout sendLayout;
    private ImageView sendButton;
    private ProgressBar messagesProgress;
    private TextView offlineMessage;
    private RelativeLayout textFileInputLayout;
    private LinearLayout transferOperatorLayout;
    private TextView transferContent;
    private LinearLayout transferYes;
    private TextView transferYesText;
    private LinearLayout noInternetLayout;
    private ProgressBar noInternetProgress;
    private FrameLayout audioInput;
    private View recordingIcon;
    private TextView recordingTime;
    private TextView recordCancelText;
    private ImageView recordCancelSwipeIcon;
    private RelativeLayout recordButtonLayout;
    private ImageView recordButton;
    private LinearLayout slideCancelView;
    private RelativeLayout recordAudioAnimView;
    private TextView reopenButtonText;
    private Group reopenGroup;
    private LinearLayout advertiseBadgeParent;
    private LinearLayout advertiseBadgeLayout;
    private ConstraintLayout queueParent;
    private TextView queueTitle;
    private TextView queueSubtitle;
    private ConstraintLayout queuePositionParent;
    private TextView queuePosition;
    private TextView queuePositionSubtitle;
    private View bottomSeparator;
    private ConstraintLayout connectedBanner;
    private ConstraintLayout editReplyLayout;
    private TextView connectedBannerText;
    private MobilistenTextView editOrReplyTitleText;
    private MobilistenTextView editOrReplyMessage;
    private ImageView editOrReplyAttachmentImage;
    private ImageView editOrReplyPreviewImage;
    private ImageView editOrReplyClose;
    private FloatingActionButton scrollToEndButton;

    public ChatViewHolder(View view) {
        // findViewById returns null for an id it cannot find, and most views below are
        // dereferenced right after lookup, so a layout lacking one of them makes this constructor
        // throw a NullPointerException.
        this.parentLayout = view.findViewById(R.id.chat_parent_layout);

        this.bottomLayout = view.findViewById(R.id.siq_bottom_layout);

        this.timerLayout = view.findViewById(R.id.siq_timer_layout);
        this.timerText = view.findViewById(R.id.siq_timerclocktext);
        // Each text view gets its font as soon as it is found, from AppPrefs.getRegularTypeface
        // for body text or AppPrefs.getHeadingTypeface for titles and button labels.
        this.timerText.setTypeface(AppPrefs.getRegularTypeface());

        this.messageInput = view.findViewById(R.id.siq_msg_input);
        this.messageInput.setTypeface(AppPrefs.getRegularTypeface());

        this.actionLayout = view.findViewById(R.id.siq_action_layout);
        this.actionButton = view.findViewById(R.id.siq_action_button);

        this.messagesRecycler = view.findViewById(R.id.siq_chatmessagesrecylerview);
        // With no item animator, the list shows inserted, removed and changed items at once
        // instead of animating them.
        this.messagesRecycler.setItemAnimator(null);

        this.sendLayout = view.findViewById(R.id.siq_send_layout);
        this.sendButton = view.findViewById(R.id.siq_send_button);

        this.messagesProgress = view.findViewById(R.id.siq_messages_progress);
        // SRC_ATOP keeps the spinner drawable's shape and transparency but paints it in the theme
        // accent colour; the no-internet spinner further down is painted white the same way.
        this.messagesProgress.getIndeterminateDrawable().setColorFilter(ThemeUtils.getAccentColor(this.messagesProgress.getContext()), PorterDuff.Mode.SRC_ATOP);

        this.offlineMessage = view.findViewById(R.id.siq_offline_message);
        this.offlineMessage.setTypeface(AppPrefs.getRegularTypeface());

        this.textFileInputLayout = view.findViewById(R.id.siq_text_file_input);

        this.transferOperatorLayout = view.findViewById(R.id.siq_transfer_operator_layout);

        this.transferContent = view.findViewById(R.id.siq_transfer_content);
        this.transferContent.setTypeface(AppPrefs.getRegularTypeface());

        this.transferYes = view.findViewById(R.id.siq_transfer_yes);

        this.transferYesText = view.findViewById(R.id.siq_transfer_yes_text);
        this.transferYesText.setTypeface(AppPrefs.getHeadingTypeface());

        this.noInternetLayout = view.findViewById(R.id.siq_noInternet_layout);
        this.noInternetProgress = view.findViewById(R.id.siq_noInternet_progressBar);
        this.noInternetProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        this.audioInput = view.findViewById(R.id.siq_audio_input);
        // The audio input frame is GONE when first handed out through getAudioInput, and stays so
        // until a caller changes it.
        this.audioInput.setVisibility(View.GONE);

        this.recordingIcon = view.findViewById(R.id.siq_recording_icon);
        // This tints the view's background drawable, not the view, and so do the other
        // getBackground calls below, so each of those views needs a background in the layout or
        // getBackground returns null.
        this.recordingIcon.getBackground().setColorFilter(ThemeUtils.resolveColor(this.recordingIcon.getContext(), R.attr.siq_chat_record_timer_indicatorcolor), PorterDuff.Mode.SRC_ATOP);

        this.recordingTime = view.findViewById(R.id.siq_recording_time);
        this.recordingTime.setTypeface(AppPrefs.getRegularTypeface());
        // Both colour and font of the recording timer are set here from the theme and AppPrefs,
        // overriding whatever the layout declared.
        this.recordingTime.setTextColor(ThemeUtils.resolveColor(this.recordingTime.getContext(), R.attr.siq_chat_record_timer_textcolor));

        this.recordCancelText = view.findViewById(R.id.siq_record_cancel_text);
        this.recordCancelText.setTextColor(ThemeUtils.resolveColor(this.recordCancelText.getContext(), R.attr.siq_chat_recordslide_textcolor));
        this.recordCancelText.setTypeface(AppPrefs.getRegularTypeface());

        this.recordCancelSwipeIcon = view.findViewById(R.id.siq_record_cancel_swipe_icon);
        this.recordCancelSwipeIcon.setColorFilter(ThemeUtils.resolveColor(this.recordCancelSwipeIcon.getContext(), R.attr.siq_chat_recordslide_iconcolor), PorterDuff.Mode.SRC_ATOP);

        this.recordButtonLayout = view.findViewById(R.id.siq_record_button_layout);
        this.recordButtonLayout.getBackground().setColorFilter(ThemeUtils.resolveColor(this.recordButtonLayout.getContext(), R.attr.siq_chat_recordbutton_backgroundcolor), PorterDuff.Mode.SRC_ATOP);

        this.recordButton = view.findViewById(R.id.siq_record_button);

        this.slideCancelView = view.findViewById(R.id.siq_slidecancel_view);
        this.recordAudioAnimView = view.findViewById(R.id.siq_record_audio_anim_view);
        // MULTIPLY multiplies the drawable's pixels by the accent colour as returned from
        // ThemeUtils.getColorWithAlpha with 64, rather than replacing them as SRC_ATOP does
        // elsewhere in this constructor.
        this.recordAudioAnimView.getBackground().setColorFilter(ThemeUtils.getColorWithAlpha(ThemeUtils.resolveColor(this.recordAudioAnimView.getContext(), R.attr.colorAccent), 64), PorterDuff.Mode.MULTIPLY);

        this.reopenButtonText = view.findViewById(R.id.siq_reopen_button_text);
        this.reopenGroup = view.findViewById(R.id.siq_reopen_group);
        // Replaces the layout's background for the reopen button with a drawable built by
        // ThemeUtils.createBackgroundDrawable from a theme colour and a 4dp value converted to
        // pixels.
        this.reopenButtonText.setBackground(ThemeUtils.createBackgroundDrawable(0, ThemeUtils.resolveColor(this.reopenButtonText.getContext(), R.attr.siq_chat_reopenbutton_backgroundcolor), AppPrefs.dpToPx(4.0f), 0, 0));
        this.reopenButtonText.setTypeface(AppPrefs.getHeadingTypeface());

        this.advertiseBadgeParent = view.findViewById(R.id.siq_advertise_badge_parent);
        this.advertiseBadgeLayout = view.findViewById(R.id.siq_advertise_badge_layout);

        this.queueParent = view.findViewById(R.id.siq_queue_parent);

        this.queueTitle = view.findViewById(R.id.siq_queue_title);
        // The queue title's colour and heading font are applied in every case, unlike the subtitle
        // below.
        this.queueTitle.setTextColor(ThemeUtils.resolveColor(this.queueTitle.getContext(), R.attr.siq_chat_queuebanner_title_textcolor));
        this.queueTitle.setTypeface(AppPrefs.getHeadingTypeface());

        this.queueSubtitle = view.findViewById(R.id.siq_queue_subtitle);
        // When ConversationsHelper.isQueueTitleOnly() is true the subtitle is hidden and never styled, so showing
        // it later leaves the layout's own colour and font.
        if (ConversationsHelper.isQueueTitleOnly()) {
            this.queueSubtitle.setVisibility(View.GONE);
        } else {
            this.queueSubtitle.setTextColor(ThemeUtils.resolveColor(this.queueSubtitle.getContext(), R.attr.siq_chat_queuebanner_subtitle_textcolor));
            this.queueSubtitle.setTypeface(AppPrefs.getRegularTypeface());
        }

        this.queuePositionParent = view.findViewById(R.id.siq_queue_position_parent);
        this.queuePositionParent.getBackground().setColorFilter(ThemeUtils.resolveColor(this.queuePositionParent.getContext(), R.attr.siq_chat_queuebanner_position_backgroundcolor), PorterDuff.Mode.SRC_ATOP);

        this.queuePosition = view.findViewById(R.id.siq_queue_position);
        this.queuePosition.setTextColor(ThemeUtils.resolveColor(this.queuePosition.getContext(), R.attr.siq_chat_queuebanner_position_textcolor));
        // Passing Typeface.BOLD with the regular typeface makes Android synthesize bold text if
        // that typeface has no bold style of its own.
        this.queuePosition.setTypeface(AppPrefs.getRegularTypeface(), Typeface.BOLD);

        this.queuePositionSubtitle = view.findViewById(R.id.siq_queue_position_subtitle);
        this.queuePositionSubtitle.setTextColor(ThemeUtils.resolveColor(this.queuePositionSubtitle.getContext(), R.attr.siq_chat_queuebanner_position_subtitle_textcolor));
        this.queuePositionSubtitle.setTypeface(AppPrefs.getRegularTypeface());

        this.bottomSeparator = view.findViewById(R.id.siq_bottom_layout_separator);

        this.connectedBanner = view.findViewById(R.id.siq_connected_to_banner);
        this.editReplyLayout = view.findViewById(R.id.layout_edit_reply);

        // Round only the top corners of the edit/reply layout
        ViewBackgroundUtil.applyRoundedBackground(this.editReplyLayout, new float[]{AppPrefs.dpToPx(12), AppPrefs.dpToPx(12), AppPrefs.dpToPx(12), AppPrefs.dpToPx(12), 0, 0, 0, 0},
                null, ThemeUtils.resolveColor(this.editReplyLayout.getContext(), R.attr.siq_edit_reply_layout_background));

        this.connectedBannerText = view.findViewById(R.id.siq_connected_to_banner_text);
        this.editOrReplyTitleText = view.findViewById(R.id.edit_or_reply_title_text);
        this.editOrReplyMessage = view.findViewById(R.id.edit_or_reply_message_sub_text);
        this.editOrReplyAttachmentImage = view.findViewById(R.id.edit_or_reply_attachment_type_image);
        this.editOrReplyPreviewImage = view.findViewById(R.id.edit_or_reply_image_preview);

        // The preview image's corners are rounded by 8dp converted to pixels, independently of the
        // edit/reply layout's own rounding above.
        ViewBackgroundUtil.applyCornerRadius(this.editOrReplyPreviewImage, null, AppPrefs.dpToPx(8));

        this.editOrReplyClose = view.findViewById(R.id.edit_or_reply_close);
        this.scrollToEndButton = view.findViewById(R.id.fab_scroll_to_end);

        // The reply icon is only offset here and is kept in no field, so no getter exposes it
        // afterwards.
        AppCompatImageView imageReply = view.findViewById(R.id.image_reply);
        // The 24dp distance, in pixels, is fixed; only its sign depends on MobilistenUtil.isRtl(),
        // moving the icon right when true and left otherwise.
        float directionMultiplier = AppPrefs.dpToPx(24);
        if (MobilistenUtil.isRtl()) {
            imageReply.setTranslationX(directionMultiplier);
        } else {
            imageReply.setTranslationX(-directionMultiplier);
        }
    }

    /**
     * The returned frame starts hidden; see the constructor.
     */
    public FrameLayout getAudioInput() {
        return this.audioInput;
    }

    public ImageView getRecordButton() {
        return this.recordButton;
    }

    public LinearLayout getSlideCancelView() {
        return this.slideCancelView;
    }

    public TextView getRecordingTime() {
        return this.recordingTime;
    }

    public TextView getReopenButtonText() {
        return this.reopenButtonText;
    }

    public Group getReopenGroup() {
        return this.reopenGroup;
    }

    public FloatingActionButton getScrollToEndButton() {
        return this.scrollToEndButton;
    }

    public ImageView getSendButton() {
        return this.sendButton;
    }

    public RelativeLayout getSendLayout() {
        return this.sendLayout;
    }

    public View getBottomSeparator() {
        return this.bottomSeparator;
    }

    public MobilistenTextView getEditOrReplyMessage() {
        return this.editOrReplyMessage;
    }

    public MobilistenTextView getEditOrReplyTitle() {
        return this.editOrReplyTitleText;
    }

    public LinearLayout getTimerLayout() {
        return this.timerLayout;
    }

    /**
     * Already set to the regular typeface by the constructor, so callers only need to set its
     * text.
     */
    public TextView getTimerText() {
        return this.timerText;
    }

    public LinearLayout getNoInternetLayout() {
        return this.noInternetLayout;
    }

    /**
     * Fills the connected-to string with messageResult.getName(), then restyles the name at its end.
     */
    public void updateConnectedBanner(Message.MessageResult messageResult) {
        // Requires the localized string to end with the name placeholder, because the name's
        // position is worked out from the end of the formatted text.
        String data = String.format(this.connectedBannerText.getContext().getString(R.string.mobilisten_chat_connected_to_operator_or_bot), messageResult.getName());
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The span returned by NameSpanFormatter, not the plain name, is the text that ends up at
        // the end of the banner.
        Spannable nameColorSpan = NameSpanFormatter.getInstance().createSpannable(messageResult);
        builder.append(data);
        // The name ends the formatted text; swap it for the styled span and make it bold
        int indexOfName = (data.length() - messageResult.getName().toString().length());
        // Replacing through builder.length() means the span's own length decides the banner's
        // final length.
        builder.replace(indexOfName, builder.length(), nameColorSpan);
        // The bold range uses the plain name's length, so it covers exactly the span only when the
        // span text has that same length.
        builder.setSpan(new StyleSpan(Typeface.BOLD), indexOfName, messageResult.getName().length() + indexOfName, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        connectedBannerText.setText(builder);
    }

    public ImageView getActionButton() {
        return actionButton;
    }

    public RelativeLayout getActionLayout() {
        return actionLayout;
    }

    public LinearLayout getAdvertiseBadgeLayout() {
        return advertiseBadgeLayout;
    }

    public LinearLayout getAdvertiseBadgeParent() {
        return advertiseBadgeParent;
    }

    public LinearLayout getTransferYes() {
        return transferYes;
    }

    public TextView getTransferYesText() {
        return transferYesText;
    }

    public LinearLayout getTransferOperatorLayout() {
        return transferOperatorLayout;
    }

    public TextView getTransferContent() {
        return transferContent;
    }

    public LinearLayout getBottomLayout() {
        return bottomLayout;
    }

    public RecyclerView getMessagesRecycler() {
        return messagesRecycler;
    }

    public ConstraintLayout getConnectedBanner() {
        return connectedBanner;
    }

    public ImageView getEditOrReplyPreviewImage() {
        return editOrReplyPreviewImage;
    }

    public ImageView getEditOrReplyAttachmentImage() {
        return editOrReplyAttachmentImage;
    }

    public ImageView getEditOrReplyClose() {
        return editOrReplyClose;
    }

    public ConstraintLayout getEditReplyLayout() {
        return editReplyLayout;
    }

    public RelativeLayout getTextFileInputLayout() {
        return textFileInputLayout;
    }

    public ProgressBar getMessagesProgress() {
        return messagesProgress;
    }

    public EditText getMessageInput() {
        return messageInput;
    }

    public TextView getOfflineMessage() {
        return offlineMessage;
    }

    public ConstraintLayout getParentLayout() {
        return parentLayout;
    }

    public ConstraintLayout getQueueParent() {
        return queueParent;
    }

    public ConstraintLayout getQueuePositionParent() {
        return queuePositionParent;
    }

    public TextView getQueuePosition() {
        return queuePosition;
    }

    public TextView getQueueSubtitle() {
        return queueSubtitle;
    }

    public TextView getQueueTitle() {
        return queueTitle;
    }

    public RelativeLayout getRecordAudioAnimView() {
        return recordAudioAnimView;
    }

    // The chat screen reads some views under these names too.

    public ConstraintLayout getContentView() {
        // Same instance as getParentLayout.
        return parentLayout;
    }

    public EditText getMsgEditText() {
        // getMsgEditText and getMessageEditText both return the view that getMessageInput returns,
        // so a change made through one name shows through all three.
        return messageInput;
    }

    public EditText getMessageEditText() {
        return messageInput;
    }

    public RecyclerView getChatRecyclerView() {
        // Same RecyclerView as getMessagesRecycler, whose item animator the constructor removed.
        return messagesRecycler;
    }

    public RelativeLayout getAttachLayout() {
        // The action layout and button are also returned as the attach controls, so
        // getActionLayout and getAttachLayout, and likewise getActionButton and getAttachButton,
        // give the same views.
        return actionLayout;
    }

    public ImageView getAttachButton() {
        return actionButton;
    }

    public TextView getOfflineMessageView() {
        // Same view as getOfflineMessage, already set to the regular typeface.
        return offlineMessage;
    }
}
