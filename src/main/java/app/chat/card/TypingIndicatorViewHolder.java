/*
 * Shows another chat participant's typing state as a row with three dots that pulse one after
 * another, plus an optional capitalized label. The constructor styles the dots once. bindCard
 * builds a fresh looping animation on each bind, first cancelling any running one. stopAnimation
 * ends the loop and returns the dots to their normal size, so it needs a prior bindCard.
 */
package app.chat.card;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.ThemeUtils;

public class TypingIndicatorViewHolder extends MessagesBaseViewHolder {

    private View firstCircle, secondCircle, thirdCircle;
    private AnimatorSet typingAnimator;
    private TextView typingText;

    public TypingIndicatorViewHolder(View itemView, ViewGroup parentView) {
        super(itemView);
        setContentLayout((ConstraintLayout) parentView);

        firstCircle = itemView.findViewById(R.id.siq_typing_circle1);
        secondCircle = itemView.findViewById(R.id.siq_typing_circle2);
        thirdCircle = itemView.findViewById(R.id.siq_typing_circle3);

        int color = ThemeUtils.resolveColor(firstCircle.getContext(), android.R.attr.textColorTertiary);
        // One drawable instance is set on all three dots, so any later change to it would show on
        // every dot.
        GradientDrawable shape = (GradientDrawable) ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, color);
        firstCircle.setBackground(shape);
        secondCircle.setBackground(shape);
        thirdCircle.setBackground(shape);

        // The typing label is only shown for chat theme style 1, the layout that has it
        typingText = itemView.findViewById(R.id.siq_typing_text);
        if (typingText != null) {
            String str = getContext().getResources().getString(R.string.livechat_message_typingindicator);
            // Upper-cases only the first character, e.g. "typing" becomes "Typing". The resource
            // must be non-empty, since substring(0, 1) throws on an empty string.
            str = str.substring(0, 1).toUpperCase() + str.substring(1);
            typingText.setText(str);
        }
    }

    @Override
    public void bindCard(SalesIQChat salesIQChat, Message message) {
        super.bindCard(salesIQChat, message);
        // Cancelling the previous animator sets its listener's flag, so that loop stops restarting
        // before the field is replaced.
        if (typingAnimator != null && typingAnimator.isRunning()) {
            stopAnimation();
        }
        // Each dot grows to 1.6 times its size and back on both axes at once.
        ObjectAnimator scaleDown11 = ObjectAnimator.ofFloat(firstCircle, "scaleX", 1, (float) 1.6, 1);
        ObjectAnimator scaleDown12 = ObjectAnimator.ofFloat(firstCircle, "scaleY", 1, (float) 1.6, 1);
        AnimatorSet anim1 = new AnimatorSet();
        anim1.playTogether(scaleDown11, scaleDown12);

        ObjectAnimator scaleDown21 = ObjectAnimator.ofFloat(secondCircle, "scaleX", 1, (float) 1.6, 1);
        ObjectAnimator scaleDown22 = ObjectAnimator.ofFloat(secondCircle, "scaleY", 1, (float) 1.6, 1);
        AnimatorSet anim2 = new AnimatorSet();
        anim2.playTogether(scaleDown21, scaleDown22);
        // Start delays of 0, 250 and 500 ms make the dots pulse in sequence.
        anim2.setStartDelay(250);

        ObjectAnimator scaleDown31 = ObjectAnimator.ofFloat(thirdCircle, "scaleX", 1, (float) 1.6, 1);
        ObjectAnimator scaleDown32 = ObjectAnimator.ofFloat(thirdCircle, "scaleY", 1, (float) 1.6, 1);
        AnimatorSet anim3 = new AnimatorSet();
        anim3.playTogether(scaleDown31, scaleDown32);
        anim3.setStartDelay(500);

        typingAnimator = new AnimatorSet();
        typingAnimator.playTogether(anim1, anim2, anim3);
        typingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // On an AnimatorSet this duration is applied to every child, so each pulse lasts 500 ms
        // and one cycle ends when the third dot finishes at about 1000 ms.
        typingAnimator.setDuration(500);

        // Restarts the animation each time it ends, so it loops until cancelled
        typingAnimator.addListener(new Animator.AnimatorListener() {
            // Kept per listener, so a cancel affects only the animator this listener was added to.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // cancel() also calls onAnimationEnd afterwards, and this check keeps a cancelled
                // loop from starting again.
                if (!cancelled) {
                    typingAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        typingAnimator.start();
    }

    /**
     * Call only after bindCard; until then typingAnimator is null.
     */
    public void stopAnimation() {
        // Cancelling leaves the dots at whatever scale they had reached mid-pulse, so the resets
        // below return each one to 1.
        typingAnimator.cancel();
        firstCircle.setScaleX((float) 1);
        firstCircle.setScaleY((float) 1);

        secondCircle.setScaleX((float) 1);
        secondCircle.setScaleY((float) 1);

        thirdCircle.setScaleX((float) 1);
        thirdCircle.setScaleY((float) 1);
    }
}
