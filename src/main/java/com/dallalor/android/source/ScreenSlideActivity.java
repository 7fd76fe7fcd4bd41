/*
 * Shows every stored story as a page of a ViewPager. Each page is a WebView that the inline
 * PagerAdapter creates on demand and removes when the pager releases it. The stories are read once
 * from the data source, and the intent's extras choose the first page and the title.
 */
package com.dallalor.android.source;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

//Pages through the stored stories, each page the story's web page. It opens at startPage,
//or at the story whose slug is sid.
public class ScreenSlideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);

        final List<NewsArticle> stories = MainAppDelegate.getDataSource().getAllNews();
        int startPage = getIntent().getIntExtra("startPage", 0);
        String sid = getIntent().getStringExtra("sid");
        for (int i = 0; i < stories.size(); i++) {
            // A non-empty sid overrides startPage. With slugs ONE, TWO and THREE and sid THREE,
            // the pager opens at 2. If slugs repeat, the last match wins.
            if (sid != null && !sid.isEmpty() && sid.equals(stories.get(i).getSlug())) {
                startPage = i;
            }
        }
        setTitle(getIntent().getStringExtra("title"));

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return stories.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the WebView itself as the page key, so the check is
                // identity.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup pagerView, int position) {
                WebView page = new WebView(ScreenSlideActivity.this);
                // A plain WebViewClient keeps followed links inside this WebView instead of
                // handing them to a browser.
                page.setWebViewClient(new WebViewClient());
                page.loadUrl(stories.get(position).getUrl());
                pagerView.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup pagerView, int position, @NonNull Object object) {
                pagerView.removeView((View) object);
            }
        });
        pager.setCurrentItem(startPage, false);
    }
}
