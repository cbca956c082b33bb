/*
 * Renders one chat audio attachment as a reusable list item with a download button, a spinner
 * area, a play/pause button, a seek bar and a duration label. bindCard picks one state from the
 * message: pending (not Sent and not read), which shows either a failed or an uploading look;
 * playable, once the local file is fully downloaded; downloading, while AttachmentUploadManager
 * reports the message id in progress; and otherwise a download button. Playback runs through
 * AudioPlayback, keyed by the download URL built here, which keeps the current URL, saved
 * positions and one progress listener per URL. currentMessage and currentChat are set by bindCard
 * and read later by click handlers and updateUploadProgress, so a card must be bound before those
 * run. Colors come from theme attributes chosen by shouldFormatText() (the operator-named set when
 * true) and by whether the message has a comment.
 */
package app.chat.card;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import app.chat.view.CircularProgressView;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.AttachmentActions;

import prefs.AppPrefs;

import viewutils.FileSizeFormatter;
import viewutils.ViewBackgroundUtil;

import java.io.File;
import java.net.URLEncoder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Views are looked up once in the constructor and reused for every bind, so each bindCard resets
 * listeners, progress and colors rather than assuming a fresh view.
 */
public class AudioMessageViewHolder extends MessagesBaseViewHolder {
    private MobilistenTextView timeView;
    private MobilistenTextView editedTextView;
    private ConstraintLayout statusLayout;
    /**
     * Replaced on every bindCard; updateUploadProgress dereferences it directly, so it must not
     * run before the first bind.
     */
    private Message currentMessage;
    private LinearLayout audioLayout;
    private ImageView audioActionIcon;
    private RelativeLayout audio_download_parent;
    private RelativeLayout audio_download_progress_parent;
    private RelativeLayout action_parent;
    private CircularProgressView audioProgress;
    private SeekBar audioSeekBar;
    private ImageView audioCancelOrResume;
    public AppCompatImageView statusIcon;
    private TextView audioDurationView;
    private SalesIQChat currentChat;
    /**
     * May be null, which onSeekTouch checks; it gets false when a finger goes down on the seek bar
     * and true when the touch ends or is cancelled.
     */
    private Function1<Boolean, Unit> onMessageReadAsync;
    /**
     * Kept in a field so bindCard can reattach it on each bind, because the playable branch clears
     * the click listener on the progress area.
     */
    private View.OnClickListener downloadProgressClickListener;

    /**
     * attachmentActions is captured only by the progress-area click listener; onMessageReadAsync
     * is stored for the seek bar touch handler.
     */
    public AudioMessageViewHolder(View view, ConstraintLayout statusLayout, final AttachmentActions attachmentActions, Function1<Boolean,Unit>onMessageReadAsync) {
        super(view, attachmentActions);
        setContentLayout(statusLayout);
        this.onMessageReadAsync = onMessageReadAsync;
        editedTextView = (MobilistenTextView) view.findViewById(R.id.siq_audio_message_edited);
        audioLayout = (LinearLayout) view.findViewById(R.id.siq_audio_layout);
        audioActionIcon = (ImageView) view.findViewById(R.id.siq_audio_action_icon);
        audio_download_parent = (RelativeLayout) view.findViewById(R.id.siq_audio_download_parent);
        audio_download_progress_parent = (RelativeLayout) view.findViewById(R.id.siq_audio_download_progress_parent);
        action_parent = (RelativeLayout) view.findViewById(R.id.siq_action_parent);
        audioProgress=(CircularProgressView)view.findViewById(R.id.siq_audio_progressbar);
        audioCancelOrResume=(ImageView)view.findViewById(R.id.siq_audio_cancel_icon);
        audioSeekBar = (SeekBar) view.findViewById(R.id.siq_audio_seekbar);
        audioDurationView = (TextView) view.findViewById(R.id.siq_audio_duration);
        audioDurationView.setTypeface(AppPrefs.getBodyTypeface());
        // The field comes from this view; the layout passed in is only handed to setContentLayout.
        this.statusLayout = (ConstraintLayout) view.findViewById(R.id.siq_audio_status_layout);
        timeView = (MobilistenTextView) view.findViewById(R.id.siq_audio_timeView);
        timeView.setTypeface(AppPrefs.getTimeTypeface());
        statusIcon = (AppCompatImageView) view.findViewById(R.id.siq_audio_status_icon);

        // The lambda reads currentChat and currentMessage when clicked, not when created, so it
        // always acts on the message bound last.
        downloadProgressClickListener = v -> onDownloadClick(attachmentActions, v);
        audio_download_progress_parent.setOnClickListener(downloadProgressClickListener);
    }

    /**
     * Shows the spinner area in place of the action button with a cancel icon tinted by the
     * operator or visitor attribute. It is reached from bindCard for pending messages that are not
     * failed, and from updateCardStatus for Uploading.
     */
    private void showLoadingState() {
        audio_download_progress_parent.setVisibility(View.VISIBLE);
        action_parent.setVisibility(View.GONE);
        audioProgress.setVisibility(View.VISIBLE);
        if (shouldFormatText()) {
            audioCancelOrResume.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), R.drawable.salesiq_vector_cancel_light, ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_actioniconcolor_operator)));
        } else {
            audioCancelOrResume.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), R.drawable.salesiq_vector_cancel_light, ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor)));
        }
        // setIndeterminate(true) runs only when audioProgress.isIndeterminate() is false, so repeated calls
        // leave a running spinner as it is.
        if(!audioProgress.isIndeterminate()){
            audioProgress.setIndeterminate(true);
        }
    }

    /**
     * Selects one of four theme attributes; for example, isOperator false and hasComment true
     * gives the visitor-with-comment attribute. The play, pause and download icons all go through
     * here, so for the same flags they share one color.
     */
    private static int getActionIconColorAttr(boolean isOperator, boolean hasComment) {
        if (isOperator) {
            return hasComment ? R.attr.siq_chat_audio_action_icon_color_operator_with_comment : R.attr.siq_chat_audio_actioniconcolor_operator;
        }
        return hasComment ? R.attr.siq_chat_audio_action_icon_color_visitor_with_comment : R.attr.siq_chat_audio_actioniconcolor_visitor;
    }

    // Formats a duration given in milliseconds as m:ss.
    private static String formatDuration(String value) {
        String durationText = null;
        if (value != null) {
            // Integer division truncates: "125500" gives total 125 seconds, then minutes 2 and
            // seconds 5, and the zero pad yields "2:05". A null value returns null, and a
            // non-numeric one makes Long.valueOf throw NumberFormatException.
            long total = Long.valueOf(value) / 1000;
            long minutes = total / 60;
            long seconds = total % 60;
            durationText = "" + minutes;
            durationText = durationText + ":" + (seconds < 10 ? "0" : "");
            durationText = durationText + seconds;
        }
        return durationText;
    }

    private Drawable getPauseIcon(boolean isOperator, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(getContext(), R.drawable.ic_pause, ThemeUtils.resolveColor(getContext(), getActionIconColorAttr(isOperator, hasComment)));
    }

    private Drawable getDownloadIcon(boolean isOperator, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(getContext(), R.drawable.salesiq_download_arrow, ThemeUtils.resolveColor(getContext(), getActionIconColorAttr(isOperator, hasComment)));
    }

    private Drawable getPlayIcon(boolean isOperator, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(getContext(), R.drawable.ic_play, ThemeUtils.resolveColor(getContext(), getActionIconColorAttr(isOperator, hasComment)));
    }

    /**
     * The result is the download target for startDownload and also the key for every AudioPlayback
     * call, so the same attachment must always build the same string. Only the file name is
     * URL-encoded; the attachment url and size are appended as they are.
     */
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String url = "";
        try {
            url = UrlUtil.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            url = url + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            url = url + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        }catch (Exception e) {
            // On any exception the error is logged and the part of the URL built before the
            // failure is returned.
            LiveChatUtil.log(e);
        }
        return url;
    }

    /**
     * Result callback passed to handleAttachmentAction; when resend is true the card is rebound
     * with the given message so the bubble shows its new state. It returns Unit.INSTANCE because
     * the callback is a Kotlin Function type.
     */
    private Unit onPendingResult(Boolean resend, Message message) {
        if (resend) {
            bindCard(currentChat, message);
        }
        return Unit.INSTANCE;
    }

    private void onDownloadClick(AttachmentActions attachmentActions, View v) {
        handleAttachmentAction(currentChat, currentMessage, audioCancelOrResume, attachmentActions, this::onPendingResult);
    }

    /**
     * Body of the AudioPlayback listener registered in bindCard. The cast requires the item view's
     * context to be a ChatActivity. Updates are skipped when the activity is not live or the
     * holder has no adapter position (-1).
     */
    private void onPlaybackProgress(Message message, int progress, boolean isLoading) {
        ChatActivity chatActivity = (ChatActivity) itemView.getContext();
        if (chatActivity != null && LiveChatUtil.isActivityLive(chatActivity)) {
            if (getBindingAdapterPosition() != -1) {
                audioSeekBar.setProgress(progress);
                // A progress of 0 shows the full duration text instead of "0:00"; otherwise the
                // position is formatted, for example 9000 becomes "0:09".
                if (progress != 0) {
                    audioDurationView.setText(formatDuration("" + progress));
                } else {
                    audioDurationView.setText(message.getExtras().getMediaDurationText());
                }
                // The flag chooses the icon: true restores the play icon, which onPlayClick relies
                // on when it stops another bubble, and false shows pause.
                if (isLoading) {
                    audioActionIcon.setImageDrawable(getPlayIcon(shouldFormatText(), message.getHasComment()));
                } else {
                    audioActionIcon.setImageDrawable(getPauseIcon(shouldFormatText(), message.getHasComment()));
                }
            }
        }
    }

    // Stops any other audio that is playing, then toggles playback of this one.
    private void onPlayClick(String audioFileUrl, Message message, File localFile, View view) {
        // If another URL is current, its listener gets its own saved progress with the flag true
        // so that bubble shows the play icon. Its position is then saved so it can resume from
        // there later.
        String lastPlayer = AudioPlayback.getCurrentUrl();
        if (lastPlayer != null && !lastPlayer.equals(audioFileUrl)) {
            AudioPlayback.ProgressListener player = AudioPlayback.getListener(lastPlayer);
            if (player != null) {
                player.onProgress(AudioPlayback.getProgress(lastPlayer), true);
                AudioPlayback.saveProgress(lastPlayer, AudioPlayback.getProgress(lastPlayer));
            }
        }
        // The icon is switched before toggle so the button reflects the new state at once; later
        // progress callbacks keep it in step.
        if (AudioPlayback.isPlaying(audioFileUrl)) {
            audioActionIcon.setImageDrawable(getPlayIcon(shouldFormatText(), message.getHasComment()));
            // When AudioPlayback.isPlaying is true the call gets -1 as position; otherwise the seek bar's current
            // progress is passed.
            AudioPlayback.toggle(message.getId(), audioFileUrl, Uri.fromFile(localFile), -1);
        } else {
            audioActionIcon.setImageDrawable(getPauseIcon(shouldFormatText(), message.getHasComment()));
            AudioPlayback.toggle(message.getId(), audioFileUrl, Uri.fromFile(localFile), audioSeekBar.getProgress());
        }
    }

    /**
     * Enqueues the download by chat id and message id, with a local file name built from the
     * attachment name and the numeric message id, then shows the spinner area with a white cancel
     * icon.
     */
    private void startDownload(Message message, String audioFileUrl, SalesIQChat chat, View view) {
        AttachmentUploadManager.getInstance().enqueue(message.getChatId(), message.getId(), audioFileUrl, ImageUtils.INSTANCE.getFileName(message.getAttachment().getFileName(), LiveChatUtil.getLong(message.getId())), message.getAttachment().getSize());
        audio_download_progress_parent.setVisibility(View.VISIBLE);
        action_parent.setVisibility(View.GONE);
        audioCancelOrResume.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), R.drawable.salesiq_vector_cancel_light, Color.WHITE));
        audioProgress.setVisibility(View.VISIBLE);
        // bindCard runs again so the whole bubble is redrawn from the current state right after the
        // download starts.
        bindCard(chat, message);
    }

    /**
     * Returns false so the SeekBar still handles the touch and can be dragged; this method only
     * reports when a touch starts and ends.
     */
    private boolean onSeekTouch(View v, MotionEvent m) {
        if (m.getAction() == MotionEvent.ACTION_DOWN) {
            if (onMessageReadAsync != null) onMessageReadAsync.invoke(false);
        } else if (m.getAction() == MotionEvent.ACTION_UP || m.getAction() == MotionEvent.ACTION_CANCEL) {
            if (onMessageReadAsync != null) onMessageReadAsync.invoke(true);
        }
        return false;
    }

    /**
     * Returning true consumes every touch, so the SeekBar never receives one while this listener
     * is set.
     */
    private static boolean consumeTouch(View v, MotionEvent m) {
        return true;
    }

    /**
     * Hides the status icon and content layout and shows a resend icon without a spinner. The tap
     * on this area is still handled by downloadProgressClickListener, which bindCard attaches on
     * every bind.
     */
    private void showFailedState() {
        statusIcon.setVisibility(View.GONE);
        getContentLayout().setVisibility(View.GONE);
        audio_download_progress_parent.setVisibility(View.VISIBLE);
        action_parent.setVisibility(View.GONE);
        audioProgress.setVisibility(View.GONE);
        audioCancelOrResume.setImageResource(R.drawable.salesiq_ic_resend);
    }

    // When disabled, touches on the seek bar are consumed so it cannot be moved.
    private void setSeekTouchEnabled(boolean enable) {
        if (enable) {
            // Set on every bind in the playable branch, and the disabled form in every other
            // branch, so a recycled holder never keeps the previous listener.
            audioSeekBar.setOnTouchListener((v, m) -> onSeekTouch(v, m));
        } else {
            audioSeekBar.setOnTouchListener((v, m) -> consumeTouch(v, m));
        }
    }

    @Override
    public MobilistenTextView getCardTimeView() {
        return timeView;
    }

    @Override
    public void bindCard(final SalesIQChat chat, final Message message) {
        // The base class binds first; this override then overwrites the shared fields used by the
        // click listeners.
        super.bindCard(chat, message);
        currentMessage = message;
        currentChat = chat;
        // Restored before branching because the playable branch clears it on an earlier bind of
        // this reused holder.
        audio_download_progress_parent.setOnClickListener(downloadProgressClickListener);
        // Without an attachment only the base bind runs, and the audio views keep whatever the
        // previous bind left on them.
        if (message.getAttachment() != null) {
            if (shouldFormatText()) {
                getContentLayout().setVisibility(View.GONE);
            } else {
                getContentLayout().setVisibility(View.VISIBLE);
                showMessageStatus(message);
            }
            // Reset before any branch runs; the playable branch restores the position saved in
            // AudioPlayback.
            audioSeekBar.setProgress(0);
            String audioFileUrl = buildDownloadUrl(chat, message.getAttachment());
            String formattedTime = message.getFormattedClientTime();
            // With a comment, the time and status row is hidden, padding is equal on all sides and
            // the comment text is bound through bindAttachmentMessage. Without one, the time row
            // shows under the player, so there is no bottom padding.
            if (message.getHasComment()) {
                statusLayout.setVisibility(View.GONE);
                audioLayout.setPadding(getContentPadding(), getContentPadding(), getContentPadding(), getContentPadding());
                bindAttachmentMessage(message);
                // The tints for the spinner, cancel icon, seek bar, button background, label and
                // thumb use the operator with-comment attributes when shouldFormatText() is true,
                // and the visitor ones otherwise.
                if (shouldFormatText()) {
                    audioProgress.setColor(ThemeUtils.resolveColor(getContext(),  R.attr.siq_chat_audio_action_icon_color_operator_with_comment));
                    audioCancelOrResume.setColorFilter(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_action_icon_color_operator_with_comment));
                    audioSeekBar.getProgressDrawable().setColorFilter(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_seekbar_color_operator_with_comment), PorterDuff.Mode.SRC_IN);
                    audio_download_parent.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_action_icon_background_color_operator_with_comment)));
                    getMessageTextView().setTextColor(ThemeUtils.resolveColor(getContext(), android.R.attr.textColorPrimary));
                    audioDurationView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_timer_text_color_operator_with_comment));
                    audioSeekBar.getThumb().setTint(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_seekbar_thumb_color_operator_with_comment));
                } else {
                    audioProgress.setColor(ThemeUtils.resolveColor(getContext(),  R.attr.siq_chat_audio_action_icon_color_visitor_with_comment));
                    audioCancelOrResume.setColorFilter(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_action_icon_color_visitor_with_comment));
                    audioSeekBar.getProgressDrawable().setColorFilter(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_seekbar_color_visitor_with_comment), PorterDuff.Mode.SRC_IN);
                    audio_download_parent.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_action_icon_background_color_visitor_with_comment)));
                    getMessageTextView().setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_message_textcolor_visitor));
                    audioDurationView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_timer_text_color_visitor_with_comment));
                    audioSeekBar.getThumb().setTint(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_seekbar_thumb_color_visitor_with_comment));
                }
                if (shouldFormatText()) {
                    getContentLayout().setVisibility(View.GONE);
                } else {
                    getContentLayout().setVisibility(View.VISIBLE);
                    showMessageStatus(message);
                }
                ViewBackgroundUtil.setRoundedBackground(audioLayout, null, getContentPadding(), ThemeUtils.resolveColor(getContext(), R.attr.siq_backgroundcolor));
            } else {
                // Clears the rounded background that the comment branch puts on audioLayout, since
                // this holder may have shown a comment bubble before.
                audioLayout.setBackground(null);
                statusLayout.setVisibility(View.VISIBLE);
                ViewBackgroundUtil.resetView(getContainerLayout());
                ViewBackgroundUtil.resetView(getContentLayout());
                audioLayout.setPadding(getContentPadding(), getContentPadding(), getContentPadding(), 0);
                timeView.setText(formattedTime);
                if (shouldFormatText()) {
                    audioProgress.setColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_actioniconcolor_operator));
                    audioCancelOrResume.setColorFilter(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_actioniconcolor_operator));
                    audioSeekBar.getProgressDrawable().setColorFilter(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_seekbarcolor_operator), PorterDuff.Mode.SRC_IN);
                    audio_download_parent.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_actionicon_backgroundcolor_operator)));
                    timeView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_message_time_textcolor_operator));
                    audioDurationView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_timertextcolor_operator));
                    audioSeekBar.getThumb().setTint(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_seekbar_thumbcolor_operator));
                } else {
                    audioProgress.setColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor));
                    audioCancelOrResume.setColorFilter(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor));
                    audioSeekBar.getProgressDrawable().setColorFilter(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_seekbarcolor_visitor), PorterDuff.Mode.SRC_IN);
                    audio_download_parent.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_actionicon_backgroundcolor_visitor)));
                    timeView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_message_time_textcolor_visitor));
                    audioDurationView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_timertextcolor_visitor));
                    audioSeekBar.getThumb().setTint(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_seekbar_thumbcolor_visitor));
                }
                if (shouldFormatText()) {
                    statusIcon.setVisibility(View.GONE);
                } else {
                    statusIcon.setVisibility(View.VISIBLE);
                    showMessageStatus(message);
                }
            }

            // Boolean.TRUE.equals treats a null isRead as not read. For example, a Sent message
            // always goes to the else branch, while an unread Uploading message shows the spinner
            // with the seek bar locked.
            if ((message.getStatus() != Message.Status.Sent && !Boolean.TRUE.equals(message.isRead()))) {
                audioDurationView.setText(message.getExtras().getMediaDurationText());
                setSeekTouchEnabled(false);
                if (Message.Status.isFailed(message.getStatus())) {
                    showFailedState();
                } else {
                    showLoadingState();
                }
            } else {
                // localFile stays null when extras or its path is missing, which sends the card to
                // the download branch below.
                File localFile = null;
                if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null) {
                    localFile = new File(message.getExtras().getLocalFilePath());
                }
                // The file is playable only once it has been fully downloaded.
                if (localFile != null && localFile.exists() && message.getAttachment() != null && message.getExtras().getLocalFileSize() >= message.getAttachment().getSize()) {
                    audio_download_progress_parent.setVisibility(View.GONE);
                    action_parent.setVisibility(View.VISIBLE);
                    setSeekTouchEnabled(true);
                    // Keeps the pause icon on a rebound bubble whose audio is still playing.
                    if (AudioPlayback.isPlaying(audioFileUrl)) {
                        audioActionIcon.setImageDrawable(getPauseIcon(shouldFormatText(), message.getHasComment()));
                    } else {
                        audioActionIcon.setImageDrawable(getPlayIcon(shouldFormatText(), message.getHasComment()));
                    }
                    // Progress values are passed to formatDuration as milliseconds, so this max
                    // uses the same unit. parseInt throws NumberFormatException if the duration
                    // string is not a whole number.
                    audioSeekBar.setMax(Integer.parseInt(LiveChatUtil.getString(message.getExtras().getMediaDuration())));
                    // Restores the saved position for this URL; for example, 65000 sets the bar
                    // there and shows "1:05", while 0 leaves the full duration text.
                    int updatedProgress = AudioPlayback.getProgress(audioFileUrl);
                    audioSeekBar.setProgress(0);
                    if (updatedProgress != 0) {
                        audioSeekBar.setProgress(updatedProgress);
                        audioDurationView.setText(formatDuration("" + updatedProgress));
                    } else {
                        audioDurationView.setText(message.getExtras().getMediaDurationText());
                    }
                    // Routes AudioPlayback updates for this URL to onPlaybackProgress, holding the
                    // message bound now.
                    AudioPlayback.setListener(audioFileUrl, (progress, isLoading) -> onPlaybackProgress(message, progress, isLoading));
                    // An effectively final copy is needed because localFile is reassigned above
                    // and is captured by the listener and the click lambda.
                    final File file = localFile;
                    audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags act here. Calls to setProgress from playback updates
                            // arrive with fromUser false, so they do not save progress or toggle
                            // again.
                            if (fromUser) {
                                AudioPlayback.saveProgress(audioFileUrl, progress);
                                if (progress != 0) {
                                    audioDurationView.setText(formatDuration("" + progress));
                                } else {
                                    audioDurationView.setText(message.getExtras().getMediaDurationText());
                                }
                                // Seeking while AudioPlayback.isPlaying is false only stores the position, which
                                // onPlayClick later passes when playback is started.
                                if (AudioPlayback.isPlaying(audioFileUrl)) {
                                    AudioPlayback.toggle(message.getId(), audioFileUrl, Uri.fromFile(file), progress);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    // With the file ready, the progress area takes no taps and the action button
                    // toggles playback.
                    audio_download_progress_parent.setOnClickListener(null);
                    audio_download_parent.setOnClickListener(v -> onPlayClick(audioFileUrl, message, file, v));
                } else {
                    // The file is not fully downloaded, so the label shows the file size in place
                    // of a duration, and the seek bar stays locked.
                    audioDurationView.setText(FileSizeFormatter.format(message.getAttachment().getSize()));
                    setSeekTouchEnabled(false);
                    // While AttachmentUploadManager.isInProgress is true for this id, the spinner shows and the download
                    // target has no listener, so startDownload cannot be called a second time.
                    if (AttachmentUploadManager.getInstance().isInProgress(message.getId())) {
                        audio_download_progress_parent.setVisibility(View.VISIBLE);
                        action_parent.setVisibility(View.GONE);
                        if (shouldFormatText()) {
                            audioCancelOrResume.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), R.drawable.salesiq_vector_cancel_light, ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_actioniconcolor_operator)));
                        } else {
                            if (message.getHasComment()) {
                                // A visitor bubble with a comment tints the cancel icon with
                                // colorAccent instead of the visitor action color.
                                audioCancelOrResume.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), R.drawable.salesiq_vector_cancel_light, ThemeUtils.resolveColor(getContext(), R.attr.colorAccent)));
                            } else {
                                audioCancelOrResume.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), R.drawable.salesiq_vector_cancel_light, ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor)));
                            }
                        }
                        audioProgress.setVisibility(View.VISIBLE);
                        // Guarded like showLoadingState, so binding repeatedly during a download
                        // does not restart the spinner.
                        if (!audioProgress.isIndeterminate()) {
                            audioProgress.setIndeterminate(true);
                        }
                        audio_download_parent.setOnClickListener(null);
                    } else {
                        // Neither downloading nor complete, including a partly written file, shows
                        // the download button.
                        audio_download_progress_parent.setVisibility(View.GONE);
                        action_parent.setVisibility(View.VISIBLE);
                        audioActionIcon.setImageDrawable(getDownloadIcon(shouldFormatText(), message.getHasComment()));
                        // A tap starts the download, and startDownload then rebinds this card.
                        audio_download_parent.setOnClickListener(v -> startDownload(message, audioFileUrl, chat, v));
                    }
                }
            }
        }
    }

    @Override
    public void updateCardStatus(Message message, boolean isComment, ImageView statusIcon) {
        // When canUpdateStatus() is false the status update is ignored and the current UI is kept.
        if (canUpdateStatus()) {
            // The status icon is passed only when getMessage() has no comment; otherwise null is passed.
            super.updateCardStatus(message, isComment, getMessage().getComment() == null ? (this.statusIcon) : null);
            // Failed and uploading states override whatever super.updateCardStatus drew.
            if (Message.Status.isFailed(message.getStatus())) {
                showFailedState();
            } else if (message.getStatus() == Message.Status.Uploading) {
                showLoadingState();
            }
        }
    }

    /**
     * Applies download or upload progress to the spinner only if this holder still shows
     * messageId, has an adapter position, progress is not negative, and the message is Uploading
     * or the manager reports the id in progress. For example, -1 is ignored, and 40 for the bound
     * id makes the spinner determinate and sets it to 40.
     */
    public void updateUploadProgress(String messageId, int progress) {
        if ((currentMessage.getStatus() == Message.Status.Uploading || AttachmentUploadManager.getInstance().isInProgress(messageId)) && currentMessage.getId().equals(messageId) && getAdapterPosition() != -1 && progress > -1) {
            // The first valid update stops the indeterminate animation and clears the flag; later
            // updates skip this because isIndeterminate is then false.
            if (audioProgress.isIndeterminate()) {
                audioProgress.stopIndeterminateAnimation();
                audioProgress.setIndeterminate(false);
            }
            audioProgress.setProgress(progress);
        }
    }
    @Override
    public MobilistenTextView getCardEditedTextView() {
        return editedTextView;
    }
}
