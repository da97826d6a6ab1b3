/*
 * Walks the health-knowledge screens in order: the category screen, the article list started for
 * the first category, then the article started for that list's last row. Each step takes the
 * Intent the previous activity started and builds the next activity from it, so each screen gets
 * the extras it is really sent. Texts are compared under the simplified Chinese resources chosen
 * by the qualifiers.
 */
package com.zendaza.utang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendaza.utang.AppProcess;
import com.zendaza.xuetang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class KnowledgeTest {
    private AppProcess process;

    @Before
    public void start() throws Exception {
        // A fresh AppProcess per test, given 3,600,000 ms (one hour); end() in the @After method
        // runs even when a test fails.
        process = new AppProcess(60 * 60 * 1000L);
    }

    @After
    public void end() throws Exception {
        process.end();
    }

    /** Categories, then one category's articles page by page, then one article. */
    @Test
    public void categoriesArticlesAndArticle() {
        NewPatientKnowledgeActivity categories = Robolectric.buildActivity(NewPatientKnowledgeActivity.class).setup().get();
        final ListView categoryList = categories.findViewById(R.id.lv_knowledge);
        // four categories: the first two in the header's tiles, the other two in rows
        AppProcess.await(() -> categoryList.getHeaderViewsCount() == 1 && categoryList.getCount() == 3);
        // The header's left tile holds the first category, and the click below opens it.
        assertEquals("血糖监测", ((TextView) categories.findViewById(R.id.tv_knowledge_head_left_title)).getText().toString());
        categories.findViewById(R.id.ll_knowledge_head_left).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call only sees starts
        // made after this one.
        Intent listIntent = shadowOf(categories).getNextStartedActivity();
        assertEquals(KnowledgeListActivity.class.getName(), listIntent.getComponent().getClassName());

        KnowledgeListActivity articles = Robolectric.buildActivity(KnowledgeListActivity.class, listIntent).setup().get();
        final ListView articleList = articles.findViewById(R.id.lv_knowledge);
        // seven articles, five a page: the second page comes when the list is scrolled to its end
        AppProcess.await(() -> articleList.getCount() == 5);
        // scrolled to its end, the list asks for the next page
        articleList.setSelection(4);
        AppProcess.await(() -> articleList.getCount() == 7);
        // Position 6 is the last of the seven rows, so it exists only once the second page has
        // been appended; getView builds a fresh row, and clicking it starts the article screen.
        articleList.getAdapter().getView(6, null, articleList).performClick();
        Intent articleIntent = shadowOf(articles).getNextStartedActivity();
        assertEquals(KnowledgeActivity.class.getName(), articleIntent.getComponent().getClassName());

        KnowledgeActivity article = Robolectric.buildActivity(KnowledgeActivity.class, articleIntent).setup().get();
        assertEquals("分享血糖数据给家人", ((TextView) article.findViewById(R.id.tv_title)).getText().toString());
        final WebView webView = article.findViewById(R.id.webview);
        // The body may arrive after setup, so the test waits until a loadDataWithBaseURL call has
        // been recorded before reading its data.
        AppProcess.await(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("云关爱"));
    }
}
