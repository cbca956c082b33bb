/*
 * Binds a chat message that carries a file attachment into a RecyclerView row, showing its name,
 * size and extension and one action button whose icon and behaviour follow the message state.
 * bindMessage picks the layout variant (with or without a comment) and applies operator or visitor
 * colours. It then chooses between opening a complete local copy, showing a running transfer,
 * offering a transfer through AttachmentUploadManager, or showing the resend or uploading state
 * for unsent messages. The chat given to bindMessage is kept in a field that the download-button
 * handler and its refresh callback read later, so a bind must come before any click.
 * updateUploadProgress and updateStatus are pushed in from outside and only adjust the progress
 * bar, icons and status of the row already bound.
 */
package app.chat.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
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

public class AttachmentViewHolder extends MessagesBaseViewHolder {
    private ImageView iconView;
    private TextView nameView;
    private TextView sizeView;
    private TextView extensionView;
    private RelativeLayout downloadButton;
    private RelativeLayout iconParent;
    private CircularProgressView progressBar;
    private View backgroundView;

    private ImageView actionIcon;
    private ConstraintLayout attachmentView;
    private MobilistenTextView timeView;
    private MobilistenTextView editedTextView;
    private AttachmentActions actionListener;
    /**
     * Set on each bindMessage and read by the download-button path and refreshAfterAction to
     * rebind, so it stays null until the first bind.
     */
    private SalesIQChat chat;
    private ConstraintLayout statusLayout;
    private View separatorView;
    public AppCompatImageView statusIcon;

    /**
     * Looks up the views once per holder; the statusLayout passed in becomes the content layout
     * and gets the base class's minimum content width. Operator rows hide the message status view
     * from the start, while visitor rows keep it for delivery state.
     */
    public AttachmentViewHolder(View itemView, ConstraintLayout statusLayout, AttachmentActions actionListener) {
        super(itemView, actionListener);
        this.setContentLayout(statusLayout);
        statusLayout.setMinWidth(getMinimumContentWidth());
        this.actionListener = actionListener;
        iconView = itemView.findViewById(R.id.siq_att_icon);
        nameView = itemView.findViewById(R.id.siq_att_name);
        nameView.setTypeface(AppPrefs.getTitleTypeface());
        sizeView = itemView.findViewById(R.id.siq_att_size);
        sizeView.setTypeface(AppPrefs.getBodyTypeface());
        downloadButton = itemView.findViewById(R.id.siq_att_download_button);
        iconParent = itemView.findViewById(R.id.siq_att_icon_parent);
        actionIcon = itemView.findViewById(R.id.siq_att_action_icon);
        progressBar = itemView.findViewById(R.id.siq_att_progressbar);
        backgroundView = itemView.findViewById(R.id.siq_file_background_view);
        backgroundView.setOnLongClickListener(getLongClickListener());
        extensionView = itemView.findViewById(R.id.siq_att_file_ext);

        extensionView.setTypeface(AppPrefs.getBodyTypeface());
        separatorView = itemView.findViewById(R.id.siq_att_file_dot_separator);
        this.statusIcon = itemView.findViewById(R.id.siq_att_status_icon);
        this.attachmentView = itemView.findViewById(R.id.siq_msg_att_view);
        this.statusLayout = itemView.findViewById(R.id.siq_att_status_layout);
        this.timeView = itemView.findViewById(R.id.siq_att_timeView);
        this.editedTextView = itemView.findViewById(R.id.siq_attachment_message_edited_text);

        if (isOperatorMessage()) {
            applyBackgroundColor(attachmentView, R.attr.siq_chat_message_backgroundcolor_operator);
            getMessageStatusView().setVisibility(View.GONE);
        } else {
            applyBackgroundColor(attachmentView, R.attr.siq_chat_message_backgroundcolor_visitor);
        }
        // The handler ignores the clicked view and acts on whatever message and chat are bound at
        // click time, so a recycled holder acts on its new message.
        downloadButton.setOnClickListener(v -> {
            onDownloadButtonClick(actionListener, v);
        });
    }
    /**
     * Returns the text after the last dot, or the localized default extension string when there is
     * none. For example, "report.pdf" gives "pdf" and "notes.tar.gz" gives "gz". "README",
     * "archive." (empty suffix) and ".profile" (dot at index 0) all give the default. A null name
     * throws inside the try, is logged, and also gives the default.
     */
    private String getFileExtension(Context context, String name) {
        String suffix = null;

        try {
            int lastIndex = name.lastIndexOf(".");
            if (lastIndex != -1 && lastIndex != 0) {
                suffix = name.substring(name.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }

        if (TextUtils.isEmpty(suffix)) {
            suffix = context.getString(R.string.livechat_messages_file_defaultextn);
        }

        return suffix;
    }


    /**
     * Builds the visitor download endpoint from the base URL, screen name and visitor id, then
     * appends the raw attachment url, the size and the URL-encoded file name as query parameters.
     * For the name "my file.pdf" the last parameter becomes "file_name=my+file.pdf". If any step
     * throws, the exception is logged and the string built so far is returned, which is "" when
     * the first line fails, for example on a null chat.
     */
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment att) {
        String downloadUrl = "";
        try {
            downloadUrl = UrlUtil.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            downloadUrl += "?url=" + att.getUrl() + "&file_size=" + att.getSize();
            downloadUrl += "&file_name=" + URLEncoder.encode(att.getFileName(), "UTF-8");
        } catch (Exception ex) {
            LiveChatUtil.log(ex);
        }
        return downloadUrl;
    }


    /**
     * Callback handed to handleAttachmentAction; it returns Unit so it can stand in as a Kotlin
     * function. The message is always stored through updateMessage. The row is rebound only when
     * refresh is true, which re-runs the state selection in bindMessage.
     */
    private Unit refreshAfterAction(Boolean refresh, Message msg) {
        updateMessage(msg);
        if (refresh) {
            bindMessage(chat, msg);
        }
        return Unit.INSTANCE;
    }

    private void onDownloadButtonClick(AttachmentActions listener, View v) {
        handleAttachmentAction(chat, getMessage(), actionIcon, listener, this::refreshAfterAction);
    }

    private void openFile(File file, View view) {
        if(actionListener!=null) {
            actionListener.openFile(file);
        }
    }

    /**
     * Queues the transfer in AttachmentUploadManager under the chat id and message id, with a
     * target file name built from the attachment name and the numeric message id. It then shows
     * the cancel icon at once and rebinds, so bindMessage takes its in-progress branch if the
     * manager already reports this id.
     */
    private void uploadAttachment(Message msg, String downloadUrl, Message.Attachment att, SalesIQChat chat, View view) {
        AttachmentUploadManager.getInstance().enqueue(msg.getChatId(), msg.getId(), downloadUrl, ImageUtils.INSTANCE.getFileName(att.getFileName(), LiveChatUtil.getLong(msg.getId())), att.getSize());
        actionIcon.setImageResource(R.drawable.salesiq_vector_cancel_light);
        bindMessage(chat, msg);
    }

    /**
     * Failed state: hides the delivery icon and progress bar and turns the action icon into
     * resend; both bindMessage and updateStatus use it.
     */
    private void showResendState() {
        statusIcon.setVisibility(View.GONE);
        actionIcon.setImageResource(R.drawable.salesiq_ic_resend);
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Sending state: a cancel icon plus a progress bar in place of the file icon. The bar is
     * forced indeterminate and stays so until updateUploadProgress accepts a real value.
     */
    private void showUploadingState() {
        actionIcon.setImageResource(R.drawable.salesiq_vector_cancel_light);
        progressBar.setVisibility(View.VISIBLE);
        iconParent.setVisibility(View.GONE);
        if (!progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(true);
        }

    }

    @Override
    public MobilistenTextView getTimeView() {
        return timeView;
    }

    /**
     * Runs the base binding first, then fills the file details, layout, colours and action state.
     * When the message has no attachment none of this runs, and the row's views keep whatever the
     * previous binding left in them.
     */
    @Override
    public void bindMessage(SalesIQChat chat, Message msg) {
        super.bindMessage(chat, msg);
        this.chat = chat;
        Message.Attachment att = msg.getAttachment();
        bindAttachmentMessage(msg);

        if (att != null) {
            nameView.setText(att.getFileName());
            sizeView.setText(FileSizeFormatter.formatSize(att.getSize()));

            extensionView.setText(getFileExtension(extensionView.getContext(), att.getFileName()));

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) statusLayout.getLayoutParams();


            // With a comment, the base footer carries time and delivery status, so the in-card
            // status strip is hidden and pushed down by the comment margin. Without one, the strip
            // is shown over the sender's background colour and the footer and status view are
            // hidden.
            if(msg.getHasComment()){
                statusLayout.setVisibility(View.GONE);
                layoutParams.topMargin= getCommentTopMargin();

                if (isOperatorMessage()) {
                    getMessageTextView().setTextColor(ThemeUtils.resolveColor(getContext(), android.R.attr.textColorPrimary));
                } else {
                    getMessageTextView().setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_message_textcolor_visitor));
                    getMessageStatusView().setVisibility(View.VISIBLE);
                    showMessageStatus(msg);
                }

                statusIcon.setVisibility(View.GONE);
                getFooterView().setVisibility(View.VISIBLE);
                if (isOperatorMessage()) {
                    getMessageStatusView().setVisibility(View.GONE);
                } else {
                    getMessageStatusView().setVisibility(View.VISIBLE);
                    showMessageStatus(msg);
                }

                // Replies pass null radii, so only non-reply messages get the base corner radii on
                // the file background.
                float[] attachmentBackgroundRadius = msg.getReplyTo() == null ? getCornerRadii() : null;
                ViewBackgroundUtil.setRoundedBackground(backgroundView, attachmentBackgroundRadius, null, ThemeUtils.resolveColor(attachmentView.getContext(), R.attr.siq_file_message_background_color));
            }
            else{

                statusLayout.setVisibility(View.VISIBLE);

                if(isOperatorMessage()){
                    statusLayout.setBackgroundColor(ThemeUtils.resolveColor(statusLayout.getContext(), R.attr.siq_chat_message_backgroundcolor_operator));
                    backgroundView.setBackgroundColor(ThemeUtils.resolveColor(backgroundView.getContext(), R.attr.siq_chat_message_backgroundcolor_operator));
                }
                else {
                    statusLayout.setBackgroundColor(ThemeUtils.resolveColor(statusLayout.getContext(), R.attr.siq_chat_message_backgroundcolor_visitor));
                    backgroundView.setBackgroundColor(ThemeUtils.resolveColor(backgroundView.getContext(), R.attr.siq_chat_message_backgroundcolor_visitor));
                }
                layoutParams.topMargin=0;
                getMessageStatusView().setVisibility(View.GONE);

                getFooterView().setVisibility(View.GONE);
                if (isOperatorMessage()) {
                    statusIcon.setVisibility(View.GONE);
                } else {
                    statusIcon.setVisibility(View.VISIBLE);
                    updateStatus(msg, false, statusIcon);
                }
            }
            // The layout params were changed in place, and setting them back is what makes the new
            // top margin take effect.
            statusLayout.setLayoutParams(layoutParams);

            // Every themed element gets an operator or visitor colour from theme attributes; the
            // file icon is a tinted copy of the filled file drawable.
            if (isOperatorMessage()) {
                timeView.setTextColor(ThemeUtils.resolveColor(nameView.getContext(), R.attr.siq_chat_message_time_textcolor_operator));
                actionIcon.setColorFilter(ThemeUtils.resolveColor(actionIcon.getContext(), R.attr.siq_chat_file_actioniconcolor_operator));
                nameView.setTextColor(ThemeUtils.resolveColor(nameView.getContext(), R.attr.siq_chat_filename_textcolor_operator));
                sizeView.setTextColor(ThemeUtils.resolveColor(nameView.getContext(), R.attr.siq_chat_filesize_textcolor_operator));
                separatorView.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.resolveColor(nameView.getContext(), R.attr.siq_chat_file_separatorcolor_operator)));
                extensionView.setTextColor(ThemeUtils.resolveColor(nameView.getContext(), R.attr.siq_chat_filetype_textcolor_operator));
                iconParent.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.resolveColor(iconParent.getContext(), R.attr.siq_chat_file_actionicon_backgroundcolor_operator)));
                downloadButton.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.resolveColor(downloadButton.getContext(), R.attr.siq_chat_file_actionicon_backgroundcolor_operator)));
                progressBar.setColor(ThemeUtils.resolveColor(progressBar.getContext(), R.attr.siq_chat_file_actioniconcolor_operator));
                iconView.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), R.drawable.ic_salesiq_file_filled, ThemeUtils.resolveColor(iconView.getContext(), R.attr.siq_chat_file_actioniconcolor_operator)));
            } else {
                timeView.setTextColor(ThemeUtils.resolveColor(nameView.getContext(), R.attr.siq_chat_message_time_textcolor_visitor));
                actionIcon.setColorFilter(ThemeUtils.resolveColor(actionIcon.getContext(), R.attr.siq_chat_file_actioniconcolor_visitor));
                nameView.setTextColor(ThemeUtils.resolveColor(nameView.getContext(), R.attr.siq_chat_filename_textcolor_visitor));
                sizeView.setTextColor(ThemeUtils.resolveColor(nameView.getContext(), R.attr.siq_chat_filesize_textcolor_visitor));
                separatorView.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.resolveColor(nameView.getContext(), R.attr.siq_chat_file_separatorcolor_visitor)));
                extensionView.setTextColor(ThemeUtils.resolveColor(nameView.getContext(), R.attr.siq_chat_filetype_textcolor_visitor));
                iconParent.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.resolveColor(iconParent.getContext(), R.attr.siq_chat_file_actionicon_backgroundcolor_visitor)));
                downloadButton.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.resolveColor(downloadButton.getContext(), R.attr.siq_chat_file_actionicon_backgroundcolor_visitor)));
                progressBar.setColor(ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_file_actioniconcolor_visitor));
                iconView.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), R.drawable.ic_salesiq_file_filled, ThemeUtils.resolveColor(getContext(), R.attr.siq_chat_file_actioniconcolor_visitor)));
            }
            // Only a Sent message gets the open or download choice. Any other status shows the
            // resend or uploading state and clears the card click.
            if (msg.getStatus() == Message.Status.Sent) {

                // A completely downloaded local copy is opened directly
                File file;
                if(msg.getExtras()!=null && msg.getExtras().getLocalFilePath()!=null){
                    file = new File(msg.getExtras().getLocalFilePath());
                } else {
                    file = null;
                }
                // The local copy counts as complete only if it exists and its recorded size is at
                // least the attachment size. For example, a 2048-byte attachment with 1024 bytes
                // saved locally falls through to the download branch.
                if (file != null && file.exists() && msg.getExtras().getLocalFileSize() >= att.getSize()) {
                    downloadButton.setVisibility(View.GONE);
                    iconParent.setVisibility(View.VISIBLE);
                    backgroundView.setOnClickListener(v -> {
                        openFile(file, v);
                    });
                } else {
                    String downloadUrl = buildDownloadUrl(chat, att);

                    downloadButton.setVisibility(View.VISIBLE);
                    iconParent.setVisibility(View.GONE);

                    // While the manager reports this message id as active, the card click is
                    // removed, leaving the action button (handled by handleAttachmentAction) as
                    // the only control.
                    if (AttachmentUploadManager.getInstance().isInProgress(msg.getId())) {
                        actionIcon.setImageResource(R.drawable.salesiq_vector_cancel_light);
                        progressBar.setVisibility(View.VISIBLE);
                        if (!progressBar.isIndeterminate()) {
                            progressBar.setIndeterminate(true);
                        }
                        backgroundView.setOnClickListener(null);
                    } else {
                        actionIcon.setImageResource(R.drawable.salesiq_download_arrow);
                        progressBar.setVisibility(View.GONE);
                        // Idle state: tapping the card starts the transfer with the URL built
                        // above.
                        backgroundView.setOnClickListener(v -> {
                            uploadAttachment(msg, downloadUrl, att, chat, v);
                        });
                    }
                }
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                iconParent.setVisibility(View.GONE);
                backgroundView.setOnClickListener(null);

                if (Message.Status.isFailed(msg.getStatus())) {
                    showResendState();
                } else {
                    showUploadingState();
                }
            }
        }
    }

    /**
     * Only the status strip's visibility is refreshed here; margin, colours and footer are set
     * again on the next bindMessage.
     */
    @Override
    public void onCommentChanged(Message msg) {
        super.onCommentChanged(msg);
        if(msg.getHasComment()){
            statusLayout.setVisibility(View.GONE);
        }
        else{
            statusLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Progress is applied only when this holder still shows the message with that id and has a
     * valid adapter position. The message must also be uploading or the manager must report the id
     * as active, and progress must be 0 or more, so -1 is ignored. The first accepted value stops
     * the indeterminate animation and switches the bar to determinate, and each later value is set
     * on it directly.
     */
    public void updateUploadProgress(String id, int progress) {
        if ((getMessage().getStatus() == Message.Status.Uploading || AttachmentUploadManager.getInstance().isInProgress(id)) && getMessage().getId().equals(id) && getAdapterPosition() != RecyclerView.NO_POSITION && progress > -1) {
            if (progressBar.isIndeterminate()) {
                progressBar.stopIndeterminateAnimation();
                progressBar.setIndeterminate(false);
            }

            progressBar.setProgress(progress);
        }
    }

    /**
     * The passed icon is ignored. The base class gets this holder's statusIcon only when the bound
     * message has no comment, and null otherwise so the in-card icon is left alone. Afterwards,
     * failed and uploading statuses switch the action area; other statuses leave it unchanged.
     */
    @Override
    public void updateStatus(Message msg, boolean isGroupedMessage, ImageView statusIcon) {
        if (canUpdateStatus()) {
            super.updateStatus(msg, isGroupedMessage, getMessage().getComment()==null?this.statusIcon:null);
            if (Message.Status.isFailed(msg.getStatus())) {
                showResendState();
            } else if (msg.getStatus() == Message.Status.Uploading) {
                showUploadingState();
            }
        }
    }

    @Override
    public MobilistenTextView getEditedTextView() {
        return editedTextView;
    }
}
