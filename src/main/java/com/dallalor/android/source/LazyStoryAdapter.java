/*
 * Feeds a RecyclerView from one list of stories, where an entry whose title is exactly
 * "OutbrainFooter" becomes a footer row and every other entry becomes a story row. Story rows are
 * inflated from row_story and filled by StoryHolder. Footer rows are bare FrameLayouts that
 * receive the single outbrainLayout passed in. The list is held, not copied, so changes to it show
 * only after the caller notifies the adapter.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

//The headline stories, one row each, and the Outbrain footer row ("OutbrainFooter") last.
//A tap on a story opens its web page.
public class LazyStoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_STORY = 0;
    private static final int TYPE_FOOTER = 1;

    private final List<NewsArticle> stories;
    private final Context context;
    private final LinearLayout outbrainLayout;
    private final String adzone;
    private final String container;

    public LazyStoryAdapter(List<NewsArticle> stories, Context context, LinearLayout outbrainLayout, String adzone, String container) {
        this.stories = stories;
        this.context = context;
        this.outbrainLayout = outbrainLayout;
        this.adzone = adzone;
        this.container = container;
    }

    @Override
    public int getItemViewType(int position) {
        // A sentinel title picks the row kind: three stories followed by one "OutbrainFooter"
        // entry give types 0, 0, 0, 1.
        return stories.get(position).getTitle().equals("OutbrainFooter") ? TYPE_FOOTER : TYPE_STORY;
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            FrameLayout footer = new FrameLayout(context);
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The footer holds no fields, so an empty anonymous holder is enough; onBindViewHolder
            // tells the two kinds apart with instanceof StoryHolder.
            return new RecyclerView.ViewHolder(footer) { };
        }
        return new StoryHolder(LayoutInflater.from(context).inflate(R.layout.row_story, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof StoryHolder) {
            ((StoryHolder) holder).bind(stories.get(position));
        } else {
            FrameLayout footer = (FrameLayout) holder.itemView;
            // A view may have only one parent, so the shared outbrainLayout is detached from any
            // earlier footer or other parent before it is added here; without this step addView
            // throws.
            if (outbrainLayout.getParent() != null) {
                ((ViewGroup) outbrainLayout.getParent()).removeView(outbrainLayout);
            }
            footer.addView(outbrainLayout);
        }
    }

    private class StoryHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView title;
        private final TextView date;

        StoryHolder(View view) {
            super(view);
            image = view.findViewById(R.id.story_image);
            title = view.findViewById(R.id.story_title);
            date = view.findViewById(R.id.story_date);
        }

        void bind(final NewsArticle story) {
            title.setText(story.getTitle());
            date.setText(story.getDisplayDate());
            Glide.with(context).load(story.getSmallImageUrl()).apply(new RequestOptions().placeholder(R.drawable.default_thumb)).into(image);
            // The seventh argument joins container and title with a slash, so container "News" and
            // title "Storm" give "News/Storm".
            itemView.setOnClickListener(view -> context.startActivity(new ActionHandler(context).getSingleIntent("action_get_url",
                    story.getTitle(), story.getUrl(), "false", container, adzone, container + "/" + story.getTitle(), false)));
        }
    }
}
