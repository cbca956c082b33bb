package app.chat.card;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.knowledgebase.ui.listeners.OpenResourceListener;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.MobilistenUtil;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.salesiqembed.ZohoSalesIQ;

import prefs.AppPrefs;
import images.ImageLoader;
import listeners.AttachmentActions;
import listeners.InputCardListener;

import androidx.appcompat.content.res.AppCompatResources;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;



/**
 * A class representing a ViewHolder for a resource card in a messages adapter.
 * This ViewHolder handles the display and interaction with a resource card view.
 */
public class ResourceCardViewHolder extends MessagesBaseViewHolder implements View.OnClickListener {

    private TextView resourceTypeText; // Stores the article or resource type of a resource card in the messages adapter.
    private TextView resourceTitleText; // Stores the resource title of a resource card in the messages adapter.
    private ImageView creatorIcon; // Stores the creator's profile icon of a resource card in the messages adapter.
    private TextView creatorNameText; // Stores the resource creator name of a resource card in the messages adapter.
    private TextView timeText; // Stores the time text of a resource card in the messages adapter.
    private LinearLayout resourceLayout; // Stores the resource layout of a resource card in the messages adapter.
    /**
     * Spacer above the card. Its size depends on whether the message is a reply.
     */
    private View topSpacerView;


        /**
         * Constructs a new {@code ResourceCardViewHolder} object for a resource card view in a messages adapter.
         *
         * @param view               The view of the resource card.
         * @param parentLayout       The layout containing the resource card.
         */
        public ResourceCardViewHolder(View view, ConstraintLayout parentLayout, InputCardListener actionListener, AttachmentActions chatActions) {
            super(view, chatActions);
            setContentLayout(parentLayout);
            setInputCardListener(actionListener);
            parentLayout.setMinWidth(getMinimumContentWidth());
            resourceLayout = view.findViewById(R.id.resourceview_layout);
            resourceLayout.setOnLongClickListener(getLongClickListener());
            topSpacerView = view.findViewById(R.id.top_spacer_view_card);
            resourceLayout.setBackground(ThemeUtils.createBackgroundDrawable(Color.TRANSPARENT, ThemeUtils.resolveColor(resourceLayout.getContext(), R.attr.siq_backgroundcolor), getCornerRadiusPx(), 0, Color.WHITE));
            resourceTypeText = view.findViewById(R.id.resource_type);
            resourceTypeText.setTextColor(ThemeUtils.resolveColor(resourceTypeText.getContext(), R.attr.colorAccent));
            resourceTypeText.setTypeface(AppPrefs.getMediumTypeface());
            resourceTitleText = view.findViewById(R.id.resource_title);
            resourceTitleText.setTextColor(ThemeUtils.resolveColor(resourceTitleText.getContext(), android.R.attr.textColorPrimary));
            resourceTitleText.setTypeface(AppPrefs.getMediumTypeface());
            creatorIcon = view.findViewById(R.id.creator_profile_icon);
            creatorNameText = view.findViewById(R.id.creator_name);
            creatorNameText.setTextColor(ThemeUtils.resolveColor(creatorNameText.getContext(), android.R.attr.textColorSecondary));
            creatorNameText.setTypeface(AppPrefs.getRegularTypeface());
            timeText = view.findViewById(R.id.siq_resource_sharing_timetextview);
            timeText.setTextColor(ThemeUtils.resolveColor(timeText.getContext(), R.attr.siq_chat_message_time_textcolor_operator));
            timeText.setTypeface(AppPrefs.getRegularTypeface());
        }

        /**
         * Shows a placeholder chosen by theme at once: the dark image when the theme name equals
         * "DARK" in any case, otherwise the light one. With a null URL the placeholder stays and
         * nothing is loaded.
         */
        private void loadCreatorIcon(String profileImageUrl) {

            creatorIcon.getBackground().setColorFilter(ThemeUtils.resolveColor(creatorIcon.getContext(), R.attr.siq_backgroundcolor), PorterDuff.Mode.SRC_ATOP);

            Drawable placeHolder;
            if("DARK".equalsIgnoreCase(ThemeUtils.getThemeName(creatorIcon.getContext()))){
                placeHolder = AppCompatResources.getDrawable(creatorIcon.getContext(), R.drawable.salesiq_operator_default_dark);
            } else {
                placeHolder = AppCompatResources.getDrawable(creatorIcon.getContext(), R.drawable.salesiq_operator_default_light);
            }
            creatorIcon.setImageDrawable(placeHolder);

            if(profileImageUrl != null) {
                RequestListener<Drawable> imageLoadListener = new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        creatorIcon.setImageDrawable(placeHolder);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                };

                // The request URL is built from the id, and the raw id is passed as the last
                // argument.
                ImageLoader.loadImage(creatorIcon, profileImageUrl, null, true, true, imageLoadListener, null, placeHolder);
            }
        }

        /**
         * Binds a {@link Message} to the resource card view
         * associated with this {@link ResourceCardViewHolder}.
         *
         * @param chat The {@link SalesIQChat} to which the resource messages belong.
         * @param message The {@link Message} object representing the resource card.
         */
        @Override
        public void bindCard(SalesIQChat chat, Message message) {
            super.bindCard(chat, message);
            ConstraintLayout.LayoutParams topSpacerViewLayoutParams = (ConstraintLayout.LayoutParams) topSpacerView.getLayoutParams();
            if(message.getReplyTo() != null) {
                topSpacerViewLayoutParams.height = AppPrefs.dpToPx(2);
            } else {
                topSpacerViewLayoutParams.height = AppPrefs.dpToPx(1);
            }
            topSpacerView.setLayoutParams(topSpacerViewLayoutParams);
            // Card texts are filled only when the meta carries a resource type.
            if(message.getMeta() != null && message.getMeta().getResourceType() != null){
                // The last modifier takes precedence over the creator. Both name and icon come
                // from whichever user is present, and the user id serves as the icon source.
                if(message.getMeta().getLastModifier() != null){
                    Message.User user = message.getMeta().getLastModifier();
                    creatorNameText.setText(user.getName());
                    loadCreatorIcon(user.getImageUrl());
                } else if(message.getMeta().getCreator() != null){
                    Message.User user = message.getMeta().getCreator();
                    creatorNameText.setText(user.getName());
                    loadCreatorIcon(user.getImageUrl());
                }
                String resourceType = message.getMeta().getResourceType();
                // Only "article", in any letter case, maps to a type label.
                if(resourceType != null && resourceType.equalsIgnoreCase("article")){
                    resourceTypeText.setText(resourceTypeText.getContext().getResources().getString(R.string.livechat_common_article));
                }
                resourceTitleText.setText(message.getMeta().getResourceTitle());
                // The time shown is the message's formatted client time.
                String clientTime = message.getFormattedClientTime();
                timeText.setText(clientTime);
            }
            // Both getTapTarget() and the resource layout open the resource. They are set on every bind, so
            // clicks follow the holder's current message.
            getTapTarget().setOnClickListener(this::onClick);
            resourceLayout.setOnClickListener(this::onClick);
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // The bound message is read through getMessage() at click time. The resource opens only when
            // its meta has a resource id, and always as an article.
            if (getMessage().getMeta() != null && getMessage().getMeta().getResourceId() != null) {
                ZohoSalesIQ.KnowledgeBase.open(ZohoSalesIQ.ResourceType.Articles, getMessage().getMeta().getResourceId(), new OpenResourceListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        String debugMessage = itemView.getContext().getString(R.string.mobilisten_article_has_been_deleted_or_disabled);
                        LiveChatUtil.log(debugMessage);
                    }
                });
            }
        }
}
