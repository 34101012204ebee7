/*
 * Shows the driver's jobs as preview cards built on BookingListAdapter, each with a button bar
 * that opens when the card is tapped. A card slides up and fades in the first time a position
 * beyond mLastPosition is bound. mHolders records which position each holder last animated for, so
 * those properties can be reset when it is rebound. mDataOpen holds the adapter positions whose
 * bar is open, so recycled views show the right state. The close, release and detail buttons all
 * close the bar; release also asks the fragment to release the job, and detail opens the expanded
 * view.
 */
package com.ralvirex.driverapp.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.fragment.JobPreviewFragment;
import com.ralvirex.driverapp.util.Animations;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class JobPreviewAdapter extends BookingListAdapter
{
    /**
     * Length in milliseconds of the slide-in and fade-in animators.
     */
    private static final int DURATION = 300;

    private Interpolator mInterpolator = new LinearInterpolator();
    /**
     * Weak keys let holders that RecyclerView discards be collected without being removed from
     * this map.
     */
    private WeakHashMap<RecyclerView.ViewHolder, Integer> mHolders = new WeakHashMap<RecyclerView.ViewHolder, Integer>();
    /**
     * Adapter positions whose button bar is open; the click handlers add a position only when it
     * is absent, so each appears at most once.
     */
    private final ArrayList<Integer> mDataOpen;

    private final JobPreviewFragment fragment;

    public JobPreviewAdapter(Context context, JobPreviewFragment fragment) {
        super(context);
        this.fragment = fragment;
        this.mDataOpen = new ArrayList<Integer>();
    }

    /**
     * Restores full opacity and zero offset, and drops the view animator's interpolator, so a card
     * whose entry animation was cut short is not left faded or shifted.
     */
    private static void clear(View v)
    {
        ViewCompat.setAlpha(v, 1);
        ViewCompat.setTranslationY(v, 0);
        ViewCompat.animate(v).setInterpolator(null);
    }

    @Override
    public BookingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new BookingViewHolder(LayoutInflater.from(this.mContext).inflate(R.layout.job_preview_card, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        super.onBindViewHolder(viewHolder, position);
        final Job job = mData.get(position);
        final BookingViewHolder holder = (BookingViewHolder) viewHolder;

        // Resets the view only when this holder last animated for the same position it is now
        // being bound to.
        if(Integer.valueOf(position).equals(mHolders.get(holder)))
        {
            clear(holder.itemView);
        }

        // Animates only positions newer than any seen so far. For example, after positions 0 to 4
        // are bound, scrolling back to 2 does not animate, but reaching 5 animates and moves
        // mLastPosition to 5.
        if (position > mLastPosition)
        {
            Animator[] animators = getAnimators(holder.itemView);
            for (Animator anim : animators) {
                anim.setDuration(DURATION).start();
                anim.setInterpolator(mInterpolator);
            }
            mHolders.put(holder, position);
            mLastPosition = position;
        }

        // The open state is looked up by the holder's adapter position. INVISIBLE keeps the bar's
        // space in the layout while hiding it.
        if (mDataOpen.contains(holder.getAdapterPosition()))
        {
            holder.buttonLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.buttonLayout.setVisibility(View.INVISIBLE);
        }

        // Cleared on every bind so a "releasing" label set on one job does not stay on a recycled
        // card.
        holder.statusView.setText(R.string.empty);

        holder.clickLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Records the position as open before the 200 ms fade-in so that a rebind keeps
                // the bar shown.
                if (!mDataOpen.contains(holder.getAdapterPosition())) mDataOpen.add(holder.getAdapterPosition());
                holder.buttonLayout.setVisibility(View.VISIBLE);
                Animations.fade(holder.buttonLayout, true, null, 0, 200);
            }
        });

        // The release button appears only while StatusController reports the driver as working.
        holder.releaseButton.setVisibility(StatusController.isWorking() ? View.VISIBLE : View.GONE);

        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casting to Integer selects List.remove(Object), which removes that position
                // value instead of the element at that index.
                mDataOpen.remove((Integer) holder.getAdapterPosition());
                Animations.fade(holder.buttonLayout, false, null, 50, 200);
            }
        });

        holder.releaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDataOpen.remove((Integer) holder.getAdapterPosition());
                Animations.fade(holder.buttonLayout, false, null, 50, 200);

                // The card shows the releasing text in the releasing colour straight away, before
                // fragment.releaseJob is called.
                holder.statusView.setTextColor(ContextCompat.getColor(mContext, R.color.releasing));
                holder.statusView.setText(R.string.releasing_btn);
                fragment.releaseJob(job);
            }
        });

        holder.detailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                fragment.openExpandedView(v, job);
                mDataOpen.remove((Integer) holder.getAdapterPosition());
                Animations.fade(holder.buttonLayout, false, null, 50, 200);
            }
        });
    }

    /**
     * Slides the card up from its measured height to zero while fading alpha from 0 to 1; if the
     * view has not been measured, the height is 0 and only the fade is visible.
     */
    private Animator[] getAnimators(View view)
    {
        return new Animator[]
                {
                        ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight(), 0),
                        ObjectAnimator.ofFloat(view, "alpha", 0, 1)
                };
    }

    /**
     * Extends the shared booking holder with the button bar and its close, detail and release
     * buttons from job_preview_card.
     */
    public static class BookingViewHolder extends BookingListAdapter.BookingViewHolder
    {
        public final View buttonLayout;
        public final View closeButton;
        public final View detailButton;
        public final View releaseButton;

        public BookingViewHolder(View itemView)
        {
            super(itemView);
            this.buttonLayout = itemView.findViewById(R.id.buttonLayout);
            this.closeButton = itemView.findViewById(R.id.closeButton);
            this.detailButton = itemView.findViewById(R.id.detailButton);
            this.releaseButton = itemView.findViewById(R.id.releaseButton);
        }
    }
}
